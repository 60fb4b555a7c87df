/*
 * Tells the user the picked time is now busy, using the shared dialog_call layout with cancel
 * hidden. The one remaining button only closes the dialog.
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
 * Shown when the server answers 606: the picked time was taken meanwhile and another must be
 * chosen.
 */
public class UpdateTimeDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        ((TextView) dialogView.findViewById(R.id.header)).setText(R.string.time_is_busy_header);
        ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.time_is_busy_message);
        // GONE rather than INVISIBLE, so the hidden button leaves no empty space in the layout.
        dialogView.findViewById(R.id.cancel_button).setVisibility(View.GONE);
        // The layout's turn_on_button id serves here as a plain acknowledgement that just closes
        // the dialog.
        dialogView.findViewById(R.id.turn_on_button).setOnClickListener(view -> dismiss());
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }
}
