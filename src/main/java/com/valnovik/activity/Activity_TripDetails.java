/*
 * Shows one trip offer that arrives in the launching intent, asks the server whether this driver
 * may take it, and lets the driver accept, reject or hear a voice clip about it. onCreate fills
 * the fixed trip fields and starts doCheckDriverEligibility, whose reply reaches onResponse or
 * onError; parseJson then either shows the fare block or hides it behind a message. Accepting goes
 * through a confirmation dialog, and acceptTrip and rejectTrip hand the answer to
 * AllocateTripService and close the screen. Playback shares one MediaPlayer, the isPlaying flag
 * and a clip cached at a fixed path. The clip is deleted in onStop and onBackPressed, so a later
 * play starts VoiceDownloadTask again.
 */
package com.valnovik.activity;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.component.service.AllocateTripService;
import com.valnovik.entity.TripEntity;
import com.valnovik.fragment.AcceptTipDialogFragment;
import com.valnovik.fragment.EnableGpsDialogFragment;
import com.valnovik.utils.Constant;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.valnovik.utils.VoiceDownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the eligibility request and for the player's completion and error
 * callbacks, so each of these can reset the views and the play button.
 */
public class Activity_TripDetails extends BaseActivity implements MyVolleyRequest.ResponseListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Kept so onDestroy can detach this activity as the listener of a request still in flight.
     */
    private MyVolleyRequest mRequest;
    /**
     * Progress dialog shown during the eligibility check; it is cancelled by onResponse, onError
     * or onPause, whichever comes first.
     */
    private ProgressDialog dialog;
    TripEntity tripEntity;
    TextView txtPackageViewL, txtFareL, txtRupee;
    private TextView txtPickupDateL, txtPickupTimeL;
    private View layout_visible;
    private TextView messageView;
    String trip_id;
    private ImageButton playButton;
    /**
     * Tracks which icon the play button shows, and so what the next tap does; onResume, onPause,
     * onCompletion and onError set it back to false.
     */
    private boolean isPlaying = false;
    MediaPlayer mp;
    /**
     * Kept so onDestroy can cancel a download that is still running.
     */
    private VoiceDownloadTask voiceTask;
    /**
     * Driver's currency code from preferences, matched against currency_name in parseJson to
     * choose the symbol.
     */
    String currency_code;
    PrefsManager manager;
    /**
     * currency_name and currency_unicode are read as parallel arrays: the symbol for
     * currency_name[i] is taken from currency_unicode[i].
     */
    private String[] currency_name;
    private String[] currency_unicode;
    public static final String TRIP_ID = "trip_id";

    /**
     * Cached clip at a fixed path in the public Music directory; whether it exists decides if a
     * tap plays it directly or downloads it first.
     */
    private File file = new File(Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/App" + File.separator + "temp_play" +
            ".aac");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_trip_details);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        manager = new PrefsManager(this);
        currency_name = getResources().getStringArray(R.array.currency_name);
        currency_unicode = getResources().getStringArray(R.array.currency_unicode);

        txtPickupDateL = (TextView) findViewById(R.id.txtPickupDateL);
        txtPickupTimeL = (TextView) findViewById(R.id.txtPickupTimeL);
        TextView txtFromViewL = (TextView) findViewById(R.id.txtFromL);
        TextView txtToViewL = (TextView) findViewById(R.id.txtToL);
        txtPackageViewL = (TextView) findViewById(R.id.txtPackageNameL);
        TextView txtCabModel = (TextView) findViewById(R.id.cabModel);
        playButton = (ImageButton) findViewById(R.id.playButton);
        layout_visible = findViewById(R.id.layout_visible);
        messageView = (TextView) findViewById(R.id.textViewMessage);
        // Fare block and message stay hidden until the server reply decides which one to show.
        layout_visible.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        Button btnY = (Button) findViewById(R.id.btnY);
        Button btnN = (Button) findViewById(R.id.btnN);
        txtFareL = (TextView) findViewById(R.id.txtFareL);
        txtRupee = (TextView) findViewById(R.id.txtRupee);
        // Read once here, so a currency changed while the screen is open is not picked up.
        currency_code = manager.getDriverCurrencyCode();
        btnY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting asks for confirmation in a dialog instead of calling acceptTrip
                // directly.
                DialogFragment acceptTripDialogFragment = new AcceptTipDialogFragment();
                acceptTripDialogFragment.show(getFragmentManager(), "acceptTripDialog");

            }
        });

        btnN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectTrip();
            }
        });

        // Every later step needs the entity, so an intent without KEY_TRIP_ENTITY leaves it null
        // and the next line throws NullPointerException.
        tripEntity = getIntent().getParcelableExtra("KEY_TRIP_ENTITY");
        // An empty cab model formats any_cab with remark and cab type; otherwise any_cab_remark
        // also gets the model between them.
        txtCabModel.setText(TextUtils.isEmpty(tripEntity.getCabModel()) ? (getString(R.string.any_cab, tripEntity
                .getRemark(), tripEntity
                .getCbType())) : (getString(R.string.any_cab_remark, tripEntity.getRemark(), tripEntity.getCabModel(
                ), tripEntity
                .getCbType())));
        // Time is bolded through Html.fromHtml and followed by three spaces and the date, e.g.
        // "<b>T</b>   D".
        String Pickup_Time = ("<b>" + tripEntity.getPickupTime() + "</b>" + "" + "   " + tripEntity.getPickupDate());
        txtPickupTimeL.setText(Html.fromHtml(Pickup_Time));
        txtFromViewL.setText(getString(R.string.txt_text_short, tripEntity.getLocationName()));
        txtToViewL.setText(getString(R.string.txt_text_short, tripEntity.getDestName()));

        // Sent before the player is set up; trip_id, assigned next, is only read later by
        // acceptTrip and rejectTrip.
        doCheckDriverEligibility(tripEntity);
        trip_id = tripEntity.getTripID();
        // One player serves the whole activity and is released in onDestroy.
        mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        // Both icons are decoded once here and captured by the click listener below.
        final Bitmap startButton = BitmapFactory.decodeResource(this.getResources(), android.R.drawable
                .ic_media_play);
        final Bitmap stopButton = BitmapFactory.decodeResource(this.getResources(), android.R.drawable
                .ic_lock_power_off);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Second tap stops playback and shows the play icon again.
                if (isPlaying) {
                    isPlaying = false;
                    playButton.setImageBitmap(startButton);
                    stopPlaying();
                } else {
                    isPlaying = true;
                    playButton.setImageBitmap(stopButton);
                    // A cached clip is played at once; otherwise VoiceDownloadTask is started with
                    // the shared player and the trip, and kept in voiceTask for cancelling.
                    if (file.exists())
                        speakOut(file);
                    else
                        voiceTask = (VoiceDownloadTask) new VoiceDownloadTask(Activity_TripDetails.this, mp, tripEntity, true).execute("");
                }
            }
        });

    }


    /**
     * Sends RESPONSE_NO and forwards the FROM extra of the launching intent, while acceptTrip
     * always sends "ANDROID_MAP"; the screen closes right after the service is started.
     */
    private void rejectTrip() {
        Intent rejectIntent = new Intent(Activity_TripDetails.this, AllocateTripService.class);
        rejectIntent.putExtra("response_code", Constant.RESPONSE_NO);
        rejectIntent.putExtra("FROM", getIntent().getStringExtra("FROM"));
        rejectIntent.putExtra("trip_id", trip_id);
        startService(rejectIntent); finish();
    }


    /**
     * Posts the driver's mobile number, the fixed value "driver", the trip id and the commission
     * to the "verifyDriverEligibleTest" endpoint built from url_format. The local manager shadows
     * the field of the same name.
     */
    private void doCheckDriverEligibility(TripEntity tripEntity) {
        dialog = new ProgressDialog(this);
        dialog.setMessage("Please Wait..");
        dialog.show();
        PrefsManager manager = new PrefsManager(this);
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("mobile", manager.getDriverMobileNumber());
        jsonParams.put("driver", "driver");
        jsonParams.put("tripId", tripEntity.getTripID());
        jsonParams.put("commision", tripEntity.getCommission());
        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        // Answer arrives in onResponse or onError, both of which close the dialog.
        mRequest.addRequest(jsonParams, getString(R.string.url_format, "verifyDriverEligibleTest"));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes the screen; no answer is sent to AllocateTripService.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {

        // Cancelling here lets a reply that arrives later cancel the dialog again without effect.
        if (dialog != null && dialog.isShowing()) dialog.cancel();
        // reset returns the player to idle, so the next speakOut can set a data source; the button
        // is set back to play to match.
        if (mp != null && mp.isPlaying()) {
            mp.reset();
            isPlaying = false;
            Bitmap startButton = BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_media_play);
            playButton.setImageBitmap(startButton);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        // Only when both the GPS and the network provider are off is the non-cancelable prompt
        // shown, and it is shown again on each resume until one is enabled.
        final LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean netGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !netGpsEnabled) {
            EnableGpsDialogFragment enableGpsDialogFragment = new EnableGpsDialogFragment();
            enableGpsDialogFragment.setCancelable(false);
            // This dialog goes to the support fragment manager, while the accept dialog uses
            // getFragmentManager.
            enableGpsDialogFragment.show(
                    getSupportFragmentManager(), "enableGpsDialog");
        }

        super.onResume();
        // Always resets to the play state, even if the player kept running.
        isPlaying = false;

        Bitmap startButton = BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_media_play);
        playButton.setImageBitmap(startButton);
    }

    @Override
    public void onBackPressed() {
        // Removing the clip means the next visit downloads it again.
        if (file != null && file.exists())
            if (file.delete()) Log.d("File", "Deleted");
        stopPlaying();
        super.onBackPressed();

    }

    /**
     * Only stops the player; callers set isPlaying and the icon themselves.
     */
    private void stopPlaying() {
        if (mp != null) {
            mp.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener keeps a late reply from touching views of a destroyed activity.
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
        // The player is released, and a clip still downloading does not reach it.
        if (voiceTask != null) voiceTask.cancel(true);
        // Nulling mp makes the null checks in stopPlaying and onError skip the released player.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {

        // Also runs when the app goes to the background, so the clip is never kept past onStop.
        if (file != null && file.exists())
            if (file.delete()) {
                Log.d("File", "Deleted");
            }
        super.onStop();
    }

    /**
     * Resets first because setDataSource needs the player idle, then prepares synchronously on the
     * main thread. An IOException is only printed, and isPlaying and the stop icon stay as the tap
     * set them.
     */
    private void speakOut(File f) {
        if (mp != null) {
            mp.reset();
        }
        try {
            mp.setDataSource(this, Uri.fromFile(f));
            mp.prepare();
            mp.start();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }



    /**
     * Status 200 with a non-empty data array fills the fare block; an empty array shows errmsg[0];
     * any other status shows a generic server message. A missing key throws JSONException, which
     * is only printed, so the views keep their current state.
     */
    private void parseJson(JSONObject mJsonObject) {
        try {
            if (mJsonObject.getInt("status") == 200) {
                JSONArray mJsonArray = mJsonObject.getJSONArray("data");
                if (mJsonArray.length() > 0) {
                    // All values come from the details object of the first data element; later
                    // elements are ignored.
                    String details = (getString(R.string.txt_text_short, mJsonArray.getJSONObject(0)
                            .getJSONObject("details").getString("fare_details")));
                    String pkID = mJsonArray.getJSONObject(0)
                            .getJSONObject("details").getString("pkg_cat");
                    String payment_mode = mJsonArray.getJSONObject(0)
                            .getJSONObject("details").getString("payment_mode_for_trip");
                    // Payment mode is shown in the view named for the pickup date.
                    txtPickupDateL.setText(payment_mode);

                    // Finds the index whose currency_name equals the driver's code; on the first
                    // match the symbol at that index is set and the method returns.
                    for (int i = 0; i < currency_name.length; i++) {

                        if (currency_code != null && currency_code.equals(currency_name[i])) {
                            // Fare text is chosen by pkg_cat in three passes: "2" gives the
                            // estimate plus " on Fixed Fare.", other values give the estimate, a
                            // newline and the fare details. Then "3" swaps in the TRIP ON METER
                            // label and details alone, and "1" replaces the fare with details
                            // alone. For pkg_cat "1" the shown fare is the details and the label
                            // is the package name.
                            if(pkID.equals("2")) {
                                txtRupee.setText(currency_unicode[i]);
                                txtFareL.setText(getString(R.string.txt_text_short, tripEntity
                                        .getFareEstimate() + " on Fixed Fare."));
                            } else {
                                txtRupee.setText(currency_unicode[i]);
                                txtFareL.setText(getString(R.string.txt_text_short, tripEntity
                                        .getFareEstimate())+"\n"+details);
                            }
                            if(pkID.equals("3")) {
                                txtPackageViewL.setText(getString(R.string.txt_text_short, "TRIP ON METER"));
                                txtRupee.setText(currency_unicode[i]);
                                txtFareL.setText(getString(R.string.txt_text_short, details));
                            }else
                            {
                                txtPackageViewL.setText(getString(R.string.txt_text_short, tripEntity.getPkgName()));
                            }
                            if(pkID.equals("1")) {

                                txtFareL.setText(getString(R.string.txt_text_short, details));
                                txtRupee.setText(currency_unicode[i]);
                            }
                            layout_visible.setVisibility(View.VISIBLE);
                            messageView.setVisibility(View.GONE);

                            // Request types "2", "3" and "5" get an animated background on the
                            // pickup time.
                            if (tripEntity.getiRequestTypeId().equals("2")
                                    || tripEntity.getiRequestTypeId().equals("3") || tripEntity.getiRequestTypeId()
                                    .equals("5")) {
                                txtPickupTimeL.setBackgroundResource(R.drawable.new_arrivals_animation);
                                AnimationDrawable frameAnimation = (AnimationDrawable) txtPickupTimeL
                                        .getBackground();
                                frameAnimation.start();
                            }
                            // Ends the loop at the match, so later currency entries are not
                            // visited.
                            return;
                        } else {
                            // Not the driver's currency: fill in the fare without setting a currency symbol
                            if(pkID.equals("2")) {

                                // Same pkg_cat rules as above; this branch runs for every entry
                                // before a match, and if none matches, the last run leaves the
                                // text and txtRupee keeps its previous value.
                                txtFareL.setText(getString(R.string.txt_text_short, tripEntity
                                        .getFareEstimate() + " on Fixed Fare."));
                            } else {
                                txtFareL.setText(getString(R.string.txt_text_short, tripEntity
                                        .getFareEstimate())+"\n"+details);
                            }
                            if(pkID.equals("3")) {
                                txtPackageViewL.setText(getString(R.string.txt_text_short, "TRIP ON METER"));
                                txtFareL.setText(getString(R.string.txt_text_short, details));
                            }else{

                                txtPackageViewL.setText(getString(R.string.txt_text_short, tripEntity.getPkgName()));}
                            if(pkID.equals("1")) {
                                txtFareL.setText(getString(R.string.txt_text_short, details));
                            }
                            layout_visible.setVisibility(View.VISIBLE);
                            messageView.setVisibility(View.GONE);

                            if (tripEntity.getiRequestTypeId().equals("2")
                                    || tripEntity.getiRequestTypeId().equals("3") || tripEntity.getiRequestTypeId()
                                    .equals("5")) {
                                txtPickupTimeL.setBackgroundResource(R.drawable.new_arrivals_animation);
                                AnimationDrawable frameAnimation = (AnimationDrawable) txtPickupTimeL
                                        .getBackground();
                                frameAnimation.start();
                            }
                        }
                    }

                } else {
                    // Empty data with status 200 shows the first server error message in place of
                    // the fare block.
                    layout_visible.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    JSONArray mErrorArray = mJsonObject.getJSONArray("errmsg");
                    messageView.setText(getString(R.string.txt_text_short, mErrorArray.getString(0)));
                }
            } else {
                layout_visible.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                // Any status other than 200 shows a fixed server error text.
                messageView.setText(R.string.server_error_trip_accept);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so code outside this class can finish the accept flow; sends RESPONSE_YES with FROM
     * fixed to "ANDROID_MAP", shows a toast and closes the screen.
     */
    public void acceptTrip() {
        Intent acceptIntent = new Intent(Activity_TripDetails.this, AllocateTripService.class);
        acceptIntent.putExtra("response_code", Constant.RESPONSE_YES);
        acceptIntent.putExtra("trip_id", trip_id);
        acceptIntent.putExtra("FROM", "ANDROID_MAP");
        startService(acceptIntent);
        Toast.makeText(Activity_TripDetails.this, R.string.accept_trip_msg, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onResponse(JSONObject mJsonObject) {
        // Full reply is logged before parsing.
        if (dialog != null) dialog.cancel();
        Log.d("ResponseFareLogic", mJsonObject.toString());
        parseJson(mJsonObject);
    }

    @Override
    public void onError(String error) {
        // Request failure hides the fare block and shows a connection error, so the driver still
        // sees the buttons but no fare.
        if (dialog != null) dialog.cancel();
        layout_visible.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(R.string.con_error_acept_trip);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Bitmap startButton = BitmapFactory.decodeResource(this.getResources(), android.R.drawable
                .ic_media_play);
        isPlaying = false;
        playButton.setImageBitmap(startButton);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mp != null && mp.isPlaying()) {
            mp.reset();
        }
        Bitmap startButton = BitmapFactory.decodeResource(this.getResources(), android.R.drawable
                .ic_media_play);
        isPlaying = false;
        playButton.setImageBitmap(startButton);
        return false;
    }


}
