/*
 * Holds one trip record whose fields are filled from JSON by Gson through the @SerializedName
 * keys, then carried between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel must read and write the fields in exactly the same sequence, and CREATOR rebuilds
 * instances through that constructor. Every other member is a plain getter or setter, apart from
 * toString. Strings are stored exactly as received, so dates, coordinates and money amounts are
 * never parsed here.
 */
package com.valnovik.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Implements both Serializable and Parcelable, so an instance can be put into an Intent or Bundle
 * either way. Only the Parcelable path is written out field by field in this class.
 */
public class TripEntity implements Serializable, Parcelable {

    @SerializedName("trip_id")
    String tripID;
    @SerializedName("source_id")
    String sourceId;

    @SerializedName("destination_id")
    String destinationId;

    /**
     * Pickup date and time arrive as two separate raw strings under two keys, and no combining or
     * format check happens here.
     */
    @SerializedName("pickupdate")
    String pickupDate;
    @SerializedName("pickuptime")
    String pickupTime;
    /**
     * Latitude and longitude stay together in one String, as does destinationLatLng further down,
     * and are never split in this class.
     */
    @SerializedName("pickuplatlng")
    String pickupLatLng;
    @SerializedName("source_name")
    String locationName;
    @SerializedName("dest_name")
    String destName;
    @SerializedName("tripstatus")
    String tripStatus;
    @SerializedName("packagename")
    String pkgName;

    /**
     * This is a different value from the String tripStatus above. It reads the JSON key
     * trip_status, while tripStatus reads tripstatus.
     */
    @SerializedName("trip_status")
    int trip_status = 0;

    @SerializedName("destLatLong")
    String destinationLatLng;

    @SerializedName("mobile_customer")
    String mobileCustomer;

    /**
     * The JSON key package_id fills pkgId. The field named package_id below reads the key
     * package_name instead.
     */
    @SerializedName("package_id")
    int pkgId;

    /**
     * This int comes from bIsACVehicleReqd. The similar-looking key isAC fills the String cbType
     * instead.
     */
    @SerializedName("bIsACVehicleReqd")
    int isAc;

    /**
     * Fare estimate, actual fare and commission are kept as Strings, so any arithmetic has to
     * parse them first.
     */
    @SerializedName("fare_est")
    String fareEstimate;

    @SerializedName("fare")
    String actualFare;

    @SerializedName("commission")
    String commission;

    @SerializedName("make")
    String cabModel;

    @SerializedName("cust_name")
    String custName;

    @SerializedName("address")
    String address;

    @SerializedName("isAC")
    String cbType;

    @SerializedName("remark")
    String mRemark;

    /**
     * The distance is read from the short key dis and kept as a double, so it round-trips through
     * writeDouble and readDouble.
     */
    @SerializedName("dis")
    double dist;

    @SerializedName("vehicle_type")
    int vehicle_type;

    @SerializedName("package_name")
    int package_id;

    @SerializedName("iSourceCityId")
    int city_id;

    @SerializedName("sCallMode")
    String sCallMode;

    @SerializedName("iRequestTypeId")
    String iRequestTypeId;

    @SerializedName("customer_country_code")
    String sCountryCode;

    @SerializedName("sCurrencyCode")
    String CurrencyCode;

    public String getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    /**
     * Reads values in the order writeToParcel writes them: ten Strings, one int, two Strings, two
     * ints, eight Strings, one double, three ints, four Strings. Adding or moving a field on one
     * side without the other shifts every later read and garbles the rebuilt object.
     */
    public TripEntity(Parcel pin) {

        tripID = pin.readString();
        sourceId = pin.readString();
        destinationId = pin.readString();
        pickupDate = pin.readString();
        pickupTime = pin.readString();
        pickupLatLng = pin.readString();
        locationName = pin.readString();
        destName = pin.readString();
        tripStatus = pin.readString();
        pkgName = pin.readString();
        trip_status = pin.readInt();
        destinationLatLng = pin.readString();
        mobileCustomer = pin.readString();
        pkgId = pin.readInt();
        isAc = pin.readInt();
        fareEstimate = pin.readString();
        actualFare = pin.readString();
        commission = pin.readString();
        // After a round trip through a Parcel, cabModel and custName are never null, because
        // writeToParcel replaces a null or empty value with an empty string.
        cabModel = pin.readString();
        custName = pin.readString();
        address = pin.readString();
        cbType = pin.readString();
        mRemark = pin.readString();
        dist = pin.readDouble();
        vehicle_type = pin.readInt();
        package_id = pin.readInt();
        city_id = pin.readInt();
        sCallMode = pin.readString();
        iRequestTypeId = pin.readString();
        sCountryCode = pin.readString();
        CurrencyCode = pin.readString();
    }

