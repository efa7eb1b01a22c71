/*
 * Shows a driver's trip statement for a date range as a list with a summary header.
 * onActivityCreated builds the header and attaches the adapter, then calls onRefresh. onRefresh
 * posts the driver's mobile number and the START_DATE and END_DATE arguments to the e-statement
 * script. The JSON reply becomes TripEntity rows, and the header shows the trip count, fare total
 * and commission total. Tapping a row passes its TripEntity to the host's
 * OnEStatementInteractionListener. The arguments must carry all three date keys.
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.entity.TripEntity;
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

public class EStatementListFragment extends ListFragment implements MyVolleyRequest.ResponseListener {

    /**
     * Argument keys; callers must use these same strings when building the arguments bundle.
     */
    public static final String START_DATE = "START_DATE";
    public static final String END_DATE = "end_date";
    public static final String MONTH_DATE = "month";
    private OnEStatementInteractionListener mListener;
    GetTripAdapter mAdapter;
    /**
     * The adapter wraps this same list, so parseJson changes it in place and then notifies the
     * adapter.
     */
    List<TripEntity> mTripEntities;
    private View headerView;

    private MyVolleyRequest mRequest;
    private TextView txtTotalTrip, txtTotalFare, txtTotalRevenue;
    /**
     * Both totals are reset at the start of each parseJson call and summed again over every trip.
     */
    private double totalFare = 0;
    private double totalRevenue = 0;
    PrefsManager manager;

    /**
     * Parallel arrays: the currency_unicode entry at index i is the symbol for the currency_name
     * entry at index i.
     */
    private String[] currency_name, currency_unicode;
    private String currencyCode;


    public EStatementListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps its list and adapter across configuration changes, but
        // onActivityCreated still runs again and fetches the data again.
        setRetainInstance(true);

        mTripEntities = new ArrayList<>();
        mAdapter = new GetTripAdapter(getActivity(), mTripEntities);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shown when the list has no rows, for example after an empty result or an error on the
        // first load.
        setEmptyText(getString(R.string.no_statement));

        currency_name = getResources().getStringArray(R.array.currency_name);
        currency_unicode = getResources().getStringArray(R.array.currency_unicode);
        manager = new PrefsManager(getActivity());
        currencyCode = manager.getDriverCurrencyCode();

        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.listheader, null);
        TextView txtMonth = (TextView) headerView.findViewById(R.id.txtMonth);
        txtTotalFare = (TextView) headerView.findViewById(R.id.txtTotalFare);
        txtTotalRevenue = (TextView) headerView.findViewById(R.id.txtTotalRevenue);
        txtTotalTrip = (TextView) headerView.findViewById(R.id.txtTripCount);

        txtMonth.setText(getArguments().getString(MONTH_DATE));
        // The header is added before setListAdapter and is not selectable. Rows therefore start at
        // position 1, and onListItemClick uses getItemAtPosition so the header offset is handled.
        getListView().addHeaderView(headerView, null, false);

        // Hidden until a successful reply fills in the totals.
        headerView.setVisibility(View.GONE);
        setListAdapter(mAdapter);

        onRefresh();
    }

    private void onRefresh() {
        if (getListView() != null) {
            // Shows the progress indicator until onResponse or onError shows the list again.
            setListShownNoAnimation(false);
        }
        Map<String, String> param = new HashMap<>();
        PrefsManager manager = new PrefsManager(getActivity());
        param.put("tag", "e_statement");
        param.put("mobile_driver", manager.getDriverMobileNumber());
        param.put("from_date", getArguments().getString(START_DATE));
        param.put("to_date", getArguments().getString(END_DATE));

        // Uses a new request object instead of the shared instance, with the script path passed as
        // it is.
        mRequest = new MyVolleyRequest(getActivity());
        mRequest.setResponseListener(this);
        mRequest.addRequest(param, "driver_trip_e_statement.php");

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnEStatementInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means row clicks after detach notify nobody.
        mListener = null;
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
    }


    /**
     * sample response
     * {"status":200,"data":[{"trip_id":"78416","PassengerName":"...","date":"29-Jan-15","FareFrom":"Richmond","FareTo":"","Commission":"6.10"},{"trip_id":"78426","PassengerName":"...","date":"30-Jan-15","FareFrom":"BBSR","FareTo":"","Commission":"171.00"}]}
     */
    public void parseJson(JSONObject mJsonObject) {
        // The list is cleared so each reply replaces the rows instead of adding to them.
        if (mTripEntities != null) {
            mTripEntities.clear();
        }
        totalFare = 0;
        totalRevenue = 0;
        try {
            int status = mJsonObject.getInt("status");
            Gson gs = new Gson();
            if (status == 200) {
                JSONArray mJsonArray = mJsonObject.getJSONArray("data");
                for (int i = 0; i < mJsonArray.length(); i++) {
                    JSONObject mJsonObjectTrip = mJsonArray.getJSONObject(i);
                    TripEntity tripEntity = gs.fromJson(mJsonObjectTrip.toString(), TripEntity.class);
                    mTripEntities.add(tripEntity);
                    // The estimate is the default fare, and a non-zero ActualFare replaces it. For
                    // example, estimate "120.00" with actual "135.50" adds 135.50, while actual
                    // "0" adds 120.00.
                    String est_fare = tripEntity.getFareEstimate();
                    if (tripEntity.getActualFare() != null) {
                        if (Double.parseDouble(tripEntity.getActualFare()) != 0) {
                            est_fare = tripEntity.getActualFare();
                        }
                    }
                    totalFare = totalFare + Double.parseDouble(est_fare);
                    // Revenue is the sum of each trip's Commission; the sample above would give
                    // 6.10 + 171.00 = 177.10.
                    totalRevenue = totalRevenue + Double.parseDouble(tripEntity.getCommission());

                }
                headerView.setVisibility(View.VISIBLE);
                // Count comes from the list size after every element has been added.
                txtTotalTrip.setText(getString(R.string.txt_trips, mTripEntities.size()));

                // A match writes the currency symbol and stops the loop. Each non-matching entry
                // writes the raw code, so with no match the code itself is shown. A null code uses
                // the string resources instead. If the array is empty, the totals are left unset.
                for (int i = 0; i < currency_name.length; i++) {
                    if (currencyCode != null) {
                        if (currencyCode.equals(currency_name[i])) {
                            // The cast to float shortens the printed value compared with a double.
                            txtTotalFare.setText("Fare:" + currency_unicode[i] + " " + (float) totalFare);
                            txtTotalRevenue.setText("Revenue:" + currency_unicode[i] + " " + (float) totalRevenue);
                            break;
                        } else {
                            txtTotalFare.setText("Fare:" + currencyCode + " " + (float) totalFare);
                            txtTotalRevenue.setText("Revenue:" + currencyCode + " " + (float) totalRevenue);
                        }
                    } else {
                        txtTotalFare.setText(getString(R.string.txt_fare, (float) totalFare));
                        txtTotalRevenue.setText(getString(R.string.txt_revenue, (float) totalRevenue));
                    }
                }
                // Called only after every row and the header are filled in, so the adapter sees
                // the full set at once.
                mAdapter.notifyDataSetChanged();

            } else {
                //handle server error
                Log.e("DriverApp", "Server Error");
            }
        } catch (JSONException e) {
            Log.d("DriverApp", e.getMessage());
        } catch (NumberFormatException e) {
            Log.d("DriverApp", e.getMessage());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (mListener != null) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onEStatementInteraction((TripEntity) l.getItemAtPosition(position));
        }
    }

    @Override
    public void onResponse(JSONObject mJsonObject) {
        // Shows the list before parsing so the progress indicator goes away on every reply.
        setListShownNoAnimation(true);
        parseJson(mJsonObject);
    }

    @Override
    public void onError(String error) {
        // A failed request only hides the progress indicator; the current rows stay as they were.
        setListShownNoAnimation(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnEStatementInteractionListener {
        /**
         * Receives the TripEntity of the tapped row.
         */
        public void onEStatementInteraction(TripEntity tripEntity);
    }

}
