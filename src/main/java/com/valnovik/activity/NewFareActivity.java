/*
 * Shows the final fare when a ride ends and sends the driver's rating of the customer. onCreate
 * reads the trip details from the intent extras and looks up the current location as the drop
 * point. showFareDetails then POSTs these as form fields, and onResponse(String) fills the fare
 * and discount views, or onErrorResponse shows the error view, from which onRetry resends the
 * request. The submit and cash buttons send the rating through MyVolleyRequest with
 * isCustomerRating set, so its callbacks, onResponse(JSONObject) and onError, clear the saved map
 * state and restart the app at the splash screen instead of showing a fare. pkgCatId "3" and "0"
 * decide which fare views show.
 */
package com.valnovik.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valnovik.R;
import com.valnovik.fragment.FareDialogFragment;
import com.valnovik.fragment.FareTermsDialogFragment;
import com.valnovik.fragment.MyMapFragment;
import com.valnovik.utils.Constant;
import com.valnovik.utils.GpsLocationTracker;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on two request paths: Volley's string and error listeners for the end-ride POST, and
 * MyVolleyRequest.ResponseListener for the JSON requests.
 */
public class NewFareActivity extends Activity implements
        MyVolleyRequest.ResponseListener,Response.ErrorListener,Response.Listener<String> {

    private static final String TAG = "NewFareActivity";
    /**
     * Per-attempt timeout for the end-ride POST. With one retry and multiplier 1.0, the first
     * attempt waits 6 s and the retry waits 6 + 6 × 1.0 = 12 s.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 6 * 1000;

    private View mainForm;
    private EditText farePkg3,distpkg3,dayspkg0;
    private MyVolleyRequest mRequest;
    private RatingBar rbCustomerRating;
    private View errorFormView, mainFormView;
    private TextView errorMsg,txtRemark,fare_msg,fare_terms;
    /**
     * Set just before a rating request is sent, so the MyVolleyRequest callbacks leave the screen
     * instead of treating the reply as a fare.
     */
    private boolean isCustomerRating = false;
    private ProgressBar mActivityIndicator;
    private String mobile,customer_mobile,pkgCatId;
    /**
     * Milliseconds as read from the extras; showFareDetails divides them by 60000 before sending.
     */
    private long travel_time,waiting_time;
    private double dis;
    private int pkgId,isAc,vType,cityID;
    /**
     * tripID and tripId both hold the "key_trip" extra; the end-ride request sends tripID, and the
     * rating and refresh requests send tripId.
     */
    private String pickupTime,tripID,tripId;
    /**
     * Kept in a field because the anonymous request's getParams returns it when Volley builds the
     * body; each showFareDetails call overwrites the same keys.
     */
    private Map<String, String> jsonParams = new HashMap<String, String>();
    private LinearLayout fare_dist_layout;
    /**
     * Drop point sent with the end-ride request; getCurrentLocDetails fills these and must run
     * before showFareDetails copies them.
     */
    private String dLatitude = "";
    private String dLongitude = "";
    private String google_drop_address = "";

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // set locale value before setting content of the activity.
        Constant.updateLocale(this);
		setContentView(R.layout.activity_new_fare);

        mainForm = findViewById(R.id.main_form);
        mainFormView = findViewById(R.id.main_form_view);
        errorFormView = findViewById(R.id.error_form);
        errorMsg = (TextView) findViewById(R.id.error_msg);

        fare_msg = (TextView) findViewById(R.id.fare_msg);
        fare_msg.setVisibility(View.VISIBLE);

        txtRemark = (TextView) findViewById(R.id.txtRemark);
        mActivityIndicator = (ProgressBar) findViewById(R.id.progress);
        rbCustomerRating = (RatingBar) findViewById(R.id.ratingBar2);
        fare_terms = (TextView) findViewById(R.id.fare_help);
        fare_dist_layout = (LinearLayout) findViewById(R.id.fare_dist_layout);
        farePkg3 = (EditText) findViewById(R.id.fare_pkg3);
        distpkg3 = (EditText) findViewById(R.id.dist_pkg3);
        dayspkg0 = (EditText) findViewById(R.id.days_pkg3);
        // The same extras Bundle feeds the terms dialog below and every trip field read later in
        // onCreate.
        final Bundle bundle = getIntent().getExtras();

        fare_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FareTermsDialogFragment.newInstance(bundle.getString("key_fare_terms"))
                        .show(getFragmentManager(), "FareTermsDialogFragment");
            }
        });
        PrefsManager preferenceManager = new PrefsManager(this);
        // Must run before showFareDetails at the end of onCreate, because that call copies the
        // drop latitude, longitude and address; the geocoder lookup runs synchronously here.
        getCurrentLocDetails();

        mobile = preferenceManager.getDriverMobileNumber();

        travel_time = bundle.getLong("key_travel_time");
        waiting_time = bundle.getLong("key_waiting_time");
        dis = bundle.getDouble("key_dis");
        pkgId = bundle.getInt("key_pkg_id");
        isAc = bundle.getInt("key_is_ac");
        tripId = bundle.getString("key_trip");
        customer_mobile = bundle.getString("key_customer_mobile");
        vType = bundle.getInt("key_vehicle_type");
        cityID = bundle.getInt("key_city_id");
        pkgCatId = bundle.getString("key_pkg_cat_id");
        pickupTime = bundle.getString("key_pick_up_dateTime");
        tripID = bundle.getString("key_trip");
        // Sent only after all extras are read; the reply arrives in onResponse(String) or
        // onErrorResponse.
        showFareDetails();
        PrefsManager prefs = new PrefsManager(this);
        prefs.saveIfTripStarted(0, "", "", "");
    }

    /**
     * Posts the trip figures to the "fare_test" action through MyVolleyRequest, with times in raw
     * milliseconds; if isCustomerRating is false, its reply goes to the status-200 fare branch of
     * onResponse(JSONObject).
     */
    private void refresh(){
        showProgress(true);
        Map<String, String> param = new HashMap<String, String>();
        param.put("fare", "fare");
        param.put("tripid", tripId);
        param.put("mobile", mobile);
        param.put("tra_time", travel_time+"");
        param.put("wta_time", waiting_time+"");
        param.put("pkid", pkgId+"");
        param.put("ac", isAc+"");
        param.put("_dis", dis+"");
        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        mRequest.addRequest(param, getString(R.string.url_format, "fare_test"));
    }
    /**
     * Builds the end-ride URL with the action in the "r" query parameter and POSTs the trip as
     * form fields taken from jsonParams.
     */
    private  void showFareDetails(){
        showProgress(true);
        Uri.Builder uri = new Uri.Builder();

        uri.scheme("https");
        new PrefsManager(this);
        uri.authority("webapp.bookmycab.com");

        uri.path("travelokart/index.php");
        uri.appendQueryParameter("r","Booking/endRideTripApi");

        Log.d("FARE_DETAILS_PARAMS", "package:" + String.valueOf(pkgId) + " city_id:" + String.valueOf
                (cityID) + " vehicleType:" + String.valueOf
                (vType) + "pkg_cat_id:" + pkgCatId + " isAc:" + String.valueOf(isAc)+"pickupDateTime:"+pickupTime);

        jsonParams.put("dLatitude", dLatitude);
        jsonParams.put("dLongitude", dLongitude);
        jsonParams.put("google_drop_address",google_drop_address);
        // The trip distance from the extras is sent as the Google distance.
        jsonParams.put("nGoogleDistance" , dis+"");
        jsonParams.put("package",String.valueOf(pkgId));
        jsonParams.put("city_id", String.valueOf(cityID));
        jsonParams.put("vehicleType", String.valueOf(vType));
        jsonParams.put("pkg_cat_id", pkgCatId);
        jsonParams.put("bIsAc", String.valueOf(isAc));
        jsonParams.put("trip_id", tripID);
        // travel and waiting times are sent in minutes
        jsonParams.put("tra_time", travel_time/60000+"");
        jsonParams.put("wta_time", waiting_time/60000+"");
        String promoCode = getIntent().getStringExtra("key_promo_code");
        // A null or empty promo code leaves "code" out of the request.
        if (!TextUtils.isEmpty(promoCode)) {
            jsonParams.put("code", promoCode);
        }
        // The fare and distance the driver entered arrive as string extras and are sent unchanged.
        jsonParams.put("fare",getIntent().getStringExtra("key_fare_driver"));
        jsonParams.put("km", getIntent().getStringExtra("key_dist_driver"));
        Log.e("NewFareActivity","showFareDetails url=>"+uri.build().toString());
        RequestQueue queue = Volley.newRequestQueue(this);
        Log.e(TAG, "showFareDetails URL ->" + uri.build().toString());
        StringRequest postRequest = new StringRequest(Request.Method.POST, uri.build().toString(), this, this)
        {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                return jsonParams;
            }
        };
        // Caching is off, so every send and retry reaches the server.
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,1,1.0f));
        postRequest.setShouldCache(false);
        queue.add(postRequest);
    }

    /**
     * Handles MyVolleyRequest replies. After a rating request it drops the saved map fragment
     * state and restarts at the splash screen; otherwise it reads status 200 as a fare reply.
     */
    @Override
    public void onResponse(JSONObject mJsonObject) {
        showProgress(false);
        if (isCustomerRating) {
            isCustomerRating = false;
            BookMyCabApplication app = (BookMyCabApplication) getApplication();
            // Passing null drops the map fragment's saved state under its key, so the map screen
            // starts fresh.
            app.setFragmentSavedState(MyMapFragment.SAVED_STATE_KEY,
                    null);

            Intent mIntent = new Intent(this, SplashScreenActivity.class);
            // NEW_TASK with CLEAR_TASK removes this activity and everything beneath it, so back
            // from the splash screen cannot return to the fare.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
        } else {
            try {
                if (mJsonObject.getInt("status") == 200) {
                    // Fare, discount and payment method all come from the "data" object; a missing
                    // key throws JSONException, which shows the generic fare error instead.
                    onSuccessResult(mJsonObject.getJSONObject("data").getDouble("fare"),(mJsonObject.getJSONObject("data").getDouble("discount")),mJsonObject.getJSONObject("data").getDouble("paymentMethod"));
                } else {
                    onErrorInternal(mJsonObject.getString("msg"));
                }
            } catch (JSONException e) {
                onErrorInternal(getString(R.string.fare_error));
                e.printStackTrace();
            }
        }
        // Runs after either branch, so for category "3" the fare distance layout ends up hidden
        // even though onSuccessResult has just shown it.
        if (pkgCatId.equals("3")) {
            fare_msg.setVisibility(View.VISIBLE);
            fare_dist_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Sent to retry the fare request.
     *
     * @param view the view.
     */
    public void onRetry(View view) {
        // Resends the same end-ride request without a new location lookup, so the drop point read
        // in onCreate is reused.
        showFareDetails();
    }

    @Override
    public void onError(String errorMessage) {
        showProgress(false);
        // A failed rating request takes the same exit to the splash screen as a successful one;
        // only other failures show the fare error.
        if (isCustomerRating) {
            isCustomerRating = false;
            BookMyCabApplication app = (BookMyCabApplication) getApplication();
            app.setFragmentSavedState(MyMapFragment.SAVED_STATE_KEY,
                    null);

            Intent mIntent = new Intent(this, SplashScreenActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
        } else {
            isCustomerRating = false;
            onErrorInternal(getString(R.string.fare_error));
        }
    }

    /**
     * Shows or hide the progress bar.
     *
     * @param show true if and only true if the progress bar needs to be
     *             displayed.
     */
    public void showProgress(final boolean show) {
        // Swaps the form and the progress bar. Each view's visibility is set at once and again in
        // onAnimationEnd, so the end state always matches show.
        int shortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        mainForm.setVisibility(show ? View.GONE : View.VISIBLE);
        mainForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mainForm.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

        mActivityIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        mActivityIndicator
                .animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mActivityIndicator.setVisibility(show ? View.VISIBLE
                                : View.GONE);
                    }
                });
    }

    /**
     * Replaces the main form with the error view holding the message, and logs the message under
     * FareActivity's simple name.
     */
    private void onErrorInternal(final String fareError) {
        errorFormView.setVisibility(View.VISIBLE);
        mainFormView.setVisibility(View.GONE);
        errorMsg.setText(fareError);
        Log.i(FareActivity.class.getSimpleName(), fareError);
    }

    /**
     * Shows the server fare and a remark built from discount and payment method; paymentMethod 0
     * gives the cash text, and any other value gives the electronic text.
     */
    private void onSuccessResult(double fare,double discount,double paymentMethod) {
        errorFormView.setVisibility(View.GONE);
        mainFormView.setVisibility(View.VISIBLE);
        fare_msg.setText(getString(R.string.txt_text_short_float, fare));
        int payment;
        if (discount == 0) {
            if (paymentMethod == 0) {
                payment = R.string.cash_payment;
            } else {
                payment = R.string.electronic_payment;
            }
            txtRemark.setText(payment);
        } else {
            // Example: fare 250 with discount 50 shows 50 and 200, while discount 300 on the same
            // fare shows 0 rather than -50; the payment text is then appended to the same remark.
            txtRemark.setText(getString(R.string.discount_coupon, discount, Math.max(0, fare - discount)));
            if (paymentMethod == 0) {
               txtRemark.append(getString(R.string.cash_payment));
            }else{
                txtRemark.append(getString(R.string.electronic_payment));
            }
        }


        // Category "3" replaces the server fare with the driver's fare extra and hides the days
        // field; category "0" hides the fare text and shows the days field; other categories leave
        // these views unchanged.
        if (pkgCatId.equals("3")) {
            fare_msg.setVisibility(View.VISIBLE);
            fare_msg.setText(getIntent().getStringExtra("key_fare_driver"));
            fare_dist_layout.setVisibility(View.VISIBLE);
            dayspkg0.setVisibility(View.GONE);
        }else if (pkgCatId.equals("0")) {
            fare_msg.setVisibility(View.GONE);
            fare_dist_layout.setVisibility(View.VISIBLE);
            dayspkg0.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sent when the user submits the rating.
     *
     * @param view
     *            the view.
     */
    public void onSubmit(View view) {
        // Submit and the cash button both end in customerRating_by_card.
        onPositive();
    }
    public void onByCash(View view) {
        customerRating_by_card();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // clean up before we go.
        if (mRequest != null) {
            // Detaches this activity from the last MyVolleyRequest before the activity is
            // destroyed.
            mRequest.setResponseListener(null);
            mRequest = null;
        }
        super.onDestroy();
    }

    public void onPositive() {
        customerRating_by_card();
    }

    @Override
    public void onBackPressed() {
        // Back opens FareDialogFragment instead of calling super, so back alone never closes the
        // fare screen.
        final FareDialogFragment fragment = new FareDialogFragment();
        fragment.show(getFragmentManager(), "fare");
    }

    /**
     * Posts to the "customerTripRating" action and otherwise matches customerRating_by_card; the
     * rating is sent as a float string such as "4.0".
     */
    public void customerRating() {
        isCustomerRating = true;
        showProgress(true);
        Map<String, String> param = new HashMap<String, String>();
        param.put("sDriverMobileNumber", mobile);
        param.put("nRating", String.valueOf(rbCustomerRating.getRating()));
        param.put("sCustomerMobile", customer_mobile);
        param.put("sRefTripId", String.valueOf(tripId));

        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        mRequest.addRequest(param,
                getString(R.string.url_format, "customerTripRating"));
    }
    /**
     * Sends the driver, customer, trip and rating to the "customerTripRatingbycard" action;
     * setting isCustomerRating first makes either MyVolleyRequest callback leave for the splash
     * screen.
     */
    public void customerRating_by_card() {
        isCustomerRating = true;
        showProgress(true);
        Map<String, String> param = new HashMap<String, String>();
        param.put("sDriverMobileNumber", mobile);
        param.put("nRating", String.valueOf(rbCustomerRating.getRating()));
        param.put("sCustomerMobile", customer_mobile);
        param.put("sRefTripId", String.valueOf(tripId));

        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        mRequest.addRequest(param,
                getString(R.string.url_format, "customerTripRatingbycard"));
    }

    /**
     * Volley failures of the end-ride POST, including a timeout after its retry, show the fare
     * error without leaving the screen.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        showProgress(false);
        onErrorInternal(getString(R.string.fare_error));
    }

    /**
     * End-ride reply. Success here is status 1, not the 200 used by onResponse(JSONObject); any
     * other status shows the fare error and its retry. getInt truncates fractional values, so
     * 12.75 becomes 12.
     */
    @Override
    public void onResponse(String response) {
        showProgress(false);
        Log.d("FARE_RESPONSE", response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status") == 1) {
                errorFormView.setVisibility(View.GONE);
                mainFormView.setVisibility(View.VISIBLE);
                fare_msg.setVisibility(View.VISIBLE);
                fare_msg.setText(getIntent().getStringExtra("key_fare_driver"));
                if (jsonObject.getInt("discount") != 0) {
                    // The remark gets the discount and the server fare clamped at 0, both as
                    // doubles; the fare line itself shows the driver's fare extra, not the server
                    // value.
                    txtRemark.setText(getString(R.string.discount_coupon, (double) jsonObject.getInt("discount"), Math.max(0.0, (double) jsonObject.getInt("fare"))));
                    txtRemark.setVisibility(View.VISIBLE);
                }
            } else {
                // A ride the server did not end shows the error with its retry.
                onErrorInternal(getString(R.string.fare_error));
            }
            // Runs for any status, so for category "3" the driver's fare text is set again and the
            // terms link and distance layout are hidden, even after an error.
            if (pkgCatId.equals("3")) {
                fare_msg.setVisibility(View.VISIBLE);
                fare_msg.setText(getIntent().getStringExtra("key_fare_driver"));
                fare_terms.setVisibility(View.GONE);
                fare_dist_layout.setVisibility(View.GONE);
                if (jsonObject.getInt("discount") != 0) {
                    txtRemark.setText(getString(R.string.discount_coupon, jsonObject.getInt("discount"), Math.max(0,  jsonObject.getInt("fare"))));
                    txtRemark.setVisibility(View.VISIBLE);
                }
            }

        } catch (final Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Takes the tracker's position as the drop point and reverse-geocodes it in English to get the
     * address.
     */
    public void getCurrentLocDetails() {

        GpsLocationTracker gps = new GpsLocationTracker(NewFareActivity.this);

        try {

            Geocoder geocoder = new Geocoder(NewFareActivity.this, Locale.ENGLISH);

            // Coordinates are stored before the lookup, so they are still sent if geocoding fails.
            dLatitude = String.valueOf(gps.getLatitude());
            dLongitude = String.valueOf(gps.getLongitude());
            google_drop_address = "";

            // Asks for at most one result; an empty list makes get(0) throw, and the catch turns
            // that into an empty address.
            List<Address> addresses = geocoder.getFromLocation(gps.getLatitude(), gps.getLongitude(), 1);

            // A one-line address (index 0 only) has no second line to add.
            google_drop_address = addresses.get(0).getAddressLine(0) + (addresses.get(0).getMaxAddressLineIndex() > 0
                    ? "\n" + addresses.get(0).getAddressLine(1) : "");

        } catch (Exception e) {
            // Any failure leaves the address empty while the stored coordinates remain.
            google_drop_address = "";
        }
    }



}
