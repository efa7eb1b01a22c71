/*
 * Handles a GCM push delivered by GcmBroadcastReceiver on the IntentService worker thread.
 * onHandleIntent reads the message type and extras. It reports send-error and deleted types to a
 * server URL, and routes regular messages by their flag, trip_id or global_msg extra to one of the
 * notification builders. Each builder saves its text through storeMyMessages into the MessageTable
 * content provider, which also fires a local broadcast. It then picks a random notification id,
 * wraps a target activity in a PendingIntent and, on Android O and later, registers a notification
 * channel before posting. The wake lock held by the receiver is released only after this dispatch
 * finishes.
 */
package com.valnovik.component.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.valnovik.R;
import com.valnovik.activity.GcmTripDetailActivity;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.SplashScreenActivity;
import com.valnovik.component.broadcastreceiver.GcmBroadcastReceiver;
import com.valnovik.utils.JSONParser;
import com.valnovik.utils.PrefsManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalneren.messages.MessageTable;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.joda.time.DateTime;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    /**
     * Evaluated once at class load. The cast keeps only the low 32 bits of the millisecond clock,
     * so the value can be negative or any int. It serves as the upper bound for random
     * notification ids below. A bound of zero or less makes Random.nextInt throw
     * IllegalArgumentException, and the catch blocks then use a small fixed bound instead.
     */
    public static final int NOTIFICATION_ID = (int) System.currentTimeMillis();
    public static final int NOTIFICATION_OFFERS = (int) System.currentTimeMillis();
    /**
     * Intent extra key carrying the numeric flag of a trip push to GcmTripDetailActivity. 0 means
     * the allocation wording; any other value means the new-trip wording.
     */
    public static final String IS_FROM_NEW_TRIP = "is_from_new_trip";
    /**
     * Extra key for the random id under which the notification was posted, handed to the opened
     * activity along with the trip.
     */
    public static final String NOTIFICATION = "notification";
    /**
     * Channel ids used on Android O and later: 10001 for trip notifications, 10002 for low balance
     * alerts, 10003 shared by offer and payment notifications, and 10004 for cancellations.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    public static final String NOTIFICATION_CHANNEL_ID1 = "10002";
    public static final String NOTIFICATION_CHANNEL_ID2 = "10003";
    public static final String NOTIFICATION_CHANNEL_ID3 = "10004";
    /**
     * Extra key holding the trip id taken from the push payload.
     */
    public static final String TRIP_ID = "trip_id";
    private static final String TAG = GcmIntentService.class.getSimpleName();

    /**
     * IntentService needs a name for its worker thread. onHandleIntent runs on that thread one
     * intent at a time, so the blocking network call in hitOnServerOnFailure does not run on the
     * UI thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The payload fields read below (flag, gcm_msg, title, trip_id, global_msg) are all taken
        // from this bundle as strings.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // A payload with no extras skips all handling but still reaches the wake lock release at
        // the end of the method.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/
            Log.e("GcmIntentService", "values in push notification");
            // Logs every key with its value. Bundle.getString returns null for values that are not
            // strings, so those appear as "null" in the log.
            for (String key : extras.keySet()) {
                Log.e("GcmIntentService", key + ":" + extras.getString(key));
            }
            // Send errors and deletions are reported to the server with the type name as
            // error_msg. No notification is shown for either case.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                hitOnServerOnFailure("MESSAGE_TYPE_SEND_ERROR");
                Log.d(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                hitOnServerOnFailure("MESSAGE_TYPE_DELETED");
                Log.d(TAG, "Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // The flag checks come before the trip_id check, so a payload carrying flag 4
                // together with a trip_id is shown as a cancellation, not as a trip. Flag 4 hands
                // gcm_msg to the cancellation notification.
                if (!TextUtils.isEmpty(extras.getString("flag")) && extras.getString("flag").equals("4")) {

                    Log.d("CANCELLATION_MSG", extras.getString("gcm_msg"));
                    sendCancelNotification(extras.getString("gcm_msg"));

                } else if (!TextUtils.isEmpty(extras.getString("flag")) && extras.getString("flag").equals("6")) {

                    // Flag 6 turns gcm_msg into a Trip Payment notification.
                    sendPaymentNotification(extras.getString("gcm_msg"));
                } else if (!TextUtils.isEmpty(extras.getString("flag")) && extras.getString("flag").equals("111")) {

                    // Flag 111 is a low balance alert. Its title comes from the payload's title
                    // extra rather than a fixed string.
                    sendLowBalanceAlertNotification(extras.getString("gcm_msg"), extras.getString("title"));
                }
                else if (!TextUtils.isEmpty(extras.getString("trip_id"))) {
                    // Any other payload with a trip_id goes to createNotification, with the flag
                    // parsed as an int; a missing or empty flag counts as 0. A non-numeric flag
                    // makes Integer.parseInt throw NumberFormatException. Example: trip_id "T9"
                    // with no flag gives the title "Trip Allocated"; with flag "2" it gives "New
                    // Trip Arrived" and the text "Trip ID T9 ".
                    createNotification(extras.getString("trip_id"),
                            TextUtils.isEmpty(extras.getString("flag")) ? 0 : Integer.parseInt(extras.getString("flag")),
                            this);
                    Log.i(TAG,extras.getString("trip_id")+extras.getString("flag"));
                } else if (!TextUtils.isEmpty(extras.getString("global_msg"))) {

                    // Reached only when no flag rule matched and trip_id is empty. global_msg is
                    // then posted as an offer notification.
                    sendNotification(extras.getString("global_msg"));
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds and posts the trip notification that opens GcmTripDetailActivity for tripId.
     * isFromNew selects the wording (0 for allocation, non-zero for a new trip) and is forwarded
     * as an extra. The text is saved through storeMyMessages before the notification is posted.
     */
    public void createNotification(String tripId, int isFromNew, Context context) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Format templates filled with tripId. message is the expanded big text and also the
        // stored text; contentText is the collapsed line. With tripId "T9" and isFromNew 0, the
        // content text reads "Trip T9 has been allocated".
        String message = "Trip %s has been allocated.Please Click here to view trip detail";

        if (isFromNew != 0) {
            message = "Trip ID %s ";
        }

        String contentText = "Trip %s has been allocated";
        if (isFromNew != 0) {
            contentText = "Trip ID %s ";
        }
        PendingIntent pIntent = null;

        // Draws a random id in [0, |NOTIFICATION_ID|), so successive trip notifications usually
        // get distinct ids and do not replace each other. Example: NOTIFICATION_ID -5 becomes 5,
        // and nextInt gives 0..4. A bound of 0, or Integer.MIN_VALUE (whose Math.abs stays
        // negative), makes nextInt throw, and the catch then draws from 0..5.
        int notificationId = 0;
        try {
            int id = NOTIFICATION_ID;

            if (id < 0) {
                id = Math.abs(NOTIFICATION_ID);
            }

            notificationId = new Random().nextInt(id);
        } catch (IllegalArgumentException e) {
            notificationId = new Random().nextInt(6);
        }

        // The notification id travels in the intent so the opened activity receives it.
        Intent i = new Intent(context, GcmTripDetailActivity.class);
        i.putExtra(TRIP_ID, tripId);
        i.putExtra(IS_FROM_NEW_TRIP, isFromNew);
        i.putExtra(NOTIFICATION, notificationId);

        // TaskStackBuilder places the parent activities declared for GcmTripDetailActivity behind
        // it. Back from the detail screen then goes to that parent instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(GcmTripDetailActivity.class);
        stackBuilder.addNextIntent(i);
        try {
            // The notification id doubles as the PendingIntent request code, so different ids give
            // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when ids collide,
            // and FLAG_ONE_SHOT lets the intent be sent once.
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        } catch (Exception e1) {
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        }

        NotificationCompat.Builder notificationBuilder = null;

        // Android O and later post through a channel, and the channel's sound, vibration and
        // importance govern there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = NOTIFICATION_CHANNEL_ID; // Id should be unique and final
            final String CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME"; // Name for the notification channel in settings

            // The channel is deleted first, so the lookup below finds none. It is then built again
            // with the raw sound, the vibration pattern and high importance.
            notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);

            NotificationChannel mChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

            if(mChannel == null){
                mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableVibration(true);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // The raw resource is addressed by an android.resource URI made from the package
                // name and the resource id.
                mChannel.setSound(Uri.parse("android.resource://"
                        + getPackageName() + "/" + R.raw.livelyhood), audioAttributes);
                // Vibration timings in milliseconds, alternating off and on, starting with a 100
                // ms wait.
                long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
                mChannel.setVibrationPattern(pattern);
                notificationManager.createNotificationChannel(mChannel);
            }

            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            // The text is stored with type "1" before the notification is built. Any storage
            // failure is handled inside storeMyMessages and does not stop the posting.
            storeMyMessages(String.format(Locale.getDefault(), message, tripId), "1");


            notificationBuilder.setContentTitle(isFromNew == 0 ? "Trip Allocated" : "New Trip Arrived")
                    .setSmallIcon(getNotificationIcon())
                    .setContentText(String.format(Locale.getDefault(), contentText, tripId))
                    .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(Locale.getDefault(), message, tripId)))
                    .setContentIntent(pIntent)
                    .setSound(Uri.parse("android.resource://"
                            + getPackageName() + "/" + R.raw.livelyhood))
                    .setTicker(isFromNew == 0 ? "Trip Allocated" : "New Trip Arrived")
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            // On API 28 only, the raw sound is also played directly through a Ringtone, on top of
            // the channel sound. A failure there is printed and ignored.
            if (Build.VERSION.SDK_INT==Build.VERSION_CODES.P) {
                try {
                    Uri sound = Uri.parse("android.resource://"
                            + getPackageName() + "/" + R.raw.livelyhood);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), sound);
                    r.play();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

        } else {
            // Before O the compat builder does not use the channel id. setPriority(PRIORITY_HIGH)
            // takes the role that channel importance has on newer versions.
            notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            storeMyMessages(String.format(Locale.getDefault(), message, tripId), "1");

            notificationBuilder.setContentTitle(isFromNew == 0 ? "Trip Allocated" : "New Trip Arrived")
                    .setSmallIcon(getNotificationIcon())
                    .setContentText(String.format(Locale.getDefault(), contentText, tripId))
                    .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(Locale.getDefault(), message, tripId)))
                    .setContentIntent(pIntent)
                    .setSound(Uri.parse("android.resource://"
                            + getPackageName() + "/" + R.raw.livelyhood))
                    .setTicker(isFromNew == 0 ? "Trip Allocated" : "New Trip Arrived")
                    .setVibrate(new long[]{
                            100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);

        }


        // The fields set on the built Notification replace the builder's DEFAULT_ALL. Sound comes
        // from the raw resource, while vibration and lights keep the system defaults.
        Notification yourNotification = notificationBuilder.build();
        yourNotification.sound = Uri.parse("android.resource://"
                + getPackageName() + "/" + R.raw.livelyhood);
        yourNotification.defaults = Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS;
        // Posted under the same random id that served as the request code and was put in the
        // NOTIFICATION extra.
        notificationManager.notify(notificationId, yourNotification);
    }


    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Opens SplashScreenActivity, or MyActivity when PrefsManager reports a logged-in user.
        Intent notificationIntent = new Intent(this, SplashScreenActivity.class);

        PrefsManager prefs = new PrefsManager(this);
        if (prefs.isLoggedIn()) {
            notificationIntent = new Intent(this, MyActivity.class);
        }
        storeMyMessages(msg, "1");
        // The request code is random in 0..5 with FLAG_UPDATE_CURRENT, so offers that draw the
        // same code share one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(6),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = NOTIFICATION_CHANNEL_ID2; // Id should be unique and final
            final String CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME1"; // Name for the notification channel in settings
            // Channel 10003 is deleted and rebuilt with red lights and the vibration pattern.
            // sendPaymentNotification uses the same id and does the same.
            mNotificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID2);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            mChannel.setVibrationPattern(pattern);
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(BitmapFactory
                            .decodeResource(getResources(), R.drawable.ic_launcher))
                    .setContentTitle("Ridewell Offer")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION)).setContentText(msg);
            notificationBuilder.setContentIntent(contentIntent);
            // The channel is registered after the builder is set up. That order works because only
            // notify needs the channel to exist.
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID2)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(BitmapFactory
                            .decodeResource(getResources(), R.drawable.ic_launcher))
                    .setContentTitle("Ridewell Offer")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION)).setContentText(msg);
            notificationBuilder.setContentIntent(contentIntent);
        }

        Notification notification = notificationBuilder.build();
        try {
            // The random id is bounded by NOTIFICATION_ID. A bound of zero or less throws
            // IllegalArgumentException, which the catch turns into an id from 0..7. Notifications
            // posted under the same id replace each other.
            mNotificationManager.notify(new Random().nextInt(NOTIFICATION_ID), notification);
        } catch (Exception e) {
            mNotificationManager.notify(new Random().nextInt(8), notification);
        }
    }

    /**
     * A trip notification variant that opens GcmTripDetailActivity. Its builder sound is the
     * default notification ringtone; the wording and id rules match createNotification.
     */
    private void sendNotification(String tripId, int isFromNew) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        String message = "Trip %s has been allocated.Please Click here to view trip detail";

        if (isFromNew != 0) {
            message = "Trip ID %s ";
        }

        String contentText = "Trip %s has been allocated";
        if (isFromNew != 0) {
            contentText = "Trip ID %s ";
        }

        // Title and texts follow isFromNew exactly as in createNotification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(isFromNew == 0 ? "Trip Allocated" : "New Trip Arrived")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(String.format(Locale.getDefault(), message, tripId)))
                        .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION))
                        .setContentText(String.format(Locale.getDefault(), contentText, tripId));


        // Same id derivation as createNotification: the absolute value of NOTIFICATION_ID bounds
        // the draw, with 0..5 as the fallback range.
        int notificationId = 0;
        try {
            int id = NOTIFICATION_ID;

            if (id < 0) {
                id = Math.abs(NOTIFICATION_ID);
            }

            notificationId = new Random().nextInt(id);
        } catch (IllegalArgumentException e) {
            notificationId = new Random().nextInt(6);
        }

        Intent i = new Intent(this, GcmTripDetailActivity.class);
        i.putExtra(TRIP_ID, tripId);
        i.putExtra(IS_FROM_NEW_TRIP, isFromNew);
        i.putExtra(NOTIFICATION, notificationId);

        PendingIntent pIntent = null;

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(GcmTripDetailActivity.class);
        stackBuilder.addNextIntent(i);
        try {
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        } catch (Exception e1) {
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        }

        // The text is saved before posting, like in the other builders.
        storeMyMessages(String.format(Locale.getDefault(), message, tripId), "1");

        mBuilder.setContentIntent(pIntent);
        Notification yourNotification = mBuilder.build();
        // The raw resource replaces the builder's sound. Vibration and lights use the system
        // defaults.
        yourNotification.sound = Uri.parse("android.resource://"
                + getPackageName() + "/" + R.raw.livelyhood);
        yourNotification.defaults = Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = NOTIFICATION_CHANNEL_ID; // Id should be unique and final
            final String CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME"; // Name for the notification channel in settings
            // Channel 10001 is created here without first deleting an existing one.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            mChannel.setVibrationPattern(pattern);

            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

            notificationManager.createNotificationChannel(mChannel);

        }
        notificationManager.notify(notificationId, yourNotification);
    }


    /**
     * Reports a GCM failure type to the server through a URL. error_msg holds the type name, for
     * example MESSAGE_TYPE_DELETED, and error_date holds the device time from Date.toString().
     * JSONParser.loadFromNetwork is called on the service worker thread and its response string is
     * logged. An IOException is printed, and the method returns without retrying.
     */
    public void hitOnServerOnFailure(String errorMessage) {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("api.ridewell.example");
        builder.path("Admin/hit_on_server_gcm.php");

        // appendQueryParameter encodes the values, so the spaces and colons of the date string
        // stay valid in the URL.
        builder.appendQueryParameter("error_msg", errorMessage);
        builder.appendQueryParameter("error_date", new Date().toString());

        String url = builder.build().toString();

        Log.e(TAG, "hitOnServerOnFailure URL ->" + url);
        Log.i("DriverApp", url);

        Log.e(TAG, " hitOnServerOnFailure url=" + url);
        JSONParser jp = new JSONParser();
        String json = null;
        try {
            json = jp.loadFromNetwork(url, false);
            Log.d(TAG, json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a Trip Cancelled notification with msg as both the collapsed and the expanded text.
     * Tapping it opens SplashScreenActivity, with GcmTripDetailActivity's declared parent stack
     * behind it.
     */
    private void sendCancelNotification(String msg) {
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Formatting with "%s" turns a null msg into the text "null" instead of failing.
        String gcmMessage = String.format(Locale.getDefault(), "%s", msg);

        // Unlike createNotification, there is no Math.abs step. A negative or zero NOTIFICATION_ID
        // makes nextInt throw, and the id then comes from 0..5. Example: NOTIFICATION_ID -5 gives
        // an id in 0..5, while 1000 gives one in 0..999.
        int notificationId = 0;
        try {
            int id = NOTIFICATION_ID;
            notificationId = new Random().nextInt(id);
        } catch (IllegalArgumentException e) {
            notificationId = new Random().nextInt(6);
        }

        Intent i = new Intent(this, SplashScreenActivity.class);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(GcmTripDetailActivity.class);
        stackBuilder.addNextIntent(i);
        PendingIntent pIntent = null;
        try {
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        } catch (Exception e1) {
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        }
        // Saved to the message store before posting.
        storeMyMessages(gcmMessage, "1");
        NotificationCompat.Builder mBuilder = null;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = NOTIFICATION_CHANNEL_ID3; // Id should be unique and final
            final String CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME1"; // Name for the notification channel in settings
            // Channel 10004 is deleted and rebuilt on each call with red lights, the vibration
            // pattern and high importance.
            mNotificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID3);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            mChannel.setVibrationPattern(pattern);
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle("Trip Cancelled")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(gcmMessage)
                    .setAutoCancel(true);
            mNotificationManager.createNotificationChannel(mChannel);

        } else {
            mBuilder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID3)
                            .setSmallIcon(getNotificationIcon())
                            .setContentTitle("Trip Cancelled")
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(gcmMessage)
                            .setAutoCancel(true);
        }
        mBuilder.setContentIntent(pIntent);
        Notification yourNotification = mBuilder.build();
        // The default notification ringtone is set as the sound field, and defaults keep only
        // vibration and lights.
        yourNotification.sound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
        yourNotification.defaults = Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS;

        mNotificationManager.notify(notificationId, yourNotification);
    }


    /**
     * Posts a Trip Payment notification with the same structure as the cancellation path. It uses
     * channel 10003, which sendNotification also deletes and recreates.
     */
    public void sendPaymentNotification(String msg) {
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String gcmMessage = String.format(Locale.getDefault(), "%s", msg);

        // Same id rule as sendCancelNotification: nextInt(NOTIFICATION_ID), falling back to 0..5
        // when that bound is not positive.
        int notificationId = 0;
        try {
            int id = NOTIFICATION_ID;
            notificationId = new Random().nextInt(id);
        } catch (IllegalArgumentException e) {
            notificationId = new Random().nextInt(6);
        }

        Intent i = new Intent(this, SplashScreenActivity.class);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(GcmTripDetailActivity.class);
        stackBuilder.addNextIntent(i);
        PendingIntent pIntent = null;
        try {
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        } catch (Exception e1) {
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        }
        storeMyMessages(gcmMessage, "1");
        NotificationCompat.Builder mBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = NOTIFICATION_CHANNEL_ID2; // Id should be unique and final
            final String CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME1"; // Name for the notification channel in settings
            mNotificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID2);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            mChannel.setVibrationPattern(pattern);
            // Here the channel is registered before the builder is made. Either order works,
            // because only notify needs the channel.
            mNotificationManager.createNotificationChannel(mChannel);

            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle("Trip Payment")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(gcmMessage)
                    .setAutoCancel(true);

        } else {
            mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID2)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle("Trip Payment")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(gcmMessage)
                    .setAutoCancel(true);
        }
        mBuilder.setContentIntent(pIntent);

        Notification yourNotification = mBuilder.build();
        yourNotification.sound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
        yourNotification.defaults = Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS;

        mNotificationManager.notify(notificationId, yourNotification);

    }


    /**
     * Low balance alert on channel 10002. Its title is the payload's title extra, passed straight
     * to the builder.
     */
    public void sendLowBalanceAlertNotification(String msg, String title) {
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String gcmMessage = String.format(Locale.getDefault(), "%s", msg);

        // Same id rule as the other alert paths, with 0..5 when NOTIFICATION_ID is not positive.
        int notificationId = 0;
        try {
            int id = NOTIFICATION_ID;
            notificationId = new Random().nextInt(id);
        } catch (IllegalArgumentException e) {
            notificationId = new Random().nextInt(6);
        }

        Intent i = new Intent(this, SplashScreenActivity.class);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(GcmTripDetailActivity.class);
        stackBuilder.addNextIntent(i);
        PendingIntent pIntent = null;
        try {
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        } catch (Exception e1) {
            pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        }
        NotificationCompat.Builder mBuilder = null;
        storeMyMessages(gcmMessage, "1");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = NOTIFICATION_CHANNEL_ID1; // Id should be unique and final
            final String CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME1"; // Name for the notification channel in settings
            // Channel 10002 is deleted and rebuilt on each call, like the other alert channels.
            mNotificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID1);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            mChannel.setVibrationPattern(pattern);
            mNotificationManager.createNotificationChannel(mChannel);

            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(gcmMessage)
                    .setAutoCancel(true);

        } else {
            mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID1)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(gcmMessage)
                    .setAutoCancel(true);
        }
        mBuilder.setContentIntent(pIntent);
        Notification yourNotification = mBuilder.build();
        yourNotification.sound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
        yourNotification.defaults = Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS;

        mNotificationManager.notify(notificationId, yourNotification);
    }


    /**
     * Saves a pushed text as a row in the MessageTable content provider. It then sends a local
     * broadcast with the action com.valnovik.Action_New_Message so a registered screen can reload
     * its list. smsType goes into is_allocated_sms, and each caller in this class passes "1". Any
     * exception in the insert or the broadcast is printed and swallowed, so callers go on to post
     * their notification.
     */
    public void storeMyMessages(String message, String smsType) {
        try {
            DateTime curDateTime = DateTime.now();
            // The 24-hour hour and the minutes: at 15:07:45 the time part reads "15:07".
            String dateTimeString = curDateTime.toString("dd-MMM-yyyy HH:mm");

            //Store the message in the messages content provider
            ContentValues contentValues = new ContentValues();
            contentValues.put("trip_id", "12");
            contentValues.put("from_loc", "12");
            contentValues.put("to_loc", "111111113");
            // The same formatted date-time fills both the pick_up_date and the pick_up_time
            // columns.
            contentValues.put("pick_up_date", dateTimeString);
            contentValues.put("pick_up_time", dateTimeString);
            contentValues.put("customer_number", "12");
            contentValues.put("is_ac", "1");
            contentValues.put("is_allocated_sms", smsType);
            contentValues.put("message", message);
            // The insert happens before the broadcast, so a receiver that queries on the broadcast
            // already sees the new row.
            getContentResolver().insert(MessageTable.CONTENT_URI, contentValues);
            //send broadcast to update the message on message screen
            android.content.Intent intent = new android.content.Intent();
            intent.setAction("com.valnovik.Action_New_Message");
            // LocalBroadcastManager delivers only to receivers registered inside this app process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Small icon for every notification posted here. Both branches return R.drawable.ic_launcher,
     * so the result is the same on all versions.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_launcher : R.drawable.ic_launcher;
    }
}
