package net.garnetix.listener;

/**
 * Receives the text pasted into a field instead of the field itself.
 */
public interface PasteListener {
    void onPaste(String text);
}
