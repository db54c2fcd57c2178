/*
 * Shows short toasts from a literal text or a string resource, and a one-button alert whose OK
 * closes it without a listener.
 */
package com.pelverel.tv.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Toasts and alerts shared by the screens.
 */
public class UIUtils {

    public static void showToastMsg(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike the toasts, this alert stays up until the user taps OK.
     */
    public static void showNetworkAlert(Context context, int stringId) {
        new AlertDialog.Builder(context)
                .setMessage(stringId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
