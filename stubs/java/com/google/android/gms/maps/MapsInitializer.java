// Stand-in for Play services' com.google.android.gms.maps.MapsInitializer.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** The stand-in maps have nothing to load first. */
    public static void initialize(Context context) {
    }
}
