package com.valnovik.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking fetch of one month's recharge statement (month "MM", year "yyyy"). The reply is
 * {"Response":[{"success":"S", "data":[{"amount_collected", "recharge_amount", "time_payment",
 * "payment_type", "payment_mode", "remarks"}]}]}.
 */
public class JSONClassForRechargeHistory {

    public String Post(String year, String month, String mobile) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("year", year));
        params.add(new BasicNameValuePair("month", month));
        params.add(new BasicNameValuePair("mobile", mobile));
        return JSONParser.post("https://webapp.taxiservice.example/Admin/Android/payfare/rechargehistory.php", params);
    }
}
