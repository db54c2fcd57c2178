/*
 * Drives the search screen with Robolectric, checking what the grid and the error layout show for
 * each typed key. Tests wait with idleUntil for replies, count down the latches from holdRequests
 * in a chosen order to control when held requests go through, and use a token the server doesn't
 * hold for the refused path.
 */
package com.pelverel.tv;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.views.activities.Login;
import com.pelverel.tv.views.activities.MainActivity;
import com.pelverel.tv.views.activities.SearchActivity;
import com.pelverel.tv.views.activities.SingleVideoPage;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends AppTest {

    @Test
    public void eachKeyShowsItsMatchesAndATapOpensTheVideo() throws Exception {
        MainActivity main = loggedInMain();
        menu(main, R.id.nav_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started(main, SearchActivity.class)).setup().get();
        RecyclerView grid = (RecyclerView) search.findViewById(R.id.more_recycler_list);
        View error = search.findViewById(R.id.error_layout);
        idleUntil(() -> titles(grid).size() == 12);

        // The server lowercases both the key and each title before contains, so NIGHT matches only
        // Night Train.
        search.search.setText("NIGHT");
        idleUntil(() -> titles(grid).equals(Collections.singletonList("Night Train")));
        // No title contains this key, so the reply's data array is empty and the error layout must
        // show.
        search.search.setText("no such video");
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        search.search.setText("ocean");
        idleUntil(() -> grid.getChildCount() == 1);
        // A key with a match, typed after an empty result, must hide the error layout again and
        // not just fill the grid.
        assertEquals(View.GONE, error.getVisibility());

        grid.getChildAt(0).findViewById(R.id.wish_list_image).performClick();
        assertEquals("110", started(search, SingleVideoPage.class).getStringExtra("videoID"));
        search.findViewById(R.id.search_clear).performClick();
        idleUntil(() -> titles(grid).size() == 12);
        assertEquals("", search.search.getText().toString());
    }

    @Test
    public void anEmptyReplyAfterMatchesEmptiesTheGrid() throws Exception {
        login("asha@pelverel.tv", "asha2026");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) search.findViewById(R.id.more_recycler_list);
        idleUntil(() -> titles(grid).size() == 12);
        // Each key's request waits on its own latch; releasing the first fills the grid with the
        // ocean row before the reply for oceans apart, which matches nothing, arrives.
        CountDownLatch first = holdRequests();
        search.search.setText("ocean");
        CountDownLatch second = holdRequests();
        search.search.setText("oceans apart");
        first.countDown();
        idleUntil(() -> grid.getChildCount() == 1);
        second.countDown();
        // The later empty reply must clear the stale ocean row and show the error layout instead.
        idleUntil(() -> search.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        idle();
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void aRefusedSearchOpensLogin() throws Exception {
        login("asha@pelverel.tv", "asha2026");
        // The server refuses any call but login whose token it doesn't hold, adding error_code
        // 104, and the screen must then start Login.
        SharedPref.putKey(context, "TOKEN", "expired");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        started(search, Login.class);
    }
}
