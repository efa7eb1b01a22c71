/*
 * Tests going on and off duty, the trips offered on the map and in the list, the trip details with
 * their fare, voice clip and acceptance, and the push messages the app turns into notifications.
 * They run against the Server seed, with GPS fixes reported near or away from its trips. calls,
 * last and served read the params of the requests the server saw, matched by the end of their
 * path. offer builds a trip the way the app parses one. push and the service controllers run by
 * hand what the app only starts, because Robolectric records started services without running
 * them. Tests that need a reply to come late, such as leaveBeforeTheDutyReply, hold the server's
 * state lock while the screen is changed or closed.
 */
package com.valnovik;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.valnovik.activity.Activity_TripDetails;
import com.valnovik.activity.GcmTripDetailActivity;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.SplashScreenActivity;
import com.valnovik.component.service.AllocateTripService;
import com.valnovik.component.service.GcmIntentService;
import com.valnovik.entity.MapTripEntity;
import com.valnovik.entity.TripEntity;
import com.valnovik.fragment.DutyFragment;
import com.valnovik.fragment.GetTripFragment;
import com.valnovik.fragment.RawMapFragment;
import com.valnovik.utils.Constant;
import com.valnovik.utils.MyVolleySingleton;
import com.valnovik.utils.VoiceDownloadTask;
import com.zalneren.messages.MessageTable;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Duty on and off, the trips on the map and in the list, their details and acceptance, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class DutyAndTripsTest extends AppTestCase {

    // The seed's city centre, Delhi: trips 1001, 1002 (the driver's type) and 1003 (his lower priority type) are near.
    private static final double LAT = 28.6139, LNG = 77.209;

    /**
     * Counts the requests whose path ends with the given text.
     */
    private static int served(String path) {
        return calls(path).size();
    }

    /** The params of every request served to a path ending so, oldest first. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> calls(String path) {
        // The path has to end with the given text, so "triprequest.php" matches whatever prefix
        // the app sends it under.
        List<Map<String, Object>> found = new ArrayList<>();
        // The server appends requests from its own thread, so the list is read under its lock.
        synchronized (Server.state()) {
            for (Map<String, Object> r : Server.requests()) {
                if (String.valueOf(r.get("path")).endsWith(path)) {
                    found.add((Map<String, Object>) r.get("params"));
                }
            }
        }
        return found;
    }

    /**
     * Returns the newest params. ArrayList.get throws IndexOutOfBoundsException when no request to
     * that path has been served.
     */
    private static Map<String, Object> last(String path) {
        List<Map<String, Object>> all = calls(path);
        return all.get(all.size() - 1);
    }

    /**
     * The server keeps these statuses as Long values, which is why the tests compare them with 1L
     * and 0L.
     */
    private static void onDutyOnServer() {
        synchronized (Server.state()) {
            Server.driver().put("meterStatus", 1L);
            Server.driver().put("onlineStatus", 1L);
        }
    }

    /**
     * Formats the trip ids as a List's string, for example "[1001, 1002, 1003]", so an order can
     * be checked with a single equals.
     */
    private static String ids(List<? extends TripEntity> trips) {
        List<String> ids = new ArrayList<>();
        for (TripEntity t : trips) {
            ids.add(t.getTripID());
        }
        return ids.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static MyActivity launchMain() {
        // setup takes the activity through create, start and resume. The single idle runs the
        // fragment work that this posted.
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static RawMapFragment rawMap(MyActivity a) {
        // The map fragment is looked up by its tag, so it is found even while the trip list fills
        // R.id.content.
        return (RawMapFragment) a.getMyMapFragment().getChildFragmentManager().findFragmentByTag("raw_map");
    }

    private static Object content(MyActivity a) {
        // Returns null while no fragment is attached at R.id.content.
        return a.getMyMapFragment().getChildFragmentManager().findFragmentById(R.id.content);
    }

    /** An offered trip as the map and the list read it: the server's trip through Gson. */
    private static MapTripEntity offer(String tripId) {
        // The server's trip map is written to JSON and read back into a MapTripEntity, as the app
        // parses a reply. The lock keeps the server thread from changing the trip halfway through.
        synchronized (Server.state()) {
            return new Gson().fromJson(new Gson().toJson(Server.trip(tripId)), MapTripEntity.class);
        }
    }

    /** GCM's RECEIVE broadcast with these extras, then the service GcmBroadcastReceiver started. */
    private void push(String... extras) {
        // The category must match the app's package for its GCM receiver to accept the broadcast.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.valnovik");
        // The extras come as key and value pairs, so an odd count makes the last key read past the
        // end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        // Delivers the broadcast, and the receiver records the start of GcmIntentService.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on this thread, so any notification or stored
        // message exists when push returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    private static Intent opens(PendingIntent pendingIntent) {
        // A PendingIntent may carry a stack of intents. The last one is the screen that appears.
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /** Runs the step, then leaves the main screen at once and waits for the duty reply to reach the app. */
    private static void leaveBeforeTheDutyReply(ActivityController<MyActivity> main, Runnable step) throws Exception {
        final List<Object> answered = new CopyOnWriteArrayList<>();
        // Only the duty request's finish matters here. Its arrival shows that the reply reached
        // the app after the screen was gone.
        RequestQueue.RequestFinishedListener<Object> duty = r -> {
            if (r.getUrl().endsWith("updatedriverstatus.php")) answered.add(r);
        };
        RequestQueue queue = MyVolleySingleton.getInstance(main.get()).getRequestQueue();
        queue.addRequestFinishedListener(duty);
        synchronized (Server.state()) { // the server answers only once the screen is gone
            step.run();
            // The screen is destroyed while the lock is still held, so the duty reply can only
            // arrive once the screen is gone.
            main.pause().stop().destroy();
        }
        waitFor(() -> !answered.isEmpty());
        // Removed so the listener does not stay on the shared queue after the test.
        queue.removeRequestFinishedListener(duty);
    }

    private static void clickYes() {
        // The dialog is posted, so it needs an idle before it can be found.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as finishing the screen or starting the service.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDutySwitchPutsTheDriverOnDutyAndTheMapSwitchTakesHimOff() throws Exception {
        logIn(0);
        fix(LAT, LNG);
        MyActivity a = launchMain();
        assertTrue(content(a) instanceof DutyFragment);

        // The duty switch on DutyFragment sends updatedriverstatus.php with meterStatus "1".
        a.findViewById(R.id.switch1).performClick();
        waitFor(() -> prefs.isDriverOnline());
        assertEquals("1", last("updatedriverstatus.php").get("meterStatus"));
        assertEquals(1L, Server.driver().get("onlineStatus"));
        assertEquals("You are on duty now.", ShadowToast.getTextOfLatestToast());
        // The swap to the map is posted after the reply, so it needs one more idle.
        ShadowLooper.idleMainLooper();
        assertTrue(content(a) instanceof RawMapFragment);

        // While on duty, the action bar carries its own switch, checked. Clicking it sends the
        // off-duty request.
        CompoundButton off = (CompoundButton) a.findViewById(R.id.switchForActionBar);
        assertTrue(off.isChecked());
        off.performClick();
        waitFor(() -> !prefs.isDriverOnline());
        assertEquals("0", last("updatedriverstatus.php").get("meterStatus"));
        assertEquals(0L, Server.driver().get("onlineStatus"));
        ShadowLooper.idleMainLooper();
        assertTrue(content(a) instanceof DutyFragment);
    }

    @Test
    public void leavingBeforeTheOffDutyReplyKeepsTheAppAlive() throws Exception {
        logIn(1);
        onDutyOnServer();
        fix(LAT, LNG);
        ActivityController<MyActivity> main = Robolectric.buildActivity(MyActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // The off-duty click is made and the screen destroyed before the reply arrives. The test
        // passes only if that late reply is handled without failing.
        leaveBeforeTheDutyReply(main, () -> main.get().findViewById(R.id.switchForActionBar).performClick());
        assertEquals(0L, Server.driver().get("onlineStatus"));
    }

    @Test
    public void aRefusedDutyShowsTheServerReasonWithItsLinkAndLeavesTheDriverOff() throws Exception {
        logIn(0);
        fix(LAT, LNG);
        synchronized (Server.state()) {
            // A blocked driver makes the server refuse the duty request and send a reason.
            Server.driver().put("blocked", "1");
        }
        MyActivity a = launchMain();
        CompoundButton duty = (CompoundButton) a.findViewById(R.id.switch1);
        duty.performClick();
        // The progress dialog is the latest until the reply replaces it with the reason dialog.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The reason is the first child of the dialog's custom view.
        TextView reason = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("Your account is blocked. To know why here", reason.getText().toString());
        // The reason carries a link span that opens the driver portal.
        URLSpan[] links = ((Spanned) reason.getText()).getSpans(0, reason.length(), URLSpan.class);
        assertEquals("https://www.driverportal.example/driver", links[0].getURL());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After OK the switch keeps the state the click gave it, while the stored status, the
        // server and the screen all stay off duty.
        assertTrue(duty.isChecked());
        assertFalse(prefs.isDriverOnline());
        assertEquals(0L, Server.driver().get("onlineStatus"));
        assertTrue(content(a) instanceof DutyFragment);
    }

    @Test
    public void cancellingTheEnableGpsDialogTakesTheDriverOffDuty() throws Exception {
        logIn(1);
        onDutyOnServer();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS and network both disabled, a screen opened on duty asks for location at once
        // through enableGpsDialog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MyActivity a = launchMain();

        DialogFragment gps = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("enableGpsDialog");
        ((AlertDialog) gps.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling closes the main screen and sends the off-duty request, which the server
        // answers afterwards.
        assertTrue(a.isFinishing());
        waitFor(() -> !prefs.isDriverOnline());
        assertEquals("0", last("updatedriverstatus.php").get("meterStatus"));
        assertEquals(0L, Server.driver().get("onlineStatus"));
    }

    @Test
    public void aRefusalOfTheEnableGpsCancelAfterTheScreenClosedIsNotShown() throws Exception {
        logIn(1);
        // This number is not registered, so the server refuses the off-duty request.
        prefs.saveDriverMobileNumber("9000000001"); // not registered: the server refuses
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<MyActivity> main = Robolectric.buildActivity(MyActivity.class).setup();
        ShadowLooper.idleMainLooper();
        DialogFragment gps = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("enableGpsDialog");
        // The screen is destroyed before the refusal comes back.
        leaveBeforeTheDutyReply(main, () -> {
            ((AlertDialog) gps.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        });
        // The refusal leaves the stored duty status as it was, and the test passes only if it is
        // handled without a screen to show it on.
        assertTrue(prefs.isDriverOnline());
    }

    @Test
    public void afterGoingOnDutyCancellingTheEnableGpsDialogStillTakesTheDriverOff() throws Exception {
        logIn(0);
        fix(LAT, LNG);
        ActivityController<MyActivity> main = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity a = main.get();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.switch1).performClick();
        waitFor(() -> prefs.isDriverOnline());
        ShadowLooper.idleMainLooper();

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Turning providers off sends no broadcast under Robolectric, so the test sends
        // PROVIDERS_CHANGED_ACTION itself to make the screen show the GPS dialog.
        a.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        DialogFragment gps = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("enableGpsDialog");
        ((AlertDialog) gps.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs one posted task only, which lets the cancel go through before the screen is
        // destroyed below.
        ShadowLooper.runMainLooperOneTask();
        // The screen closes, as Android closes a finished one, before the reply comes.
        main.pause().stop().destroy();
        // The off-duty reply still reaches prefs after the screen is gone.
        waitFor(() -> !prefs.isDriverOnline());
        assertEquals(0L, Server.driver().get("onlineStatus"));
    }

    @Test
    public void theMapMarksTheTripsNearTheFixFiltersThemRefreshesAndATapLeadsToTheDetails() throws Exception {
        logIn(1);
        prefs.setVehPriorityOne("1"); // the lower priority level the profile stores
        fix(LAT, LNG);
        MyActivity a = launchMain();
        RawMapFragment map = rawMap(a);
        // The seed has three trips near the fix. They are listed in server order, and the second
        // is the one at 28.6519.
        waitFor(() -> map.getMapTripEntityList().size() == 3);
        assertEquals("[1001, 1002, 1003]", ids(map.getMapTripEntityList()));
        // The fix's latitude is sent to the server with six decimals.
        assertEquals("28.613900", last("triprequest.php").get("lat"));
        MapTripEntity karolBagh = map.getMapTripEntityList().get(1);
        assertEquals(28.6519, karolBagh.getMarker().getPosition().latitude, 1e-9);

        // onMarkerClick is called directly, because Robolectric's map has no touch input.
        map.onMarkerClick(karolBagh.getMarker()); // what the map's OnMarkerClickListener gets on a tap
        View panel = map.getView().findViewById(R.id.layout_gone);
        // The distance text appears only once the distance matrix has answered.
        waitFor(() -> map.getView().findViewById(R.id.txtDistanceTime).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Karol Bagh", text(panel, R.id.title));
        // The panel shows the travel time, then the distance, on two lines.
        assertEquals("11 mins\n4.6 km", text(panel, R.id.txtDistanceTime));
        // The destination is the tapped trip's position, given as latitude,longitude.
        assertEquals("28.6519,77.1909", last("distancematrix/json").get("destinations"));
        panel.findViewById(R.id.buttonDetail).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_TripDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("ANDROID_MAP", details.getStringExtra("FROM"));
        assertEquals("1002", ((TripEntity) details.getParcelableExtra("KEY_TRIP_ENTITY")).getTripID());

        // button_1 reloads the trips one priority level down, using the level stored in prefs.
        // Only trip 1003 is of that type.
        map.getView().findViewById(R.id.button_1).performClick();
        waitFor(() -> map.getMapTripEntityList().size() == 1);
        assertEquals("1", last("triprequest.php").get("lower_priority_vehicle_type"));
        assertEquals("[1003]", ids(map.getMapTripEntityList()));

        // Refresh drops the filter. It sends an empty level and brings back all three trips,
        // making three triprequest.php calls in all.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        waitFor(() -> map.getMapTripEntityList().size() == 3);
        assertEquals(3, served("triprequest.php"));
        assertEquals("", last("triprequest.php").get("lower_priority_vehicle_type"));
    }

    @Test
    public void theMapFollowsTheFixAfterAPauseAndATapDuringAFilterReloadKeepsItsDistance() throws Exception {
        logIn(1);
        prefs.setVehPriorityOne("1");
        fix(LAT, LNG);
        ActivityController<MyActivity> main = Robolectric.buildActivity(MyActivity.class).setup();
        RawMapFragment map = rawMap(main.get());
        waitFor(() -> map.getMapTripEntityList().size() == 3);
        // After the pause and resume, the map must pick up fixes again.
        main.pause().resume(); // the app went to the background and came back
        fix(28.7041, 77.1025);
        ShadowLooper.idleMainLooper();
        // imageButton moves the camera to the latest fix, and the shown target is the new fix's
        // latitude.
        map.getView().findViewById(R.id.imageButton).performClick();
        LatLng shown = ((MapView) map.getView().findViewById(R.id.map)).getMap().getCameraPosition().target;
        assertEquals(28.7041, shown.latitude, 1e-9);

        // The entity is taken before the filter replaces the map's list.
        MapTripEntity karolBagh = map.getMapTripEntityList().get(1);
        map.getView().findViewById(R.id.button_1).performClick();
        // Waits up to 500 × 20 ms, that is ten seconds, for the filter request to be answered by
        // the server, before the app has shown its result.
        for (int i = 0; i < 500 && served("triprequest.php") < 2; i++) {
            Thread.sleep(20); // answered, not yet shown
        }
        synchronized (Server.state()) { // the tapped trip's distance waits at the server meanwhile
            // While the lock is held, the tap's distance request cannot be answered. The filtered
            // list is swapped in meanwhile.
            map.onMarkerClick(karolBagh.getMarker());
            waitFor(() -> map.getMapTripEntityList().size() == 1);
        }
        waitFor(() -> map.getView().findViewById(R.id.buttonDetail).getVisibility() == View.VISIBLE);
        assertEquals("[1003]", ids(map.getMapTripEntityList()));
        // The distance reply is stored on the entity that was tapped and not on the trip now at
        // the front of the list. The entity left in the list has none.
        assertNull(map.getMapTripEntityList().get(0).getDistance());
        assertFalse(karolBagh.getDistance().isEmpty());
    }

    @Test
    public void aMapWithNoTripsNearSaysSoAndAnEmptyFilterLevelAsksNothing() throws Exception {
        logIn(1);
        // This fix is far from every seed trip, so the first load finds none.
        fix(19.076, 72.8777); // far from every trip
        MyActivity a = launchMain();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No trips near your location right now.", ShadowToast.getTextOfLatestToast());
        RawMapFragment map = rawMap(a);
        assertTrue(map.getMapTripEntityList().isEmpty());

        // button_2 is two levels down. With no level stored, the app only shows a toast and sends
        // nothing.
        map.getView().findViewById(R.id.button_2).performClick();
        assertEquals("2 LEVEL DOWN VEHICLE TYPE DATA NOT FOUND.", ShadowToast.getTextOfLatestToast());
        // Gives any request time to reach the server, so the count of one proves that no second
        // request was sent.
        Thread.sleep(300);
        assertEquals(1, served("triprequest.php"));
    }

    @Test
    public void theTripListReloadsNearTheFixSortsAndATapLeadsToTheDetails() throws Exception {
        logIn(1);
        fix(LAT, LNG);
        MyActivity a = launchMain();
        RawMapFragment map = rawMap(a);
        waitFor(() -> map.getMapTripEntityList().size() == 3);
        synchronized (Server.state()) { // another driver takes 1001 meanwhile
            // 1001 is now assigned with trip_status 30, so the list, which loads its trips anew,
            // leaves it out.
            Server.trip("1001").put("_driver", "9800000000");
            Server.trip("1001").put("trip_status", 30L);
        }

        a.findViewById(R.id.get_trip).performClick();
        ShadowLooper.idleMainLooper();
        GetTripFragment list = (GetTripFragment) content(a);
        ListAdapter rows = list.getListAdapter();
        waitFor(() -> rows.getCount() == 2);
        // Sorting by time puts 1003 before 1002.
        list.getView().findViewById(R.id.filter_by_time_asc).performClick();
        assertEquals("[1003, 1002]", ids(Arrays.asList((TripEntity) rows.getItem(0), (TripEntity) rows.getItem(1))));

        // After the fix in the new city, a reload returns only trip 1005.
        fix(26.9124, 75.7873); // the driver is now in Jaipur
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
        waitFor(() -> rows.getCount() == 1);
        assertEquals("26.912400", last("triprequest.php").get("lat"));
        assertEquals("1005", ((TripEntity) rows.getItem(0)).getTripID());
        // The list has a sort header above the trips, so position 1 is the first trip, and its id
        // is passed as 0.
        list.getListView().performItemClick(null, 1, 0); // row 0 sits below the sort header
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals("ANDROID_LIST", details.getStringExtra("FROM"));
        assertEquals("1005", ((TripEntity) details.getParcelableExtra("KEY_TRIP_ENTITY")).getTripID());
        // Loading the list does not touch the map's own list.
        assertEquals("[1001, 1002, 1003]", ids(map.getMapTripEntityList())); // the map keeps its own trips and markers
    }

    @Test
    public void theDetailsShowTheFareAndPlayTheClipAndAcceptingLeadsToTheAllocatedTrip() throws Exception {
        logIn(1);
        onDutyOnServer();
        // The currency code decides the symbol that is shown beside the fare.
        prefs.saveDriverCurrencyCode("INR");
        fix(LAT, LNG);
        final MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the player the details screen creates, so the test can check its playback and data
        // source.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        Intent open = new Intent(app, Activity_TripDetails.class).putExtra("FROM", "ANDROID_MAP")
                .putExtra("KEY_TRIP_ENTITY", (Parcelable) offer("1002"));
        Activity_TripDetails a = Robolectric.buildActivity(Activity_TripDetails.class, open).setup().get();
        View fare = a.findViewById(R.id.layout_visible);
        waitFor(() -> fare.getVisibility() == View.VISIBLE);
        // The eligibility check sends the trip's id. The fare only shows once it passes.
        assertEquals("1002", last("verifyDriverEligibleTest.php").get("tripId"));
        assertEquals("650 on Fixed Fare.", text(fare, R.id.txtFareL));
        assertEquals("₹", text(fare, R.id.txtRupee));
        assertEquals("Paid online", text(a.getWindow().getDecorView(), R.id.txtPickupDateL));

        // The clip is the file the download task writes. It is registered with ShadowMediaPlayer
        // as a 3000 ms clip with no preparation delay, so that playing it can start.
        File clip = VoiceDownloadTask.getOutputMediaFile(".aac");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        a.findViewById(R.id.playButton).performClick();
        waitFor(() -> player[0].isPlaying());
        assertEquals(DataSource.toDataSource(a, Uri.fromFile(clip)), shadowOf(player[0]).getDataSource());
        // Playing the clip also downloads one sound for the pickup's name and one for the
        // destination's.
        assertEquals(2, served("/503.aac") + served("/504.aac")); // the pickup's and the destination's names

        a.findViewById(R.id.btnY).performClick();
        // Accepting asks for confirmation. Yes closes the details and starts AllocateTripService
        // with response_code 1.
        clickYes();
        assertTrue(a.isFinishing());
        Intent answer = shadowOf(app).getNextStartedService();
        assertEquals(1, answer.getIntExtra("response_code", 0));
        // Robolectric only records the service start, so the service is built and run here.
        Robolectric.buildService(AllocateTripService.class, answer).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IS_FROM_GCM", false)); // it opens on the bookings
        assertEquals(MOBILE, Server.trip("1002").get("_driver"));
        assertEquals(30L, ((Number) Server.trip("1002").get("trip_status")).longValue());
        // The acceptance reaches the server through triprequest.php with response_code "1".
        assertEquals("1", last("triprequest.php").get("response_code"));
    }

    @Test
    public void leavingTheDetailsReleasesTheirPlayer() {
        logIn(1);
        fix(LAT, LNG);
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        Intent open = new Intent(app, Activity_TripDetails.class).putExtra("KEY_TRIP_ENTITY", (Parcelable) offer("1001"));
        // Destroying the screen must take the player to the END state, that is, release it.
        Robolectric.buildActivity(Activity_TripDetails.class, open).setup().pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void anIneligibleDriverSeesTheReasonAndATripTakenMeanwhileIsNotHis() throws Exception {
        // logIn(1) sets only the app's duty status. The server's seed driver stays off duty, so
        // the eligibility check refuses.
        logIn(1); // on duty in the app, but off duty on the server
        fix(LAT, LNG);
        Intent open = new Intent(app, Activity_TripDetails.class).putExtra("KEY_TRIP_ENTITY", (Parcelable) offer("1001"));
        Activity_TripDetails a = Robolectric.buildActivity(Activity_TripDetails.class, open).setup().get();
        View message = a.findViewById(R.id.textViewMessage);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("You are off duty. Go on duty to take trips.", ((TextView) message).getText().toString());
        // While the driver is not eligible, the fare stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.layout_visible).getVisibility());

        synchronized (Server.state()) {
            // The trip is given to another driver before this driver accepts it.
            Server.trip("1001").put("_driver", "9800000000");
            Server.trip("1001").put("trip_status", 30L);
        }
        a.findViewById(R.id.btnY).performClick();
        clickYes();
        AllocateTripService answer = Robolectric.buildService(AllocateTripService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The service stops itself once the refusal is back. It opens no screen, and the trip
        // keeps the other driver.
        waitFor(() -> shadowOf(answer).isStoppedBySelf()); // the refusal came back
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("9800000000", Server.trip("1001").get("_driver"));
    }

    @Test
    public void aTripPushPostsANotificationWhoseScreenShowsAndAcceptsTheTrip() throws Exception {
        logIn(1);
        // Flag 1 is a new trip, and its trip_id is the one passed on to the detail screen.
        push("flag", "1", "trip_id", "1002");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The trip push posts one notification, which the test reads as the first one.
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New Trip Arrived", notice.extras.getString(Notification.EXTRA_TITLE));
        Intent open = opens(notice.contentIntent);
        assertEquals(GcmTripDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1002", open.getStringExtra(GcmIntentService.TRIP_ID));

        // This screen loads the trip itself from gcm_tripdetail.php by id, without an offer in the
        // intent.
        GcmTripDetailActivity g = Robolectric.buildActivity(GcmTripDetailActivity.class, open).setup().get();
        View fare = g.findViewById(R.id.layout_visible);
        waitFor(() -> fare.getVisibility() == View.VISIBLE);
        assertEquals("1002", last("gcm_tripdetail.php").get("tripid"));
        assertEquals("Karol Bagh", text(g.getWindow().getDecorView(), R.id.txtFromL));
        assertEquals("650 on Fixed Fare.", text(fare, R.id.txtFareL));
        g.findViewById(R.id.btnY).performClick();
        clickYes();
        assertTrue(g.isFinishing());
        Intent answer = shadowOf(app).getNextStartedService();
        assertEquals(AllocateTripService.class.getName(), answer.getComponent().getClassName());
        assertEquals(1, answer.getIntExtra("response_code", 0));
        // The trip id is passed on to the service, so the service accepts the trip that was shown.
        assertEquals("1002", answer.getStringExtra("trip_id"));
    }

    @Test
    public void noticesArePostedOnTheirOwnChannelsStoredAsMessagesAndAnnounced() throws Exception {
        logIn(1);
        final int[] announced = {0};
        // Counts the local broadcasts the app sends for each stored message.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0]++;
            }
        }, new IntentFilter(Constant.ACTION_RECEIVE_NEW_MESSAGE));
        // Three notices carry a flag and text, one also carries its own title, and the last is a
        // global message.
        String[][] notices = {{"flag", "4", "gcm_msg", "Trip 1010 was cancelled by the customer."},
                {"flag", "6", "gcm_msg", "Paid 100% online for trip 1020."},
                {"flag", "111", "gcm_msg", "Your balance is low.", "title", "Low balance"},
                {"global_msg", "Ride more this weekend."}};
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, Notification> posted = new HashMap<>();
        // The stored time is rounded to the minute. Reading the clock before and after lets a push
        // that crosses a minute still match one of the two.
        String before = DateTime.now().toString("dd-MMM-yyyy HH:mm");
        for (String[] notice : notices) {
            push(notice);
            // Notification ids are drawn at random and may replace an earlier one: each is read as it comes.
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                // assertNotNull fails with the channel id as its message when the notification
                // names a channel that was never created.
                assertNotNull(n.getChannelId(), manager.getNotificationChannel(n.getChannelId())); // Android 8 drops it otherwise
                posted.put(n.extras.getString(Notification.EXTRA_TITLE), n);
            }
        }
        // There are four distinct titles, one per notice. The global message's title comes from
        // the app and not from the push.
        assertEquals(4, posted.size());
        for (String title : new String[]{"Trip Cancelled", "Trip Payment", "Low balance"}) {
            assertEquals(SplashScreenActivity.class.getName(), opens(posted.get(title).contentIntent).getComponent().getClassName());
        }
        // The global message opens the main screen, while the flagged notices open the splash.
        assertEquals(MyActivity.class.getName(), opens(posted.get("Ridewell Offer").contentIntent).getComponent().getClassName());

        List<String> stored = new ArrayList<>();
        Cursor rows = app.getContentResolver().query(MessageTable.CONTENT_URI, null, null, null, null);
        String after = DateTime.now().toString("dd-MMM-yyyy HH:mm");
        while (rows.moveToNext()) {
            // The column is found by name, so a change in the table's column order does not break
            // the read.
            stored.add(rows.getString(rows.getColumnIndex("message")));
            String time = rows.getString(rows.getColumnIndex("pick_up_time")); // shown beside the message
            assertTrue(time, time.equals(before) || time.equals(after));
        }
        rows.close();
        // Every notice is stored as a message in the order it came.
        assertEquals("[Trip 1010 was cancelled by the customer., Paid 100% online for trip 1020., Your balance is low., "
                + "Ride more this weekend.]", stored.toString());
        // Each stored notice was announced exactly once.
        assertEquals(4, announced[0]);
    }
}
