/*
 * Drives the first page of a driver sign-up form. It gathers personal details, a four-part vehicle
 * registration, address, city, vehicle type, model, seats and AC options, posts them as one
 * multipart request and, on success, opens SecondstepRegisterFragment. onCreateView runs init,
 * which wires the widgets and starts geocoding, then initializeDriverComponent; onActivityCreated
 * then starts the type and model fetches. Choosing a city refetches vehicle types for it, and
 * choosing a type refetches models; each background task fills a list that its onPostExecute turns
 * into a spinner adapter. Most selections live in static fields, so they outlast this fragment
 * instance and are read by the tasks and the Next handler.
 */
package com.valnovik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.activity.MyActivity;
import com.valnovik.entity.VtypeSettergetter;
import com.valnovik.utils.AppConstant;
import com.valnovik.utils.ConnectionDetector;
import com.valnovik.utils.CustomAdapter;
import com.valnovik.utils.GpsLocationTracker;
import com.valnovik.utils.HttpClients;
import com.valnovik.utils.JSONClassForgetvehiclemodel;
import com.valnovik.utils.JSONFunctionForGetLocation;
import com.valnovik.utils.JSONFunctionForGetvtype;
import com.valnovik.utils.VehiclemodelspinnerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the form widgets as fields assigned in init, plus selection state; the static fields are
 * shared by every instance and keep their last values when the fragment is rebuilt.
 */
public class RegisterDriverFragment extends Fragment {

