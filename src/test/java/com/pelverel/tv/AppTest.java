package com.pelverel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelverel.tv.utils.PostHelper;
import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.utils.URLUtils;
import com.pelverel.tv.views.activities.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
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
    /**
     * Replaced during a test when it is stopped and started again.
     */
    protected StandInServer server;
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // A new server per test, so changes one test makes, such as an edited profile, do not
        // reach the next.
        server = new StandInServer(StandInServer.PORT, StandInServer.DATA);
    }

    @After
    public void stopServer() {
        // Frees the port so the next test's server can bind to it.
        server.stop();
    }

    /** Logs in as a data-file user the way Login does, and returns the stand-in's reply. */
    protected JSONObject login(String email, String password) throws Exception {
        JSONObject reply = new PostHelper(context).Post(URLUtils.login, new JSONObject()
                .put("email", email).put("password", password).put("login_by", "manual").toString());
        // Stores the same four keys as Login, so screens opened afterwards send this login.
        SharedPref.putKey(context, "ID", reply.optString("id"));
        SharedPref.putKey(context, "TOKEN", reply.optString("token"));
        SharedPref.putKey(context, "login_type", "manual");
        SharedPref.putKey(context, "push_status", reply.optString("push_status"));
        return reply;
    }

    protected MainActivity loggedInMain() throws Exception {
        login("asha@pelverel.tv", "asha2026");
        // setup takes the activity through create, start and resume, so its first request is
        // already sent.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the activity to start another one, and returns the intent, which must name the given class. */
    protected static Intent started(Activity activity, Class<?> opened) throws InterruptedException {
        // The start may wait on a background reply, so the looper is run until it appears.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(opened.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Picks an item of the activity's options menu, as a tap on it does. */
    protected static void menu(AppCompatActivity activity, int id) {
        // clickMenuItem returns false when the menu has no item with this id.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        idle();
    }

    protected static void idle() {
        // Runs the main-thread work that falls due within the next 20 ms of the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper while the background requests answer, until done holds. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of about 20 ms of sleep plus 20 ms of clock, roughly ten seconds of
        // real time, before failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Holds back the requests sent from now on, the way a slow network does, until the gate opens. */
    protected static CountDownLatch holdRequests() {
        CountDownLatch gate = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, in order, so this blocked task holds back every
        // later AsyncTask until the gate counts down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Waits until the requests sent so far have answered and their replies are handled. */
    protected static void requestsDone() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind every earlier task on the serial executor, so it runs only after they have
        // finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        idleUntil(() -> done.getCount() == 0);
        // One more round lets the onPostExecute calls those tasks posted run.
        idle();
    }

    /** The titles the grid's adapter binds, null for the loading row. */
    protected static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            TextView name = (TextView) holder(grid, i).itemView.findViewById(R.id.wish_name);
            // A row with no wish_name view is the loading row, recorded as null.
            titles.add(name == null ? null : name.getText().toString());
        }
        return titles;
    }

    protected static RecyclerView.ViewHolder holder(RecyclerView grid, int position) {
        RecyclerView.Adapter adapter = grid.getAdapter();
        // Each call builds and binds a new holder, apart from the rows the grid shows.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }
}
