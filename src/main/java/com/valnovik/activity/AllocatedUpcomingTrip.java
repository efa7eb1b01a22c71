/*
 * Shows one allocated trip on a map with a sliding details panel, and drives it from pickup to the
 * fare screen through a bound MeterService. The service and background tasks report on other
 * threads, so their results are posted as Messages to mHandler. The handler updates the distance
 * and time views, moves the position marker, draws route segments, and builds the FareActivity
 * extras when the meter stops. The flow runs: onCreate parses the trip, the first location fix
 * draws a route to pickup, and onReachedPickup reports arrival. The switch then shows a
 * confirmation dialog whose answer reaches doStartStopTrip. startTrip reports the start to the
 * server, and onDirectionCompleted starts the meter. isTripStarted, the extra-charge fields and
 * tripEntity are shared by all these steps, and the service must be bound before any start or stop
 * call reaches mService.
 */
package com.valnovik.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valnovik.IRemoteService;
import com.valnovik.IRemoteServiceCallBack;
import com.valnovik.R;
import com.valnovik.component.provider.MainTable;
import com.valnovik.component.service.MeterService;
import com.valnovik.entity.MeterEntity;
import com.valnovik.entity.TripEntity;
import com.valnovik.fragment.CancelTripDialogFragment;
import com.valnovik.fragment.MoreDialogFragment;
import com.valnovik.fragment.UpcomingFragment;
import com.valnovik.fragment.tabs.fragment.StartTripConfirmationDialog;
import com.valnovik.utils.Constant;
import com.valnovik.utils.DecimalDigitsInputFilter;
import com.valnovik.utils.DirectionListener;
import com.valnovik.utils.GetDirectionTask;
import com.valnovik.utils.InputFilterMinMax;
import com.valnovik.utils.JSONParser;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.valnovik.widget.MySwitch;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for direction-task results, panel slides (left empty), the first location fix, clicks on
 * the trip switch, and charges from the More dialog.
 */
