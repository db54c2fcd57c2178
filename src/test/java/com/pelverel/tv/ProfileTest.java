/*
 * Drives the profile screen inside MainActivity against the local test server. It checks that the
 * user is shown, that bad edits are refused without sending them, and that an edit with a photo
 * picked through a test ContentProvider is saved. It also checks that replies arriving after the
 * user left stay quiet, that the plans and change-password screens open, that a stored setting
 * hides change-password, and what happens with no reply or an expired token. details() reads the
 * server's record back over GET to check what was really saved.
 */
package com.pelverel.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverel.tv.utils.GetHelper;
import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.utils.URLUtils;
import com.pelverel.tv.views.activities.ChangePassword;
import com.pelverel.tv.views.activities.Login;
import com.pelverel.tv.views.activities.MainActivity;
import com.pelverel.tv.views.activities.PlansActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {
    /**
     * An app drawable used as the picked photo; the saved picture is compared with its bytes.
     */
    private static final File PHOTO = new File("src/main/res/drawable/ic_profile.png");

    @Test
    public void showsTheUserAndTheFullPicture() throws Exception {
        MainActivity main = profile();
        assertEquals("Profile", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        assertEquals("asha@pelverel.tv", text(main, R.id.txt_email));
        // The txt_password view is expected to show the phone number.
        assertEquals("9876543210", text(main, R.id.txt_password));

        // Outside edit mode, a tap on the picture opens a dialog with the full image.
        main.findViewById(R.id.f_profile_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.image));
    }

    @Test
    public void aBadEmailOrAnEmptyNameIsRefusedAndNothingIsSent() throws Exception {
        MainActivity main = profile();
        Button edit = (Button) main.findViewById(R.id.profile_edit_btn);
        // The first click enters edit mode and fills the fields from the loaded profile.
        edit.performClick();
        assertEquals("Asha Verma", text(main, R.id.f_ed_first_name));
        assertEquals("9876543210", text(main, R.id.f_ed_phone));
        ((EditText) main.findViewById(R.id.f_ed_email)).setText("asha@pelverel");
        ((EditText) main.findViewById(R.id.f_ed_first_name)).setText("");
        // The second click tries to save: both fields are flagged, the button stays on Save, and
        // the server still has the old email, so no update was sent.
        edit.performClick();
        idle();
        assertEquals("Required Field", ((TextInputLayout) main.findViewById(R.id.layout_f_email)).getError());
        assertEquals("Required Field", ((TextInputLayout) main.findViewById(R.id.layout_f_f_name)).getError());
        assertEquals("Save", edit.getText().toString());
        assertEquals("asha@pelverel.tv", details().getString("email"));
    }

    @Test
    public void anEditWithAPickedPhotoIsSavedAndShownAgain() throws Exception {
        MainActivity main = profile();
        Button edit = (Button) main.findViewById(R.id.profile_edit_btn);
        edit.performClick();
        // In edit mode the same tap starts a chooser for a result instead of the dialog.
        main.findViewById(R.id.f_profile_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // Registers Photos under the photos authority so that the content URIs below resolve in
        // this process.
        Robolectric.setupContentProvider(Photos.class, "photos");
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));

        ((EditText) main.findViewById(R.id.f_ed_first_name)).setText("Asha V");
        ((EditText) main.findViewById(R.id.f_ed_email)).setText("asha.v@pelverel.tv");
        ((EditText) main.findViewById(R.id.f_ed_phone)).setText("9000000001");
        edit.performClick();
        // Waits for the save reply to redraw the name; then the view mode is back and the button
        // reads Edit again.
        idleUntil(() -> text(main, R.id.txt_f_name).equals("Asha V"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.show_filed).getVisibility());
        assertEquals("asha.v@pelverel.tv", text(main, R.id.txt_email));
        assertEquals("9000000001", text(main, R.id.txt_password));
        assertEquals("Edit", edit.getText().toString());
        // The picture URL the server now reports serves the same bytes as PHOTO, so the file was
        // uploaded unchanged.
        try (InputStream picture = new URL(details().getString("picture")).openStream()) {
            assertArrayEquals(Files.readAllBytes(PHOTO.toPath()), picture.readAllBytes());
        }

        // A photo whose provider gives no file path is saved without it.
        edit.performClick();
        main.findViewById(R.id.f_profile_image).performClick();
        picker = shadowOf(main).getNextStartedActivityForResult();
        // /none yields a null path; the save must still succeed and show the new name.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/none")));
        ((EditText) main.findViewById(R.id.f_ed_first_name)).setText("Asha");
        edit.performClick();
        idleUntil(() -> text(main, R.id.txt_f_name).equals("Asha"));
    }

    @Test
    public void leavingBeforeTheRepliesIsQuiet() throws Exception {
        MainActivity main = profile();
        // Requests queued from here wait on the gate, so the save and the profile reload are still
        // pending when the user switches to live.
        CountDownLatch gate = holdRequests();
        Button edit = (Button) main.findViewById(R.id.profile_edit_btn);
        edit.performClick();
        edit.performClick();
        menu(main, R.id.nav_profile);
        menu(main, R.id.nav_live);
        gate.countDown();
        requestsDone();
        // Replies for a fragment that was left show no toast at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void myPlansAndChangePasswordOpenTheirScreens() throws Exception {
        MainActivity main = profile();
        menu(main, R.id.myplans);
        Intent plans = started(main, PlansActivity.class);
        // My Plans opens PlansActivity with type 2 and that title.
        assertEquals(2, plans.getIntExtra("type", 0));
        assertEquals("My Plans", Robolectric.buildActivity(PlansActivity.class, plans).setup().get().getTitle());

        main.findViewById(R.id.change_password).performClick();
        Robolectric.buildActivity(ChangePassword.class, started(main, ChangePassword.class)).setup();
    }

    @Test
    public void changePasswordIsHiddenWhenStoredSo() throws Exception {
        // The value "Hide" under CHANGE_PASS hides the change-password row.
        SharedPref.putKey(context, "CHANGE_PASS", "Hide");
        assertEquals(View.GONE, profile().findViewById(R.id.change_password).getVisibility());
    }

    @Test
    public void noReplyShowsTheErrorLayoutAndAnExpiredLoginOpensLogin() throws Exception {
        MainActivity main = loggedInMain();
        // With the server down the profile request fails, so the error layout and the timeout
        // toast show.
        server.stop();
        menu(main, R.id.nav_profile);
        idleUntil(() -> main.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.con_timeout), ShadowToast.getTextOfLatestToast());

        startServer();
        // A token the server refuses makes the profile send the user to Login.
        SharedPref.putKey(context, "TOKEN", "expired");
        menu(main, R.id.nav_profile);
        started(main, Login.class);
    }

    /** The app logged in, showing the profile loaded from the stand-in. */
    private MainActivity profile() throws Exception {
        MainActivity main = loggedInMain();
        menu(main, R.id.nav_profile);
        // Waits for the loaded name, since the profile arrives from a background request.
        idleUntil(() -> text(main, R.id.txt_f_name).equals("Asha Verma"));
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The stand-in's record of the logged-in user. */
    private JSONObject details() throws Exception {
        // A GET of the record for user id 1, sent with the current token.
        return new GetHelper(context).run(URLUtils.base + "userApi/userDetails?id=1&token=" + SharedPref.getKey(context, "TOKEN"));
    }

    /** The photo picker's answer: the gallery is another program. */
    public static class Photos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row whose single value is the file path for /1 and null for any other path, such
            // as /none; the projection is expected to have one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{uri.getPath().equals("/1") ? PHOTO.getAbsolutePath() : null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports PNG.
            return "image/png";
        }

        /**
         * Writes change nothing and report no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
