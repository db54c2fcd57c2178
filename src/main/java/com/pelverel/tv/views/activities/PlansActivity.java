package com.pelverel.tv.views.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The plans screen, opened as "View Plans" (type 1) or "My Plans" (type 2); the title extra is
 * its heading.
 */
public class PlansActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the title extra is read here. The type extra is not used by this screen.
        setTitle(getIntent().getStringExtra("title"));
    }
}
