/*
 * Shows fare terms text in an alert dialog with the title "Fare Terms" and a single Ok button.
 * newInstance stores the text in the arguments under "FARE", and onCreateDialog reads it from
 * there, so the text survives recreation of the fragment.
 */
package com.valnovik.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class FareTermsDialogFragment extends DialogFragment {

    public static FareTermsDialogFragment newInstance(final String fare) {
        final FareTermsDialogFragment fragment = new FareTermsDialogFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read in onCreateDialog.
        bundle.putString("FARE",fare);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Fare Terms").setMessage(getArguments().getString("FARE")).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the dialog is the button's only action.
                getDialog().cancel();
            }
        });
        return builder.create();
    }
}
