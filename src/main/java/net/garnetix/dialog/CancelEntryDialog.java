/*
 * Asks the user to confirm cancelling an entry, showing a header and message supplied through the
 * setters. Those setters must be called before the dialog is created, because onCreateDialog
 * copies both fields into the layout once. Cancel only closes; OK reports
 * EntryFragment.DELETE_CODE with RESULT_OK to the parent fragment, first popping that parent off
 * its back stack when it is an EntryFragment.
 */
package net.garnetix.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import net.garnetix.R;
import net.garnetix.fragment.entry.EntryFragment;

public class CancelEntryDialog extends DialogFragment {

    private String header;

    private String message;

    private View dialogView;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.header)).setText(header);
        ((TextView) dialogView.findViewById(R.id.message)).setText(message);
        setupDialogButtons();
        return builder.create();
    }

    private void setupDialogButtons() {
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without any result, so the parent hears nothing on cancel.
                dismiss();
            }
        });

        Button turnOnButton = dialogView.findViewById(R.id.turn_on_button);
        turnOnButton.setText(getString(R.string.ok));
        turnOnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the parent is the entry screen, that screen is popped from the back stack
                // it lives in (its wrapper's) before it receives the result.
                if (getParentFragment() instanceof EntryFragment) {
                    getParentFragment().getParentFragmentManager().popBackStack();
                }

                // Sent whatever the parent's type, so every parent must handle DELETE_CODE; the
                // null data means no Intent arrives with it.
                getParentFragment().onActivityResult(EntryFragment.DELETE_CODE, Activity.RESULT_OK, null);
                dismiss();
            }
        });
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
