/*
 * Confirms sending an SMS to the number in the "phone" argument, shown inside an HTML-formatted
 * string resource. The send button reports OK_RESULT to the parent fragment and closes; cancel
 * only closes. Both buttons close with dismissAllowingStateLoss.
 */
package net.garnetix.dialog;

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
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.NavigationActivity;

public class SmsAcceptDialog extends DialogFragment {

    /**
     * Shares the value 777 with DeleteDialog.DELETE_RESULT, so a parent that shows both gets the
     * same request code from either.
     */
    public static final int OK_RESULT = 777;

    private Button sendButton;

    private Button cancelButton;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_accept_sms, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view);
        String phone = getArguments().getString("phone");
        ((TextView) view.findViewById(R.id.message)).setText(Html.fromHtml(Garnetix.getStr(R.string.will_be_sent_sms, phone)));
        sendButton = (Button) view.findViewById(R.id.install_button);
        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        setupDialogButtons();
        return builder.create();
    }

    private void setupDialogButtons() {
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result code is the literal 0; only the request code identifies the send.
                getParentFragment().onActivityResult(OK_RESULT, 0, null);
                dismissAllowingStateLoss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public NavigationActivity getContext() {
        return (NavigationActivity) getActivity();
    }

}
