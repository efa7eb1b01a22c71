/*
 * Robolectric tests that drive the driver app's booking lists, allocated-trip screen, meter and
 * fare screen against Server, a shared in-process trip store that the tests read and edit under
 * the Server.state() lock. Each test logs in, edits trip fields with put, opens a screen from an
 * intent built out of a server trip, and taps through dialogs and switches. Afterwards it asserts
 * the texts shown, the intents started and the fields the server recorded. The helpers chain in
 * order: meterService must run before a trip screen binds, openTrip closes the screen held in
 * shown before opening the next, and startMeter must come before stopMeter on the same screen.
 */
package com.valnovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.valnovik.activity.AllocatedUpcomingTrip;
import com.valnovik.activity.FareActivity;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.NewAllocatedTripActivity;
import com.valnovik.activity.SplashScreenActivity;
import com.valnovik.activity.TripAllocatedActivity;
import com.valnovik.component.provider.MainTable;
import com.valnovik.component.service.ActivityRecognitionIntentService;
import com.valnovik.component.service.LocationReportingService;
import com.valnovik.component.service.MeterService;
import com.valnovik.entity.TripEntity;
import com.valnovik.fragment.tabs.fragment.CompletedTripListFragment;
import com.valnovik.fragment.tabs.fragment.TripListFragment;
import com.valnovik.fragment.tabs.fragment.UpComingTripListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** My bookings, and an allocated trip run from pickup through the meter to fare and rating. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AllocatedTripTest.LegacyToast.class)
public class AllocatedTripTest extends AppTestCase {

