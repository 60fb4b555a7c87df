package net.garnetix.util;

import android.os.Bundle;

/**
 * Paging with the page request handed to a callback. The state can be saved into a Bundle and read
 * back on another screen, so that it goes on from where the first one stopped.
 */
public class Paging extends net.garnetix.ui.custom.Paging {

    private static final String OFFSET = "offset";
    private static final String LIMIT = "limit";
    private static final String FINISHED = "finished";

    private final PagingCallback callback;

    public Paging(PagingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLoadMore(int limit, int offset) {
        callback.onNextPartNeed(limit, offset);
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putInt(OFFSET, offset);
        state.putInt(LIMIT, getLimit());
        state.putBoolean(FINISHED, loadFinished);
        return state;
    }

    public void readState(Bundle state) {
        offset = state.getInt(OFFSET);
        setLimit(state.getInt(LIMIT, getLimit()));
        loadFinished = state.getBoolean(FINISHED);
    }

    /**
     * An item removed from the loaded ones moves the next page one item back.
     */
    public void remove() {
        offset--;
    }

    public interface PagingCallback {
        void onNextPartNeed(int limit, int offset);
    }
}
