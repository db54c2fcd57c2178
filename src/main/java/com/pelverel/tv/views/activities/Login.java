/*
 * Reads the trimmed email and the password from the form, and posts them as JSON with login_by
 * "manual" and the push token on a background AsyncTask. Back on the main thread, the reply
 * decides the outcome. No reply shows the timeout toast. A success stores the session keys and
 * opens MainActivity. Anything else toasts the server's error text.
 */
package com.pelverel.tv.views.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.pelverel.tv.R;
import com.pelverel.tv.utils.PostHelper;
import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.utils.SingleTon;
import com.pelverel.tv.utils.UIUtils;
import com.pelverel.tv.utils.URLUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with email and password. Every screen sends the user here when the server refuses the
 * stored login; a successful login stores the id, token, login type and push status that the
 * other screens send, and opens MainActivity.
 */
public class Login extends AppCompatActivity {
    private EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed; spaces in the password are sent as typed.
                login(email.getText().toString().trim(), password.getText().toString());
            }
        });
    }

    private void login(final String mail, final String pass) {
        // The result type carries the reply to onPostExecute; the params and progress types go
        // unused, since execute() passes nothing.
        new AsyncTask<JSONObject, JSONObject, JSONObject>() {
            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                // out stays null when building the body or the request throws, and onPostExecute
                // reads null as no reply.
                JSONObject jsonObject = new JSONObject(), out = null;
                try {
                    jsonObject.put("email", mail);
                    jsonObject.put("password", pass);
                    jsonObject.put("login_by", "manual");
                    jsonObject.put("device_token", SingleTon.getInstance().GCMKey);
                    out = new PostHelper(Login.this).Post(URLUtils.login, jsonObject.toString());
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return out;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if (jsonObject == null) {
                    UIUtils.showToast(Login.this, R.string.con_timeout);
                } else if (jsonObject.optString("success").equalsIgnoreCase("true")) {
                    SharedPref.putKey(Login.this, "ID", jsonObject.optString("id"));
                    SharedPref.putKey(Login.this, "TOKEN", jsonObject.optString("token"));
                    SharedPref.putKey(Login.this, "login_type", "manual");
                    SharedPref.putKey(Login.this, "push_status", jsonObject.optString("push_status"));
                    Intent intent = new Intent(Login.this, MainActivity.class);
                    // If a MainActivity is already in the task, CLEAR_TOP closes the screens above
                    // it rather than stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // finish() removes the login screen so that Back from MainActivity does not
                    // return to it.
                    finish();
                } else {
                    // A reply without error_messages shows an empty toast, since optString gives
                    // "".
                    UIUtils.showToastMsg(Login.this, jsonObject.optString("error_messages"));
                }
            }
        }.execute();
    }
}
