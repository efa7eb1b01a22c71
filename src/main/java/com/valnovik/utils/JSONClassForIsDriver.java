package com.valnovik.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking lookup of the driver and bank account behind a mobile number. The reply is
 * {"Response":[{"success":"S"|"NA"|"F", "mobile", "driver_name", "owner", "ifsc",
 * "sAccountNumber", "bankname"}]}.
 */
public class JSONClassForIsDriver {

    public String Post(String mobile) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", mobile));
        return JSONParser.post("https://webapp.taxiservice.example/Admin/Android/payfare/isdriver.php", params);
    }
}
