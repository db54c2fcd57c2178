package com.pelverel.tv.utils;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a GET request and returns the server's reply as a JSON object.
 */
public class GetHelper {

    public GetHelper(Context context) {
    }

    /**
     * With no method set the connection sends a GET. Reading and disconnecting are shared with
     * PostHelper.
     */
    public JSONObject run(String url) throws IOException, JSONException {
        return PostHelper.reply((HttpURLConnection) new URL(url).openConnection());
    }
}
