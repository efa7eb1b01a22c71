/*
 * Decides where the app goes each time this screen comes to the foreground. onResume checks the
 * location providers and, from Android 6.0 up, five runtime permissions through permissionCheck.
 * It then shows the enable-GPS dialog, sends an unverified user to VerificationActivity, or, for a
 * logged-in driver, shows the spinner and posts the stored mobile number to the driver status
 * endpoint. The JSON reply comes back through the ResponseListener callbacks, is parsed into a
 * DriverLogin, stored in PrefsManager and followed by a jump to MyActivity. Permission denials are
 * handled in onRequestPermissionsResult, which may prompt again.
 */
package com.valnovik.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.entity.DriverLogin;
import com.valnovik.fragment.EnableGpsDialogFragment;
import com.valnovik.fragment.ErrorDialogFragment;
import com.valnovik.fragment.PermissionReasonDialog;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity implements MyVolleyRequest.ResponseListener {

    /**
     * Tags the permission request so that onRequestPermissionsResult handles only its own result;
     * any other request code falls through the switch untouched.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    private ProgressBar mActivityIndicator;
    /**
     * Kept in a field so that onDestroy can clear its listener; a new object replaces it on every
     * status check.
     */
    private MyVolleyRequest mRequest;
    /**
     * Created in onCreate, which runs before onResume reads it, so it is set whenever the start-up
     * chain runs.
     */
    private PrefsManager prefsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        //initialize the progressbar to show the server call.
        mActivityIndicator = (ProgressBar) findViewById(R.id.activity_indicator);
        //initialize the shared preference manager to get the driver current mobile number
        prefsManager = new PrefsManager(this);
    }


    /**
     * Method to create a post request to update and fetch the driver status
     */
    private void doCheckDutyTask() {
        // Only the driver's stored mobile number is sent. The reply arrives in onResponse or
        // onError, and both hide the spinner that the caller showed.
        Map<String, String> postParam = new HashMap<>();
        postParam.put("mobile", prefsManager.getDriverMobileNumber());
        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        // The URL is built by formatting the endpoint name into the url_format string resource.
        mRequest.addRequest(postParam, getString(R.string.url_format, "driverstatus_update"));
    }

    /**
     * Accepts only replies whose status is 200 and whose data array is non-empty, and it uses just
     * the first element. An empty array shows the server's errmsg, and any other status shows the
     * generic server error. A missing key raises JSONException, which is only logged, so the
     * splash screen stays with no navigation.
     */
    private void parseJsonObject(JSONObject jsonObj) {
        try {
            if (jsonObj.getInt("status") == 200) {
                JSONArray data = jsonObj.getJSONArray("data");
                if (data.length() > 0) {
                    Gson gson = new Gson();
                    // Gson maps the fields of the first element onto DriverLogin by name.
                    processLogin(gson.fromJson(data.getJSONObject(0).toString(), DriverLogin.class));
                } else {
                    Toast.makeText(this, jsonObj.getString("errmsg"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to save the Driver Status Response
     *
     * @param result POJO of Status Response
     */
    private void processLogin(DriverLogin result) {
        // Any non-zero meter status counts as online: a meter status of 2 stores online as true
        // and saves 2, while 0 stores false.
        prefsManager.setIsDriverOnline(result.getMeterStatus() != 0);
        prefsManager.saveMeterStatus(result.getMeterStatus());
        prefsManager.saveOnlineStatus(result.getOnlineStatus());
        Intent intent = new Intent(this, MyActivity.class);
        // Clearing the task removes the splash screen from the back stack, so pressing Back in
        // MyActivity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Visibility is applied at once and again when the fade ends, so the bar finishes VISIBLE for
     * true and GONE for false. The fade lasts the platform's short animation time.
     */
    public void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mActivityIndicator.setVisibility(show ? ProgressBar.VISIBLE : ProgressBar.GONE);
        mActivityIndicator.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mActivityIndicator.setVisibility(show ? ProgressBar.VISIBLE : ProgressBar.GONE);
            }
        });
    }

    /**
     * Shows the app-version dialog, wrapped in ErrorDialogFragment under the tag "DriverApp". The
     * null check guards the value that getDialog returns.
     */
    private void showErrorDialog() {
        Dialog errorDialog = getDialog();
        if (errorDialog != null) {
            ErrorDialogFragment warning = new ErrorDialogFragment();
            warning.setDialog(errorDialog);
            warning.show(getFragmentManager(), "DriverApp");
        }
    }


    private Dialog getDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.error_msg_dialog_app_version));

        // OK hands control to doPositiveActivity, while Cancel only cancels the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doPositiveActivity();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    private void doPositiveActivity() {

    }

    /**
     * Reads this app's own versionCode. If the lookup of its own package name fails, the error is
     * rethrown as an unchecked RuntimeException.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        // The spinner is hidden before parsing, so it goes away even when parsing fails or ends in
        // a toast.
        showProgress(false);
        parseJsonObject(response);
    }

    @Override
    public void onError(String error) {
        showProgress(false);
        // No retry is made here; the status request runs again only when onResume runs its checks
        // again.
        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared and the reference dropped before teardown, so this activity is
        // no longer registered as the request's callback.
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
        super.onDestroy();
    }


    /**
     * Returns true only when all five permissions are granted; if any one is missing,
     * permissionCheck shows the reason dialog instead.
     */
    private boolean checkPermission() {
        int first = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int second = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        int third = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int four = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int five = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        return first == PackageManager.PERMISSION_GRANTED &&
                second == PackageManager.PERMISSION_GRANTED &&
                third == PackageManager.PERMISSION_GRANTED &&
                four == PackageManager.PERMISSION_GRANTED &&
                five == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission() {
        // The order of these five names matters, because onRequestPermissionsResult reads
        // grantResults by position: index 0 is fine location and index 4 is phone state.
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE},
                PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array closes the screen. Any single denial asks again instead,
                // so the user is prompted until all five are granted or refused for good.
                if (grantResults.length > 0) {
                    // Indexes 0 to 4 follow the order of the array in requestPermission.
                    boolean locationAccepted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    boolean locationAcceptedCoarse = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                    boolean storageWrite = (grantResults[2] == PackageManager.PERMISSION_GRANTED);
                    boolean storageRead = (grantResults[3] == PackageManager.PERMISSION_GRANTED);
                    boolean phoneState = (grantResults[4] == PackageManager.PERMISSION_GRANTED);
                    if (locationAccepted && locationAcceptedCoarse &&
                            storageWrite && storageRead && phoneState) {
                        Toast.makeText(this, "Permission Granted, now you can access application.",
                                Toast.LENGTH_LONG).show();
                        // The onResume that follows the system prompt runs the GPS, verification
                        // and login checks, so they are not run here a second time.
                    } else {
                        // After "never ask again" the system answers at once without asking, so
                        // only a denial it would still ask about is requested again.
                        for (int i = 0; i < permissions.length; i++) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                requestPermission();
                                break;
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, "Permission Denied, you cannot access application.",
                            Toast.LENGTH_LONG).show();
                    // Closing the screen here ends the start-up chain for this launch.
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // Both providers are read on every resume, so returning from the location settings or the
        // permission prompt runs the checks again with fresh values.
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProvider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Runtime permissions exist only from Android 6.0 (API 23). Older versions skip the
        // permission check and go straight to the same GPS, verification and login chain that
        // permissionCheck runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCheck(gpsEnabled, isNetworkProvider);
        } else {
            // The GPS dialog appears only when both GPS and network location are off; either
            // provider alone is enough to go on. The dialog is not cancelable, so the user cannot
            // dismiss it without acting on it.
            if (!gpsEnabled && !isNetworkProvider) {
                EnableGpsDialogFragment gpsDialog = new EnableGpsDialogFragment();
                gpsDialog.setCancelable(false);
                gpsDialog.show(getSupportFragmentManager(), "enableGpsDialog");
            } else if (!prefsManager.isVerificationDone()) {
                Intent intent = new Intent(this, VerificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                if (prefsManager.isLoggedIn()) {
                    showProgress(true);
                    //Check for the driver status
                    doCheckDutyTask();
                } else {
                    // A driver who is verified but not logged in is handed to
                    // PrefsManager.checkLogin.
                    prefsManager.checkLogin();
                }
            }
        }
        super.onResume();
    }

    private void showPermissionReasonDialog() {
        PermissionReasonDialog dialog = new PermissionReasonDialog(this);
        // With cancelable set to false, the user cannot dismiss the dialog with Back or a tap
        // outside it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Method to check for the permission, if permission not granted then show
     * the permission reason dialog
     *
     * @param gpsEnabled       boolean to check gps network is available or not
     * @param isNetworkEnabled boolean to check network available or not
     */
    public void permissionCheck(boolean gpsEnabled,
                                boolean isNetworkEnabled) {
        // Permissions are checked first. When all five are granted, the branches mirror the
        // pre-6.0 path in onResume; otherwise the reason dialog is shown in place of the system
        // request.
        if (checkPermission()) {
            if (!gpsEnabled && !isNetworkEnabled) {
                EnableGpsDialogFragment gpsDialog = new EnableGpsDialogFragment();
                gpsDialog.setCancelable(false);
                gpsDialog.show(getSupportFragmentManager(), "enableGpsDialog");
            } else if (!prefsManager.isVerificationDone()) {
                Intent intent = new Intent(this, VerificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                if (prefsManager.isLoggedIn()) {
                    showProgress(true);
                    //get driver status
                    doCheckDutyTask();
                } else {
                    prefsManager.checkLogin();
                }
            }
        } else {
            showPermissionReasonDialog();
        }
    }
}
