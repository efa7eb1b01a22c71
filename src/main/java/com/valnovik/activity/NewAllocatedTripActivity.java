/*
 * Runs the driver's screen for a ride in progress: a map with the pickup marker, and a sliding
 * panel with live distance, travel and waiting time plus fare and promo-code fields. onStart binds
 * to MeterService. Once connected, the activity registers mCallback, whose methods post each
 * report to mHandler on the main thread, where views and the position marker are updated. The map
 * switch opens a confirmation dialog, and doStartStopTrip then starts or stops the meter through
 * mService. A trip with status 110 is resumed from the meter totals saved in the content provider.
 * When the service reports that the trip stopped, the handler opens NewFareActivity with the trip,
 * meter and fare data.
 */
package com.valnovik.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovik.IRemoteService;
import com.valnovik.IRemoteServiceCallBack;
import com.valnovik.R;
import com.valnovik.component.provider.MainTable;
import com.valnovik.component.service.MeterService;
import com.valnovik.entity.MeterEntity;
import com.valnovik.fragment.UpcomingFragment;
import com.valnovik.fragment.tabs.fragment.StartTripConfirmationDialog;
import com.valnovik.utils.Constant;
import com.valnovik.utils.GetDirectionTask;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.valnovik.widget.MySwitch;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own panel-slide listener, first-location listener and switch click listener; the
 * panel callbacks do nothing.
 */
