/*
 * Base for the app's activities: applies the app locale through Constant.updateLocale before
 * subclasses set their layout, and offers a helper that opens the system location settings.
 */
package com.valnovik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valnovik.utils.Constant;

public class BaseActivity extends FragmentActivity {

	public void enableLocationSettings() {
		Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(settingsIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constant.updateLocale(this);
	}


}
