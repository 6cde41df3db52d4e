package com.GARLENOR.common;

import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * Asks for the next page when the list is scrolled to its end. Page 1 is the first load, which the
 * screen makes itself, so the first call passes page 2.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    protected int currentPage = 1;
    /**
     * Item count when the last page was asked for. The next page is asked for only once the list
     * has grown past it.
     */
    protected int countWhenAsked = 0;

    /**
     * Called at the end of the list; page counts from 1 and totalItemsCount is the list's item
     * count at that moment.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A list that shrank (e.g. filtered) is the new base.
        if (totalItemCount < countWhenAsked) {
            countWhenAsked = totalItemCount;
        }

        boolean atEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
        if (totalItemCount > countWhenAsked && atEnd) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);

            // Counted after onLoadMore, so a loading row it adds does not count as growth.
            ListAdapter adapter = view.getAdapter();
            countWhenAsked = adapter != null ? Math.max(adapter.getCount(), totalItemCount) : totalItemCount;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
