/*
 * Uploads one driver location fix per intent. Latitude and longitude arrive as string extras. They
 * are parsed, reverse-geocoded into an address, and sent through JSONParser.loadFromNetwork as
 * query parameters, together with the date-time, the driver's mobile number, the city id and the
 * city time zone. The last uploaded pair is kept in the "Locations" preferences and a
 * same-location counter is kept through PreferenceHelper. A fix whose text matches the stored pair
 * is therefore sent only once that counter passes 6. After the upload step, the intent is passed
 * to ServerLocationBroadcast.completeWakefulIntent.
 */
package com.valnovik.component.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.valnovik.R;
import com.valnovik.component.broadcastreceiver.ServerLocationBroadcast;
import com.valnovik.utils.AppConstant;
import com.valnovik.utils.JSONParser;
import com.valnovik.utils.PreferenceHelper;
import com.valnovik.utils.PrefsManager;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerLocationUpdateService extends IntentService {
    private static final String TAG = "ServerLocationUpdateService";
    /**
     * Last uploaded coordinates as text. On a fresh instance with nothing stored they keep "0", so
     * the first real fix never equals them and is uploaded.
     */
    String sLat = "0", sLng = "0";
    SharedPreferences locationPrefs;

    public ServerLocationUpdateService() {
        super("Server Location Update");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        locationPrefs = getSharedPreferences("Locations", Context.MODE_PRIVATE);

        String lat = intent.getStringExtra("latitude");
        String lng = intent.getStringExtra("longitude");

        Log.e(TAG, "Wings location");
        // The accuracy appended to the address is this fixed constant, not a value taken from the
        // fix itself.
        float accuracy = AppConstant.ACCURACY;

        // With nothing stored, the incoming pair is saved first while the fields keep their
        // earlier values, so the comparison below still treats this fix as new.
        if (locationPrefs.contains("_lattitude") && locationPrefs.contains("_langitude")) {
            sLat = locationPrefs.getString("_lattitude", "");
            sLng = locationPrefs.getString("_langitude", "");
            Log.d("sLat", "" + sLat + " / " + sLng);
        } else {
            saveMyLocation(lat, lng);
        }

        double latitude = 0.0, longitude = 0.0;

        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        try {
            Number num = nf.parse(lat);
            latitude = num.doubleValue();
            num = nf.parse(lng);
            longitude = num.doubleValue();
        } catch (Exception ex) {
            latitude = 0.0;
        }
        LatLng latLng = new LatLng(latitude, longitude);

        Log.i(TAG, "Location Updating @ " + SystemClock.elapsedRealtime());
        Log.i(TAG, String.format(Locale.getDefault(), "Latitude [%s] Longitude [%s]", lat, lng));
        // SimpleDateFormat uses the device's default time zone here. The driver's city time zone
        // is sent as a separate parameter.
        String currentDate = sdf.format(dt);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        JSONParser jParser = JSONParser.getInstance();
        PrefsManager prefsManager = new PrefsManager(this);
        builder.authority("driver-api.example");
        builder.path("Admin/Android/driver_api/update_driver_location_test.php");
        builder.appendQueryParameter("lat", lat);
        builder.appendQueryParameter("long", lng);
        builder.appendQueryParameter("datetime", currentDate);

        String sAddress;
        // With a platform Geocoder, the address gets the "-Accuracy:" suffix. Otherwise
        // JSONParser's geocoder-API lookup supplies the address without that suffix.
        if (isGeoCoderAvailable()) {
            sAddress = jParser.getAddressFromGeocoder(this, latLng) + "-Accuracy:" + accuracy;
        } else {
            sAddress = jParser.getLocationFromGeocoderApi(this, latLng);
        }

        builder.appendQueryParameter("source_add", sAddress);


        builder.appendQueryParameter("mobile", prefsManager.getDriverMobileNumber());
        builder.appendQueryParameter("deviceTypeId", String.valueOf(2));
        builder.appendQueryParameter("city_id", prefsManager.getCityid());
        builder.appendQueryParameter("city_time_zone", prefsManager.getDriverTimezone());
        String driver_api = builder.build().toString();

        Log.e(TAG, "Url=>" + driver_api);

        try {
            // Both coordinates must be non-zero. A fix lying exactly on the equator or the prime
            // meridian is therefore skipped as well.
            if (latitude != 0.0 && longitude != 0.0) {
                Log.e(TAG, "latitude= " + sLat + " - " + lat + " longitude= " + sLng + " - " + lng);
                // The match is exact text, so "12.50" and "12.5" count as a move.
                if (sLat.equals(lat) && sLng.equals(lng)) {
                    int count = getCount();
                    Log.e(TAG, "testing count=" + count);
                    // Worked cycle: after an upload the stored count is 1. The next six identical
                    // fixes read 1 to 6 and store 2 to 7. The seventh reads 7 and uploads, which
                    // stores 1 again.
                    if (count <= 6) {
                        updateCount(count);
                    } else {
                        // updateCount adds one, so this stores 1, not 0.
                        updateCount(0);
                        String result = jParser.loadFromNetwork(driver_api, false);
                        Log.e(TAG, "count >6 result=>" + result);
                        JSONObject mJsonObj = new JSONObject(result);
                        // The pair is saved only after the reply parses as JSON. If loading or
                        // parsing throws, the old pair stays stored while the counter has already
                        // been reset.
                        saveMyLocation(lat, lng);
                        Log.e(TAG, mJsonObj.getInt("status") == 200 ? "Data inserted" : "Failed to insert data");
                    }
                } else {
                    // A moved fix resets the counter and is uploaded at once.
                    updateCount(0);
                    String result = jParser.loadFromNetwork(driver_api, false);
                    Log.e(TAG, "result=>" + result);
                    JSONObject mJsonObj = new JSONObject(result);
                    saveMyLocation(lat, lng);
                    Log.e(TAG, mJsonObj.getInt("status") == 200 ? "Data inserted" : "Failed to insert data");
                }
            } else {
                Log.e(TAG, "testing correct");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after the IOException and JSONException handlers above, so a failed upload
        // still reaches it.
        ServerLocationBroadcast.completeWakefulIntent(intent);
        Log.i(TAG, "Location Update Ending @ " + SystemClock.elapsedRealtime());
    }

    /**
     * commit writes synchronously, so the pair is stored before the next intent reads it.
     */
    private void saveMyLocation(String mLat, String mLng) {
        SharedPreferences.Editor mEditor = locationPrefs.edit();
        mEditor.putString("_lattitude", mLat);
        mEditor.putString("_langitude", mLng);
        mEditor.commit();
    }

    /**
     * Stores count + 1 as text under sameLocationCount. Callers pass either the value just read or
     * 0, which restarts the count at 1.
     */
    private void updateCount(int count) {
        PreferenceHelper.putPref(this.getApplicationContext(), "sameLocationCount", "" + (count + 1));
    }

    private int getCount() {
        String count = PreferenceHelper.getPref(this.getApplicationContext(), "sameLocationCount");
        if (count == "") {
            count = "0";
        }
        return Integer.parseInt(count);
    }

    /**
     * Geocoder.isPresent reports whether the platform has a geocoding backend. Without one, the
     * reason is logged and false is returned.
     */
    private boolean isGeoCoderAvailable() {
        if (!Geocoder.isPresent()) {
            Log.d(TAG, getString(R.string.no_geocoder_available));
            return false;
        }
        return true;
    }
}
