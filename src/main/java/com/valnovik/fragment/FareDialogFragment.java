/*
 * Builds a two-button alert dialog. Yes checks the host against FareActivity and then
 * NewFareActivity and calls onPositive() on whichever matches. A host of any other class gets no
 * call.
 */
package com.valnovik.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valnovik.R;
import com.valnovik.activity.FareActivity;
import com.valnovik.activity.NewFareActivity;

/**
 * Shown instead of leaving the fare screen. "Yes" settles the trip through the host's onPositive(),
 * which sends the rating; "No" keeps the driver on the screen.
 */
public class FareDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.fare_dialog_title)
                .setMessage(R.string.fare_dialog_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With any other host the button only closes the dialog, because
                        // AlertDialog buttons dismiss it once the listener returns.
                        if (getActivity() instanceof FareActivity) {
                            ((FareActivity) getActivity()).onPositive();
                        } else if (getActivity() instanceof NewFareActivity) {
                            ((NewFareActivity) getActivity()).onPositive();
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() also fires any cancel listener on the dialog, and the fare
                        // screen stays open.
                        dialog.cancel();
                    }
                }).create();
    }
}
