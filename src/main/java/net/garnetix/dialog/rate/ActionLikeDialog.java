/*
 * Asks a user who liked the app to rate it. The rate button records that no more review prompts
 * are wanted and opens this app's store page. The later button only closes the dialog and leaves
 * the prompts on.
 */
package net.garnetix.dialog.rate;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.garnetix.R;
import net.garnetix.dmstudio.BuildConfig;
import net.garnetix.preferences.Preferences;

/**
 * Follows a "like": offers to rate the app on its store page. Going there ends the prompts.
 */
public class ActionLikeDialog extends DialogFragment {

    /**
     * The package id is appended when the page is opened, from BuildConfig.APPLICATION_ID, so the
     * page matches the build that shows the dialog.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app, (dialog, which) -> openStore())
                .setNegativeButton(R.string.later, null)
                .create();
    }

    private void openStore() {
        // This is stored before startActivity, so the choice is kept even if opening the page
        // throws.
        Preferences.getInstance().setUserChooseNoReview(true);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + BuildConfig.APPLICATION_ID)));
    }
}
