package com.valnovik.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.utils.JSONClassForVerificationMobile;
import com.valnovik.utils.PrefsManager;

import org.json.JSONObject;

/**
 * First-run check that the phone's driver is registered. The number goes to the server through
 * JSONClassForVerificationMobile; on "V1" or "V2" the number, its city and the passed check are
 * saved and the splash gate runs again.
 */
public class VerificationActivity extends BaseActivity {

    private EditText mMobileNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkmobilenumber);
        mMobileNo = (EditText) findViewById(R.id.mobno);
        findViewById(R.id.verifybtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mMobileNo.getText().toString().trim();
                // Needs exactly 10 characters, as the recharge check does.
                if (mobile.length() == 10) {
                    new VerificationAsync().execute(mobile);
                } else {
                    mMobileNo.setError(getString(R.string.error_mobile_length));
                }
            }
        });
    }

    /**
     * Returns the city id of a registered number, or null when the number is not registered or the
     * check failed.
     */
    private class VerificationAsync extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog = new ProgressDialog(VerificationActivity.this);
        private String mobile;

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.msg_verifying));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            mobile = params[0];
            try {
                String response = new JSONClassForVerificationMobile().Post(mobile);
                Log.d("Response verify mobile", response);
                JSONObject reply = new JSONObject(response).getJSONObject("Response");
                String success = reply.getString("success");
                if ("V1".equals(success) || "V2".equals(success)) {
                    return reply.getJSONArray("data").getJSONObject(0).getString("icityid");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String cityId) {
            dialog.dismiss();
            if (!TextUtils.isEmpty(cityId)) {
                PrefsManager prefsManager = new PrefsManager(VerificationActivity.this);
                prefsManager.saveVerifiedMobile(mobile, true);
                prefsManager.saveVerifiedCity(cityId);
                prefsManager.saveVerification(true);
                // Back to the gate, which now goes on to login.
                Intent intent = new Intent(VerificationActivity.this, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Toast.makeText(VerificationActivity.this, R.string.mobile_not_registered, Toast.LENGTH_LONG).show();
            }
        }
    }
}
