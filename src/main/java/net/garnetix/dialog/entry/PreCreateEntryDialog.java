/*
 * Lets the user choose whether booking starts from a service or from a worker. Each button calls
 * startEntry with the matching EntryActivity create mode. startEntry builds the EntryActivity
 * intent, adds the company when one is given, hands the intent to the parent fragment or to the
 * hosting GarnetixActivity, and then closes the dialog.
 */
package net.garnetix.dialog.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.model.Company;

/**
 * Asks how to book: by service first or by worker first. The prepared EntryActivity intent goes
 * to the parent fragment as GarnetixActivity.SERVICES_OR_WORKER, or, shown by the activity itself,
 * to GarnetixActivity.startEntryByServicesOrWorker. The optional "beauty_shop" argument is put in
 * the intent.
 */
public class PreCreateEntryDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pre_create_entry, null);
        dialogView.findViewById(R.id.by_service_button).setOnClickListener(view -> startEntry(EntryActivity.FROM_SERVICE));
        dialogView.findViewById(R.id.by_worker_button).setOnClickListener(view -> startEntry(EntryActivity.FROM_WORKER));
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }

    /**
     * createMode is FROM_SERVICE or FROM_WORKER, as wired above, and it travels as the
     * "create_mode" extra.
     */
    private void startEntry(int createMode) {
        Intent intent = new Intent(getActivity(), EntryActivity.class);
        intent.putExtra("create_mode", createMode);
        // With no arguments getArguments() is null, so this check avoids a crash and the company
        // extra is simply left out.
        Company company = getArguments() == null ? null : getArguments().getParcelable("beauty_shop");
        if (company != null) {
            intent.putExtra("beauty_shop", company);
        }

        // The parent fragment takes priority. If there is no parent and the activity is not a
        // GarnetixActivity, the intent goes nowhere, but the dialog still closes.
        if (getParentFragment() != null) {
            getParentFragment().onActivityResult(GarnetixActivity.SERVICES_OR_WORKER, Activity.RESULT_OK, intent);
        } else if (getActivity() instanceof GarnetixActivity) {
            ((GarnetixActivity) getActivity()).startEntryByServicesOrWorker(intent);
        }
        dismiss();
    }
}
