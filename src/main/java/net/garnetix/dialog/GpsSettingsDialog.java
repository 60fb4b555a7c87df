/*
 * Offers a turn-on or cancel choice and reports it to the parent fragment. Each button calls the
 * parent's onActivityResult with its own request code and then dismisses. The result code is
 * RESULT_OK in both cases, so the parent must branch on TURN_ON versus CANCEL.
 */
package net.garnetix.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.garnetix.R;

public class GpsSettingsDialog extends StateLossDialog {

    public static final int TURN_ON = 2222;

    /**
     * Differs from TURN_ON, which lets the parent tell the two answers apart by request code
     * alone.
     */
    public static final int CANCEL = 2321112;

    private View dialogView;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_gps_settings, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);
        setCancelable(true);
        setupDialogView();
        return builder.create();
    }

    private void setupDialogView() {
        dialogView.findViewById(R.id.turn_on_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getParentFragment().onActivityResult(TURN_ON, Activity.RESULT_OK, null);
                dismiss();
            }
        });
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getParentFragment().onActivityResult(CANCEL, Activity.RESULT_OK, null);
                dismiss();
            }
        });
    }
}
