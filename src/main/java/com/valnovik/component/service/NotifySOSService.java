/*
 * Handles an SOS request off the main thread. It reads the emergency contacts from the last row of
 * the SOS table and posts them, with the driver's number and current coordinates, as form fields
 * to the server. It then texts each non-empty contact number from both the success and the error
 * callback, so contacts get the SMS whether or not the post works. If the cursor is null or the
 * table is empty, no request is made and no SMS is sent.
 */
package com.valnovik.component.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valnovik.utils.GpsLocationTracker;
import com.valnovik.utils.PrefsManager;
import com.zalneren.sos.SosTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotifySOSService extends IntentService implements Response.ErrorListener, Response.Listener<String> {
    public static final String TAG = "SOSService";
    private static final int MY_SOCKET_TIMEOUT_MS = 6 * 1000;
    /**
     * Held in fields because the Volley callbacks run after onHandleIntent has returned and still
     * need the numbers.
     */
    private String sMobileNumberRef1, sMobileNumberRef2, sMobileNumberRef3;

    public NotifySOSService() {
        super("NotifySOSService");
    }


    /**
     * Filled in onHandleIntent and returned by the request's getParams as the POST body.
     */
    private Map<String, String> jsonParams = new HashMap<String, String>();


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                Uri.Builder builder = new Uri.Builder();

                builder.scheme("https").authority("sos.driverapp.example").appendPath("Admin")
                        .appendPath("Android").appendPath("driver_apiv2").appendPath("index.php")
                        .appendQueryParameter("method", "call_sos")
                        .appendQueryParameter("format", "json");


                String url = builder.build().toString();
                Log.e(TAG, "onHandleIntent url=" + url);

                Cursor cursor = getContentResolver().query(SosTable.CONTENT_URI, new String[]{"mobile", "mobile2", "mobile3", "email", "email2", "email3"}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the last row is used when the table holds several.
                    cursor.moveToLast();
                    // A null or empty column becomes "", so the form never carries a null value.
                    sMobileNumberRef1 = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile"))) ? cursor.getString(cursor.getColumnIndex("mobile")) : "";
                    sMobileNumberRef2 = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile2"))) ? cursor.getString(cursor.getColumnIndex("mobile2")) : "";
                    sMobileNumberRef3 = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile3"))) ? cursor.getString(cursor.getColumnIndex("mobile3")) : "";
                    String email1 = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("email"))) ? cursor.getString(cursor.getColumnIndex("email")) : "";
                    String email2 = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("email2"))) ? cursor.getString(cursor.getColumnIndex("email2")) : "";
                    String email3 = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("email3"))) ? cursor.getString(cursor.getColumnIndex("email3")) : "";

                    GpsLocationTracker gpsLocationTracker = new GpsLocationTracker(this);
                    PrefsManager mPrefsManager = new PrefsManager(this);
                    // bIsCustomer and iTripId are always sent as "0" and iCustomerId as empty from
                    // this service.
                    jsonParams.put("sMobileNumber", mPrefsManager.getDriverMobileNumber());
                    jsonParams.put("iCustomerId", "");
                    jsonParams.put("sMobileNumberRef1", sMobileNumberRef1);
                    jsonParams.put("sMobileNumberRef2", sMobileNumberRef2);
                    jsonParams.put("sMobileNumberRef3", sMobileNumberRef3);
                    jsonParams.put("email_id", email1);
                    jsonParams.put("email_id_ref1", email2);
                    jsonParams.put("email_id_ref2", email3);
                    jsonParams.put("bIsCustomer", "0");
                    jsonParams.put("iTripId", "0");
                    jsonParams.put("nLatitude", String.valueOf(gpsLocationTracker.getLatitude()));
                    jsonParams.put("nLongitude", String.valueOf(gpsLocationTracker.getLongitude()));
                    cursor.close();
                    RequestQueue requestQueue = Volley.newRequestQueue(this);
                    // Volley form-encodes the map from getParams as the POST body.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, this, this) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            return jsonParams;
                        }
                    };
                    stringRequest.setShouldCache(false);
                    // A 6000 ms timeout, one retry and backoff multiplier 1: the retry's timeout
                    // grows to 6000 + 6000 × 1 = 12000 ms.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            MY_SOCKET_TIMEOUT_MS, 1, 1f));
                    stringRequest.setShouldCache(false);
                    // The request runs on Volley's queue, and onHandleIntent returns before any
                    // response arrives.
                    requestQueue.add(stringRequest);
                }

            } catch (Exception e) {
                // Any exception here, such as a listed column missing from the cursor, ends the
                // attempt with only a printed trace, and neither the request nor the SMS is sent.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d(TAG, String.valueOf(error.getMessage()));
        // Even on a network or server error, each non-empty contact number still gets the SMS.
        if (!TextUtils.isEmpty(sMobileNumberRef1)) {
            sendLongSMS(sMobileNumberRef1);
        }
        if (!TextUtils.isEmpty(sMobileNumberRef2)) {
            sendLongSMS(sMobileNumberRef2);

        }
        if (!TextUtils.isEmpty(sMobileNumberRef3)) {
            sendLongSMS(sMobileNumberRef3);

        }
    }

    @Override
    public void onResponse(String response) {
        if (!TextUtils.isEmpty(sMobileNumberRef1)) {
            sendLongSMS(sMobileNumberRef1);
        }
        if (!TextUtils.isEmpty(sMobileNumberRef2)) {
            sendLongSMS(sMobileNumberRef2);

        }
        if (!TextUtils.isEmpty(sMobileNumberRef3)) {
            sendLongSMS(sMobileNumberRef3);

        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The status is only logged; no other step depends on it.
            if (jsonObject.has("status") && jsonObject.getString("status").equals("200")) {
                Log.d(TAG, jsonObject.getString("status"));
            }
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }
    }


    public void sendLongSMS(String phoneNo) {
        PrefsManager prefsManager = new PrefsManager(this);
        // Built from the driver's number and the ongoing trip's customer name as saved in
        // preferences.
        String msg = "SOS! Your friend " + prefsManager.getDriverMobileNumber() + ", travelling with " + prefsManager.getOnGoingTripCustName() + " in Examplecab is in need of your help.";
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits the text into SMS-sized parts, which go out as one multipart
        // message with no sent or delivery intents.
        ArrayList<String> parts = smsManager.divideMessage(msg);
        smsManager.sendMultipartTextMessage(phoneNo, null, parts, null, null);
    }
}
