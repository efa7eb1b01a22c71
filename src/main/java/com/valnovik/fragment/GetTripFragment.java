package com.valnovik.fragment;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.activity.MyActivity;
import com.valnovik.entity.MapTripEntity;
import com.valnovik.entity.TripEntity;
import com.valnovik.utils.GetTripAdapter;
import com.valnovik.utils.ListComparator;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.valnovik.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the trips passed in through newInstance under a header of sort buttons, and loads them
 * again near the driver's location fix when shown. The host activity must implement
 * OnGetTripFragmentListener, or onAttach throws.
 */
public class GetTripFragment extends ListFragment implements MyVolleyRequest.ResponseListener {

    private static final String TAG = GetTripFragment.class.getName();
    public static final String TRIP_ENTITY_KEY = "TRIP_ENTITY_KEY";
    private OnGetTripFragmentListener mListener;
    private MyVolleyRequest mRequest;

    private GetTripAdapter mAdapter;


    /**
     * The list is copied: sorting and reloading here leave alone the map screen's list, which its
     * markers and detail button rely on.
     */
    public static GetTripFragment newInstance(List<MapTripEntity> entities) {
        GetTripFragment fragment = new GetTripFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(TRIP_ENTITY_KEY, new ArrayList<>(entities));
        fragment.setArguments(args);
        return fragment;
    }

    public GetTripFragment() {
    }

