package com.valnovik.component.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

/**
 * Receives the activity updates that MeterService requests and broadcasts the most probable
 * activity type (a DetectedActivity constant) to MeterService's waiting-time receiver.
 */
public class ActivityRecognitionIntentService extends IntentService {

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Both the action and the category are needed to match MeterService's filter.
            Intent update = new Intent(MeterService.ACTION_UPDATE);
            update.addCategory(MeterService.CATEGORY_UPDATE);
            update.putExtra(MeterService.KEY_ACTIVITY_TYPE, result.getMostProbableActivity().getType());
            sendBroadcast(update);
        }
    }
}
