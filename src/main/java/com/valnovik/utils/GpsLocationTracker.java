package com.valnovik.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Takes the last known fix from the platform LocationManager once, at construction: GPS first,
 * then network. No updates are requested, so it may be built on any thread, with or without a
 * Looper. A fix found is also stored in AppConstant.LATITUDE1/LONGITUDE1, which the registration
 * and profile screens read. Without a fix (or without the location permission) the getters return
 * 0.0 and getLocation returns null.
 */
public class GpsLocationTracker {

    private Location mLocation;

    public GpsLocationTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (mLocation == null) {
                mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (mLocation != null) {
            AppConstant.LATITUDE1 = mLocation.getLatitude();
            AppConstant.LONGITUDE1 = mLocation.getLongitude();
        }
    }

    public Location getLocation() {
        return mLocation;
    }

    public double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 0.0;
    }
}
