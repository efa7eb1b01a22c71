/*
 * Shows the trip offer from a push notification and sends the driver's answer to
 * AllocateTripService. onCreate first cancels the notification, then either hands an allocated
 * trip to MyActivity and stops, or builds the hidden offer screen, wires its buttons and posts the
 * trip-detail request. The reply comes back through onResponse or onError; parseJson fills the
 * views and reveals the offer only when every field has been read. acceptTrip and the reject
 * button both go through answer() and then finish, and onDestroy detaches the listener so a late
 * reply is dropped.
 */
package com.valnovik.activity;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.component.service.AllocateTripService;
import com.valnovik.component.service.GcmIntentService;
import com.valnovik.entity.TripEntity;
import com.valnovik.fragment.AcceptTipDialogFragment;
import com.valnovik.utils.Constant;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened from a trip notification with its trip id. A new trip is fetched from gcm_tripdetail and
 * offered on Activity_TripDetails' layout, to accept through AcceptTipDialogFragment or reject; an
 * allocated trip is already the driver's, so it opens the bookings on the main screen instead.
 */
public class GcmTripDetailActivity extends BaseActivity implements MyVolleyRequest.ResponseListener {

    /**
     * Sent as the FROM extra on every answer this screen starts.
     */
    private static final String FROM = "ANDROID_GCM";

    /**
     * Kept so onDestroy can detach this activity; it stays null on the redirect path, which
     * returns before any request is made.
     */
    private MyVolleyRequest mRequest;
    /**
     * Null when the notification intent lacks the extra, and then sent as the tripid parameter and
     * the service's trip_id just the same.
     */
    private String trip_id;
    private View layout_visible;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trip_id = getIntent().getStringExtra(GcmIntentService.TRIP_ID);
        // Trip notifications are not cancelled on tap, so the one that opened this screen is.
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(getIntent().getIntExtra(GcmIntentService.NOTIFICATION, 0));