    /** A text toast as on the app's target SDK 28: its view (styled by the trip screen) holds the text. */
    @Implements(Toast.class)
    public static class LegacyToast extends ShadowToast {
        /**
         * Building the toast through ShadowToast.makeText keeps it recorded, so getLatestToast and
         * getTextOfLatestToast still see it. The FrameLayout then gives it a view whose
         * android.R.id.message child carries the same text.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            FrameLayout view = new FrameLayout(context);
            view.addView(message);
            toast.setView(view);
            return toast;
        }
    }

    /** What the bound MeterService hands to the trip screen. */
    private void meterService() {
        // The service is created and bound once here. Registering its binder under the
        // MeterService component makes any later bindService for that component connect to this
        // same instance.
        Intent intent = new Intent(app, MeterService.class);
        IBinder binder = Robolectric.buildService(MeterService.class, intent).create().get().onBind(intent);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeterService.class), binder);
    }

    /**
     * Controller of the trip screen last opened by openTrip or built by hand; openTrip tears it
     * down before opening another, so only one trip screen is alive at a time.
     */
    private ActivityController<AllocatedUpcomingTrip> shown;

    /** A screen's intent carrying one of the server's trips, as the app passes it. */
    private Intent tripIntent(Class<? extends Activity> screen, String tripId) {
        String json;
        // The server trip is serialized inside the lock, so a concurrent change cannot alter it
        // mid-write. The JSON is then parsed into a TripEntity that is detached from the server
        // map.
        synchronized (Server.state()) {
            json = new Gson().toJson(Server.trip(tripId));
        }
        return new Intent(app, screen).putExtra("KEY_TRIP_ENTITY", (Parcelable) new Gson().fromJson(json, TripEntity.class));
    }

    /** The trip screen as MyActivity opens it for one of the server's trips, in place of the last one. */
    private AllocatedUpcomingTrip openTrip(String tripId) {
        // Pause, stop and destroy in lifecycle order, so the earlier screen releases what it held
        // before the next one starts.
        if (shown != null) {
            shown.pause().stop().destroy();
        }
        Intent intent = tripIntent(AllocatedUpcomingTrip.class, tripId);
        // setup runs create, start, postCreate, resume and visible; idling the main looper then
        // runs the work those callbacks posted.
        shown = Robolectric.buildActivity(AllocatedUpcomingTrip.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return shown.get();
    }

    /** The switch, its confirmation and yes: the server starts the trip and the meter runs. */
    private Switch startMeter(final AllocatedUpcomingTrip trip) throws Exception {
        // The first tap on the switch raises the start confirmation. Its positive button asks the
        // server to start the trip, and viewGoneView becoming visible marks the metering layout as
        // shown.
        Switch meter = (Switch) trip.findViewById(R.id.map_switch);
        dialogAfter(meter::performClick).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> trip.findViewById(R.id.viewGoneView).getVisibility() == View.VISIBLE);
        return meter;
    }

    private Intent stopMeter(Switch meter) throws Exception {
        // A second tap on the switch raises the stop confirmation. getNextStartedActivity removes
        // the intent it returns from the queue, so the next call to started or
        // getNextStartedActivity sees only later launches.
        dialogAfter(meter::performClick).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    /** What activity recognition reports to the service MeterService asked it to call. */
    private void detected(int activityType) {
        // The detection arrives as an int under "activity_type". handleIntent runs the service's
        // work on the test thread, and idling then delivers whatever it posted to the main looper.
        Intent result = new Intent(app, ActivityRecognitionIntentService.class).putExtra("activity_type", activityType);
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, result).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialogAfter(Runnable tap) throws Exception {
        // Remembering the latest dialog before the tap means a dialog left open by an earlier step
        // is never mistaken for the new one; only a different AlertDialog ends the wait.
        final Dialog before = ShadowDialog.getLatestDialog();
        tap.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Object trip(String tripId, String field) {
        synchronized (Server.state()) {
            return Server.trip(tripId).get(field);
        }
    }

    /** The origin and destination of every directions request, in order. */
    private static List<String> directions() {
        // Requests whose path ends in /directions/json are kept in arrival order, each as "origin
        // destination". For example, "28.63,77.219 28.6328,77.2197" is a route from the first
        // point to the second.
        List<String> found = new ArrayList<>();
        synchronized (Server.state()) {
            for (Map<String, Object> r : Server.requests()) {
                if (String.valueOf(r.get("path")).endsWith("/directions/json")) {
                    Map<?, ?> p = (Map<?, ?>) r.get("params");
                    found.add(p.get("origin") + " " + p.get("destination"));
                }
            }
        }
        return found;
    }

    private static void put(String tripId, String field, Object value) {
        synchronized (Server.state()) {
            Server.trip(tripId).put(field, value);
        }
    }

    private static long status(String tripId) {
        // The map may hold any Number type, so the value is widened to long for comparison with
        // the test's long literals.
        return ((Number) trip(tripId, "trip_status")).longValue();
    }

    private Activity started(Class<? extends Activity> screen) throws Exception {
        // The launch is checked against the expected class before the intent is consumed and
        // turned into a fully set-up screen. A wrong screen fails here, not later.
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static <T extends ListFragment> T tab(Fragment bookings, Class<T> type) {
        // Searches only the bookings fragment's direct children; an AssertionError names the tab
        // when none of the requested type is attached.
        for (Fragment f : bookings.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static void tap(ListFragment list, int position) {
        // performItemClick needs a row view, so one is built from the adapter with no view to
        // recycle. The position doubles as the row id.
        ListView view = list.getListView();
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    private static TripEntity row(ListFragment list, int position) {
        return (TripEntity) list.getListAdapter().getItem(position);
    }

    /** The fare screen as AllocatedUpcomingTrip opens it once the meter stopped. */
    private FareActivity fareFor(String tripId, String toll) {
        // Extras as the trip screen sends them once the meter has stopped. key_travel_time is in
        // milliseconds (600000 ms is 10 min), key_dis is 4.0 km and key_waiting_time is 5. A null
        // toll is passed through unchanged.
        Intent intent = new Intent(app, FareActivity.class);
        intent.putExtra("key_trip", tripId);
        intent.putExtra("key_pkg_id", 1);
        intent.putExtra("key_travel_time", 600000L);
        intent.putExtra("key_waiting_time", 5L);
        intent.putExtra("key_dis", 4.0);
        intent.putExtra("key_is_ac", 0);
        intent.putExtra("key_customer_mobile", "9000000010");
        intent.putExtra("key_vehicle_type", 3);
        intent.putExtra("key_city_id", 2);
        intent.putExtra("key_pkg_cat_id", "1");
        intent.putExtra("key_fare_terms", "₹50 base + ₹12/km");
        intent.putExtra("key_fare_est", "");
        intent.putExtra("key_toll_charges", toll);
        intent.putExtra("key_lat", "28.6328");
        intent.putExtra("key_long", "77.2197");
        return Robolectric.buildActivity(FareActivity.class, intent).setup().get();
    }

    @Test
    public void bookingsListTheDriversTripsAndATapOpensTheirScreen() throws Exception {
        logIn(1);
        // With this call mode, trip 1011 opens NewAllocatedTripActivity while every other upcoming
        // trip opens AllocatedUpcomingTrip, as the loop below checks.
        put("1011", "sCallMode", "ANDROID_RIDE");
        MyActivity main = Robolectric.buildActivity(MyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView drawer = main.getNavigationDrawerFragment().getDrawerListView();
        // Drawer position 2 shows the bookings fragment with three tabs inside it. The wait
        // expects 2 upcoming, 1 other and 6 completed trips for this login.
        drawer.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        final Fragment bookings = main.getMyMapFragment().getChildFragmentManager().findFragmentById(R.id.content);
        final UpComingTripListFragment upcoming = tab(bookings, UpComingTripListFragment.class);
        final TripListFragment other = tab(bookings, TripListFragment.class);
        final CompletedTripListFragment completed = tab(bookings, CompletedTripListFragment.class);
        waitFor(() -> upcoming.getListAdapter().getCount() == 2 && other.getListAdapter().getCount() == 1
                && completed.getListAdapter().getCount() == 6);
        assertEquals("1030", row(other, 0).getTripID());

        // Each tap pushes one started intent, consumed here right away. The parcelled entity must
        // carry the tapped row's trip id.
        for (int i = 0; i < 2; i++) {
            tap(upcoming, i);
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            boolean ride = row(upcoming, i).getTripID().equals("1011");
            assertEquals((ride ? NewAllocatedTripActivity.class : AllocatedUpcomingTrip.class).getName(),
                    next.getComponent().getClassName());
            assertEquals(row(upcoming, i).getTripID(), ((TripEntity) next.getParcelableExtra("KEY_TRIP_ENTITY")).getTripID());
        }

        // Only the row holding trip 1020 is tapped, wherever it sits among the six completed
        // trips.
        for (int i = 0; i < 6; i++) {
            if (row(completed, i).getTripID().equals("1020")) {
                tap(completed, i);
            }
        }
        TripAllocatedActivity done = (TripAllocatedActivity) started(TripAllocatedActivity.class);
        ShadowLooper.idleMainLooper();
        assertEquals("₹ " + trip("1020", "fare"), text(done, R.id.revenue));
        assertEquals("Completed", text(done, R.id.txtStatus));
        // The map is fitted to the pickup (28.6448,77.2167) and the destination (28.5494,77.2001).
        LatLng centre = ((SupportMapFragment) done.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMap().getCameraPosition().target;
        // The centre is the midpoint of the two points: (77.2167 + 77.2001) / 2 = 77.2084 and
        // (28.6448 + 28.5494) / 2 = 28.5971. Latitude gets a looser tolerance than longitude.
        assertEquals(77.2084, centre.longitude, 0.0001);
        assertEquals(28.5971, centre.latitude, 0.001);
    }

    @Test
    public void theEarliestBookingIsAllocatedAnEmptyReloadEmptiesTheListAndItComesBack() throws Exception {
        logIn(1);
        // Swapping the pickup date and time of 1010 and 1011 checks that the allocated trip is the
        // earliest pickup, not the first trip in the server's list.
        Object date = trip("1010", "pickupdate"), time = trip("1010", "pickuptime");
        put("1010", "pickupdate", trip("1011", "pickupdate")); // 1011 is now picked up first,
        put("1010", "pickuptime", trip("1011", "pickuptime")); // though the server lists 1010 first
        put("1011", "pickupdate", date);
        put("1011", "pickuptime", time);
        MyActivity main = Robolectric.buildActivity(MyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView drawer = main.getNavigationDrawerFragment().getDrawerListView();
        drawer.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        final Fragment bookings = main.getMyMapFragment().getChildFragmentManager().findFragmentById(R.id.content);
        final UpComingTripListFragment upcoming = tab(bookings, UpComingTripListFragment.class);
        waitFor(() -> upcoming.getListAdapter().getCount() == 2);
        assertEquals("1011", prefs.getAllocatedTripID());

        // Once both upcoming trips carry status 120, the reload finds none to list and the
        // upcoming tab empties.
        put("1010", "trip_status", 120L);
        put("1011", "trip_status", 120L);
        drawer.performItemClick(null, 2, 2); // the same entry again reloads the bookings
        waitFor(() -> upcoming.getListView().getCount() == 0);

        // Switching to drawer position 1 and pressing back returns to the bookings; the upcoming
        // tab must be shown again.
        drawer.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(upcoming.getView().isShown());
    }

    @Test
    public void allocatedTripRunsFromPickupThroughTheMeterToTheFare() throws Exception {
        logIn(2);
        meterService();
        final AllocatedUpcomingTrip trip = openTrip("1010");
        // Calling the customer only opens the dialer with the customer's number; nothing is
        // dialled.
        trip.onCallPhone(null);
        Intent dial = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000000010", dial.getDataString());
        fix(28.6300, 77.2190);
        // The first position leads to one directions request, from that position to
        // 28.6328,77.2197.
        waitFor(() -> directions().size() == 1);
        assertEquals("28.63,77.219 28.6328,77.2197", directions().get(0));
        // Notifying the customer makes the server store status 100 and the position where the
        // driver stood. Only after that does the meter switch appear.
        trip.findViewById(R.id.notifyCustomerButton).performClick();
        waitFor(() -> trip.findViewById(R.id.map_switch).getVisibility() == View.VISIBLE);
        assertEquals(100L, status("1010"));
        assertEquals("28.63,77.219", trip("1010", "_reached_latlng"));

        Switch meter = startMeter(trip);
        // After the start the server holds status 110 and the start position, and a second route
        // is requested from the same point to 28.6506,77.2303.
        assertEquals(110L, status("1010"));
        assertEquals("28.63,77.219", trip("1010", "_start_latlng"));
        assertEquals("28.63,77.219 28.6506,77.2303", directions().get(1));
        // The first position after the start adds no distance. Each later step of 0.0003 degrees
        // of latitude is about 33.4 m, so two steps make about 66.7 m, shown as 0.07 km. Looper
        // idling of 5 + 5 + 2 s gives 12 s of travel time. The sleeps add over a second of real
        // time between positions, apart from looper time.
        fix(28.6328, 77.2197);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Thread.sleep(1050);
        fix(28.6331, 77.2197);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Thread.sleep(1050);
        fix(28.6334, 77.2197);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0.07 km", text(trip, R.id.txtDistance));
        assertEquals("00:00:12", text(trip, R.id.txtTravelTime));
        // STILL starts waiting and IN_VEHICLE ends it 3 s later, so waiting shows 3 s. Travel time
        // keeps running through it, from 12 to 18 s.
        detected(DetectedActivity.STILL);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        detected(DetectedActivity.IN_VEHICLE);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("00:00:03", text(trip, R.id.txtWaitingTime));
        assertEquals("00:00:18", text(trip, R.id.txtTravelTime));

        // Each good fix goes to LocationReportingService: the meter row and the server get it.
        int reports = 0;
        // Draining every queued service start and running only the reporting ones counts exactly
        // the two positions that moved the meter.
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(LocationReportingService.class.getName())) {
                Robolectric.buildIntentService(LocationReportingService.class, i).create().handleIntent();
                reports++;
            }
        }
        assertEquals(2, reports);
        // Row 777 of MainTable holds the running meter for the trip, with its distance in metres.
        try (Cursor row = app.getContentResolver().query(MainTable.CONTENT_URI, null, "_id=?", new String[]{"777"}, null)) {
            row.moveToFirst();
            assertEquals("1010", row.getString(row.getColumnIndex("trip_id")));
            assertEquals(66.7, row.getDouble(row.getColumnIndex("distance")), 0.1);
        }
        // The server's route holds the two counted positions in order, each at six decimals.
        assertEquals("[28.633100,77.219700, 28.633400,77.219700]", String.valueOf(trip("1010", "_route")));
        List<Map<String, Object>> sent = Server.list("locations");
        assertEquals(66.7, Double.parseDouble((String) sent.get(sent.size() - 1).get("dis")), 0.1); // metres, not the fix's accuracy

        trip.findViewById(R.id.addMore).performClick();
        ShadowLooper.idleMainLooper();
        Dialog more = ((DialogFragment) trip.getSupportFragmentManager().findFragmentByTag("MORE_DIALOG_FRAGMENT")).getDialog();
        ((EditText) more.findViewById(R.id.tollCharges)).setText("50");
        ((EditText) more.findViewById(R.id.waitingTime)).setText("5");
        more.findViewById(R.id.btnSubmit).performClick();
        ((EditText) trip.findViewById(R.id.distance_pkg3)).setText("3.5");
        Intent fare = stopMeter(meter);
        assertEquals(FareActivity.class.getName(), fare.getComponent().getClassName());
        assertEquals("1010", fare.getStringExtra("key_trip"));
        // Travel time travels in milliseconds; 18000 / 1000 gives the 18 s shown on the screen.
        assertEquals(18L, fare.getLongExtra("key_travel_time", 0) / 1000);
        assertEquals(5L, fare.getLongExtra("key_waiting_time", 0));
        assertEquals(3.5, fare.getDoubleExtra("key_dis", 0), 0);
        assertEquals("50", fare.getStringExtra("key_toll_charges"));
        assertNull(fare.getStringExtra("key_parking_charges"));
        // The stopped meter lets go of activity recognition: no detection reaches it any more.
        ShadowLooper.idleMainLooper();
        assertFalse(Shadows.shadowOf(app).hasReceiverForIntent(new Intent(MeterService.ACTION_UPDATE).addCategory(MeterService.CATEGORY_UPDATE)));
    }

    @Test
    public void cancelOnTheTripScreenCancelsTheTripAndClosesIt() throws Exception {
        logIn(2);
        meterService();
        AllocatedUpcomingTrip trip = openTrip("1011");
        // The cancel confirmation's positive button makes the server store status 130 and the
        // cancel flag, and the app returns to its splash screen.
        AlertDialog confirm = dialogAfter(trip.findViewById(R.id.cancelTrip)::performClick);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(SplashScreenActivity.class);
        assertEquals(130L, status("1011"));
        assertEquals("CBD", trip("1011", "_cancel_flag"));
    }

    @Test
    public void fareIsShownWithItsTermsAndTheRatingEndsTheTrip() throws Exception {
        logIn(2);
        final FareActivity fare = fareFor("1010", "50");
        waitFor(() -> text(fare, R.id.fare_msg).length() > 0);
        // 50 base + 12 x 4 km + 1 x 10 min + 2 x 5 min waiting, and the toll on top
        assertEquals("₹168.0", text(fare, R.id.fare_msg));
        // The remark shows the fare before the toll, 168 - 50 = 118, and the toll separately. The
        // server records the toll and status 120.
        assertEquals("Fare Amount: ₹ 118.0; Toll Charges: ₹ 50;\nPlease collect fare from customer as Cash",
                text(fare, R.id.txtRemark));
        assertEquals(50.0, ((Number) trip("1010", "_toll")).doubleValue(), 0);
        assertEquals(120L, status("1010"));

        // The help button shows the fare terms from key_fare_terms as a dialog message, unchanged.
        AlertDialog terms = dialogAfter(fare.findViewById(R.id.fare_help)::performClick);
        assertEquals("₹50 base + ₹12/km", Shadows.shadowOf(terms).getMessage().toString());
        terms.dismiss();

        ((RatingBar) fare.findViewById(R.id.ratingBar2)).setRating(4);
        // Submitting the rating sends it with the customer's mobile to the server, returns to the
        // splash screen and clears the stored allocated trip id.
        fare.onSubmit(null);
        started(SplashScreenActivity.class);
        assertEquals(4.0, ((Number) trip("1010", "_customer_rating")).doubleValue(), 0);
        assertEquals("9000000010", trip("1010", "_rated_customer"));
        assertEquals("", prefs.getAllocatedTripID());
    }

    @Test
    public void stopRefusesAnEmptyOrTooLargeDistanceAndAnEmptyFare() throws Exception {
        logIn(2);
        meterService();
        // Both trips start at status 100 so the start switch is offered on each screen.
        put("1010", "trip_status", 100L);
        put("1011", "trip_status", 100L);
        put("1011", "iSourceCityId", 1L);
        AllocatedUpcomingTrip trip = openTrip("1010");
        Switch meter = startMeter(trip);
        EditText distance = (EditText) trip.findViewById(R.id.distance_pkg3);
        // With the distance empty, stopping is refused with a toast. A lone "." is refused the
        // same way.
        meter.performClick();
        assertEquals("Please enter distance", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        distance.setText(".");
        meter.performClick();
        assertEquals("Please enter distance", ShadowToast.getTextOfLatestToast());
        // 5000.5 exceeds the 5000 limit. After each refusal the switch stays unchecked, the state
        // it takes once the meter runs, and no allocation dialog appears.
        distance.setText("5000.5");
        meter.performClick();
        assertEquals("Please enter correct value. You Can not enter value more than 5000.", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertFalse("the meter still runs", meter.isChecked());
        assertNull(trip.getFragmentManager().findFragmentByTag("trip_allocation_dialog"));

        // City 1 and a listed package: the driver types the fare, which may not be empty.
        trip = openTrip("1011");
        meter = startMeter(trip);
        assertEquals(View.GONE, trip.findViewById(R.id.distance_pkg3).getVisibility());
        meter.performClick();
        assertEquals("Please enter Fare", ShadowToast.getTextOfLatestToast());
        ((EditText) trip.findViewById(R.id.fare_pkg3)).setText("380");
        assertEquals("380", stopMeter(meter).getStringExtra("key_fare_est"));
    }

    @Test
    public void refusalsOfTheServerLeaveTheTripWhereItWas() throws Exception {
        logIn(2);
        meterService();
        // Setting _driver to another mobile makes the server refuse each request; the trips keep
        // statuses 30 and 100.
        put("1010", "_driver", "9000000099");
        put("1011", "_driver", "9000000099");
        put("1011", "trip_status", 100L);
        final AllocatedUpcomingTrip reach = openTrip("1010");
        reach.findViewById(R.id.notifyCustomerButton).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Something went wrong.Please Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reach.findViewById(R.id.map_switch).getVisibility());
        assertEquals(30L, status("1010"));

        final AllocatedUpcomingTrip start = openTrip("1011");
        // A refused start shows the error toast, puts the switch back checked and leaves the
        // metering layout hidden.
        Switch meter = (Switch) start.findViewById(R.id.map_switch);
        dialogAfter(meter::performClick).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.txt_error_cant_start_trip).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("the switch is back at start", meter.isChecked());
        assertEquals(View.GONE, start.findViewById(R.id.viewGoneView).getVisibility());
        assertEquals(100L, status("1011"));
    }

    @Test
    public void aStartedTripReopenedResumesItsMeterAndABurmeseSpeakingDriversCountsToo() throws Exception {
        logIn(2);
        // Setting the locale preference to "my" makes the screen format its numbers in Burmese
        // digits.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_locale), "my").commit();
        meterService();
        put("1010", "trip_status", 110L);
        // Seeding row 777 with 1500 m, 600000 ms of travel and 60000 ms of waiting lets the
        // reopened trip resume from those values rather than zero.
        ContentValues saved = new ContentValues();
        saved.put("trip_id", "1010");
        saved.put("distance", "1500");
        saved.put("travel_time", 600000L);
        saved.put("waiting_time", 60000L);
        app.getContentResolver().update(MainTable.CONTENT_URI, saved, "_id=?", new String[]{"777"});
        final AllocatedUpcomingTrip trip = openTrip("1010");
        waitFor(() -> trip.findViewById(R.id.viewGoneView).getVisibility() == View.VISIBLE);
        // As before, the first position after opening adds nothing; the single 0.0003-degree step
        // adds 0.03 km, and 2 + 1 s of idling add 3 s.
        fix(28.6328, 77.2197);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(1050);
        fix(28.6331, 77.2197);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // 1.50 + 0.03 km and 10:00 + 3 s, shown in Burmese digits
        assertEquals("၁.၅၃ km", text(trip, R.id.txtDistance));
        assertEquals("၀၀:၁၀:၀၃", text(trip, R.id.txtTravelTime));
        Intent report;
        // Earlier service starts are skipped until the first location report, which puts exactly
        // one point on the route.
        do {
            report = Shadows.shadowOf(app).getNextStartedService();
        } while (!report.getComponent().getClassName().equals(LocationReportingService.class.getName()));
        Robolectric.buildIntentService(LocationReportingService.class, report).create().handleIntent();
        assertEquals("[28.633100,77.219700]", String.valueOf(trip("1010", "_route")));
    }

    @Test
    public void aTripMissingAPointStillOpensAndLeadsToItsPickup() throws Exception {
        logIn(2);
        meterService();
        // An empty pickup point must not stop the completed-trip screen from opening and showing
        // its status.
        put("1020", "pickuplatlng", "");
        Intent intent = tripIntent(TripAllocatedActivity.class, "1020");
        TripAllocatedActivity done = Robolectric.buildActivity(TripAllocatedActivity.class, intent).setup().get();
        assertEquals("Completed", text(done, R.id.txtStatus));

        // With the destination empty, the directions link runs from the current position to
        // 28.6328,77.2197, both written to six decimals.
        put("1010", "destLatLong", "");
        AllocatedUpcomingTrip trip = openTrip("1010");
        fix(28.6300, 77.2190);
        waitFor(() -> directions().size() == 1);
        trip.showDirection(null);
        assertEquals("http://maps.google.com/maps?saddr=28.630000,77.219000&daddr=28.632800,77.219700",
                Shadows.shadowOf(app).getNextStartedActivity().getDataString());

        // For trip 1003 with no pickup point, the fare intent carries "0.0" as key_lat.
        put("1003", "pickuplatlng", "");
        put("1003", "_driver", MOBILE);
        put("1003", "trip_status", 100L);
        Intent fare = stopMeter(startMeter(openTrip("1003")));
        assertEquals("0.0", fare.getStringExtra("key_lat"));
    }

    @Test
    public void aStartedTripKeepsGoingWhenItsMeterIsBackBeforeItsMapAndWhenTurned() throws Exception {
        logIn(2);
        meterService();
        put("1010", "trip_status", 110L);
        // Only create and start run first. Idling then connects the meter service before
        // postCreate and resume, so the meter comes back before the map.
        shown = Robolectric.buildActivity(AllocatedUpcomingTrip.class, tripIntent(AllocatedUpcomingTrip.class, "1010")).create().start();
        ShadowLooper.idleMainLooper(); // the meter service connects before the screen resumes
        shown.postCreate(null).resume().visible();
        waitFor(() -> shown.get().findViewById(R.id.viewGoneView).getVisibility() == View.VISIBLE);

        // After recreating the screen, exactly one MapFragment is attached and the metering layout
        // is still visible.
        shown.recreate();
        ShadowLooper.idleMainLooper();
        int maps = 0;
        for (android.app.Fragment f : shown.get().getFragmentManager().getFragments()) {
            maps += f instanceof MapFragment ? 1 : 0;
        }
        assertEquals(1, maps);
        assertEquals(View.VISIBLE, shown.get().findViewById(R.id.viewGoneView).getVisibility());
    }

    @Test
    public void aMeteredFareIsTheServersAndARefusedOneShowsWhy() throws Exception {
        logIn(2);
        meterService();
        put("1003", "_driver", MOBILE);
        put("1003", "trip_status", 100L);
        AllocatedUpcomingTrip trip = openTrip("1003");
        Switch meter = startMeter(trip);
        // Trip 1003 hides both the distance and fare fields, so the fare screen shows the server's
        // fare with ".0" added, after the server moves the trip to status 120.
        assertEquals(View.GONE, trip.findViewById(R.id.distance_pkg3).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.fare_pkg3).getVisibility());
        final Activity fare = Robolectric.buildActivity(FareActivity.class, stopMeter(meter)).setup().get();
        waitFor(() -> status("1003") == 120L && text(fare, R.id.fare_msg).length() > 0);
        assertEquals(trip("1003", "fare") + ".0", text(fare, R.id.fare_msg));
        assertEquals(View.VISIBLE, fare.findViewById(R.id.fare_msg).getVisibility());

        // Trip 1001 is refused with the error form and its message, and the server keeps its
        // status at 10.
        final FareActivity refused = fareFor("1001", null);
        waitFor(() -> refused.findViewById(R.id.error_form).getVisibility() == View.VISIBLE);
        assertEquals("This trip is not allocated to you.", text(refused, R.id.error_msg));
        assertEquals(10L, status("1001"));
    }
}
