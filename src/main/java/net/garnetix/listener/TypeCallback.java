package net.garnetix.listener;

/**
 * Told when nobody types in the dialog any more.
 */
public interface TypeCallback {

    void onTypeEnd(int dialogId);
}
