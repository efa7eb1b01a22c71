/*
 * Drives the street-ride flow under Robolectric: the driver books a ride for a customer, the ride
 * screen meters it through MeterService from location fixes, a promo code may be applied, and
 * stopping the meter opens the fare screen, where the ride is settled by cash and rated.
 * onlineWithMeter logs in, sets a fix and registers the MeterService binder so the ride screen's
 * bind gets it; book waits for the first finished Volley request before tapping Start; ride builds
 * the ride screen; drive feeds two fixes; stop enters the fare and confirms. Request parameters
 * are read back with lastRequest and server state with Server, both inside the Server.state()
 * lock.
 */
package com.valnovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.MapFragment;
import com.valnovik.activity.NewAllocatedTripActivity;
import com.valnovik.activity.NewFareActivity;
import com.valnovik.activity.NewtripActivity;
import com.valnovik.activity.SplashScreenActivity;
import com.valnovik.component.provider.MainTable;
import com.valnovik.component.service.MeterService;
import com.valnovik.utils.MyVolleySingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A street ride, booked by the driver, metered from zero, settled and rated. */
@RunWith(RobolectricTestRunner.class)
public class StreetRideTest extends AppTestCase {

    /**
     * A ten-digit number; the booking test shows a six-digit one is refused.
     */
    private static final String CUSTOMER = "9123456780";

    /** The meter row as LocationReportingService leaves it for a trip. */
    private void meterRow(String tripId, String metres, long travelMs) {
        // Distance is a text count of metres and times are milliseconds, e.g. 4200 and 900000 mean
        // 4.2 km and 15 minutes.
        ContentValues row = new ContentValues();
        row.put("trip_id", tripId);
        row.put("distance", metres);
        row.put("travel_time", travelMs);
        row.put("waiting_time", 0L);
        app.getContentResolver().update(MainTable.CONTENT_URI, row, "_id=?", new String[]{"777"});
    }

