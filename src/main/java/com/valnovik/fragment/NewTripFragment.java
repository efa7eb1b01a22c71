/*
 * Lets a driver start a walk-in trip for a customer known only by a mobile number. On create, the
 * driver's city, operator, vehicle type and AC flag are fetched from the profile service into
 * fields. A tap on start, once the number has at least ten characters, runs PunchTripTask. The
 * task reads the current GPS fix and its reverse-geocoded address, posts the booking, and parses
 * the returned trip id and customer name. On success, acceptTrip passes these fields to
 * NewAllocatedTripActivity and finishes the host activity. A tap before the profile reply arrives
 * posts those profile fields as empty strings.
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valnovik.R;
import com.valnovik.activity.NewAllocatedTripActivity;
import com.valnovik.utils.GpsLocationTracker;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.valnovik.utils.PunchTripUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the Volley success and error listener for punchTripRequest, so its replies arrive
 * through onResponse and onErrorResponse on the main thread.
 */
public class NewTripFragment extends Fragment implements Response.ErrorListener, Response.Listener<String> {

    public static final String TAG = "NewTripFragment";
    /**
     * Form fields for the Volley booking post; the same map is reused, so each call overwrites the
     * same keys rather than building a new set.
     */
    private Map<String, String> jsonParams = new HashMap();
    /**
     * Socket timeout for the Volley booking post, in milliseconds: six seconds per attempt before
     * the default retries apply.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 6000;
    private ProgressDialog dialog;
    private View rootView;
    private EditText customerMobile;
    private String androidOSVersion;
    /**
     * Source and destination coordinates, addresses and distance are filled by
     * getCurrentLocDetails, which sets both ends to the same current position.
     */
    private String sLatitude = "";
    private String sLongitude = "";
    private String trip_id;
    private String dLatitude = "";
    private String dLongitude = "";
    private String pickup_address = "";
    private String google_drop_address = "";
    private String nGoogleDistance = "";
    private String source_city = "";
    private String package_id = "";
    /**
     * Driver profile values set from fetchDriverDetail's reply; they stay empty strings until that
     * reply succeeds.
     */
    private String iCabOperatorId = "";
    private String pkg_cat_id = "";
    private String vehicleType = "";
    private String bIsAc = "";
    private String city_id = "";
    /**
     * Stamped just before each booking post and passed on to the trip screen, so both carry the
     * same pickup time.
     */
    private String pickupDateTime = "";
    private String email = "";
    private String mobile = "";
    private String name = "";
    private MyVolleyRequest mRequest;
    private PunchTripTask mPunchTripTask;
    private Button startTrip;

    private String customerName = "";

    /**
     * The arguments bundle is empty; the fragment takes its input from preferences, the profile
     * reply and the mobile field.
     */
    public static NewTripFragment newInstance() {
        NewTripFragment fragment = new NewTripFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Started in onCreate rather than on tap, so the profile reply can arrive while the driver
        // types the customer number.
        fetchDriverDetail();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A new dialog is made on every view creation, even when the kept view is reused.
        dialog = new ProgressDialog(getActivity());
        // The inflated view is kept across view recreation. A reused view must be detached from
        // its old parent first, if it still has one, because a view can have only one parent.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_new_trip, container,
                    false);

            customerMobile = (EditText) rootView.findViewById(R.id.editCustomerMobile);

