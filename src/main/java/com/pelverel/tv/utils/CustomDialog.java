package com.pelverel.tv.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without a title, for content that brings its own.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        // Must run before any content view is set, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
