/*
 * Shows an error text from the "error_message" argument, with one OK button that closes the
 * dialog.
 */
package net.garnetix.dialog;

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

public class ErrorDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_error, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(contentView);
        View okButton = contentView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(view -> dismiss());
        TextView message = contentView.findViewById(R.id.message);
        // With no arguments or no such key, the text view shows an empty string rather than null.
        String errorMessage = "";
        if (getArguments() != null) {
            errorMessage = getArguments().getString("error_message", "");
        }
        message.setText(errorMessage);
        return builder.create();
    }
}
