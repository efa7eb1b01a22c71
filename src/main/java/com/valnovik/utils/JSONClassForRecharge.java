package com.valnovik.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking fetch of the prepaid vouchers of a cab operator and city. The reply is
 * {"Response":[{"success":"S", "data":[{"iVoucherPrice", "iVoucherValue"}]}]}.
 */
public class JSONClassForRecharge {

    public String Post(String cabId, String cityId) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("iCabOperatorId", cabId));
        params.add(new BasicNameValuePair("iCityId", cityId));
        return JSONParser.post("https://webapp.taxiservice.example/Admin/Android/payfare/prepaidvoucher.php", params);
    }
}
