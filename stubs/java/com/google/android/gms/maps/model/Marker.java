// Stand-in for Play services' com.google.android.gms.maps.model.Marker: one marker that a GoogleMap holds.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    // The map's markers. transient: the app's Gson-read entities hold a Marker, and this is no JSON data.
    private final transient List<Marker> map;
    private final String id;
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(List<Marker> map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        map.remove(this);
    }

    /** Only a marker with a title has an info window. */
    public void showInfoWindow() {
        infoWindowShown = options.title != null;
    }
}
