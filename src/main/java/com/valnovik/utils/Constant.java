/*
 * Holds shared broadcast action names, request endpoint names, keys and response codes, plus three
 * static helpers. getDates builds month ranges for the current month and the months before it.
 * getLogoutDialog builds a sign-out confirmation that clears the logged-in flag and restarts at
 * LoginActivity. updateLocale applies the language saved in default preferences to the given
 * context's resources.
 */
package com.valnovik.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.valnovik.R;
import com.valnovik.activity.LoginActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.Period;

public final class Constant {

    public static final String ACTION_SWITCH_OF_EASY_LAUNCHER = "com.valnovik.ACTION_SWITCH_OF_EASY_LAUNCHER";
    public static final String ACTION_TRIP_ALLOCATED = "com.valnovik.ACTION_TRIP_ALLOCATED";
    public static final String ACTION_TRIP_STARTED = "com.valnovik.ACTION_TRIP_STARTED";
    public static final String ACTION_RECEIVE_NEW_MESSAGE = "com.valnovik.Action_New_Message";
    public static final String ACTION_APP_GOES_IN_BACKGROUND = "com.valnovik.ACTION_APP_GOES_IN_BACKGROUND";

    private static boolean isUserLoggedOut = false;

    public static final int PROVIDER_ID = 777;

    public static final String TAG = "DriverApp";

    public static final String LOGIN = "login";
    public static final String DRIVER_STATUS = "driverstatus";
    public static final String UPDATE_DRIVER_STATUS = "updatedriverstatus";
    public static final String DRIVER_STATUS_UPDATE = "driverstatus_update";

    public static final String TRIP_CHECK = "verifyDriverEligibleTest";
    public static final String FARE_REQUEST = "fare";
    public static final String FARE_REQUEST_TEST = "fare_test";
    public static final String TRIP_REQUEST = "triprequest";
    public static final String GCM_TRIP_REQUEST = "gcm_tripdetail";
    public static final String CUSTOMER_TRIP_RATING = "customerTripRating";
    public static final String ALLOCATED_TRIP = "allocatedtrip";

    public static final String ACTION = "CUSTOM_ACTION";

    public static final int RESPONSE_TIME_OUT = 4;
    public static final int RESPONSE_NO = 2;
    public static final int RESPONSE_YES = 1;
    public static final String RESPONSE_CODE = "response_code";

    public static final String KEY_LAT = "latitude";
    public static final String KEY_LNG = "longitude";

    /**
     * Location update intervals in milliseconds: 2 seconds normally, 1 second at the fastest.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000;

    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000;



    public static final String KEY_TRIP_ENTITY = "KEY_TRIP_ENTITY";

    public static final String TPAY = "TPAY";

    /**
     * Walks back one month at a time from today and adds one entry per month until the date is no
     * longer after the date four months ago. Trace: today is the 15th of month M and prevDate is
     * the 15th of M-4. Entries for M, M-1, M-2 and M-3 are added; localDate then becomes the 15th
     * of M-4, which is not after prevDate, so the list ends with four entries, newest first.
     */
    public static List<UserDate> getDates(){

        List<UserDate> dates = new ArrayList<>();

        LocalDate localDate=LocalDate.fromCalendarFields(Calendar.getInstance());
        UserDate userDate;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -4);
        LocalDate prevDate=LocalDate.fromCalendarFields(calendar);
            do {
                userDate = new UserDate();
                // The month label shows the number, the year and the month name in the JVM default
                // locale, which updateLocale can change.
                userDate.setMonth(localDate.toString("MM-yyyy (MMMM)"));
                userDate.setStartDate((localDate.toString("yyyy-MM-"))+"01");
                // Both bounds are fixed text, day 01 and day 31, whatever the length of the month.
                userDate.setEndDate((localDate.toString("yyyy-MM-"))+"31");
                userDate.setYear(localDate.toString("yyyy"));
                localDate = localDate.minus(Period.months(1));

                dates.add(userDate);
            }while(localDate.isAfter(prevDate));

        return dates;
    }

    /**
     * Yes clears the logged-in flag and starts LoginActivity with a finish extra. No only cancels
     * the dialog, so the user stays signed in.
     */
    public static Dialog getLogoutDialog(final Context mContext) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.action_sign_out_short).setMessage(R.string.sign_out_string)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        PrefsManager prefsManager = new PrefsManager(mContext);
                        prefsManager.saveLoggedIn(false);
                        prefsManager.isLoggedIn();


                        Intent intent = new Intent(mContext, LoginActivity.class);
                        intent.putExtra("finish", true);
                        // NEW_TASK combined with CLEAR_TASK removes the existing task's
                        // activities, so back cannot return to signed-in screens. NEW_TASK also
                        // lets a non-activity context start the activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mContext.startActivity(intent);

                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * check language and update
     */
    public static void updateLocale(Context context) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Reads the language code saved under the pref_locale key and falls back to English when
        // none is saved.
        Locale myLocale = new Locale(settings.getString(context.getString(R.string.pref_locale), "en"));

        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Changes the configuration of this context's resources only. Locale.setDefault above also
        // changes the JVM default, which affects locale-sensitive formatting that does not name a
        // locale.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
}
