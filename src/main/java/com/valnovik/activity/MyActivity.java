/*
 * Runs the driver's main screen. A navigation drawer steers one container fragment, which is found
 * or added under a fixed tag, and the many fragment listener callbacks turn taps on trips,
 * statements and duty changes into detail-activity launches or service starts. On creation it
 * trims a cache and requests the driver profile so the city id and time zone can be saved. It also
 * starts the device-details and location services according to stored preferences. Location
 * providers are checked on resume and, through a receiver registered only between onResume and
 * onPause, whenever providers change, and a non-cancelable enable-GPS dialog appears when both are
 * off.
 */
package com.valnovik.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.valnovik.R;
import com.valnovik.component.broadcastreceiver.CacheClearReceiver;
import com.valnovik.component.service.LocationUpdateService;
import com.valnovik.component.service.StoreDeviceDetailsService;
import com.valnovik.entity.MapTripEntity;
import com.valnovik.entity.TripEntity;
import com.valnovik.fragment.DutyFragment;
import com.valnovik.fragment.EStatementFragment;
import com.valnovik.fragment.EnableGpsDialogFragment;
import com.valnovik.fragment.GetTripFragment;
import com.valnovik.fragment.MyMapFragment;
import com.valnovik.fragment.NavigationDrawerFragment;
import com.valnovik.fragment.ProfileFragment;
import com.valnovik.fragment.RawMapFragment;
import com.valnovik.fragment.RechargeMonthFragment;
import com.valnovik.fragment.RegisterDriverFragment;
import com.valnovik.fragment.UpcomingFragment;
import com.valnovik.fragment.tabs.fragment.CompletedTripListFragment;
import com.valnovik.fragment.tabs.fragment.TripListFragment;
import com.valnovik.fragment.tabs.fragment.UpComingTripListFragment;
import com.valnovik.utils.Constant;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        GetTripFragment.OnGetTripFragmentListener, TripListFragment.OnFragmentInteractionListener,
        EStatementFragment.OnFragmentInteractionListener, CompletedTripListFragment.OnCompletedTripFragmentInteractionListener,
        RawMapFragment.OnRawMapFragmentListener, UpComingTripListFragment.OnUpcomingTripListener, DutyFragment.OnDutyFragmentListener,
        RechargeMonthFragment.OnStatementFragmentClickListener, ProfileFragment.OnProfileFragmentListner, MyVolleyRequest.ResponseListener {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    public static final String KEY_POS = "pos";

    /**
     * Used to store the last screen title.
     * For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Created in onCreate before fetchDriverDetail, which reads the stored mobile number from it,
     * so that order must hold.
     */
    private PrefsManager prefsManager;
    private String VehPriority;
    /**
     * Set only while the menu is built, and used there to choose the GPS icon; the receiver and
     * onResume use their own locals.
     */
    private boolean isGpsOn;
    private boolean isNetGpsOn;


    /**
     * The container fragment that owns section switching, map refresh and the back stack for
     * sections; it is looked up again by CONTAINER_TAG in onBackPressed.
     */
    private MyMapFragment mMyMapFragment;
    /**
     * Lets onCreate find a fragment the manager restored after recreation instead of adding a
     * second copy into R.id.container.
     */
    private static final String CONTAINER_TAG = "FRAG_CONTAINER";
    /**
     * Cancelled in onPause when showing, so no progress dialog stays attached to a paused window.
     */
    private ProgressDialog dialog;
    /**
     * Holds the driver-profile request, whose result comes back to onResponse because this
     * activity is its listener.
     */
    private MyVolleyRequest mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_my);
        // A failed cache trim is only logged so that startup still continues.
        try{
            CacheClearReceiver.trimCache(this);
        }catch(Exception e){
            Log.d("CacheClearReceiver",e.getMessage());
        }

        dialog = new ProgressDialog(this);
        prefsManager = new PrefsManager(this);
        fetchDriverDetail();

        // Store the device details on the server if not done yet
        if (prefsManager.getIsAppDetailsStoredOnServer() == 0) {
            // Any stored value other than 0 skips this service.
            Intent in = new Intent(this, StoreDeviceDetailsService.class);
            startService(in);
        }
        // The location service restarts at launch only when the driver was left online; going on
        // duty later starts it through onDutyFragmentInteraction.
        if (prefsManager.isDriverOnline()) startService(new Intent(this, LocationUpdateService.class));

        // The drawer fragment comes from the layout, so it is found by id rather than added here.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // A fresh fragment is built only when none exists under the tag, seeded with state the
        // application object kept under MyMapFragment.SAVED_STATE_KEY.
        mMyMapFragment = (MyMapFragment) getSupportFragmentManager().findFragmentByTag(CONTAINER_TAG);
        if (mMyMapFragment == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            mMyMapFragment = MyMapFragment.newInstance(((BookMyCabApplication) getApplication()).getFragmentSavedState(MyMapFragment.SAVED_STATE_KEY));
            fragmentTransaction.add(R.id.container, mMyMapFragment, CONTAINER_TAG).commit();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        // Tapping the section already shown reruns its work instead of switching. For example,
        // with the last position at 2, tapping 2 calls doWorkForSelectedItem(2) and tapping 3
        // calls setCurrentFragment(3). The menu is then rebuilt so refresh visibility follows the
        // new position.
        if (mMyMapFragment.getLastSelectedPosition() == position) {
            mMyMapFragment.doWorkForSelectedItem(position);
        } else {
            mMyMapFragment.setCurrentFragment(position);
        }
        invalidateOptionsMenu();
    }

    /**
     * Takes a section index, where -1 only sets the get-trips title. Any other value indexes the
     * drawer titles array directly, so it must lie within it, and it is recorded as the map
     * fragment's last position, which drawer selection and the menu read later.
     */
    public void onSectionAttached(int number) {
        if (number != -1) {
            if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.getDrawerToggle().setDrawerIndicatorEnabled(true);
                mTitle = mNavigationDrawerFragment.getTitles()[number];
                checkListViewItem(number);
            }
            if (mMyMapFragment != null) {
                mMyMapFragment.setLastSelectedPosition(number);
            }
        } else {
            mTitle = getString(R.string.action_get_trips);
        }
    }

    public void checkListViewItem(int position) {
        // Checks the drawer row only when it is not already checked.
        if (!mNavigationDrawerFragment.getDrawerListView().isItemChecked(position)) {
            mNavigationDrawerFragment.getDrawerListView().setItemChecked(position, true);
        }
    }

    /**
     * Reapplies mTitle each time onCreateOptionsMenu builds the menu, so a section's title shows
     * after the drawer closes.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.my, menu);

            MenuItem item = menu.findItem(R.id.action_refresh);

            PackageManager pm = getPackageManager();
            boolean gpsSupport = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
            boolean networkGpsSupport = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);

            LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // These fields are refreshed only when the menu is built.
            isGpsOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetGpsOn = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Only the GPS provider decides the icon, so network location alone still shows the
            // off icon.
            if (isGpsOn) {
                menu.findItem(R.id.action_gps).setIcon(R.drawable.ic_gps_on);
            } else {
                //no gps turned on
                menu.findItem(R.id.action_gps).setIcon(R.drawable.ic_gps_off);
            }

            // Refresh shows only on position 0 while online; for example, position 0 with the
            // driver offline hides it, and position 1 hides it either way.
            item.setVisible(mMyMapFragment.getLastSelectedPosition() == 0 && prefsManager.isDriverOnline());
            restoreActionBar();
            return true;
        }
        // With the drawer open, this screen's items are not inflated.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            mMyMapFragment.refreshMap();
            return true;
        }

        if (item.getItemId() == R.id.action_gps) {
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }

        if (item.getItemId() == R.id.action_sign_out) {
            // Sign-out goes through a dialog built by Constant rather than acting at once.
            Constant.getLogoutDialog(this).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(TripEntity tripEntity) {
        boolean trip_flag = false;

        // Statuses 30, 100 and 110 pick the allotted screen. For example, status 100 opens
        // AllocatedUpcomingTrip with WHICH_FRAG true, and any other status opens
        // TripAllocatedActivity with false.
        if (tripEntity.getTrip_status() == 30 || tripEntity.getTrip_status() == 100 || tripEntity.getTrip_status() == 110) {
            trip_flag = true;
        } else {
            trip_flag = false;
        }

        startTripDetailActivity(tripEntity, trip_flag);

    }

    public NavigationDrawerFragment getNavigationDrawerFragment() {
        return mNavigationDrawerFragment;
    }

    @Override
    public void onFragmentInteraction(String startDate,  String endDate,String month) {
        // The extra keys differ in case ("START_DATE", "end_date", "month"), and
        // EStatementListActivity must read these exact strings.
        Intent intent = new Intent(this,EStatementListActivity.class);
        intent.putExtra("START_DATE",startDate);
        intent.putExtra("end_date",endDate);
        intent.putExtra("month",month);
        startActivity(intent);
    }

    @Override
    public void onCompletedTripFragmentInteraction(TripEntity tripEntity) {
        // Completed trips always open the non-allotted screen, whatever their status.
        startTripDetailActivity(tripEntity, false);
    }


    @Override
    public void onGetTripInteraction(TripEntity tripEntity) {
        Intent intent = new Intent(this, Activity_TripDetails.class);
        intent.putExtra("FROM", "ANDROID_LIST");
        // The cast selects the Parcelable overload of putExtra, so the entity must implement
        // Parcelable or this throws ClassCastException; "FROM" marks a list origin, against
        // "ANDROID_MAP" in onRawClick.
        intent.putExtra("KEY_TRIP_ENTITY", (Parcelable) tripEntity);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {

        RegisterDriverFragment mRegisterFragment = (RegisterDriverFragment) getSupportFragmentManager().findFragmentByTag("refer_a_driver");
        // Refreshes the field from the fragment manager, so back handling uses the instance
        // currently attached.
        mMyMapFragment = (MyMapFragment) getSupportFragmentManager().findFragmentByTag(CONTAINER_TAG);
        // When sections are stacked inside the map fragment, position 0 takes the default back
        // action; otherwise one child entry is popped and the menu rebuilt for the section shown.
        if (mMyMapFragment != null && mMyMapFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            if (mMyMapFragment.getLastSelectedPosition() == 0) {
                super.onBackPressed();
            } else {
                mMyMapFragment.getChildFragmentManager().popBackStack();
                invalidateOptionsMenu();
            }
        } else {
            // With nothing stacked and the refer-a-driver fragment added, back is consumed and
            // nothing happens.
            if (mRegisterFragment != null && mRegisterFragment.isAdded()) {

            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Lives only between registration in onResume and unregistration in onPause, so provider
     * changes while paused are caught by the check in onResume.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // These locals shadow the fields, so the menu's GPS state is not updated from
                // here.
                boolean isGpsOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetGpsOn = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // One enabled provider is enough, and the dialog appears only when both GPS and
                // network are off.
                if (!isGpsOn && !isNetGpsOn) {

                    EnableGpsDialogFragment dialog = new EnableGpsDialogFragment();
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), "enableGpsDialog");
                }
            }
        }
    };

    @Override
    protected void onResume() {
        ((BookMyCabApplication) getApplication()).setCurrentRunningActivity(this);

        // Repeats the receiver's check because changes made while the activity was paused produce
        // no callback here.
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isGpsOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetGpsOn = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGpsOn && !isNetGpsOn) {

            EnableGpsDialogFragment dialog = new EnableGpsDialogFragment();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "enableGpsDialog");

        }

        // Register broadcast receiver for tracking of gps state
        registerReceiver(gpsReceiver,new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        super.onResume();
    }

    public MyMapFragment getMyMapFragment(){
        return mMyMapFragment;
    }

    @Override
    public void onRawClick(MapTripEntity tripEntity) {
        // Map taps send "ANDROID_MAP" as the origin so the details screen can tell them from list
        // taps.
        Intent intent = new Intent(this, Activity_TripDetails.class);
        intent.putExtra("KEY_TRIP_ENTITY", (Parcelable) tripEntity);
        intent.putExtra("FROM", "ANDROID_MAP");
        startActivity(intent);
    }

    @Override
    public void vehPriority(String VehcPriority) {

    }

    @Override
    public void onUpcomingTrip(TripEntity tripEntity) {
        // Uses the same status rule as onFragmentInteraction. For example, status 30 with call
        // mode "ANDROID_RIDE" opens NewAllocatedTripActivity, while status 30 with any other mode
        // opens AllocatedUpcomingTrip.
        boolean trip_flag = false;

        if (tripEntity.getTrip_status() == 30 || tripEntity.getTrip_status() == 100 || tripEntity.getTrip_status() == 110) {
            trip_flag = true;
        } else {
            trip_flag = false;
        }
        if(tripEntity.getsCallMode().equals("ANDROID_RIDE")){


            startRideTripDetailActivity(tripEntity, trip_flag);
        }else{
            startTripDetailActivity(tripEntity, trip_flag);
        }
    }

    /**
     * The allotted flag picks the target screen and is also sent as WHICH_FRAG so the target knows
     * which case it is.
     */
    private void startTripDetailActivity(Serializable tripEntity, boolean alloted) {
        Intent intent;
        if(alloted)
            intent = new Intent(this, AllocatedUpcomingTrip.class);
        else
            intent = new Intent(this, TripAllocatedActivity.class);
        intent.putExtra("KEY_TRIP_ENTITY", tripEntity);
        intent.putExtra("WHICH_FRAG", alloted);
        startActivity(intent);
    }

    /**
     * For allotted rides the entity must be a TripEntity. Its fields are flattened into string
     * extras, with numbers passed through String.valueOf, date and time joined by a space, and
     * fare terms read from UpcomingFragment. Both branches still attach the whole entity and the
     * flag.
     */
    private void startRideTripDetailActivity(Serializable tripEntity, boolean alloted){
        Intent intent;
        if(alloted){
            TripEntity mTrip= (TripEntity)tripEntity;
            intent = new Intent(this, NewAllocatedTripActivity.class);

            intent.putExtra("key_trip",mTrip.getTripID());
            intent.putExtra("key_pkg_id",String.valueOf(mTrip.getPackage_id()));
            intent.putExtra("key_is_ac",String.valueOf(mTrip.getIsAc()));
            intent.putExtra("key_customer_mobile",String.valueOf(mTrip.getMobileCustomer()));
            intent.putExtra("key_country_code",String.valueOf(mTrip.getsCountryCode()));
            intent.putExtra("key_vehicle_type",String.valueOf(mTrip.getVehicle_type()));
            intent.putExtra("key_city_id",String.valueOf(mTrip.getCity_id()));
            intent.putExtra("key_pkg_cat_id",String.valueOf(mTrip.getPkgId()));
            intent.putExtra("key_fare_terms",UpcomingFragment.getFareTerms());
            intent.putExtra("key_pick_up_dateTime",mTrip.getPickupDate()+" "+mTrip.getPickupTime());
            intent.putExtra("key_trip_status",String.valueOf(mTrip.getTrip_status()));
            intent.putExtra("key_pick_up_address",mTrip.getAddress());
            intent.putExtra("key_pick_geo_loc",mTrip.getPickupLatLng());

        }
        else
            intent = new Intent(this, TripAllocatedActivity.class);
        intent.putExtra("KEY_TRIP_ENTITY", tripEntity);
        intent.putExtra("WHICH_FRAG", alloted);
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        Log.d("ON_PAUSE", "PAUSED");
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay in matching callbacks.
        unregisterReceiver(gpsReceiver);
        super.onPause();
    }



    @Override
    public void onDutyFragmentInteraction() {
        // Going on duty starts location updates, shows the map's switch and rebuilds the menu so
        // refresh can appear on position 0.
        startService(new Intent(this, LocationUpdateService.class));
        mMyMapFragment.setSwitchShouldVisible(true);
        invalidateOptionsMenu();
    }

    @Override
    public void onStatementFragmentClick(Bundle args,int pos) {
        // Only the "recharge" and "year" values are copied from the bundle to the statement
        // screen.
        Intent in = new Intent(this, RechargeStatementActivity.class);
        in.putExtra("recharge",args.getString("recharge"));
        in.putExtra("year",args.getString("year"));
        startActivity(in);
    }



    /**
     * Sends the stored mobile number to driver_profile.php; the reply reaches onResponse and then
     * parserJson.
     */
    private void fetchDriverDetail() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", prefsManager.getDriverMobileNumber());
        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        mRequest.addRequest(params, "driver_profile.php");
    }

    @Override
    public void onResponse(JSONObject mJsonObject) {
        parserJson(mJsonObject);
    }

    /**
     * A failed profile request leaves the saved city id and time zone as they were.
     */
    @Override
    public void onError(String error) {

    }

    /**
     * Saves only on status 200. All keys are read before either save, so a missing
     * "sCityTimeZone", "profile" or "iCityId" throws JSONException and nothing is stored.
     */
    private void parserJson(JSONObject jsonObject){
        String city_id;
        String CityTimeZone;

        try {
            if (jsonObject.getInt("status") == 200) {
                CityTimeZone = jsonObject.getString("sCityTimeZone");

                JSONObject dataObj = jsonObject.getJSONObject("profile");
                city_id = dataObj.getString("iCityId");

                prefsManager.saveCityId(city_id);
                prefsManager.saveTimeZone(CityTimeZone);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVehiclePriority() {

    }
}
