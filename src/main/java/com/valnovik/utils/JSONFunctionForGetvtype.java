package com.valnovik.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking fetch of the vehicle types of a city, for registration. The reply is
 * {"Response":{"success":"S"|"F", "data":[{"ivehicletypeid", "svehicletypecode", "icaboperatorid",
 * "iSeatingCapacity"}]}}.
 */
public class JSONFunctionForGetvtype {

    public String Post(String cityId) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cityid", cityId));
        return JSONParser.post("https://crm.driverapp.example/Admin/Android/payfare/getvtype.php", params);
    }
}
