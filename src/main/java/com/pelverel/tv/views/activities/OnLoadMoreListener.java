package com.pelverel.tv.views.activities;

/**
 * Told when a list scrolls near its end, to load its next page.
 */
public interface OnLoadMoreListener {
    /**
     * Takes no page number, so the listener must track which page comes next.
     */
    void onLoadMore();
}
