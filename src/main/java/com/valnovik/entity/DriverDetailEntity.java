/*
 * Holds a driver's vehicle, operator, city and fare settings as String fields, with the getters
 * and setters placed between the field declarations rather than after them. It implements
 * Serializable so instances can go through Java object serialization, and every field is a String,
 * which is serializable as well. Nothing here computes a fare: the extra fare, the night
 * percentage and the night window are stored exactly as given.
 */
package com.valnovik.entity;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, the runtime derives one from the class's structure, so
 * adding, removing or retyping a field changes it and bytes written before the change fail to
 * deserialize.
 */
public class DriverDetailEntity implements Serializable{
    String driver_name;

    String bIsACVehicle;

    public String getiCabOperatorId() {
        return iCabOperatorId;
    }

    public void setiCabOperatorId(String iCabOperatorId) {
        this.iCabOperatorId = iCabOperatorId;
    }

    String iCabOperatorId;

    public String getiCityId() {
        return iCityId;
    }

    public void setiCityId(String iCityId) {
        this.iCityId = iCityId;
    }

    String iCityId;

    public String getVehicle_registration_no() {
        return vehicle_registration_no;
    }

    public void setVehicle_registration_no(String vehicle_registration_no) {
        this.vehicle_registration_no = vehicle_registration_no;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getiVehicleTypeId() {
        return iVehicleTypeId;
    }

    public void setiVehicleTypeId(String iVehicleTypeId) {
        this.iVehicleTypeId = iVehicleTypeId;
    }

    public String getN_extra_fare() {
        return n_extra_fare;
    }

    public void setN_extra_fare(String n_extra_fare) {
        this.n_extra_fare = n_extra_fare;
    }

    public String getbIsACVehicle() {
        return bIsACVehicle;
    }

    public void setbIsACVehicle(String bIsACVehicle) {
        this.bIsACVehicle = bIsACVehicle;
    }

    String iVehicleTypeId;
    String n_extra_fare;

    public String getOwner_phone() {
        return owner_phone;
    }

    public void setOwner_phone(String owner_phone) {
        this.owner_phone = owner_phone;
    }

    String owner_phone;


    public String getnExtraNightFarePercentage() {
        return nExtraNightFarePercentage;
    }

    public void setnExtraNightFarePercentage(String nExtraNightFarePercentage) {
        this.nExtraNightFarePercentage = nExtraNightFarePercentage;
    }


    String nExtraNightFarePercentage;

    public String gettNightStartTime() {
        return tNightStartTime;
    }

    public void settNightStartTime(String tNightStartTime) {
        this.tNightStartTime = tNightStartTime;
    }

    public String gettNightEndTime() {
        return tNightEndTime;
    }

    public void settNightEndTime(String tNightEndTime) {
        this.tNightEndTime = tNightEndTime;
    }

    /**
     * The night start and end times are plain text, so any check that a time falls in the window,
     * including one that spans midnight such as 22:00 to 06:00, must parse them first.
     */
    String tNightStartTime;
    String tNightEndTime;
    String vehicle_registration_no;
}
