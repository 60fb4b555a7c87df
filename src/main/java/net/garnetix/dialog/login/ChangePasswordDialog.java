/*
 * Shows a change-password dialog that checks two text fields locally and, when both pass, posts a
 * form to the change-password query through OkHttpQuery. onCreateDialog inflates the layout and
 * keeps it in dialogView. onActivityCreated then looks up the fields and wires the buttons, so it
 * relies on onCreateDialog having run first. The anonymous listener handles the server answer:
 * success shows a toast and closes the dialog, while an error leaves it open so the user can try
 * again.
 */
package net.garnetix.dialog.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.preferences.Preferences;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordDialog extends DialogFragment {
    private View dialogView;
    private TextInputLayout newPassword;
    private TextInputLayout repeatNewPassword;
    private TextInputLayout oldPassword;

    /**
     * Used for every request this dialog sends. onError shows nothing when the error text is null,
     * so a failure with no message leaves the dialog open without feedback.
     */
    private final HttpResponseListener changeDataListener = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject data) throws JSONException {
            Garnetix.showToast(getString(R.string.successful_password));
            dismiss();
        }

        @Override
        public void onError(String error, int code) {
            if (error != null) Garnetix.showToast(error);
        }
    };

    /**
     * Builds the form body from the field text as it is at the moment of the click, plus the
     * session token read from Preferences at that same time.
     */
    @NonNull
    private RequestBody passwordParams() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("password", newPassword.getEditText().getText().toString());
        params.add("password_repeat", newPassword.getEditText().getText().toString());
        params.add("token", Preferences.getInstance().getToken());
        return params.build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // dialogView is assigned in onCreateDialog, which the fragment calls before
        // onActivityCreated, so these lookups find the inflated layout.
        newPassword = dialogView.findViewById(R.id.new_password_field);
        repeatNewPassword = dialogView.findViewById(R.id.repeat_password_field);

        setupField();
    }

    private void setupField() {
        dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, so only one field shows
                // an error per click; for example, an empty new password never reaches the repeat
                // check.
                if (!testNewPassword()) return;
                if (!testRepeatPassword()) return;

                // Reached only when both fields are non-empty and equal. The dialog stays open
                // until changeDataListener receives a success answer.
                new OkHttpQuery(Queries.changePassword(), getContext(), changeDataListener, passwordParams(), Garnetix.getStr(R.string.changing_password)).execute();
            }
        });

        dialogView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Any non-empty text passes, including text of only spaces. A pass clears an error left from
     * an earlier click.
     */
    private boolean testNewPassword() {
        if ("".equals(newPassword.getEditText().getText().toString())) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), newPassword);
            return false;
        }
        newPassword.setErrorEnabled(false);
        return true;
    }

    private boolean testRepeatPassword() {
        String repeat = repeatNewPassword.getEditText().getText().toString();
        if ("".equals(repeat)) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), repeatNewPassword);
            return false;
        }
        // The texts are compared exactly, so "abc" and "abc " count as different and show the
        // not-equal error.
        if (!repeat.equals(newPassword.getEditText().getText().toString())) {
            showError(Garnetix.getStr(R.string.error_password_not_equals), repeatNewPassword);
            return false;
        }
        repeatNewPassword.setErrorEnabled(false);
        return true;
    }

    /**
     * Shared by both checks. The error stays visible until the same check passes and turns it off.
     */
    private void showError(String error, TextInputLayout field) {
        field.setError(error);
        field.setErrorEnabled(true);
    }

    /**
     * Narrows the return type so callers get an AppCompatActivity. The cast throws
     * ClassCastException if the host activity is not one.
     */
    @Override
    public AppCompatActivity getContext() {
        return ((AppCompatActivity) getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_pass, null);
        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        // Back press and touches outside the dialog close it without sending anything.
        setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
