/*
 * Explains why a runtime permission is needed and requests it when the user taps OK. newInstance
 * packs the request code, permission and message into the arguments so they survive fragment
 * recreation, and onCreateDialog reads them back.
 */
package net.garnetix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

public class RationaleDialog extends DialogFragment {

    private static final String ARGUMENT_PERMISSION_REQUEST_CODE = "requestCode";
    private static final String MESSAGE = "message";
    private static final String PERMISSION = "permission";

    public static RationaleDialog newInstance(int requestCode, String permission, String message) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PERMISSION_REQUEST_CODE, requestCode);
        arguments.putString(PERMISSION, permission);
        arguments.putString(MESSAGE, message);

        RationaleDialog dialog = new RationaleDialog();
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // A missing key yields 0.
        final int requestCode = arguments.getInt(ARGUMENT_PERMISSION_REQUEST_CODE);
        final String permission = arguments.getString(PERMISSION);

        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request goes through the host activity, so the answer arrives at its
                        // onRequestPermissionsResult with requestCode, not at this dialog; the
                        // cancel button has no listener and requests nothing.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[] { permission },
                                requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
