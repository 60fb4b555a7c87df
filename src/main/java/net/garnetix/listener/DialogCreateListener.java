package net.garnetix.listener;

import android.os.Bundle;

/**
 * Gets the arguments of the chat screen once the dialog with a company is ready.
 */
public interface DialogCreateListener {

    void onDialogCreated(Bundle bundle);
}
