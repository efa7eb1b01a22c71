/*
 * Shows a yes/no confirmation whose title and message are string resource ids stored in the
 * arguments bundle, so they are still there when the fragment is recreated. Yes passes the stored
 * boolean to the host activity's doStartStopTrip, and no calls the host's cancel. The instanceof
 * check picks AllocatedUpcomingTrip as the host; any other host is cast to
 * NewAllocatedTripActivity.
 */
package com.valnovik.fragment.tabs.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valnovik.R;
import com.valnovik.activity.AllocatedUpcomingTrip;
import com.valnovik.activity.NewAllocatedTripActivity;

public class StartTripConfirmationDialog extends DialogFragment  {

    private static final String KEY_MESSAGE = "key_message";
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_WHICH = "key_which";

    /**
     * title and msg must be string resource ids, because onCreateDialog passes them to setTitle
     * and setMessage. which is only kept here and is handed unchanged to doStartStopTrip when the
     * user confirms.
     */
    public static StartTripConfirmationDialog newInstance(int title, int msg, boolean which) {
        StartTripConfirmationDialog dialog = new StartTripConfirmationDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE, msg);
        args.putInt(KEY_TITLE, title);
        args.putBoolean(KEY_WHICH, which);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getArguments().getInt(KEY_TITLE))
                .setMessage(getArguments().getInt(KEY_MESSAGE))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is read from the arguments when the button is clicked, so it is
                        // always the value that newInstance stored.
                        if(getActivity() instanceof AllocatedUpcomingTrip) {
                            ((AllocatedUpcomingTrip)getActivity()).doStartStopTrip(getArguments().getBoolean(KEY_WHICH));
                        }else {
                            ((NewAllocatedTripActivity) getActivity()).doStartStopTrip(getArguments().getBoolean(KEY_WHICH));
                        }

                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No takes the same host check as yes, so each host gets its own cancel
                        // call.
                        if(getActivity() instanceof AllocatedUpcomingTrip) {
                            ((AllocatedUpcomingTrip) getActivity()).cancel();
                        }else{
                            ((NewAllocatedTripActivity) getActivity()).cancel();
                        }
                    }
                });
        return builder.create();
    }
}
