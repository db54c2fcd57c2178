/*
 * Checks the settings screen of MainActivity: the notification switch, the links to other screens,
 * and account deletion, judging the server's replies by toasts, SharedPref and a fresh login.
 * Deletion goes through confirmDelete, which answers Yes, then submit, which types a password and
 * presses submit. Held requests let tests leave settings before replies land, to show the replies
 * still take effect.
 */
package com.pelverel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.views.activities.Login;
import com.pelverel.tv.views.activities.MainActivity;
import com.pelverel.tv.views.activities.PaidVideoListActivity;
import com.pelverel.tv.views.activities.PlansActivity;
import com.pelverel.tv.views.activities.PrivacyActivity;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    @Test
    public void theSwitchPostsTheStatusAndStoresTheReply() throws Exception {
        SwitchCompat toggle = (SwitchCompat) settings().findViewById(R.id.notification_toggle);
        // The switch starts on because this user's push_status is 1, so one click asks the server
        // for status 0.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        idleUntil(() -> "Notifications turned off".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", SharedPref.getKey(context, "push_status"));
        // Logging in again returns the push_status the server keeps for the user, so this shows
        // the change reached the server and not only SharedPref.
        assertEquals("0", login("asha@pelverel.tv", "asha2026").getString("push_status"));
    }

    @Test
    public void leavingBeforeTheRepliesKeepsTheirResults() throws Exception {
        MainActivity main = settings();
        CountDownLatch gate = holdRequests();
        main.findViewById(R.id.notification_toggle).performClick();
        // Switching to the live menu before the gate is released means the reply lands after the
        // settings view has been left.
        menu(main, R.id.nav_live);
        gate.countDown();
        idleUntil(() -> "Notifications turned off".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", SharedPref.getKey(context, "push_status"));

        menu(main, R.id.nav_settings);
        gate = holdRequests();
        submit(confirmDelete(main), "asha2026");
        menu(main, R.id.nav_live);
        gate.countDown();
        // The delete reply, though it arrives after settings was left, must still clear TOKEN and
        // start Login.
        started(main, Login.class);
        assertEquals("", SharedPref.getKey(context, "TOKEN"));
    }

    @Test
    public void anExpiredLoginOpensLogin() throws Exception {
        MainActivity main = settings();
        SharedPref.putKey(context, "TOKEN", "expired");
        main.findViewById(R.id.notification_toggle).performClick();
        started(main, Login.class);
    }

    @Test
    public void theLinksOpenTheirScreens() throws Exception {
        MainActivity main = settings();
        main.findViewById(R.id.viewplans).performClick();
        Intent plans = started(main, PlansActivity.class);
        // Plans opened from settings must carry type 1 and the title View Plans; the paid list is
        // only checked to build and set up from its Intent, and privacy to carry type 1.
        assertEquals(1, plans.getIntExtra("type", 0));
        assertEquals("View Plans", plans.getStringExtra("title"));
        main.findViewById(R.id.paidlist).performClick();
        Robolectric.buildActivity(PaidVideoListActivity.class, started(main, PaidVideoListActivity.class)).setup();
        main.findViewById(R.id.privacy).performClick();
        assertEquals("1", started(main, PrivacyActivity.class).getStringExtra("type"));
        main.findViewById(R.id.terms).performClick();
        PrivacyActivity terms = Robolectric.buildActivity(PrivacyActivity.class, started(main, PrivacyActivity.class)).setup().get();
        assertEquals("Terms and Conditions", terms.getTitle());
        TextView text = (TextView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(context.getString(R.string.terms_text), text.getText().toString());
    }

    @Test
    public void deletingAsksAManualUserForThePassword() throws Exception {
        MainActivity main = settings();
        Dialog prompt = confirmDelete(main);
        // Five characters fail the app's own length check, so a toast shows and the prompt stays
        // open.
        submit(prompt, "short");
        assertEquals("Password must have 6 characters", ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        // A longer wrong password passes the local check and closes the prompt; the server then
        // refuses it because this manual user's stored password differs.
        submit(prompt, "wrong-password");
        assertFalse(prompt.isShowing());
        idleUntil(() -> "The password is wrong".equals(ShadowToast.getTextOfLatestToast()));

        submit(confirmDelete(main), "asha2026");
        started(main, Login.class);
        assertEquals("", SharedPref.getKey(context, "TOKEN"));
        // The server removed the user on deletion, so logging in with the same details now fails.
        assertFalse(login("asha@pelverel.tv", "asha2026").optBoolean("success"));
    }

    @Test
    public void otherLoginsSendAnEmptyPassword() throws Exception {
        MainActivity main = settings();
        // Only the app's stored login_type changes; the server still knows the user as manual, so
        // the password the app sends for other logins doesn't match and is refused.
        SharedPref.putKey(context, "login_type", "google");
        Dialog shown = confirmDelete(main);
        // With no password prompt for such users, the latest dialog is still the Yes/No alert
        // itself.
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), shown);
        idleUntil(() -> "The password is wrong".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Logs in, opens MainActivity and switches its menu to settings, the start of every test here.
     */
    private MainActivity settings() throws Exception {
        MainActivity main = loggedInMain();
        menu(main, R.id.nav_settings);
        return main;
    }

    /** Answers Yes to the delete question, and returns the dialog shown next. */
    private static Dialog confirmDelete(MainActivity main) {
        main.findViewById(R.id.delete_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the Yes handler run and show its dialog before getLatestDialog is read.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void submit(Dialog prompt, String password) {
        ((EditText) prompt.findViewById(R.id.delete_password)).setText(password);
        prompt.findViewById(R.id.submit).performClick();
        idle();
    }
}