    /** Online with a fix, and the MeterService that the ride screen binds. */
    private void onlineWithMeter() {
        logIn(1);
        fix(28.6139, 77.2090);
        // Builds the service directly and registers its binder, so binding to MeterService from
        // the ride screen receives this instance.
        Intent intent = new Intent(app, MeterService.class);
        IBinder binder = Robolectric.buildService(MeterService.class, intent).create().get().onBind(intent);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeterService.class), binder);
    }

    /** The new-trip screen books a ride once the profile arrived; returns the ride screen's intent. */
    private Intent book() throws Exception {
        // A list that can be added to from another thread while the test polls it.
        final List<Object> finished = new CopyOnWriteArrayList<>();
        RequestQueue.RequestFinishedListener<Object> profile = finished::add;
        RequestQueue queue = MyVolleySingleton.getInstance(app).getRequestQueue();
        queue.addRequestFinishedListener(profile);
        NewtripActivity screen = Robolectric.buildActivity(NewtripActivity.class).setup().get();
        // Waits until any request on the shared queue finishes, which this helper takes as the
        // profile having arrived.
        waitFor(() -> !finished.isEmpty());
        // The listener is removed so later requests do not pile into the list.
        queue.removeRequestFinishedListener(profile);
        ((EditText) screen.findViewById(R.id.editCustomerMobile)).setText(CUSTOMER);
        screen.findViewById(R.id.goforridebut).performClick();
        return started(NewAllocatedTripActivity.class);
    }

    /**
     * Unlike the login test's helper, this one waits for a start and does not check for a second
     * one.
     */
    private Intent started(Class<?> screen) throws Exception {
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The ride screen once the meter service connected. */
    private NewAllocatedTripActivity ride(Intent intent) {
        NewAllocatedTripActivity ride = Robolectric.buildActivity(NewAllocatedTripActivity.class, intent).setup().get();
        // Runs posted main-looper work so the ride screen has its meter connection before the test
        // touches it.
        ShadowLooper.idleMainLooper();
        return ride;
    }

    /** Two fixes 33 m apart; the meter's speed check reads their wall-clock times, a second apart. */
    private void drive() throws Exception {
        // 28.6139 to 28.6142 is 0.0003 degrees of latitude, about 33 m; the two idles advance the
        // looper clock 12 seconds in all, which is the travel time the tests read.
        fix(28.6139, 77.2090);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The sleep makes the two fixes' wall-clock times differ by more than a second.
        Thread.sleep(1100);
        fix(28.6142, 77.2090);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Types the fare, taps the meter switch and confirms the stop; returns the fare screen. */
    private NewFareActivity stop(NewAllocatedTripActivity ride, String fare) throws Exception {
        ((EditText) ride.findViewById(R.id.fare_pkg3)).setText(fare);
        final View meter = ride.findViewById(R.id.map_switch);
        // Confirms the stop dialog that the meter switch raises.
        dialogAfter(meter::performClick).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Robolectric.buildActivity(NewFareActivity.class, started(NewFareActivity.class)).setup().get();
    }

    private AlertDialog dialogAfter(Runnable tap) throws Exception {
        // The dialog present before the tap is remembered so the wait ignores it.
        final Dialog before = ShadowDialog.getLatestDialog();
        tap.run();
        // ProgressDialog is an AlertDialog subclass, so it is excluded to wait for the real
        // prompt.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> lastRequest(String route) {
        // Searches newest first and matches the route anywhere in the request's string form, then
        // returns that request's params.
        synchronized (Server.state()) {
            List<Map<String, Object>> requests = Server.requests();
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (String.valueOf(requests.get(i)).contains(route)) {
                    return (Map<String, Object>) requests.get(i).get("params");
                }
            }
        }
        // Null when no recorded request matches, which the promo test relies on.
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void streetRideIsBookedMeteredFromZeroSettledAndRated() throws Exception {
        onlineWithMeter();
        // The meter row belongs to another trip, so its 4.2 km must not show up in this ride.
        meterRow("501", "4200", 900000L);
        Intent intent = book();
        final String tripId = intent.getStringExtra("key_trip");
        Map<String, Object> booked = lastRequest("BookingRideApi");
        assertEquals(CUSTOMER, booked.get("mobile"));
        assertEquals("2", booked.get("city_id"));
        assertEquals("2", booked.get("source_city"));
        assertEquals("28.6139", booked.get("sLatitude"));
        // Trip status the server records right after booking.
        assertEquals(110L, ((Number) Server.trip(tripId).get("trip_status")).longValue());

        final NewAllocatedTripActivity ride = ride(intent);
        // An unchecked switch is the running state; tapping it later stops the ride.
        assertFalse("the meter runs", ((Switch) ride.findViewById(R.id.map_switch)).isChecked());
        // The call button opens the dialer with the customer's number.
        ride.onCallPhone(null);
        Intent dial = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + CUSTOMER, dial.getDataString());
        drive();
        // Only the 33 m driven shows, as 0.03 km, with the 12 seconds of looper time.
        assertEquals("0.03 km", text(ride, R.id.txtDistance));
        assertEquals("00:00:12", text(ride, R.id.txtTravelTime));

        ((EditText) ride.findViewById(R.id.promo_code)).setText("RIDE50");
        AlertDialog accepted = dialogAfter(() -> ride.findViewById(R.id.btnApply).performClick());
        assertEquals("Promo code accepted: 50 off this ride.", message(accepted));
        accepted.dismiss();

        final NewFareActivity fare = stop(ride, "250");
        waitFor(() -> text(fare, R.id.txtRemark).length() > 0);
        assertEquals("250", text(fare, R.id.fare_msg));
        // 250 with a 50 discount leaves 200 to collect.
        assertEquals("Coupon discount: 50. Amount to collect: 200.\n", text(fare, R.id.txtRemark));
        Map<String, Object> ended = lastRequest("endRideTripApi");
        assertEquals("RIDE50", ended.get("code"));
        assertEquals("0.03", ended.get("nGoogleDistance"));
        assertEquals("2", ended.get("city_id"));

        ((RatingBar) fare.findViewById(R.id.ratingBar2)).setRating(4);
        fare.onByCash(null);
        started(SplashScreenActivity.class);
        synchronized (Server.state()) {
            Map<String, Object> trip = Server.trip(tripId);
            // Trip status the server records once the ride is settled.
            assertEquals(120L, ((Number) trip.get("trip_status")).longValue());
            assertEquals("250", trip.get("fare"));
            assertEquals(4.0, ((Number) trip.get("_customer_rating")).doubleValue(), 0);
            assertEquals(CUSTOMER, trip.get("_rated_customer"));
        }
    }

    @Test
    public void bookingRefusesAShortNumberAndShowsAFailedBooking() throws Exception {
        logIn(1);
        // The driver's number here is one the server does not know, so the booking fails.
        prefs.saveDriverMobileNumber("9000000001");
        fix(28.6139, 77.2090);
        NewtripActivity screen = Robolectric.buildActivity(NewtripActivity.class).setup().get();
        EditText mobile = (EditText) screen.findViewById(R.id.editCustomerMobile);
        View start = screen.findViewById(R.id.goforridebut);

        // Six digits are rejected on the field before any request.
        mobile.setText("912345");
        start.performClick();
        assertEquals("Mobile Number is required.", String.valueOf(mobile.getError()));

        mobile.setText(CUSTOMER);
        start.performClick();
        waitFor(() -> "Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The failed booking still carried the driver's number.
        assertEquals("9000000001", lastRequest("BookingRideApi").get("mobile_driver"));
        assertFalse(screen.isFinishing());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void leavingWhileTheRideIsBookedStartsNoRideAndKeepsTheAppAlive() throws Exception {
        logIn(1);
        fix(28.6139, 77.2090);
        ActivityController<NewtripActivity> screen = Robolectric.buildActivity(NewtripActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.editCustomerMobile)).setText(CUSTOMER);
        screen.get().findViewById(R.id.goforridebut).performClick();
        // Polls up to 500 times at 20 ms, about ten seconds, until the booking request is
        // recorded.
        for (int i = 0; i < 500 && lastRequest("BookingRideApi") == null; i++) {
            Thread.sleep(20); // the booking is out; its reply is not handled yet
        }
        // The screen is destroyed before the reply is handled.
        screen.pause().stop().destroy();
        Thread.sleep(500);
        // The late reply is delivered to the destroyed screen and must start no ride screen.
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedPromoAndMissingFareKeepTheRideGoing() throws Exception {
        onlineWithMeter();
        final NewAllocatedTripActivity ride = ride(book());
        EditText promo = (EditText) ride.findViewById(R.id.promo_code);
        // Done on an empty promo field gives an error and sends no request.
        promo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.txt_must_enter_a_promo_code), String.valueOf(promo.getError()));
        assertNull(lastRequest("ApplyReferralCode"));

        promo.setText("BOGUS");
        AlertDialog refused = dialogAfter(() -> ride.findViewById(R.id.btnApply).performClick());
        assertEquals("This promo code is not valid.", message(refused));
        refused.dismiss();

        Switch meter = (Switch) ride.findViewById(R.id.map_switch);
        // Stopping with no fare entered shows an error and leaves the meter running.
        meter.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Fare must be filled", String.valueOf(((EditText) ride.findViewById(R.id.fare_pkg3)).getError()));
        assertFalse("still running", meter.isChecked());

        final NewFareActivity fare = stop(ride, "180");
        waitFor(() -> "180".equals(text(fare, R.id.fare_msg)));
        // With the promo refused, the end-ride request has no code and the remark stays empty.
        assertFalse(lastRequest("endRideTripApi").containsKey("code"));
        assertEquals("", text(fare, R.id.txtRemark));
    }

    @Test
    public void rideBookedBeforeTheProfileArrivedStillEnds() throws Exception {
        onlineWithMeter();
        // The profile call has not come back when the driver taps Start.
        RequestQueue queue = MyVolleySingleton.getInstance(app).getRequestQueue();
        // Stopping the queue keeps the profile request from finishing before Start is tapped.
        queue.stop();
        Intent intent;
        try {
            NewtripActivity screen = Robolectric.buildActivity(NewtripActivity.class).setup().get();
            ((EditText) screen.findViewById(R.id.editCustomerMobile)).setText(CUSTOMER);
            screen.findViewById(R.id.goforridebut).performClick();
            intent = started(NewAllocatedTripActivity.class);
        } finally {
            // The queue is restarted even if the booking fails, so later requests in this test can
            // still run.
            queue.start();
        }
        // Without the profile the ride screen gets an empty city id.
        assertEquals("", intent.getStringExtra("key_city_id"));

        final NewFareActivity fare = stop(ride(intent), "120");
        // The default of -1 tells an absent extra from the 0 the fare screen receives.
        assertEquals(0, fare.getIntent().getIntExtra("key_city_id", -1));
        waitFor(() -> "120".equals(text(fare, R.id.fare_msg)));
        synchronized (Server.state()) {
            assertEquals(120L, ((Number) Server.trip(intent.getStringExtra("key_trip")).get("trip_status")).longValue());
        }
    }

    @Test
    public void aRideTheServerDoesNotEndShowsTheErrorAndARetryEndsIt() throws Exception {
        onlineWithMeter();
        Intent intent = book();
        NewAllocatedTripActivity ride = ride(intent);
        Map<String, Object> trip;
        synchronized (Server.state()) {
            trip = Server.trip(intent.getStringExtra("key_trip"));
            // Removing the trip makes the end-ride request fail, so the fare screen shows its
            // error form.
            Server.list("trips").remove(trip); // the end-ride answers status 0
        }
        final NewFareActivity fare = stop(ride, "150");
        waitFor(() -> fare.findViewById(R.id.error_form).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.fare_error), text(fare, R.id.error_msg));
        synchronized (Server.state()) {
            // With the trip back, a retry ends the ride and shows the main form again.
            Server.list("trips").add(trip);
        }
        fare.onRetry(null);
        waitFor(() -> fare.findViewById(R.id.main_form_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fare.findViewById(R.id.error_form).getVisibility());
        assertEquals("150", text(fare, R.id.fare_msg));
    }

    @Test
    public void bookingAndRideTurnedWithThePhoneKeepOneFragmentEach() throws Exception {
        onlineWithMeter();
        // recreate acts out turning the phone; the booking screen must still hold one fragment.
        NewtripActivity booking = Robolectric.buildActivity(NewtripActivity.class).setup().recreate().get();
        assertEquals(1, booking.getSupportFragmentManager().getFragments().size());
        ActivityController<NewAllocatedTripActivity> ride = Robolectric.buildActivity(NewAllocatedTripActivity.class, book()).setup();
        ShadowLooper.idleMainLooper();
        // After the ride screen is recreated, exactly one map fragment remains and metering still
        // works.
        ride.recreate();
        ShadowLooper.idleMainLooper();
        int maps = 0;
        for (android.app.Fragment f : ride.get().getFragmentManager().getFragments()) {
            maps += f instanceof MapFragment ? 1 : 0;
        }
        assertEquals(1, maps);
        drive();
        assertEquals("0.03 km", text(ride.get(), R.id.txtDistance));
    }

    @Test
    public void resumedRideContinuesFromItsOwnMeterRow() throws Exception {
        onlineWithMeter();
        Intent intent = book();
        // The app restarts mid-ride: the row holds this trip's totals.
        meterRow(intent.getStringExtra("key_trip"), "4200", 900000L);
        NewAllocatedTripActivity ride = ride(intent);
        drive();
        // 4200 m plus about 33 m shows as 4.23 km, and 15 minutes plus 12 seconds as 00:15:12.
        assertEquals("4.23 km", text(ride, R.id.txtDistance));
        assertEquals("00:15:12", text(ride, R.id.txtTravelTime));
    }
}
