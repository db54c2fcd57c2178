package com.pelverel.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings (login id, token, login type, push status...), kept as strings.
 */
public class SharedPref {

    private static SharedPreferences preferences(Context context) {
        // Every key lives in one private file, so a key name means the same setting on every
        // screen.
        return context.getSharedPreferences("pelverel", Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or "" when the key was never set.
     */
    public static String getKey(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void putKey(Context context, String key, String value) {
        // apply writes to disk later, but a getKey right after already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }
}
