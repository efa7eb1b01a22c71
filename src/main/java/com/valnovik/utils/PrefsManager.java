/*
 * Keeps the driver's session state in one private SharedPreferences file: login flag, verification
 * progress, online and meter status, the ongoing and allocated trips, extra trip charges,
 * location, city, time zone, currency and vehicle priorities. Each save method opens an editor,
 * writes one key or a related group of keys and calls apply, so the change is visible to reads at
 * once and is written to disk in the background. Getters fall back to a default when a key is
 * missing, and the default differs by method: null, an empty string, 0, false or -1.
 * clearPreferences wipes every key together, and checkLogin sends the user to LoginActivity in a
 * fresh task.
 */
package com.valnovik.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valnovik.activity.LoginActivity;

public class PrefsManager {
    /**
     * Name of the single preferences file behind every key below, so clearPreferences removes all
     * of them together.
     */
    private static final String PREFS_NAME = "com.bookmycab.bookmycabdriver.SESSION";

    public static final String DRIVER_TIMEZONE = "driver_timezone";
    private static final String DRIVER_CURRENCY_CODE = "DRIVER_CURRENCY_CODE";
    private static final String IS_ALREADY_LOGGED_IN = "com.bookmycab.bookmycabdriver.IS_ALREADY_LOGGED_IN";
    private static final String METER_STATUS = "com.bookmycab.bookmycabdriver.METER_STATUS";
    private static final String IS_ONLINE_DRIVER = "com.bookmycab.bookmycabdriver.IS_ONLINE_DRIVER";
    private static final String ONLINE_STATUS = "ONLINE_STATUS";
    private static final String VERFI_MOBILE = "mobile_verification_enter";
    private static final String VERFI_CITY = "city_verification_enter";
    /**
     * Code verification and mobile verification are tracked by separate flags; saveVerification
     * sets only this one, and saveVerifiedMobile only the next.
     */
    private static final String VERIF_CODE_DONE = "IS_CODE_VERIFIED";
    private static final String VERIF_MOBILE_DONE = "IS_MOBILE_VERIFIED";
    public static final String DRIVER_MOBILE = "driver_mobile";
    private static final String OLD_PASSWORD = "old_password";
    public static final String DRIVER_CITY = "driver_city";
    public static final String IS_COMPANY = "IS_COMPANY";
    public static final String IS_DRIVER_ON_TRIP = "is_driver_on_trip";
    public static final String ONGOING_TRIP_ID = "ongoing_trip_id";
    public static final String ONGOING_TRIP_CUSTOMER = "ongoing_trip_customer";
    public static final String ONGOING_TRIP_CUSTOMER_NO = "ongoing_trip_customer_no";
    public static final String EXTRA_CHARGE_TRIP_ID = "EXTRA_CHARGE_TRIP_ID";
    public static final String ALLOCATED_TRIP_ID = "ALLOCATED_TRIP_ID";
    public static final String ALLOCATED_TRIP_PICK_UP_TIME = "ALLOCATED_TRIP_PICK_UP_TIME";
    public static final String EASY_LAUNCHER_ENABLE_DISABLE = "EASY_LAUNCHER_ENABLE_DISABLE";
    public static final String TOLL_CHARGES = "TOLL_CHARGES";
    public static final String PARKING_CHARGES = "PARKING_CHARGES";
    public static final String WAITING_TIME = "WAITING_TIME";
    public static final String IS_APP_DETAILS_STORED_ON_SERVER = "IS_APP_DETAILS_STORED_ON_SERVER";

    public static final String VEHICLE_PRIORITY_ZERO = "vehi_priority_zero";

    public static final String VEHICLE_PRIORITY_ONE = "vehi_priority_one";
    public static final String VEHICLE_PRIORITY_TWO = "vehi_priority_two";
    public static final String VEHICLE_PRIORITY_THREE = "vehi_priority_three";
    public static final String GLOBAL_PRIORITY = "global_priority";

    /**
     * Opened once in the constructor; getSharedPreferences returns the same object for the same
     * name within a process, so every PrefsManager instance sees the others' writes at once.
     */
    SharedPreferences mPreferences;
    private Context mContext;

    public PrefsManager(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Does not read isLoggedIn; every call starts LoginActivity. NEW_TASK lets it start from a
     * non-Activity context, and CLEAR_TASK removes the activities already in that task so Back
     * cannot return to them.
     */
    public void checkLogin() {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    public void saveLoggedIn(boolean status) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(IS_ALREADY_LOGGED_IN, status);
        editor.apply();
    }

    public void saveDriverMobileNumber(String mobileNumber) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(DRIVER_MOBILE, mobileNumber);
        editor.apply();
    }

