// Stand-in for Play services' com.google.android.gms.location.LocationClient: fixes come from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * High accuracy reads the GPS provider, anything else the network provider. Fixes are delivered
 * on the main thread, no sooner than the request's fastest interval after the previous one.
 */
public class LocationClient extends GooglePlayServicesClient {

    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    public LocationClient(Context context, ConnectionCallbacks callbacks,
                          OnConnectionFailedListener failedListener) {
        super(context, callbacks, failedListener);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        forwarders.put(listener, forwarder);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationManager().requestLocationUpdates(provider, request.fastestInterval, 0, forwarder,
                Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) locationManager().removeUpdates(forwarder);
    }

    /** A disconnected client's requests end with it. */
    @Override
    public void disconnect() {
        for (android.location.LocationListener forwarder : forwarders.values()) {
            locationManager().removeUpdates(forwarder);
        }
        forwarders.clear();
        super.disconnect();
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
