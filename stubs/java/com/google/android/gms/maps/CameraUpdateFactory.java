// Stand-in for Play services' com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Zoom z shows the Web Mercator world 256 dp wide times 2^z, up to zoom 21.
 */
public final class CameraUpdateFactory {

    private static final float MAX_ZOOM = 21;

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, View mapView) {
                return CameraPosition.builder().target(target).zoom(camera.zoom)
                        .tilt(camera.tilt).bearing(camera.bearing).build();
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, View mapView) {
                return CameraPosition.builder().target(target).zoom(zoom)
                        .tilt(camera.tilt).bearing(camera.bearing).build();
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, View mapView) {
                return position;
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom that fits them, less the padding on every
     * side, in the map view, looking straight down and north up.
     *
     * @throws IllegalStateException (when applied) if the map view has not been laid out yet
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, View mapView) {
                if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
                    throw new IllegalStateException("Map size can't be 0: the map view is not laid out yet");
                }
                double west = x(bounds.southwest.longitude), east = x(bounds.northeast.longitude);
                double north = y(bounds.northeast.latitude), south = y(bounds.southwest.latitude);
                double tile = 256 * mapView.getResources().getDisplayMetrics().density;
                double zoom = Math.min(log2((mapView.getWidth() - 2 * padding) / (tile * (east - west))),
                        log2((mapView.getHeight() - 2 * padding) / (tile * (south - north))));
                LatLng centre = new LatLng(latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
                return CameraPosition.builder().target(centre).zoom((float) Math.min(zoom, MAX_ZOOM)).build();
            }
        };
    }

    // Web Mercator on a world 1 wide: x grows eastward from -180°, y southward from the north edge.
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
