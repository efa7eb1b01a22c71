/*
 * Shows the end-of-trip fare to the driver and then sends the driver's rating of the customer.
 * onCreate reads trip values from the launching intent, and refresh posts them to the fare
 * endpoint through MyVolleyRequest. Both the fare reply and the rating reply arrive at onResponse,
 * which tells them apart by the isCustomerRating flag. A fare reply becomes on-screen amounts in
 * onSuccessResult or successResultCurreny, which share addExtraCharges for the toll and parking
 * lines. Every reply clears the stored trip state, and the rating reply then restarts the app at
 * the splash screen.
 */
package com.valnovik.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.fragment.FareDialogFragment;
import com.valnovik.fragment.FareTermsDialogFragment;
import com.valnovik.fragment.MyMapFragment;
import com.valnovik.utils.Constant;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself as the listener of each request it creates, so both server calls come back
 * through onResponse or onError on this instance.
 */
public class FareActivity extends Activity implements MyVolleyRequest.ResponseListener {

    private static final int MY_SOCKET_TIMEOUT_MS = 6000;

    private String tripId;
    private String mobile;
    private long travel_time;
    private long waiting_time;
    private double dis;
    private int pkgId;
    private int isAc;
    /**
     * Pickup coordinates, kept as the strings from the extras and posted unchanged as lat and
     * long.
     */
    String _latitude;
    String _longitude;

    private TextView fare_msg;
    private TextView txtRemark;
    private View mainFormView;
    private View errorFormView;
    private TextView errorMsg;
    private ProgressBar mActivityIndicator;
    private TextView fare_terms;
    private RatingBar rbCustomerRating;
    /**
     * True only while the rating request is outstanding; onResponse checks it to treat the reply
     * as the rating result rather than a fare, and onError resets it.
     */
    private boolean isCustomerRating = false;
    private String customer_mobile;
    private Map<String, String> jsonParams = new HashMap<String, String>();
    private GoogleMap mMap;
    /**
     * Represents a geographical location.
     */
    private LatLng latLng;

    private int vType;
    private int cityID;
    /**
     * Whole-number extra charges parsed from the intent, where zero means the charge is absent;
     * every total adds them after the advance or discount has been subtracted.
     */
    private int tollCharges = 0;
    private int parkingCharges = 0;
    private String pkgCatId;
    private LinearLayout fare_dist_layout;
    private EditText farePkg3, distpkg3, dayspkg0;
    private String pickupTime;
    private String tripID;

    private View mainForm;
    private MyVolleyRequest mRequest;

    /**
     * Parallel arrays from resources: the code at index i in currency_name is shown with the
     * symbol at the same index in currency_unicode, so both must keep the same length and order.
     */
    private String[] currency_name;
    private String[] currency_unicode;
    /**
     * Currency code from the last fare reply; onResponse sets it before calling onSuccessResult,
     * and addExtraCharges reads it, so it is null until a successful reply arrives.
     */
    String CurrencyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constant.updateLocale(this);
        setContentView(R.layout.activity_fare);

        mainForm = findViewById(R.id.main_form);
        mainFormView = findViewById(R.id.main_form_view);
        errorFormView = findViewById(R.id.error_form);
        errorMsg = (TextView) findViewById(R.id.error_msg);
        fare_msg = (TextView) findViewById(R.id.fare_msg);
        txtRemark = (TextView) findViewById(R.id.txtRemark);
        mActivityIndicator = (ProgressBar) findViewById(R.id.progress);
        rbCustomerRating = (RatingBar) findViewById(R.id.ratingBar2);
        fare_terms = (TextView) findViewById(R.id.fare_help);
        fare_dist_layout = (LinearLayout) findViewById(R.id.fare_dist_layout);
        farePkg3 = (EditText) findViewById(R.id.fare_pkg3);
        distpkg3 = (EditText) findViewById(R.id.dist_pkg3);
        dayspkg0 = (EditText) findViewById(R.id.days_pkg3);

        // Extras are read as a non-null bundle here and in the terms click handler, so the
        // activity expects to be started with extras.
        final Bundle bundle = getIntent().getExtras();

