/*
 * Collects toll, parking and waiting-time values in a plain white dialog without a title bar.
 * newInstance stores the three starting values in the arguments, and onCreateDialog builds the
 * dialog, fills the fields with them and limits toll and parking input. Submit passes the texts to
 * the listener and cancel reports the cancel; both then dismiss the dialog. setListener must be
 * called before either button is pressed, because both handlers call mListener directly.
 */
package com.valnovik.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.valnovik.R;
import com.valnovik.utils.InputFilterMinMax;

public class MoreDialogFragment extends DialogFragment {


    Button btnSubmit;
    Button btnCancel;
    EditText mTollCharges;
    EditText mParkingCharges;
    EditText mWaitingTime;

    OnMoreListener mListener;

    /**
     * The listener is held only in this field and is not put in the arguments bundle.
     */
    public void setListener(OnMoreListener listener) {
        mListener = listener;
    }

    /**
     * The three values are saved in the arguments, so onCreateDialog can read them back by these
     * key names.
     */
    public static MoreDialogFragment newInstance(String tollCharge,
                                                 String parkingCharge, String waitTime) {
        MoreDialogFragment f = new MoreDialogFragment();
        Bundle args = new Bundle();
        args.putString("mTollCharges", tollCharge);
        args.putString("mParkingCharges", parkingCharge);
        args.putString("mWaitingTime", waitTime);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        // The title feature has to be requested before setContentView; Android throws if content
        // has already been added.
        dialog.getWindow().requestFeature(
                Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.more_dialog_fragment);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.WHITE));
        dialog.show();

        btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);
        btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

        mTollCharges = (EditText) dialog
                .findViewById(R.id.tollCharges);

        mParkingCharges = (EditText) dialog
                .findViewById(R.id.parkingCharges);

        mWaitingTime = (EditText) dialog
                .findViewById(R.id.waitingTime);

        // Only toll and parking get the 0 to 5000 filter; waiting time accepts any input the
        // layout allows.
        mTollCharges.setFilters(new InputFilter[]{new InputFilterMinMax("0", "5000")});

        mParkingCharges.setFilters(new InputFilter[]{new InputFilterMinMax("0", "5000")});

        mTollCharges.setText(this.getArguments().getString("mTollCharges"));
        mParkingCharges.setText(this.getArguments().getString("mParkingCharges"));
        mWaitingTime.setText(this.getArguments().getString("mWaitingTime"));

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is passed on as "", and the text is never parsed into a number
                // here, so the listener gets strings.
                String toll = TextUtils.isEmpty(mTollCharges
                        .getText().toString()) ? "" : mTollCharges.getText()
                        .toString();
                String parking = TextUtils.isEmpty(mParkingCharges
                        .getText().toString()) ? "" : mParkingCharges.getText()
                        .toString();
                String waiting = TextUtils.isEmpty(mWaitingTime
                        .getText().toString()) ? "" : mWaitingTime.getText()
                        .toString();
                mListener.onChargesSubmitted(toll,
                        parking, waiting);
                dismiss();

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mListener.onChargesCancelled();
                dismiss();

            }
        });
        return dialog;
    }

    /**
     * A submit or a cancel from the dialog each call exactly one of these methods, just before the
     * dialog is dismissed.
     */
    public interface OnMoreListener {
        public void onChargesSubmitted(String toll,
                                        String parking, String waitingTime);

        public void onChargesCancelled();
    }
}
