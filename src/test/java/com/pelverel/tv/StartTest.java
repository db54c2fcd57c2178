/*
 * Checks the login flow from a cold start: MainActivity without a stored login starts Login, and
 * logging in through logIn stores the server's reply and returns to MainActivity, while a refused
 * login stores nothing.
 */
package com.pelverel.tv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.views.activities.Login;
import com.pelverel.tv.views.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void withoutLoginTheStartOpensLoginAndLoggingInReturnsToMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toLogin = started(main, Login.class);

        Login login = logIn(toLogin, "asha@pelverel.tv", "asha2026");
        started(login, MainActivity.class);
        assertEquals("1", SharedPref.getKey(context, "ID"));
        // The token is a random UUID string from the server, which is always 36 characters: 32 hex
        // digits and four hyphens.
        assertEquals(36, SharedPref.getKey(context, "TOKEN").length());
        assertEquals("manual", SharedPref.getKey(context, "login_type"));
        // push_status is taken from the user's record in the login reply.
        assertEquals("1", SharedPref.getKey(context, "push_status"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        logIn(new Intent(context, Login.class), "asha@pelverel.tv", "wrong-one");
        // The toast shows the server's refusal message as it was sent.
        idleUntil(() -> "The email or password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", SharedPref.getKey(context, "ID"));
        assertEquals("", SharedPref.getKey(context, "TOKEN"));
    }

    private Login logIn(Intent intent, String email, String password) {
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }
}
