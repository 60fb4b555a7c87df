/*
 * Drives page-by-page loading for a RecyclerView: a subclass implements onLoadMore to fetch limit
 * items from offset and calls updateState with the count received when each page arrives.
 * bindRecyclerView requests the first page, and onScrolled requests the next one as the last
 * visible position nears offset. The loading flag blocks overlapping requests until updateState
 * clears it, loadFinished stops requests after a short page, and reset returns to the start.
 */
package net.garnetix.ui.custom;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

abstract public class Paging extends RecyclerView.OnScrollListener {

    private static final int DEFAULT_LIMIT = 40;

    private RecyclerView.LayoutManager layoutManager;
    private int limit = DEFAULT_LIMIT;
    /**
     * Position where the next page begins; after n full pages of the default 40 it is 40n.
     */
    protected int offset = 0;
    protected boolean loadFinished;
    private boolean loading = false;

    abstract public void onLoadMore(int limit, int offset);

    /**
     * Offset advances by the full limit even for a short page; a page shorter than limit, e.g. 12
     * of 40, marks the end, while a page of exactly limit items keeps requests going.
     */
    public void updateState(int length) {
        offset += limit;
        if (length < limit) loadFinished = true;
        loading = false;
    }

    public void bindRecyclerView(RecyclerView recyclerView) {
        layoutManager = recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(this);

        if (!loading && !loadFinished && offset == 0) {
            loading = true;
            onLoadMore(limit, offset);
        }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // Prefetch begins once the last visible item is within 6 of offset: with offset 40,
        // reaching position 34 requests items from 40 onward.
        if (findLastVisiblePosition() >= offset - 6) if (!loadFinished && !loading) {
            loading = true;
            onLoadMore(limit, offset);
        }
    }

    /**
     * Layout managers other than the three handled here yield 0.
     */
    private int findLastVisiblePosition() {
        int lastVisiblePos = 0;

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredManager = (StaggeredGridLayoutManager) layoutManager;
            int[] lastPositions = staggeredManager.findLastVisibleItemPositions(null);
            lastVisiblePos = getLastVisibleItem(lastPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            lastVisiblePos = gridManager.findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            lastVisiblePos = linearLayoutManager.findLastVisibleItemPosition();
        }

        return lastVisiblePos;
    }

    /**
     * A staggered grid reports one last position per span and the largest is taken, so spans
     * ending at 17 and 19 give 19.
     */
    private int getLastVisibleItem(int[] lastPositions) {
        int lastVisibleItem = 0;

        for (int i = 0; i < lastPositions.length; i++) {
            if (i == 0) {
                lastVisibleItem = lastPositions[i];
            } else if (lastPositions[i] > lastVisibleItem) {
                lastVisibleItem = lastPositions[i];
            }
        }

        return lastVisibleItem;
    }

    public void reset() {
        this.offset = 0;
        this.loadFinished = false;
        this.loading = false;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Unlike bindRecyclerView and onScrolled, this requests a page regardless of loading or
     * loadFinished.
     */
    public void load() {
        loading = true;
        onLoadMore(limit, offset);
    }
}
