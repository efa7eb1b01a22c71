package com.valnovik.utils;

import java.io.IOException;

/**
 * Blocking GET of a complete URL (the caller passes a Geocoding API address) returning the body.
 */
public class JSONFunctionForGetLocation {

    public String Post(String url) throws IOException {
        return JSONParser.getInstance().loadFromNetwork(url, false);
    }
}
