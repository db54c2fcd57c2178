package com.pelverel.tv.views.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * A video's page, opened with its id in the videoID extra.
 */
public class SingleVideoPage extends AppCompatActivity {
}
