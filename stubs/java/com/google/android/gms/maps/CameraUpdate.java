// Stand-in for Play services' com.google.android.gms.maps.CameraUpdate: a change to a map's camera.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    /** The camera after this change, on a map shown in the given view. */
    abstract CameraPosition apply(CameraPosition camera, View mapView);
}
