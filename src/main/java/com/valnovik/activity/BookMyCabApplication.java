/*
 * Holds process-wide state: at startup it inserts a default row into the MainTable provider, and
 * it keeps an in-memory map of fragment saved states by tag plus a static reference to the current
 * activity. All of it lives only as long as the process.
 */
package com.valnovik.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.valnovik.component.provider.MainTable;
import com.valnovik.utils.Constant;
import com.valnovik.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class BookMyCabApplication extends Application {
	Map<String, Fragment.SavedState> savedStateMap;
	/**
	 * Static, so one value is shared by all callers; the last activity passed to
	 * setCurrentRunningActivity is the one returned.
	 */
	private static Activity mRunningActivity;
	@Override
	public void onCreate() {
		savedStateMap=new HashMap<String, Fragment.SavedState>();
		super.onCreate();
		// Any exception from the insert is caught and logged, so startup continues even when the
		// row cannot be added.
		try{
		populateDefaultDatabase();
		}catch(Exception e){
			Log.d(BookMyCabApplication.class.getSimpleName(),"Data Already There Please Update");
		}
	}
	/**
	 * Row uses the fixed id PROVIDER_ID with trip id 0, coordinates from Utils.getLatOrLng with 0
	 * as default, distance as the string "0" and both times 0.
	 */
	private void populateDefaultDatabase() throws Exception{
		ContentValues values=new ContentValues();
		values.put("_id", Constant.PROVIDER_ID);
		values.put("trip_id", 0);
		values.put("latitude", Utils.getLatOrLng(this, 0d));
		values.put("longitude", Utils.getLatOrLng(this, 0d));
		values.put("distance", String.valueOf(0));
		values.put("travel_time", 0);
		values.put("waiting_time", 0);
		getContentResolver().insert(MainTable.CONTENT_URI, values);
	}
	/**
	 * Saving again under the same tag replaces the earlier state; an unknown tag returns null from
	 * the getter.
	 */
	public void setFragmentSavedState(String tag, Fragment.SavedState savedState) {
		savedStateMap.put(tag, savedState);
	}
	public Fragment.SavedState getFragmentSavedState(String tag) {
		return savedStateMap.get(tag);
	}

	public void setCurrentRunningActivity(Activity activity){
		mRunningActivity =activity;
	}

	public Activity getCurrentRunningActivity(){
		return mRunningActivity;
	}

}
