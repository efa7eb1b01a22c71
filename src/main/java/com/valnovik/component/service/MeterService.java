/*
 * Meters a trip for bound clients. The binder's onStart begins the travel and waiting timers and
 * connects a location client. Once that client connects, it asks for fixes and starts activity
 * recognition, whose broadcast of the detected activity type starts or stops waiting time. Each
 * fix goes through a better-location choice, and the leg distance is added to a running total. The
 * position, the rounded kilometres and the times are posted to the handler for the callbacks and
 * also sent to a reporting service. A single mRequestType field, shared by the location client and
 * the activity recognition client, tells onConnected and onDisconnected which step is pending, so
 * the order in which it is set matters.
 */
package com.valnovik.component.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.valnovik.IRemoteService;
import com.valnovik.IRemoteServiceCallBack;
import com.valnovik.R;
import com.valnovik.entity.MeterEntity;
import com.valnovik.utils.LocationUtil;
import com.valnovik.utils.SphericalUtil;
import com.valnovik.utils.TimeHandler;
import com.valnovik.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * <p/>
 * this service is responsible for driver location past, total distance calculation
 */
public class MeterService extends Service implements TimeHandler.TimeListener, LocationListener,
        GooglePlayServicesClient.OnConnectionFailedListener,
        GooglePlayServicesClient.ConnectionCallbacks {
    /*
    * Action and category of the broadcast that reports the detected activity type.
    */
    public static final String ACTION_UPDATE = "com.bookmycab.bookmycabdriver.component.ACTION_UPDATE";
    public static final String CATEGORY_UPDATE = "com.bookmycab.bookmycabdriver.component.CATEGORY_UPDATE";
    /**
     * Only a sender holding this permission, which the app declares with signature protection,
     * reaches the receiver, so no other app can start or stop the waiting time.
     */
    public static final String PERMISSION_UPDATE = "com.valnovik.permission.METER_UPDATE";

    /**
     * Extra name under which the activity broadcast carries the detected type; its string differs
     * from the field name, so senders have to use this constant rather than the literal.
     */
    public static final String KEY_ACTIVITY_TYPE = "KEY_WAITING";
    public static final String KEY_LAT = "KEY_LAT";
    public static final String KEY_LNG = "KEY_LNG";
    public static final String KEY_DIS = "KEY_DIS";
    public static final String KEY_TRIP_ID = "KEY_TRIP_ID";

    /**
     * Message codes for mHandler; each one picks the callback method and fixes the type msg.obj
     * must have: String for the two times, Double for distance, LatLng for position and
     * MeterEntity for the stop report.
     */
    public static final int REPORT_DISTANCE = 1;
    public static final int REPORT_TRAVEL_TIME = 3;
    public static final int REPORT_WAITING_TIME = 4;
    public static final int REP_LAT_LNG = 5;
    public static final int REPORT_STOP_TRIP = 8;
    private static final String TAG = "MeterService";
    /**
     * The pending step read by onConnected and onDisconnected: START and STOP act on the activity
     * recognition client, LOCATION_UPDATE on the location client, and the two DISCONNECT values
     * tell onDisconnected which client reference to clear.
     */
    public enum REQUEST_TYPE {
        START, STOP, LOCATION_UPDATE, LOCATION_UPDATE_REMOVE, DISCONNECT_LOCATION_CLIENT, DISCONNECT_RECOLONISATION_CLIENT
    }
    /**
     * Dispatches meter updates to all registered remote callbacks.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // beginBroadcast snapshots the registered callbacks and returns their count; each of
            // the five report cases ends with finishBroadcast so the next message can start a new
            // broadcast.
            final int N = mCallbacks.beginBroadcast();
            switch (msg.what) {
                case REPORT_TRAVEL_TIME:
                    for (int i = 0; i < N; i++) {
                        try {
                            // A RemoteException from one client, such as one whose process has
                            // died, is only logged, and the loop goes on to the remaining
                            // callbacks.
                            mCallbacks.getBroadcastItem(i).setTravelTime((String) msg.obj);
                        } catch (RemoteException e) {
                            appendLog(e.getMessage());
                        }
                    }
                    mCallbacks.finishBroadcast();

                    break;
                case REPORT_WAITING_TIME:
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).setWaitingTime((String) msg.obj);
                        } catch (RemoteException e) {
                            appendLog(e.getMessage());
                        }
                    }
                    mCallbacks.finishBroadcast();

                    break;
                case REPORT_DISTANCE:
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).setDistance((Double) msg.obj);
                        } catch (RemoteException e) {
                            appendLog(e.getMessage());
                        }
                    }
                    mCallbacks.finishBroadcast();
                    break;
                case REP_LAT_LNG:
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).onLocationChange((((LatLng) msg.obj).latitude), ((LatLng) msg.obj).longitude);
                        } catch (RemoteException e) {
                            appendLog(e.getMessage());
                        }
                    }
                    mCallbacks.finishBroadcast();
                    break;
                case REPORT_STOP_TRIP:
                    for (int i = 0; i < N; i++) {
                        try {
                            // The stop report carries the travel time, waiting time and rounded
                            // kilometres read in onStop, so clients get the final totals in one
                            // call.
                            mCallbacks.getBroadcastItem(i).onStopMeterService(((MeterEntity) msg.obj).travel_time, ((MeterEntity) msg.obj).waiting_time, ((MeterEntity) msg.obj).dis);
                        } catch (RemoteException e) {
                            appendLog(e.getMessage());
                        }
                    }
                    mCallbacks.finishBroadcast();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * this is listener for waiting time update
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as UNKNOWN, which takes the else branch and
            // stops waiting time just like movement does.
            int activityType = intent.getIntExtra(KEY_ACTIVITY_TYPE, DetectedActivity.UNKNOWN);
            Log.i(TAG, LocationUtil.getNameFromType(activityType));
            if (activityType == DetectedActivity.STILL) {
                // Repeated STILL reports leave a running waiting time alone; stopWaitingTime, by
                // contrast, is called on every non-still report, even when waiting time is not
                // running.
                if (!mTimeHandler.isWaitingTimeStarted()) {
                    mTimeHandler.startWaitingTime();
                }
            } else {
                mTimeHandler.stopWaitingTime();
            }
        }
    };

    /**
     * Used to store callbacks of client which is binded with service
     */
    RemoteCallbackList<IRemoteServiceCallBack> mCallbacks = new RemoteCallbackList<IRemoteServiceCallBack>();
    /**
     * used to get location
     */
    private LocationClient mLocationClient;
    /**
     * used to get activity recognition
     */
    private ActivityRecognitionClient mActivityRecognitionClient;
    /**
     * used to stores the location update request
     */
    private LocationRequest mLocationRequest;
    /**
     * holds last location update
     */
    private Location mCurrentLocation;
    /**
     * total distance travelled in meters
     */
    private double sum = 0;
    /**
     * waiting and travel time callback listener
     */
    private TimeHandler mTimeHandler;

    /**
     * used for request type
     */
    private REQUEST_TYPE mRequestType;

    /**
     * used to store activity recognition data
     */
    private PendingIntent mActivityRecognitionPendingIntent;
    /**
     * used to check whether request is in progress.
     */
    private boolean mInProgress = false;
    /**
     * holds in km calculation
     */
    private double distanceInKm = 0;
    /**
     * This is used to store ride id
     */
    private String tripId;
    /**
     * to check whether broadcast is register or not
     */
    private boolean isRegister = false;

    /**
     * total trave time;
     */
    private long travel_time = 0;

    /**
     * total waiting time;
     */
    private long waiting_time = 0;

    /**
     * remote service binder
     */
    IRemoteService.Stub stub = new IRemoteService.Stub() {
        @Override
        public void registerCallBack(IRemoteServiceCallBack callback)
                throws RemoteException {
            if (callback != null) {
                mCallbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallBack(IRemoteServiceCallBack callback)
                throws RemoteException {
            if (callback != null) {
                mCallbacks.unregister(callback);
            }
        }

        @Override
        public void onStart(String rideId, long startTravelTime, long startWaitingTime, double start_meter) throws RemoteException {
            // Lets a trip resume: the total in metres starts from start_meter and the timers from
            // the given times, so later legs add to what was already recorded.
            sum = start_meter;
            mTimeHandler.registerCallBack(MeterService.this);
            mTimeHandler.setTravelWaitingTime(startTravelTime, startWaitingTime);
            mTimeHandler.startTime();
            // Set before connect so that the location client's onConnected takes the
            // LOCATION_UPDATE branch.
            mRequestType = REQUEST_TYPE.LOCATION_UPDATE;
            // A fresh client on each start, with the service as its connection and failure
            // listener; fixes are only requested once onConnected runs.
            mLocationClient = new LocationClient(MeterService.this, MeterService.this, MeterService.this);
            mLocationClient.connect();
            tripId = rideId;
        }

        @Override
        public void onStop() throws RemoteException {

            // The location client goes first: stopLocationUpdates sets mRequestType too, and the
            // STOP that stopUpdates sets must be the one the activity client's onConnected reads.
            stopLocationUpdates();

            stopUpdates();

            mTimeHandler.stopWaitingTime();

            mTimeHandler.stopTime();

            mTimeHandler.unregisterCallBack();

            // These are the values last written by the timer callbacks and by calculateDistance;
            // distance is the rounded kilometre figure, not the raw sum.
            MeterEntity data = new MeterEntity(getTravelTime(), getWaitingTime(), getDistanceInKm());

            // Posting through mHandler makes onStopMeterService run on the handler's thread, like
            // every other report.
            Message.obtain(mHandler, REPORT_STOP_TRIP, data).sendToTarget();

        }

        @Override
        public long getTravelTime() throws RemoteException {
            return travel_time;
        }

        @Override
        public long getWaitingTime() throws RemoteException {
            return waiting_time;
        }

        @Override
        public double getDistanceInKm() throws RemoteException {
            return distanceInKm;
        }
    };


    /**
     * stop location updates and disconnect the location client
     */
    private void stopLocationUpdates() {
        // Only a connected client can remove updates; mRequestType is set before disconnect so
        // that onDisconnected drops the mLocationClient reference.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(MeterService.this);
            mRequestType = REQUEST_TYPE.DISCONNECT_LOCATION_CLIENT;
            mLocationClient.disconnect();
        } else {
            Log.d(TAG, "Location Client is not initialise");
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTimeHandler = new TimeHandler();
        mLocationRequest = LocationRequest.create();
        // High accuracy, a fix about every 5 s, and fixes no closer together than 1 s when they
        // arrive sooner.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5 * 1000);
        mLocationRequest.setFastestInterval(1 * 1000);
        // Registering at creation means activity broadcasts reach the receiver before the first
        // trip; startUpdates registers again only after a STOP has unregistered it.
        setBroadCastIfNeeded();
    }

    private void setBroadCastIfNeeded() {
        if (!isRegister) {
            IntentFilter mBroadcastFilter = new IntentFilter();
            mBroadcastFilter.addAction(ACTION_UPDATE);
            mBroadcastFilter.addCategory(CATEGORY_UPDATE);
            registerReceiver(receiver, mBroadcastFilter, PERMISSION_UPDATE, null);
            isRegister = true;
        }
    }

    /**
     * Created lazily; onDisconnected sets the field to null after a
     * DISCONNECT_RECOLONISATION_CLIENT disconnect, so the next call builds a new client.
     */
    public ActivityRecognitionClient getActivityRecognitionClient() {
        if (mActivityRecognitionClient == null) {
            mActivityRecognitionClient = new ActivityRecognitionClient(this, this, this);
        }
        return mActivityRecognitionClient;
    }

    public PendingIntent getActivityRecognitionPendingIntent() {
        if (mActivityRecognitionPendingIntent == null) {
            Intent intent = new Intent(this, ActivityRecognitionIntentService.class);
            // Request code 0 and the same target give the same PendingIntent identity each time it
            // is rebuilt, so the STOP branch's removeActivityUpdates and cancel match the one used
            // in START even after the field was cleared.
            mActivityRecognitionPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mActivityRecognitionPendingIntent;
    }


    /**
     * bind service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return stub;
    }

    @Override
    public void onDestroy() {
        // Removal runs only when the activity client is still connected and has a pending intent,
        // and it is posted to run after onDestroy returns.
        if (mActivityRecognitionClient != null && mActivityRecognitionClient.isConnected() && mActivityRecognitionPendingIntent != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
                }
            });


        }
        // Same teardown as the binder's onStop, but without stopping the timers or sending a final
        // report.
        stopLocationUpdates();
        stopUpdates();
        unregisterIfNeeded();
        super.onDestroy();
    }

    protected void onResume() {

    }


    /**
     * location call back will call when location will changes
     *
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // The result is whichever of the new fix and the previous one Utils.pickBetterLocation
            // picks. It is reported even when it is the previous fix.
            Location betterLocation = Utils.pickBetterLocation(location, mCurrentLocation);
            LatLng latLng = new LatLng(betterLocation.getLatitude(), betterLocation.getLongitude());
            Message.obtain(mHandler, REP_LAT_LNG, latLng).sendToTarget();
            // The first fix only seeds mCurrentLocation; later fixes add a leg. For fixes A, B and
            // C, A is stored, B adds A to B, and C adds B to C.
            if (mCurrentLocation != null) {
                calculateDistance(betterLocation);
            } else {
                mCurrentLocation = betterLocation;
            }
        } else {
            Log.i(TAG, "Gps or network location not available");
        }
    }

    /**
     * calculate distance between mCurrent location and given location
     *
     * @param location
     */
    private void calculateDistance(Location location) {
        // The leg runs from the previously kept fix to this one, and is added to sum, which is
        // kept in metres.
        double distanceBetween = (SphericalUtil.computeDistanceBetween(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), new LatLng(location.getLatitude(), location.getLongitude())));
        sum = sum + distanceBetween;
        // Rounds by formatting with a string resource and parsing the result back. For example, a
        // sum of 12345 m gives 12.345 before rounding. The digits are English so that they parse
        // under any app language.
        distanceInKm = Double.parseDouble(String.format(Locale.ENGLISH, getString(R.string.txt_text_short_2_float), (sum / 1000)));
        // Stored after the leg is measured, so the next leg starts from this point.
        mCurrentLocation = location;
		float _accuracy = location.getAccuracy();
        // Clients get the rounded kilometres, while the reporting intent below carries the
        // unrounded sum in metres together with the current times and trip id.
        Message.obtain(mHandler, REPORT_DISTANCE, distanceInKm).sendToTarget();
        Intent intent = new Intent(this, LocationReportingService.class);
        intent.putExtra(KEY_LAT, mCurrentLocation.getLatitude());
        intent.putExtra(KEY_LNG, mCurrentLocation.getLongitude());
        intent.putExtra(KEY_DIS, sum);
        intent.putExtra(KEY_TRIP_ID, tripId);
        intent.putExtra(LocationReportingService.KEY_TRAVEL, travel_time);
        intent.putExtra(LocationReportingService.KEY_WAITING_TIME, waiting_time);
		intent.putExtra("_Accuracy", _accuracy);
        // Starts LocationReportingService once for every fix that adds a leg, which means every
        // fix after the first.
        startService(intent);
    }

    /**
     * time handler will call this function
     *
     * @param time
     */
    @Override
    public void setTravelTime(String time, long time_long) {
        // TimeHandler callback: the numeric time is kept for the getters and the reporting intent,
        // and the formatted string goes to clients through the handler.
        travel_time = time_long;
        Message.obtain(mHandler, REPORT_TRAVEL_TIME, time).sendToTarget();

    }

    @Override
    public void setWaitingTime(String time, long time_long) {
        waiting_time = time_long;
        Message.obtain(mHandler, REPORT_WAITING_TIME, time).sendToTarget();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * location client will call this function when client connection will establish
     *
     * @param bundle
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Both clients report here, and mRequestType picks the branch. After onStart, the location
        // client connects with LOCATION_UPDATE, requests fixes and calls startUpdates, which sets
        // START and connects the activity client. That client's onConnected then requests
        // detection every 5000 ms, sets DISCONNECT_RECOLONISATION_CLIENT and disconnects.
        // DISCONNECT values do nothing here.
        switch (mRequestType) {
            case LOCATION_UPDATE:
                if (mLocationClient.isConnected()) {
                    mLocationClient.requestLocationUpdates(mLocationRequest, this);
                    startUpdates();
                }
                break;
            case START:
                // Set before disconnect so that onDisconnected clears the client and the pending
                // intent, and later calls build them afresh.
                mRequestType = REQUEST_TYPE.DISCONNECT_RECOLONISATION_CLIENT;
                getActivityRecognitionClient().requestActivityUpdates(1000 * 5, getActivityRecognitionPendingIntent());
                mInProgress = false;
                getActivityRecognitionClient().disconnect();
                break;
            case STOP:
                mInProgress = false;
                mRequestType = REQUEST_TYPE.DISCONNECT_RECOLONISATION_CLIENT;
                getActivityRecognitionClient().removeActivityUpdates(getActivityRecognitionPendingIntent());
                getActivityRecognitionPendingIntent().cancel();
                getActivityRecognitionClient().disconnect();
                // With the receiver gone, no further activity broadcasts can start or stop waiting
                // time.
                unregisterIfNeeded();
                break;
        }
    }

    private void unregisterIfNeeded() {
        // The flag guards the call, because unregisterReceiver throws for a receiver that is not
        // registered; this method is reached from both the STOP branch and onDestroy.
        if (isRegister) {
            unregisterReceiver(receiver);
            isRegister = false;
        }
    }

    @Override
    public void onDisconnected() {

        // Reads the value set just before disconnect was called, so changing mRequestType between
        // a disconnect and this callback changes which reference is cleared.
        switch (mRequestType) {
            case DISCONNECT_RECOLONISATION_CLIENT:
                mInProgress = false;
                mActivityRecognitionPendingIntent = null;
                mActivityRecognitionClient = null;
                break;
            case DISCONNECT_LOCATION_CLIENT:
                mLocationClient = null;
                break;
        }

    }


    /**
     * start activity recognition updates
     */
    private void startUpdates() {
        // Registers the receiver again if a previous STOP unregistered it.
        setBroadCastIfNeeded();
        mRequestType = REQUEST_TYPE.START;
        // If a connect is already pending, no second one starts, and the START just set is what
        // the pending onConnected will act on.
        if (!mInProgress) {
            mInProgress = true;
            getActivityRecognitionClient().connect();
        }
    }

    /**
     * stop activity recognition updates
     */
    private void stopUpdates() {
        mRequestType = REQUEST_TYPE.STOP;
        // If a START connect is still pending, it now takes the STOP branch when it connects, so
        // updates are removed instead of requested.
        if (!mInProgress) {
            mInProgress = true;
            getActivityRecognitionClient().connect();
        }
    }

    public void appendLog(String text) {
        // Appends one line to log.txt at the root of external storage, creating the file first; IO
        // errors are only printed.
        File logFile = new File(Environment.getExternalStorageDirectory() + File.separator + "log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