    private PrefsManager manager;
    private String vehPriorityNum = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        initialiseLocationManagerIfNeeded();
    }

    /**
     * Called from both onStart and setup. setup can first run from onActivityCreated, which comes
     * before onStart, so the manager may not exist yet.
     */
    private void initialiseLocationManagerIfNeeded() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here because onActivityCreated, which runs next, reads the global priority from
        // it.
        manager =new PrefsManager(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        final View filterView = getActivity().getLayoutInflater().inflate(R.layout.filter_spinner, null);
        ImageButton filterByDist = (ImageButton) filterView.findViewById(R.id.filter_by_dist);
        ImageButton filterByTimeAsc = (ImageButton) filterView.findViewById(R.id.filter_by_time_asc);
        ImageButton filterByTimeDsc = (ImageButton) filterView.findViewById(R.id.filter_by_time_dsc);

        Button vehclePriority = ((Button) filterView.findViewById(R.id.vehcle_priority));
        // An empty stored priority is shown as "0" on the header button.
        if(manager.getGlobalPriority().equals("")){
            vehclePriority.setText("0");
        }else {
            vehclePriority.setText(manager.getGlobalPriority());
        }
        // Each sort button reorders tripEntities in place and then asks the adapter to redraw.
        filterByDist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Collections.sort(tripEntities, new ListComparator(ListComparator.FilterType.BY_DISTANCE));
                mAdapter.notifyDataSetChanged();
            }
        });
        filterByTimeAsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Collections.sort(tripEntities, new ListComparator(ListComparator.FilterType.BY_TIME_ASC));
                mAdapter.notifyDataSetChanged();
            }
        });
        filterByTimeDsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Collections.sort(tripEntities, new ListComparator(ListComparator.FilterType.BY_TIME_DES));
                mAdapter.notifyDataSetChanged();
            }
        });
        // The header is added before setListAdapter; older Android versions reject addHeaderView
        // once an adapter is set. It also shifts item positions by one.
        getListView().addHeaderView(filterView);
        // The arguments are the only place tripEntities gets its list, so the fragment is meant to
        // be created through newInstance.
        if (getArguments() != null) {
            tripEntities = getArguments().getParcelableArrayList(TRIP_ENTITY_KEY);
            Log.i(TAG, "" + tripEntities.size());
        }

        mAdapter = new GetTripAdapter(getActivity(), tripEntities);
        setListAdapter(mAdapter);
        setEmptyText(getString(R.string.lst_empty_string));
        // An empty starting list triggers an immediate location fetch.
        if (tripEntities.isEmpty()) {
            setup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyActivity) getActivity()).onSectionAttached(-1);
        // Runs on every resume, so the trips are loaded again each time the screen returns.
        setup();
    }

    /**
     * Removes the listener first so it is never registered twice, then registers it on every
     * enabled provider and reads their last known fixes. It removes the listener again at the end,
     * so no updates continue after this call, and asks for the trips near the better fix.
     */
    public void setup() {
        initialiseLocationManagerIfNeeded();
        mLocationManager.removeUpdates(listener);
        final Location gpsLocation = requestUpdatesFromProvider(
                LocationManager.GPS_PROVIDER, R.string.not_support_gps);
        final Location networkLocation = requestUpdatesFromProvider(
                LocationManager.NETWORK_PROVIDER, R.string.not_support_network);
        // With both fixes they are compared; with only one, that one is used. With neither,
        // the trips are asked for without a location.
        Location location = null;
        if (null != gpsLocation && null != networkLocation)
            location = Utils.getBetterLocation(gpsLocation, networkLocation);
        else if (null != networkLocation)
            location = Utils.getBetterLocation_new(networkLocation);
        else if (null != gpsLocation)
            location = Utils.getBetterLocation_new(gpsLocation);
        mLocationManager.removeUpdates(listener);
        refresh(location);
    }


    /**
     * Returns null when the provider is disabled or has no last known fix. Updates are requested
     * at most every 10000 ms or 10 m.
     */
    private Location requestUpdatesFromProvider(String provider, int errorResId) {
        Location location = null;
        if (mLocationManager.isProviderEnabled(provider)) {
            mLocationManager.requestLocationUpdates(provider, 10000L, 10.0F, listener);
            location = mLocationManager.getLastKnownLocation(provider);
        }
        return location;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MyActivity) getActivity()).onSectionAttached(-1);

        try {
            mListener = (OnGetTripFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Stops location updates and unhooks the pending request, so a late response does not reach a
     * detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (null != mLocationManager) {
            mLocationManager.removeUpdates(listener);
        }
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (null != mListener) {
            // The filter header occupies the first list position.
            mListener.onGetTripInteraction(mAdapter.getItem(position - 1));
        }
    }

    private List<TripEntity> tripEntities;

    private LocationManager mLocationManager;



    public void setVehPriority(String priorityNum) {
        vehPriorityNum = priorityNum;
    }

    /**
     * Hides the list until onResponse or onError shows it again. Without a location, lat and lng
     * are sent as "0". Each call replaces mRequest, so onDetach unhooks only the latest request.
     */
    public void refresh(Location currentLocation) {
         setListShownNoAnimation(false);
        Map<String, String> param = new HashMap<String, String>();
        PrefsManager manager = new PrefsManager(getActivity());
        param.put("driverTrip", "getAllTrip");
        param.put("mobile", manager.getDriverMobileNumber());
        param.put("lat", null != currentLocation ? Utils.getLatOrLng(getActivity(), currentLocation.getLatitude()) : "0");
        param.put("lng", null != currentLocation ? Utils.getLatOrLng(getActivity(), currentLocation.getLongitude()) : "0");
        param.put("lower_priority_vehicle_type", manager.getGlobalPriority());

        mRequest = new MyVolleyRequest(getActivity());
        mRequest.setResponseListener(this);
        mRequest.addRequest(param, getString(R.string.url_format, "triprequest"));
    }


    @Override
    public void onResponse(JSONObject mJsonObject) {
         setListShownNoAnimation(true);

        parseJson(mJsonObject);
    }

    @Override
    public void onError(String error) {
        setListShownNoAnimation(true);
        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Old trips are cleared before the status is checked, whatever the result. Each "data" entry
     * becomes a MapTripEntity. An empty array shows the server's errmsg, a status other than 200
     * shows a generic error, and a JSONException is only logged. The adapter is told of the change
     * in every case.
     */
    public void parseJson(JSONObject jsonObject) {
        if (tripEntities != null && !tripEntities.isEmpty()) {
            tripEntities.clear();
        }
        try {
            if (jsonObject.getInt("status") == 200) {
                final JSONArray mJsonArray = jsonObject.getJSONArray("data");
                Gson gs = new Gson();

                if (mJsonArray.length() > 0) {
                    for (int i = 0; i < mJsonArray.length(); i++) {
                        MapTripEntity newEntity = gs.fromJson(mJsonArray.getJSONObject(i).toString(), MapTripEntity.class);
                        tripEntities.add(newEntity);
                    }
                } else {
                    Toast.makeText(getActivity(), jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Home pops the parent fragment's child back stack, so this fragment must be nested in a
     * parent fragment. Reload loads the trips again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(item.getItemId() == android.R.id.home){
            getParentFragment().getChildFragmentManager().popBackStack();
            return true;
        }

        if(id == R.id.action_reload){
            setup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Every callback is empty. The listener exists only to start the providers; fixes are read
     * through getLastKnownLocation.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only show items in the action bar relevant to this screen
        // if the drawer is not showing. Otherwise, let the drawer
        // decide what to show in the action bar.
        if (!((MyActivity) getActivity()).getNavigationDrawerFragment().isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            // Reload is hidden while the map fragment's last selected position is 0.
            int pos = ((MyActivity) getActivity()).getMyMapFragment().getLastSelectedPosition();
            MenuItem reload = menu.findItem(R.id.action_reload);
            reload.setVisible(pos == 0 ? false : true);

            ((MyActivity) getActivity()).restoreActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnGetTripFragmentListener {
        public void onGetTripInteraction(TripEntity tripEntity);
    }

}
