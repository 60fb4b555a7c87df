/*
 * Offers the store page of the Garnetix app when it has to be installed first. The install button
 * opens that page through an ACTION_VIEW intent, and the later button only closes the dialog.
 */
package net.garnetix.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.garnetix.R;

/**
 * Shown when the Garnetix app is to be opened but is not installed: offers its store page.
 */
public class GarnetixDialog extends DialogFragment {

    /**
     * This is a fixed address for the other app, not for this one; ActionLikeDialog builds its
     * address from this app's own id instead.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=ru.garnetix";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Neither listener dismisses the dialog itself, because AlertDialog buttons close the
        // dialog after their listener runs.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.hint_install_garnetix)
                .setPositiveButton(R.string.install, (dialog, which) ->
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE))))
                .setNegativeButton(R.string.later, null)
                .create();
    }
}
