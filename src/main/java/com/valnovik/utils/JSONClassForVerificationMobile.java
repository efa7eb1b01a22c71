package com.valnovik.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking check that a mobile number is registered for recharge. The reply is
 * {"Response":{"success":"V1"|"V2"|..., "data":[{"icityid", "copid", "mobilenumber", "ownerphone"}]}}.
 */
public class JSONClassForVerificationMobile {

    public String Post(String mobile) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", mobile));
        return JSONParser.post("https://webapp.taxiservice.example/Admin/Android/payfare/verifymobile.php", params);
    }
}
