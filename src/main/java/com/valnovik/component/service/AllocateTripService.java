package com.valnovik.component.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valnovik.R;
import com.valnovik.activity.MyActivity;
import com.valnovik.utils.Constant;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the driver's answer to an offered trip to the server: extras response_code
 * (Constant.RESPONSE_YES, RESPONSE_NO or RESPONSE_TIME_OUT), trip_id and FROM (the screen the
 * answer came from). When the server takes an acceptance, the trip is now allocated to this
 * driver, which is announced with Constant.ACTION_TRIP_ALLOCATED, and the main screen opens on the
 * bookings.
 */
public class AllocateTripService extends Service {

    private static final String TAG = "AllocateTripService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final int responseCode = intent.getIntExtra(Constant.RESPONSE_CODE, 0);
        Map<String, String> param = new HashMap<String, String>();
        param.put("mobile", new PrefsManager(this).getDriverMobileNumber());
        param.put(Constant.RESPONSE_CODE, String.valueOf(responseCode));
        param.put("trip_id", intent.getStringExtra("trip_id"));
        param.put("FROM", intent.getStringExtra("FROM"));

        // One request object per answer, so concurrent answers each get their own reply. The
        // service stops once the reply for the latest start has arrived.
        MyVolleyRequest request = new MyVolleyRequest(this);
        request.setResponseListener(new MyVolleyRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (responseCode == Constant.RESPONSE_YES && response.optInt("status") == 200) {
                    sendBroadcast(new Intent(Constant.ACTION_TRIP_ALLOCATED));
                    // As for an allocated trip's notification, the main screen opens on the
                    // bookings, where the trip now is.
                    startActivity(new Intent(AllocateTripService.this, MyActivity.class).putExtra("IS_FROM_GCM", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                stopSelf(startId);
            }

            @Override
            public void onError(String volleyError) {
                Log.e(TAG, volleyError);
                stopSelf(startId);
            }
        });
        request.addRequest(param, getString(R.string.url_format, Constant.TRIP_REQUEST));
        // A killed service is not restarted: the offer is gone by then.
        return START_NOT_STICKY;
    }
}