    String Modeltaxi;
    private Button mNextbtn;
    /**
     * acselected and nonacselected track the toggle state that the AC and non-AC handlers flip.
     * acselect and nonacselect are the 0 or 1 values posted as the ac and nonac parts and tested
     * by Next. The AUTO and TAXI handlers set only the ints.
     */
    private static boolean acselected = false;
    private  static boolean nonacselected =false;
    private static int acselect = 0;
    private static int nonacselect = 0;
    private ProgressDialog dialog;
    EditText mFname,mLname,mMobnum,mEmail,mCompanyname,mVregnum1,mVregnum2,mVregnum3,mVregnum4,mBusinessaddress,mReference,mZip,mBankaccountnum,mIfsccode;
    /**
     * Set to "TAXI" or "AUTO" by the two layout handlers; it decides whether the AC toggles react
     * to clicks and what vehiclegrp is posted.
     */
    private static String vehicletype = "TAXI";
    /**
     * Posted as vehiclegrp for a TAXI when the role is not 3; a type selection sets it to that
     * row's code.
     */
    private static String Vcltype = "BY";
    /**
     * Role id posted as role. It picks Next's branch and vehiclegrp's value, and
     * initializeDriverComponent adapts the layout only when it is "1".
     */
    private static String sRid = "1";
    private static String sModeltaxi;
    /**
     * Vehicle type id and model id, posted as vid and mid and passed to the second step; AUTO sets
     * both to "0".
     */
    private static String Vid="1";
    private static String Mid="1";
    /**
     * Seat capacity as text, used as the only seat choice for a taxi. GetvtypeResponse sets it to
     * the first row's capacity, and a type selection sets it to that row's capacity.
     */
    private static String seating = "4";
    /**
     * caboperator stays null until a type is selected, and GetVmodelAsync sends no request while
     * it is null.
     */
    private static String salutation ,caboperator;
    /**
     * City id sent with the type, model and registration requests; the city handler sets it from
     * the spinner position.
     */
    String sCid = "1";
    RelativeLayout mAutoLayout,mTaxiLayout,mAc,mNonAc;
    LinearLayout mAcnonlayout,vcltypelayout,mModellayout,mVehicletypelayout,mSeatmodellayout,mRegistrationlayout;
    Spinner mSalutation,vtypespinner,mSeat,mCity,mModel;
    String seat;
    String Street="",City="";
    String Country="",Zipcode="";
    String city;
    TextView mDash1txt,mDash2txt,mDash3txt,mTitle,mAddresstitletxt;
    private ConnectionDetector connectionDetector;
    String userid;
    GpsLocationTracker mGpsLocationTracker;
    private ArrayList<String> citytext = new ArrayList<>();
    private ArrayList<VtypeSettergetter> modelarray = new ArrayList<>();
    private ArrayList<VtypeSettergetter> vtypearray = new ArrayList<>();
    private View view;
    /**
     * Formatted address from the latest geocoding reply. Because it is static it survives across
     * instances, so a lookup that yields nothing leaves the earlier address in place.
     */
    private static String sAddress = "";
    public static String address = "";
    /**
     * Server message from the last parsed registration reply, shown in the failure toast.
     */
    String message;
    /**
     * Handles to running tasks. Each task clears its own handle when it finishes or is cancelled,
     * except the geocoding task, which clears it only on cancel.
     */
    GetLocationAsync getLocationAsync;
    GetVtypeAsync vtypeAsync;
    GetVmodelAsync getVmodelAsync;
    HttpClients client;
    RegistrationEventListTask registrationEventListTask;
    /**
     * Stores the section number under "pos", which onResume passes to
     * MyActivity.onSectionAttached.
     */
    public static RegisterDriverFragment newInstance(int sectionNumber) {
        RegisterDriverFragment fragment = new RegisterDriverFragment();
        Bundle args = new Bundle();
        args.putInt("pos", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This needs view to be inflated already, since every lookup goes through it. The geocoding
     * request starts first, from the fix just taken, so the address can arrive while the
     * listeners are set up.
     */
    public void init() {
        mGpsLocationTracker = new GpsLocationTracker(getActivity());
        // The geocoding URL is built when the task is constructed here, from AppConstant.LATITUDE1
        // and LONGITUDE1 as they stand at that moment.
        getLocationAsync = new GetLocationAsync();
        getLocationAsync.execute();
        dialog = new ProgressDialog(getActivity());
        mNextbtn = (Button) view.findViewById(R.id.nextbtn);
        mFname = (EditText)view.findViewById(R.id.Fname);
        mLname = (EditText)view.findViewById(R.id.Lname);
        mMobnum = (EditText)view.findViewById(R.id.mobnum);
        mEmail = (EditText)view.findViewById(R.id.email);
        mCompanyname  = (EditText)view.findViewById(R.id.companyname);
        mVregnum1  = (EditText)view.findViewById(R.id.Vregnum1);
        mVregnum2  = (EditText)view.findViewById(R.id.Vregnum2);
        mVregnum3  = (EditText)view.findViewById(R.id.Vregnum3);
        mVregnum4  = (EditText)view.findViewById(R.id.Vregnum4);
        // The watchers are instance fields created with the fragment object, so they already exist
        // when init attaches them.
        mVregnum1.addTextChangedListener(TextWatcherforVreg1);
        mVregnum2.addTextChangedListener(TextWatcherforVreg2);
        mVregnum3.addTextChangedListener(TextWatcherforVreg3);
        mVregnum4.addTextChangedListener(TextWatcherforVreg4);
        mAutoLayout  = (RelativeLayout)view.findViewById(R.id.AutoLayout);
        mTaxiLayout= (RelativeLayout)view.findViewById(R.id.taxiLayout);
        mAcnonlayout =(LinearLayout)view.findViewById(R.id.acnonlayout);
        vcltypelayout = (LinearLayout)view.findViewById(R.id.vcltypelayout);
        mModellayout =(LinearLayout)view.findViewById(R.id.modellayout);
        mVehicletypelayout = (LinearLayout)view.findViewById(R.id.vehicletypelayout);
        mSeatmodellayout = (LinearLayout)view.findViewById(R.id.seatmodellayout);
        mRegistrationlayout = (LinearLayout)view.findViewById(R.id.registrationlayout);
        mBusinessaddress = (EditText)view.findViewById(R.id.businessaddress);
        mReference = (EditText)view.findViewById(R.id.Reference);
        mZip = (EditText)view.findViewById(R.id.zip);
        mAddresstitletxt = (TextView)view.findViewById(R.id.addresstitletxt);
        mDash1txt = (TextView)view.findViewById(R.id.dash1txt);
        mDash2txt = (TextView)view.findViewById(R.id.dash2txt);
        mDash3txt = (TextView)view.findViewById(R.id.dash3txt);
        mTitle = (TextView)view.findViewById(R.id.title);
        mSalutation = (Spinner)view.findViewById(R.id.salutation);
        vtypespinner = (Spinner)view.findViewById(R.id.vtypespinner);
        mSeat = (Spinner)view.findViewById(R.id.seat) ;
        mCity = (Spinner)view.findViewById(R.id.city);
        mModel = (Spinner)view.findViewById(R.id.model);
        mAc = (RelativeLayout)view.findViewById(R.id.Ac);
        mNonAc = (RelativeLayout)view.findViewById(R.id.nonAc);
        /*********************** set EVENT LISTENER ***********************/

    if(!Street.equals("")||Street==null||city==null||!City.equals("")||Country==null||!Country.equals("")){
            // Prefills the address from the street, city, country and zip fields; GetLocationAsync
            // replaces it later when its lookup yields a non-empty address.
            mBusinessaddress.setText(Street+","+City+","+Country+"-"+Zipcode);
        }
        if (Zipcode==null||!Zipcode.equals("")){
            // Zip is prefilled when a postal code is already known; GetLocationAsync writes it
            // again when it finishes.
            mZip.setText(Zipcode);
        }


        // Selecting a type copies its id, seat count, code and operator id into the statics.
        // Vcltype ends up as the row's code; the label written just before is overwritten. The
        // seat spinner is then limited to that single capacity. The row is read from the
        // spinner's own adapter, since a later city's fetch replaces vtypearray.
        vtypespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Get selected row data to show on screen
                Vcltype = vtypespinner.getSelectedItem().toString();

                VtypeSettergetter row = (VtypeSettergetter) parent.getItemAtPosition(position);
                Vid = row.getVid();
                seating = row.getSeat();
                Vcltype = row.getVcode();
                caboperator = row.getCaboperatorid();
                Log.d("vtype", ""+Vid+"="+seating+"="+row.getVcode()+" -"+row.getCaboperatorid());
                try{
                    ArrayList<String> s = new ArrayList<String>();
                    s.add(seating);

                    ArrayAdapter<String> seatAdapter=  new ArrayAdapter<String>(
                            getActivity(),
                            android.R.layout.simple_list_item_1,
                            s);
                    mSeat.setAdapter(seatAdapter);

                }catch (ArrayIndexOutOfBoundsException e){

                }



                // The model request starts only after the statics above are set, because
                // GetVmodelAsync reads caboperator, sCid and Vid on its worker thread.
                getVmodelAsync = new GetVmodelAsync();
                getVmodelAsync.execute();


            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        try{
            ArrayList<String> s = new ArrayList<String>();
            s.add(seating);

            ArrayAdapter<String> seatAdapter=  new ArrayAdapter<String>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    s);
            // Gives the seat spinner the current capacity before any type has been chosen, so it
            // is never empty; with the starting value that is the single entry 4.
            mSeat.setAdapter(seatAdapter);

        }catch (ArrayIndexOutOfBoundsException e){

        }

        try{
            ArrayList<String> s = new ArrayList<String>();
            // The three salutations are fixed here; the listener below stores the chosen text,
            // which is posted as salutation.
            s.add("Mr");s.add("Mrs");s.add("Miss");

            ArrayAdapter<String> salutationAdapter=  new ArrayAdapter<String>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    s);
            mSalutation.setAdapter(salutationAdapter);

        }catch (ArrayIndexOutOfBoundsException e){

        }







        mSalutation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Get selected row data to show on screen

                salutation = mSalutation.getSelectedItem().toString();
                Log.d("salutation",salutation);


            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });



        mModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Get selected row data to show on screen
                try {

                    Modeltaxi = mModel.getSelectedItem().toString();

                    // Mid and sModeltaxi come from modelarray at the selected position, which
                    // matches the spinner when its adapter was built from the current list. Any
                    // exception, such as a position past the end, leaves both unchanged.
                    Mid = modelarray.get(position).getModelid();
                    sModeltaxi = modelarray.get(position).getModelname();
                    Log.d("Model", sModeltaxi + " " + Mid);


                    mModel.getSelectedItemPosition();
                } catch (Exception e){

                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        mAutoLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // AUTO fixes every vehicle detail here instead of fetching it. The type and model
                // rows hide, the model name and ids become fixed values, the registration parts
                // clear, and the seat spinner holds only 3.
                vehicletype="AUTO";
                 vcltypelayout.setVisibility(View.GONE);
                 sModeltaxi = "Bajaj";
                Vid = "0";
                Mid = "0";
                mVregnum1.setText("");
                mVregnum2.setText("");
                mVregnum3.setText("");
                mVregnum4.setText("");
                // With nonacselect 1 and acselect 0, Next takes its first submit branch for roles
                // 1 and 2. For example, role 1 with AUTO posts ac 0 and nonac 1.
                acselect =0;
                nonacselect=1;
                mAcnonlayout.setVisibility(View.VISIBLE);
                mSeatmodellayout.setVisibility(View.VISIBLE);

                mModellayout.setVisibility(View.GONE);

                ArrayList<String> s = new ArrayList<String>();
                s.add("3");
                ArrayAdapter<String> seatAdapter=  new ArrayAdapter<String>(
                        getActivity(),
                        android.R.layout.simple_list_item_1,
                        s);

                mSeat.setAdapter(seatAdapter);
                mSeat.setClickable(false);
                // The toggles are disabled, and non-AC gets the same color the AUTO layout now
                // has. Their handlers also ignore clicks unless the type is TAXI.
                mAc.setEnabled(false);
                mNonAc.setEnabled(false);
                mAc.setBackgroundResource(R.drawable.refer_header);
                mNonAc.setBackgroundColor(Color.parseColor("#55D4FF"));
                mDash1txt.setVisibility(View.VISIBLE);
                mDash2txt.setVisibility(View.VISIBLE);
                mDash3txt.setVisibility(View.VISIBLE);
                mVregnum1.setVisibility(View.VISIBLE);
                mVregnum2.setVisibility(View.VISIBLE);
                mVregnum3.setVisibility(View.VISIBLE);
                mVregnum4.setVisibility(View.VISIBLE);
                mAutoLayout.setBackgroundColor(Color.parseColor("#55D4FF"));;
                mTaxiLayout.setBackgroundResource(R.drawable.refer_header);

            }
        });
        mTaxiLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                // TAXI restores the type, model and seat rows and clears both ints, so the AC
                // choice must be made again; acselected and nonacselected keep their values.
                vehicletype="TAXI";
                mVregnum1.setText("");
                mVregnum2.setText("");
                mVregnum3.setText("");
                mVregnum4.setText("");

                mAcnonlayout.setVisibility(View.VISIBLE);
                vcltypelayout.setVisibility(View.VISIBLE);
                mModellayout.setVisibility(View.VISIBLE);
                mSeatmodellayout.setVisibility(View.VISIBLE);
                acselect =0;
                nonacselect =0;


                try{
                    ArrayList<String> s = new ArrayList<String>();
                    s.add(seating);

                    ArrayAdapter<String> seatAdapter=  new ArrayAdapter<String>(
                            getActivity(),
                            android.R.layout.simple_list_item_1,
                            s);
                    // The seat list is rebuilt from seating, the capacity of the last type read or
                    // selected, and position 0 below is its only entry.
                    mSeat.setAdapter(seatAdapter);

                }catch (IndexOutOfBoundsException e){
                    ArrayList<String> s = new ArrayList<String>();
                    s.add(seating);

                    ArrayAdapter<String> seatAdapter=  new ArrayAdapter<String>(
                            getActivity(),
                            android.R.layout.simple_list_item_1,
                            s);
                    mSeat.setAdapter(seatAdapter);

                }

                mSeat.setSelection(0);

                mSeat.setClickable(true);
               // AUTO made the spinner unclickable, so both flags are set back here.
               mSeat.setEnabled(true);

                mAc.setBackgroundResource(R.drawable.refer_header);
                mAc.setEnabled(true);
                mNonAc.setEnabled(true);
                mNonAc.setBackgroundResource(R.drawable.refer_header);
                mAutoLayout.setBackgroundResource(R.drawable.refer_header);
                mTaxiLayout.setBackgroundColor(Color.parseColor("#55D4FF"));
                mDash1txt.setVisibility(View.VISIBLE);
                mDash2txt.setVisibility(View.VISIBLE);
                mDash3txt.setVisibility(View.VISIBLE);
                mVregnum1.setVisibility(View.VISIBLE);
                mVregnum2.setVisibility(View.VISIBLE);
                mVregnum3.setVisibility(View.VISIBLE);
                mVregnum4.setVisibility(View.VISIBLE);
            }
        });

        mAc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clicks count only for TAXI. Each tap flips acselected and writes 1 or 0 into
                    // acselect, so two taps in a row return to unselected.
                    if (vehicletype.equals("TAXI")) {
                        if (!acselected) {
                            acselected = true;
                            acselect = 1;
                            Log.d("acselected", "" + acselected+acselect);
                            mAc.setBackgroundColor(Color.parseColor("#55D4FF"));
                            mAc.setEnabled(true);
                        }

                        else if (acselected) {
                            acselected = false;
                            acselect = 0;
                            Log.d("acselected", "" + acselected+acselect);
                            mAc.setBackgroundResource(R.drawable.refer_header);
                            mAc.setEnabled(true);
                            acselected = false;
                        }
                    }
                }catch (NullPointerException e){
                    vehicletype = "TAXI";
                }

            }
        });

        mNonAc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Mirrors the AC handler for non-AC. Only TAXI reacts, and each tap flips
                    // nonacselected and sets nonacselect to 1 or 0 with the matching background.
                    if (vehicletype.equals("TAXI")) {

                        if (!nonacselected) {
                            nonacselect=1;
                            nonacselected =true;
                            Log.d("nonacselected", "" + nonacselected+nonacselect);
                            mNonAc.setBackgroundColor(Color.parseColor("#55D4FF"));
                            mNonAc.setEnabled(true);
                        } else if (nonacselected) {
                            nonacselected = false;
                            nonacselect=0;
                            Log.d("nonacselected", "" + nonacselected+nonacselect);
                            mNonAc.setBackgroundResource(R.drawable.refer_header);
                            mNonAc.setEnabled(true);
                        }

                    }
                }catch (NullPointerException e){
                    vehicletype = "TAXI";
                }
            }
        });

        mSeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Get selected row data to show on screen

                seat = mSeat.getSelectedItem().toString();

                Log.d("seat",seat);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });


             // The list is rebuilt on each init, so it always holds these 11 names in this order.
             citytext = new ArrayList<String>();
        citytext.add("Mumbai");
        citytext.add("Delhi");
        citytext.add("Kolkata");
        citytext.add("Pune");
        citytext.add("Bangalore");
        citytext.add("GOA");
        citytext.add("Hyderabad");
        citytext.add("Chennai");
        citytext.add("Ahmedabad");
        citytext.add("Jaipur");
        citytext.add("Chandigarh");


        // Positions map to city ids, so Pune, fourth in the list, gives sCid "4".
        ArrayAdapter<String> locationtextadapter = new  ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, citytext);

        mCity.setAdapter(locationtextadapter);



        mCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    citytext.get(position).toString();

                    // City ids are 1-based positions in the list above
                    int citypos = mCity.getSelectedItemPosition() + 1;
                    sCid = "" + citypos;
                    Log.d("city", "city" + citypos);
                    // Every city change starts a new type fetch for the new sCid; the old task
                    // handle is overwritten, not cancelled.
                    vtypeAsync = new GetVtypeAsync();
                    vtypeAsync.execute();
                }catch (Exception e){

                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });






        mNextbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked only in the submit branches below, after the form has
                // passed validation.
                connectionDetector = new ConnectionDetector(getActivity());
                // The inner chain runs when the first name, the address or a registration part is
                // empty or the mobile number is not exactly 10 characters. It shows a single
                // message for the first check that fails.
                if (mFname.getText().length() == 0 || mMobnum.getText().length() != 10 || mBusinessaddress.getText().toString().trim().length() == 0
                        || mVregnum1.getText().toString().trim().length() == 0 || mVregnum2.getText().toString().trim().length() == 0
                        || mVregnum3.getText().toString().trim().length() == 0 || mVregnum4.getText().toString().trim().length() == 0) {
                    if (mFname.getText().length() == 0 || mFname.getText().toString().trim().equals("")) {
                        Toast.makeText(getActivity(), "Please fill first name.", Toast.LENGTH_LONG).show();
                    } else if (mMobnum.getText().length() == 0 || mMobnum.getText().toString().trim().equals("") || mMobnum.getText().length() != 10) {
                        Toast.makeText(getActivity(), "Please fill 10 digit mobile number.", Toast.LENGTH_LONG).show();
                    }else if (mBusinessaddress.getText().length() == 0 || mBusinessaddress.getText().toString().trim().equals("")) {
                        Toast.makeText(getActivity(), "Please fill Address.", Toast.LENGTH_LONG).show();
                    } else if (mVregnum1.getText().length() == 0 || mVregnum1.getText().toString().trim().equals("")) {
                        Toast.makeText(getActivity(), "Please fill vehicle registration first field.", Toast.LENGTH_LONG).show();
                    } else if (mVregnum2.getText().length() == 0 || mVregnum2.getText().toString().trim().equals("")) {
                        Toast.makeText(getActivity(), "Please fill vehicle registration second field.", Toast.LENGTH_LONG).show();
                    } else if ((mVregnum3.getText().length() == 0 || mVregnum3.getText().toString().trim().equals(""))) {
                        Toast.makeText(getActivity(), "Please fill vehicle registration third field.", Toast.LENGTH_LONG).show();
                    }else if ((mVregnum4.getText().length() == 0 || mVregnum4.getText().toString().trim().equals(""))){
                        Toast.makeText(getActivity(), "Please fill vehicle registration fourth field.", Toast.LENGTH_LONG).show();
                    } else if (vehicletype.equals("Feet") && (mVregnum1.getText().toString().trim().length() != 0 && mVregnum2.getText().toString().trim().length() != 0 && mVregnum3.getText().toString().trim().length() != 0 && mVregnum4.getText().toString().trim().length() != 0)) {
                        mVregnum1.setText(" ");mVregnum2.setText(" ");mVregnum3.setText(" ");mVregnum4.setText(" ");
                    }
                    else if ((vehicletype.equals("AUTO") || vehicletype.equals("TAXI")) && mVregnum1.getText().toString().trim().length() != 0 || mVregnum2.getText().toString().trim().length() != 0 || mVregnum3.getText().toString().trim().length() != 0 || mVregnum4.getText().toString().trim().length() != 0) {
                        Toast.makeText(getActivity(), "Please fill vehicle registration all field field.", Toast.LENGTH_LONG).show();
                    }

                } else if ((sRid.equals("1") || sRid.equals("2")) && (acselect == 1 || nonacselect ==1)) {
                    if (connectionDetector.isConnectingToInternet()) {
                        registrationEventListTask = new RegistrationEventListTask();
                        registrationEventListTask.execute();
                    } else {
                        Toast.makeText(getActivity(), "There is no internet connection.", Toast.LENGTH_SHORT).show();
                    }
                } else if (sRid.equals("2") && vehicletype.equals("TAXI") && (acselect == 0 && nonacselect ==0)) {
                    Toast.makeText(getActivity(), "Please Choose atleast AC or Non-Ac field.", Toast.LENGTH_LONG).show();
                } else if ((sRid.equals("1") || sRid.equals("3")) && (vehicletype.equals("TAXI") && (acselect == 0 && nonacselect ==0))) {
                    if (connectionDetector.isConnectingToInternet()) {
                        // The model is overwritten before the task starts, because the task reads
                        // sModeltaxi when it builds the form.
                        sModeltaxi="None";

                        registrationEventListTask = new RegistrationEventListTask();
                        registrationEventListTask.execute();
                    } else {
                        Toast.makeText(getActivity(), "There is no internet connection.", Toast.LENGTH_SHORT).show();
                    }

                } else if ((vehicletype.equals("Feet") || vehicletype.equals("Bike")) && (acselect == 0 && nonacselect ==0 )) {
                    if (connectionDetector.isConnectingToInternet()) {
                        registrationEventListTask = new RegistrationEventListTask();
                        registrationEventListTask.execute();
                    } else {
                        Toast.makeText(getActivity(), "There is no internet connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    // Each watcher moves focus on once its registration part is full
    private TextWatcher TextWatcherforVreg1 = new TextWatcher() {

        @Override
        public void afterTextChanged(  Editable s  ) {

        }

        @Override
        public void beforeTextChanged(  CharSequence s, int start, int count, int after  ) {

        }

        @Override
        public void onTextChanged(  CharSequence s, int start,      int before, int count  ) {
            // Parts one and two are full at two trimmed characters, so typing "AB" into the first
            // moves the cursor to the second. setText("") from the type handlers gives length 0
            // and moves nothing.
            if ( mVregnum1.getText().toString().trim().length() == 2 ) {
                mVregnum2.requestFocus();
            }
        }
    };
    private TextWatcher TextWatcherforVreg2 = new TextWatcher() {

        @Override
        public void afterTextChanged(  Editable s  ) {

        }

        @Override
        public void beforeTextChanged(  CharSequence s, int start, int count, int after  ) {

        }

        @Override
        public void onTextChanged(  CharSequence s, int start,      int before, int count  ) {
            if ( mVregnum2.getText().toString().trim().length() == 2 ) {
                mVregnum3.requestFocus();
            }
        }
    };
    private TextWatcher TextWatcherforVreg3 = new TextWatcher() {

        @Override
        public void afterTextChanged(  Editable s  ) {

        }

        @Override
        public void beforeTextChanged(  CharSequence s, int start, int count, int after  ) {

        }

        @Override
        public void onTextChanged(  CharSequence s, int start,      int before, int count  ) {
            // Unlike the other parts, the third counts its raw length, so three characters
            // including spaces also move focus.
            if ( mVregnum3.getText().toString().length() == 3 ) {
                mVregnum4.requestFocus();
            }
        }
    };
    private TextWatcher TextWatcherforVreg4 = new TextWatcher() {

        @Override
        public void afterTextChanged(  Editable s  ) {

        }

        @Override
        public void beforeTextChanged(  CharSequence s, int start, int count, int after  ) {

        }

        @Override
        public void onTextChanged(  CharSequence s, int start,      int before, int count  ) {
            // The last part hands focus to the Next button once it reaches four trimmed
            // characters.
            if ( mVregnum4.getText().toString().trim().length() == 4 ) {
                mNextbtn.requestFocus();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A stored view is reused and detached from its old parent. Otherwise the layout is
        // inflated, and init must run before initializeDriverComponent, which uses the widgets
        // init assigns. onResume, onPause and onDestroy all null view, so reuse happens only when
        // onCreateView runs again before any of them.
        if (view == null){
            view = inflater.inflate(R.layout.refer_driver, container, false);
            init();
            initializeDriverComponent();
        } else {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fetches start once the activity exists. The model fetch sends nothing while
        // caboperator is null, as on a first visit, but reuses the static operator, city and type
        // from an earlier visit.
        vtypeAsync = new GetVtypeAsync();
        vtypeAsync.execute();
        getVmodelAsync = new GetVmodelAsync();
        getVmodelAsync.execute();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fetches the vehicle types for sCid. Any exception leaves s as "", and a reply without
     * Response.success leaves it null, so neither branch below runs and the spinner keeps its old
     * adapter. The "F" result is also ignored.
     */
    public class GetVtypeAsync extends AsyncTask<Context, Void, Void> {
        String s = "";
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            try {
                JSONFunctionForGetvtype jsonFunctionForGetvtype = new JSONFunctionForGetvtype();
                // sCid is read here on the worker thread, so the request uses the city selected
                // when the task runs.
                response = jsonFunctionForGetvtype.Post(sCid);
                Log.d("Response vehicle type ", response);
                // GetvtypeResponse replaces vtypearray and seating as side effects; its return
                // value is only the success code.
                s = GetvtypeResponse(response);
                Log.d("Response vehicle type ", s);
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            vtypeAsync = null;
            if ("F".equals(s)) {

            } else if ("S".equals(s)) {
                // An empty list keeps the old adapter even when the reply says "S".
                if (vtypearray != null && vtypearray.size() != 0) {
                    try {
                        CustomAdapter adapter = new CustomAdapter(getActivity(), vtypearray, android.R.layout.simple_dropdown_item_1line);
                        vtypespinner.setAdapter(adapter);
                    } catch (NullPointerException e) {

                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            vtypeAsync = null;
        }
    }
    /**
     * Fetches the models for the chosen operator, city and type. If any of them is null, no
     * request is made and s stays "", so onPostExecute leaves the model spinner as it was. The
     * same holds for "F", a null success or an empty list. Only "S" with rows installs a new
     * adapter over modelarray.
     */
    public class GetVmodelAsync extends AsyncTask<Context, Void, Void> {
        String s = "";
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            try {
                if(caboperator!=null && sCid!=null && Vid!=null){
                JSONClassForgetvehiclemodel jsonClassForgetvehiclemodel = new JSONClassForgetvehiclemodel();
                response = jsonClassForgetvehiclemodel.Post(caboperator,sCid,Vid);
                Log.d("Response vehicle model ", response);
                // GetvmodelResponse replaces modelarray, which the model listener indexes by
                // position.
                s = GetvmodelResponse(response);
                Log.d("Response vehicle type ", s);
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            getVmodelAsync = null;
            if ("F".equals(s)) {

            } else if ("S".equals(s)) {
                if (modelarray != null && modelarray.size() != 0) {
                    try {
                        VehiclemodelspinnerAdapter adapter = new VehiclemodelspinnerAdapter(getActivity(), modelarray, android.R.layout.simple_dropdown_item_1line);
                        mModel.setAdapter(adapter);
                    } catch (NullPointerException e) {

                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            getVmodelAsync = null;
        }
    }


    public class GetLocationAsync extends AsyncTask<Context, Void, Void> {
        /**
         * The URL is fixed when the task object is built, so coordinates that change afterwards
         * are not used by this request.
         */
        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + AppConstant.LATITUDE1 + "," + AppConstant.LONGITUDE1 + "+&sensor=false";

        String s = "";
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            try {
                JSONFunctionForGetLocation jsonFunctionForGetLocation = new JSONFunctionForGetLocation();
                response = jsonFunctionForGetLocation.Post(url);
                Log.d("Response Location ", response);
                // The parser's return value is dropped. Its results arrive through sAddress and
                // Zipcode, and s stays "" throughout.
                GetLocationResponse(response);
                Log.d("Location message ", s);
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

                // The address field changes only for a non-empty sAddress, but the zip field is
                // always written, even with "" when the reply had no postal code and none was
                // found before.
                if (sAddress == null || sAddress.equals("")) {
                } else if (!sAddress.isEmpty() && sAddress != null) {
                    mBusinessaddress.setText(sAddress);
                }
                mZip.setText(Zipcode);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            getLocationAsync = null;
        }
    }

    /**
     * Reads the first geocoding result only. Its formatted_address goes into the static sAddress,
     * and its postal code, if any, into Zipcode. It always returns null, since message here is a
     * local that is never reassigned. An empty results array changes nothing, and a reply without
     * results prints the JSONException and also changes nothing.
     */
    private String GetLocationResponse(String response) {
        String message = null;
        try {
            JSONObject jsonResponse = (JSONObject) new JSONTokener(response).nextValue();
            JSONArray jsonArray = jsonResponse.getJSONArray("results");

            if (jsonArray.length() != 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                sAddress = jsonObject.getString("formatted_address");
                Log.d("sAddress",sAddress);

                if (!sAddress.isEmpty() && sAddress != null) {
                    if (sAddress.equals("")) {

                    }
                }


                JSONArray jsonArrayData = jsonObject.getJSONArray("address_components");
                for(int l =0;l<jsonArrayData.length();l++)
                {
                    // The postal code is read from the component whose types hold postal_code
                    JSONObject objJsondata = jsonArrayData.getJSONObject(l);
                    try {
                        // The type list is matched as text including quotes, so ["postal_code"]
                        // matches while ["postal_code_suffix"] does not. A component without types
                        // gives null here, and the resulting NullPointerException skips it. A
                        // later match overwrites an earlier one.
                        if (objJsondata.optJSONArray("types").toString().contains("\"postal_code\"")) {
                            Zipcode = objJsondata.getString("long_name");
                        }
                        Log.d("Zipcode",Zipcode);
                        if (!Zipcode.isEmpty() && Zipcode != null) {
                            if (Zipcode.equals("")) {

                            }
                        }
                    }catch (NullPointerException e){
                    }


                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Posts the registration as one multipart form and parses the reply into s. The progress
     * dialog covers the screen from onPreExecute until onPostExecute or onCancelled. onPause
     * cancels the task, so onPostExecute is skipped and it never navigates.
     */
    private class RegistrationEventListTask extends AsyncTask<Context, Void, Void> {
        String s = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Loading....please wait ");
            // setCancelable(false) keeps the back key from closing the dialog while the post runs.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Context... params) {

            try {
                try {
                    client = new HttpClients(REGISTRATION_URL);
                    client.connectForMultipart();
                    try {
                        // Each part has its own try, so an exception while adding one part is
                        // swallowed and the remaining parts are still added.
                        client.addFormPart("role", sRid);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("cityid", sCid);
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    try {
                        client.addFormPart("fname", mFname.getText().toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("lname", mLname.getText().toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("email", mEmail.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("vid", Vid);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("mid", Mid);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("sCompanyName", mCompanyname.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("salutation", salutation);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("mobnum", mMobnum.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        // The four parts are trimmed and joined with hyphens; for example "AB",
                        // "12", "CD" and "3456" become "AB-12-CD-3456".
                        client.addFormPart("vregnum", mVregnum1.getText().toString().trim() + "-" + mVregnum2.getText().toString().trim() + "-" + mVregnum3.getText().toString().trim() + "-" + mVregnum4.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        // vehiclegrp is the selected type code for a TAXI outside role 3, and
                        // "None" for role 3, which also overwrites the static Vcltype. In every
                        // other case it is vehicletype itself, such as "AUTO".
                        if (vehicletype.equals("TAXI") && !sRid.equals("3")) {
                            client.addFormPart("vehiclegrp", Vcltype);
                        } else if(sRid.equals("3")){

                            Vcltype = "None";
                            client.addFormPart("vehiclegrp", Vcltype);
                        }
                        else {
                            client.addFormPart("vehiclegrp", vehicletype);
                        }

                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        // The ints are sent as text, so these parts hold "0" or "1".
                        client.addFormPart("ac", ""+acselect);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("nonac", ""+nonacselect);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("seat", seat);
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    try {
                        Log.d("model",sModeltaxi);
                        client.addFormPart("model", sModeltaxi);
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    // The same login id, or "" if none is stored, is sent as both salesmanuid and
                    // createduid.
                    SharedPreferences pref = getActivity().getSharedPreferences("loginid", Context.MODE_PRIVATE);
                    Log.d("loginid",pref.getString("loginid", "").toString().trim());
                    try {
                        client.addFormPart("salesmanuid", pref.getString("loginid", "").toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("createduid", pref.getString("loginid", "").toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {

                        client.addFormPart("businessaddress", mBusinessaddress.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {

                        client.addFormPart("businesspincode", mZip.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        // The location is sent as "latitude,longitude" from the AppConstant
                        // values, not from the address fields.
                        client.addFormPart("businesslatlong", AppConstant.LATITUDE1+","+AppConstant.LONGITUDE1);
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    // The submit part is added outside any try, so a failure here skips the send.
                    // The outer catch then leaves s as "", which leads to the failure toast.
                    client.addFormPart("submit", "Registration");
                    client.finishMultipart();
                    String data = client.getResponse();

                    Log.d("All RESPONCE", data);
                    // RegistrationsaveData also stores the returned user details in preferences
                    // before returning the success code.
                    s = RegistrationsaveData(data);
                    Log.d(" RESPONCE", s);

                } catch (Throwable e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                System.out.print(e.getMessage());

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.cancel();
            registrationEventListTask = null;
            // Only "S" moves on. It passes role, type id, model id, mobile number and operator id
            // to the second step, replacing this fragment in R.id.content.
            if (s.equals("S")) {
                Bundle bundle = new Bundle();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment secondstepRegisterFragment= new SecondstepRegisterFragment();
                bundle.putString("role",sRid);
                bundle.putString("vid",Vid);
                bundle.putString("mid",Mid);
                bundle.putString("mobno",mMobnum.getText().toString().trim());
                bundle.putString("caboperator",caboperator);
                secondstepRegisterFragment.setArguments(bundle);
                //replacing the details fragment
                ft.replace(R.id.content, secondstepRegisterFragment);
                ft.commit();

            } else {
                // Any result other than "S", including "" after a failure, shows message, which
                // holds whatever the last parsed reply set.
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dialog.cancel();
            registrationEventListTask = null;

        }
    }
    /**
     * Endpoint for the multipart registration post built in RegistrationEventListTask.
     */
    public static final String REGISTRATION_URL="https://crm.driverapp.example/Admin/Android/payfare/registration.php";



    /**
     * Parses the registration reply and saves the user's id and names. Text before the first "{"
     * and after the last "}" is cut away, so "<br>{...}\n" parses as "{...}". A reply with no "{"
     * makes substring throw an IndexOutOfBoundsException; it is not caught here, reaches the
     * task's catch and leaves s as "". Fields are read in order, so a reply with success but no
     * userid still returns its success while nothing is saved.
     */
    private String RegistrationsaveData(String response) {
        String success = "";
        try {
            int endidx = response.lastIndexOf("}");
            int stridx = response.indexOf("{");
            String fjson = response.substring(stridx, endidx + 1);
            JSONObject jsonObject = new JSONObject(fjson);
            // Unlike the type and model replies, Response is an array here, and only its first
            // object is read.
            JSONArray jsonArray1 = jsonObject.getJSONArray("Response");
            JSONObject objJson1 = jsonArray1.getJSONObject(0);
             success = objJson1.getString("success");
            message = objJson1.getString("message");
            userid = objJson1.getString("userid");
            String fname = objJson1.getString("fname");
            String lname = objJson1.getString("lname");


            SharedPreferences pref = getActivity().getSharedPreferences("userid", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Written to the "userid" preferences file under the keys uid, fname and lanem; commit
            // writes synchronously on this worker thread.
            editor.putString("uid", userid);
            editor.putString("fname",fname);
            editor.putString("lanem",lname);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();

        }

        return success;

    }

    /**
     * Builds vtypearray from Response.data and returns Response.success. The list is replaced
     * before parsing, so a failure leaves it empty or partial. A missing key makes getString throw
     * JSONException, which the per-field NullPointerException catches do not take. The loop then
     * ends with the rows parsed so far, and the success value already read is still returned.
     */
    private String GetvtypeResponse(String response) {
        String success = null;
        vtypearray = new ArrayList<VtypeSettergetter>();
        try {
            JSONObject jsonResponse = (JSONObject) new JSONTokener(response).nextValue();

            JSONArray jsonArraydata;
            // The expected shape is an object whose Response member is itself an object holding
            // success and a data array; if Response is missing, the JSONException leaves success
            // null.
            JSONObject jsonresponse = jsonResponse.getJSONObject("Response");

            success = jsonresponse.getString("success");
            jsonArraydata = jsonresponse.getJSONArray("data");
            for (int i = 0; i < jsonArraydata.length(); i++) {
                VtypeSettergetter vtype = new VtypeSettergetter();


                JSONObject objJsondata = jsonArraydata.getJSONObject(i);
                JSONObject firstRowData = jsonArraydata.getJSONObject(0);

                try {
                    String ivehicletypeid = objJsondata.getString("ivehicletypeid");
                    vtype.setVid(ivehicletypeid);
                    Log.d("service ivehicletypeid", ivehicletypeid);
                } catch (NullPointerException e) {
                }
                try {
                    String svehicletypecode = objJsondata.getString("svehicletypecode");
                    vtype.setVcode(svehicletypecode);
                    Log.d("svehicletypecode", svehicletypecode);
                } catch (NullPointerException e) {
                }

                try {
                    String icaboperatorid = objJsondata.getString("icaboperatorid");
                    vtype.setCaboperatorid(icaboperatorid);
                    Log.d("icaboperatorid", icaboperatorid);
                } catch (NullPointerException e) {
                }

                try {
                    // seating is set from the first row on every pass. With capacities 4 and 7 it
                    // ends as "4", while each row keeps its own value.
                    seating = firstRowData.getString("iSeatingCapacity");
                    String iSeatingCapacity = objJsondata.getString("iSeatingCapacity");
                    vtype.setSeat(iSeatingCapacity);
                    Log.d("iSeatingCapacity", iSeatingCapacity);
                } catch (NullPointerException e) {
                }


                vtypearray.add(vtype);


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }
    /**
     * Builds modelarray from Response.data, taking ModelCode as the name and Modelid as the id,
     * and returns Response.success. As in the type parser, the list is replaced first, and a
     * missing key ends the loop with the rows parsed so far.
     */
    private String GetvmodelResponse(String response) {
        String success = null;
        modelarray = new ArrayList<VtypeSettergetter>();
        try {
            JSONObject jsonResponse = (JSONObject) new JSONTokener(response).nextValue();

            JSONArray jsonArraydata;
            JSONObject jsonresponse = jsonResponse.getJSONObject("Response");

            success = jsonresponse.getString("success");
            jsonArraydata = jsonresponse.getJSONArray("data");
            for (int i = 0; i < jsonArraydata.length(); i++) {

                VtypeSettergetter vtype = new VtypeSettergetter();


                JSONObject objJsondata = jsonArraydata.getJSONObject(i);
                try {
                    String ModelCode = objJsondata.getString("ModelCode");
                    vtype.setModelname(ModelCode);
                    Log.d("ModelCode", ModelCode);
                } catch (NullPointerException e) {
                }
                try {
                    String Modelid = objJsondata.getString("Modelid");
                    vtype.setModelid(Modelid);
                    Log.d("Modelid", Modelid);
                } catch (NullPointerException e) {
                }


                modelarray.add(vtype);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The section number is reported only when arguments exist and the host is MyActivity.
        if (getArguments() != null && getActivity() instanceof MyActivity) {
            ((MyActivity) getActivity()).onSectionAttached(getArguments().getInt("pos"));
        }
            // Dropping view makes the next onCreateView inflate and run init again rather than
            // reuse this layout.
            view = null;

    }

    @Override
    public void onPause() {
        // A registration in flight is cancelled with interruption, so its onCancelled runs instead
        // of the navigation in onPostExecute. The dialog is also closed here in case it is still
        // showing.
        if (registrationEventListTask != null) {
            registrationEventListTask.cancel(true);
            registrationEventListTask = null;
        }

        if (dialog != null && dialog.isShowing()){
            dialog.cancel();
        }
       view = null;
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        view = null;
    }

    /**
     * Adapts the form for role "1" only. The registration parts are cleared; the AC, vehicle type
     * and seat rows, the dashes and the four registration parts are shown; and the address is
     * titled "Stand Address". Other roles keep the inflated layout, and any exception is
     * swallowed.
     */
    public void initializeDriverComponent() {

        try {
            if (sRid.equals("1")) {
                if (mVregnum1 != null) {
                    mVregnum1.setText("");
                }
                if (mVregnum2 != null) {
                    mVregnum2.setText("");
                }
                if (mVregnum3 != null) {
                    mVregnum3.setText("");
                }
                if (mVregnum4 != null) {
                    mVregnum4.setText("");
                }

                mAcnonlayout.setVisibility(View.VISIBLE);
                vcltypelayout.setVisibility(View.VISIBLE);

                mDash1txt.setVisibility(View.VISIBLE);
                mDash2txt.setVisibility(View.VISIBLE);
                mDash3txt.setVisibility(View.VISIBLE);
                mVregnum1.setVisibility(View.VISIBLE);
                mVregnum2.setVisibility(View.VISIBLE);
                mVregnum3.setVisibility(View.VISIBLE);
                mVregnum4.setVisibility(View.VISIBLE);
                mVehicletypelayout.setVisibility(View.VISIBLE);
                mSeatmodellayout.setVisibility(View.VISIBLE);

mAddresstitletxt.setText("Stand Address");
            }  }
            catch(Exception e) {
            }
}

}
