/*
 * Shows a yes/no confirmation for cancelling a trip. Yes closes the dialog and passes the stored
 * trip id to the host's onCancelled. No only closes the dialog, and the host is not told.
 */
package com.valnovik.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valnovik.R;
import com.valnovik.activity.AllocatedUpcomingTrip;

/**
 * The host activity must be an AllocatedUpcomingTrip, or the cast in the positive handler throws
 * when Yes is pressed.
 */
public class CancelTripDialogFragment extends DialogFragment {
    /**
     * The trip id to cancel is kept in the arguments (under "FARE") so it survives the dialog
     * being re-created.
     */
    public static CancelTripDialogFragment newInstance(String tripId) {
        CancelTripDialogFragment frag = new CancelTripDialogFragment();
        Bundle args = new Bundle();
        args.putString("FARE",tripId);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        // Built fresh each time the dialog is created, so the title, message and handlers come
        // only from this method and the arguments.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Cancel Trip")
                .setMessage("Do you want to cancel current trip?")
                .setPositiveButton(R.string.yes ,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The dialog is closed first, then the stored trip id is handed
                                // to the host.
                                getDialog().cancel();
                                ((AllocatedUpcomingTrip) getActivity())
                                        .onCancelled(getArguments().getString("FARE"));
                            }
                        })
                .setNegativeButton(R.string.no ,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Only the dialog is closed; onCancelled is not called.
                                getDialog().cancel();
                            }
                        });
        return builder.create();
    }
}
