/*
 * Lets the user edit a name and an optional email, prefilled from Preferences, and hands the
 * values back to the parent fragment instead of saving them here. onCreateDialog builds the view
 * and registers this class as the click handler for both buttons, and onClick tells them apart by
 * view id. On OK the name must be non-empty, and the email, if entered, must match
 * FormatUtils.EMAIL_ADDRESS_PATTERN. The values then travel in an Intent through the parent's
 * onActivityResult with ProfileSettingsFragment.CHANGE_PROFILE.
 */
package net.garnetix.dialog.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.fragment.login.ProfileSettingsFragment;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.FormatUtils;

public class EditProfileDialog extends DialogFragment implements View.OnClickListener {
    private TextInputLayout name;
    private TextInputLayout email;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_name, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);

        name = view.findViewById(R.id.article_field);
        email = view.findViewById(R.id.email_field);
        name.getEditText().setText(Preferences.getInstance().getUserName());
        email.getEditText().setText(Preferences.getInstance().getUserEmail());

        view.findViewById(R.id.ok_button).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Asks for the soft keyboard to show as soon as the dialog window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    /**
     * Only an empty field fails. A pass clears an error left from an earlier attempt.
     */
    private boolean testName() {
        if (name.getEditText().getText().length() == 0) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), name);
            return false;
        }
        name.setErrorEnabled(false);
        return true;
    }

    /**
     * Because matches() is used, the whole text must fit the pattern; text that only contains an
     * address somewhere inside fails.
     */
    public boolean testEmail() {
        String e_mail = email.getEditText().getText().toString();
        if (!FormatUtils.EMAIL_ADDRESS_PATTERN.matcher(e_mail).matches()) {
            showError(Garnetix.getStr(R.string.error_incorrect_email_input), email);
            return false;
        }
        email.setErrorEnabled(false);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            dismiss();
        }
        if (v.getId() == R.id.ok_button) {
            if (!testName()) return;

            // An empty email skips validation and is still sent as an empty string, so the
            // receiver has to treat "" as no email.
            if (!email.getEditText().getText().toString().isEmpty())
                if (!testEmail()) return;

            Intent intent = new Intent();
            intent.putExtra("name", name.getEditText().getText().toString());
            intent.putExtra("email", email.getEditText().getText().toString());

            // The result is delivered by a direct method call, not by the framework.
            // getParentFragment() returns null when the dialog is shown from an activity's
            // fragment manager, so this dialog must be shown as a child of the receiving fragment.
            getParentFragment().onActivityResult(ProfileSettingsFragment.CHANGE_PROFILE, Activity.RESULT_OK, intent);
            dismiss();
        }
    }

    private void showError(String error, TextInputLayout field) {
        field.setError(error);
        field.setErrorEnabled(true);
    }
}
