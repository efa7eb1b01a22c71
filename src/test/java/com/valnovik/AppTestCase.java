package com.valnovik;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.valnovik.utils.MyVolleySingleton;
import com.valnovik.utils.PrefsManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.Server;

/**
 * Base of the job tests: the stand-in server back at its seed, the permissions the splash asks
 * for granted, and helpers to sign the seed driver in, feed a GPS fix and wait for replies.
 */
public abstract class AppTestCase {

    protected static final String MOBILE = "9876543210";
    protected static final String PASSWORD = "driver123";

    protected Application app;
    protected PrefsManager prefs;

    @Before
    public void setUpServer() {
        Server.start();
        Server.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefsManager(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** A reply to this test's requests must not reach its screens during the next test. */
    @After
    public void cancelRequests() {
        MyVolleySingleton.getInstance(app).getRequestQueue().cancelAll(request -> true);
    }

    /** The state VerificationActivity and LoginActivity leave for the seed driver. */
    protected void logIn(int meterStatus) {
        prefs.saveVerifiedMobile(MOBILE, true);
        prefs.saveVerification(true);
        prefs.saveLoggedIn(true);
        prefs.saveDriverMobileNumber(MOBILE);
        prefs.savePassword(PASSWORD);
        prefs.saveMeterStatus(meterStatus);
        prefs.setIsDriverOnline(meterStatus != 0);
    }

    /** Reports a fix through the platform LocationManager, as a phone's GPS would. */
    protected Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(app.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(manager).simulateLocation(location);
        return location;
    }

    /** Lets the background tasks started so far end, then delivers what they posted. */
    protected static void finishTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (a reply arrived), for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
