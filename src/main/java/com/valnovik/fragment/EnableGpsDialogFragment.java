/*
 * Asks the driver, in a dialog that cannot be cancelled, to turn on GPS. The positive button hands
 * off to BaseActivity.enableLocationSettings. The negative button sends a duty status update with
 * meterStatus "0" through the shared MyVolleyRequest and then finishes the activity.
 * parseJsonObject then clears the stored online flag when the reply has status 200 and a non-empty
 * data array, and otherwise shows a toast while an activity is still attached.
 */
package com.valnovik.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.activity.BaseActivity;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnableGpsDialogFragment extends DialogFragment implements MyVolleyRequest.ResponseListener {
    /**
     * Created in onCreateDialog, which must run before onDutyCheck reads the mobile number.
     */
    PrefsManager prefsManager;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefsManager = new PrefsManager(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                .setTitle(R.string.enable_gps)
                .setMessage(R.string.enable_gps_dialog)
                .setPositiveButton(R.string.enable_gps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getDialog().cancel();
                        ((BaseActivity) getActivity()).enableLocationSettings();

                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getDialog().cancel();
                                // The request goes out before finish(), so its reply normally
                                // arrives after the activity has gone.
                                onDutyCheck();
                                getActivity().finish();
                            }
                        });
        // Create the AlertDialog object and return it
        return builder.create();
    }


    public void onDutyCheck() {

        final Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("mobile", prefsManager.getDriverMobileNumber());
        jsonParams.put("meterStatus", "0");
        MyVolleyRequest mRequest = MyVolleyRequest.getInstance(getActivity().getApplicationContext());
        mRequest.setResponseListener(this);
        // This full URL is only logged; the request itself uses the relative path from url_format.
        String URL = "https://api.driverservice.example/Admin/Android/driver_apiv2/"
                + getString(R.string.url_format, "updatedriverstatus");
        Log.d("URL", URL);
        mRequest.addRequest(jsonParams, getString(R.string.url_format, "updatedriverstatus"));
    }

    private void parseJsonObject(JSONObject jsonObject) {
        try {
            if (jsonObject.getInt("status") == 200) {
                JSONArray mJsonArray = jsonObject.getJSONArray("data");
                // A non-empty data array counts as success and leads to performDutyCheck.
                if (mJsonArray.length() > 0) {
                    performDutyCheck();
                } else {
                    // Falls back to "error" when the reply has no errmsg field.
                    String errMsg = "error";
                    if (jsonObject.has("errmsg"))
                        errMsg = jsonObject.getString("errmsg");
                    // Toasts are skipped once the fragment has no activity, which is likely after
                    // finish() above.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                }
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void performDutyCheck() {
        // Needs only preferences, not the activity, so it still runs after the activity has
        // finished.
        prefsManager.setIsDriverOnline(false);

    }

    @Override
    public void onResponse(JSONObject mJsonObject) {
        parseJsonObject(mJsonObject);
    }

    /**
     * Network failures are ignored; the stored online flag keeps its previous value.
     */
    @Override
    public void onError(String error) {

    }
}
