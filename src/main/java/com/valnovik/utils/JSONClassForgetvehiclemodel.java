package com.valnovik.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking fetch of the vehicle models of an operator, city and vehicle type, for registration.
 * The reply is {"Response":{"success":"S"|"F", "data":[{"ModelCode", "Modelid"}]}}.
 */
public class JSONClassForgetvehiclemodel {

    public String Post(String cabOperatorId, String cityId, String vehicleTypeId) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("iCabOperatorId", cabOperatorId));
        params.add(new BasicNameValuePair("cityid", cityId));
        params.add(new BasicNameValuePair("vid", vehicleTypeId));
        return JSONParser.post("https://crm.driverapp.example/Admin/Android/payfare/getvehiclemodel.php", params);
    }
}
