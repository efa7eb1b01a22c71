/*
 * Robolectric supplies the Android Location, Address and external storage classes, so Utils is
 * called with real objects and writes real files. Fixes are built by at, which holds longitude
 * constant, so only latitude, accuracy and time differ between cases.
 */
package com.valnovik.utils;

import android.location.Address;
import android.location.Location;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The fix filter that the meter and the location services rest on, and the address, note and digest helpers. */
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
    public void pickBetterLocationTakesAnAccurateFixWithinTheTopSpeed() {
        Location best = at(28.6, 5, 0);
        // 10 s later: 111 m is within 420 m, 1.1 km is not, and 15 m accuracy is too coarse.
        Location near = at(28.601, 5, 10000);
        // The 420 m allowance over 10 s works out to 42 m/s.
        assertSame(near, Utils.pickBetterLocation(near, best));
        assertSame(best, Utils.pickBetterLocation(at(28.61, 5, 10000), best));
        assertSame(best, Utils.pickBetterLocation(at(28.601, 15, 10000), best));
        assertSame(near, Utils.pickBetterLocation(near, null));
    }

    @Test
    public void getBetterLocationTakesTheOnlyFixThereIs() {
        // A 50 m fix, coarser than the 15 m one refused above, is still returned when there is no
        // fix to compare it with.
        Location coarse = at(28.6, 50, 0);
        assertSame(coarse, Utils.getBetterLocation(coarse, null));
    }

    @Test
    public void addressNotesAndDigestsReadAsWritten() throws Exception {
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, "12 MG Road");
        address.setLocality("Bengaluru");
        address.setPostalCode("560001");
        address.setCountryName("India");
        assertEquals("12 MG Road, Bengaluru 560001, India", Utils.getAddressString(RuntimeEnvironment.getApplication(), address));

        // indexOf and lastIndexOf agree only when "||first" occurs at most once, so the second
        // write must not repeat the first entry.
        Utils.Write_Location("first");
        Utils.Write_Location("second");
        String notes = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "AccuracyNotes/Accuracy.txt").toPath()));
        assertEquals(notes.indexOf("||first"), notes.lastIndexOf("||first"));

        // Digests are 32 lowercase hex characters with leading zeros kept, as the first input
        // shows; the second input holds a non-ASCII character.
        assertEquals("0000000018e6137ac2caab16074784a6", Utils.md5("jk8ssl"));
        assertEquals("07117fe4a1ebd544965dc19573183da2", Utils.md5("caf\u00e9"));
    }
}
