package com.valnovik.utils;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;

/** The fix filter that the meter and the location services rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static Location at(double lat, float accuracy, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(77.2);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void isBetterLocationTakesAnAccurateFixWithinTheTopSpeed() {
        Location best = at(28.6, 5, 0);
        // 10 s later: 111 m is within 420 m, 1.1 km is not, and 15 m accuracy is too coarse.
        Location near = at(28.601, 5, 10000);
        assertSame(near, Utils.isBetterLocation(near, best));
        assertSame(best, Utils.isBetterLocation(at(28.61, 5, 10000), best));
        assertSame(best, Utils.isBetterLocation(at(28.601, 15, 10000), best));
        assertSame(near, Utils.isBetterLocation(near, null));
    }
}
