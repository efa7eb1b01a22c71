package com.valnovik.component.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.valnovik.component.service.LocationUpdateService;
import com.valnovik.utils.PrefsManager;

/**
 * Receives ACTION_SET_ALARM, which LocationUpdateService sends from onCreate, and sets the alarm
 * that comes back here to start LocationUpdateService again, so the driver's position is taken
 * once a minute while he is signed in and on duty. Off duty or signed out, the chain ends.
 */
public class LocationUpdateBroadcast extends BroadcastReceiver {

    /**
     * One minute: the last seen time is kept to the minute, and Android runs repeating alarms no
     * more often than that.
     */
    private static final long INTERVAL = 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same request code and intent give the same PendingIntent, so setting the alarm again
        // replaces the earlier one rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, LocationUpdateBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PrefsManager prefsManager = new PrefsManager(context);
        if (!prefsManager.isLoggedIn() || !prefsManager.isDriverOnline()) {
            alarmManager.cancel(pendingIntent);
        } else if (intent.getAction() == null) {
            // The alarm itself.
            context.startService(new Intent(context, LocationUpdateService.class));
        } else {
            // Repeating, so the chain goes on even when the service is still running (and so has
            // no onCreate) when the alarm fires.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pendingIntent);
        }
    }
}