public class AllocatedUpcomingTrip extends BaseActivity implements DirectionListener, SlidingUpPanelLayout.PanelSlideListener, GoogleMap.OnMyLocationChangeListener, View.OnClickListener, MoreDialogFragment.OnMoreListener {
    private static final String TAG = "AllocatedUpcomingTrip";
    /**
     * The public keys name the extras of the bundle sent to FareActivity when the meter stops;
     * KEY_TRIP carries the trip id string, not the whole entity.
     */
    public static final String KEY_PICK_UP_TIME = "key_pick_up_dateTime";
    public static final String KEY_TRIP = "key_trip";
    public static final String KEY_PKG_ID = "key_pkg_id";
    public static final String KEY_DIS = "key_dis";
    public static final String KEY_FARE_EST = "key_fare_est";
    public static final String KEY_FARE_TERMS = "key_fare_terms";
    public static final String KEY_CUSTOMER_MOBILE = "key_customer_mobile";
    public static final String KEY_IS_V_TYPE = "key_vehicle_type";
    public static final String KEY_PKG_CAT_ID = "key_pkg_cat_id";
    public static final String KEY_CITY_ID = "key_city_id";
    public static final String KEY_TOLL_CHARGES = "key_toll_charges";
    public static final String KEY_PARKING_CHARGES = "key_parking_charges";
    /**
     * Message code for a decoded route segment. It shares the switch in mHandler with
     * MeterService's report codes, so its value must differ from theirs.
     */
    private static final int REPORT_DECODE_PATH = 6;
    public static final String KEY_TRAVEL_TIME = "key_travel_time";
    public static final String KEY_WAITING_TIME = "key_waiting_time";
    public static final String KEY_IS_AC = "key_is_ac";
    public static final String KEY_LAT = "key_lat";
    public static final String KEY_LONG = "key_long";
    private GoogleMap mMap;
    private MapFragment mMapFragment;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    /**
     * Pickup coordinate parsed from the trip; it stays null when the pickup string is missing or
     * malformed.
     */
    private LatLng latLng;
    /**
     * First location fix delivered by the map. It is used as the start of the pickup route and in
     * the arrival report.
     */
    private LatLng currentLocationLatLng;
    private LatLng destinationLatLng;
    private String locationName;
    private String destinationName;
    /**
     * Last travel-time text reported by the service.
     */
    private String totalTravelTime = "";
    private MyVolleyRequest mRequest;
    /**
     * Form parameters for the cancel POST. As a field, its keys are overwritten, not cleared, on
     * each call.
     */
    private Map<String, String> jsonParams = new HashMap<>();
    /**
     * Socket timeout in milliseconds for the cancel request's retry policy.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 6000;
    private MySwitch mMapSwitch;
    /**
     * Distance restored from the provider row when a running trip is resumed; it is passed to the
     * service's onStart and is 0 for a fresh trip.
     */
    private double dis;
    /**
     * One progress dialog is shared by every network and route step, so each completion path
     * cancels it only if it is showing.
     */
    private ProgressDialog dialog;
    /**
     * Start/stop confirmation dialog; cancel() dismisses it.
     */
    private DialogFragment dialogFragment;
    private TripEntity tripEntity;
    private GetDirectionTask directionTask;
    private TextView distance;
    private TextView notifyCustomerButton;
    private TextView travelTime;
    private TextView waitingTime;
    private EditText fareEdit;
    private EditText distanceEdit;
    /**
     * Null until onServiceConnected, and null again after a disconnect.
     */
    private IRemoteService mService;
    private boolean mIsBound;
    /**
     * The service calls these methods on a binder thread, so each one only wraps its values in a
     * Message for mHandler and touches no views. For example, setDistance(3.5) posts
     * what=REPORT_DISTANCE with a boxed 3.5.
     */
    IRemoteServiceCallBack mCallback = new IRemoteServiceCallBack.Stub() {

        @Override
        public void setDistance(double dis) throws RemoteException {
            Message.obtain(mHandler, MeterService.REPORT_DISTANCE, dis).sendToTarget();
        }

        @Override
        public void setTravelTime(String travel_time) throws RemoteException {
            Message.obtain(mHandler, MeterService.REPORT_TRAVEL_TIME, travel_time).sendToTarget();
        }

        @Override
        public void setWaitingTime(String waiting_time) throws RemoteException {
            Message.obtain(mHandler, MeterService.REPORT_WAITING_TIME, waiting_time).sendToTarget();
        }

        @Override
        public void onLocationChange(double lat, double lng) throws RemoteException {
            Message.obtain(mHandler, MeterService.REP_LAT_LNG, new LatLng(lat, lng)).sendToTarget();
        }

        @Override
        public void onStopMeterService(long travel_time, long waiting_time, double dis) throws RemoteException {
            // The three final counts are packed into one MeterEntity, so the stop message carries
            // them together.
            MeterEntity meterEntity = new MeterEntity(travel_time, waiting_time, dis);
            Message.obtain(mHandler, MeterService.REPORT_STOP_TRIP, meterEntity).sendToTarget();
        }

        @Override
        public void displayErrorDialog() throws RemoteException {

        }
    };
    /**
     * Created during construction of the activity on the main thread, so it takes that thread's
     * Looper and every case below runs where views may be changed.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MeterService.REPORT_DISTANCE:
                    if (distance != null) {
                        // The boxed Double from setDistance fills the format argument of the
                        // kilometre string resource.
                        distance.setText(getString(R.string.txt_text_short_float_km, msg.obj));
                    }
                    break;
                case MeterService.REPORT_TRAVEL_TIME:
                    if (travelTime != null) {
                        travelTime.setText((CharSequence) msg.obj);
                    }
                    totalTravelTime = (String) msg.obj;
                    break;
                case MeterService.REPORT_WAITING_TIME:
                    if (waitingTime != null) {
                        waitingTime.setText((CharSequence) msg.obj);
                    }
                    break;
                case MeterService.REP_LAT_LNG:
                    updatePositionMarker((LatLng) msg.obj);
                    break;
                case REPORT_DECODE_PATH:
                    List<LatLng> latLngList = (List<LatLng>) msg.obj;
                    // Each step of a route arrives as its own message and is drawn as its own
                    // polyline, so a route of three steps adds three polylines.
                    if (mMap != null) mMap.addPolyline(new PolylineOptions().color(getResources().getColor(android.R.color.holo_blue_dark)).addAll(latLngList));
                    // The progress dialog closes when the first segment arrives; later segments
                    // find it already hidden.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    break;
                case MeterService.REPORT_STOP_TRIP:

                    // Reached only when the service reports that the meter has stopped; it hands
                    // every trip value to FareActivity.
                    Intent mIntent = new Intent(AllocatedUpcomingTrip.this, FareActivity.class);
                    // Clearing the task makes FareActivity the only activity, so back cannot
                    // return to this trip.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_TRIP, tripEntity.getTripID());
                    bundle.putInt(KEY_PKG_ID, tripEntity.getPackage_id());
                    bundle.putLong(KEY_TRAVEL_TIME, ((MeterEntity) msg.obj).travel_time);
                    // The waiting time sent is the minutes entered in the More dialog, or 0 when
                    // none were entered, not the meter's own waiting count.
                    bundle.putLong(KEY_WAITING_TIME, waitingMinutes != 0 ? waitingMinutes : 0);
                    double dist = 0d;
                    // A visible manual distance field overrides the metered distance. Typing
                    // "12.5" sends 12.5, and an empty field sends 0.
                    if (distanceEdit.getVisibility() == View.VISIBLE) {
                        dist = TextUtils.isEmpty(distanceEdit.getText().toString()) ? 0d : Double.parseDouble(distanceEdit.getText().toString());
                    } else {
                        dist = ((MeterEntity) msg.obj).dis;
                    }

                    bundle.putDouble(KEY_DIS, dist);
                    bundle.putInt(KEY_IS_AC, tripEntity.getIsAc());

                    bundle.putString(KEY_CUSTOMER_MOBILE, tripEntity.getMobileCustomer());
                    bundle.putInt(KEY_IS_V_TYPE, tripEntity.getVehicle_type());
                    bundle.putInt(KEY_CITY_ID, tripEntity.getCity_id());
                    // Package category and fare terms are read from static getters on
                    // UpcomingFragment, not from tripEntity.
                    bundle.putString(KEY_PKG_CAT_ID, UpcomingFragment.getPkgCatId());
                    bundle.putString(KEY_FARE_TERMS, UpcomingFragment.getFareTerms());

                    // The typed fare is sent as text, and an empty field sends an empty string.
                    bundle.putString(KEY_FARE_EST, TextUtils.isEmpty((fareEdit.getText().toString())) ? "" : fareEdit.getText().toString());

                    // The pickup date and time are joined with a space, parsed in the 12-hour
                    // "EEE,dd-MMM-yyyy hh:mm aa" form, and rewritten as 24-hour "yyyy-MM-dd
                    // HH:mm", so "02:30 PM" becomes "14:30". Any parse failure sends the all-zero
                    // placeholder instead.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE,dd-MMM-yyyy hh:mm aa", Locale.getDefault());
                    try {
                        String dateTime = tripEntity.getPickupDate() + " " + tripEntity.getPickupTime();
                        Date date = dateFormat.parse(dateTime);
                        LocalDateTime localDateTime = LocalDateTime.fromDateFields(date);
                        String formattedDateTime = localDateTime.toString("yyyy-MM-dd HH:mm", Locale.getDefault());
                        bundle.putString(KEY_PICK_UP_TIME, formattedDateTime);
                    } catch (Exception e) {
                        bundle.putString(KEY_PICK_UP_TIME, "0000-00-00 00:00");
                    }

                    // Toll and parking extras are added only when non-empty, so FareActivity finds
                    // them absent otherwise.
                    if (!TextUtils.isEmpty(tollCharges))
                        bundle.putString(KEY_TOLL_CHARGES, tollCharges);

                    if (!TextUtils.isEmpty(parkingCharges))
                        bundle.putString(KEY_PARKING_CHARGES, parkingCharges);

                    // latLng is the pickup coordinate parsed in setSourceDestinationLatLng; 0 is
                    // sent when it did not parse.
                    bundle.putString(KEY_LAT, String.valueOf(latLng != null ? latLng.latitude : 0));
                    bundle.putString(KEY_LONG, String.valueOf(latLng != null ? latLng.longitude : 0));
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                    break;
            }
        }
    };
    /**
     * Extra charges from the More dialog or from preferences saved for this trip; they are read
     * when the stop bundle is built.
     */
    private String tollCharges = "";
    private String parkingCharges = "";
    private long waitingMinutes = 0;
    /**
     * Gates the back key, picks which route showDirection opens, sets the switch through cancel(),
     * and is saved across recreation.
     */
    private boolean isTripStarted = false;
    private View viewGoneView;
    /**
     * The single moving position marker; each update removes the old one before adding the next.
     */
    private Marker previousMarker = null;
    /**
     * Counters restored from the provider row when resuming; both are 0 for a fresh trip and are
     * passed to the service on start.
     */
    private long travel_time = 0;
    private long waiting_time = 0;
    /**
     * On connect, the callback is registered first, so the service can report back. A trip whose
     * status is 110 and that has a stored provider row is then resumed from the saved counters.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IRemoteService.Stub.asInterface(service);
            try {
                mService.registerCallBack(mCallback);
                if (tripEntity.getTrip_status() == 110) {
                    final String[] projection = new String[]{"_id", "travel_time", "waiting_time", "distance"};

                    // Only the row whose _id equals Constant.PROVIDER_ID is read; with no row,
                    // moveToFirst is false and nothing is resumed.
                    Cursor cursor = getContentResolver().query(MainTable.CONTENT_URI, projection, "_id=?", new String[]{String.valueOf(Constant.PROVIDER_ID)}, null);

                    if (cursor.moveToFirst()) {
                        String distanceText = cursor.getString(cursor.getColumnIndex("distance"));
                        String travelTimeText = cursor.getString(cursor.getColumnIndex("travel_time"));
                        String waitingTimeText = cursor.getString(cursor.getColumnIndex("waiting_time"));

                        // The stored counters are text columns and are parsed back into numbers.
                        travel_time = Long.parseLong(travelTimeText);
                        waiting_time = Long.parseLong(waitingTimeText);
                        isTripStarted = true;

                        dis = Double.parseDouble(distanceText);

                        // isTripStarted is already true, so cancel() sets the switch unchecked
                        // before startTrip resumes with the restored counters.
                        cancel();

                        startTrip();

                    }
                }
            } catch (RemoteException e) {
                // Remote failures are only written to the log file.
                appendLog(e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Toast.makeText(AllocatedUpcomingTrip.this, "Unbind done", Toast.LENGTH_SHORT).show();
            // Any later call through mService needs a new connection first.
            mService = null;
        }
    };

    /**
     * Builds the screen from the trip in the Intent, adds the map fragment, and sets the visible
     * controls by trip status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allocated_upcoming_trip);
        Log.e(TAG, "inside AllocatedUpcomingTrip");
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog = new ProgressDialog(this);
        // Everything below reads this entity, so the launching Intent must carry it.
        tripEntity = getIntent().getParcelableExtra("KEY_TRIP_ENTITY");


        View linearLayout = findViewById(R.id.linearLayout);


        mMapSwitch = (MySwitch) findViewById(R.id.map_switch);
        viewGoneView = findViewById(R.id.viewGoneView);
        // The started-trip controls stay hidden until a start is confirmed or restored.
        viewGoneView.setVisibility(View.GONE);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingLayout);
        // The anchor at 0.4 of the layout matches the expandPane(0.4f) used by the header click
        // below.
        mSlidingUpPanelLayout.setAnchorPoint(0.4f);
        mSlidingUpPanelLayout.setEnableDragViewTouchEvents(true);

        mMapSwitch.setOnClickListener(this);
        // mMapSwitch must already be found, since cancel() sets it. Because isTripStarted is still
        // false, the switch starts checked.
        cancel();

        int offset = getResources().getDimensionPixelSize(R.dimen.paralax_offset_n);
        // The collapsed height uses the pre-start offset; onDirectionCompleted switches to the
        // started offset.
        mSlidingUpPanelLayout.setPanelHeight(offset);
        mSlidingUpPanelLayout.setScrollableView(scrollView, 0);
        mSlidingUpPanelLayout.setPanelSlideListener(this);

        // This must run before setUpMapIfNeeded, because the markers and camera in setUpMap need
        // the parsed coordinates.
        setSourceDestinationLatLng();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        distance = (TextView) findViewById(R.id.txtDistance);
        travelTime = (TextView) findViewById(R.id.txtTravelTime);
        waitingTime = (TextView) findViewById(R.id.txtWaitingTime);

        notifyCustomerButton = (TextView) findViewById(R.id.notifyCustomerButton);

        fareEdit = (EditText) findViewById(R.id.fare_pkg3);
        distanceEdit = (EditText) findViewById(R.id.distance_pkg3);


        // Fare input is limited to the range 0 to 5000; distance input allows at most two decimal
        // digits.
        fareEdit.setFilters(new InputFilter[]{new InputFilterMinMax("0", "5000")});

        fareEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        distanceEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        distanceEdit.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});


        // The fragment is added by a transaction, so getMap in setUpMapIfNeeded may still return
        // null here. onResume calls it again. After recreation the restored fragment is kept.
        mMapFragment = (MapFragment) getFragmentManager().findFragmentByTag("map");
        if (mMapFragment == null) {
            mMapFragment = MapFragment.newInstance();
            FragmentTransaction fragmentTransaction =
                    getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map_container, mMapFragment, "map");
            fragmentTransaction.commit();
        }

        // Initialising Maps first lets BitmapDescriptorFactory build the marker icons in setUpMap.
        MapsInitializer.initialize(this);

        setUpMapIfNeeded();

        mMapSwitch.setVisibility(View.GONE);

        int status = tripEntity.getTrip_status();
        // Statuses 10, 20, 30 and 40 keep the arrival button and hide the switch. Any other status
        // hides the button and shows the switch, and status 100 also swaps the address icon.
        if (status != 30 && status != 10 && status != 20 && status != 40) {
            notifyCustomerButton.setVisibility(View.GONE);
            mMapSwitch.setVisibility(View.VISIBLE);
            if (status == 100) {
                ((TextView) findViewById(R.id.txtAddress)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_home, 0, 0, 0);
            }
        }

        // Only status 110 shows the extra-charges control at creation.
        if (status == 110) {
            findViewById(R.id.addMore).setVisibility(View.VISIBLE);
        }

        notifyCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReachedPickup(v);
            }
        });
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the header cycles the panel: an expanded panel collapses, an anchored
                // panel expands fully, and anything else anchors at 0.4.
                if (mSlidingUpPanelLayout.isExpanded()) {
                    mSlidingUpPanelLayout.collapsePane();
                } else if (mSlidingUpPanelLayout.isAnchored()) {
                    mSlidingUpPanelLayout.expandPane();
                } else {
                    mSlidingUpPanelLayout.expandPane(0.4f);
                }
            }
        });
    }

    /**
     * Registers this as the application's current activity and retries the map setup, in case
     * getMap returned null during onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set current running activity.
        ((BookMyCabApplication) getApplication()).setCurrentRunningActivity(this);
        setUpMapIfNeeded();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each coordinate string is split on a comma, so "1.5,2.25" becomes LatLng(1.5, 2.25). Pickup
     * is parsed before destination, so a bad destination still leaves latLng set. On any caught
     * failure the remaining points stay null, and the map and start steps skip them.
     */
    private void setSourceDestinationLatLng() {
        locationName = tripEntity.getLocationName();
        destinationName = tripEntity.getDestName();
        try {
            String pickupLatLang = tripEntity.getPickupLatLng();
            String destinationLatLang = tripEntity.getDestinationLatLng();
            String[] pickUp = pickupLatLang.split(",");
            String[] dest = destinationLatLang.split(",");
            latLng = new LatLng(Double.parseDouble(pickUp[0]), Double.parseDouble(pickUp[1]));
            destinationLatLng = new LatLng(Double.parseDouble(dest[0]), Double.parseDouble(dest[1]));
            Log.d("DriverApp", pickUp[0] + pickUp[0]);
        } catch (NumberFormatException e) {
            appendLog(e.getMessage());
            Log.d("DriverApp", "Lat Long not in proper format");
        } catch (ArrayIndexOutOfBoundsException e) {
            appendLog(e.getMessage());
            Log.d("DriverApp", "Lat any on of the value present");
        } catch (NullPointerException e) {
            appendLog(e.getMessage());
            Log.d("DriverApp", "Lat any on of the value present");
        }
    }

