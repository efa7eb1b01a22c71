/*
 * Collects one snapshot of the installation and posts it to the storeInstalledDetails method of
 * the driver API. The snapshot holds a reverse-geocoded address and coordinates from
 * GpsLocationTracker, and the last Google account name that looks like an email. It also holds the
 * GCM registration id, build details, fixed app version text, and the phone number and device id
 * from TelephonyManager. Every value goes into the jsonParams field, which the anonymous
 * StringRequest returns as its form body when Volley sends it. onHandleIntent only queues the
 * request, and the Volley callbacks write the stored flag later.
 */
package com.valnovik.component.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valnovik.activity.LoginActivity;
import com.valnovik.utils.GpsLocationTracker;
import com.valnovik.utils.PrefsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Posts device, account and install-location details. The outcome is recorded through
 * PrefsManager.saveIsAppDetailsStoredOnServer as 1 or 0.
 */
public class StoreDeviceDetailsService extends IntentService implements Response.ErrorListener, Response.Listener<String> {
    public static final String TAG = "StoreDeviceDetailsService";
    /**
     * Form fields that getParams reads when Volley builds the body. Because the map is a field,
     * entries from an earlier intent stay in it until they are overwritten.
     */
    private Map<String, String> jsonParams = new HashMap<String, String>();
    private String androidOSVersion;
    /**
     * Stays "" when no account name matches. A later intent on the same instance keeps the
     * previous match unless a new match overwrites it.
     */
    private String possibleEmail = "";
    private String downloadAddress = "";


    /**
     * Per-attempt timeout. With Volley's default single retry and backoff multiplier 1, the retry
     * waits 6000 + 6000 × 1 = 12000 ms.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 6000;

    public StoreDeviceDetailsService() {
        super("StoreDeviceDetailsService");
    }

    @SuppressWarnings({"MissingPermission", "ResourceType"})
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https");
            builder.authority("driver-api.example");
            builder.path("Admin/Android/AppInstalledDetails/index.php");
            builder.appendQueryParameter("method", "storeInstalledDetails");
            builder.appendQueryParameter("format", "json");

            String driver_api = builder.build().toString();
            Log.e(TAG, "onHandleIntent url=>" + driver_api);

            //location
            GpsLocationTracker locationTracker = new GpsLocationTracker(StoreDeviceDetailsService.this);
            try {
                // Reverse-geocodes the tracker's current position. Any failure, including an empty
                // result list, leaves downloadAddress "".
                List<Address> addresses = new Geocoder(StoreDeviceDetailsService.this, Locale.getDefault()).getFromLocation(
                        locationTracker.getLatitude(), locationTracker.getLongitude(), 1);
                downloadAddress = addresses.get(0).getAddressLine(0) + "\n"
                        + addresses.get(0).getAddressLine(1);
            } catch (Exception e) {
                downloadAddress = "";
            }

            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            final AccountManager accountManager = AccountManager.get(this);
            final Account[] accounts = accountManager.getAccountsByType("com.google");
            // Each matching name overwrites possibleEmail, so the last com.google account whose
            // name fits the email pattern wins. An empty account array leaves the field as it was.
            for (final Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    possibleEmail = account.name;
                    Log.d("POSSIBLE_EMAIL", possibleEmail);
                }
            }

            PrefsManager prefsManager = new PrefsManager(this);
            // registration_id from this file is sent as sGcmId, or as "" when the key is absent.
            SharedPreferences preferences = getGCMPreferences();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);


            //build necessary json parameters
            jsonParams.put("sEmailId", possibleEmail);
            jsonParams.put("sApplicationType", "Driver");
            // The app version and version code are fixed text here, not read from the installed
            // package.
            jsonParams.put("iAppVersionNo", "3.506");
            jsonParams.put("version_code", "75");
            jsonParams.put("sGcmId", preferences.getString("registration_id", ""));
            // Manufacturer, model and OS release come from android.os.Build for the running
            // device.
            jsonParams.put("sDeviceManufacturer", Build.MANUFACTURER);
            jsonParams.put("sDeviceModel", Build.MODEL);
            jsonParams.put("sOSVersion", Build.VERSION.RELEASE);
            // getLine1Number and getDeviceId need the phone-state permission; the annotation above
            // only silences lint. Either is null when the phone has none, and Volley refuses a null
            // value, so that is sent as "".
            jsonParams.put("sDeviceMobileNo", telephonyManager.getLine1Number() == null ? "" : telephonyManager.getLine1Number());
            jsonParams.put("sDownloadAddress", downloadAddress);
            jsonParams.put("sIMEI", telephonyManager.getDeviceId() == null ? "" : telephonyManager.getDeviceId());
            // The pair is joined as latitude,longitude with Java's double formatting. For example,
            // 12.5 and 77.25 give "12.5,77.25".
            jsonParams.put("sDownloadLatLong", locationTracker.getLatitude() + "," + locationTracker.getLongitude());

            //send request to server
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            // getParams is overridden because StringRequest sends no form fields by default.
            // Volley encodes the map as application/x-www-form-urlencoded.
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
            // A new queue is created for each intent. The reply is delivered on the main thread
            // after onHandleIntent has returned.
            requestQueue.add(stringRequest);
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        PrefsManager prefsManager = new PrefsManager(this);
        // Any network or HTTP error records 0.
        prefsManager.saveIsAppDetailsStoredOnServer(0);
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            // Only status "200", or the number 200 since getString coerces, records 1. Parsed JSON
            // with another status, or with none, writes nothing and leaves the previous flag. For
            // example, {"status":"500"} changes nothing, while a non-JSON body such as an HTML
            // page lands in the catch and records 0.
            if (jsonObj.has("status") && jsonObj.getString("status").equals("200")) {
                PrefsManager prefsManager = new PrefsManager(this);
                prefsManager.saveIsAppDetailsStoredOnServer(1);
            }
        } catch (Exception e) {
            PrefsManager prefsManager = new PrefsManager(this);
            prefsManager.saveIsAppDetailsStoredOnServer(0);
        }
    }

    /**
     * Opens the private preferences file named after LoginActivity's simple class name,
     * "LoginActivity".
     */
    private SharedPreferences getGCMPreferences() {
        return this.getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