            startTrip = (Button) rootView.findViewById(R.id.goforridebut);

        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // The listener is set again on every call; startTrip and customerMobile are only looked up
        // on first inflation, so they stay bound to the kept view.
        startTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Only the length is checked, not the characters: five characters show the
                    // error, while ten or more pass on to the booking.
                    if (TextUtils.isEmpty(customerMobile.getText().toString()) || (customerMobile.getText().length()) < 10) {
                        customerMobile.setError("Mobile Number is required.");
                    } else {
                        // Uses the background-task path, so the location lookup and the post run
                        // off the main thread.
                        punchTripRequestFromAsync();
                    }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * A booking still running is cancelled, so its reply does not reach the detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mPunchTripTask != null)
            mPunchTripTask.cancel(true);
    }

    /**
     * Volley path for the booking. It shows the dialog, stamps the pickup time with a two-digit
     * year, refreshes the location, then posts jsonParams. The reply comes back through onResponse
     * or onErrorResponse.
     */
    public void punchTripRequest() {
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();

        SimpleDateFormat fmt = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault());
        pickupDateTime = fmt.format(new Date());

        // Runs before the map is filled, so the params carry the fresh coordinates and address.
        getCurrentLocDetails();

        Uri.Builder baseUri = new Uri.Builder();
        baseUri.scheme("https");
        new PrefsManager(getActivity());
        baseUri.authority("webapp.taxiservice.example");
        baseUri.path("travelokart/index.php");
        // The route travels as the r query parameter, while the booking fields go in the POST
        // body.
        baseUri.appendQueryParameter("r", "Booking/BookingRideApi");

        PrefsManager prefs = new PrefsManager(getActivity());
        jsonParams.put("mobile_driver", prefs.getDriverMobileNumber());
        jsonParams.put("sLatitude", sLatitude);
        jsonParams.put("sLongitude", sLongitude);
        jsonParams.put("dLatitude", dLatitude);
        jsonParams.put("dLongitude", dLongitude);
        jsonParams.put("pickup_address", pickup_address);
        jsonParams.put("google_drop_address", google_drop_address);
        jsonParams.put("nGoogleDistance", nGoogleDistance);
        // source_city is sent with the city id, the same value as city_id below.
        jsonParams.put("source_city",city_id);
        // package and pkg_cat_id are sent as fixed values here, not taken from the fields of
        // similar names.
        jsonParams.put("package", "1");
        jsonParams.put("iCabOperatorId", iCabOperatorId);
        jsonParams.put("pkg_cat_id", "3");
        jsonParams.put("vehicleType", vehicleType);
        jsonParams.put("bIsAc", bIsAc);
        jsonParams.put("city_id", city_id);
        jsonParams.put("pickupDateTime", pickupDateTime);
        jsonParams.put("email", "");
        // Empty text maps to an empty string, so this entry is never null.
        jsonParams.put("mobile",TextUtils.isEmpty(customerMobile.getText().toString())?"":customerMobile.getText().toString());
        jsonParams.put("name", "");

        Log.e(TAG, "punchTripRequest url=>" + baseUri.build().toString());
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        // getParams is overridden so Volley form-encodes jsonParams as the POST body; this
        // fragment is passed as both the success and the error listener.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUri.build().toString(), this, this) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return jsonParams;
            }
        };
        stringRequest.setShouldCache(false);
        // Each attempt waits MY_SOCKET_TIMEOUT_MS, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    /**
     * Each call starts a new PunchTripTask and keeps only the latest in mPunchTripTask, which is
     * the one onDetach cancels.
     */
    public void punchTripRequestFromAsync() {
        String targetUrl = "https://webapp.taxiservice.example/travelokart/index.php?r=Booking/BookingRideApi";
        Log.e(TAG, "punchTripRequestFromAsync url =>" + targetUrl);
        mPunchTripTask = new PunchTripTask();
        mPunchTripTask.execute(targetUrl);
    }

    /**
     * Hands the trip to NewAllocatedTripActivity; trip_id and customerName must already be set
     * from a successful reply.
     */
    public void acceptTrip() {
        Toast.makeText(getActivity(), "Ride Started.", Toast.LENGTH_SHORT).show();
        Intent in = new Intent(getActivity(), NewAllocatedTripActivity.class);
        in.putExtra("key_trip", trip_id);
        in.putExtra("key_pkg_id", package_id);
        in.putExtra("key_is_ac", bIsAc);
        in.putExtra(
                "key_customer_mobile", customerMobile.getText().toString());
        in.putExtra("key_customer_name", customerName);
        in.putExtra("key_vehicle_type",vehicleType);
        in.putExtra("key_city_id",city_id);
        in.putExtra("key_pkg_cat_id", pkg_cat_id);
        // Fare terms come from UpcomingFragment's static state, not from this booking's reply.
        in.putExtra("key_fare_terms", UpcomingFragment.getFareTerms());
        in.putExtra("key_pick_up_dateTime", pickupDateTime);
        in.putExtra("key_trip_status", "110");
        in.putExtra("key_pick_up_address", pickup_address);
        // The pickup location extra is built from the destination coordinates as "lat,lng".
        // getCurrentLocDetails sets these to the same point as the source.
        in.putExtra("key_pick_geo_loc", dLatitude + "," + dLongitude);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // finish only schedules the host's teardown, so getActivity still returns it for the
        // startActivity call that follows.
        getActivity().finish();
        startActivity(in);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The dialog is closed on every reply path before any message is shown.
        if (dialog != null && dialog.isShowing())
            dialog.cancel();

        Toast.makeText(getActivity(), "Please try again.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(String response) {
        if (dialog != null && dialog.isShowing())
            dialog.cancel();
        Log.e(TAG, "response=" + response);

        try {
            JSONObject jsonObject = new JSONObject(response);

            // Success needs status equal to the integer 1 and a data object holding trip_id and
            // name. A missing key or a non-JSON body falls to the catch and shows the same retry
            // message.
            if (jsonObject.has("status")) {
                int status = jsonObject.getInt("status");

                if (status == 1) {
                    trip_id = jsonObject.getJSONObject("data").getString("trip_id");
                    customerName = jsonObject.getJSONObject("data").getString("name");

                    Log.d(TAG, trip_id);
                    acceptTrip();
                } else {
                    Toast.makeText(getActivity(), "Please try again.", Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(getActivity(), "Please try again.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            Toast.makeText(getActivity(), "Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * onPreExecute runs on the UI thread and shows the dialog. doInBackground reads the location,
     * looks up its address, posts and parses the reply. The outcome is passed through the status
     * field, not the result.
     */
    public class PunchTripTask extends AsyncTask<String, Void, String> {

        /**
         * Set by doInBackground and read in onPostExecute: "1" means a trip id was parsed, and "0"
         * covers every failure, including a thrown exception.
         */
        String status = "";

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];

            // Runs on the worker thread, so the blocking geocoder lookup does not hold up the UI.
            getCurrentLocDetails();

            // The yyyy pattern gives a four-digit year, unlike the two-digit yy in
            // punchTripRequest.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            pickupDateTime = fmt.format(new Date());

            PrefsManager prefs = new PrefsManager(getActivity());
            PunchTripUtils punchTripUtils = new PunchTripUtils();
            // city_id is passed twice, in the same places as source_city and city_id in the Volley
            // form. The customer mobile is read from the field on the worker thread.
            String jsonStr = punchTripUtils.post(prefs.getDriverMobileNumber(),sLatitude,sLongitude,dLatitude,
                    dLongitude, pickup_address, google_drop_address, nGoogleDistance,
                    city_id, iCabOperatorId, vehicleType, bIsAc, city_id, pickupDateTime,customerMobile.getText().toString());

            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                if (jsonObject.has("status")) {
                    // status is compared as a string, so both the JSON number 1 and the text "1"
                    // count as success.
                    boolean isSuccess = jsonObject.getString("status").equals("1");

                    if (isSuccess) {
                        trip_id = jsonObject.getJSONObject("data").getString("trip_id");
                        customerName = jsonObject.getJSONObject("data").getString("name");
                        Log.d(TAG, trip_id);
                        status = "1";

                    } else {
                        status = "0";
                    }
                } else {
                    status = "0";
                }
            } catch (Exception e) {
                status = "0";
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog != null && dialog.isShowing())
                dialog.cancel();

            if (status.equals("1")) {
                Log.d(TAG, trip_id);
                acceptTrip();
            } else {
                Toast.makeText(getActivity(), "Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks driver_profile.php for the profile of the driver whose mobile number is stored in
     * preferences. On status "200" it copies the city, operator, vehicle type and AC flag from
     * profile into fields. Parse failures and errors are ignored, leaving those fields as they
     * were.
     */
    private void fetchDriverDetail() {
        PrefsManager manager = new PrefsManager(getActivity());

        Map<String, String> map = new HashMap<String, String>();
        String targetUrl = "driver_profile.php";
        String dMobileno = manager.getDriverMobileNumber();
        map.put("mobile", dMobileno);
        mRequest = new MyVolleyRequest(getActivity());
        mRequest.setResponseListener(new MyVolleyRequest.ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equals("200")) {

                        JSONObject jsonObject = response.getJSONObject("profile");

                        city_id = jsonObject.getString("iCityId");
                        iCabOperatorId = jsonObject.getString("iCabOperatorId");
                        vehicleType = jsonObject.getString("iVehicleTypeId");
                        bIsAc = jsonObject.getString("bIsACVehicle");
                    }
                } catch (JSONException e) {

                }

            }

            @Override
            public void onError(String error) {

            }

        });
        mRequest.addRequest(map, targetUrl);

    }


    /**
     * Sets source and destination to the same GPS fix, the distance to "0", and both addresses to
     * the first geocoder result. An exception in the lookup leaves the coordinates set but both
     * addresses empty. For example, address lines "A" and "B" give "A B".
     */
    public void getCurrentLocDetails(){
        GpsLocationTracker mLocationTracker = new GpsLocationTracker(getActivity());
        String address = null;
        try {
            // Locale.ENGLISH keeps the address text in English whatever the device language.
            Geocoder mGeocoder = new Geocoder(getActivity(), Locale.ENGLISH);
            sLatitude = String.valueOf(mLocationTracker.getLatitude());
            sLongitude = String.valueOf(mLocationTracker.getLongitude());
            dLatitude = String.valueOf(mLocationTracker.getLatitude());
            dLongitude = String.valueOf(mLocationTracker.getLongitude());
            pickup_address = "";
            google_drop_address = "";
            nGoogleDistance = "0";
            List<Address> mAddressList = mGeocoder.getFromLocation(
                    mLocationTracker.getLatitude(),
                    mLocationTracker.getLongitude(), 1);
            // An empty result list throws at get(0), which the catch turns into empty addresses.
            // A one-line address (index 0 only) has no second line to add.
            address = mAddressList.get(0).getAddressLine(0) + (mAddressList.get(0).getMaxAddressLineIndex() > 0 ? " "
                    + mAddressList.get(0).getAddressLine(1) : "");
            google_drop_address = address;
            pickup_address = address;
        } catch (Exception e) {
            google_drop_address = "";
            pickup_address = "";
        }
    }

}
