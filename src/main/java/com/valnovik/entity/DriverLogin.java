/*
 * Receives a driver login payload through Gson, which maps the JSON keys mobile, meterStatus,
 * appVersion and onlineStatus onto these fields by reflection; there are no setters, and absent
 * keys leave mobile null and each int at 0.
 */
package com.valnovik.entity;

import com.google.gson.annotations.SerializedName;

public class DriverLogin {

    @SerializedName(value = "mobile")
    String mobile;

    @SerializedName(value = "meterStatus")
    int meterStatus;

    @SerializedName(value = "appVersion")
    int appVersion;

    @SerializedName(value = "onlineStatus")
    int onlineStatus;

    public String getMobile() {
        return mobile;
    }

    public int getMeterStatus() {
        return meterStatus;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }
}
