/*
 * Builds a two-button prompt from its own layout. The confirm button asks the host activity to
 * open the entries screen and then closes; the cancel button only closes. Nothing is reported to a
 * parent fragment.
 */
package net.garnetix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;

/**
 * Offers to open the entries screen. The host activity must be a GarnetixActivity.
 */
public class GoToEntryDialog extends DialogFragment {


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_goto_entry, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view);

        setupDialogView(view);
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void setupDialogView(View view) {
        Button turnOnButton = view.findViewById(R.id.turn_on_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        turnOnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GarnetixActivity) getActivity()).gotoEntries(false);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
