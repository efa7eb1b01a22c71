// Stand-in for Play services' com.google.android.gms.location.ActivityRecognitionResult; the Intent carries an int extra "activity_type" (a DetectedActivity type).
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {

    private static final String EXTRA_ACTIVITY_TYPE = "activity_type";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        // Only the type is read; library detections also carry a confidence, which this stub
        // lacks.
        return new ActivityRecognitionResult(
                new DetectedActivity(intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
