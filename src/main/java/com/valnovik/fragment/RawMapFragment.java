/*
 * Shows open trips as markers on a map around the driver's position and lets the driver filter
 * them by a lower-priority vehicle type. A trip request carries the driver's mobile number and
 * current coordinates and is sent by vehiclePriority or refresh; the reply reaches onResponse. The
 * JSON parseJson turns each item into a MapTripEntity whose marker is labelled with the hours
 * until pickup, and the no-argument parseJson draws those markers and fits the camera. Location
 * updates from the GPS and network providers keep mLatLng and the "My Location" marker current,
 * and both the camera fit and the distance lookup use them. Tapping a trip marker fills a bottom
 * panel and, when needed, fetches distance and travel time in the background; the detail button
 * then hands that trip to the host activity.
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.activity.BookMyCabApplication;
import com.valnovik.activity.MyActivity;
import com.valnovik.entity.MapTripEntity;
import com.valnovik.utils.JSONParser;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.valnovik.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a MyActivity and must also implement OnRawMapFragmentListener.
 * onAttach and onResume cast it to both types, and onAttach fails with a ClassCastException
 * otherwise.
 */
public class RawMapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, MyVolleyRequest.ResponseListener, View.OnClickListener {


    private MapView mMapView;
    private GoogleMap mMap;
    private Location location;
    private LatLng mLatLng;
    private View rootView, bottomView;
    private TextView txtDateTime, txtDestination, txtTime, txtTitle;
    private ImageButton detail;
    private ProgressBar progressBar;
    private LocationManager mLocationManager;
    /**
     * List index of the last tapped trip marker. onMarkerClick sets it and the detail button reads
     * it; it is 0 until the first tap.
     */
    private int currentPosition;
    /**
     * The single "My Location" marker. It is kept so placeCurrentLocationMarker can remove the old
     * one before adding a new one at mLatLng.
     */
    private Marker currentMarker;

    private Button button0, button1, button2, button3;
    private String TAG = RawMapFragment.class.getName();
    /**
     * Key for the int given to newInstance. onAttach and onResume read it back for
     * onSectionAttached, and onSaveInstanceState copies it into the outgoing state.
     */
    public static final String KEY_MAP_ARGS = "KEY_MAP_ARGS";
    /**
     * Key under which onPause stores this fragment's saved state in the application object.
     * onDestroy stores null under it.
     */
    public static final String SAVED_STATE_KEY = RawMapFragment.class.getName();
    OnRawMapFragmentListener mListener;
    private MyVolleyRequest mRequest;
    /**
     * Trips from the latest response, in server order. onMarkerClick, currentPosition and the
     * distance task all refer to trips by their index in this list.
     */
    private List<MapTripEntity> mapTripEntityList;
    /**
     * Vehicle type sent by button1, read from PrefsManager when the root view is first built. An
     * empty string makes the button show a toast instead of sending a request. Because it is
     * static, all instances of this fragment share it.
     */
    private static String priority_One;
    /**
     * Vehicle types for button2 and button3, read at the same time and used the same way as
     * priority_One.
     */
    private String priority_Two;
    private String priority_Three;
    private PrefsManager manager;
    boolean check = false;
    /**
     * Any of the four priority buttons sets this to true, and nothing in this class sets it back
     * to false.
     */
    private boolean priorityButtonPressed = false;

