/*
 * Sends an SOS request. It reads the most recent saved row of emergency mobiles and emails from
 * SosTable, adds the driver's own mobile number from PrefsManager, and posts them as form fields
 * to the sos method of the driver API through Volley. onHandleIntent only queues the request and
 * returns. The reply arrives later in onResponse or onErrorResponse, and both of these only log.
 * When the query gives no cursor or no rows, nothing is sent.
 */
package com.valnovik.component.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import com.valnovik.utils.PrefsManager;
import com.zalneren.sos.SosTable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SOSService extends IntentService implements Response.ErrorListener, Response.Listener<String> {
    public static final String TAG = "SOSService";
    /**
     * Form fields for the POST. The anonymous request's getParams reads this map when Volley
     * encodes the body, so it carries whatever the latest onHandleIntent put in it.
     */
    private Map<String, String> jsonParams = new HashMap<String, String>();


    /**
     * Per-attempt timeout for the request. With Volley's default single retry and backoff
     * multiplier 1, the second attempt waits 6000 + 6000 × 1 = 12000 ms.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 6000;

    public SOSService() {
        super("SOSService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https");
            builder.authority("driver-api.example");
            builder.path("Admin/Android/driver_apiv2/index.php");
            builder.appendQueryParameter("method", "sos");
            builder.appendQueryParameter("format", "json");

            String driver_api = builder.build().toString();
            Log.e(TAG, "onHandleIntent url=>" + driver_api);

            Cursor cursor = getContentResolver().query(SosTable.CONTENT_URI, new String[]{"mobile", "mobile2",
                    "mobile3", "email", "email2", "email3"}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the last row of the provider's default ordering is used, and earlier rows
                // are ignored.
                cursor.moveToLast();
                // A null or empty column becomes "", because Volley refuses a null form value when
                // it encodes the body.
                String mobile1 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile"))) ? ""
                        : cursor.getString(cursor.getColumnIndex("mobile"));
                String mobile2 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile2"))) ? ""
                        : cursor.getString(cursor.getColumnIndex("mobile2"));
                String mobile3 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile3"))) ? ""
                        : cursor.getString(cursor.getColumnIndex("mobile3"));
                String email1 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("email"))) ? ""
                        : cursor.getString(cursor.getColumnIndex("email"));
                String email2 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("email2"))) ? ""
                        : cursor.getString(cursor.getColumnIndex("email2"));
                String email3 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("email3"))) ? ""
                        : cursor.getString(cursor.getColumnIndex("email3"));

                PrefsManager prefsManager = new PrefsManager(this);


                //build necessary json parameters
                jsonParams.put("sMobileNumber", prefsManager.getDriverMobileNumber());
                // The customer id is always sent empty, and bIsCustomer is always "0".
                jsonParams.put("iCustomerId", "");
                jsonParams.put("sMobileNumberRef1", mobile1);
                jsonParams.put("sMobileNumberRef2", mobile2);
                jsonParams.put("sMobileNumberRef3", mobile3);
                jsonParams.put("email_id", email1);
                jsonParams.put("email_id_ref1", email2);
                jsonParams.put("email_id_ref2", email3);
                jsonParams.put("bIsCustomer", "0");

                // The cursor is closed only after every column has been read into the local
                // strings above.
                cursor.close();

                //send request to server
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, driver_api, this, this) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        return jsonParams;
                    }
                };
                stringRequest.setShouldCache(false);
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                stringRequest.setShouldCache(false);
                requestQueue.add(stringRequest);
            }
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // String.valueOf turns a null message into the text "null", since Log rejects a null
        // message.
        Log.d(TAG, String.valueOf(error.getMessage()));

    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            // getString coerces, so both the text "200" and the number 200 match. Any other
            // status, or no status at all, is passed over without a log line.
            if (jsonObj.has("status") && jsonObj.getString("status").equals("200")) {
                Log.d(TAG, jsonObj.getString("status"));
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }
}
