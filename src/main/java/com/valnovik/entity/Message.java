/*
 * Models one trip notification exchanged as JSON through Gson: route names and ids, fares, pickup
 * date and time, customer mobile, commission and message text, each with a getter and setter.
 * Fields with @SerializedName use the given JSON key, and the rest use their own field names as
 * keys. Every field except isAllocatedMessage carries @Expose, which matters only when the Gson
 * instance is built to exclude fields without it.
 */
package com.valnovik.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message {

    @SerializedName("isAC")
    @Expose
    private String isAC;
    @SerializedName("make")
    @Expose
    private String make;
    @SerializedName("iRequestTypeId")
    @Expose
    private int iRequestTypeId;
    /**
     * The JSON key trip_id lands in tripId; if the key is missing, tripId stays 0, so a missing
     * key and a zero value look the same.
     */
    @SerializedName("trip_id")
    @Expose
    private int tripId;

    public Double getCommission() {
        return commission;
    }

    public void setCommission(Double commission) {
        this.commission = commission;
    }

    /**
     * commission is a boxed Double, so a missing key leaves it null, and unboxing getCommission()
     * into a double then throws NullPointerException.
     */
    @Expose
    private Double commission;

    public String getTripstatus() {
        return tripstatus;
    }

    public void setTripstatus(String tripstatus) {
        this.tripstatus = tripstatus;
    }

    @Expose
    private String tripstatus;
    @SerializedName("dest_name")
    @Expose
    private String destName;
    @SerializedName("source_name")
    @Expose
    private String sourceName;
    @SerializedName("source_id")
    @Expose
    private int sourceId;
    @SerializedName("destination_id")
    @Expose
    private int destinationId;
    /**
     * fareEst, like fare, is an int, so a JSON value with a fraction such as 120.5 makes Gson fail
     * to parse rather than round.
     */
    @SerializedName("fare_est")
    @Expose
    private int fareEst;

    @SerializedName("mobile_customer")
    @Expose
    private String mobileCustomer;

    public String getPickuplatlng() {
        return pickuplatlng;
    }

    public void setPickuplatlng(String pickuplatlng) {
        this.pickuplatlng = pickuplatlng;
    }

    /**
     * pickuplatlng holds the pickup position as a single String; splitting it into latitude and
     * longitude is left to the caller.
     */
    @Expose
    private String pickuplatlng;

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    @Expose
    private String packagename;

    @Expose
    private String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPickuptime() {
        return pickuptime;
    }

    public void setPickuptime(String pickuptime) {
        this.pickuptime = pickuptime;
    }

    @Expose
    private String pickuptime;

    public String getPickupdate() {
        return pickupdate;
    }

    public void setPickupdate(String pickupdate) {
        this.pickupdate = pickupdate;
    }

    @Expose
    private String pickupdate;

    public int getFare() {
        return fare;
    }

    public void setFare(int fare) {
        this.fare = fare;
    }

    @Expose
    private int fare;
    @Expose
    private String message;

    /**
     * isAllocatedMessage starts at "1" because Message has an implicit no-arg constructor that
     * Gson uses, so the initializer runs; the value changes only if a setter is called, or if the
     * JSON has this key and Expose filtering is off.
     */
    private String isAllocatedMessage="1";

    public String getIsAllocatedMessage() {
        return isAllocatedMessage;
    }

    public void setIsAllocatedMessage(String isAllocatedMessage) {
        this.isAllocatedMessage = isAllocatedMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDSentDateTime() {
        return dSentDateTime;
    }

    public void setDSentDateTime(String dSentDateTime) {
        this.dSentDateTime = dSentDateTime;
    }

    @Expose
    private String dSentDateTime;

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(int destinationId) {
        this.destinationId = destinationId;
    }

    public String getMobileCustomer() {
        return mobileCustomer;
    }

    public void setMobileCustomer(String mobileCustomer) {
        this.mobileCustomer = mobileCustomer;
    }

    public int getIRequestTypeId() {
        return iRequestTypeId;
    }

    public void setIRequestTypeId(int iRequestTypeId) {
        this.iRequestTypeId = iRequestTypeId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getDestName() {
        return destName;
    }

    public void setDestName(String destName) {
        this.destName = destName;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getIsAC() {
        return isAC;
    }

    public void setIsAC(String isAC) {
        this.isAC = isAC;
    }

    public int getFareEst() {
        return fareEst;
    }

    public void setFareEst(int fareEst) {
        this.fareEst = fareEst;
    }



}
