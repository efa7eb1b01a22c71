/*
 * Hosts a content area whose child fragment manager swaps screens by a numeric position. It starts
 * with the map screen when PrefsManager reports the driver online, or with the duty screen
 * otherwise. The get-trip button builds a trip list from the map screen's entities. Turning the
 * switch off sends a status request through MyVolleyRequest, and onResponse or onError then
 * updates the switch, the stored online flag and the shown screen. onPause stores this fragment's
 * instance state in the application object, and onDestroy clears it.
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.activity.AddBankDetailActivity;
import com.valnovik.activity.BalanceRechargeActivity;
import com.valnovik.activity.BookMyCabApplication;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.MyMessagesActivity;
import com.valnovik.activity.NewtripActivity;
import com.valnovik.activity.SosActivity;
import com.valnovik.component.service.NotifySOSService;
import com.valnovik.entity.MapTripEntity;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This fragment handles all the other fragments, 
 * like rawMapfragment, getTripFragmnet, dutyFragment etc
 */
public class MyMapFragment extends Fragment implements View.OnClickListener, MyVolleyRequest.ResponseListener {

	/**
	 * Key under which onPause stores this fragment's state in the application object and onDestroy
	 * clears it.
	 */
	public static final String SAVED_STATE_KEY = MyMapFragment.class.getSimpleName();
	/**
	 * newInstance sets an empty arguments Bundle, so getInt with this key yields Bundle's default
	 * of 0 unless a caller adds it.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Bundle key that onSaveInstanceState writes lastSelectedPosition under.
	 */
	public static final String KEY_POSITION = "KEY_POSITION";
	private ImageButton goHomeBut;
	/**
	 * Tags register child fragments in the child manager; onClick looks up the map and trip
	 * screens by tag, and addGetTripFragment also names its back stack entry with the map tag.
	 */
	public final static String MAP_FRAGMENT_TAG = "raw_map";
	public static final String GET_TRIP_FRAGMENT_TAG = "get_trip";
	public final static String DUTY_FRAGMENT_TAG = "duty_frag";
	public final static String PROFILE_FRAGMENT_TAG = "profile";
	public final static String MY_BOOKING_FRAGMENT_TAG = "my_booking";
	public final static String E_STATEMENT_FRAGMENT_TAG = "e_statement_booking";
	public final static String REFER_A_DRIVER_FRAGMENT_TAG = "refer_a_driver";
	public final static String RECHARGE_FRAGMENT_TAG = "recharge_fragment";

	/**
	 * These hold the instance each add method last created, so they stay null until the matching
	 * screen has been shown.
	 */
	private RawMapFragment mMapFragment;
	private DutyFragment mDutyFragment;
	private ProfileFragment mProfileFragment;
	private MyBookingFragment mMyBookingFragment;
	private RechargeFragment mRechargeFragment;
	private GetTripFragment mGetTripFragment;
	private Switch mSwitch;
	private Dialog dialog;
	private String VehP;
	private String driverMobileNumber;
	/**
	 * Set to -1 while the trip list shows, and reset to 0 in onDestroy.
	 */
	private int lastSelectedPosition = 0;
	private PrefsManager prefsManager;
	private View bottomView;
	/**
	 * Kept so onDestroy can detach this fragment as the response listener.
	 */
	private MyVolleyRequest mRequest;

	public static MyMapFragment newInstance(Fragment.SavedState savedState) {
		MyMapFragment fragment = new MyMapFragment();
		Bundle args = new Bundle();
		// setInitialSavedState only works before the fragment is added, which is why it runs
		// inside the factory.
		fragment.setInitialSavedState(savedState);
		fragment.setArguments(args);
		return fragment;
	}