public class NewAllocatedTripActivity extends Activity implements
        SlidingUpPanelLayout.PanelSlideListener,
        GoogleMap.OnMyLocationChangeListener, View.OnClickListener {

    /**
     * Handled in the same switch as the MeterService report codes, so its value must differ from
     * theirs or the switch will not compile.
     */
    private static final int REPORT_DECODE_PATH = 6;
    private static final String TAG = "NewAllocatedTripActivit";

    /**
     * Extra keys read by NewFareActivity: the fare is the driver's fareEdit text, while the
     * distance is always sent as an empty string.
     */
    public static final String KEY_DIST_DRIVER = "key_dist_driver";
    public static final String KEY_FARE_DRIVER = "key_fare_driver";


    private TextView distance;
    private TextView travelTime;
    private TextView waitingTime;
    private EditText fareEdit;
    private EditText promo_code;
    private Button btnApply;


    private GetDirectionTask directionTask;
    /**
     * Pickup position parsed from KEY_PICK_GEO_LOC; it stays null when parsing fails, and setUpMap
     * then adds no marker and moves no camera.
     */
    private LatLng sGeo;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private String locationName;
    private MapFragment mMapFragment;
    private GoogleMap mMap;
    /**
     * Distance total restored from the provider row and passed to the service as the starting
     * value of the meter.
     */
    private double dis;
    private LatLng destinationLatLng;
    private LatLng currentLocationLatLng;
    private MySwitch mMapSwitch;
    private ProgressDialog dialog;
    private View viewGoneView;
    /**
     * The confirmation dialog currently shown; cancel() dismisses it.
     */
    private DialogFragment dialogFragment;
    /**
     * Set only after the server accepts a code, cleared when the field is emptied, and forwarded
     * to the fare screen.
     */
    private String promoCode = "";
    private Map<String, String> jsonParams = new HashMap<>();

    /**
     * Callback handler to distance
     */
    IRemoteServiceCallBack mCallback = new IRemoteServiceCallBack.Stub() {
        @Override
        public void setDistance(double dis) throws RemoteException {
            Message.obtain(mHandler, MeterService.REPORT_DISTANCE, Double.valueOf(dis)).sendToTarget();

        }

        @Override
        public void setTravelTime(String travelTime) throws RemoteException {
            Message.obtain(mHandler, MeterService.REPORT_TRAVEL_TIME, travelTime).sendToTarget();
        }

        @Override
        public void setWaitingTime(String waitingTime) throws RemoteException {
            Message.obtain(mHandler, MeterService.REPORT_WAITING_TIME, waitingTime).sendToTarget();
        }

        @Override
        public void onLocationChange(double lat, double lng) throws RemoteException {

            Message.obtain(mHandler, MeterService.REP_LAT_LNG, new LatLng(lat, lng)).sendToTarget();
        }

        @Override
        public void onStopMeterService(long traveTime, long waitingTime, double dis) throws RemoteException {
            // Bundles the final totals into one object so the handler can read them from msg.obj.
            final MeterEntity meterEntity = new MeterEntity(traveTime, waitingTime, dis);

            Message.obtain(mHandler, MeterService.REPORT_STOP_TRIP, meterEntity).sendToTarget();
        }

        @Override
        public void displayErrorDialog() throws RemoteException {
        }
    };

    /**
     * Handle distance and travel time message from background service
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MeterService.REPORT_DISTANCE:
                    if (distance != null) {
                        // msg.obj holds the boxed Double posted by setDistance, and the cast
                        // unboxes it for the format string.
                        distance.setText(getString(R.string.txt_text_short_float_km, (double) msg.obj));

                    }
                    break;
                case MeterService.REPORT_TRAVEL_TIME:
                    if (travelTime != null) {
                        travelTime.setText((String) msg.obj);
                    }
                    break;
                case MeterService.REPORT_WAITING_TIME:
                    if (waitingTime != null) {
                        waitingTime.setText((String) msg.obj);
                    }
                    break;
                case MeterService.REP_LAT_LNG:
                    updatePositionMarker((LatLng) msg.obj);
                    break;
                case REPORT_DECODE_PATH:
                    // msg.obj is the list of LatLng points of the route, drawn as one blue line
                    // before the progress dialog is closed.
                    mMap.addPolyline(new PolylineOptions()
                            .color(getResources().getColor(android.R.color.holo_blue_dark))
                            .addAll((List) msg.obj));

                    if (dialog.isShowing()) dialog.cancel();
                    break;

                case MeterService.REPORT_STOP_TRIP:
                    // Data for the fare screen comes partly from the launching intent and partly
                    // from the final meter totals in msg.obj.
                    Intent mGetIntent = getIntent();
                    Intent mIntent = new Intent(NewAllocatedTripActivity.this, NewFareActivity.class);
                    // NEW_TASK together with CLEAR_TASK empties the task, so back from the fare
                    // screen cannot return to this finished ride.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Bundle bundle = new Bundle();

                    bundle.putString(KEY_TRIP, mGetIntent.getStringExtra(KEY_TRIP));
                    // The package id (1) and the package category ("3") are fixed values, whatever
                    // the launching intent holds.
                    bundle.putInt(KEY_PKG_ID, 1);
                    bundle.putLong(KEY_TRAVEL_TIME, ((MeterEntity) msg.obj).travel_time);
                    bundle.putLong(KEY_WAITING_TIME, ((MeterEntity) msg.obj).waiting_time);
                    bundle.putDouble(KEY_DIS, ((MeterEntity) msg.obj).dis);
                    // An empty or missing AC flag or vehicle type defaults to 1, an empty city id
                    // (a ride booked before the driver's profile arrived) to 0.
                    bundle.putInt(KEY_IS_AC,
                            Integer.parseInt(TextUtils.isEmpty(mGetIntent.getStringExtra(KEY_IS_AC))
                                    ? "1" : mGetIntent.getStringExtra(KEY_IS_AC)));

                    bundle.putString(KEY_CUSTOMER_MOBILE, mGetIntent.getStringExtra(KEY_CUSTOMER_MOBILE));
                    bundle.putInt(KEY_IS_V_TYPE,
                            Integer.parseInt(TextUtils.isEmpty(mGetIntent.getStringExtra(KEY_IS_V_TYPE))
                                    ? "1" : mGetIntent.getStringExtra(KEY_IS_V_TYPE)));

                    bundle.putInt(KEY_CITY_ID, Integer.parseInt(TextUtils.isEmpty(mGetIntent.getStringExtra(KEY_CITY_ID))
                            ? "0" : mGetIntent.getStringExtra(KEY_CITY_ID)));
                    bundle.putString(KEY_PKG_CAT_ID, "3");
                    bundle.putString(KEY_FARE_TERMS, UpcomingFragment.getFareTerms());
                    bundle.putString(KEY_PICK_UP_TIME, mGetIntent.getStringExtra(KEY_PICK_UP_TIME));
                    // The raw text of the fare field; onClick refuses to open the stop dialog
                    // while this field is empty.
                    bundle.putString(KEY_FARE_DRIVER, fareEdit.getText().toString());
                    bundle.putString(KEY_DIST_DRIVER, "");
                    bundle.putString(KEY_PROMO_CODE,promoCode );
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Decides the switch state in cancel(), blocks the back button, and is kept across recreation
     * by onSaveInstanceState.
     */
    private boolean isTripStarted = false;

    /**
     * The single current-position marker; each location report removes it and adds a new one.
     */
    private Marker previousMarker = null;

    /**
     * Meter totals restored from the provider; startTrip passes them to the service, so a fresh
     * trip starts them at zero.
     */
    private long travel_time = 0L;
    private long waiting_time = 0L;

    /**
     * Service connection variable
     * which will define function call
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // asInterface gives a proxy when the binder is remote and the service object itself
            // when it runs in the same process.
            mService = IRemoteService.Stub.asInterface(service);

            try {
                mService.registerCallBack(mCallback);

                // Only status 110 resumes the meter here; any other status leaves it idle until
                // the driver uses the switch.
                int tripStatus = Integer.parseInt(getIntent().getStringExtra(KEY_TRIP_STATUS));

                if (tripStatus == 110) {

                    //Trip in progress: restore the saved meter values
                    String columns[] = {"_id", "travel_time",
                            "waiting_time", "distance", "trip_id"};

                    // One row, keyed by Constant.PROVIDER_ID, holds the saved totals and the trip
                    // id they belong to.
                    Cursor c = getContentResolver().query(MainTable.CONTENT_URI, columns, "_id=?",
                            new String[]{String.valueOf(Constant.PROVIDER_ID)}, null);


                    // With no saved row, nothing is resumed.
                    if (c.moveToFirst()) {

                        String dis_str = c.getString(c.getColumnIndex("distance"));
                        String travel_time_str = c.getString(c.getColumnIndex("travel_time"));
                        String waiting_time_str = c.getString(c.getColumnIndex("waiting_time"));
                        // A new ride finds the previous trip's totals in the row: it starts from zero.
                        if (!getIntent().getStringExtra(KEY_TRIP).equals(c.getString(c.getColumnIndex("trip_id")))) {
                            dis_str = travel_time_str = waiting_time_str = "0";
                        }
                        // The totals are stored as strings. For example, a saved trip_id of T1 and
                        // an intent trip of T2 reset all three to "0", so the service starts
                        // counting from zero.
                        travel_time = Long.parseLong(travel_time_str);
                        waiting_time = Long.parseLong(waiting_time_str);
                        isTripStarted = true;
                        dis = Double.parseDouble(dis_str);
                        // cancel() runs after isTripStarted is set, so the switch shows the
                        // running state before the meter restarts.
                        cancel();
                        startTrip();
                    }

                }
            } catch (RemoteException e) {
                // A failed registration is written only to the log file, and no trip is resumed.
                appendLog(e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Toast.makeText(NewAllocatedTripActivity.this, "Unbind done", Toast.LENGTH_SHORT).show();
            mService = null;
        }
    };
    /**
     * Intent and bundle keys shared between the launching screen, this activity and
     * NewFareActivity.
     */
    public static final String KEY_TRAVEL_TIME = "key_travel_time";
    public static final String KEY_WAITING_TIME = "key_waiting_time";
    public static final String KEY_DIS = "key_dis";
    public static final String KEY_IS_AC = "key_is_ac";
    public static final String KEY_CUSTOMER_MOBILE = "key_customer_mobile";
    public static final String KEY_IS_V_TYPE = "key_vehicle_type";
    public static final String KEY_CITY_ID = "key_city_id";
    public static final String KEY_PKG_CAT_ID = "key_pkg_cat_id";
    public static final String KEY_PICK_GEO_LOC = "key_pick_geo_loc";
    public static final String KEY_PICK_UP_TIME = "key_pick_up_dateTime";
    public static final String KEY_PKG_ID = "key_pkg_id";
    public static final String KEY_COUNTRY_CODE = "key_country_code";
    public static final String KEY_PICK_UP_ADDRESS = "key_pick_up_address";
    public static final String KEY_CUSTOMER_NAME = "key_customer_name";
    public static final String KEY_FARE_TERMS = "key_fare_terms";
    public static final String KEY_TRIP = "key_trip";
    public static final String KEY_TRIP_STATUS = "key_trip_status";
    public static final String KEY_PROMO_CODE = "key_promo_code";
    /**
     * Null until onServiceConnected and again after a disconnect; startTrip and stopTrip call it
     * directly, so they depend on the connection already being up.
     */
    private IRemoteService mService;
    /**
     * Set as soon as bindService is called, before the connection arrives; it guards doUnBinding
     * and restoreTripState.
     */
    private boolean mIsBound;
    private static final int MY_SOCKET_TIMEOUT_MS = 6000;
    private ScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // cancel() at the end of this setup needs mMapSwitch, so the switch must be looked up
        // before it. isTripStarted is still false there, so the switch starts checked.
        super.onCreate(savedInstanceState); // Always call the superclass method first
        Constant.updateLocale(this);
        setContentView(R.layout.activity_new_allocated_trip);
        Log.e(TAG,"inside NewAllocatedTripActivity="+TAG);

        //Keep the screen on and dim what is behind the window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setTitle("RIDE IN PROGRESS");
        dialog = new ProgressDialog(this);


        //Initiliase slider
        final View linearLayout = findViewById(R.id.linearLayout);
        mMapSwitch = (MySwitch) findViewById(R.id.map_switch);
        viewGoneView = findViewById(R.id.viewGoneView);
        viewGoneView.setVisibility(View.GONE);

        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingLayout);
        // An anchor of 0.4 of the height matches the expandPane(0.4f) used by the header click
        // below.
        mSlidingUpPanelLayout.setAnchorPoint(0.4f);
        mSlidingUpPanelLayout.setEnableDragViewTouchEvents(true);

        //Listener for alert dialog
        mMapSwitch.setOnClickListener(this);
        cancel();

        //Configure slider
        int height = getResources().getDimensionPixelSize(R.dimen.paralax_offset_n);

        mSlidingUpPanelLayout.setPanelHeight(height);
        mSlidingUpPanelLayout.setScrollableView(mScrollView, 0);
        mSlidingUpPanelLayout.setPanelSlideListener(this);
        // Must run before setUpMapIfNeeded, because setUpMap uses sGeo for the pickup marker and
        // the first camera position.
        setSourceDestinationLatLng();

        //Initialise All Id's
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        distance = (TextView) findViewById(R.id.txtDistance);
        travelTime = (TextView) findViewById(R.id.txtTravelTime);
        waitingTime = (TextView) findViewById(R.id.txtWaitingTime);
        fareEdit = (EditText) findViewById(R.id.fare_pkg3);
        promo_code = (EditText) findViewById(R.id.promo_code);
        btnApply = (Button) findViewById(R.id.btnApply);
        // Adds underline by OR-ing the flag, so the existing paint flags are kept.
        btnApply.setPaintFlags(btnApply.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Apply stays hidden until the promo field has text.
        btnApply.setVisibility(View.GONE);


        fareEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // After recreation the restored fragment is kept.
        mMapFragment = (MapFragment) getFragmentManager().findFragmentByTag("map");
        if (mMapFragment == null) {
            mMapFragment = MapFragment.newInstance();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.map_container, mMapFragment, "map");
            transaction.commit();
        }

        //This will initialise the map
        setUpMapIfNeeded();
        mMapSwitch.setVisibility(View.VISIBLE);

        //Button click listener
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click cycles the panel: expanded goes to collapsed, anchored goes to fully
                // expanded, and anything else goes to the 0.4 anchor.
                if (mSlidingUpPanelLayout.isExpanded())
                    mSlidingUpPanelLayout.collapsePane();
                else if (mSlidingUpPanelLayout.isAnchored())
                    mSlidingUpPanelLayout.expandPane();
                else {
                    mSlidingUpPanelLayout.expandPane(0.4f);
                }
            }
        });

        promo_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the field drops the accepted code. Changing it to other text keeps the
                // old accepted code until a new check succeeds.
                if (TextUtils.isEmpty(promo_code.getText().toString())) {
                    btnApply.setVisibility(View.GONE);
                    promoCode = "";
                } else {
                    btnApply.setVisibility(View.VISIBLE);
                }
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(promo_code.getText().toString())) {
                    promo_code.setError(getString(R.string.txt_must_enter_a_promo_code));
                } else {

                    onPromoCodeCheck();

                }

            }
        });
        promo_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // && binds tighter than ||, so either an Enter key event or the Done action
                // triggers the check.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (TextUtils.isEmpty(promo_code.getText().toString())) {
                        promo_code.setError(getString(R.string.txt_must_enter_a_promo_code));
                    } else {

                        onPromoCodeCheck();

                    }
                }
                // Returning false lets the default editor-action handling run as well.
                return false;
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries map setup for the case where the map was not yet available in onCreate.
        setUpMapIfNeeded();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen even while a trip is running, unlike back, which is blocked then.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The pickup position is expected as "lat,lng", for example "12.97,77.59", giving
     * LatLng(12.97, 77.59). A missing extra, a single value or non-numeric text is caught and
     * logged, and sGeo stays null.
     */
    private void setSourceDestinationLatLng() {
        locationName = getIntent().getStringExtra(KEY_PICK_UP_ADDRESS);
        try {
            String latAndLong = getIntent().getStringExtra(KEY_PICK_GEO_LOC);
            String geoLocation[] = latAndLong.split(",");
            sGeo = new LatLng(Double.parseDouble(geoLocation[0]), Double.parseDouble(geoLocation[1]));
            Log.d("DriverApp", geoLocation[0] + geoLocation[0]);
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
     * Method will initialise GoogleMap object
     */
    private void setUpMapIfNeeded() {

        // setUpMap runs only on the first successful getMap, so the listener and the pickup marker
        // are added once.
        if (mMap == null) {
            //Gmap instance set to GMap object
            mMap = mMapFragment.getMap();
            if (mMap != null) setUpMap();
        }
    }


    private void setUpMap() {

        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setMyLocationEnabled(true);
        // One-shot listener: onMyLocationChange removes it after the first real fix.
        mMap.setOnMyLocationChangeListener(this);

        if (sGeo != null)
            mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green))
                    .position(sGeo)
                    .title("Source")
                    .snippet(locationName)
                    .anchor(0.0f, 1.0f));


        if (sGeo != null) {
            // Opens at street-level zoom 15 centred on the pickup.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sGeo, 15));
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens on every start; unbinding happens only in onDestroy.
        doBinding();

    }

    @Override
    public void onMyLocationChange(Location location) {
        // A null location leaves the listener in place, so it keeps waiting for a real fix.
        if (location != null) {
            currentLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.setOnMyLocationChangeListener(null);
        }
    }


    /**
     * Initialise service to calculate distance and travel time
     */
    private void startTrip() {

        // Clearing removes the pickup marker and any route. The my-location layer is switched off
        // because updatePositionMarker draws the position from service reports instead.
        if (mMap != null) mMap.clear();
        isTripStarted = true;
        if (mMap != null) mMap.setMyLocationEnabled(false);
        viewGoneView.setVisibility(View.GONE);
        //Save trip status
        saveTripState();

        try {
            // The service continues from the given totals, which are either restored values or
            // zero.
            mService.onStart(getIntent().getStringExtra(KEY_TRIP),
                    travel_time, waiting_time, dis
            );
        } catch (RemoteException e) {
            appendLog(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Function will stop meter service
     */
    private void stopTrip() {

        // The fare screen is opened later, when the service reports REPORT_STOP_TRIP, not here.
        isTripStarted = false;
        try {
            mService.onStop();

        } catch (RemoteException e) {
            e.printStackTrace();
            appendLog(e.getMessage());
        }

    }


    /**
     * Binding service to meter service
     */
    private void doBinding() {

        Intent intent = new Intent(this, MeterService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Unbinding service from meter service
     */
    private void doUnBinding() {

        // Unregisters the callback first, and only when connected, so the service stops calling
        // into this activity before the unbind.
        if (mIsBound) {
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

    @Override
    protected void onDestroy() {

        // The direction task and the progress dialog are stopped before unbinding; a dialog left
        // showing after destroy would leak its window.
        if (directionTask != null)
            directionTask.cancel(true);

        if (dialog != null && dialog.isShowing()) dialog.cancel();

        doUnBinding();
        super.onDestroy();
    }

    /**
     * Function will switch trip states
     * Its a toggle
     */
    public void doStartStopTrip(boolean isCheckd) {

        // true means stop, matching onClick, which reads a checked switch as a request to stop.
        if (isCheckd) {
            stopTrip();

        } else startTrip();
    }

    @Override
    public void onPanelSlide(View view, float v) {

    }



    @Override
    public void onPanelCollapsed(View panel) {

    }

    @Override
    public void onPanelAnchored(View view) {

    }

    @Override
    public void onPanelExpanded(View view) {
    }

    @Override
    public void onClick(View view) {

        // Stopping needs a fare; the switch is unchecked again so it keeps showing the running
        // trip.
        if (mMapSwitch.isChecked() && TextUtils.isEmpty(fareEdit.getText().toString())) {
            fareEdit.setError("Fare must be filled");
            mMapSwitch.setChecked(false);
        } else {
            // Title, message and mode all follow the switch state. The dialog cannot be cancelled,
            // so the driver must pick an action.
            dialogFragment = StartTripConfirmationDialog.newInstance(mMapSwitch.isChecked() ? R.string.stop_trip : R.string.start_trip,
                    mMapSwitch.isChecked() ? R.string.stop_trip_message : R.string.start_trip_message,
                    mMapSwitch.isChecked());

            dialogFragment.setCancelable(false);
            dialogFragment.show(getFragmentManager(), "trip_allocation_dialog");
        }
    }

    /**
     * Will cancel the alert dilaog
     * and also set switch appropriate
     * to their current mode
     */
    public void cancel() {
        // A running trip shows the switch unchecked, and an idle one shows it checked.
        mMapSwitch.setChecked(!isTripStarted);
        if (dialogFragment != null) dialogFragment.dismiss();
    }


    public void onCallPhone(View v) {
        // ACTION_DIAL only opens the dialer with the customer's number filled in; it does not
        // place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getIntent().getStringExtra(KEY_CUSTOMER_MOBILE))));
    }

    @Override
    public void onBackPressed() {

        // Back does nothing while a trip is running, so the ride screen cannot be left that way.
        if (!isTripStarted) {
            super.onBackPressed();
        }
    }

    /**
     * Function will update previous marker to map
     *
     * @param latLng
     */
    private void updatePositionMarker(LatLng latLng) {


        // Removing the old marker first keeps exactly one position marker on the map.
        if (previousMarker != null) {
            previousMarker.remove();
        }
        // Recentres on the new point and keeps the driver's current zoom.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));

        previousMarker = mMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_dot))
                .position(latLng)
                .flat(true)
                .rotation(15));


        CameraPosition cameraPosition =
                CameraPosition.builder()
                        .target(latLng)
                        .zoom(mMap.getCameraPosition().zoom)
                        .bearing(90)
                        .tilt(90)
                        .build();


    }


    @Override
    protected void onSaveInstanceState(Bundle state) {

        // Only the started flag is saved; the meter totals come back from the provider when the
        // service reconnects.
        state.putBoolean("TRIP_STARTED", isTripStarted);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        isTripStarted = savedInstanceState.getBoolean("TRIP_STARTED");

        // The map may still be null here; the flag and the switch are restored even without it.
        if (isTripStarted) {
            viewGoneView.setVisibility(View.GONE);
            mMapSwitch.setVisibility(View.VISIBLE);
            // Restore Trip data from db if Trip in progress
            restoreTripState();

            if (mMap != null)
                mMap.setMyLocationEnabled(false);
        }
    }

    /**
     * Function will set trip status
     */
    private void saveTripState() {
        PrefsManager prefsManager = new PrefsManager(this);

        // Stores through PrefsManager that a trip is active, together with the trip id and the
        // customer mobile.
        prefsManager.saveIfTripStarted(1,
                getIntent().getStringExtra(KEY_TRIP),
                "", getIntent().getStringExtra(KEY_CUSTOMER_MOBILE));

    }

    public void appendLog(String text) {
        // Appends to log.txt at the root of external storage, creating the file first if needed.
        File logFile = new File(Environment.getExternalStorageDirectory() + File.separator + "log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {

            // The true argument opens the FileWriter in append mode, so earlier entries are kept.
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

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.map_container, mMapFragment, "map");
            transaction.commit();
        }

        //This will initialise the map
        setUpMapIfNeeded();

        //Bind to the meter service
        if (!mIsBound) doBinding();

    }


    public void onPromoCodeCheck() {


        fareEdit.setError(null);

        //Close soft input method
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The fare field's window token is used only to hide the keyboard for this window.
        imm.hideSoftInputFromWindow(fareEdit.getWindowToken(), 0);

        //Start progress dialog
        startDialog();

        Map<String, String> jsonParams = new HashMap<>();

        PrefsManager prefsManager = new PrefsManager(this);

        // The request carries the driver's mobile from preferences and the code as typed.
        jsonParams.put("driver_mobile", prefsManager.getDriverMobileNumber());
        jsonParams.put("code", promo_code.getText().toString());

        MyVolleyRequest objMyVolleyRequest = MyVolleyRequest.getInstance(this);
        objMyVolleyRequest.setResponseListener(new MyVolleyRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject mJsonObject) {
                // The progress dialog is closed on both success and error before the result is
                // shown.
                stopDialog();
                parseJsonObject(mJsonObject);

            }

            @Override
            public void onError(String errorMessage) {
                stopDialog();
                Toast.makeText(NewAllocatedTripActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });

        Log.e(TAG,"onPromoCodeCheck url =>"+"https://webapp.ride-booking.example/app/index.php?r=Booking/ApplyReferralCode");

        // Sent as a POST; the result arrives through the listener set above.
        objMyVolleyRequest.addPostRequest(jsonParams,"https://webapp.ride-booking.example/app/index.php?r=Booking/ApplyReferralCode");

    }

    private void parseJsonObject(JSONObject mJsonObject) {

        try {

            // A missing or non-numeric status throws JSONException and shows the server-error
            // toast.
            int status = mJsonObject.getInt("status");

            // Only status 200 accepts the code; any other status shows the server's message and
            // keeps the previous promoCode.
            if (status == 200) {
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setTitle("Success")
                        .setMessage(mJsonObject.getString("msg"))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

                // Takes the field text at response time, so an edit made while waiting is what
                // gets stored.
                promoCode = promo_code.getText().toString();


            } else {
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setTitle("Error")
                        .setMessage(mJsonObject.getString("msg"))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(NewAllocatedTripActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
        }
    }


    public void startDialog() {
        // Creates a new dialog each time, replacing the one created in onCreate.
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void stopDialog() {
        // Setting the field to null after dismissing makes a second call do nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
