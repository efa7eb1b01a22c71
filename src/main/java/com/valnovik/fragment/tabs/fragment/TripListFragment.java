package com.valnovik.fragment.tabs.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.valnovik.R;
import com.valnovik.entity.TripEntity;
import com.valnovik.utils.Constant;
import com.valnovik.utils.GetTripAdapter;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the driver's other (cancelled) trips from the allocatedtrip endpoint, like
 * UpComingTripListFragment does for the upcoming ones. A tap hands the trip to the host.
 * CompletedTripListFragment reuses this with its own trip type, empty text and listener.
 */
public class TripListFragment extends ListFragment implements MyVolleyRequest.ResponseListener {

    private OnFragmentInteractionListener mListener;

    private GetTripAdapter mAdapter;

    private MyVolleyRequest mRequest;
    /**
     * The adapter holds this same list, so it is changed in place.
     */
    private List<TripEntity> mTripEntities;

    public TripListFragment() {

    }

    /**
     * Sent as "triptype" with the request.
     */
    protected String getTripType() {
        return "other";
    }

    protected int getEmptyText() {
        return R.string.lst_empty_string_current;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTripEntities = new ArrayList<>();
        mAdapter = new GetTripAdapter(getActivity(), mTripEntities);

        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(getEmptyText()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so a trip changed on another screen shows its new state.
        onRefresh();
    }

    public void onRefresh() {

        // The progress indicator shows until onResponse or onError.
        setListShownNoAnimation(false);

        Map<String, String> param = new HashMap<>();
        PrefsManager prefsManager = new PrefsManager(getActivity());

        param.put("allocated", "getAllTrip");
        param.put("mobile", prefsManager.getDriverMobileNumber());
        param.put("triptype", getTripType());

        if (mRequest != null) {
            mRequest.setResponseListener(null);
        }
        mRequest = new MyVolleyRequest(getActivity());
        mRequest.setResponseListener(this);
        mRequest.addRequest(param, getString(R.string.url_format, Constant.ALLOCATED_TRIP));
    }

    private void parseJson(JSONObject response) {

        mTripEntities.clear();

        try {
            if (response.getInt("status") == 200) {

                JSONArray mJsonArray = response.getJSONArray("data");
                Gson gs = new Gson();

                for (int i = 0; i < mJsonArray.length(); i++) {
                    mTripEntities.add(gs.fromJson(mJsonArray.getJSONObject(i).toString(), TripEntity.class));
                }

                // An empty data array comes with the server's reason, shown as the empty text.
                if (mJsonArray.length() == 0) {
                    setEmptyText(response.getString("errmsg"));
                }
            } else {
                Log.d(Constant.TAG, "Server Error");
            }
        } catch (JSONException e) {
            Log.d(Constant.TAG, e.getMessage());
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(JSONObject response) {

        setListShownNoAnimation(true);

        parseJson(response);
    }

    @Override
    public void onError(String strMsg) {

        setListShownNoAnimation(true);

        setEmptyText(getString(getEmptyText()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A response arriving once the list is gone must not reach this fragment.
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
        onTripClick(mTripEntities.get(position));
    }

    protected void onTripClick(TripEntity tripEntity) {
        if (null != mListener) {
            mListener.onFragmentInteraction(tripEntity);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(TripEntity tripEntity);
    }
}
