/*
 * Shows a dialog where the driver enters a promo code, sends it to the booking server with the
 * driver's stored mobile number, and reports the outcome to a listener set by the host. Tapping
 * submit checks the field, then onPromoCodeCheck shows a blocking progress dialog, registers this
 * fragment on the shared MyVolleyRequest and posts the request. onResponse or onError closes that
 * progress dialog. A status of 200 closes this fragment and passes the new balance to the
 * listener, so setListener must be called before a reply can arrive. prefsManager is created in
 * onViewCreated, which runs before the button can be tapped.
 */
package com.valnovik.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeDialogFragment extends DialogFragment implements MyVolleyRequest.ResponseListener {
    private EditText txtPromoCode;
    private Button btnSubmit;
    ProgressDialog dialog;
    PrefsManager prefsManager;
    private String promoCode = "";
    private UpdateBalanceListener mListener;
    private MyVolleyRequest mRequest;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base DialogFragment dialog is used unchanged; its title is set in onViewCreated,
        // once getDialog() returns it.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialog_promocode, container, false);
        txtPromoCode = (EditText) view.findViewById(R.id.txtPromoCode);
        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TextUtils.isEmpty checks only length, so a code of spaces passes and is sent to
                // the server as typed.
                if (TextUtils.isEmpty(txtPromoCode.getText().toString())) {
                    txtPromoCode.setError("Enter a valid Promo code.!");
                } else {
                    onPromoCodeCheck();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle("Have Promo Code?");
        prefsManager = new PrefsManager(getActivity());
    }

    /**
     * Builds the form fields driver_mobile and code and posts them; the reply comes back through
     * onResponse or onError on this fragment.
     */
    public void onPromoCodeCheck() {
        startDialog();
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("driver_mobile", prefsManager.getDriverMobileNumber());
        jsonParams.put("code", txtPromoCode.getText().toString());
        // The request is kept in mRequest so onDetach can unhook this fragment from its response.
        mRequest = MyVolleyRequest.getInstance(getActivity().getApplicationContext());
        mRequest.setResponseListener(this);
        String URL = "https://webapp.cabservice.example/cabportal/index.php?r=Booking/ApplyReferralCode";
        mRequest.addPostRequest(jsonParams, URL);
    }

    private void parseJsonObject(JSONObject jsonObject) {
        try {
            // Success is read from the status field of the body. The fragment is dismissed before
            // the listener gets data.new_balance as a string. A missing key throws JSONException
            // and shows the server-error toast instead.
            if (jsonObject.getInt("status") == 200) {
                dismiss();
                JSONObject jsonData = jsonObject.getJSONObject("data");
                mListener.onSuccess(jsonData.getString("new_balance"));
            } else {
                mListener.onFailure();

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unhooking the listener keeps a late response from reaching a dismissed dialog.
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
    }

    @Override
    public void onResponse(JSONObject mJsonObject) {
        // The progress dialog is closed before parsing, so it also closes when parsing throws.
        stopDialog();
        parseJsonObject(mJsonObject);
    }

    @Override
    public void onError(String error) {
        stopDialog();
        Toast.makeText(getActivity(), R.string.connection_error
                , Toast.LENGTH_SHORT).show();
    }


    /**
     * The host registers itself here; parseJsonObject calls this listener on every parsed reply.
     */
    public void setListener(UpdateBalanceListener mListener) {
        this.mListener=mListener;
    }

    interface UpdateBalanceListener {
        void onSuccess(String balance);

        void onFailure();
    }

    /**
     * Not cancellable, so the user cannot leave or tap submit again while the request is pending.
     */
    public void startDialog() {
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Nulling the field makes a second call a no-op, since both onResponse and onError call this.
     */
    public void stopDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
