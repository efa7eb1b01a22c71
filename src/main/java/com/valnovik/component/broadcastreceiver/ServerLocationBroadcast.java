package com.valnovik.component.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valnovik.component.service.ServerLocationUpdateService;

/**
 * Hands the fix from LocationUpdateService (String extras latitude and longitude) to
 * ServerLocationUpdateService, holding a wake lock until that service calls completeWakefulIntent.
 */
public class ServerLocationBroadcast extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setClass(context, ServerLocationUpdateService.class));
    }
}
