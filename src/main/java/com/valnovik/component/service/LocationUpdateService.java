/*
 * Gets one improved fix from the platform LocationManager, hands it to ServerLocationBroadcast,
 * then stops. onCreate broadcasts an alarm action to LocationUpdateBroadcast and obtains the
 * LocationManager. Each onStartCommand registers the listener for GPS and network updates and
 * offers their last known fixes first. updateUILocation compares each fix with the previous best
 * kept in static AppConstant fields. On improvement it updates those fields and the last-seen
 * time, broadcasts the coordinates and calls stopSelf, after which onDestroy unregisters the
 * listener.
 */
package com.valnovik.component.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.valnovik.R;
import com.valnovik.component.broadcastreceiver.LocationUpdateBroadcast;
import com.valnovik.component.broadcastreceiver.ServerLocationBroadcast;
import com.valnovik.utils.AppConstant;
import com.valnovik.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationUpdateService extends Service {

    private static final String TAG = "LocationUpdateService";
    private LocationManager mLocationManager;
    /**
     * One listener instance serves both providers, so removeUpdates(listener) unregisters GPS and
     * network together.
     */
    private final LocationListener listener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            updateUILocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationUpdateService() {

    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // Only sends a broadcast, so it can run before mLocationManager is assigned. setup in
        // onStartCommand needs that field, and onCreate always runs first.
        triggerLocationUpdate();
        Log.d(TAG, String.valueOf(SystemClock.elapsedRealtime()));

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        setup();
        return START_STICKY;
    }

    private void setup() {
        // Clears the previous registrations before registering again on each start command.
        mLocationManager.removeUpdates(listener);

        // Get the last known location from either GPS or NETWORK
        Location gpsLocation = requestUpdatesFromProvider(
                LocationManager.GPS_PROVIDER, R.string.not_support_gps);
        Location networkLocation = requestUpdatesFromProvider(
                LocationManager.NETWORK_PROVIDER, R.string.not_support_network);

        // if both providers return last known locations, compare them and use the better
        // one to update the UI.  If only one provider returns a location, use it.
        if (gpsLocation != null && networkLocation != null) {
            // When both providers have a last known fix, only the one chosen by
            // Utils.getBetterLocation is offered. Any of these calls may already end the service
            // through stopSelf.
            updateUILocation(Utils.getBetterLocation(gpsLocation, networkLocation));
        } else if (gpsLocation != null) {
            updateUILocation(gpsLocation);
        } else if (networkLocation != null) {
            updateUILocation(networkLocation);
        }

    }

    private Location requestUpdatesFromProvider(final String provider,
                                                final int errorResId) {
        Location location = null;
        if (mLocationManager.isProviderEnabled(provider)) {
            // A minimum time and distance of zero deliver every fix the provider produces. The
            // last known fix may still be null even when the provider is enabled.
            mLocationManager.requestLocationUpdates(provider, 0, 0, listener);
            location = mLocationManager.getLastKnownLocation(provider);
        } else {
            Log.e(TAG, getString(errorResId));
        }
        return location;
    }

    public void updateUILocation(Location location) {

        // WindowLauncherService is started on every call, even when the new fix is rejected below.
        Intent intent = new Intent("com.valnovik.ACTION_APP_GOES_IN_BACKGROUND", null, this, WindowLauncherService.class);
        startService(intent);

        // Seed for the comparison when no fix has been accepted yet: a location built from
        // AppConstant.LATITUDE1, LONGITUDE1 and ACCURACY.
        Location previous_loc = new Location("");

        if (AppConstant.location == null) {
            previous_loc.setLatitude(AppConstant.LATITUDE1);
            previous_loc.setLongitude(AppConstant.LONGITUDE1);
            previous_loc.setAccuracy(AppConstant.ACCURACY);
        } else
            previous_loc = AppConstant.location;

        // pickBetterLocation gives previous_loc back when the fix is not better. Nothing is sent
        // then, and the service stays registered for more fixes.
        Location betterLocation = Utils.pickBetterLocation(location, previous_loc);

        // This is a reference comparison, so any returned object other than previous_loc counts as
        // an improvement, even with the same coordinates.
        if (betterLocation != previous_loc) {
            // Getting correct latitude and longitude values
            String lat = Utils.getLatOrLng(this, betterLocation.getLatitude());
            String lng = Utils.getLatOrLng(this, betterLocation.getLongitude());
            Intent serverLocationBroadcastIntent = new Intent(this,
                    ServerLocationBroadcast.class);
            serverLocationBroadcastIntent.putExtra("latitude", lat);
            serverLocationBroadcastIntent.putExtra("longitude", lng);

            //==========================save my locaion here===============================
            AppConstant.LATITUDE1 = betterLocation.getLatitude();
            AppConstant.LONGITUDE1 = betterLocation.getLongitude();
            AppConstant.ACCURACY = betterLocation.getAccuracy();

            AppConstant.location = betterLocation;


            //================set last seen time here=====================
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            String formattedDate = sdf.format(new Date());
            AppConstant.LAST_SEEN_TIME = formattedDate;


            Log.e(TAG, "Wings location 1");
            sendBroadcast(serverLocationBroadcastIntent);
            // Stopping after one accepted fix ends this run. onDestroy then removes the listener,
            // so another fix needs another start.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null)
            mLocationManager.removeUpdates(listener);
        super.onDestroy();


    }

    public void triggerLocationUpdate() {
        Intent i = new Intent(this, LocationUpdateBroadcast.class);
        // Explicit intent to LocationUpdateBroadcast carrying the alarm action. It is sent once
        // per service creation, not once per start command.
        i.setAction("com.bookmycab.bookmycabdriver.ACTION_SET_ALARM");
        sendBroadcast(i);
    }

}
