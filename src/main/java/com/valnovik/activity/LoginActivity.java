/*
 * Signs the driver in, stores the session in PrefsManager and opens MyActivity in a fresh task.
 * attemptLogin checks the two fields and posts them; the reply comes to onResponse or onError,
 * which hide the progress bar and, on success, hand the first data item to processLogin. Apart
 * from login, onCreate starts push registration in the background when no registration id is
 * stored yet. onDestroy detaches the listener from the last request.
 */
package com.valnovik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valnovik.R;
import com.valnovik.entity.DriverLogin;
import com.valnovik.utils.Constant;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the driver in with mobile number and password, then opens MyActivity. It also registers
 * the device for push messages and keeps the id under PROPERTY_REG_ID in the preferences file
 * named after this class, where StoreDeviceDetailsService reads it.
 */
public class LoginActivity extends BaseActivity implements MyVolleyRequest.ResponseListener {

    private static final String TAG = "LoginActivity";
    /**
     * Key for the registration id in the preferences file returned by getGCMPreferences.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Passed unchanged to GoogleCloudMessaging.register.
     */
    private static final String SENDER_ID = "GCM_SENDER_ID";

    private EditText mMobileView;
    private EditText mPasswordView;
    private ProgressBar mProgressView;
    private MyVolleyRequest mRequest;
    private PrefsManager prefsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getActionBar().setTitle(R.string.title_activity_login);
        prefsManager = new PrefsManager(this);

        mMobileView = (EditText) findViewById(R.id.login_mobile);
        mPasswordView = (EditText) findViewById(R.id.login_password);
        mProgressView = (ProgressBar) findViewById(R.id.login_progress);
        // The number checked by VerificationActivity is the likely login.
        mMobileView.setText(prefsManager.getVerifiedMobile());

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // An empty default means no id has been stored yet, so registration runs on each start
        // until one succeeds.
        if (TextUtils.isEmpty(getGCMPreferences().getString(PROPERTY_REG_ID, ""))) {
            registerInBackground();
        }
    }

    private void attemptLogin() {
        // The mobile number is trimmed but the password is not. processLogin reads both fields
        // again the same way, so the saved values match what was sent unless they were edited
        // while the request was running.
        String mobile = mMobileView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // Only emptiness is checked. The first empty field gets the error and stops the attempt.
        if (TextUtils.isEmpty(mobile)) {
            mMobileView.setError(getString(R.string.error_field_required));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            return;
        }
        mProgressView.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", password);
        // Each tap builds a new request; mRequest holds the latest one, which is the one onDestroy
        // detaches.
        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        mRequest.addRequest(params, getString(R.string.url_format, Constant.LOGIN));
    }

    /**
     * Read like the splash screen's driverstatus_update reply: status 200 with data[0] signs in,
     * an empty data array carries the server's reason in errmsg.
     */
    private void parseJsonObject(JSONObject jsonObj) {
        try {
            // {"status":200,"data":[{…}]} signs in; {"status":200,"data":[],"errmsg":"…"} shows
            // errmsg; any other status shows the generic server error.
            if (jsonObj.getInt("status") == 200) {
                JSONArray data = jsonObj.getJSONArray("data");
                if (data.length() > 0) {
                    processLogin(new Gson().fromJson(data.getJSONObject(0).toString(), DriverLogin.class));
                } else {
                    Toast.makeText(this, jsonObj.getString("errmsg"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A malformed reply is only logged. The progress bar is already hidden, so the driver
            // can try again.
            e.printStackTrace();
        }
    }

    private void processLogin(DriverLogin result) {
        // The number and password are saved next to the logged-in flag, which
        // LocationUpdateBroadcast checks along with the online status before it keeps the location
        // alarm running.
        prefsManager.saveLoggedIn(true);
        prefsManager.saveDriverMobileNumber(mMobileView.getText().toString().trim());
        prefsManager.savePassword(mPasswordView.getText().toString());
        // Any non-zero meter status counts as online, as on the splash screen.
        prefsManager.setIsDriverOnline(result.getMeterStatus() != 0);
        prefsManager.saveMeterStatus(result.getMeterStatus());
        prefsManager.saveOnlineStatus(result.getOnlineStatus());
        Intent intent = new Intent(this, MyActivity.class);
        // CLEAR_TASK removes this screen as well, so Back from MyActivity does not return to
        // login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onResponse(JSONObject response) {
        mProgressView.setVisibility(View.GONE);
        parseJsonObject(response);
    }

    @Override
    public void onError(String error) {
        mProgressView.setVisibility(View.GONE);
        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // A reply arriving after destruction must not reach this activity.
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
        super.onDestroy();
    }

    /**
     * register() blocks on the network, so it runs off the main thread. A failure leaves no id,
     * and the next start of this screen tries again.
     */
    private void registerInBackground() {
        // The application context keeps the background task from holding on to this activity.
        final Context context = getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    // Written to the same file onCreate checks, so a success here stops later
                    // starts from registering again.
                    getGCMPreferences().edit().putString(PROPERTY_REG_ID, regId).apply();
                } catch (IOException e) {
                    Log.d(TAG, "GCM registration failed: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    private SharedPreferences getGCMPreferences() {
        // Private preferences file named "LoginActivity", separate from the one PrefsManager uses.
        return getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
