package com.valnovik.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP helper, for worker threads only. Besides its own calls, it offers the form POST and
 * body reading that the JSONClassFor* request helpers use.
 */
public class JSONParser {

    /**
     * getPOSTUrl endpoints are relative to this base, beside the other location reports
     * (update_driver_location_test.php, receive_trip_location_new.php).
     */
    private static final String BASE_URL = "https://driver-api.example/Admin/Android/driver_api/";

    private static final String MAPS_API = "https://maps.googleapis.com/maps/api/";

    private static JSONParser jsonParser;

    public static synchronized JSONParser getInstance() {
        if (jsonParser == null) {
            jsonParser = new JSONParser();
        }
        return jsonParser;
    }

    /**
     * GETs url and returns the body. A failed connection or an HTTP error status throws.
     */
    public String loadFromNetwork(String url, boolean useCaches) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(useCaches);
        return readBody(connection);
    }

    /**
     * POSTs params as a form to BASE_URL + endpoint and parses the reply as a JSON object.
     */
    public JSONObject getPOSTUrl(List<NameValuePair> params, String endpoint) throws IOException, JSONException {
        return new JSONObject(post(BASE_URL + endpoint, params));
    }

    /**
     * Asks the Directions API for a route and returns its first leg, whose "steps" array holds each
     * step's encoded polyline. No route gives a JSONException.
     */
    public JSONObject getDirection(Context context, LatLng from, LatLng to) throws IOException, JSONException {
        String url = MAPS_API + "directions/json?origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude;
        return new JSONObject(loadFromNetwork(url, false)).getJSONArray("routes").getJSONObject(0)
                .getJSONArray("legs").getJSONObject(0);
    }

    /**
     * Returns the Distance Matrix texts for one origin and destination: index 0 is the distance,
     * index 1 the duration (e.g. "5.2 km", "14 mins").
     */
    public String[] getDistanceAndTime(Context context, double sLat, double sLng, double dLat, double dLng) throws IOException, JSONException {
        String url = MAPS_API + "distancematrix/json?origins=" + sLat + "," + sLng
                + "&destinations=" + dLat + "," + dLng;
        JSONObject element = new JSONObject(loadFromNetwork(url, false)).getJSONArray("rows").getJSONObject(0)
                .getJSONArray("elements").getJSONObject(0);
        return new String[]{element.getJSONObject("distance").getString("text"),
                element.getJSONObject("duration").getString("text")};
    }

    /**
     * One-line address of the position from the device Geocoder, "" when it fails or finds none.
     */
    public String getAddressFromGeocoder(Context context, LatLng latLng) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return Utils.getAddressString(context, addresses.get(0));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Formatted address of the position from the Geocoding API, "" when it fails or finds none.
     */
    public String getLocationFromGeocoderApi(Context context, LatLng latLng) {
        try {
            String url = MAPS_API + "geocode/json?latlng=" + latLng.latitude + "," + latLng.longitude;
            return new JSONObject(loadFromNetwork(url, false)).getJSONArray("results").getJSONObject(0)
                    .getString("formatted_address");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * POSTs params form-encoded (UTF-8) to url and returns the body.
     */
    static String post(String url, List<NameValuePair> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
        out.close();
        return readBody(connection);
    }

    /**
     * Reads the whole body as UTF-8 text, then disconnects.
     */
    static String readBody(HttpURLConnection connection) throws IOException {
        try {
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
            reader.close();
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
