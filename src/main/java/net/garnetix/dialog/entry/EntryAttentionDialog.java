/*
 * Confirms leaving the booking screen, using the shared dialog_call layout with its own header and
 * message. Cancel only closes the dialog; the confirm button finishes the host activity and then
 * closes the dialog.
 */
package net.garnetix.dialog.entry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import net.garnetix.R;

/**
 * Asks before leaving the booking screen. Leaving finishes the activity; the booking wrapper then
 * cancels the reservations it holds.
 */
public class EntryAttentionDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The root is null because the AlertDialog attaches the view later, so it has no parent
        // yet.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        ((TextView) dialogView.findViewById(R.id.header)).setText(R.string.entry_attention_header);
        ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.entry_attention_message);
        // The layout's buttons are plain views rather than AlertDialog buttons, so each listener
        // must call dismiss itself.
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(view -> dismiss());
        // The confirm action reuses the layout's turn_on_button id.
        dialogView.findViewById(R.id.turn_on_button).setOnClickListener(view -> {
            getActivity().finish();
            dismiss();
        });
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }
}