    /**
     * mapargs goes into the arguments, where the lifecycle methods read it. savedState can be the
     * state that onPause stored in the application. setInitialSavedState applies it before the
     * fragment is created, so it must be called before the fragment is added, as it is here.
     */
    public static RawMapFragment newInstance(int mapargs, SavedState savedState) {
        RawMapFragment fragment = new RawMapFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_MAP_ARGS, mapargs);
        fragment.setArguments(args);
        fragment.setInitialSavedState(savedState);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle calls forwarded to it. This call pairs with
        // mMapView.onPause in onPause.
        mMapView.onResume();
        ((MyActivity) getActivity()).onSectionAttached(getArguments().getInt(KEY_MAP_ARGS));
        // Map setup and location updates both need Google Play services. Without it neither
        // happens and no location listener is registered.
        if (servicesConnected()) {
            setUpMapIfNeeded();
            // onPause removed the location listener; it is registered again here.
            requestUpdatesFromProvider(LocationManager.GPS_PROVIDER, R.string.not_support_gps);
            requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER, R.string.not_support_network);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnRawMapFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRawMapFragmentListener");
        }
        ((MyActivity) getActivity()).onSectionAttached(getArguments().getInt(KEY_MAP_ARGS));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is created once per fragment instance, before any request can be sent, so
        // parseJson and onMarkerClick can use it without null checks.
        mapTripEntityList = new ArrayList<>();
        // Initializing the maps library here lets BitmapDescriptorFactory and CameraUpdateFactory
        // be used even before the MapView's map is available.
        MapsInitializer.initialize(getActivity());
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The dialog appears only when both providers are off; with either one on, this screen can
        // still get a fix. setCancelable(false) stops the back key or an outside touch from
        // dismissing it.
        if (!gpsEnabled && !netGpsEnabled) {
            EnableGpsDialogFragment dialogFragment = new EnableGpsDialogFragment();
            dialogFragment.setCancelable(false);
            dialogFragment.show(getChildFragmentManager(), "enableGpsDialog");
        }

    }

    /**
     * Sends a getAllTrip request filtered by LowerPriorityVehType, so button2 with priority_Two
     * "X" sends lower_priority_vehicle_type=X. Each call replaces mRequest, so onDestroyView can
     * detach only the latest request. The reply comes back through onResponse or onError.
     */
    private void vehiclePriority(Location currentLocation, String LowerPriorityVehType) {
        // The bottom panel describes a tapped trip from the list that this request will replace,
        // so it is hidden first.
        bottomView.setVisibility(View.GONE);
        getActivity().setProgressBarIndeterminateVisibility(true);
        Map<String, String> param = new HashMap<>();
        final PrefsManager manager = new PrefsManager(getActivity());
        param.put("driverTrip", "getAllTrip");
        param.put("mobile", manager.getDriverMobileNumber());
        // Without a fix yet, both coordinates are sent as the string "0".
        param.put("lat", currentLocation != null ? Utils.getLatOrLng(getActivity(), currentLocation.getLatitude()) : "0");
        param.put("lng", currentLocation != null ? Utils.getLatOrLng(getActivity(), currentLocation.getLongitude()) : "0");
        param.put("lower_priority_vehicle_type",LowerPriorityVehType);
        mRequest = new MyVolleyRequest(getActivity());
        mRequest.setResponseListener(RawMapFragment.this);
        System.out.println("Start:" + System.currentTimeMillis());
        // The endpoint is the url_format string resource filled in with "triprequest".
        mRequest.addRequest(param, getString(R.string.url_format, "triprequest"));
    }

    // Reloads all trips without a lower-priority vehicle type and resets the priority buttons
    private void refresh(Location currentLocation) {
        bottomView.setVisibility(View.GONE);
        getActivity().setProgressBarIndeterminateVisibility(true);
        // Marks button0 as selected, because an empty vehicle type is the same unfiltered request
        // that button0 sends. Unlike the button, this does not change priorityButtonPressed or the
        // global priority.
        button0.setBackground(getResources().getDrawable(R.drawable.veh_prio_button_change));
        button1.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
        button3.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
        button2.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
        Map<String, String> param = new HashMap<>();
        final PrefsManager manager = new PrefsManager(getActivity());
        param.put("driverTrip", "getAllTrip");
        param.put("mobile", manager.getDriverMobileNumber());
        param.put("lat", currentLocation != null ? Utils.getLatOrLng(getActivity(), currentLocation.getLatitude()) : "0");
        param.put("lng", currentLocation != null ? Utils.getLatOrLng(getActivity(), currentLocation.getLongitude()) : "0");
        param.put("lower_priority_vehicle_type","");
        mRequest = new MyVolleyRequest(getActivity());
        mRequest.setResponseListener(RawMapFragment.this);
        System.out.println("Start:" + System.currentTimeMillis());
        mRequest.addRequest(param, getString(R.string.url_format, "triprequest"));
    }

    /**
     * Called with the server's reply to the latest request. It stops the title-bar progress
     * indicator and hands the JSON to parseJson, which rebuilds the list and redraws the map.
     */
    @Override
    public void onResponse(JSONObject mJsonObject) {

        System.out.println("End:" + System.currentTimeMillis());
        getActivity().setProgressBarIndeterminateVisibility(false);
        Log.d("TRIPS", mJsonObject.toString());
        parseJson(mJsonObject);
    }

    /**
     * The trip list and markers keep their previous contents. Only the indicator stops and a
     * generic error toast is shown.
     */
    @Override
    public void onError(String error) {
        getActivity().setProgressBarIndeterminateVisibility(false);
        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * The list is cleared before parsing, so a failed or empty reply leaves it empty. The map
     * redraw below still runs and then shows at most the "My Location" marker. Status 200 with an
     * empty data array shows the server's errmsg; any other status shows a server error toast. A
     * JSONException part-way through keeps the trips added before it.
     */
    public void parseJson(JSONObject jsonObject) {
        if (mapTripEntityList != null && !mapTripEntityList.isEmpty()) {
            mapTripEntityList.clear();
        }

        try {
            int status = jsonObject.getInt("status");
            if (status == 200) {
                JSONArray mJsonArray = jsonObject.getJSONArray("data");
                Gson gson = new Gson();
                // Items are appended in array order, so a data array of three items gives list
                // indexes 0, 1 and 2, matching their array positions.
                if (mJsonArray.length() > 0) {
                    for (int i = 0; i < mJsonArray.length(); i++) {
                        MapTripEntity mapTripEntity = getMapTripEntity(mJsonArray, gson, i);
                        mapTripEntityList.add(mapTripEntity);
                    }
                } else {
                    Toast.makeText(getActivity(), jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
                }


            } else {
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            Log.d("DriverApp", e.getMessage());
        }


        // The redraw runs even after a parse failure. LatLngBounds.Builder.build throws
        // IllegalStateException when no point was included, for example with no trips and no
        // location fix; that exception is caught here.
        try {
            parseJson();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Gson fills the entity from the item's JSON, and the rest builds its marker options. If
     * parsing the date, time or coordinates fails, the entity is still returned without marker
     * options. It stays in the list but gets no marker, so it cannot be tapped.
     */
    private MapTripEntity getMapTripEntity(JSONArray mJsonArray, Gson gson, int position) throws JSONException {
        MapTripEntity mapTripEntity = gson.fromJson(mJsonArray.getJSONObject(position).toString(), MapTripEntity.class);
        try {

            // Pickup date and time are joined with a space. The pattern expects a day name, a
            // comma, day-month-year, then a 12-hour time with an AM/PM marker, all read in US
            // locale.
            String pattern = "EEE,dd-MMM-yyyy hh:mm aa";
            String date = mapTripEntity.getPickupDate() + " " + mapTripEntity.getPickupTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
            LocalDateTime pickupDate = LocalDateTime.fromDateFields(simpleDateFormat.parse(date));
            LocalDateTime currentDate = LocalDateTime.fromCalendarFields(Calendar.getInstance());
            Log.i("DriverApp", "Pickup Date=>" + pickupDate.toDate().toString());
            Log.i("DriverApp", "Current Date=>" + currentDate.toString());
            // The duration runs from now to the pickup time, so it is negative when the pickup is
            // already past.
            Duration mDuration = new Duration(currentDate.toDate().getTime(), pickupDate.toDate().getTime());

            IconGenerator iconGenerator = new IconGenerator(getActivity().getApplicationContext());
            // Priority 1 gets a green bubble and any other priority an orange one.
            iconGenerator.setStyle(mapTripEntity.getPriority() == 1 ? IconGenerator.STYLE_GREEN : IconGenerator.STYLE_ORANGE);
            iconGenerator.setTextAppearance(R.style.txt_default_marker);
            // getStandardHours truncates toward zero. Ninety minutes ahead gives 1, thirty minutes
            // gives 0, which is then shown as 1, and two and a half hours in the past gives -2.
            long standardHours = mDuration.getStandardHours();
            if (standardHours == 0) {
                standardHours = 1;
            }
            Bitmap iconBitmap = iconGenerator.makeIcon(getString(R.string.hr_diff, standardHours));

            // pickupLatLng must be "lat,lng", such as "12.5,34.25". Fewer than two parts throws
            // ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException;
            // both are caught below.
            String[] latlng = mapTripEntity.getPickupLatLng().split(",");
            LatLng pickupPosition = new LatLng(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
            // An anchor of 0.5, 0.5 centres the bubble on the pickup point instead of standing its
            // bottom edge on it.
            MarkerOptions markerOptions = new MarkerOptions().position(pickupPosition).icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)).anchor(0.5f, 0.5f);
            mapTripEntity.setMarkerOptions(markerOptions);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return mapTripEntity;
    }

    /**
     * rootView is built once and kept across view re-creation. On reuse it is detached from its
     * old parent first, if it still has one, since a view can have only one parent. The button
     * listeners are set again on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception while building the view is printed, and rootView is returned in whatever
        // state it reached.
        try {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_raw_map, container, false);
                txtTitle = (TextView) rootView.findViewById(R.id.title);
                txtTitle.setSelected(true);
                txtDateTime = (TextView) rootView.findViewById(R.id.txtDateTime);
                txtTime = (TextView) rootView.findViewById(R.id.txtDistanceTime);
                txtDestination = (TextView) rootView.findViewById(R.id.destination);
                detail = (ImageButton) rootView.findViewById(R.id.buttonDetail);
                progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
                ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.imageButton);
                bottomView = rootView.findViewById(R.id.layout_gone);
                button0 = (Button) rootView.findViewById(R.id.button_0);
                button1 = (Button) rootView.findViewById(R.id.button_1);
                button2 = (Button) rootView.findViewById(R.id.button_2);
                button3 = (Button) rootView.findViewById(R.id.button_3);
                manager = new PrefsManager(getActivity());
                // These values are read only when rootView is first built, and rootView is kept
                // for the life of the instance. A change to the preferences therefore takes effect
                // only in a new fragment instance.
                priority_One = manager.getVehiclePriorityOne();
                priority_Two = manager.getVehiclePriorityTwo();
                priority_Three = manager.getVehiclePriorityThree();

                detail.setOnClickListener(this);
                imageButton.setOnClickListener(this);
                // The progress bar, the panel and the distance text stay hidden until a trip
                // marker is tapped.
                progressBar.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                txtTime.setVisibility(View.GONE);
                mMapView = (MapView) rootView.findViewById(R.id.map);
                // MapView must get onCreate with the saved state before any other call. Here it
                // happens once, together with the single inflation of the layout.
                mMapView.onCreate(savedInstanceState);
            } else if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }

            // button0 asks for the unfiltered list with an empty vehicle type and saves "" as the
            // global priority.
            button0.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    button0.setBackground(getResources().getDrawable(R.drawable.veh_prio_button_change));
                    button1.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
                    button3.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
                    button2.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
                    // location is whatever fix setup last chose and may still be null;
                    // vehiclePriority then sends zero coordinates.
                    vehiclePriority(location, "");
                    manager.setGlobalPriority("");
                    priorityButtonPressed = true;
                }

            });

            button1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    button1.setBackground(getResources().getDrawable(R.drawable.veh_prio_button_change));
                    button3.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
                    button2.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
                    button0.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
                    // With an empty priority_One, no request is sent and the current markers stay.
                    // The button still shows as selected, and the empty value is still saved
                    // below.
                    if (!priority_One.equals("")) {
                        vehiclePriority(location, priority_One);
                    } else {
                        Toast.makeText(getActivity(), "1 LEVEL DOWN VEHICLE TYPE DATA NOT FOUND.", Toast.LENGTH_LONG).show();
                    }
                    manager.setGlobalPriority(priority_One);
                    priorityButtonPressed = true;

                }
            });

            // Same flow as button1, using priority_Two.
            button2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    button2.setBackground(getResources().getDrawable(R.drawable.veh_prio_button_change));
                    button1.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
                    button3.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
                    button0.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));

                    if (!priority_Two.equals("")) {


                        vehiclePriority(location, priority_Two);
                    } else {
                        Toast.makeText(getActivity(), "2 LEVEL DOWN VEHICLE TYPE DATA NOT FOUND.", Toast.LENGTH_LONG).show();
                    }
                    manager.setGlobalPriority(priority_Two);
                    priorityButtonPressed = true;

                }
            });

            // Same flow as button1, using priority_Three.
            button3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    button3.setBackground(getResources().getDrawable(R.drawable.veh_prio_button_change));
                    button1.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
                    button2.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));
                    button0.setBackground(getResources().getDrawable(R.drawable.veh_priority_button));


                    if (!priority_Three.equals("")) {
                        vehiclePriority(location, priority_Three);
                    } else {
                        Toast.makeText(getActivity(), "3 LEVEL DOWN VEHICLE TYPE DATA NOT FOUND.", Toast.LENGTH_LONG).show();
                    }

                    manager.setGlobalPriority(priority_Three);
                    priorityButtonPressed = true;

                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }

        return rootView;
    }

    /**
     * Runs after onCreateView, so rootView exists for setUpMapIfNeeded. setup then places the
     * current marker and performs the first trip load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (servicesConnected()) {
            setUpMapIfNeeded();
            setup();
        }
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes are visible to this
     * fragment. A new empty list is returned only when the field is null.
     */
    public List<MapTripEntity> getMapTripEntityList() {
        return mapTripEntityList != null ? mapTripEntityList : new ArrayList<MapTripEntity>();
    }

    /**
     * Removes the listener first, then registers it again for each enabled provider. It places the
     * current marker from whichever last-known fixes exist, which may be none. The first trip load
     * runs only while the list is empty and no priority button has been pressed; a refresh of the
     * resumed screen always reloads.
     */
    public void setup() {
        mLocationManager.removeUpdates(listener);
        Location mGLocation = requestUpdatesFromProvider(LocationManager.GPS_PROVIDER, R.string.not_support_gps);
        Location mNLocation = requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER, R.string.not_support_network);
        // location is reset so that an earlier fix is not kept when neither provider has a last
        // known location.
        location = null;
        if (mGLocation != null && mNLocation != null) {
            location = Utils.getBetterLocation(mGLocation, mNLocation);
            updateUILocation(location);
        } else if (mGLocation != null) {
            location = Utils.getBetterLocation_new(mGLocation);
            updateUILocation(location);
        } else if (mNLocation != null) {
            location = Utils.getBetterLocation_new(mNLocation);
            updateUILocation(location);
        }
        // priorityButtonPressed stops this automatic load from replacing a filter the driver chose with a
        // button. Once the screen is resumed, setup comes from the action bar's refresh (or the
        // drawer), which always reloads.
        if (isResumed() || mapTripEntityList.isEmpty() && !priorityButtonPressed) {
            refresh(location);
        }
    }

    /**
     * Registers the shared listener for updates at least 10000 ms and 10 m apart and returns the
     * provider's last known fix, which may be null. A disabled provider is only logged, and null
     * is returned.
     */
    private Location requestUpdatesFromProvider(final String provider, final int errorResId) {
        Location location = null;
        if (mLocationManager.isProviderEnabled(provider)) {
            mLocationManager.requestLocationUpdates(provider, 10000, 10, listener);
            location = mLocationManager.getLastKnownLocation(provider);
        } else {
            Log.d(TAG, getString(errorResId));
        }
        return location;
    }

    /**
     * Only position changes are handled: each one moves the "My Location" marker. It neither
     * reloads trips nor moves the camera.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            updateUILocation(location);
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }
    };

    /**
     * A null fix is ignored, and the previous mLatLng and marker stay.
     */
    private void updateUILocation(Location location) {
        if (location != null) {
            mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            placeCurrentLocationMarker();
        }
    }

    /**
     * getMap can return null while the map is not ready. mMap then stays null, and the next call
     * from onResume or onActivityCreated tries again.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = ((MapView) rootView.findViewById(R.id.map)).getMap();
            if (mMap != null)
                setUpMap();
        }
    }

    private void setUpMap() {
        // The camera starts at this fixed point at zoom 12 until parseJson fits it to the trips.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(18.9750, 72.8258), 12));
        // Taps on any marker, including "My Location", go to onMarkerClick.
        mMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onPause() {
        // Location updates stop while paused, and onResume registers them again. After
        // super.onPause, the fragment's saved state is stored in the application so a later
        // newInstance can restore it.
        mLocationManager.removeUpdates(listener);
        mMapView.onPause();
        super.onPause();
        ((BookMyCabApplication) getActivity().getApplication()).setFragmentSavedState(SAVED_STATE_KEY, getFragmentManager().saveFragmentInstanceState(this));
    }

    /**
     * After the map is destroyed, the state stored in the application is set to null, so the next
     * instance starts without it.
     */
    @Override
    public void onDestroy() {
        if (mMapView != null)
            mMapView.onDestroy();
        super.onDestroy();
        ((BookMyCabApplication) getActivity().getApplication()).setFragmentSavedState(SAVED_STATE_KEY, null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the low-memory signal, which MapView requires from its host.
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The arguments' int is copied into the outgoing state, and MapView adds its own state to
        // the same bundle.
        outState.putInt(KEY_MAP_ARGS, getArguments().getInt(KEY_MAP_ARGS));
        if (mMapView != null)
            mMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Requires non-null mMap and mLatLng; every caller checks mLatLng first. Removing the old
     * marker first keeps a single "My Location" marker. flat(true) makes it lie on the map and
     * turn with it.
     */
    private void placeCurrentLocationMarker() {
        if (currentMarker != null) {
            currentMarker.remove();
        }

        currentMarker = mMap.addMarker(new MarkerOptions().title("My Location")
                .position(mLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher)).flat(true));

    }

    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Any result other than SUCCESS, such as services missing, disabled or needing an update,
        // counts as unavailable.
        return resultCode == ConnectionResult.SUCCESS;
    }

    @Override
    public void onClick(View view) {
        // Handles only the detail and locate buttons; the priority buttons have their own
        // listeners.
        switch (view.getId()) {
            case R.id.buttonDetail:
                if (mListener != null) {
                    // Passes the trip at currentPosition, the list index of the last tapped trip
                    // marker.
                    mListener.onRawClick(mapTripEntityList.get(currentPosition));
                }
                break;

            case R.id.imageButton:
                onShowMLocation();
                break;
        }
    }


    /**
     * Does nothing before the first fix. Otherwise it re-adds the marker, animates to zoom 14 over
     * 1000 ms and opens the marker's "My Location" info window.
     */
    public void onShowMLocation() {
        if (mLatLng != null) {
            placeCurrentLocationMarker();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 14), 1000, null);
            if (currentMarker != null)
                currentMarker.showInfoWindow();
        }
    }


    /**
     * Draws one marker per entity that has marker options and stores each Marker back on its
     * entity, so onMarkerClick can match taps by marker id. The camera bounds cover all trip
     * markers plus the current location. With no trips but a fix, the bounds are that single point
     * and the larger padding is used.
     */
    private void parseJson() throws IllegalStateException, ClassCastException {
        // clear also removes the "My Location" marker, which is added again below when a fix
        // exists.
        mMap.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MapTripEntity tripEntity : mapTripEntityList) {
            if (tripEntity.getMarkerOptions() != null) {
                Marker mMarker = mMap.addMarker(tripEntity.getMarkerOptions());
                builder.include(mMarker.getPosition());
                int i = mapTripEntityList.indexOf(tripEntity);
                tripEntity.setMarker(mMarker);
                mapTripEntityList.set(i, tripEntity);
            }
        }
        if (mLatLng != null) {
            builder.include(mLatLng);
            placeCurrentLocationMarker();
            if (currentMarker != null)
                currentMarker.showInfoWindow();
        }
        // Throws IllegalStateException when no point was included; the JSON parseJson catches it.
        LatLngBounds bounds = builder.build();
        CameraUpdate cu;
        if (mapTripEntityList.size() != 0) {
            // Bounds with padding need the map view to be laid out already. Otherwise the call
            // throws IllegalStateException, which is caught the same way.
            cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.padding));
            mMap.animateCamera(cu, 1000, null);
        } else {
            cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.padding_large));
            mMap.animateCamera(cu, 1000, null);
        }

    }

    /**
     * Finds the trip whose stored marker has the tapped marker's id. The "My Location" marker
     * matches none, so the panel stays as it is. Returning false lets the map also run its default
     * behaviour of centring on the marker and opening its info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        LatLng destinationLatLng = null;
        int listPosition = -1;
        for (MapTripEntity tripEntity : mapTripEntityList) {
            if (tripEntity.getMarker() != null && tripEntity.getMarker().getId().equals(marker.getId())) {
                listPosition = mapTripEntityList.indexOf(tripEntity);
                destinationLatLng = tripEntity.getMarker().getPosition();
            }
        }
        if (listPosition != -1) {
            bottomView.setVisibility(View.VISIBLE);
            slideToAbove(bottomView);
            txtTitle.setText(getString(R.string.txt_text_short, mapTripEntityList.get(listPosition).getLocationName()));
            txtDestination.setText(getString(R.string.txt_text_short, mapTripEntityList.get(listPosition).getDestName()));
            // The pickup date is parsed again, using only the date part, and shown as day-month
            // and day name next to the pickup time.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE,dd-MMM-yyyy", Locale.US);
            Date date = null;
            try {
                date = sdf.parse(mapTripEntityList.get(listPosition).getPickupDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM, EEE", Locale.US);
            String d = sdf1.format(date);
            txtDateTime.setText(getString(R.string.txt_text_date_time, mapTripEntityList.get(listPosition).getPickupTime(), d));
            String textTime = mapTripEntityList.get(listPosition).getTime();
            String textDistance = mapTripEntityList.get(listPosition).getDistance();
            // Distance is fetched only while both values are empty. After the task fills them in,
            // later taps on the same trip reuse them without a network call.
            if (TextUtils.isEmpty(textTime) && TextUtils.isEmpty(textDistance)) {
                loadDistance(destinationLatLng, mLatLng, listPosition, mapTripEntityList);
            } else {
                txtTime.setVisibility(View.VISIBLE);
                txtTime.setText(getString(R.string.txt_text_multiline, textTime, textDistance));
            }
            // Updated only for a matched trip, so a tap on "My Location" keeps the earlier detail
            // target.
            currentPosition = listPosition;
        }
        return false;
    }


    /**
     * onMarkerClick passes the trip position as from and the current location as to. The task is
     * built with the two swapped, so its source is the driver and its destination the trip.
     * Without a current fix, no lookup runs.
     */
    public void loadDistance(LatLng from, LatLng to, int listPosition, List<MapTripEntity> mapTripEntityList) {
        boolean isShouldCalculateDistance = to != null;
        if (isShouldCalculateDistance) {
            new DistanceAsyncTaskListener(listPosition, to, from, mapTripEntityList).execute((Void) null);
        } else {
            Log.i(TAG, "No Current location");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Clearing the listener makes detail clicks after detach do nothing, since onClick checks
        // it for null.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Stops location updates, detaches this fragment from the pending trip request and drops
        // the request, so a later view can start cleanly.
        mLocationManager.removeUpdates(listener);
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
        getActivity().setProgressBarIndeterminateVisibility(false);
        super.onDestroyView();
    }

    /**
     * Plays the platform slide-in-from-left animation over 400 ms. When it ends, the animation is
     * cleared and the view is left visible at its final place.
     */
    public void slideToAbove(final View view) {

        Animation slide = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);

        slide.setDuration(400);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        view.startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Host callbacks: onRawClick receives the trip chosen with the detail button. vehPriority is
     * not called from this class.
     */
    public interface OnRawMapFragmentListener {
        public void onRawClick(MapTripEntity mapTripEntity);

        public void vehPriority(String priorityVehicle);
    }


    /**
     * Looks up distance and travel time between two points off the UI thread. Index 0 of the
     * result is the distance and index 1 the time. The result is written, on the UI thread, into
     * the tapped trip, taken from the shared list before the lookup, so onMarkerClick can reuse it
     * even after the list was reloaded meanwhile.
     */
    public class DistanceAsyncTaskListener extends AsyncTask<Void, String, Boolean> {
        /**
         * Source is the driver's position and destination the trip's pickup marker, as set up by
         * loadDistance.
         */
        private LatLng sourceLatLng, destinationLatLng;
        int listPosition;
        List<MapTripEntity> mapTripEntityList;
        private MapTripEntity tripEntity;

        public DistanceAsyncTaskListener(int listPosition, LatLng sourceLatLng, LatLng destinationLatLng, List<MapTripEntity> mapTripEntityList) {
            this.sourceLatLng = sourceLatLng;
            this.destinationLatLng = destinationLatLng;
            this.mapTripEntityList = mapTripEntityList;
            this.listPosition = listPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            if (txtTime != null)
                txtTime.setVisibility(View.GONE);
            if (detail != null)
                detail.setVisibility(View.GONE);
            tripEntity = mapTripEntityList.get(listPosition);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONParser jsonParser = JSONParser.getInstance();
                // publishProgress moves both values to the UI thread. An IO, JSON or index error
                // makes the task return false without publishing.
                String[] distdur = jsonParser.getDistanceAndTime(getActivity(), sourceLatLng.latitude, sourceLatLng.longitude, destinationLatLng.latitude, destinationLatLng.longitude);
                publishProgress(distdur[0], distdur[1]);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The values are stored on the captured trip before being shown, time first, in the
            // same order onMarkerClick uses when it reuses them.
            tripEntity.setDistance(values[0]);
            tripEntity.setTime(values[1]);
            if (txtTime != null) {
                txtTime.setText(getString(R.string.txt_text_multiline, values[1], values[0]));
                Log.d(TAG, txtTime.getText().toString());
            }
        }

        /**
         * The progress bar is hidden and the detail button restored whether or not the lookup
         * worked. The distance text is shown again only on success.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (detail != null)
                detail.setVisibility(View.VISIBLE);
            if (aBoolean) {
                if (txtTime != null)
                    txtTime.setVisibility(View.VISIBLE);
                Log.e(TAG, "Async taskCompleted");
            } else {
                Log.e(TAG, "No data found");
            }
        }
    }

}
