/*
 * Turns an activity-recognition type code into a short lowercase label for log lines, with no
 * state.
 */
package com.valnovik.utils;

import com.google.android.gms.location.DetectedActivity;

/**
 * Names of the activity types that activity recognition reports, for logging.
 */
public class LocationUtil {

    /**
     * Only five codes get their own name; every other code, such as WALKING, RUNNING or UNKNOWN,
     * shares the label "unknown".
     */
    public static String getNameFromType(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            default:
                return "unknown";
        }
    }
}
