package net.garnetix.dialog.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.util.AmPmUtils;
import net.garnetix.util.DateUtil;

/**
 * Confirms moving an entry to the picked slot. Arguments: "master_id", "worker" (name), "date"
 * (yyyy-MM-dd) and "time" (HH:mm). OK sends them back to the parent fragment under 32123.
 */
public class MoveDialog extends DialogFragment {

    public static final int MOVE_CONFIRMED = 32123;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String date = args.getString("date");
        final String time = args.getString("time");

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        ((TextView) dialogView.findViewById(R.id.header)).setText(R.string.move_entry_header);
        // The time is shown the way the device shows times; it is sent back in 24-hour form.
        String uiTime = Garnetix.is24HourFormat() ? time : AmPmUtils.convertToAmPm(time);
        ((TextView) dialogView.findViewById(R.id.message)).setText(getString(R.string.move_entry_message,
                args.getString("worker"), DateUtil.createUiDateWithoutTime(date), uiTime));

        dialogView.findViewById(R.id.cancel_button).setOnClickListener(view -> dismiss());
        dialogView.findViewById(R.id.turn_on_button).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("date", date);
            intent.putExtra("time", time);
            intent.putExtra("master_id", args.getInt("master_id"));
            getParentFragment().onActivityResult(MOVE_CONFIRMED, Activity.RESULT_OK, intent);
            dismiss();
        });
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }
}
