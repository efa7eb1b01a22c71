/*
 * Gives the surface distance between two map positions on a spherical Earth, with no state.
 */
package com.valnovik.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Great-circle distance on a spherical Earth.
 */
public class SphericalUtil {

    /**
     * Mean Earth radius in metres; the result scales with it.
     */
    private static final double EARTH_RADIUS = 6371009;

    /**
     * Distance in metres between two positions (haversine formula).
     */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double sinHalfDLat = Math.sin((lat2 - lat1) / 2);
        double sinHalfDLng = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
        double h = sinHalfDLat * sinHalfDLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfDLng * sinHalfDLng;
        // Example: points 0.01° of latitude apart on one meridian give sqrt(h) ≈ 8.727e-5, so 2 ×
        // 6371009 × 8.727e-5 ≈ 1112 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }
}
