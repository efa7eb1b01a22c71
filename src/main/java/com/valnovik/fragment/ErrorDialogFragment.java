package com.valnovik.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Defines a fragment for an error dialog. The dialog to show is supplied
 * through {@link #setDialog(Dialog)} and returned from the
 * {@code onCreateDialog} callback method.
 */
public class ErrorDialogFragment extends DialogFragment {
    /**
     * This is not saved with the fragment. One recreated by the system has no dialog until
     * setDialog is called again.
     */
    private Dialog mDialog = null;

    /**
     * Default constructor. Sets the dialog field to null
     */
    public ErrorDialogFragment() {
        super();
        mDialog = null;
    }

    /**
     * Set the dialog to display
     *
     * @param dialog An error dialog
     */
    public void setDialog(Dialog dialog) {
        // Must be called before the fragment is shown, because onCreateDialog returns this field.
        mDialog = dialog;
    }

    /*
     * This method must return a Dialog to the DialogFragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return mDialog;
    }
}
