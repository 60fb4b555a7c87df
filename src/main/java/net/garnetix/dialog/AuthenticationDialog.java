/*
 * Prompts the user to sign in, using the shared call layout: the confirm button opens the host's
 * login screen and then closes, and the cancel button only closes. onCreateDialog inflates the
 * view first, because setupButtons and the message lookup both read dialogView; the message is
 * HTML from a string resource with the app name inserted.
 */
package net.garnetix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;

public class AuthenticationDialog extends DialogFragment {

    /**
     * Set in onCreateDialog and read by setupButtons, so setupButtons may only run after
     * inflation.
     */
    private View dialogView;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);
        setupButtons();
        final Dialog dialog = builder.create();
        TextView message = dialogView.findViewById(R.id.message);
        // Html.fromHtml renders any markup in the resource string, with the app name filled into
        // its placeholder.
        message.setText(Html.fromHtml(Garnetix.getStr(R.string.need_authentication, Garnetix.getStr(R.string.app_name))));
        // Back press and a touch outside both close the dialog without any call to the host.
        setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void setupButtons() {
        Button turnOnButton = dialogView.findViewById(R.id.turn_on_button);
        turnOnButton.setText(R.string.authenticate);
        turnOnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens login before dismissing. This depends on getContext(), so the host must be
                // a GarnetixActivity.
                getContext().startLoginScreen();
                dismiss();
            }
        });

        Button cancelButton = dialogView.findViewById(R.id.cancel_button);
        cancelButton.setText(getString(R.string.later));
        // Later only dismisses; no result reaches the host.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Narrows the return type by casting. Any host that is not a GarnetixActivity throws
     * ClassCastException on first use.
     */
    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }
}
