// Stand-in for Play services' legacy com.google.android.gms.location.ActivityRecognitionClient.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Nothing here senses movement, so nothing is detected by itself: the PendingIntent is only kept
 * while updates are requested. A detection arrives as an Intent to its target carrying the extra
 * that ActivityRecognitionResult reads.
 */
public class ActivityRecognitionClient extends GooglePlayServicesClient {

    private PendingIntent callbackIntent;

    public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks,
                                     OnConnectionFailedListener failedListener) {
        super(context, callbacks, failedListener);
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        this.callbackIntent = callbackIntent;
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        if (callbackIntent.equals(this.callbackIntent)) this.callbackIntent = null;
    }
}
