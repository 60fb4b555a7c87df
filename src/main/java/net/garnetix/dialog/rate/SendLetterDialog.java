/*
 * Asks a user who disliked the app to write about it. The write button opens a chooser of mail
 * apps with a letter whose subject is the app name; the later button only closes the dialog.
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

import net.garnetix.Garnetix;
import net.garnetix.R;

/**
 * Follows a "dislike": offers to write a letter about what to improve, in the mail app.
 */
public class SendLetterDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.send_letter_message)
                .setPositiveButton(R.string.write_letter, (dialog, which) -> writeLetter())
                .setNegativeButton(R.string.later, null)
                .create();
    }

    private void writeLetter() {
        // ACTION_SENDTO with a bare "mailto:" limits the choice to apps that handle mail
        // addresses, and no recipient is filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, Garnetix.getStr(R.string.app_name));
        // The chooser is titled with the same write_letter text as the button.
        startActivity(Intent.createChooser(intent, Garnetix.getStr(R.string.write_letter)));
    }
}
