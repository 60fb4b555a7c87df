/*
 * Asks whether the user likes the app and routes the answer to a follow-up dialog. Creating the
 * dialog stores the current time as the last time the prompt was shown. A like opens
 * ActionLikeDialog. A dislike marks that the user chose no review and opens SendLetterDialog.
 * Cancelling also marks no review. After either button, this dialog closes.
 */
package net.garnetix.dialog.rate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.preferences.Preferences;

public class AddReviewDialog extends DialogFragment implements View.OnClickListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ask_rate, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);
        ((TextView) view.findViewById(R.id.title)).setText(Garnetix.getStr(R.string.ask_head, Garnetix.getStr(R.string.app_name)));

        view.findViewById(R.id.btn_like_app).setOnClickListener(this);
        view.findViewById(R.id.btn_dislike_app).setOnClickListener(this);

        // Stored on every creation, including when the dialog is recreated after a configuration
        // change, not only on the first showing.
        Preferences.getInstance().setLastShowRateDate(System.currentTimeMillis());
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_like_app) {
            showLikeDialog();
            // The follow-up dialog is shown before this one is dismissed. dismissAllowingStateLoss
            // avoids an exception if the state has already been saved.
            dismissAllowingStateLoss();
        }
        if (view.getId() == R.id.btn_dislike_app) {
            showLetterDialog();
            dismissAllowingStateLoss();
        }
    }

    private void showLikeDialog() {
        new ActionLikeDialog().show(getContext().getSupportFragmentManager(), "ActionLikeDialog");
    }

    private void showLetterDialog() {
        Preferences.getInstance().setUserChooseNoReview(true);
        new SendLetterDialog().show(getContext().getSupportFragmentManager(), "SendLetterDialog");
    }

    /**
     * The host must be a NavigationActivity; otherwise this cast throws ClassCastException when a
     * button is clicked.
     */
    @Override
    public NavigationActivity getContext() {
        return (NavigationActivity) getActivity();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancellation sets the no-review flag just as the dislike button does, but opens no
        // follow-up dialog.
        Preferences.getInstance().setUserChooseNoReview(true);
    }
}
