/*
 * Shows the driver's profile and a few app settings. Once its view exists, it requests
 * driver_profile.php with the stored mobile number through MyVolleyRequest and shows a progress
 * view in place of the content while it waits. The JSON reply is parsed into ratings, balance,
 * vehicle, currency and lower-priority vehicle types, and some of these values are saved through
 * PrefsManager. Parsing then posts a geocoding lookup whose result fills the last-location text. A
 * language spinner and a launcher switch write preferences and restart the app or
 * WindowLauncherService. The host must be MyActivity, which is cast in attach, resume and the
 * click handlers.
 */
package com.valnovik.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.SplashScreenActivity;
import com.valnovik.component.service.WindowLauncherService;
import com.valnovik.entity.DriverDetailEntity;
import com.valnovik.utils.AppConstant;
import com.valnovik.utils.GpsLocationTracker;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener so that the profile request reports back through onResponse or
 * onError; onDetach removes this fragment as the request's listener.
 */
public class ProfileFragment extends Fragment implements MyVolleyRequest.ResponseListener {

    /**
     * These views are bound in onCreateView and filled by parserJson and onLocationChanged.
     */
    private TextView txtDriverName, txtTaxiNumber, txtOwnerNumber, txtPhoneNumber, txtBalance, txtModelName, txtIsAc,
            txtAverageRating, txtRatingCount, txtDriverStatus, txt_default_Rupees,
            vehPriority,txtLastLocation,txtRecharge,txtFiveRatingCount,txtFourRatingCount,txtThreeRatingCount,txtTwoRatingCount,txtOneRatingCount,txtAddBankAccountDetails;
    private ImageView profileImageView;
    private RatingBar mProfileRatingBar, mAvgRatingBar;
    private View layoutView, progressView;
    /**
     * Holds the request in flight so that onDetach can drop its listener and the reference.
     */
    private MyVolleyRequest mRequest;
    private ProgressBar oneProgressBar,twoProgressBar,threeProgressBar,fourProgressBar,fiveProgressBar;
    private Spinner chooseLanguage;
    private Switch enableDisableEasyLauncher;


    /**
     * Holds the currency code from the last successful reply; the loop at the end of parserJson
     * matches it against currency_name.
     */
    private String sCurrencyCode;

    /**
     * Parallel to currency_unicode: the entry at index i of this array pairs with
     * currency_unicode[i], and both are loaded in onCreateView.
     */
    private String[] currency_name;
    private String[] currency_unicode;
    /**
     * Tag under which addRechargeFragment places RechargeFragment in the child fragment manager.
     */
    public static final String RECHARGE_FRAGMENT_TAG = "recharge_fragment";


    /**
     * Driver mobile number sent with the profile request.
     */
    private String driverMobileNumber;
    /**
     * Assigned in onCreateView and used by parserJson to save the currency code and priority
     * levels; onCreateView and fetchDriverDetail also make local managers of their own.
     */
    private PrefsManager manager;

    public interface OnProfileFragmentListner {
        void setVehiclePriority();
    }


    /**
     * Bundle key for the section number that newInstance stores and that onAttach and onResume
     * read back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Use this factory rather than the bare constructor, because onAttach and onResume call
     * getArguments().getInt, which needs the arguments bundle set here.
     */
    public static ProfileFragment newInstance(int sectionNumber) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * While true, the next spinner selection is treated as the programmatic one and ignored;
     * onCreateView and onDetach set it back to true.
     */
    private boolean isLaunched = true;


