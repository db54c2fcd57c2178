/*
 * Checks the live grid against the local test server. Pages load in order with no gaps, and an
 * empty page past the end or a failed page leaves no loading row. A failed reply is still toasted
 * after the user moves on. A tap opens the player with the stream URL, and an empty catalogue
 * shows the error layout.
 */
package com.pelverel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelverel.tv.views.activities.MainActivity;
import com.pelverel.tv.views.activities.PlayerActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

public class LiveTest extends AppTest {

    @Test
    public void pagesFollowEachOtherWithNoVideoLostAndATapPlaysIt() throws Exception {
        MainActivity main = loggedInMain();
        RecyclerView grid = grid(main);
        // The first page brings 24 titles; a long scroll reaches the end and asks for the next
        // page, which here adds 6.
        idleUntil(() -> loaded(grid, 24));
        grid.scrollBy(0, 100000);
        idleUntil(() -> loaded(grid, 30));
        List<String> titles = titles(grid);
        // Each title is cut from "Live " on, and position i must read "Live i+1", so a lost or
        // repeated video shows up as a mismatch.
        for (int i = 0; i < titles.size(); i++)
            assertEquals(titles.toString(), "Live " + (i + 1), titles.get(i).substring(titles.get(i).indexOf("Live ")));
        // Past the end the page is empty and the loading row goes again.
        grid.scrollBy(0, 100000);
        idleUntil(() -> loaded(grid, 30));

        // Position 12 is "Live 13", whose stream URL the grid keeps in the wishlist_id slot.
        holder(grid, 12).itemView.findViewById(R.id.wish_list_image).performClick();
        Intent play = started(main, PlayerActivity.class);
        assertEquals("rtmp://localhost/live/stream13", play.getStringExtra("video_URL"));
        Robolectric.buildActivity(PlayerActivity.class, play).setup();
    }

    @Test
    public void aFailedPageTakesItsLoadingRowAwayAndPagingGoesOn() throws Exception {
        RecyclerView grid = grid(loggedInMain());
        idleUntil(() -> loaded(grid, 24));
        server.stop();
        grid.scrollBy(0, 100000);
        idleUntil(() -> context.getString(R.string.con_timeout).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(titles(grid).contains(null));
        // The failed page left 24 titles and no null, so its loading row is gone.
        assertEquals(24, titles(grid).size());
        startServer();
        login("asha@pelverel.tv", "asha2026");
        // A small upward scroll is enough to ask for the next page again, so paging goes on after
        // the failure.
        grid.scrollBy(0, -100);
        idleUntil(() -> loaded(grid, 30));
    }

    @Test
    public void leavingBeforeAFailedReplyStillTellsOfIt() throws Exception {
        MainActivity main = loggedInMain();
        RecyclerView grid = grid(main);
        idleUntil(() -> loaded(grid, 24));
        server.stop();
        // Queues a blocker ahead of the page request, so the request only fails after the grid has
        // been swapped out twice.
        CountDownLatch gate = holdRequests();
        grid.scrollBy(0, 100000);
        menu(main, R.id.nav_settings);
        menu(main, R.id.nav_live);
        menu(main, R.id.nav_settings);
        gate.countDown();
        // Two toasts in all, the latest being the timeout text, even though the grid that asked is
        // no longer shown.
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(context.getString(R.string.con_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLiveVideosShowsTheErrorLayout() throws Exception {
        server.stop();
        server = new StandInServer(StandInServer.PORT, "src/test/resources/empty.json");
        MainActivity main = loggedInMain();
        idleUntil(() -> main.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, grid(main).getVisibility());
    }

    private static RecyclerView grid(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.my_list_view);
    }

    /**
     * Loaded means exactly count titles and no loading row, which titles() reports as null.
     */
    private static boolean loaded(RecyclerView grid, int count) {
        List<String> titles = titles(grid);
        return titles.size() == count && !titles.contains(null);
    }
}
