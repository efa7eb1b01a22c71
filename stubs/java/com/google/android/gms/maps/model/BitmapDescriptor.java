// Stand-in for Play services' com.google.android.gms.maps.model.BitmapDescriptor: the image of a marker, kept as given.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    // transient: the app's Gson-read entities hold MarkerOptions, and a Bitmap is no JSON data.
    final transient Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
