/*
 * Builds a yes/no confirmation dialog for accepting a trip. Its positive button calls acceptTrip
 * on the host activity when that host is Activity_TripDetails or GcmTripDetailActivity, and any
 * other host only gets a log entry. The negative button cancels the dialog.
 */
package com.valnovik.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.valnovik.R;
import com.valnovik.activity.Activity_TripDetails;
import com.valnovik.activity.GcmTripDetailActivity;

public class AcceptTipDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Logs true or false for whether the host is Activity_TripDetails, turned into text by
        // concatenating with "".
        Log.i(AcceptTipDialogFragment.class.getSimpleName(), ""+(getActivity() instanceof Activity_TripDetails));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.accept_trip)
                .setMessage(R.string.accept_trip_dialog).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host activity is checked when the button is clicked rather than
                        // cached at creation, so the cast follows whichever activity holds the
                        // fragment at that moment.
                        if (getActivity() instanceof Activity_TripDetails) {
                            ((Activity_TripDetails) getActivity()).acceptTrip();
                        } else if (getActivity() instanceof GcmTripDetailActivity) {
                            ((GcmTripDetailActivity) getActivity()).acceptTrip();
                        }else
                            Log.i(AcceptTipDialogFragment.class.getSimpleName(), "AHAHAAHAH !!!");
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses cancel rather than dismiss, so cancel listeners and the fragment's
                        // onCancel callback run before the dialog closes.
                        AcceptTipDialogFragment.this.getDialog().cancel();
                    }
                });
        // DialogFragment shows and manages the returned dialog. Title, message and button labels
        // all come from string resources.
        return builder.create();
    }
}