    /**
     * getMap can return null until the fragment's map is ready. Once mMap is set, setUpMap never
     * runs again.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = mMapFragment.getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Registering the location listener here is what later triggers the route from the driver to
     * pickup.
     */
    private void setUpMap() {
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationChangeListener(this);
        // Markers are anchored at (0,1), so the icon's bottom-left corner sits on the coordinate.
        if (latLng != null)
            mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green)).position(latLng).
                    title("Source").snippet(locationName).anchor(0, 1));
        if (destinationLatLng != null)
            mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red)).position(destinationLatLng).title("Destination").
                    snippet(destinationName).anchor(0, 1));
        if (latLng != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    /**
     * The service is bound on every start; mService becomes usable only when onServiceConnected
     * runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        doBinding();
    }

    /**
     * Only the first non-null fix is used. The listener is removed at once, so the pickup route is
     * fetched and drawn only once.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (location != null) {
            currentLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.setOnMyLocationChangeListener(null);

            if (latLng != null) new DirectionTask().execute(currentLocationLatLng, latLng);
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    @Override
    public void onPanelExpanded(View panel) {

    }

    @Override
    public void onPanelCollapsed(View panel) {

    }

    @Override
    public void onPanelAnchored(View panel) {

    }

    /**
     * Clears the map, which removes the pickup route, the markers and the position marker. With a
     * destination, the start is reported to the server first, and the meter starts only in
     * onDirectionCompleted. Without one, the trip is marked started locally and the meter starts
     * at once, with no server call.
     */
    private void startTrip() {

        if (mMap != null) {
            mMap.clear();
        }
        if (destinationLatLng != null) {
            dialog.setMessage("Please wait..");
            dialog.show();

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority(getString(R.string.base_url))
                    .path("Admin/Android/driver_apiv2/start_trip.php")
                    .appendQueryParameter("action", "start_trip")
                    .appendQueryParameter("trip_id", tripEntity.getTripID());

            PrefsManager prefsManager = new PrefsManager(AllocatedUpcomingTrip.this);

            builder.appendQueryParameter("caller_id", prefsManager.getDriverMobileNumber());
            // 110 is the same status value that onServiceConnected checks when deciding whether to
            // resume.
            builder.appendQueryParameter("status", String.valueOf(110));

            LatLng fromLatLong;
            // The map's own location is preferred as the reported start point; the pickup
            // coordinate is used when no fix exists.
            Location myLocation = mMap != null ? mMap.getMyLocation() : null;
            if (myLocation != null) {
                fromLatLong = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                builder.appendQueryParameter("lat", String.valueOf(myLocation.getLatitude()));
                builder.appendQueryParameter("long", String.valueOf(myLocation.getLongitude()));
            } else {
                fromLatLong = latLng;
                builder.appendQueryParameter("lat", String.valueOf(latLng.latitude));
                builder.appendQueryParameter("long", String.valueOf(latLng.longitude));
            }

            // The built URL goes to GetDirectionTask together with the route endpoints, and this
            // activity is passed as its listener.
            directionTask = GetDirectionTask.getNewInstance(builder.build().toString(), AllocatedUpcomingTrip.this, this);
            directionTask.execute(fromLatLong, destinationLatLng);
        } else {
            if (dialog.isShowing()) dialog.cancel();
            isTripStarted = true;
            if (mMap != null) mMap.setMyLocationEnabled(false);
            viewGoneView.setVisibility(View.VISIBLE);
            try {
                mService.onStart(tripEntity.getTripID(), travel_time, waiting_time, dis);
            } catch (RemoteException e) {
                appendLog(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is cleared first, so back works again. FareActivity opens only when the service
     * calls onStopMeterService.
     */
    private void stopTrip() {
        isTripStarted = false;
        try {
            mService.onStop();
        } catch (RemoteException e) {
            e.printStackTrace();
            appendLog(e.getMessage());
        }
    }

    /**
     * mIsBound turns true as soon as binding is requested, before the connection arrives.
     */
    private void doBinding() {
        Intent intent = new Intent(AllocatedUpcomingTrip.this, MeterService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * The callback is unregistered before unbinding, while mService is still valid. mIsBound
     * guards against unbinding twice.
     */
    private void doUnBinding() {
        if (mIsBound == true) {
            if (mService != null) {
                try {
                    mService.unregisterCallBack(mCallback);
                } catch (RemoteException e) {
                    appendLog(e.getMessage());
                }
            }

            unbindService(mConnection);
            mConnection = null;
            mIsBound = false;
        }
    }

    /**
     * Cancels the route task and closes the progress dialog before the window goes away, then
     * releases the service.
     */
    @Override
    protected void onDestroy() {
        if (directionTask != null) {
            directionTask.cancel(true);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }


        doUnBinding();
        super.onDestroy();
    }

    /**
     * true stops the meter and false starts the trip. The flag is the switch state that was passed
     * to the confirmation dialog.
     */
    public void doStartStopTrip(boolean isStartTrip) {
        if (isStartTrip) {
            stopTrip();
        } else {
            startTrip();
        }
    }

    /**
     * Puts the switch back to the inverse of isTripStarted and closes any open confirmation
     * dialog. It is called at creation, when resuming, and after a failed start.
     */
    public void cancel() {
        mMapSwitch.setChecked(!isTripStarted);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * While a trip is started, the back key does nothing.
     */
    @Override
    public void onBackPressed() {
        if (!isTripStarted) super.onBackPressed();

    }

    /*
    Direction Listener methods
     */
    @Override
    public void onDirectionTaskCancel() {
        // A cancelled start only closes the dialog; isTripStarted and the switch are left as they
        // were.
        if (dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Called from background threads (DirectionTask's doInBackground calls it directly), so the
     * points are posted to mHandler instead of being drawn here.
     */
    @Override
    public void onDirectionTaskBackground(List<LatLng> points) {
        Message.obtain(mHandler, REPORT_DECODE_PATH, points).sendToTarget();
    }

    /**
     * The server has accepted the start. The trip is marked started, the my-location layer is
     * turned off, the started controls are shown, the start is saved in preferences and broadcast,
     * and the meter is started with the current counters.
     */
    @Override
    public void onDirectionCompleted() {
        if (dialog.isShowing()) {
            dialog.cancel();
        }
        isTripStarted = true;
        if (mMap != null) mMap.setMyLocationEnabled(false);


        viewGoneView.setVisibility(View.VISIBLE);

        // True only for the listed package ids.
        boolean isPackage3 = tripEntity.getPkgId() == 1 ||
                tripEntity.getPkgId() == 7 ||
                tripEntity.getPkgId() == 13 ||
                tripEntity.getPkgId() == 14 ||
                tripEntity.getPkgId() == 51 ||
                tripEntity.getPkgId() == 52 ||
                tripEntity.getPkgId() == 53 ||
                tripEntity.getPkgId() == 54 ||
                tripEntity.getPkgId() == 55;

        // With vehicle type 1 or 3, a listed package in city 1 shows only the fare field; any
        // package other than 3 shows only the distance field; package 3 shows neither. Every other
        // vehicle type shows only distance. For example, vehicle 3, package 7 in city 2 fails the
        // city test and, since 7 is not 3, gets the distance field.
        if ((tripEntity.getVehicle_type() == 1 || tripEntity.getVehicle_type() == 3) && isPackage3 && tripEntity.getCity_id() == 1) {
            fareEdit.setVisibility(View.VISIBLE);
            distanceEdit.setVisibility(View.GONE);
        } else if ((tripEntity.getVehicle_type() == 1 || tripEntity.getVehicle_type() == 3) && tripEntity.getPkgId() != 3) {
            fareEdit.setVisibility(View.GONE);
            distanceEdit.setVisibility(View.VISIBLE);
        } else if (tripEntity.getVehicle_type() == 1 || tripEntity.getVehicle_type() == 3) {
            fareEdit.setVisibility(View.GONE);
            distanceEdit.setVisibility(View.GONE);
        } else {
            fareEdit.setVisibility(View.GONE);
            distanceEdit.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.addMore).setVisibility(View.VISIBLE);
        // The started trip uses the taller panel offset.
        int offset = getResources().getDimensionPixelSize(R.dimen.paralax_offset_d);
        mSlidingUpPanelLayout.setPanelHeight(offset);
        ((TextView) findViewById(R.id.txtAddress)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_home, 0, R.mipmap.ic_show_direction, 0);

        PrefsManager prefs = new PrefsManager(AllocatedUpcomingTrip.this);
        // The started trip, with its customer name and mobile, is persisted before the broadcast
        // announces the start.
        prefs.saveIfTripStarted(1, tripEntity.getTripID(), tripEntity.getCustName(), tripEntity.getMobileCustomer());
        Intent tripAllocatedIntent = new Intent("com.valnovik.ACTION_TRIP_STARTED");
        sendBroadcast(tripAllocatedIntent);
        try {
            mService.onStart(tripEntity.getTripID(), travel_time, waiting_time, dis);
        } catch (RemoteException e) {
            appendLog(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The start failed, so isTripStarted stays false. cancel() returns the switch to its checked
     * state and closes the dialog.
     */
    @Override
    public void onDirectionTaskError() {
        if (dialog.isShowing()) {
            dialog.cancel();
        }

        Toast toast = Toast.makeText(AllocatedUpcomingTrip.this, getString(R.string.txt_error_cant_start_trip), Toast.LENGTH_SHORT);
        View toastView = toast.getView();
        toastView.setBackgroundColor(Color.RED);
        TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
        toastMessage.setTextSize(25);
        toast.show();
        cancel();
    }

    @Override
    public void onChargesCancelled() {
    }

    /**
     * The parameter shadows the pickup field latLng, so here latLng is the service's latest
     * position. The camera jumps to the point at the current zoom and then animates over 2000 ms
     * to bearing 90 and tilt 90.
     */
    private void updatePositionMarker(LatLng latLng) {

        if (previousMarker != null) {
            previousMarker.remove();
        }

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));
            previousMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_dot)).position(latLng).flat(true).rotation(15));

        CameraPosition currentPlace = new CameraPosition.Builder()
                .target(latLng).zoom(mMap.getCameraPosition().zoom).bearing(90).tilt(90).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 2000, null);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the started flag is saved; the trip itself comes back from the Intent and the
        // counters from the provider.
        outState.putBoolean("TRIP_STARTED", isTripStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onStart, so the service has normally been bound already.
        isTripStarted = savedInstanceState.getBoolean("TRIP_STARTED");
        // A started trip is shown again with its controls, its map fragment and its service
        // binding.
        if (isTripStarted) {
            viewGoneView.setVisibility(View.VISIBLE);
            notifyCustomerButton.setVisibility(View.GONE);
            findViewById(R.id.addMore).setVisibility(View.VISIBLE);
            mMapSwitch.setVisibility(View.VISIBLE);

            restoreTripState();
            if (mMap != null) {
                mMap.setMyLocationEnabled(false);
            }
        }
    }

    /**
     * Fields are checked only while the switch is checked, and only the visible ones; a distance
     * of only a decimal point counts as empty. A failed check sets the switch back to unchecked
     * and no dialog is shown.
     */
    @Override
    public void onClick(View view) {
        // The checks run in order: empty fare, then a distance that is empty once dots are
        // removed, then a distance above 5000. "." fails the second check, "5000.01" fails the
        // third, and "5000" passes to the dialog.
        if (mMapSwitch.isChecked() && fareEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(fareEdit.getText().toString())) {
            fareEdit.setError("Fare must be filled");
            mMapSwitch.setChecked(false);
            Toast toast = Toast.makeText(AllocatedUpcomingTrip.this, "Please enter Fare", Toast.LENGTH_LONG);
            View toastView = toast.getView();
            TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
            toastMessage.setTextSize(25);
            toastView.setBackgroundColor(Color.RED);
            toast.show();
        } else if (mMapSwitch.isChecked() && distanceEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(distanceEdit.getText().toString().replace(".", ""))) {
            distanceEdit.setError("Distance must be entered");
            mMapSwitch.setChecked(false);
            Toast toast = Toast.makeText(AllocatedUpcomingTrip.this, "Please enter distance", Toast.LENGTH_LONG);
            View toastView = toast.getView();
            TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
            toastMessage.setTextSize(25);
            toastView.setBackgroundColor(Color.RED);
            toast.show();
        } else if (mMapSwitch.isChecked() && distanceEdit.getVisibility() == View.VISIBLE && Double.parseDouble(distanceEdit.getText().toString())>5000) {
            distanceEdit.setError("Correct value must be entered");
            mMapSwitch.setChecked(false);
            Toast toast = Toast.makeText(AllocatedUpcomingTrip.this, "Please enter correct value. You Can not enter value more than 5000.", Toast.LENGTH_LONG);
            View toastView = toast.getView();
            TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
            toastMessage.setTextSize(15);
            toastView.setBackgroundColor(Color.RED);
            toast.show();
        } else {
            // The title, the message and the flag passed to the dialog all follow the switch
            // state. With cancelable set to false, the dialog can only be closed through its own
            // buttons.
            dialogFragment = StartTripConfirmationDialog.newInstance(mMapSwitch.isChecked() ? R.string.stop_trip : R.string.start_trip,
                    mMapSwitch.isChecked() ? R.string.stop_trip_message : R.string.start_trip_message, mMapSwitch.isChecked());

            dialogFragment.setCancelable(false);
            dialogFragment.show(getFragmentManager(), "trip_allocation_dialog");
        }
    }

    /**
     * A started trip opens the route from pickup to destination; otherwise it opens the route from
     * the first location fix to pickup. A missing point, or a missing Maps app for the explicit
     * class, throws an exception that ends in the toast.
     */
    public void showDirection(View view) {

        try {
            // Only the route that is opened is built, so a missing point of the other one does not
            // stop it.
            String tripRouteUrl = !isTripStarted ? null : String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                    latLng.latitude, latLng.longitude, destinationLatLng.latitude, destinationLatLng.longitude);
            // Locale.ENGLISH keeps a dot as the decimal separator, and %f writes six decimals, so
            // 1.5 becomes "1.500000".
            String pickupRouteUrl = isTripStarted ? null : String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                    currentLocationLatLng.latitude, currentLocationLatLng.longitude, latLng.latitude, latLng.longitude);
            Intent intent;
            if (isTripStarted) {
                intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(tripRouteUrl));
            } else {
                intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(pickupRouteUrl));
            }


            intent.setClassName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(AllocatedUpcomingTrip.this, "Data is missing...! Try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saved charges are loaded only when the stored trip id matches this trip; otherwise the
     * in-memory values prefill the dialog. An empty saved waiting time counts as 0 minutes.
     */
    public void onMoreClick(View view) {
        PrefsManager prefs = new PrefsManager(AllocatedUpcomingTrip.this);
        if (prefs.getExtraChargeTripId().equals(tripEntity.getTripID())) {
            tollCharges = prefs.getTollCharges();
            parkingCharges = prefs.getParkingCharges();
            waitingMinutes = TextUtils.isEmpty(prefs.getWaitingTime()) ? 0 : Long.parseLong(prefs.getWaitingTime());
        }
        MoreDialogFragment dialogFragment = MoreDialogFragment.newInstance(tollCharges, parkingCharges, String.valueOf(waitingMinutes));
        dialogFragment.setListener(this);
        dialogFragment.show(getSupportFragmentManager(), "MORE_DIALOG_FRAGMENT");
    }

    @Override
    public void onChargesSubmitted(String tollCharges, String parkingCharges, String waitingTime) {
        this.tollCharges = tollCharges;
        this.parkingCharges = parkingCharges;
        if (!TextUtils.isEmpty(waitingTime))
            waitingMinutes = Long.parseLong(waitingTime);
        PrefsManager prefs = new PrefsManager(AllocatedUpcomingTrip.this);
        prefs.saveExtraChargesForTrip(tripEntity.getTripID(), tollCharges, parkingCharges, waitingTime);
    }


    /**
     * Reports arrival at pickup with status 100. Latitude and longitude are sent as 0 when no
     * location fix has arrived yet.
     */
    public void onReachedPickup(View view) {
        dialog.setMessage("Please wait..");
        dialog.show();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(getString(R.string.base_url))
                .path("Admin/Android/driver_api/receive_trip_location_new.php")
                .appendQueryParameter("action", "vehicle_on_location");


        PrefsManager prefsManager = new PrefsManager(AllocatedUpcomingTrip.this);

        builder.appendQueryParameter("caller_id", prefsManager.getDriverMobileNumber());
        builder.appendQueryParameter("status", String.valueOf(100));
        builder.appendQueryParameter("trip_id", tripEntity.getTripID());
        builder.appendQueryParameter("lat", String.valueOf(currentLocationLatLng != null ? currentLocationLatLng.latitude : 0));
        builder.appendQueryParameter("long", String.valueOf(currentLocationLatLng != null ? currentLocationLatLng.longitude : 0));

        // Each tap builds a new queue and disables caching, so every report reaches the server.
        RequestQueue queue = Volley.newRequestQueue(AllocatedUpcomingTrip.this);
        Log.e(TAG, "onReachedPickup URL=" + builder.build().toString());

        StringRequest stringRequest = new StringRequest(builder.build().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }

                        Log.e(TAG, "Response of receive_trip_location_new=>" + response);
                        // Only a body of exactly "200" counts as success. Success hides the
                        // arrival and charges controls and shows the start switch.
                        if (response.equals("200")) {
                            notifyCustomerButton.setVisibility(View.GONE);
                            findViewById(R.id.addMore).setVisibility(View.GONE);
                            mMapSwitch.setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.txtAddress)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_home, 0, 0, 0);
                        } else {
                            Toast.makeText(AllocatedUpcomingTrip.this, "Something went wrong.Please Try again.", Toast.LENGTH_LONG).show();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                Log.e(TAG, "Response of receive_trip_location_new=>" + error.toString());
                Toast.makeText(AllocatedUpcomingTrip.this, "Please Try again.", Toast.LENGTH_LONG).show();
            }
        });
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * Posts the trip id and flag "CBD" as form fields. Any successful response, whatever its body,
     * restarts the app at the splash screen with a cleared task.
     */
    public void onCancelled(final String tripId) {

        dialog.setMessage("Please wait...");
        dialog.show();
        Log.e(TAG, "onCancelled url =>" + "https://app.taxi-operator.example/Admin/cancel_allocated_trip_api.php");


        jsonParams.put("iTripId", tripId);
        String cancelFlag = "CBD";
        jsonParams.put("flag", cancelFlag);
        Log.d("TRIP_ID_ALEX_SIR", String.valueOf(tripId));

        RequestQueue queue = Volley.newRequestQueue(AllocatedUpcomingTrip.this);
        StringRequest cancelRequest = new StringRequest(Request.Method.POST, "https://app.taxi-operator.example/Admin/cancel_allocated_trip_api.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                Log.e(TAG, "response=" + response);
                Toast.makeText(AllocatedUpcomingTrip.this, "Trip has been cancelled!", Toast.LENGTH_LONG).show();
                Intent splashActivityIntent = new Intent(AllocatedUpcomingTrip.this, SplashScreenActivity.class);
                splashActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(splashActivityIntent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                Toast.makeText(AllocatedUpcomingTrip.this, "Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return jsonParams;
            }
        };
        cancelRequest.setShouldCache(false);
        // Each attempt waits up to 6000 ms, with Volley's default retry count and backoff.
        cancelRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        cancelRequest.setShouldCache(false);
        queue.add(cancelRequest);
    }

    /**
     * Opens the dialer with the customer's number filled in; it does not place the call.
     */
    public void onCallPhone(View view) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tripEntity.getMobileCustomer())));
    }

    /**
     * Opens the cancel dialog for this trip's id.
     */
    public void onCancelTrip(View view) {
        CancelTripDialogFragment.newInstance(tripEntity.getTripID()).show(getFragmentManager(), "cancel_trip");
    }

    /**
     * Appends one line to log.txt at the external storage root and creates the file first if
     * needed. Writer.append turns a null message into the text "null". IO failures are only
     * printed.
     */
    public void appendLog(String text) {
        File logFile = new File(Environment.getExternalStorageDirectory() + File.separator + "log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void restoreTripState() {
        // The map restored with the screen and the binding from onStart are kept.
        if (getFragmentManager().findFragmentByTag("map") == null) {
            mMapFragment = MapFragment.newInstance();
            FragmentTransaction fragmentTransaction =
                    getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map_container, mMapFragment, "map");
            fragmentTransaction.commit();
        }
        setUpMapIfNeeded();
        // Binds only when onStart has not already done so.
        if (!mIsBound) doBinding();
    }

    /**
     * Fits the camera to the bounds of the points with no padding; a null or empty list changes
     * nothing. The work is posted to the UI thread, since the map must be changed there.
     */
    private void animateCamera(final List<LatLng> latLngs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (latLngs != null && latLngs.size() > 0) {
                    for (LatLng point : latLngs) {
                        builder.include(point);
                    }
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
                    mMap.moveCamera(update);
                    mMap.animateCamera(update);
                }
            }
        });
    }

    /**
     * Draws the route from the first location fix to pickup. The result holds a "steps" array;
     * each step's encoded polyline is decoded and posted as its own segment, with a 100 ms pause
     * between steps. Three steps mean three messages, and so three polylines. IO and JSON errors
     * are only logged, and the dialog closes when the task ends.
     */
    public class DirectionTask extends AsyncTask<LatLng, Void, Void> {

        @Override
        protected Void doInBackground(LatLng... params) {
            JSONParser jsonParser = JSONParser.getInstance();
            try {
                JSONObject json = jsonParser.getDirection(AllocatedUpcomingTrip.this, params[0], params[1]);
                JSONArray routeArray = json.getJSONArray("steps");
                for (int i = 0; i < routeArray.length(); i++) {
                    JSONObject jsonObject = routeArray.getJSONObject(i);
                    JSONObject polyline = jsonObject.getJSONObject("polyline");
                    String encodedString = polyline.getString("points");
                    List<LatLng> points = PolyUtil.decode(encodedString);

                    onDirectionTaskBackground(points);
                    try {
                        // The pause spaces the segment messages out, so the route appears step by
                        // step.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                appendLog(e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                appendLog(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Please wait..");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog also closes here when no segment arrived, for example after a logged
            // error.
            if (dialog.isShowing()) dialog.cancel();

        }
    }
}