	public MyMapFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because onViewCreated, onResume and later calls all read the online flag.
		prefsManager = new PrefsManager(getActivity());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_map, container, false);
		ImageButton mGetTripButton = (ImageButton) rootView
				.findViewById(R.id.get_trip);
		mSwitch = (Switch) rootView.findViewById(R.id.switchForActionBar);
		mGetTripButton.setOnClickListener(this);
		// One dialog per view; onDutyCheck shows it, and onResponse and onError cancel it.
		dialog = new ProgressDialog(getActivity());

		bottomView = rootView.findViewById(R.id.bottomView);

		goHomeBut = ((ImageButton) rootView.findViewById(R.id.go_to_home));
		goHomeBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands position 0 to the hosting activity's drawer handler; the cast fails if the
				// host is not MyActivity.
				MyActivity baseClass = (MyActivity) getActivity();
				baseClass.onNavigationDrawerItemSelected(0);
			}
		});
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// First creation uses add with no back stack entry, so the initial screen is not something
		// Back can pop.
		if (savedInstanceState == null) {
			lastSelectedPosition = 0;
			if (prefsManager.isDriverOnline()) {
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();

				// The state the map screen stored in the application under its key is restored
				// into the new instance.
				SavedState mapFragState = ((BookMyCabApplication) getActivity()
						.getApplication())
						.getFragmentSavedState(RawMapFragment.SAVED_STATE_KEY);
				mMapFragment = RawMapFragment.newInstance(getArguments().getInt(
						ARG_SECTION_NUMBER), mapFragState);
				transaction.add(R.id.content, mMapFragment, MAP_FRAGMENT_TAG);
				transaction.commit();
			} else {
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();

				SavedState dutyFragState = ((BookMyCabApplication) getActivity()
						.getApplication())
						.getFragmentSavedState(DutyFragment.SAVED_STATE_KEY);
				mDutyFragment = DutyFragment.newInstance(getArguments().getInt(
						ARG_SECTION_NUMBER), dutyFragState);
				transaction.add(R.id.content, mDutyFragment, DUTY_FRAGMENT_TAG);
				transaction.commit();
			}
		} else {
			// On recreation this shows position 0 and checks drawer item 0, so an earlier
			// selection is not restored.
			setCurrentFragment(0);
			MyActivity baseClass = (MyActivity) getActivity();
			baseClass.checkListViewItem(0);
		}

		// A meter status of 2, or a launch carrying the IS_FROM_GCM extra, replaces the screen
		// just committed with bookings; if both hold, bookings is replaced twice.
		int bookingStatus = prefsManager.getMeterStatus();
		if (bookingStatus == 2)
			setCurrentFragment(2);

		if (getActivity().getIntent().getBooleanExtra("IS_FROM_GCM", false))
			setCurrentFragment(2);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume the listener is not attached yet, so restoring the switch here
		// cannot start a duty request.
		if (mSwitch != null) {
			bottomView.setVisibility(prefsManager.isDriverOnline() ? View.VISIBLE
					: View.GONE);
			mSwitch.setChecked(prefsManager.isDriverOnline());
			mSwitch.setOnCheckedChangeListener(listener);
		}
	}

	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only switching off sends a request. Failure paths set the switch checked again,
			// which this listener ignores.
			if (!isChecked)
				onDutyCheck();
		}
	};

	public void refreshMap() {
		// The trip list wins over the map only while it is attached to the manager.
		if (mGetTripFragment != null && mGetTripFragment.isAdded()) {
			mGetTripFragment.setup();
		} else if (mMapFragment != null) {
			mMapFragment.setup();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Positions 0, 1, 2, 4, 8 and -1 replace the content area, while 3, 5, 6 and 7 open activities
	 * and leave the transaction uncommitted. Unknown positions do nothing, yet are still recorded as
	 * the last selection.
	 */
	public void setCurrentFragment(int lastSelectedPosition) {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		this.lastSelectedPosition = lastSelectedPosition;
		// The fade animations apply only to the branches that commit this transaction.
		transaction.setCustomAnimations(android.R.anim.fade_in,
				android.R.anim.fade_out);

		switch (lastSelectedPosition) {
		case 0:
			this.addMapFragment(0, transaction);
			break;
		case 1:
			this.addProfileFragment(1, transaction);
			break;
		case 2:
			this.addMyBookingFragment(2, transaction);
			break;
		case 3:
			this.addMyMessage();
			break;
		case 4:
			this.addEStatementFragment(4, transaction);
			break;
		case 5:
			this.addRechargeFragment(5, transaction);
			break;
		case -1:
			// Uses the mGetTripFragment that onClick prepares, in a new transaction rather than
			// the one built above.
			addGetTripFragment();
			break;
		case 6:
			startNewTripFragment();
			break;
		case 7:
			addSOS();
			break;
		case 8:
			this.addReferADriverFragment(8, transaction);
			break;
		default:
			break;
		}

	}

	private void addMyMessage() {
		startActivity(new Intent(getActivity(), MyMessagesActivity.class));
	}

	public int getLastSelectedPosition() {
		return lastSelectedPosition;
	}

	private void addMapFragment(int position, FragmentTransaction ft) {
		if (prefsManager.isDriverOnline()) {
			SavedState savedState = ((BookMyCabApplication) getActivity()
					.getApplication())
					.getFragmentSavedState(RawMapFragment.SAVED_STATE_KEY);
			mMapFragment = RawMapFragment.newInstance(position, savedState);
			ft.replace(R.id.content, mMapFragment, MAP_FRAGMENT_TAG);
			// Each branch adds a back stack entry, so every return to position 0 pushes another
			// one.
			ft.addToBackStack(null);
			ft.commit();
		} else {
			SavedState savedState = ((BookMyCabApplication) getActivity()
					.getApplication())
					.getFragmentSavedState(DutyFragment.SAVED_STATE_KEY);
			// The duty screen takes the section number from arguments, while the map takes the
			// position parameter.
			mDutyFragment = DutyFragment.newInstance(getArguments().getInt(
					ARG_SECTION_NUMBER), savedState);
			ft.replace(R.id.content, mDutyFragment, DUTY_FRAGMENT_TAG);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	public void addEStatementFragment(int position, FragmentTransaction ft) {
		ERStatementFragment fragment = ERStatementFragment.newInstance(position);
		ft.replace(R.id.content, fragment, E_STATEMENT_FRAGMENT_TAG);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void addReferADriverFragment(int position, FragmentTransaction ft) {
		RegisterDriverFragment fragment = RegisterDriverFragment
				.newInstance(position);
		ft.replace(R.id.content, fragment, REFER_A_DRIVER_FRAGMENT_TAG);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void addMyBookingFragment(int position, FragmentTransaction ft) {
		mMyBookingFragment = MyBookingFragment.newInstance(position);
		ft.replace(R.id.content, mMyBookingFragment, MY_BOOKING_FRAGMENT_TAG);
		ft.addToBackStack(null);
		// Unlike the other screens, this commit does not throw if the state is already saved, but
		// the change can then be lost on restore.
		ft.commitAllowingStateLoss();
	}

	public void addProfileFragment(int position, FragmentTransaction ft) {
		mProfileFragment = ProfileFragment.newInstance(position);
		ft.replace(R.id.content, mProfileFragment, PROFILE_FRAGMENT_TAG);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void addRechargeFragment(int position, FragmentTransaction ft) {
		Intent rechargeIntent = new Intent(getActivity(), BalanceRechargeActivity.class);
		// Opens an activity with IS_FROM_MENU set to 1; the transaction passed in is left
		// uncommitted.
		rechargeIntent.putExtra("IS_FROM_MENU", 1);
		startActivity(rechargeIntent);
		
	}

	public void addBankDetailsFragment() {
		startActivity(new Intent(getActivity(), AddBankDetailActivity.class));
	}

	public void startNewTripFragment() {
		startActivity(new Intent(getActivity(), NewtripActivity.class));
	}

	public void addSOS() {
		// The SOS service is started before its screen opens.
		getActivity().startService(new Intent(getActivity(), NotifySOSService.class));
		startActivity(new Intent(getActivity(), SosActivity.class));
	}

	@Override
	public void onClick(View v) {
		((MyActivity) getActivity()).getNavigationDrawerFragment()
				.getDrawerToggle().setDrawerIndicatorEnabled(false);
		((MyActivity) getActivity()).getNavigationDrawerFragment()
				.getDrawerListView().clearChoices();
		((ArrayAdapter) ((HeaderViewListAdapter) ((MyActivity) getActivity())
				.getNavigationDrawerFragment().getDrawerListView().getAdapter())
				.getWrappedAdapter()).notifyDataSetChanged();
		
		// The drawer was cleared above: indicator off, choices cleared, adapter refreshed. The
		// casts assume a HeaderViewListAdapter wrapping an ArrayAdapter, and -1 marks the trip
		// list.
		setLastSelectedPosition(-1);
		// The map is found by tag, not through the field; getMapTripEntityList throws
		// NullPointerException if nothing is registered under that tag.
		mMapFragment = (RawMapFragment) getChildFragmentManager()
				.findFragmentByTag(MAP_FRAGMENT_TAG);
		List<MapTripEntity> mapTripEntityList = mMapFragment
				.getMapTripEntityList();
		mGetTripFragment = (GetTripFragment) getChildFragmentManager()
				.findFragmentByTag(GET_TRIP_FRAGMENT_TAG);
		// With no trip list, or one not attached, a new list is built from the map's current
		// entities; an attached list only refreshes in place.
		if (mGetTripFragment == null) {
			mGetTripFragment = GetTripFragment.newInstance(mapTripEntityList);
			addGetTripFragment();
		} else if (mGetTripFragment.isAdded()) {
			mGetTripFragment.setup();
		} else {
			mGetTripFragment = GetTripFragment.newInstance(mapTripEntityList);
			addGetTripFragment();
		}
		// Makes the activity rebuild its menu for the new screen.
		getActivity().invalidateOptionsMenu();
	}

	public void addGetTripFragment() {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// mGetTripFragment must be non-null here; only onClick sets it.
		ft.replace(R.id.content, mGetTripFragment, GET_TRIP_FRAGMENT_TAG);
		// Naming the entry with the map tag lets a pop by that name go back to the map.
		ft.addToBackStack(MAP_FRAGMENT_TAG);
		ft.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored before super so the value is part of the saved bundle.
		outState.putInt(KEY_POSITION, lastSelectedPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Captures this fragment's state through the parent manager, so newInstance can restore it
		// later.
		SavedState initialState = getFragmentManager().saveFragmentInstanceState(this);
		((BookMyCabApplication) getActivity().getApplication())
				.setFragmentSavedState(SAVED_STATE_KEY, initialState);

	}

	@Override
	public void onDestroy() {
		// Clearing the stored state below means the next newInstance starts without it.
		lastSelectedPosition = 0;
		// A duty request still running must not reach this fragment once it is gone.
		if (mRequest != null)
			mRequest.setResponseListener(null);
		((BookMyCabApplication) getActivity().getApplication())
				.setFragmentSavedState(SAVED_STATE_KEY, null);
		super.onDestroy();
	}

	/**
	 * This relies on the fields set by the add methods for the current position. Position 0
	 * refreshes like the action bar's refresh, which shows only while online: the duty screen has
	 * no map. Any exception from the bookings refresh, including when that screen was never
	 * created, is ignored.
	 */
	public void doWorkForSelectedItem(int position) {
		switch (position) {
		case 0:
			if (prefsManager.isDriverOnline())
				refreshMap();
			break;
		case 1:
			// Passes 1, the only position this branch handles; mProfileFragment is null if the
			// profile was never shown.
			mProfileFragment.showToast(position);
			break;
		case 2:
			try {
				mMyBookingFragment.refresh();
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
	}

	public void setLastSelectedPosition(int lastSelectedPosition) {
		this.lastSelectedPosition = lastSelectedPosition;
	}

	public void setSwitchShouldVisible(boolean visible) {

		// addMapFragment reads the stored online flag, so callers must update the preference
		// before calling this.
		setCurrentFragment(0);
		bottomView.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Setting false while checked fires the listener attached in onResume and sends an
		// off-duty request.
		mSwitch.setChecked(visible);
	}

	public void onDutyCheck() {
		// The dialog cannot be dismissed, so it blocks the screen until onResponse or onError
		// cancels it.
		dialog.setCancelable(false);
		dialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", prefsManager.getDriverMobileNumber());
		// Requests meter status 0 for the stored mobile number, with a fixed version_code value.
		params.put("meterStatus", "0");
		params.put("version_code", "75");

		// A shared request instance from the application context; this fragment becomes its
		// listener.
		mRequest = MyVolleyRequest.getInstance(
				getActivity().getApplicationContext());
		mRequest.setResponseListener(this);
		mRequest.addRequest(params,
				getString(R.string.url_format, "updatedriverstatus"));

	}

	/**
	 * Holds the successmsg of the last entry parsed.
	 */
	private String msg;

	private void parseJsonObject(JSONObject object) {

		try {
			int status = object.getInt("status");
			if (status == 200) {

				JSONArray jsonArray = object.getJSONArray("data");
				// Only the last entry's message survives: data [{successmsg:"A"},{successmsg:"B"}]
				// shows "B".
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject dataObject = jsonArray.getJSONObject(i);
					msg = dataObject.getString("successmsg");
				}

				if (jsonArray.length() > 0) {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
							.show();
					performDutyCheck();
				} else {
					// A 200 status with an empty data array re-checks the switch and shows the
					// top-level errmsg.
					mSwitch.setChecked(true);
					Toast.makeText(getActivity(),
							object.getString("errmsg"), Toast.LENGTH_SHORT)
							.show();
				}

			} else {
				// Any status other than 200 also restores the switch to on.
				mSwitch.setChecked(true);
				Toast.makeText(getActivity(),
						R.string.server_error, Toast.LENGTH_SHORT)
						.show();
			}

		} catch (JSONException e) {
			// A missing key only logs; the dialog is already closed and the switch stays off.
			e.printStackTrace();
		}

	}

	private void performDutyCheck() {
		// The flag is cleared first so setCurrentFragment(0) reaches the duty branch of
		// addMapFragment.
		prefsManager.setIsDriverOnline(false);
		bottomView.setVisibility(View.GONE);
		if (mDutyFragment != null)
			mDutyFragment = null;
		setCurrentFragment(0);
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onResponse(JSONObject response) {
		// The dialog closes before parsing, so a parse failure cannot leave it showing.
		if(dialog != null && dialog.isShowing())
			dialog.cancel();
		parseJsonObject(response);
	}

	@Override
	public void onError(String message) {
		// Any failure puts the switch back on, so the driver stays shown as online.
		mSwitch.setChecked(true);
		if(dialog != null && dialog.isShowing())
			dialog.cancel();
		Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
	}

}
