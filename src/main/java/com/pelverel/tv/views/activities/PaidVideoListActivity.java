package com.pelverel.tv.views.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * The list of paid videos.
 */
public class PaidVideoListActivity extends AppCompatActivity {
}