    public String getCurrencyCode() {
        return CurrencyCode;
    }

    /**
     * The field name starts with a capital letter, so this assignment needs no this qualifier to
     * set the field rather than the parameter.
     */
    public void setCurrencyCode(String currencyCode) {
        CurrencyCode = currencyCode;
    }

    public String getsCountryCode() {
        return sCountryCode;
    }

    public void setsCountryCode(String sCountryCode) {
        this.sCountryCode = sCountryCode;
    }

    /**
     * Getter and setter drop the m prefix of the mRemark field, which holds the JSON key remark.
     */
    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String mRemark) {
        this.mRemark = mRemark;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns the String read from the JSON key isAC, not the int isAc.
     */
    public String getCbType() {
        return cbType;
    }

    public void setCbType(String cbType) {
        this.cbType = cbType;
    }

    public String getCabModel() {
        return cabModel;
    }

    public void setCabModel(String cabModel) {
        this.cabModel = cabModel;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public String getiRequestTypeId() {
    return iRequestTypeId;
}

    public void setiRequestTypeId(String iRequestTypeId) {
        this.iRequestTypeId = iRequestTypeId;
    }

    public String getsCallMode() {
        return sCallMode;
    }

    public void setsCallMode(String sCallMode) {
        this.sCallMode = sCallMode;
    }

    public int getVehicle_type() {
        return vehicle_type;
    }

    public void setVehicle_type(int vehicle_type) {
        this.vehicle_type = vehicle_type;
    }

    public int getPackage_id() {
        return package_id;
    }

    public void setPackage_id(int package_id) {
        this.package_id = package_id;
    }

    public String getActualFare() {
        return actualFare;
    }

    public void setActualFare(String actualFare) {
        this.actualFare = actualFare;
    }

    public String getCommission() {
        return commission;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public String getFareEstimate() {
        return fareEstimate;
    }

    public void setFareEstimate(String fareEstimate) {
        this.fareEstimate = fareEstimate;
    }

    public int getPkgId() {
        return pkgId;
    }


    public int getIsAc() {
        return isAc;
    }

    public void setIsAc(int isAc) {
        this.isAc = isAc;
    }

    public void setPkgId(int pkgId) {
        this.pkgId = pkgId;
    }

    public String getMobileCustomer() {
        return mobileCustomer;
    }

    public void setMobileCustomer(String mobileCustomer) {
        this.mobileCustomer = mobileCustomer;
    }

    public int getTrip_status() {
        return trip_status;
    }

    public String getDestinationLatLng() {
        return destinationLatLng;
    }

    public void setDestinationLatLng(String destinationLatLng) {
        this.destinationLatLng = destinationLatLng;
    }

    public void setTrip_status(int trip_status) {
        this.trip_status = trip_status;
    }

    public String getPickupLatLng() {
        return pickupLatLng;
    }

    public void setPickupLatLng(String pickupLatLng) {
        this.pickupLatLng = pickupLatLng;
    }

    public String getTripID() {
        return tripID;
    }

    public void setTripID(String tripID) {
        this.tripID = tripID;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public void setPickupDate(String pickupDate) {
        this.pickupDate = pickupDate;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getDestName() {
        return destName;
    }


    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public void setDestName(String destName) {
        this.destName = destName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public double getDist() {
        return dist;
    }

    public void setDist(double dist) {
        this.dist = dist;
    }

    /**
     * Returns 0 because every field is a String or a primitive, so nothing here carries a file
     * descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument i is ignored, and the output does not change with it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(tripID);
        parcel.writeString(sourceId);
        parcel.writeString(destinationId);
        parcel.writeString(pickupDate);
        parcel.writeString(pickupTime);
        parcel.writeString(pickupLatLng);
        parcel.writeString(locationName);
        parcel.writeString(destName);
        parcel.writeString(tripStatus);
        parcel.writeString(pkgName);
        parcel.writeInt(trip_status);
        parcel.writeString(destinationLatLng);
        parcel.writeString(mobileCustomer);
        parcel.writeInt(pkgId);
        parcel.writeInt(isAc);
        parcel.writeString(fareEstimate);
        parcel.writeString(actualFare);
        parcel.writeString(commission);
        // TextUtils.isEmpty is true for both null and "", so a null cabModel goes out as "" and
        // comes back as "". The other String fields are written as they are and can come back as
        // null.
        if (!TextUtils.isEmpty(cabModel)) {
            parcel.writeString(cabModel);
        } else {
            parcel.writeString("");
        }

        // custName is treated the same way as cabModel. It is the only other field that is
        // normalised to an empty string.
        if (!TextUtils.isEmpty(custName)) {
            parcel.writeString(custName);
        } else {
            parcel.writeString("");
        }
        parcel.writeString(address);
        parcel.writeString(cbType);
        parcel.writeString(mRemark);
        parcel.writeDouble(dist);
        parcel.writeInt(vehicle_type);
        parcel.writeInt(package_id);
        parcel.writeInt(city_id);
        parcel.writeString(sCallMode);
        parcel.writeString(iRequestTypeId);
        parcel.writeString(sCountryCode);
        parcel.writeString(CurrencyCode);
    }

    /**
     * Android finds this public static field by name when unparcelling. createFromParcel hands off
     * to the Parcel constructor, and newArray returns an array of size null slots.
     */
    public static final Parcelable.Creator<TripEntity> CREATOR =
            new Parcelable.Creator<TripEntity>() {

                @Override
                public TripEntity createFromParcel(Parcel source) {
                    return new TripEntity(source);
                }

                @Override
                public TripEntity[] newArray(int size) {
                    return new TripEntity[size];
                }

            };

    /**
     * Prints all 31 fields, but in a different order from the parcel layout. String values are
     * wrapped in single quotes, so a null one shows as 'null'.
     */
    @Override
    public String toString() {
        return "TripEntity{" +
                "tripID='" + tripID + '\'' +
                ", sourceId='" + sourceId + '\'' +
                ", destinationId='" + destinationId + '\'' +
                ", pickupDate='" + pickupDate + '\'' +
                ", pickupTime='" + pickupTime + '\'' +
                ", pickupLatLng='" + pickupLatLng + '\'' +
                ", locationName='" + locationName + '\'' +
                ", destName='" + destName + '\'' +
                ", tripStatus='" + tripStatus + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", trip_status=" + trip_status +
                ", destinationLatLng='" + destinationLatLng + '\'' +
                ", mobileCustomer='" + mobileCustomer + '\'' +
                ", pkgId=" + pkgId +
                ", isAc=" + isAc +
                ", fareEstimate='" + fareEstimate + '\'' +
                ", actualFare='" + actualFare + '\'' +
                ", commission='" + commission + '\'' +
                ", cabModel='" + cabModel + '\'' +
                ", custName='" + custName + '\'' +
                ", address='" + address + '\'' +
                ", mRemark='" + mRemark + '\'' +
                ", sCountryCode='" + sCountryCode + '\'' +
                ", CurrencyCode='" + CurrencyCode + '\'' +
                ", cbType='" + cbType + '\'' +
                ", dist=" + dist +
                ", vehicle_type=" + vehicle_type +
                ", package_id=" + package_id +
                ", city_id=" + city_id +
                ", sCallMode='" + sCallMode + '\'' +
                ", iRequestTypeId='" + iRequestTypeId + '\'' +
                '}';
    }
}
