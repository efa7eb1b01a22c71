// Stand-in for Play services' com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;

    /**
     * Only stored; no controls are drawn.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
