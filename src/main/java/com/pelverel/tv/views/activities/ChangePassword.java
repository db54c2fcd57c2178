package com.pelverel.tv.views.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * The change-password screen.
 */
public class ChangePassword extends AppCompatActivity {
}
