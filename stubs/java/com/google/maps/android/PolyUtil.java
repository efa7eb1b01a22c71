// Stand-in for the maps utility library's com.google.maps.android.PolyUtil: decodes the encoded polyline format.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolyUtil {

    /**
     * Each point is a latitude and a longitude change from the previous point, in 1e-5 degrees.
     * A change is sign-folded (bit 0 set means negative, the rest is the value, inverted when
     * negative), then written 5 bits at a time, lowest first, each chunk plus 63 as a character,
     * with 0x20 added to every chunk but the last.
     */
    public static List<LatLng> decode(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] change = new int[2];
            for (int i = 0; i < 2; i++) {
                int result = 0, shift = 0, chunk;
                do {
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                change[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += change[0];
            lng += change[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
