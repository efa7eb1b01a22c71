// Stand-in for Play services' com.google.android.gms.common.GooglePlayServicesUtil.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /** The stand-ins are always on the class path, so the services are always there. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