    /**
     * These keep the last levels received. A reply missing a level key leaves the earlier value,
     * or "" before any reply, in the label that parserJson builds.
     */
    private String priority_One = "";
    private String priority_Two = "";
    private String priority_Three = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment contributes no action-bar menu items.
        setHasOptionsMenu(false);

    }

    /**
     * Reports the section on every resume as well as on attach, so returning to this fragment
     * repeats the report to MyActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MyActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MyActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    public void showToast(int location) {
    }

    /**
     * Binds every view, loads the currency arrays, sets the version text and placeholder image,
     * and hides the content. It also wires the click listeners and restores the spinner and switch
     * from preferences. The network fetch starts later, in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        txtDriverName = (TextView) rootView.findViewById(R.id.txtName);
        txtTaxiNumber = (TextView) rootView.findViewById(R.id.txtTaxiNumber);
        txtPhoneNumber = (TextView) rootView.findViewById(R.id.txtPhoneNumber);
        txtOwnerNumber = (TextView) rootView.findViewById(R.id.txtOwnerNumber);
        txtBalance = (TextView) rootView.findViewById(R.id.txtBalance);
        txt_default_Rupees = (TextView) rootView.findViewById(R.id.txt_default_rupees);
        txtModelName = (TextView) rootView.findViewById(R.id.txtModelName);
        txtIsAc = (TextView) rootView.findViewById(R.id.txtTaxiType);
        profileImageView = (ImageView) rootView.findViewById(R.id.imgProfileImage);
        mProfileRatingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);
        mAvgRatingBar = (RatingBar) rootView.findViewById(R.id.ratingAverage);
        txtAverageRating = (TextView) rootView.findViewById(R.id.txtAverageRating);
        txtRatingCount = (TextView) rootView.findViewById(R.id.txtRatingCount);

        oneProgressBar=(ProgressBar) rootView.findViewById(R.id.progressBarOne);
        twoProgressBar=(ProgressBar) rootView.findViewById(R.id.progressBarTwo);
        threeProgressBar=(ProgressBar) rootView.findViewById(R.id.progressBarThree);
        fourProgressBar=(ProgressBar) rootView.findViewById(R.id.progressBarFour);
        fiveProgressBar=(ProgressBar) rootView.findViewById(R.id.progressBarFive);

        txtFiveRatingCount=(TextView)rootView.findViewById(R.id.txtFiveRatingCount);
        txtFourRatingCount=(TextView)rootView.findViewById(R.id.txtFourRatingCount);
        txtThreeRatingCount=(TextView)rootView.findViewById(R.id.txtThreeRatingCount);
        txtTwoRatingCount=(TextView)rootView.findViewById(R.id.txtTwoRatingCount);
        txtOneRatingCount=(TextView)rootView.findViewById(R.id.txtOneRatingCount);


        TextView txtVersion = (TextView) rootView.findViewById(R.id.txtAppVersion);
        txtDriverStatus = (TextView) rootView.findViewById(R.id.txtStatus);
        txtLastLocation = (TextView) rootView.findViewById(R.id.txtLastLocation);
        txtRecharge = (TextView) rootView.findViewById(R.id.txtRechargeBalance);

        chooseLanguage=(Spinner)rootView.findViewById(R.id.chooseLanguage);
         txtAddBankAccountDetails=(TextView)rootView.findViewById(R.id.txtAddBankAccountDetails);
        enableDisableEasyLauncher=(Switch)rootView.findViewById(R.id.enableDisableEasyLauncher);

        //to read resource  data from arrays
        currency_name=getResources().getStringArray(R.array.currency_name);
        currency_unicode=getResources().getStringArray(R.array.currency_unicode);

        // The version name from getAppVersion is inserted into the app_version format string.
        txtVersion.setText(getString(R.string.app_version, getAppVersion()));
        profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_medium));
        profileImageView.invalidate();
        layoutView = rootView.findViewById(R.id.layout_view);
        progressView = rootView.findViewById(R.id.layout_progressView);
        // The content stays hidden until showProgress(false) fades it in after the reply arrives.
        layoutView.setVisibility(View.GONE);
        manager = new PrefsManager(getActivity());
        vehPriority = (TextView) rootView.findViewById(R.id.txtReferDriver);
        TextView tPay = (TextView) rootView.findViewById(R.id.txtRecharge);
        // The anchor only styles the balance_recharge label; taps are handled by the click
        // listener below, which selects drawer item 5 in MyActivity.
        tPay.setText(Html.fromHtml("<a href=\"https://www.driverportal.example/tpay\">" + getString(R.string.balance_recharge) + "</a>"));
        tPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MyActivity) getActivity()).onNavigationDrawerItemSelected(5);
            }
        });

       // The balance-recharge text leads to the same drawer item 5 as the link above.
       txtRecharge.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               ((MyActivity) getActivity()).onNavigationDrawerItemSelected(5);
           }
       });
        // The listener is attached before setSelection, so it receives that initial selection;
        // isLaunched swallows exactly that one callback, for every new view (coming back to the
        // profile from the back stack builds a new view without a new attach).
        isLaunched = true;
        chooseLanguage.setOnItemSelectedListener(onLanguageChooseListener);
        // Bank details are opened through the map fragment that MyActivity exposes, not through
        // this fragment's child manager.
        txtAddBankAccountDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyActivity) getActivity()).getMyMapFragment().addBankDetailsFragment();
            }
        });



        // Maps the stored locale to a spinner position: "hi" gives 1, "my" gives 2, and anything
        // else, including the default "en", gives 0. These positions must match the ones
        // onLanguageChooseListener writes back.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings.getString(getString(R.string.pref_locale), "en").equals("hi")) {
            chooseLanguage.setSelection(1);
        } else if (settings.getString(getString(R.string.pref_locale), "en").equals("my")) {
            chooseLanguage.setSelection(2);
        }else{
            chooseLanguage.setSelection(0);
        }

        // This final local is captured by the switch listener and passed on to switchLauncher.
        final PrefsManager manager=new PrefsManager(getActivity());

        // The checked state is restored before the listener is attached, so restoring it does not
        // call switchLauncher or start the service.
        if(manager.isEasyLauncherEnabled()){
            enableDisableEasyLauncher.setChecked(true);
        }else {
            enableDisableEasyLauncher.setChecked(false);
        }

        enableDisableEasyLauncher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchLauncher(isChecked, manager);
            }
        });



        return rootView;
    }

    /**
     * Runs only when the user toggles the switch; each toggle writes the preference and sends one
     * start request carrying one of two actions.
     */
    private void switchLauncher(boolean isChecked, PrefsManager manager) {
        // The preference is written before WindowLauncherService is started with the action, so
        // it reads the new value.
        if (isChecked) {
            manager.enableEasyLauncher(true);
            getActivity().startService(new Intent("com.valnovik.ACTION_APP_GOES_IN_BACKGROUND", null, getActivity(), WindowLauncherService.class));

        } else {
            manager.enableEasyLauncher(false);
            getActivity().startService(new Intent("com.valnovik.ACTION_SWITCH_OF_EASY_LAUNCHER", null, getActivity(), WindowLauncherService.class));

        }
    }

    /**
     * Replaces R.id.content in the child fragment manager with a fading RechargeFragment for the
     * given position; adding the transaction to the back stack lets Back return to the profile.
     */
    public void addRechargeFragment(int position) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        RechargeFragment mRechargeFragment = RechargeFragment.newInstance(position);
        fragmentTransaction.replace(R.id.content, mRechargeFragment, RECHARGE_FRAGMENT_TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The fetch waits until the view exists, because showProgress and parserJson use the views
     * bound in onCreateView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fetchDriverDetail();
    }

    /**
     * Looks up the app's own package; if that lookup fails, the checked exception is rethrown
     * unchecked and stops view creation.
     */
    private String getAppVersion() {
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }



    /**
     * <br/>Used for fetching driver details.</br>
     */
    private void fetchDriverDetail() {
        // The progress view is shown before the request is sent, so it covers the content for the
        // whole wait.
        showProgress(true);
        PrefsManager manager = new PrefsManager(getActivity());
        Map<String, String> params = new HashMap<String, String>();
        // Kept in a field so that parserJson shows the same number that was sent.
        driverMobileNumber = manager.getDriverMobileNumber();
        params.put("mobile", driverMobileNumber);

        // Each fetch makes a new request. The listener is set before addRequest so that the reply
        // reaches onResponse or onError.
        mRequest = new MyVolleyRequest(getActivity());
        mRequest.setResponseListener(this);
        mRequest.addRequest(params, "driver_profile.php");
    }

    /**
     * Resets isLaunched and detaches the listener, so a reply that arrives after detaching does
     * not reach this fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        isLaunched = true;

        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
    }

    @Override
    public void onResponse(JSONObject mJsonObject) {
        // The progress view is hidden before parsing, so the content appears even if parsing fails
        // partway.
        showProgress(false);
        parserJson(mJsonObject);
    }

    @Override
    public void onError(String error) {
        // The progress view gives way to the content, which keeps its inflated defaults.
        showProgress(false);
        Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * <br/>Used for parsing driver's details.</br>
     *
     * @param jsonObject : Json object contained driver's detail's
     */

    private void parserJson(JSONObject jsonObject) {
        try {
            // Only status 200 updates the screen; any other status leaves the inflated defaults
            // without a message. A missing required key throws, and fields set before that key
            // keep their new values while the rest stay unchanged.
            if (jsonObject.getInt("status") == 200) {
                Gson gson = new Gson();
                // Gson maps only the nested "profile" object; the rating, balance, counts and
                // currency are read from the top level.
                DriverDetailEntity entity = gson.fromJson(jsonObject.getJSONObject("profile").toString(), DriverDetailEntity.class);

                mProfileRatingBar.setRating((float) jsonObject.getDouble("rating"));
                txtBalance.setText(String.format(Locale.getDefault(), "%s", jsonObject.getString("balance")));
                // The model is optional; without it the model text keeps its layout default.
                if (jsonObject.has("model"))
                    txtModelName.setText(String.format(Locale.getDefault(), "%s", jsonObject.getString("model")));

                mAvgRatingBar.setRating((float) jsonObject.getDouble("avg_count"));
                // The average is shown with one decimal place, so for example 3.67 appears as
                // "3.7".
                txtAverageRating.setText(String.format(Locale.getDefault(), "%.1f", (float) jsonObject.getDouble("avg_count")));
                txtRatingCount.setText(jsonObject.getString("people_count"));
                // A blocked value of exactly "0" shows the active icon; any other string shows the
                // blocked icon.
                txtDriverStatus.setCompoundDrawablesWithIntrinsicBounds(jsonObject.getString("blocked").equals("0") ? getResources().getDrawable(R.drawable.ic_active) : getResources().getDrawable(R.drawable.ic_blocked), null, null, null);


                // Each star count is optional and is written both as the bar's raw progress and as
                // its text; the bar's maximum comes from the layout.
                if(jsonObject.has("one")) {
                    oneProgressBar.setProgress(jsonObject.getInt("one"));
                    txtOneRatingCount.setText(String.format(Locale.getDefault(), "%d", jsonObject.getInt("one")));
                }
                if(jsonObject.has("two")) {
                    twoProgressBar.setProgress(jsonObject.getInt("two"));
                    txtTwoRatingCount.setText(String.format(Locale.getDefault(), "%d", jsonObject.getInt("two")));
                }
                if(jsonObject.has("three")) {
                    threeProgressBar.setProgress(jsonObject.getInt("three"));
                    txtThreeRatingCount.setText(String.format(Locale.getDefault(), "%d", jsonObject.getInt("three")));

                }
                if(jsonObject.has("four")) {
                    fourProgressBar.setProgress(jsonObject.getInt("four"));
                    txtFourRatingCount.setText(String.format(Locale.getDefault(), "%d", jsonObject.getInt("four")));

                }
                if(jsonObject.has("five")) {
                    fiveProgressBar.setProgress(jsonObject.getInt("five"));
                    txtFiveRatingCount.setText(String.format(Locale.getDefault(), "%d", jsonObject.getInt("five")));
                }

                // The type id comes from the raw profile JSON and is resolved by getVehicleType,
                // which returns "" for ids outside 1 to 12.
                String vehicleType=getVehicleType(jsonObject.getJSONObject("profile").getString("iVehicleTypeId"));
                // A value of 1 gives "AC/" plus the type; any other number gives "NON-AC/" plus
                // the type and "(low)". A non-numeric value throws NumberFormatException, which
                // the JSONException handler below does not catch.
                txtIsAc.setText(Integer.parseInt(entity.getbIsACVehicle()) == 1 ? "AC/" + vehicleType : "NON-AC/" + vehicleType+"(low)");

                // Shows the city name on the first line and the driver name on the second.
                txtDriverName.setText(String.format(Locale.getDefault(), "%s", jsonObject.getString("sCityName") + "\n" + entity.getDriver_name()));
                txtPhoneNumber.setText(driverMobileNumber);
                txtOwnerNumber.setText(entity.getOwner_phone());
                txtTaxiNumber.setText(entity.getVehicle_registration_no());
                // Kept for the currency-symbol loop below and also saved through PrefsManager.
                sCurrencyCode = jsonObject.getString("sCurrencyCode");
                manager.saveDriverCurrencyCode(jsonObject.getString("sCurrencyCode"));

                // This object is required; if it is absent, the exception skips the priority
                // label, the location lookup and the currency symbol.
                JSONObject VehiclePriority = jsonObject.getJSONObject("vehicle_lower_priority");

                // Each level is stored in its field and in preferences only when its key is
                // present.
                if (VehiclePriority.has("proirity_level_1")) {
                    priority_One = VehiclePriority.getString("proirity_level_1");
                    manager.setVehPriorityOne(priority_One);
                }




                if (VehiclePriority.has("proirity_level_2")) {
                    priority_Two = VehiclePriority.getString("proirity_level_2");

                    manager.setVehPriorityTwo(priority_Two);
                }

                if (VehiclePriority.has("proirity_level_3")) {
                    priority_Three = VehiclePriority.getString("proirity_level_3");

                    manager.setVehiclePriorityThree(priority_Three);
                }

                // The three levels are joined with spaces, so a level that was never received
                // leaves an empty gap.
                vehPriority.setText("Lower level vehicle types: " + priority_One + " " + priority_Two + " " + priority_Three);

                // Posting defers the call to tracker.getLocation until this parse has returned.
                final GpsLocationTracker tracker = new GpsLocationTracker(getActivity());
                final Handler handler = new Handler();
                // Posting starts the location lookup after this parse finishes; onLocationChanged
                // runs it on a thread of its own.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLocationChanged(tracker.getLocation());
                    }
                });


                // A match shows currency_unicode[i] and stops the loop, while each index that does
                // not match writes the raw code first. For example, if the code equals
                // currency_name[2], indices 0 and 1 write the code and index 2 then replaces it
                // with the symbol. With no match the raw code remains; with empty arrays the text
                // is left unchanged.
                for(int i=0;i<currency_name.length;i++){
                    if(sCurrencyCode!=null&&sCurrencyCode.equals(currency_name[i])) {
                        txt_default_Rupees.setText(currency_unicode[i]);
                        break;
                    }else{
                        txt_default_Rupees.setText(sCurrencyCode);
                    }
                }

            }
        } catch (JSONException mE) {
            // A parse failure is only printed; the user sees whatever the views held before.
            mE.printStackTrace();
        }

    }

    /**
     * Cross-fades between the progress view and the content view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before they fade, so each can be seen mid-fade; the end
            // listeners then set the final GONE state.
            progressView.setVisibility(View.VISIBLE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            layoutView.setVisibility(View.VISIBLE);
            layoutView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    layoutView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // Without the animation support, the two views switch at once.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            layoutView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Positions 0, 1 and 2 write "en", "hi" and "my", the reverse of the mapping in onCreateView;
     * any other position writes nothing but still restarts the app.
     */
    AdapterView.OnItemSelectedListener onLanguageChooseListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The first call comes from the initial selection, not from the user
            if(isLaunched){
                isLaunched=false;
            }else {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                if (chooseLanguage.getSelectedItemPosition() == 0) {
                    editor.putString(getString(R.string.pref_locale), "en");
                } else if (chooseLanguage.getSelectedItemPosition() == 1) {
                    editor.putString(getString(R.string.pref_locale), "hi");
                } else if (chooseLanguage.getSelectedItemPosition() == 2) {
                    editor.putString(getString(R.string.pref_locale), "my");
                }
                // commit writes synchronously, so the new locale is stored before the new task
                // starts.
                editor.commit();
                Intent mIntent = new Intent(getActivity(), SplashScreenActivity.class);
                // Clearing the task removes every screen of the current task, and the app starts
                // again from SplashScreenActivity.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mIntent);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * Ids 1 to 12 map to cityList[id - 1], so "7" gives cityList[6]; other numbers give "". A
     * non-numeric id throws NumberFormatException, and an array shorter than the id throws an
     * index error.
     */
    public  String getCity(String cityID) {
        String cityName = "";
        String[] cityList = getResources().getStringArray(R.array.city_list);

        switch (Integer.parseInt(cityID)) {
            case 1:
                cityName = cityList[0];
                break;
            case 2:
                cityName = cityList[1];
                break;
            case 3:
                cityName = cityList[2];
                break;
            case 4:
                cityName = cityList[3];
                break;
            case 5:
                cityName = cityList[4];
                break;
            case 6:
                cityName = cityList[5];
                break;
            case 7:
                cityName = cityList[6];
                break;
            case 8:
                cityName = cityList[7];
                break;
            case 9:
                cityName = cityList[8];
                break;
            case 10:
                cityName = cityList[9];
                break;
            case 11:
                cityName = cityList[10];
                break;
            case 12:
                cityName = cityList[11];
                break;
            default:
                break;
        }

        return cityName;
    }
    /**
     * Works like getCity over vehicle_type_list: for example "3" gives vehicleTypeList[2], and ids
     * outside 1 to 12 give "".
     */
    public String getVehicleType(String vehicletypeID) {
        String vehicleType = "";
        String[] vehicleTypeList = getResources().getStringArray(R.array.vehicle_type_list);

        switch (Integer.parseInt(vehicletypeID)) {
            case 1:
                vehicleType = vehicleTypeList[0];
                break;
            case 2:
                vehicleType = vehicleTypeList[1];
                break;
            case 3:
                vehicleType = vehicleTypeList[2];
                break;
            case 4:
                vehicleType = vehicleTypeList[3];
                break;
            case 5:
                vehicleType = vehicleTypeList[4];
                break;
            case 6:
                vehicleType = vehicleTypeList[5];
                break;
            case 7:
                vehicleType = vehicleTypeList[6];
                break;
            case 8:
                vehicleType = vehicleTypeList[7];
                break;
            case 9:
                vehicleType = vehicleTypeList[8];
                break;
            case 10:
                vehicleType = vehicleTypeList[9];
                break;
            case 11:
                vehicleType = vehicleTypeList[10];
                break;
            case 12:
                vehicleType = vehicleTypeList[11];
                break;
            default:
                break;
        }
        return vehicleType;
    }

    /**
     * The location argument is not read; the address is geocoded from AppConstant.LATITUDE1 and
     * LONGITUDE1, on a thread of its own, and shown on the thread that called this.
     */
    public void onLocationChanged(Location location) {
        // The handler is bound to the calling thread's looper, and the result is posted back to
        // that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = null;
                // Any failure in the lookup is swallowed and leaves found null, and the posted
                // block turns that into "Unknown".
                try {
                    Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                    // At most one address is requested.
                    found = geocoder.getFromLocation(AppConstant.LATITUDE1, AppConstant.LONGITUDE1, 1);
                } catch (Exception mE) {
                }
                // A final copy is needed so that the posted inner class can capture the result.
                final List<Address> addresses = found;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Formats the current time as a 12-hour clock followed by the date,
                            // for example "09:05 PM, Mar 04 2021".
                            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a, MMM dd yyyy", Locale.US);
                            // A failed lookup or an empty result throws here, and any exception in
                            // this block shows "Unknown" instead of an address.
                            String address = addresses.get(0).getAddressLine(0);
                            // Show at most the first 28 characters of the address
                            int stringLength = address.length() < 28 ? address.length() : 28;
                            // A 40-character address is cut to its first 28 characters, and a
                            // 10-character one is kept whole. An empty LAST_SEEN_TIME shows the
                            // current time instead of the stored string.
                            if (AppConstant.LAST_SEEN_TIME.equals("")) {
                                txtLastLocation.setText(address.substring(0, stringLength) + "" + "\n" + sdf.format(new Date()));
                            } else {
                                txtLastLocation.setText(address.substring(0, stringLength) + "" + "\n" + AppConstant.LAST_SEEN_TIME);
                            }
                        } catch (Exception mE) {
                            // The fallback uses a different, 24-hour numeric format than the
                            // address path.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                            if (AppConstant.LAST_SEEN_TIME.equals("")) {
                                txtLastLocation.setText("Unknown" + "" + "\n" + sdf.format(new Date()));
                            } else {
                                txtLastLocation.setText("Unknown" + "" + "\n" + AppConstant.LAST_SEEN_TIME);
                            }
                        }
                    }
                });
            }
        }).start();
    }

}
