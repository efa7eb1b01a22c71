/*
 * Shows a trip's pickup, destination, customer and package, then fetches fare details from the
 * server and keeps them in static fields. onCreateView fills the labels from a TripEntity parcel
 * when the host is AllocatedUpcomingTrip, or from plain intent extras otherwise, and then calls
 * refresh with the trip id. refresh sends a request through MyVolleyRequest with this fragment as
 * listener. onResponse and onError both hide the fare view; a successful parse also updates
 * pkgCatId and fareTerms, which other classes read through the static getters.
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.activity.AllocatedUpcomingTrip;
import com.valnovik.entity.TripEntity;
import com.valnovik.utils.MyVolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpcomingFragment extends Fragment implements MyVolleyRequest.ResponseListener{
    private TripEntity tripEntity;
    private TextView txtFare;
    private MyVolleyRequest mRequest;
    /**
     * pkgCatId and fareTerms are static, shared by every instance and read through the getters. They
     * are "" until a response arrives and then hold the values from the latest one.
     */
    private static String pkgCatId ="";
    /**
     * Set only on the path where the host is not AllocatedUpcomingTrip, from the key_customer_name
     * extra.
     */
    private String customerName = "";
    private static String fareTerms = "";

    /**
     * The arguments set here are never read by this class; every input comes from the host
     * activity's intent.
     */
    public static UpcomingFragment newInstance(Bundle bundle) {
        UpcomingFragment allocatedFragment = new UpcomingFragment();
        allocatedFragment.setArguments(bundle);
        return allocatedFragment;
    }

    public static String getPkgCatId(){
        return pkgCatId;
    }

    public static String getFareTerms(){
        return fareTerms;
    }

    public UpcomingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Fetching_Data_From_TripID", "Upcoming Fragment");
        View mView = inflater.inflate(R.layout.fragment_upcoming, container, false);

        TextView txtPickupLocation = (TextView) mView.findViewById(R.id.txtTripPickupLocation);
        TextView txtPickupDate = (TextView) mView.findViewById(R.id.txtTripPickupDate);
        TextView txtDestinationLocation = (TextView) mView.findViewById(R.id.txtTripDestinationLocation);
        TextView txtCustomerName = (TextView) mView.findViewById(R.id.txtCustomerName);
        TextView packageType = (TextView) mView.findViewById(R.id.txtPackage);
        txtFare = (TextView) mView.findViewById(R.id.txtFare);
        TextView txtAddressView = (TextView) mView.findViewById(R.id.txtAddress);
        String trip_ID;

        // The host type selects the data source: a TripEntity parcel under KEY_TRIP_ENTITY, or
        // separate string extras.
        if (getActivity() instanceof AllocatedUpcomingTrip) {
            tripEntity = getActivity().getIntent().getParcelableExtra("KEY_TRIP_ENTITY");

            txtPickupLocation.setText(getString(R.string.txt_text_short, tripEntity.getLocationName()));
            txtPickupDate.setText(getString(R.string.txt_text_date_time, tripEntity.getPickupDate(), tripEntity.getPickupTime()));
            txtDestinationLocation.setText(getString(R.string.txt_text_short, tripEntity.getDestName()));
            trip_ID = tripEntity.getTripID();
            packageType.setText(getString(R.string.txt_text_date_time, tripEntity.getPkgName(), trip_ID));

            // Only the first space-separated word of the formatted name is shown, so a two-word
            // name shows just its first word.
            String[] nameArr = getString(R.string.txt_text_short, tripEntity.getCustName()).split(" ");
            txtCustomerName.setText(nameArr[0]);
            // An empty address hides the view, which also removes the only place onClickDirection
            // can be tapped.
            if (TextUtils.isEmpty(tripEntity.getAddress())) {
                txtAddressView.setVisibility(View.GONE);
            } else {
                txtAddressView.setText(tripEntity.getAddress());
            }

            Log.d("Fetching_Data_From_TripID", "Upcoming Fragment");
            refresh(trip_ID);
        } else {
            txtPickupLocation.setText(getString(R.string.txt_text_short, getActivity().getIntent().getStringExtra("key_pick_up_address")));
            txtPickupDate.setText(getActivity().getIntent().getStringExtra("key_pick_up_dateTime"));
            // No destination extra is read on this path, so the destination label is hidden.
            txtDestinationLocation.setVisibility(View.GONE);
            trip_ID = getActivity().getIntent().getStringExtra("key_trip");
            // The package label is fixed text followed by the trip id.
            packageType.setText(getString(R.string.txt_text_date_time, "TRIP ON METER", trip_ID));
            customerName = getActivity().getIntent().getStringExtra("key_customer_name");

            if (TextUtils.isEmpty(customerName)) {
                txtCustomerName.setText("Customer Information");
            } else {
                txtCustomerName.setText(customerName);
            }

            // The address text is filled but the view stays hidden here; onClickDirection would do
            // nothing for this host anyway, since it acts only for AllocatedUpcomingTrip.
            txtAddressView.setVisibility(View.GONE);
            txtAddressView.setText(getString(R.string.txt_text_short, getActivity().getIntent().getStringExtra("key_pick_up_address")));

            Log.d("Fetching_Data_From_TripID", "Upcoming Fragment");
            refresh(trip_ID);
        }
        txtAddressView.setOnClickListener(onClickDirection);
        return mView;
    }

    /**
     * Forwards a tap on the address to the host's showDirection only when the host is
     * AllocatedUpcomingTrip.
     */
    View.OnClickListener onClickDirection = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() instanceof AllocatedUpcomingTrip) {
                ((AllocatedUpcomingTrip) getActivity()).showDirection(view);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Posts the trip id with a fixed trip_gcm value to the gcm_tripdetail endpoint. The reply
     * arrives later in onResponse or onError, both of which use txtFare, so refresh is called only
     * after txtFare has been bound.
     */
    private void refresh(String trip_id) {
        Log.d("Fetching_Data_From_TripID", trip_id);
        Map<String, String> param = new HashMap<>();
        param.put("trip_gcm", "gcm_trip_detail");
        param.put("tripid", trip_id);
        mRequest = new MyVolleyRequest(getActivity());
        mRequest.setResponseListener(this);
        mRequest.addRequest(param, getString(R.string.url_format, "gcm_tripdetail"));
    }

    @Override
    public void onResponse(JSONObject mJsonObject) {
        try {
            JSONArray mJsonArray;
            mJsonArray = mJsonObject.getJSONArray("data");
            Log.d("Fetching_Data_From_TripID", mJsonObject.toString());
            // Reads element 1 of the data array, not element 0; if that element, details,
            // fare_details or pkg_cat is missing, the catch runs before pkgCatId or fareTerms is
            // written.
            String details = getString(R.string.txt_text_short, mJsonArray.getJSONObject(1).getJSONObject("details").getString("fare_details"));
            pkgCatId = mJsonArray.getJSONObject(1).getJSONObject("details").getString("pkg_cat");
            // With an AllocatedUpcomingTrip host, pkg_cat "2" uses the trip's own fare estimate
            // plus " on Fixed Fare.", "1" uses the server's fare_details, and any other value puts
            // the already-formatted details in the view while fareTerms gets it formatted again.
            // Every other host always uses fare_details.
            if (getActivity() instanceof AllocatedUpcomingTrip) {
                if (pkgCatId.equals("2")) {
                    txtFare.setText(getString(R.string.txt_text_short, tripEntity.getFareEstimate()) + " on Fixed Fare.");
                    fareTerms = getString(R.string.txt_text_short, tripEntity.getFareEstimate()) + " on Fixed Fare.";
                } else if(pkgCatId.equals("1")) {
                    txtFare.setText(getString(R.string.txt_text_short, details));
                    fareTerms = getString(R.string.txt_text_short, details);
                } else {
                    txtFare.setText(details);
                    fareTerms = getString(R.string.txt_text_short, details);
                }
            } else {
                txtFare.setText(getString(R.string.txt_text_short, details));
                fareTerms = getString(R.string.txt_text_short, details);
            }
            // The fare view ends up hidden whether the call succeeds or fails. What a successful
            // response changes is pkgCatId and fareTerms.
            txtFare.setVisibility(View.GONE);
        } catch (Exception e) {
            txtFare.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(String mError) {
        // On failure pkgCatId and fareTerms keep whatever an earlier response left.
        txtFare.setVisibility(View.GONE);
    }
}
