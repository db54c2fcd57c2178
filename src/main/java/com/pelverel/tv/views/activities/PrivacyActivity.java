package com.pelverel.tv.views.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pelverel.tv.R;

/**
 * Shows the privacy policy (type "1") or the terms and conditions (type "2") under the title it is
 * opened with.
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        TextView text = new TextView(this);
        // Any type but "2", including a missing extra, shows the privacy policy. Comparing from
        // the literal keeps a null extra from throwing.
        text.setText("2".equals(getIntent().getStringExtra("type")) ? R.string.terms_text : R.string.privacy_text);
        setContentView(text);
    }
}
