package com.valnovik.component.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valnovik.R;
import com.valnovik.activity.AllocatedUpcomingTrip;
import com.valnovik.activity.BookMyCabApplication;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.SplashScreenActivity;
import com.valnovik.utils.PrefsManager;
import com.valnovik.widget.WindowLauncherView;

/**
 * Service that shows the EasyLauncher (a message icon on screen).
 * Touching the icon opens the currently running screen, or {@link SplashScreenActivity} otherwise.
 */
public class WindowLauncherService extends Service {
    private static final String TAG = WindowLauncherService.class.getSimpleName();
    private WindowManager wm;
    private WindowLauncherView mView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for both addView in showEasyLauncher and removeView in onDestroy.
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    /**
     * Display the message icon on screen at defined position with provided dimensions
     */
    @SuppressWarnings("deprecation")
    private void showEasyLauncher() {
        // One launcher at a time: every start with the enabled preference comes here.
        if (mView != null)
            return;
        try {
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_message_black_48dp);
            // The window is exactly the icon bitmap's size. TYPE_SYSTEM_ALERT (TYPE_APPLICATION_OVERLAY
            // from API 26, which refuses the older type) draws over other apps, and a refused
            // addView is swallowed by the catch below.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // Pinned to the left edge and centred vertically.
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            params.setTitle("Load Average");

            mView = new WindowLauncherView(this, bitmap);
            mView.setId(com.valnovik.R.id.launcher_view_id);

            mView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touch coordinates are relative to the view, so this checks the touch lies
                    // within the icon's width and below its top edge. A tap's down and move events
                    // pass by; only its up opens the screen, once.
                    boolean bTouchedX = event.getX() < bitmap.getWidth();
                    boolean bTouchedY = (event.getY() > 0);
                    if (bTouchedX & bTouchedY & event.getAction() == MotionEvent.ACTION_UP) {
                        //Start the Activity according to current running activity
                        Intent nextIntent;
                        BookMyCabApplication application = (BookMyCabApplication) getApplication();
                        Activity activity = application.getCurrentRunningActivity();
                        // Only MyActivity and AllocatedUpcomingTrip are reopened. Any other
                        // current activity, or none, leads to the splash screen.
                        if (activity instanceof MyActivity) {
                            nextIntent = new Intent(WindowLauncherService.this, MyActivity.class);
                        } else if (activity instanceof AllocatedUpcomingTrip) {
                            nextIntent = new Intent(WindowLauncherService.this, AllocatedUpcomingTrip.class);
                        } else {
                            nextIntent = new Intent(WindowLauncherService.this, SplashScreenActivity.class);
                        }
                        // NEW_TASK is required when starting an activity from a service context;
                        // REORDER_TO_FRONT brings the running screen back instead of stacking a new
                        // one without its extras.
                        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(nextIntent);
                    }
                    // Returning false lets WindowLauncherView's own touch handling see the event
                    // as well.
                    return false;
                }
            });
            wm.addView(mView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The switch-off action stops the service, and onDestroy then removes the icon.
            // super.onStartCommand returns START_STICKY, so a restart can pass a null intent; the
            // exception is caught below and the icon shown anyway.
            if ("com.valnovik.ACTION_SWITCH_OF_EASY_LAUNCHER".equals(intent.getAction())) {
                stopSelf();
            } else {
                PrefsManager prefsManager = new PrefsManager(this);
                if (prefsManager.isEasyLauncherEnabled()) {
                    showEasyLauncher();
                }
            }
        } catch (Exception e) {
            PrefsManager prefsManager = new PrefsManager(this);
            if (prefsManager.isEasyLauncherEnabled()) {
                showEasyLauncher();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Only the view held in mView is removed. The catch covers a view whose addView failed
            // and was never attached.
            if (mView != null) {
                wm.removeView(mView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
