/*
 * Handles one location-report intent at a time on the IntentService worker thread. It reads the
 * fix, distance and times from the extras and writes them into one content-provider row. It then
 * posts the fix to a web endpoint when the fix is accurate, belongs to a trip and differs from the
 * last reported position. That last position is kept as text in the "Location" preferences and
 * mirrored in sLat and sLng; onHandleIntent loads it before comparing, and saveMyLocation rewrites
 * it after each post.
 */
package com.valnovik.component.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnovik.component.provider.MainTable;
import com.valnovik.utils.Constant;
import com.valnovik.utils.JSONParser;
import com.valnovik.utils.PrefsManager;
import com.valnovik.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationReportingService extends IntentService {

    private static final String TAG = "LocationReportingService";
	SharedPreferences locationPrefs;
	
	/**
	 * Last reported coordinates as text. They stay "0" until the preferences hold both keys, and
	 * they persist between intents for as long as this service instance lives.
	 */
	String  sLat = "0";
    String  sLng = "0";
	
    public static final String KEY_TRAVEL = "KEY_TRAVEL";
    public static final String KEY_WAITING_TIME = "KEY_WAITING_TIME";

    public LocationReportingService() {
        super("LocationReportingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Every missing extra falls back to zero. An intent without "_Accuracy" therefore passes
        // the accuracy < 10 test below, while one without coordinates is stopped by the non-zero
        // check.
        double lat = intent.getDoubleExtra(MeterService.KEY_LAT,0);
        double lng = intent.getDoubleExtra(MeterService.KEY_LNG,0);
        double dis = intent.getDoubleExtra(MeterService.KEY_DIS,0);
        long travTime=intent.getLongExtra(KEY_TRAVEL,0);
        long waitTime=intent.getLongExtra(KEY_WAITING_TIME,0);
        String trip_id=intent.getStringExtra(MeterService.KEY_TRIP_ID);
        float accuracy=intent.getFloatExtra("_Accuracy",0);

		
		locationPrefs = getSharedPreferences("Location", MODE_PRIVATE);
		
		 // On the first run nothing is stored yet, so this fix is saved as plain double text
		 // rather than through Utils.getLatOrLng, and sLat and sLng keep their current values.
		 if(locationPrefs.contains("_lattitude") && locationPrefs.contains("_langitude")){
 			
	           sLat = locationPrefs.getString("_lattitude", "");
	           sLng = locationPrefs.getString("_langitude", "");
	           Log.d("sLat",""+sLat+" / "+sLng);
       }else { 
    		   
    		  saveMyLocation(""+lat, ""+lng);
       }
        
        //=======================update in provider================================
     
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("trip_id", trip_id);
        values.put("latitude",Utils.getLatOrLng(this,lat));
        values.put("longitude",Utils.getLatOrLng(this,lng));
        values.put("distance", dis);
        values.put("travel_time", travTime);
        values.put("waiting_time", waitTime);
        // Writes into the row whose _id equals Constant.PROVIDER_ID, holding the latest fix in the
        // same formatted form that is sent to the server.
        resolver.update(MainTable.CONTENT_URI, values, "_id=?",new String[]{String.valueOf(Constant.PROVIDER_ID)} );
        
        //=======================call webservice================================
        
        List<NameValuePair> params=new ArrayList<NameValuePair>();
        PrefsManager prefs = new PrefsManager(this);
        String driverMobileNumber = prefs.getDriverMobileNumber();
        params.add(new BasicNameValuePair("lreport", "report"));
        params.add(new BasicNameValuePair("lat", Utils.getLatOrLng(this,lat)));
        params.add(new BasicNameValuePair("lng", Utils.getLatOrLng(this,lng)));
        params.add(new BasicNameValuePair("tripId",trip_id));
        params.add(new BasicNameValuePair("dis", String.valueOf(dis)));
        params.add(new BasicNameValuePair("mob",driverMobileNumber));
        params.add(new BasicNameValuePair("city_id", prefs.getCityid()));
        params.add(new BasicNameValuePair("city_time_zone", prefs.getDriverTimezone()));
        
        JSONParser jsonParser=JSONParser.getInstance();
         
        final String currentLat=String.valueOf(Utils.getLatOrLng(this,lat));
        final String currentLng=String.valueOf(Utils.getLatOrLng(this,lng));
        
        Boolean sameLat=false;
        Boolean sameLng=false;
        
              // The comparison is on exact strings, so any change in the formatted text, even in
              // the last digit, counts as a move.
              sameLat= sLat.equals(currentLat);
		      sameLng= sLng.equals(currentLng);
        
        if(lat !=0.000000 && lng !=0.000000 && accuracy < 10) {
		           try {  
			        	// Report only for a real trip and when the position has changed
			        	if(!"0".equals(trip_id) && (!sameLat || !sameLng)){
				            	// Reached when trip_id is not "0" and at least one coordinate
				            	// string changed. A null trip_id also gets here, because
				            	// "0".equals(null) is false.
				            	JSONObject obj = jsonParser.getPOSTUrl(params,"locationreporting.php");
				    	     String iSuccess = obj.getString("success");
				    	     // The position is stored as reported as soon as the response has a
				    	     // "success" field, before its value is checked. A non-200 reply
				    	     // therefore still stops the same coordinates from being sent again.
				    	     saveMyLocation(currentLat, currentLng);
		    	    	    
		    			int Success = Integer.parseInt(iSuccess);
		    			
		    			if (Success==200) {
							Log.i(TAG, "Inserted");
		    			}else{
		    				Log.i(TAG, "Faild");
		    			}
				    }
				} 
				catch (IOException e) {
		            e.printStackTrace();
		        } 
				catch (JSONException e) {
		            e.printStackTrace();
		        }
            	
            }
    }
        
       /**
        * Writes both keys in one commit, which blocks until the write finishes. locationPrefs must
        * already be set, as onHandleIntent does before any call.
        */
       private void saveMyLocation(String lat, String lon) {
    		SharedPreferences.Editor mEditor = locationPrefs.edit();
    		mEditor.putString("_lattitude",lat );
    		mEditor.putString("_langitude",lon );
    		mEditor.commit();
    	} 
    
}