        // A missing IS_FROM_NEW_TRIP reads as 0, so only an explicit non-zero value shows the
        // offer. The return comes before setContentView, so no view of this screen is ever touched
        // on this path.
        if (getIntent().getIntExtra(GcmIntentService.IS_FROM_NEW_TRIP, 0) == 0) {
            Intent intent = new Intent(this, MyActivity.class);
            intent.putExtra("IS_FROM_GCM", true);
            // NEW_TASK with CLEAR_TASK replaces the whole task, so Back from MyActivity cannot
            // return to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_activity_trip_details);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        layout_visible = findViewById(R.id.layout_visible);
        messageView = (TextView) findViewById(R.id.textViewMessage);
        // Both stay hidden until the reply decides which one to show: the offer on success, the
        // message on failure.
        layout_visible.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        // This screen plays no voice clip.
        findViewById(R.id.playButton).setVisibility(View.GONE);

        findViewById(R.id.btnY).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting goes through a confirmation dialog, while rejecting below is sent at
                // once.
                DialogFragment acceptTripDialogFragment = new AcceptTipDialogFragment();
                acceptTripDialogFragment.show(getFragmentManager(), "acceptTripDialog");
            }
        });
        findViewById(R.id.btnN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is handed to a service before finish, so it is still sent after this
                // screen closes.
                answer(Constant.RESPONSE_NO);
                finish();
            }
        });

        Map<String, String> param = new HashMap<>();
        param.put("trip_gcm", "gcm_trip_detail");
        param.put("tripid", trip_id);
        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        // Nothing else happens until the reply reaches onResponse or onError.
        mRequest.addRequest(param, getString(R.string.url_format, Constant.GCM_TRIP_REQUEST));
    }

    /**
     * Sends the driver's answer through AllocateTripService, as Activity_TripDetails does.
     */
    private void answer(int responseCode) {
        Intent intent = new Intent(this, AllocateTripService.class);
        intent.putExtra(Constant.RESPONSE_CODE, responseCode);
        intent.putExtra("trip_id", trip_id);
        intent.putExtra("FROM", FROM);
        startService(intent);
    }

    public void acceptTrip() {
        answer(Constant.RESPONSE_YES);
        Toast.makeText(this, R.string.accept_trip_msg, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * data[0] is the trip and data[1].details its fare, the same details object that
     * verifyDriverEligibleTest sends to Activity_TripDetails, and shown the same way.
     */
    private void parseJson(JSONObject response) throws JSONException {
        // Expects a reply such as {"data":[{trip fields}, {"details":{"fare_details":…,
        // "pkg_cat":…, "payment_mode_for_trip":…}}]}. Any missing key throws JSONException, which
        // onResponse turns into the server error message.
        JSONArray data = response.getJSONArray("data");
        TripEntity trip = new Gson().fromJson(data.getJSONObject(0).toString(), TripEntity.class);
        JSONObject details = data.getJSONObject(1).getJSONObject("details");
        String fareDetails = getString(R.string.txt_text_short, details.getString("fare_details"));
        // pkg_cat is compared as a string, so "3" and 3 in the JSON both read as "3" through
        // getString.
        String pkID = details.getString("pkg_cat");

        ((TextView) findViewById(R.id.cabModel)).setText(TextUtils.isEmpty(trip.getCabModel())
                ? getString(R.string.any_cab, trip.getRemark(), trip.getCbType())
                : getString(R.string.any_cab_remark, trip.getRemark(), trip.getCabModel(), trip.getCbType()));
        ((TextView) findViewById(R.id.txtPickupTimeL)).setText(Html.fromHtml("<b>" + trip.getPickupTime()
                + "</b>   " + trip.getPickupDate()));
        ((TextView) findViewById(R.id.txtFromL)).setText(getString(R.string.txt_text_short, trip.getLocationName()));
        ((TextView) findViewById(R.id.txtToL)).setText(getString(R.string.txt_text_short, trip.getDestName()));
        ((TextView) findViewById(R.id.txtPickupDateL)).setText(details.getString("payment_mode_for_trip"));
        ((TextView) findViewById(R.id.txtPackageNameL)).setText(getString(R.string.txt_text_short,
                pkID.equals("3") ? "TRIP ON METER" : trip.getPkgName()));

        // pkg_cat "2" shows the estimate with " on Fixed Fare."; "1" and "3" show only
        // fare_details; any other value, such as "4" with estimate 250, shows "250" on one line
        // and fare_details on the next.
        String fare;
        if (pkID.equals("2")) {
            fare = getString(R.string.txt_text_short, trip.getFareEstimate() + " on Fixed Fare.");
        } else if (pkID.equals("1") || pkID.equals("3")) {
            fare = fareDetails;
        } else {
            fare = getString(R.string.txt_text_short, trip.getFareEstimate()) + "\n" + fareDetails;
        }
        ((TextView) findViewById(R.id.txtFareL)).setText(fare);

        // currency_name and currency_unicode are read as parallel arrays, matched by index. With
        // no match, txtRupee keeps its layout text; with duplicates, the last match wins.
        String currencyCode = new PrefsManager(this).getDriverCurrencyCode();
        String[] currency_name = getResources().getStringArray(R.array.currency_name);
        for (int i = 0; i < currency_name.length; i++) {
            if (currency_name[i].equals(currencyCode)) {
                ((TextView) findViewById(R.id.txtRupee)).setText(getResources().getStringArray(R.array.currency_unicode)[i]);
            }
        }
        // Reached only if every read above succeeded, so a failure partway leaves the offer
        // hidden.
        layout_visible.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            parseJson(response);
        } catch (JSONException e) {
            // Shown in place of the offer, which parseJson never revealed.
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.server_error_trip_accept);
        }
    }

    @Override
    public void onError(String error) {
        messageView.setVisibility(View.VISIBLE);
        // A failed request leaves the offer hidden and shows only this message.
        messageView.setText(R.string.con_error_acept_trip);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A late reply must not touch the views of a destroyed screen.
        if (mRequest != null) {
            // The request object is dropped as well, so this activity holds nothing after it is
            // destroyed.
            mRequest.setResponseListener(null);
            mRequest = null;
        }
        super.onDestroy();
    }
}
