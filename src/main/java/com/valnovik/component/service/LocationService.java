/*
 * Keeps a sticky service connected to Google Play location services and receives high-accuracy
 * fixes continuously. At most once per report cycle, it sends the best fix so far to a booking web
 * endpoint. onStartCommand connects the LocationClient and onConnected registers for updates.
 * onLocationChanged keeps the best fix and, when no cycle is running, schedules a ReportThread 15
 * seconds later, which runs updateLocation off the callback's thread. The isCurrentlyRunning flag
 * ties these steps together, and the last sent position lives in the "Location" preferences under
 * "lat" and "lang".
 */
package com.valnovik.component.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.valnovik.R;
import com.valnovik.utils.JSONParser;
import com.valnovik.utils.PrefsManager;
import com.valnovik.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Wait between the first fix of a cycle and its report. Fixes arriving meanwhile update
	 * previousLocation but do not start another cycle.
	 */
	private static final long REPORT_DELAY_MS = 15000;
	 private static final String TAG = "LocationService";
	
	private LocationClient locationClient;
	private LocationRequest locationRequest;
	/**
	 * Set in onCreate and onStartCommand and cleared by stopService, so the static stopService can
	 * reach the running service.
	 */
	private static LocationService instance = null;
	
SharedPreferences locationPrefs;
	
	String  sLat = "0";
    String  sLng = "0";
	 
	/**
	 * True from the first fix of a cycle until updateLocation finishes or ReportThread rejects the
	 * fix. It is written both from the location callback and from ReportThread.
	 */
	private boolean isCurrentlyRunning = false;
	private Location previousLocation;
	
	/**
	 * Does nothing when no instance is registered. Otherwise stopSelf leads to onDestroy, which
	 * removes location updates and disconnects.
	 */
	public static void stopService() {
		if(instance != null) {
			instance.stopSelf();
			instance = null;
		}
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		Log.d(TAG, "onCreate");
		
		instance = this;
	}
	
	@Override
	public void onDestroy() {
		
		Log.d(TAG, "onDestroy");
		
		stopLocationUpdates();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.d(TAG, "onStartCommand");
		
		instance = this;
		
		startTracking();
		
		// START_STICKY lets the system recreate the service after it is killed, and onStartCommand
		// then reconnects through startTracking.
		return START_STICKY;
	}
	
	private void startTracking() {
		Log.d(TAG, "startTracking");

		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			// A repeated start keeps the one client, so updates are not delivered twice.
			if(locationClient == null) {
				locationClient = new LocationClient(this, this, this);
			}

			// Avoids a second connect while a connection is being set up or already exists.
			if(!locationClient.isConnected() && !locationClient.isConnecting()) {
				locationClient.connect();
			}
		}
		else {
			Log.d(TAG, "Unable to connect to google play services");
		}
	}
	
	private void stopLocationUpdates() {
		
		Log.d(TAG, "stopLocationUpdates");
		
		// Only a connected client has updates to remove; a client that is still connecting is left
		// as it is.
		if(locationClient != null && locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
			locationClient.disconnect();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConnected(Bundle bundle) {
		
		Log.d(TAG, "onConnected");
		
		locationRequest = LocationRequest.create();

		// An interval of zero asks for fixes as often as the provider can deliver them.
		locationRequest.setInterval(0);
		locationRequest.setFastestInterval(0);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Updates are requested only if the client is still connected when this callback runs.
		if(locationClient.isConnected()) {
			locationClient.requestLocationUpdates(locationRequest, this);
		}	
	}

	@Override
	public void onDisconnected() {
		
		Log.d(TAG, "onDisconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
		Log.d(TAG, "onConnectionFailed");
	}

	@Override
	public void onLocationChanged(Location location) {

		if(location != null) {
			Log.d(TAG, "onLocationChanged:: Latitude: " + location.getLatitude()
										+ " Latitude: " + location.getLongitude()
										+ " Accuracy: " + location.getAccuracy());
			
			// previousLocation keeps the best fix seen so far, as judged by
			// Utils.pickBetterLocation.
			final Location betterLocation = Utils.pickBetterLocation(location, previousLocation);
			previousLocation = betterLocation;
			
			// Only the first fix after a finished cycle schedules a report; later fixes only
			// refine previousLocation.
			if(!isCurrentlyRunning) {
				isCurrentlyRunning = true;
				
				// The Handler uses the looper of the thread delivering this callback. The runnable
				// therefore runs there after REPORT_DELAY_MS and only starts a thread, keeping the
				// network call off that looper.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
				    @Override
				    public void run()
				    {
						// The thread gets the best fix as it was when the cycle was scheduled, not
						// any better one received during the 15-second wait.
						ReportThread reportThread = new ReportThread(betterLocation);
						reportThread.start();
				    }
			    }, REPORT_DELAY_MS);
			}
		}
	}
	
	private class ReportThread extends Thread {
		private Location betterLocation;
		
		public ReportThread(Location betterLocation) {
			this.betterLocation = betterLocation;
		}
		
		@Override
		public void run() {
			// Rejects missing fixes, a zero latitude or longitude, and fixes whose accuracy is 10
			// metres or worse. For example, an accuracy of 12.0 ends the cycle with nothing sent.
			if(betterLocation != null
					&& betterLocation.getLatitude() != 0
					&& betterLocation.getLongitude() != 0
					&& betterLocation.getAccuracy() < 10) {
				
				updateLocation(betterLocation);
			} else {
				// Skipped location: allow the next update to be scheduled
				isCurrentlyRunning = false;
			}
		}
	}
	
	private void updateLocation(Location location) {
		
		Log.d(TAG, "updateLocation" + String.valueOf(SystemClock.elapsedRealtime()));
		
		Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
	    
	    locationPrefs = getSharedPreferences("Location", MODE_PRIVATE); 
	    
	    // With both keys present, the stored text is loaded into sLat and sLng, and the distance
	    // computed here is discarded. On the first report nothing is stored, so this fix is saved
	    // while sLat and sLng keep their earlier values.
	    if(locationPrefs.contains("lat") && locationPrefs.contains("lang"))
	           {
	        	   sLat = locationPrefs.getString("lat", "") ;
	        	   sLng = locationPrefs.getString("lang", "") ;
	        	  
	           
	           CalculateMyDistance(
	        		   sLat, sLng, 
	        		   String.valueOf(latLng.latitude),
	        		   String.valueOf(latLng.longitude));
	           }else    
	           {
	             saveMyLocation(String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
	           } 
	    
	    
		Log.i(TAG, String.format(Locale.getDefault(),"Latitude [%s] Longitude [%s]",location.getLatitude(), location.getLongitude()));
		sdf.format(dt);
		        
		String url=null;
		Uri.Builder b = new Uri.Builder();
		b.scheme("https");
		
        JSONParser jsonParser=JSONParser.getInstance();
        PrefsManager prefs = new PrefsManager(this);
        // Builds an https URL on base_url1 for the saveDriverLocation route, carrying the trip,
        // position, mobile, city and time zone. nDistance carries the fix accuracy in metres, not
        // a travelled distance.
        b.authority(getString(R.string.base_url1));
        b.path("travelokart/index.php");
        b.appendQueryParameter("r","Booking/saveDriverLocation");
        b.appendQueryParameter("iTripId", new PrefsManager(LocationService.this).getAllocatedTripID());
        b.appendQueryParameter("nLatitude", String.valueOf(latLng.latitude));
        b.appendQueryParameter("nLongitude", String.valueOf(latLng.longitude));
        b.appendQueryParameter("nDistance", String.valueOf(location.getAccuracy()));
        b.appendQueryParameter("mobile",prefs.getDriverMobileNumber());
        b.appendQueryParameter("city_id",new PrefsManager(LocationService.this).getCityid());
			b.appendQueryParameter("city_time_zone",new PrefsManager(LocationService.this).getDriverTimezone());
         
        url=b.build().toString();
		
		final String latitude = String.valueOf(latLng.latitude);
		final String longitude = String.valueOf(latLng.longitude);
		Log.e(TAG, "SaveDriverUrl location update=>"+url);
		
        final boolean tripAllocated = hasAllocatedTrip();
        Log.d(TAG, "Mytripid=>"+tripAllocated);
        
        final boolean checklat= sLat.equals(latitude);
        final boolean checklon= sLng.equals(longitude);
        // Distance in metres from the stored position to this fix. With sLat and sLng still "0",
        // it is measured from 0,0 and far exceeds 10, so the first report goes out.
        final boolean checkDis=
        		CalculateMyDistance(sLat, sLng,latitude, longitude)>10;
        
		try {
			if(checkDis && tripAllocated){
				
			    // tripAllocated already requires an ID other than "0", so the last test holds here
			    // unless the stored ID changed in between. A report is therefore sent whenever the
			    // fix moved more than 10 metres.
			    if(!checklat || !checklon|| !prefs.getAllocatedTripID().equals("0")) {
			    
			    	String result = jsonParser.loadFromNetwork(url, false);
					Log.e(TAG, "result  of location update"+result);
					
					JSONObject json = new JSONObject(result);
					// The new position is stored once the response parses as JSON, before "status"
					// is read. Later distances are measured from it whatever the server answered.
					saveMyLocation(latitude, String.valueOf(latLng.longitude));
					
					int success = json.getInt("status"); 
					if(success==1){
	 	                Log.i(TAG, "Data inserted in Location service"); 	                 
				    }else{
				    	Log.i(TAG, "Failed to insert data");
				    }
			    } 
			}else{
				Log.d(TAG, "Distance is zero");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		Log.i(TAG, "Location Update Ending @ "+SystemClock.elapsedRealtime());
    	// Reached after a sent report, a skipped one, or a caught IOException or JSONException,
    	// letting the next fix start a new cycle.
    	isCurrentlyRunning = false;
	}
	
	public boolean hasAllocatedTrip(){
		String allocatedTripId = new PrefsManager(LocationService.this).getAllocatedTripID();
		// True when the stored allocated trip ID is anything other than "0".
		if(!allocatedTripId.equals("0")  && allocatedTripId !=null){
			return true;
		}
		return false;
	}
	
	/**
	 * Reports whether the platform has a Geocoder backend, logging a message when it has none.
	 */
	private boolean isGeoCoderAvailable() {
		if(!Geocoder.isPresent()) {
			Log.d(TAG, getString(R.string.no_geocoder_available));
			return false;
		}
		return true;
	}
	
	private void saveMyLocation(String lat, String lon) {
		SharedPreferences.Editor mEditor = locationPrefs.edit();
		mEditor.putString("lat",lat );
		mEditor.putString("lang",lon );
		mEditor.commit();
	}   
	
	
	/**
	 * Parses the four strings with Double.parseDouble, so an empty or non-numeric value throws
	 * NumberFormatException. Returns the straight-line distance in metres from
	 * Location.distanceTo, for example about 11 m from 0,0 to 0,0.0001.
	 */
	private double CalculateMyDistance(String storedLat,String storedLng,
			String newLat,String newLng){
		 
		 double dist=0.0;

		 Location storedLocation = new Location("crntlocation");
		 storedLocation.setLatitude(Double.parseDouble(storedLat));
		 storedLocation.setLongitude(Double.parseDouble(storedLng));
		
		 Location newLocation = new Location("newlocation");
		 newLocation.setLatitude(Double.parseDouble(newLat));
		 newLocation.setLongitude(Double.parseDouble(newLng));
		 
		 dist = storedLocation.distanceTo(newLocation);
		 Log.d("Distance", ""+dist);

		return dist;
	}
	
}
