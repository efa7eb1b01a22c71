package com.valnovik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 12: a street ride, booked by the driver, metered from zero, settled and rated. */
@RunWith(RobolectricTestRunner.class)
public class StreetRideTest extends AppTestCase {

    private static final String CUSTOMER = "9123456780";

    /** The meter row as the previous trip left it. */
    private void previousTripRow() {
        ContentValues row = new ContentValues();
        row.put("trip_id", "501");
        row.put("distance", "4200");
        row.put("travel_time", 900000L);
        row.put("waiting_time", 300000L);
        app.getContentResolver().update(MainTable.CONTENT_URI, row, "_id=?", new String[]{"777"});
    }

    /** What the bound MeterService hands to the screens that bind it. */
    private void meterService() {
        Intent intent = new Intent(app, MeterService.class);
        IBinder binder = Robolectric.buildService(MeterService.class, intent).create().get().onBind(intent);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeterService.class), binder);
    }

    private void geocoder(String line) {
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, line);
        ShadowGeocoder geocoder = Shadow.extract(new Geocoder(app));
        geocoder.setFromLocation(Collections.singletonList(address));
    }

    /** Books a ride from the new-trip screen once the profile arrived; returns the ride screen's intent. */
    private Intent book(String customer) throws Exception {
        final List<Object> finished = new CopyOnWriteArrayList<>();
        MyVolleySingleton.getInstance(app).getRequestQueue().addRequestFinishedListener(r -> finished.add(r));
        NewtripActivity screen = Robolectric.buildActivity(NewtripActivity.class).setup().get();
        at("setup");
        waitFor(() -> !finished.isEmpty());
        at("profile");
        ((EditText) screen.findViewById(R.id.editCustomerMobile)).setText(customer);
        screen.findViewById(R.id.goforridebut).performClick();
        at("click");
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(screen.isFinishing());
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    private Map<String, Object> lastRequest(String route) {
        synchronized (Server.state()) {
            List<Map<String, Object>> requests = Server.requests();
            for (int i = requests.size() - 1; i >= 0; i--) {
                Map<String, Object> r = requests.get(i);
                if ((r.get("host") + String.valueOf(r.get("path")) + r.get("params")).contains(route)) {
                    return (Map<String, Object>) r.get("params");
                }
            }
        }
        return null;
    }

    private AlertDialog dialogAfter(Runnable tap) throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        tap.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static long t0 = System.currentTimeMillis();
    static void at(String what) { System.out.println("AT " + what + " " + (System.currentTimeMillis() - t0)); }

    @Test
    public void streetRideIsBookedMeteredFromZeroSettledAndRated() throws Exception {
        logIn(1);
        previousTripRow();
        meterService();
        fix(28.6139, 77.2090);

        at("start"); org.robolectric.shadows.ShadowLog.stream = System.out;
        Intent intent = book(CUSTOMER);
        at("booked");
        String tripId = intent.getStringExtra("key_trip");
        Map<String, Object> booked = lastRequest("BookingRideApi");
        assertEquals(CUSTOMER, booked.get("mobile"));
        assertEquals("2", booked.get("city_id"));
        assertEquals("28.6139", booked.get("sLatitude"));
        assertEquals(110L, ((Number) Server.trip(tripId).get("trip_status")).longValue());

        final NewAllocatedTripActivity ride = Robolectric.buildActivity(NewAllocatedTripActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        at("ride");
        final Switch meter = (Switch) ride.findViewById(R.id.map_switch);
        assertFalse("the meter runs", meter.isChecked());
        android.location.Location l1 = fix(28.6139, 77.2090);
        at("fix1 " + l1.getTime() + " " + l1.getElapsedRealtimeNanos() + " " + text(ride, R.id.txtDistance));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        android.location.Location l2 = fix(28.6166, 77.2090);
        at("fix2 " + l2.getTime() + " " + l2.getElapsedRealtimeNanos() + " " + text(ride, R.id.txtDistance));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0.30 km", text(ride, R.id.txtDistance));
        assertEquals("00:00:12", text(ride, R.id.txtTravelTime));

        ((EditText) ride.findViewById(R.id.promo_code)).setText("RIDE50");
        AlertDialog accepted = dialogAfter(() -> ride.findViewById(R.id.btnApply).performClick());
        assertEquals("Promo code accepted: 50 off this ride.",
                Shadows.shadowOf(accepted).getMessage().toString());
        accepted.dismiss();

        ((EditText) ride.findViewById(R.id.fare_pkg3)).setText("250");
        AlertDialog stop = dialogAfter(meter::performClick);
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent settle = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(NewFareActivity.class.getName(), settle.getComponent().getClassName());

        NewFareActivity fare = Robolectric.buildActivity(NewFareActivity.class, settle).setup().get();
        waitFor(() -> Server.trip(tripId).get("_discount") != null && lastRequest("endRideTripApi") != null
                && text(fare, R.id.txtRemark).length() > 0);
        assertEquals("250", text(fare, R.id.fare_msg));
        assertEquals("Coupon discount: 50. Amount to collect: 200.\n", text(fare, R.id.txtRemark));
        assertEquals("RIDE50", lastRequest("endRideTripApi").get("code"));
        assertEquals("0.3", lastRequest("endRideTripApi").get("nGoogleDistance"));

        ((RatingBar) fare.findViewById(R.id.ratingBar2)).setRating(4);
        fare.onByCash(null);
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(SplashScreenActivity.class.getName(),
                Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        synchronized (Server.state()) {
            assertEquals(4.0, ((Number) Server.trip(tripId).get("_customer_rating")).doubleValue(), 0);
            assertEquals(CUSTOMER, Server.trip(tripId).get("_rated_customer"));
        }
    }
}