    public void savePassword(String password) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(OLD_PASSWORD, password);
        editor.apply();
    }

    public void saveMeterStatus(int status) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(METER_STATUS, status);
        editor.apply();
    }

    /**
     * ONLINE_STATUS (an int) and IS_ONLINE_DRIVER (a boolean, set by setIsDriverOnline) are
     * separate keys; neither method updates the other.
     */
    public void saveOnlineStatus(int val) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(ONLINE_STATUS, val);
        editor.apply();
    }

    public void setIsDriverOnline(boolean status)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(IS_ONLINE_DRIVER, status);
        editor.apply();
    }

    public void saveVerifiedCity(String value)
    {
        final SharedPreferences.Editor editor =mPreferences.edit();
        editor.putString(VERFI_CITY,value);
        editor.apply();
    }
    public String getVerifiedCity()
    {
        return mPreferences.getString(VERFI_CITY,null);
    }

    /**
     * Writes the number and its verified flag in one edit, so they are applied together.
     */
    public void saveVerifiedMobile(String value,boolean isMobileVerified)
    {
        final SharedPreferences.Editor editor =mPreferences.edit();
        editor.putString(VERFI_MOBILE,value);
        editor.putBoolean(VERIF_MOBILE_DONE,isMobileVerified);
        editor.apply();
    }

    public String getVerifiedMobile()
    {
        return mPreferences.getString(VERFI_MOBILE,null);
    }

    public boolean getIsMobileVerified()
    {
        return mPreferences.getBoolean(VERIF_MOBILE_DONE,false);
    }

    /**
     * Reads the flag set by saveVerification; false until it is saved.
     */
    public boolean isVerificationDone()
    {
        return mPreferences.getBoolean(VERIF_CODE_DONE,false);
    }

    public void saveVerification(boolean status)
    {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(VERIF_CODE_DONE,status);
        editor.apply();
    }

    /**
     * getISCompany treats only a stored 0 as true: saving 0 gives true, saving 1 gives false, and
     * never saving gives the default -1, which is also false.
     */
    public void saveIsCompany(int val)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(IS_COMPANY, val);
        editor.apply();
    }

    /**
     * All four values go in one edit; getIfTripStarted returns true only when val is 1, so saving
     * 0 with a trip id still reads as no trip in progress.
     */
    public void saveIfTripStarted(int val, String tripId, String custName, String custNumber)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(IS_DRIVER_ON_TRIP,val);
        editor.putString(ONGOING_TRIP_ID,tripId);
        editor.putString(ONGOING_TRIP_CUSTOMER,custName);
        editor.putString(ONGOING_TRIP_CUSTOMER_NO,custNumber);
        editor.apply();
    }

    /**
     * The trip id is saved with the three charge strings, so getExtraChargeTripId tells which trip
     * they belong to; a new call overwrites all four, and only one trip's charges are kept.
     */
    public void saveExtraChargesForTrip(String tripId,String toll,String parking,String waitingTime)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(TOLL_CHARGES,toll);
        editor.putString(PARKING_CHARGES,parking);
        editor.putString(WAITING_TIME,waitingTime);
        editor.putString(EXTRA_CHARGE_TRIP_ID,tripId);
        editor.apply();
    }
    /**
     * Holds one allocated trip at a time; a later call replaces both values, and the getters
     * return an empty string when none was saved.
     */
    public void saveAllocatedTrip(String tripId,String pickuptime)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(ALLOCATED_TRIP_ID,tripId);
        editor.putString(ALLOCATED_TRIP_PICK_UP_TIME,pickuptime);
        editor.apply();
    }

    /**
     * Easy launcher state is off (false) until enabled here.
     */
    public void enableEasyLauncher(boolean status)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(EASY_LAUNCHER_ENABLE_DISABLE,status);
        editor.apply();
    }

    public boolean isEasyLauncherEnabled()
    {
        return mPreferences.getBoolean(EASY_LAUNCHER_ENABLE_DISABLE,false);
    }

    public String getAllocatedTripID()
    {
        return mPreferences.getString(ALLOCATED_TRIP_ID,"");
    }

    public String getAllocatedTripPickUpTime()
    {
        return mPreferences.getString(ALLOCATED_TRIP_PICK_UP_TIME,"");
    }

    public String getTollCharges()
    {
        return mPreferences.getString(TOLL_CHARGES,"");
    }

    public String getParkingCharges()
    {
        return mPreferences.getString(PARKING_CHARGES,"");
    }

    public String getWaitingTime()
    {
        return mPreferences.getString(WAITING_TIME,"");
    }

    public String getExtraChargeTripId()
    {
        return mPreferences.getString(EXTRA_CHARGE_TRIP_ID,"");
    }

    public String getOnGoingTripCustName()
    {
        return mPreferences.getString(ONGOING_TRIP_CUSTOMER,"");
    }

    public String getOngoingTripId()
    {
        return mPreferences.getString(ONGOING_TRIP_ID,"");
    }

    /**
     * Unset reads as -1, so a driver who never started a trip gets false.
     */
    public boolean getIfTripStarted()
    {
        return (mPreferences.getInt(IS_DRIVER_ON_TRIP,-1)==1);
    }

    public boolean getISCompany()
    {
        return (mPreferences.getInt(IS_COMPANY,-1)==0);
    }

    public boolean isDriverOnline()
    {
        return mPreferences.getBoolean(IS_ONLINE_DRIVER,false);
    }

    /**
     * Removes every key in the file, including the login flag, trip data and priorities;
     * afterwards each getter returns its own default.
     */
    public void clearPreferences() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * getIsAppDetailsStoredOnServer reads 0 until a value is saved.
     */
    public void saveIsAppDetailsStoredOnServer(int val)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(IS_APP_DETAILS_STORED_ON_SERVER,val);
        editor.apply();
    }

    public int getIsAppDetailsStoredOnServer()
    {
        return(mPreferences.getInt(IS_APP_DETAILS_STORED_ON_SERVER,0));
    }

    /**
     * Unlike most string getters here, returns null rather than an empty string when no number was
     * saved.
     */
    public String getDriverMobileNumber() {
        return mPreferences.getString(DRIVER_MOBILE, null);
    }

    /**
     * Both int status getters default to 0 when nothing was saved.
     */
    public int getMeterStatus() {
        return mPreferences.getInt(METER_STATUS, 0);
    }

    public int getOnlineStatus() {
        return mPreferences.getInt(ONLINE_STATUS, 0);
    }

    public boolean isLoggedIn() {
        return mPreferences.getBoolean(IS_ALREADY_LOGGED_IN, false);
    }

    /**
     * Stores both coordinates as one string joined by "/", e.g. "12.97" and "77.59" become
     * "12.97/77.59"; the key is a literal, not one of the constants above.
     */
    public void saveLatlong(String lat,String lng)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("LatitudeN", lat + "/" + lng);
        editor.apply();
    }

    /**
     * Returns "" when nothing was saved; to recover the parts, split on the "/" that saveLatlong
     * inserted.
     */
    public String getLatlong()
    {
        return mPreferences.getString("LatitudeN","");
    }

    /**
     * Uses DRIVER_CITY, a different key from VERFI_CITY used by saveVerifiedCity.
     */
    public void saveCityId(String cityId) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(DRIVER_CITY, cityId);
        editor.apply();
    }

    public  String getCityid()
    {
        return mPreferences.getString(DRIVER_CITY,null);
    }

    public void saveTimeZone(String timeZone)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(DRIVER_TIMEZONE, timeZone);
        editor.apply();
    }

    /**
     * Time zone, currency code and city id all read null when unsaved.
     */
    public String getDriverTimezone()
    {
        return mPreferences.getString(DRIVER_TIMEZONE,null);
    }

    public void saveDriverCurrencyCode(String currencyCode)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(DRIVER_CURRENCY_CODE, currencyCode);
        editor.apply();
    }

    public String getDriverCurrencyCode()
    {
        return mPreferences.getString(DRIVER_CURRENCY_CODE,null);
    }

    /**
     * Priority keys zero to three and the global key are set independently as strings, and each
     * reads "" when unset.
     */
    public void setVehPriorityOne(String id)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(VEHICLE_PRIORITY_ONE, id);
        editor.apply();
    }
    public String getVehiclePriorityOne()
    {
        return mPreferences.getString(VEHICLE_PRIORITY_ONE,"");
    }


    public void setVehPriorityTwo(String id)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(VEHICLE_PRIORITY_TWO, id);
        editor.apply();
    }
    public String getVehiclePriorityTwo()
    {
        return mPreferences.getString(VEHICLE_PRIORITY_TWO,"");
    }

    public  void setVehiclePriorityThree(String id)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(VEHICLE_PRIORITY_THREE,id);
        editor.apply();
    }

    public String getVehiclePriorityThree()
    {
        return mPreferences.getString(VEHICLE_PRIORITY_THREE,"");
    }

    public void setGlobalPriority(String id)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(GLOBAL_PRIORITY,id);
        editor.apply();
    }
    public String getGlobalPriority()
    {
        return mPreferences.getString(GLOBAL_PRIORITY,"");
    }

    public void setVehiclePriorityZero(String id) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(VEHICLE_PRIORITY_ZERO, id);
        editor.apply();
    }

    public String getVehiclePriorityZero() {
        return mPreferences.getString(VEHICLE_PRIORITY_ZERO, "");
    }
}
