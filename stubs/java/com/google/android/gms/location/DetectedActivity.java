// Stand-in for Play services' com.google.android.gms.location.DetectedActivity.
package com.google.android.gms.location;

public class DetectedActivity {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;

    private final int type;

    /**
     * Takes no confidence, unlike the library's two-argument constructor.
     */
    DetectedActivity(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
