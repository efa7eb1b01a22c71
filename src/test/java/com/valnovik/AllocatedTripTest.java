package com.valnovik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valnovik.activity.AllocatedUpcomingTrip;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.TripAllocatedActivity;
import com.valnovik.component.provider.MainTable;
import com.valnovik.component.service.LocationReportingService;
import com.valnovik.component.service.MeterService;
import com.valnovik.entity.TripEntity;
import com.valnovik.fragment.MyBookingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 11: my bookings, and an allocated trip run from pickup to fare and rating. */
@RunWith(RobolectricTestRunner.class)
public class AllocatedTripTest extends AppTestCase {

    /** What the bound MeterService hands to the trip screen. */
    private void meterService() {
        Intent intent = new Intent(app, MeterService.class);
        IBinder binder = Robolectric.buildService(MeterService.class, intent).create().get().onBind(intent);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeterService.class), binder);
    }

    private Intent tripIntent(String tripId) {
        String json;
        synchronized (Server.state()) {
            json = new Gson().toJson(Server.trip(tripId));
        }
        Intent intent = new Intent(app, AllocatedUpcomingTrip.class);
        intent.putExtra("KEY_TRIP_ENTITY", (android.os.Parcelable) new Gson().fromJson(json, TripEntity.class));
        return intent;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AlertDialog dialogAfter(Runnable tap) throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        tap.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Object status(String tripId) {
        synchronized (Server.state()) {
            return ((Number) Server.trip(tripId).get("trip_status")).longValue();
        }
    }

    @Test
    public void tripRunsWithTheMeter() throws Exception {
        logIn(2);
        meterService();
        fix(28.6300, 77.2190);
        final AllocatedUpcomingTrip trip = Robolectric.buildActivity(AllocatedUpcomingTrip.class, tripIntent("1010")).setup().get();
        ShadowLooper.idleMainLooper();
        trip.findViewById(R.id.notifyCustomerButton).performClick();
        waitFor(() -> trip.findViewById(R.id.map_switch).getVisibility() == View.VISIBLE);
        assertEquals(100L, status("1010"));
        final Switch meter = (Switch) trip.findViewById(R.id.map_switch);
        AlertDialog start = dialogAfter(meter::performClick);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> trip.findViewById(R.id.viewGoneView).getVisibility() == View.VISIBLE);
        assertEquals(110L, status("1010"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        fix(28.6328, 77.2197);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Thread.sleep(1050);
        fix(28.6331, 77.2197);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Thread.sleep(1050);
        fix(28.6334, 77.2197);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0.07 km", text(trip, R.id.txtDistance));
        assertEquals("00:00:14", text(trip, R.id.txtTravelTime));
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(LocationReportingService.class.getName())) {
                Robolectric.buildIntentService(LocationReportingService.class, i).create().handleIntent();
            }
        }
        android.database.Cursor row = app.getContentResolver().query(MainTable.CONTENT_URI, null, "_id=?", new String[]{"777"}, null);
        row.moveToFirst();
        System.out.println("row " + android.database.DatabaseUtils.dumpCurrentRowToString(row));
        synchronized (Server.state()) {
            System.out.println("route " + Server.trip("1010").get("_route") + " " + Server.list("locations"));
        }
        trip.findViewById(R.id.addMore).performClick();
        ShadowLooper.idleMainLooper();
        Dialog more = ((android.support.v4.app.DialogFragment) trip.getSupportFragmentManager().findFragmentByTag("MORE_DIALOG_FRAGMENT")).getDialog();
        ((EditText) more.findViewById(R.id.tollCharges)).setText("50");
        ((EditText) more.findViewById(R.id.parkingCharges)).setText("20");
        ((EditText) more.findViewById(R.id.waitingTime)).setText("5");
        more.findViewById(R.id.btnSubmit).performClick();
        ((EditText) trip.findViewById(R.id.distance_pkg3)).setText("3.5");
        AlertDialog stop = dialogAfter(meter::performClick);
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent fare = Shadows.shadowOf(app).getNextStartedActivity();
        System.out.println("fare " + fare + " " + fare.getExtras());
    }
}
