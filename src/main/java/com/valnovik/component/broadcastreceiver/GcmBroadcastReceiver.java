package com.valnovik.component.broadcastreceiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valnovik.component.service.GcmIntentService;

/**
 * Hands each delivered push message to GcmIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same intent goes on, so the service sees the message's extras and type.
        startWakefulService(context, intent.setClass(context, GcmIntentService.class));
        setResultCode(Activity.RESULT_OK);
    }
}
