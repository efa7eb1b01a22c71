/*
 * Lists the driver's upcoming trips. onRefresh sends a request through MyVolleyRequest, and the
 * reply comes back to onResponse, which parses it into mTripEntities, the list that GetTripAdapter
 * displays. A non-empty reply is sorted by pickup date and time, and the earliest trip is saved
 * through PrefsManager and announced with the ACTION_TRIP_ALLOCATED broadcast; an empty reply
 * resets the saved trip state. Tapping a row hands that trip to the host activity, which must
 * implement OnUpcomingTripListener. A refresh runs when the view is created and again on every
 * resume.
 */
package com.valnovik.fragment.tabs.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valnovik.R;
import com.valnovik.entity.TripEntity;
import com.valnovik.utils.Constant;
import com.valnovik.utils.GetTripAdapter;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpComingTripListFragment extends ListFragment implements MyVolleyRequest.ResponseListener {

    private static final String TAG = "UpComingTripListFragmen";


    /**
     * Set from the host in onAttach and cleared in onDetach; row clicks are ignored while it is
     * null.
     */
    private OnUpcomingTripListener mListener;

    ViewGroup rootView;

    GetTripAdapter mAdapter;

    private MyVolleyRequest mRequest;
    /**
     * This list is shared by reference with mAdapter, so it is cleared and refilled in place.
     * Assigning a new list would leave the adapter showing the old one.
     */
    List<TripEntity> mTripEntities;


    public UpComingTripListFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTripEntities = new ArrayList<>();
        mAdapter = new GetTripAdapter(getActivity(), mTripEntities);

        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across view recreation. A view can have only one parent, so the
        // kept view is detached from its old parent, if it still has one, before it is returned.
        if (null == rootView) {
            rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.lst_empty_string_upcoming));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onResume also calls onRefresh right after this, so a first showing sends two requests.
        // onRefresh unhooks the earlier one, so only the later reply is handled.
        onRefresh();

    }

    public void onRefresh() {

        // Shows the progress indicator until onResponse or onError shows the list again.
        setListShownNoAnimation(false);

        Map<String, String> param = new HashMap<>();
        PrefsManager prefsManager = new PrefsManager(getActivity());

        // Request parameters are the action name, the driver's mobile number saved in preferences,
        // and the trip type.
        param.put("allocated", "getAllTrip");
        param.put("mobile", prefsManager.getDriverMobileNumber());
        param.put("triptype", "upcoming");

        // Unhooks the previous request, so its late reply cannot overwrite the results of this
        // one.
        if (mRequest != null) {
            mRequest.setResponseListener(null);
        }
        mRequest = new MyVolleyRequest(getActivity());
        mRequest.setResponseListener(this);
        Log.e(TAG, "allocated trip URL=" + getString(R.string.url_format, Constant.ALLOCATED_TRIP));
        mRequest.addRequest(param, getString(R.string.url_format, Constant.ALLOCATED_TRIP));

    }

    /**
     * On status 200, each element of data becomes a TripEntity through Gson. A JSONException
     * partway through leaves only the entries parsed before the failure, because the list was
     * cleared first.
     */
    public void parseJson(JSONObject response) {

        // Clearing first makes each reply replace the old rows instead of adding to them. On a
        // non-200 status the list ends up empty.
        if (mTripEntities != null && !mTripEntities.isEmpty())
            mTripEntities.clear();

        try {
            if (response.getInt("status") == 200) {

                JSONArray mJsonArray = response.getJSONArray("data");

                Gson gs = new Gson();
                JSONObject jsonObject;
                TripEntity entity;


                if (mJsonArray.length() > 0) {

                    for (int i = 0; i < mJsonArray.length(); i++) {

                        jsonObject = mJsonArray.getJSONObject(i);
                        entity = gs.fromJson(jsonObject.toString(), TripEntity.class);
                        Log.e(TAG, "identify country code=" + entity.toString());
                        mTripEntities.add(entity);

                    }

                    // sorting for allocated trip
                    updateAllocatedTripDetails();

                } else {

                    // No upcoming trips: the saved started-trip state, the extra charges and the
                    // allocated trip are all reset to empty values, and the server's errmsg
                    // becomes the empty-list text.
                    PrefsManager prefsManager = new PrefsManager(getActivity());
                    prefsManager.saveIfTripStarted(0, "", "", "");
                    prefsManager.saveExtraChargesForTrip("", "", "", "");

                    prefsManager.saveAllocatedTrip("","");

                    setEmptyText(response.getString("errmsg"));
                }

            } else {
                Log.d(Constant.TAG, "Server Error");
            }
        } catch (JSONException e) {
            Log.d(Constant.TAG, e.getMessage());
        }
        // The adapter's list changed in place, whatever the reply, so it is told here.
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onResponse(JSONObject response) {

        // The list is shown before parsing. The notifyDataSetChanged at the end of parseJson then
        // fills it.
        setListShownNoAnimation(true);

        parseJson(response);

    }

    @Override
    public void onError(String strMsg) {

        setListShownNoAnimation(true);

        setEmptyText(getString(R.string.lst_empty_string_upcoming));
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host does not implement the listener, rather than
            // failing later on a click.
            mListener = (OnUpcomingTripListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUpcomingTripListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is detached so a response arriving after the list is gone never reaches
        // this fragment.
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (null != mListener) {
            // position indexes mTripEntities directly. This matches the rows on screen because the
            // adapter reads the same list in the same sorted order.
            mListener.onUpcomingTrip(mTripEntities.get(position));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public interface OnUpcomingTripListener {
       void onUpcomingTrip(TripEntity entity);
    }

    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
    }

    /**
     * Used by updateAllocatedTripDetails. Each compare builds its own SimpleDateFormat, so no
     * formatter instance is shared between calls.
     */
    Comparator<TripEntity> dateComparator = new Comparator<TripEntity>() {
        @Override
        public int compare(TripEntity firstTrip, TripEntity secondTrip) {

            // Pickup date and time are joined with a space and must match this pattern, in US
            // English whatever the app's language. The earlier pickup sorts first; a parse
            // failure compares as 0.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE,dd-MMM-yyyy h:m a", Locale.US);

            String firstTripDateString = firstTrip.getPickupDate() + " " + firstTrip.getPickupTime();
            String secondTripDateString = secondTrip.getPickupDate() + " " + secondTrip.getPickupTime();


            try {

                Date firstTripDate = simpleDateFormat.parse(firstTripDateString);
                Date secondTripDate = simpleDateFormat.parse(secondTripDateString);

                // Negative when the first pickup is earlier, so Collections.sort puts it before
                // the second.
                return firstTripDate.compareTo(secondTripDate);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }
    };

    /**
     * Sorts the loaded trips by pickup, earliest first, stores the first one's id and its date plus
     * time as the allocated trip, and then notifies listeners by broadcast. Nothing happens for a
     * null or empty list.
     */
    private void updateAllocatedTripDetails() {

        if (mTripEntities != null) {

            if (!mTripEntities.isEmpty()) {

                // sort call
                Collections.sort(mTripEntities, dateComparator);

                PrefsManager prefsManager = new PrefsManager(getActivity());
                // After sorting, index 0 holds the earliest pickup. For trips at 9:00 AM and 7:30
                // AM on the same day, the 7:30 AM trip is saved.
                TripEntity entity = mTripEntities.get(0);

                String tripDate = entity.getPickupDate() + " " + entity.getPickupTime();
                prefsManager.saveAllocatedTrip(entity.getTripID(), tripDate);

                // Sent after the preference is written, so a receiver that reads the allocated
                // trip sees the new value.
                getActivity().sendBroadcast(new Intent(Constant.ACTION_TRIP_ALLOCATED));
            }
        }
    }
}
