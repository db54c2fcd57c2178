package com.pelverel.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.pelverel.tv.utils.PostHelper;
import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.utils.URLUtils;
import com.pelverel.tv.views.activities.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * Starts the server stand-in with its data for each test, and drives the app as it runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(StandInServer.PORT, dataFile());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String dataFile() {
        return StandInServer.DATA;
    }

    /** Logs in as a data-file user the way Login does, and returns the stand-in's reply. */
    protected JSONObject login(String email, String password) throws Exception {
        JSONObject reply = new PostHelper(context).Post(URLUtils.login, new JSONObject()
                .put("email", email).put("password", password).put("login_by", "manual").toString());
        SharedPref.putKey(context, "ID", reply.optString("id"));
        SharedPref.putKey(context, "TOKEN", reply.optString("token"));
        SharedPref.putKey(context, "login_type", "manual");
        return reply;
    }

    protected MainActivity loggedInMain() throws Exception {
        login("asha@pelverel.tv", "asha2026");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks an item of the activity's options menu, as a tap on it does. */
    protected static void menu(AppCompatActivity activity, int id) {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper while the background requests answer, until done holds. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
