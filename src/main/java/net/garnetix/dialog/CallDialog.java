package net.garnetix.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.garnetix.R;

/**
 * Asks whether to call the given number and hands it to the phone app on yes.
 */
public class CallDialog extends DialogFragment implements View.OnClickListener {

    private String phone;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        ((TextView) dialogView.findViewById(R.id.header)).setText(R.string.call_question);
        ((TextView) dialogView.findViewById(R.id.message)).setText(phone);
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(this);
        Button callButton = dialogView.findViewById(R.id.turn_on_button);
        callButton.setText(R.string.call);
        callButton.setOnClickListener(this);
        return new AlertDialog.Builder(getActivity()).setView(dialogView).create();
    }

    /**
     * The number as shown to the user; the phone app accepts it with its spaces and brackets.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.turn_on_button) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
        }
        dismissAllowingStateLoss();
    }
}
