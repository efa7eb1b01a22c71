/*
 * Builds the booking form for a ride the driver enters on the spot, posts it through
 * JSONParser.post and returns the reply text unparsed. The package, package category, empty name
 * and empty email are fixed here; every other value passes through unchecked.
 */
package com.valnovik.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Books a walk-in ride through BookingRideApi, with the same form as NewTripFragment's Volley
 * variant (package "1", package category "3", no customer name or email). Blocking; the reply is
 * {"status":1, "data":{"trip_id", "name"}}. Returns null when the request fails.
 */
public class PunchTripUtils {

    /**
     * The route r=Booking/BookingRideApi travels in the query string, while the form fields go in
     * the POST body.
     */
    private static final String BOOKING_URL = "https://webapp.taxiservice.example/travelokart/index.php?r=Booking/BookingRideApi";

    /**
     * Nothing is parsed or converted here, so coordinates, distance and date arrive in whatever
     * text form the caller built.
     */
    public String post(String driverMobile, String sLatitude, String sLongitude, String dLatitude, String dLongitude,
                       String pickupAddress, String dropAddress, String distance, String sourceCity,
                       String cabOperatorId, String vehicleType, String isAc, String cityId,
                       String pickupDateTime, String customerMobile) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile_driver", driverMobile));
        params.add(new BasicNameValuePair("sLatitude", sLatitude));
        params.add(new BasicNameValuePair("sLongitude", sLongitude));
        params.add(new BasicNameValuePair("dLatitude", dLatitude));
        params.add(new BasicNameValuePair("dLongitude", dLongitude));
        params.add(new BasicNameValuePair("pickup_address", pickupAddress));
        params.add(new BasicNameValuePair("google_drop_address", dropAddress));
        params.add(new BasicNameValuePair("nGoogleDistance", distance));
        params.add(new BasicNameValuePair("source_city", sourceCity));
        params.add(new BasicNameValuePair("package", "1"));
        params.add(new BasicNameValuePair("iCabOperatorId", cabOperatorId));
        params.add(new BasicNameValuePair("pkg_cat_id", "3"));
        params.add(new BasicNameValuePair("vehicleType", vehicleType));
        params.add(new BasicNameValuePair("bIsAc", isAc));
        params.add(new BasicNameValuePair("city_id", cityId));
        params.add(new BasicNameValuePair("pickupDateTime", pickupDateTime));
        // Empty email and name are still sent as fields with empty values rather than left out.
        params.add(new BasicNameValuePair("email", ""));
        params.add(new BasicNameValuePair("mobile", customerMobile));
        params.add(new BasicNameValuePair("name", ""));
        try {
            // Blocks the calling thread until the whole body is read.
            return JSONParser.post(BOOKING_URL, params);
        } catch (IOException e) {
            e.printStackTrace();
            // A connection failure and an HTTP error status both end here as null, so callers
            // cannot tell them apart.
            return null;
        }
    }
}
