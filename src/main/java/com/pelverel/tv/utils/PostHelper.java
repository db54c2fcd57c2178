package com.pelverel.tv.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON text to the server and returns its reply as a JSON object.
 */
public class PostHelper {

    public PostHelper(Context context) {
    }

    public JSONObject Post(String url, String json) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The body must be written and closed before the reply is read. getOutputStream works only
        // because setDoOutput came first.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        return reply(connection);
    }

    /**
     * Reads the reply of a request; an answer that is not a JSON object throws JSONException.
     */
    static JSONObject reply(HttpURLConnection connection) throws IOException, JSONException {
        // A status of 400 or above makes getInputStream throw IOException, so an error reply never
        // reaches the parser.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 only at end of stream. A short read just loops.
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // Runs even when reading or parsing throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