        fare_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the terms text passed in key_fare_terms; the bundle is captured as final
                // so this handler can read it later.
                FareTermsDialogFragment.newInstance(bundle.getString("key_fare_terms"))
                        .show(getFragmentManager(), "FareTermsDialogFragment");
            }
        });

        currency_name = getResources().getStringArray(R.array.currency_name);
        currency_unicode = getResources().getStringArray(R.array.currency_unicode);
        PrefsManager prefsManager = new PrefsManager(this);

        mobile = prefsManager.getDriverMobileNumber();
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
        Intent idata = getIntent();

        // Toll and parking extras arrive as strings and are parsed only when non-empty, so absent
        // values leave the fields at zero, while a non-numeric value makes parseInt throw
        // NumberFormatException here.
        if (!TextUtils.isEmpty(idata.getStringExtra("key_toll_charges"))) {
            tollCharges = Integer.parseInt(idata.getStringExtra("key_toll_charges"));
        }
        if (!TextUtils.isEmpty(idata.getStringExtra("key_parking_charges"))) {
            parkingCharges = Integer.parseInt(idata.getStringExtra("key_parking_charges"));
        }

        _latitude = bundle.getString("key_lat");
        _longitude = bundle.getString("key_long");

        // Starts the fare request at once; the progress bar stays up until onResponse or onError.
        refresh();
    }

    /**
     * Builds the fare request from the values captured in onCreate and posts it to the fare_test
     * path of url_format, replacing mRequest. Numbers are sent in their string form: a waiting
     * time of 120 becomes "120" and a distance of 4.5 becomes "4.5". onRetry also calls this, so
     * each retry sends the same trip values.
     */
    private void refresh() {
        showProgress(true);
        Map<String, String> param = new HashMap<String, String>();
        param.put("fare", "fare");
        param.put("tripid", tripId);
        param.put("mobile", mobile);
        param.put("tra_time", "" + travel_time);
        param.put("wta_time", "" + waiting_time);
        param.put("pkid", "" + pkgId);
        param.put("ac", "" + isAc);
        param.put("_dis", "" + dis);
        // Optional amounts are sent as the raw extra strings and only when non-empty, so the
        // server gets no key rather than an empty value.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("key_toll_charges"))) {
            param.put("toll_charges", getIntent().getStringExtra("key_toll_charges"));
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("key_parking_charges"))) {
            param.put("parking_charges", getIntent().getStringExtra("key_parking_charges"));
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("key_fare_est"))) {
            param.put("fare_est", getIntent().getStringExtra("key_fare_est"));
        }
        // Coordinates are put even when the extras lacked them, in which case the map holds null
        // values.
        param.put("lat", _latitude);
        param.put("long", _longitude);

        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        mRequest.addRequest(param, getString(R.string.url_format, "fare_test"));
    }

    /**
     * Handles both replies. Every call first clears the saved trip, extra charges and allocated
     * trip in PrefsManager and then broadcasts ACTION_TRIP_STARTED, even when the fare reply is an
     * error.
     */
    @Override
    public void onResponse(JSONObject mJsonObject) {
        showProgress(false);
        Log.d("FARE_RESPONSE", mJsonObject.toString());
        PrefsManager prefsManager = new PrefsManager(this);
        prefsManager.saveIfTripStarted(0, "", "", "");
        prefsManager.saveExtraChargesForTrip("", "", "", "");
        prefsManager.saveAllocatedTrip("", "");
        sendBroadcast(new Intent("com.valnovik.ACTION_TRIP_STARTED"));

        // Rating reply: clears the saved map fragment state and restarts at SplashScreenActivity
        // with a cleared task, so no earlier screen stays on the back stack. The reply body is not
        // inspected.
        if (isCustomerRating) {
            isCustomerRating = false;
            BookMyCabApplication app = (BookMyCabApplication) getApplication();
            app.setFragmentSavedState(MyMapFragment.SAVED_STATE_KEY, null);
            Intent mIntent = new Intent(this, SplashScreenActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
        } else {
            try {
                // Only status 200 shows a fare. Any other status shows the server's msg text, and
                // a missing field or parse failure falls through to the generic fare_error
                // message.
                if (mJsonObject.getInt("status") == 200) {
                    double advance;
                    // PaidAmount is optional and counts as an advance of zero when absent, which
                    // selects the no-advance branch in the renderers.
                    if (mJsonObject.getJSONObject("data").has("PaidAmount")) {
                        advance = mJsonObject.getJSONObject("data").getDouble("PaidAmount");

                    } else
                        advance = 0.0;

                    CurrencyCode = mJsonObject.getJSONObject("data").getString("sCurrencyCode");

                    // fare is read with getInt, so a fractional server value is truncated, and it
                    // is displayed as a double: 500 shows as 500.0.
                    onSuccessResult(mJsonObject.getJSONObject("data").getInt("fare"),
                            mJsonObject.getJSONObject("data").getDouble("discount"), mJsonObject.getJSONObject("data").getDouble("paymentMethod"), advance,mJsonObject.getJSONObject("data").getString("sCurrencyCode"),mJsonObject.getJSONObject("data").getString("paymentMethodName"));
                } else {
                    onErrorInternal(mJsonObject.getString("msg"));
                }
            } catch (Exception e) {
                onErrorInternal(getString(R.string.fare_error));
                e.printStackTrace();
            }
        }

        // Runs after either branch, so pkgCatId must be non-null. For category "3" with vehicle
        // type 1 or 3 and a non-empty key_fare_est, the estimate string replaces the computed fare
        // in fare_msg.
        if (pkgCatId.equals("3")) {

            if (vType == 1 || vType == 3) {

                if (!TextUtils.isEmpty(getIntent().getStringExtra("key_fare_est"))) {
                    fare_dist_layout.setVisibility(View.GONE);
                    dayspkg0.setVisibility(View.GONE);

                    fare_msg.setVisibility(View.VISIBLE);
                    fare_msg.setText(getIntent().getStringExtra("key_fare_est"));
                }
            }
        }
    }

    /**
     * Retry handler whose signature fits an XML onClick attribute; it resends the fare request
     * with unchanged parameters.
     */
    public void onRetry(View v) {
        refresh();
    }

    /**
     * Any failure, including a failed rating request, shows the fare error view and resets
     * isCustomerRating, so the next reply is read as a fare. The message must be non-null, because
     * toString is called on it.
     */
    @Override
    public void onError(String message) {
        showProgress(false);
        isCustomerRating = false;
        onErrorInternal(getString(R.string.fare_error));
        Log.d("FARE_RESPONSE_Error", message.toString());
    }

    /**
     * Swaps the form and the progress bar with a fade lasting the platform's short animation time.
     * Visibility is set at once and again when each fade ends, so each view finishes in the state
     * that matches show.
     */
    public void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mainForm.setVisibility(show ? View.GONE : View.VISIBLE);
        mainForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mainForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mActivityIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        mActivityIndicator.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mActivityIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the error panel with the given text in place of the main form view; a successful
     * render reverses both visibilities.
     */
    private void onErrorInternal(String message) {
        errorFormView.setVisibility(View.VISIBLE);
        mainFormView.setVisibility(View.GONE);
        errorMsg.setText(message);
        Log.i(FareActivity.class.getSimpleName(), message);
    }

    /**
     * Looks up sCurrencyCode in currency_name so amounts can be shown with the matching symbol;
     * the first match renders and stops the loop. Each entry before the match goes through
     * successResultCurreny, which renders with the raw code, and the match then overwrites that
     * output. When no entry matches, the raw-code rendering is what stays on screen.
     */
    private void onSuccessResult(double fare, double discount, double paymentMethod, double advance,String sCurrencyCode,String paymentMethodName) {
        errorFormView.setVisibility(View.GONE);
        mainFormView.setVisibility(View.VISIBLE);
        String fare_details = "";

        for (int i = 0; i < currency_name.length; i++) {

            if (sCurrencyCode.equals(currency_name[i])) {

                fare_msg.setText("" + fare);
                fare_msg.setVisibility(View.VISIBLE);

                // Three cases: no discount with an advance, no discount and no advance, and a
                // discount. Amounts owed are floored at zero before the extra charges are added.
                if (discount == 0.0) {
                    if (advance != 0.0) {
                        // Example: fare 500, advance 600, toll 50 and parking 20 give max(0, -100)
                        // + 70 = 70, so the extra charges are still collected when the advance
                        // covers the fare.
                        double amt = Math.max(0, fare - advance) + tollCharges + parkingCharges;

                        fare_details = "Advance Amount: " + currency_unicode[i] + " " + advance + " , Fare Amount: "
                                + currency_unicode[i] + " " + fare +";\n ";

                        fare_details = addExtraCharges(fare_details);

                        txtRemark.setText(fare_details);
                        fare_msg.setText(currency_unicode[i] + amt);
                        // A paymentMethod of 0.0 shows collection by the named payment method; any
                        // other value shows the electronic_payment text.
                        txtRemark.append(paymentMethod == 0.0 ? "Please collect fare from customer as " + paymentMethodName
                                : getString(R.string.electronic_payment));

                    } else {

                        // With no advance and no discount, fare_msg keeps the plain fare set above
                        // unless an extra charge exists; with toll 30 and fare 500 it shows the
                        // symbol followed by 530.0.
                        if (tollCharges != 0 || parkingCharges != 0) {
                            double tot_other_charges = tollCharges + fare + parkingCharges;
                            fare_details = "Fare Amount: " + currency_unicode[i] + " " + fare + ";";
                            fare_details = addExtraCharges(fare_details);
                            fare_msg.setText(currency_unicode[i] + tot_other_charges);
                        }
                        fare_details += paymentMethod == 0.0 ? "Please collect fare from customer as " + paymentMethodName
                                : getString(R.string.electronic_payment);
                        txtRemark.setText(fare_details);
                    }
                } else {

                    // Example: fare 500, discount 50, advance 100 and toll 30 give max(0, 350) +
                    // 30 = 380.
                    double amt = Math.max(0, fare - discount - advance) + tollCharges + parkingCharges;
                    fare_details = "Discount: " + currency_unicode[i] + " " + discount + ", Advance Amount: "
                            + currency_unicode[i] + " " + advance + ", Fare Amount: " + currency_unicode[i] + " " + fare +";\n";

                    fare_details = addExtraCharges(fare_details);

                    txtRemark.setText(fare_details);
                    fare_msg.setText(currency_unicode[i] + amt);

                    txtRemark.append(paymentMethod == 0.0 ? "Please collect fare from customer as " + paymentMethodName
                            : getString(R.string.electronic_payment));
                }


                if (pkgCatId.equals("3") && vType == 1 && vType == 3) {
                    fare_msg.setVisibility(View.GONE);
                    fare_dist_layout.setVisibility(View.GONE);
                    dayspkg0.setVisibility(View.GONE);
                }
                // The distance and days inputs are hidden after every rendered fare.
                fare_dist_layout.setVisibility(View.GONE);
                dayspkg0.setVisibility(View.GONE);
                break;
            } else {
                successResultCurreny(fare, discount, paymentMethod, advance, sCurrencyCode, paymentMethodName);
            }
        }
    }

    /**
     * Same three-case calculation as onSuccessResult, but it prefixes amounts with the raw
     * currency code and uses the cash_payment resource instead of naming the payment method.
     */
    private void successResultCurreny(double fare, double discount, double paymentMethod, double advance,String currency,String paymentMethodName) {

        errorFormView.setVisibility(View.GONE);
        mainFormView.setVisibility(View.VISIBLE);
        String  fare_details = "";
        fare_msg.setText(currency + fare);
        fare_msg.setVisibility(View.VISIBLE);

        if (discount == 0.0) {
            if (advance != 0.0) {
                double amt = Math.max(0, fare - advance) + tollCharges + parkingCharges;

                fare_details = "Advance Amount: " + currency + " " + advance + " , Fare Amount: "
                        + currency + " " + fare +";\n ";

                fare_details = addExtraCharges(fare_details);

                txtRemark.setText(fare_details);
                fare_msg.setText(currency + amt);
                txtRemark.append(paymentMethod == 0.0 ? getString(R.string.cash_payment)
                        : getString(R.string.electronic_payment));

            } else {

                if (tollCharges != 0 || parkingCharges != 0) {
                    double tot_other_charges = tollCharges + fare + parkingCharges;
                    fare_details = "Fare Amount: " + currency + " " + fare + ";";
                    fare_details = addExtraCharges(fare_details);
                    fare_msg.setText(currency + tot_other_charges);
                }
                fare_details += paymentMethod == 0.0 ? getString(R.string.cash_payment)
                        : getString(R.string.electronic_payment);
                txtRemark.setText(fare_details);
            }
        } else {

            double amt = Math.max(0, fare - discount - advance) + tollCharges + parkingCharges;
            fare_details = "Discount: " + currency + " " + discount + ", Advance Amount: "
                    + currency + " " + advance + ", Fare Amount: " + currency + " " + fare +";\n";

            fare_details = addExtraCharges(fare_details);

            txtRemark.setText(fare_details);
            fare_msg.setText(currency + amt);

            txtRemark.append(paymentMethod == 0.0 ? getString(R.string.cash_payment)
                    : getString(R.string.electronic_payment));
        }


        if (pkgCatId.equals("3") && vType == 1 && vType == 3) {
            fare_msg.setVisibility(View.GONE);
            fare_dist_layout.setVisibility(View.GONE);
            dayspkg0.setVisibility(View.GONE);
        }
        fare_dist_layout.setVisibility(View.GONE);
        dayspkg0.setVisibility(View.GONE);
    }


    /**
     * Appends toll and parking lines to fare_detail, each only when non-zero, and always ends with
     * a newline. It depends on CurrencyCode having been set by onResponse. On the first matching
     * symbol it returns; for each entry that does not match it calls addExtraChargesCurrency,
     * which writes the raw code. Example: toll 40 and parking 0 append " Toll Charges: ", the
     * symbol, " 40;" and a newline.
     */
    private String addExtraCharges(String fare_detail) {
        String fare_details_cureency = "";

        for (int i = 0; i < currency_name.length; i++) {
            if (CurrencyCode.equals(currency_name[i])) {

                if (tollCharges != 0) {

                    fare_detail += " Toll Charges: " + currency_unicode[i] + " " + tollCharges + ";";
                }
                if (parkingCharges != 0) {
                    fare_detail += " Parking Charges: " + currency_unicode[i] + " " + parkingCharges + ";";
                }
                fare_detail += "\n";
                return fare_detail;
            } else {

                fare_details_cureency = addExtraChargesCurrency(fare_detail);
            }

        }
        return fare_details_cureency;
    }

    /**
     * Builds the same toll and parking lines as addExtraCharges but with the raw CurrencyCode;
     * with both charges non-zero, both lines come before the final newline.
     */
    private String addExtraChargesCurrency(String fare_details_cureency) {

        if (tollCharges != 0) {

            fare_details_cureency += " Toll Charges: " + CurrencyCode + " " + tollCharges + ";";
        }
        if (parkingCharges != 0) {
            fare_details_cureency += " Parking Charges: " + CurrencyCode + " " + parkingCharges + ";";
        }
        fare_details_cureency += "\n";

        return fare_details_cureency;
    }

    private void loadExtraCharges() {
        System.out.print("SOMETHING");
    }

    /**
     * Submit button handler; it sends the customer rating through onPositive.
     */
    public void onSubmit(View v) {
        onPositive();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Detaches this activity from the last request created and drops the reference, so that
     * request no longer holds this instance as its listener.
     */
    @Override
    protected void onDestroy() {
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
        super.onDestroy();
    }

    public void onPositive() {

        customerRating();
    }

    /**
     * Back does not leave the screen; it opens FareDialogFragment in place of the default finish.
     */
    @Override
    public void onBackPressed() {
        new FareDialogFragment().show(getFragmentManager(), "fare");
    }

    /**
     * Sets isCustomerRating before sending, so onResponse treats the reply as the rating result.
     * The rating float is sent in its string form, so 4 stars becomes "4.0". The request replaces
     * mRequest, and the parameters go in a local map.
     */
    public void customerRating() {
        isCustomerRating = true;
        showProgress(true);

        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("sDriverMobileNumber", mobile);
        jsonParams.put("nRating", String.valueOf(rbCustomerRating.getRating()));
        jsonParams.put("sCustomerMobile", customer_mobile);
        jsonParams.put("sRefTripId", String.valueOf(tripId));

        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        mRequest.addRequest(jsonParams, getString(R.string.url_format, "customerTripRating"));
    }
}
