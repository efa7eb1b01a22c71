/*
 * Sends the eight bank-account fields as one UTF-8 form POST through JSONParser.post and returns
 * the reply text unparsed, so callers must read the status themselves.
 */
package com.valnovik.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking submission of the driver's bank account. The reply is {"status":"1"} on success.
 */
public class JSONClassForBankDetail {

    /**
     * Blocks the calling thread until the body is read; a failed connection or an HTTP error
     * status arrives as the IOException, not as a null or empty result.
     */
    public String Post(String mobile, String fname, String lname, String address, String account, String ifsc, String bankname, String ownerPhone) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", mobile));
        params.add(new BasicNameValuePair("fname", fname));
        params.add(new BasicNameValuePair("lname", lname));
        params.add(new BasicNameValuePair("address", address));
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("ifsc", ifsc));
        params.add(new BasicNameValuePair("bankname", bankname));
        // The parameter ownerPhone goes out under the key owner_phone.
        params.add(new BasicNameValuePair("owner_phone", ownerPhone));
        return JSONParser.post("https://webapp.taxiservice.example/Admin/Android/payfare/bankdetail.php", params);
    }
}
