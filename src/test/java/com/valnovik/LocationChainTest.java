/*
 * Tests the background location chain under Robolectric. Each test sets a login state and a
 * simulated platform fix, starts the service as Android would, then delivers broadcasts, fires the
 * scheduled alarm and runs the sending service by hand. The helpers run or alarm return a
 * ServiceController, and handOn takes it and reports whether a fix reached
 * ServerLocationUpdateService. reports and lastReported then read the requests Server recorded
 * under the update path. Because started() drains Robolectric's queue of started services, each
 * lookup consumes what it reads, so tests look up a service once, right after the step that starts
 * it.
 */
package com.valnovik;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Window;

import com.valnovik.activity.MyActivity;
import com.valnovik.component.broadcastreceiver.LocationUpdateBroadcast;
import com.valnovik.component.service.LocationService;
import com.valnovik.component.service.LocationUpdateService;
import com.valnovik.component.service.ServerLocationUpdateService;
import com.valnovik.utils.AppConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The background location chain. LocationUpdateService takes a fix and hands it to
 * ServerLocationBroadcast, which starts ServerLocationUpdateService to send it; LocationUpdateBroadcast
 * sets the alarm that starts LocationUpdateService again while the driver is signed in and on duty.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationChainTest extends AppTestCase {

    /**
     * Requests are matched by this path suffix, so reports ignore every other call the app makes
     * to Server.
     */
    private static final String PATH = "update_driver_location_test.php";

    /**
     * Shadow of the app's AlarmManager, taken afresh in each setup; fire() and the tests peek at
     * and fire its scheduled alarms.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void clearLastPosition() {
        // The last position is kept in statics, which outlive one test in the same sandbox.
        AppConstant.location = null;
        AppConstant.LATITUDE1 = 0;
        AppConstant.LONGITUDE1 = 0;
        AppConstant.ACCURACY = 0;
        // Zero and the empty string are the cleared values;
        // coarseFixIsPassedOverUntilAnAccurateOneComes checks that LAST_SEEN_TIME is still empty
        // to show no fix was stored.
        AppConstant.LAST_SEEN_TIME = "";
        alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The services the app started since the last call, by class name. */
    private List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // a second call sees only services started in between.
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            all.add(i);
        }
        return all;
    }

    private Intent startedOne(Class<?> service) {
        // The whole queue is drained even when the match comes early, so intents of other classes
        // started in the same step are lost to later lookups; null if none matches.
        for (Intent i : started()) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs LocationUpdateService as Android would for the intent, and delivers its alarm broadcast. */
    private ServiceController<LocationUpdateService> run(Intent intent) {
        assertNotNull("LocationUpdateService not started", intent);
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        ServiceController<LocationUpdateService> c =
                Robolectric.buildService(LocationUpdateService.class, intent).create().startCommand(0, 1);
        // Without idling, tasks that onStartCommand posted to the main looper would not run before
        // the caller's assertions.
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Fires the alarm LocationUpdateBroadcast set; the LocationUpdateService it starts, if any. */
    private Intent fire() {
        // Only the earliest alarm is fired, and the test fails if none is set, so a test expecting
        // the chain to end still needs the alarm to be present.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm set", next);
        alarms.fireAlarm(next);
        ShadowLooper.idleMainLooper();
        return startedOne(LocationUpdateService.class);
    }

    /** Fires the alarm and runs the service it starts. */
    private ServiceController<LocationUpdateService> alarm() {
        return run(fire());
    }

    /**
     * Delivers the broadcast the service sent, and runs the ServerLocationUpdateService that
     * ServerLocationBroadcast started; false if nothing was handed on. A service that stopped
     * itself is destroyed, as Android would.
     */
    private boolean handOn(ServiceController<LocationUpdateService> service) {
        // Destroying only a self-stopped service lets one still waiting for a fix keep listening
        // and be handed on again later, as the coarse-fix test does.
        ShadowLooper.idleMainLooper();
        if (Shadows.shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
        }
        Intent sent = startedOne(ServerLocationUpdateService.class);
        if (sent == null) {
            return false;
        }
        // handleIntent runs the intent service's work synchronously on the test thread, so Server
        // has recorded the request before handOn returns.
        Robolectric.buildIntentService(ServerLocationUpdateService.class, sent).create().handleIntent();
        return true;
    }

    private List<Map<String, Object>> reports() {
        List<Map<String, Object>> found = new ArrayList<>();
        // Locking on Server.state() keeps the request list still while it is copied; the same lock
        // guards the reads of Server.driver() in the tests.
        synchronized (Server.state()) {
            for (Map<String, Object> r : Server.requests()) {
                if (String.valueOf(r.get("path")).endsWith(PATH)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private String lastReported(String param) {
        List<Map<String, Object>> all = reports();
        // Reads the params of the newest matching request; with no reports get(-1) throws, and a
        // missing param comes back as the string "null".
        return String.valueOf(((Map<String, Object>) all.get(all.size() - 1).get("params")).get(param));
    }

    /** A fix of the given provider and accuracy, taken seconds ago, as the platform reports it. */
    private void fix(String provider, double lat, double lng, float accuracy, long secondsAgo) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // A negative secondsAgo puts the fix in the future: -60 gives a time 60 000 ms after now,
        // newer than a fix stamped with the current time.
        location.setTime(System.currentTimeMillis() - secondsAgo * 1000);
        // Elapsed realtime is always the current clock, whatever secondsAgo is; only the
        // wall-clock time carries the age.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled on every call, so callers need not enable it themselves.
        Shadows.shadowOf(manager).setProviderEnabled(provider, true);
        Shadows.shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void onlineDriverIsReportedAfterLoginAndTheAlarmIsSet() throws Exception {
        logIn(0);
        Robolectric.buildActivity(MyActivity.class).setup();
        // With logIn(0) the driver is off duty, so MyActivity must not start the service.
        assertNull("started for a driver off duty", startedOne(LocationUpdateService.class));

        logIn(1);
        fix(12.9716, 77.5946);
        Robolectric.buildActivity(MyActivity.class).setup();
        ServiceController<LocationUpdateService> service = run(startedOne(LocationUpdateService.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 60 * 1000 = 60 000 ms, so the chain repeats once a minute.
        assertEquals(60 * 1000, alarm.interval);
        // The alarm's PendingIntent targets the receiver and not the service, so each restart goes
        // through LocationUpdateBroadcast.
        assertEquals(LocationUpdateBroadcast.class.getName(),
                Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        assertTrue(handOn(service));
        // After handing on one fix the service has stopped itself, and handOn has destroyed it.
        assertTrue(Shadows.shadowOf(service.get()).isStoppedBySelf());
        assertEquals(12.9716, AppConstant.LATITUDE1, 1e-9);
        assertFalse(AppConstant.LAST_SEEN_TIME.isEmpty());
        assertEquals(1, reports().size());
        // Coordinates go to the server with six decimals: 12.9716 is sent as "12.971600".
        assertEquals("12.971600", lastReported("lat"));
        assertEquals("77.594600", lastReported("long"));
        assertEquals(MOBILE, lastReported("mobile"));
        assertEquals("2", lastReported("deviceTypeId"));
        synchronized (Server.state()) {
            assertEquals(12.9716, (Double) Server.driver().get("lat"), 1e-9);
            assertEquals(77.5946, (Double) Server.driver().get("lng"), 1e-9);
        }
    }

    @Test
    public void goingOnDutyStartsTheReportsAndGoingOffDutyOrSigningOutEndsThem() throws Exception {
        logIn(0);
        MyActivity main = Robolectric.buildActivity(MyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        for (int round = 0; round < 2; round++) {
            // Each round moves the latitude by 0.009 degrees and, in round 1, dates the fix 60 s
            // ahead, so the second fix differs from the first and is reported instead of being
            // held as unchanged.
            fix(LocationManager.GPS_PROVIDER, 12.9716 + round * 0.009, 77.5946, 5, -60 * round);
            main.findViewById(R.id.switch1).performClick();
            waitFor(() -> prefs.isDriverOnline());
            assertTrue(handOn(run(startedOne(LocationUpdateService.class))));
            // Counts are cumulative across rounds, one report each: 1, then 2.
            assertEquals(round + 1, reports().size());
            assertNotNull(alarms.peekNextScheduledAlarm());

            // Round 0 ends the chain by switching off duty from the action bar, and round 1 by
            // signing out and confirming the dialog.
            if (round == 0) {
                main.findViewById(R.id.switchForActionBar).performClick();
                waitFor(() -> !prefs.isDriverOnline());
            } else {
                main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_sign_out, 0);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // The alarm is still set, but firing it starts no LocationUpdateService, leaves no
            // alarm behind and adds no report.
            assertNull("started after the chain ended", fire());
            assertNull("the alarm is still set", alarms.peekNextScheduledAlarm());
            assertEquals(round + 1, reports().size());
        }
    }

    @Test
    public void unchangedPositionGoesEverySeventhTimeAndAMoveAtOnce() throws Exception {
        logIn(1);
        fix(12.9716, 77.5946);
        assertTrue(handOn(run(new Intent(app, LocationUpdateService.class))));
        assertEquals(1, reports().size());
        // Rounds 1 to 6 repeat the same position and send nothing, so the count stays 1; round 7
        // sends it, making 2.
        for (int round = 1; round <= 7; round++) {
            fix(12.9716, 77.5946);
            assertTrue(handOn(alarm()));
            assertEquals("round " + round, round < 7 ? 1 : 2, reports().size());
        }
        // A minute later the driver is a kilometre on: sent at once.
        fix(LocationManager.GPS_PROVIDER, 12.9806, 77.5946, 5, -60);
        assertTrue(handOn(alarm()));
        assertEquals(3, reports().size());
        assertEquals("12.980600", lastReported("lat"));
    }

    @Test
    public void coarseFixIsPassedOverUntilAnAccurateOneComes() throws Exception {
        logIn(1);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The phone knows only a coarse network fix when the service starts.
        fix(LocationManager.NETWORK_PROVIDER, 12.9716, 77.5946, 40, 5);
        ServiceController<LocationUpdateService> service = run(new Intent(app, LocationUpdateService.class));
        // The 40 m network fix is not handed on, and LAST_SEEN_TIME staying empty shows it was not
        // stored either.
        assertFalse("a rejected fix was handed on", handOn(service));
        assertEquals("", AppConstant.LAST_SEEN_TIME);

        // The accurate fix reaches the same service, which the first handOn left running because
        // it had not stopped itself.
        fix(12.9716, 77.5946);
        assertTrue(handOn(service));
        assertEquals(1, reports().size());
        assertEquals("12.971600", lastReported("lat"));
    }

    @Test
    public void locationServiceStartedTwiceListensOnceAndStopsListeningWhenStopped() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // A second start command, with start id 2, must not add a second GPS request.
        service.startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Shadows.shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        service.destroy();
        // Destroying the service must remove its GPS listener.
        assertTrue(Shadows.shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void withoutADeviceGeocoderTheAddressComesFromTheGeocodingApi() throws Exception {
        ShadowGeocoder.setIsPresent(false);
        logIn(1);
        fix(12.9716, 77.5946);
        assertTrue(handOn(run(new Intent(app, LocationUpdateService.class))));
        String address = lastReported("source_add");
        // The reported source_add must be a street address containing "Road" without any
        // "Accuracy" text, and it must match the _address that Server keeps for the driver.
        assertTrue(address, address.contains("Road") && !address.contains("Accuracy"));
        synchronized (Server.state()) {
            assertEquals(address, Server.driver().get("_address"));
        }
    }
}
