/*
 * Extends a trip record with distance, time, priority and map marker state, and stays Parcelable
 * by writing the parent's fields first and its own three after them. The Parcel constructor reads
 * them back in exactly that order, so both sides must change together. Marker and markerOptions
 * are never parceled, so after recreation from a Parcel they are null until set again.
 */
package com.valnovik.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.annotations.SerializedName;

public class MapTripEntity extends TripEntity {
    String distance;

    /**
     * Gson fills priority from the JSON key priority_status; an absent key leaves it at 0.
     */
    @SerializedName(value="priority_status")
    int priority;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public MapTripEntity(Parcel in) {
        super(in);
        this.distance = in.readString();
        this.time = in.readString();
        this.priority=in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(distance);
        dest.writeString(time);
        dest.writeInt(priority);
    }

    Marker marker;
    MarkerOptions markerOptions;
    String time;

    /**
     * Android looks up this CREATOR field to rebuild instances, and it routes every read through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<MapTripEntity> CREATOR = new Parcelable.Creator<MapTripEntity>() {
        @Override
        public MapTripEntity createFromParcel(Parcel in) {
            return new MapTripEntity(in);
        }

        @Override
        public MapTripEntity[] newArray(int size) {
            return new MapTripEntity[size];
        }
    };


    public Marker getMarker() {
        return marker;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }


    public void setMarker(Marker marker) {
        this.marker = marker;
    }


    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
