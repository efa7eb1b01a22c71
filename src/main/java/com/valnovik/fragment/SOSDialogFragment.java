/*
 * A confirmation dialog for cancelling the current trip. The trip id given to newInstance is
 * stored under the "FARE" argument. Yes closes the dialog and passes that id to the host's
 * onCancelled, and No only closes it. The host activity must be an AllocatedUpcomingTrip, or the
 * cast on Yes throws.
 */
package com.valnovik.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valnovik.R;
import com.valnovik.activity.AllocatedUpcomingTrip;

public class SOSDialogFragment extends DialogFragment {

	public static SOSDialogFragment newInstance(String tripId) {
		SOSDialogFragment frag = new SOSDialogFragment();
		Bundle args = new Bundle();
		// Despite the key name, the value stored here is the trip id, and the Yes handler reads it
		// back.
		args.putString("FARE", tripId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alertDialog =
				new AlertDialog.Builder(getActivity())
		.setTitle("Cancel Trip")
		.setMessage("Do you want to cancel current trip?")
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The dialog is closed first, and then the activity is told which trip to cancel.
				getDialog().cancel();
				((AllocatedUpcomingTrip)getActivity()).onCancelled(getArguments().getString("FARE"));
			}
		}
				)
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getDialog().cancel();
					}
				}
						);
		return alertDialog.create();
	}

}
