package com.valnovik.utils;

import android.location.Location;

/**
 * The last position known to this process and the time it was seen. LocationUpdateService and
 * GpsLocationTracker write it; screens and services read it. LAST_SEEN_TIME stays "" until a fix
 * has been stored.
 */
public class AppConstant {

    public static Location location;
    public static double LATITUDE1;
    public static double LONGITUDE1;
    public static float ACCURACY;
    public static String LAST_SEEN_TIME = "";
}
