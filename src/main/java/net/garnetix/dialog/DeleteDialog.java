/*
 * Confirms a delete action with a caller-supplied header, message and optional request code. The
 * fragment is its own click listener, and onClick tells the two buttons apart by view id. Yes
 * reports to the parent fragment's onActivityResult and closes; No only closes. Both close with
 * dismissAllowingStateLoss.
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

public class DeleteDialog extends DialogFragment implements OnClickListener {

    public static final int DELETE_RESULT = 777;

    /**
     * Zero means unset, and onClick then falls back to DELETE_RESULT.
     */
    private int customCode;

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
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void setCustomCode(int customCode) {
        this.customCode = customCode;
    }

    private void setupDialogButtons() {
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(this);
        Button turnOnButton = dialogView.findViewById(R.id.turn_on_button);
        turnOnButton.setText(getString(R.string.yes));
        turnOnButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_button) {
            dismissAllowingStateLoss();
        }

        if (view.getId() == R.id.turn_on_button) {
            // For example, after setCustomCode(42) the parent receives 42; without the call, or
            // after setCustomCode(0), it receives 777.
            getParentFragment().onActivityResult(customCode == 0 ? DELETE_RESULT : customCode, Activity.RESULT_OK, null);
            dismissAllowingStateLoss();
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
