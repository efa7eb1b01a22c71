/*
 * Static helpers that write and read string values in a private preferences file named after the
 * app's package name; reading a key that was never written returns an empty string.
 */
package com.valnovik.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    private PreferenceHelper (){}

    public static void putPref(Context con, String name, String val){
        SharedPreferences.Editor editor = con.getSharedPreferences(con.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(name, val);
        editor.commit();
        editor.apply();
    }

    public static String getPref(Context con, String name){
        SharedPreferences  prefs = con.getSharedPreferences(con.getPackageName(), Context.MODE_PRIVATE);

        return prefs.getString(name,"");
    }

}
