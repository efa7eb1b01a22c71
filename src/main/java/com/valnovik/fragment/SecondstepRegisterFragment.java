/*
 * Runs the second step of a registration form: it shows role-specific sections, takes up to four
 * photos with the camera app, and posts everything to a server as one multipart form. onCreateView
 * copies the arguments into static fields and calls init, which needs Role set because it calls
 * Role.equals. init finds the views, wires the listeners, and starts a background reverse-geocode
 * whose result feeds the address part. Spinner listeners turn each choice into a static code, and
 * captureImageN stores a target URI that onActivityResult turns into a file path and a preview.
 * The register button starts RegistrationEventListTask, which re-reads those paths, builds the
 * request, and opens RechargeFragment when the reply's success code is "S".
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.utils.AppConstant;
import com.valnovik.utils.ConnectionDetector;
import com.valnovik.utils.GpsLocationTracker;
import com.valnovik.utils.HttpClients;
import com.valnovik.utils.ImageOrientation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class SecondstepRegisterFragment extends Fragment {

    /**
     * Root view is inflated once and reused by later onCreateView calls until onDestroy clears it,
     * so init and argument reading happen once per instance.
     */
    View view;

    private static final int USER_IMAGE = 1;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Each photo
     * slot uses a distinct value from 1 to 4.
     */
    private static final int CAMERA_REQUEST = 1;
    private static final int CAMERA_REQUESTFOR_Numberplate = 2;
    private static final int CAMERA_REQUESTFOR_Vehicle = 3;
    private static final int CAMERA_REQUESTFOR_LICENSE = 4;
    /**
     * Absolute paths of the photos taken, one per slot, empty until the camera returns RESULT_OK.
     * The upload task decodes from these paths, so an empty path means that image part is left
     * out.
     */
    private String pathToOurFile = "";
    private String filepathofnumberplate = "";
    private String filepathofVehicle = "";
    private String filepathofLicense = "";
    TextView mTitle, mNumberplacetxt, mVehicletxt, mDltext;
    EditText mBankaccountnum, mIfsccode, mReference, mIdeanumber, mBusinessaddress, mRemarks, mZip;
    Button mCaptureimagebtn, mCaptureimageofnumberplatebtn, mCaptureimageofvehiclebtn, mCaptureimageoflicensebtn, mRegisterbtn;
    private Uri capturepicUri, captureNumberplateUri, capturepicVehicleUri, capturepicLicenseUri;
    private static final String IMAGE_DIRECTORY_NAME = "Camera";
    /**
     * Static, so values read from the fragment arguments are shared by every instance and outlive
     * this one until arguments are read again.
     */
    private static String Role, mobno, vid, mid, caboperator;
    RelativeLayout mNonAc, mAc, mTaxiLayout, mAutoLayout;
    ImageView mUserimage, mNumberplateImage, mVehicleImage, mLicenseImage;
    private String asdriverselect;
    private String vehicleradioselect;
    private String seat;
    Spinner mSubscriptiontype, mHourspinner, mMinutepinner, mHourspinner1, mMinutepinner1, mWeekoffspinner, nightspinner, carrierspinner;
    /**
     * Codes sent to the server, written only by the spinner listeners and the Role branch.
     * nightdriver and carrier start as "1". The rest stay null until their listener runs, and then
     * concatenate as the text "null".
     */
    private static String subscriptiontype, fromtimeHH, fromtimeMM, totimeHH, totimeMM, weekoff, nightdriver = "1", vehicletype, carrier = "1";
    private static boolean acselected = false, nonacselected = false;
    LinearLayout mServicetypelayout, mDevicemobilenumberlayout, mTotimelayout, mFromtimelayout, mWeekofflayout, nightlayout, carrierlayout;
    private static String imageFinalpath = "";

    private static String address = "";

    //GPS
    GpsLocationTracker mGpsLocationTracker;
    ConnectionDetector connectionDetector;
    /**
     * Endpoint that receives the multipart registration form built in RegistrationEventListTask.
     */
    public static final String ACCOUNT_AND_IMAGE_SUBMISSION_URL = "https://crm.example/Admin/Android/payfare/accountandimage_submission.php";
    RegistrationEventListTask registrationEventListTask;
    HttpClients client;
    /**
     * cabid and iCityid are filled from the server reply and passed on to RechargeFragment.
     */
    private String sCid, cabid, iCityid, userid;
    /**
     * Mobile number from the server reply, forwarded to RechargeFragment on success.
     */
    private static String Mobilenum;
    Geocoder geocoder;
    List<Address> addresses;
    /**
     * Address parts from the latest geocoder result. They start empty and are joined into the
     * createdaddress form part.
     */
    private String Street = "";
    private String City = "";
    private String Country = "";
    private String Zipcode = "";


    private ArrayList<String> citytext = new ArrayList<String>();
    private ArrayList<String> modelarray = new ArrayList<String>();


    /**
     * Binds the form views, starts an address lookup, and adapts the sections and labels to Role.
     * It then attaches the capture, spinner and register listeners. It must run after view is
     * inflated and Role is assigned.
     */
    public void init() {

        mServicetypelayout = (LinearLayout) view.findViewById(R.id.servicetypelayout);
        mDevicemobilenumberlayout = (LinearLayout) view.findViewById(R.id.devicemobilenumberlayout);
        mTotimelayout = (LinearLayout) view.findViewById(R.id.totimelayout);
        mFromtimelayout = (LinearLayout) view.findViewById(R.id.fromtimelayout);
        mWeekofflayout = (LinearLayout) view.findViewById(R.id.weekofflayout);
        carrierlayout = (LinearLayout) view.findViewById(R.id.carrierlayout);
        nightlayout = (LinearLayout) view.findViewById(R.id.nightlayout);


        //GPS
        mGpsLocationTracker = new GpsLocationTracker(getActivity());
        connectionDetector = new ConnectionDetector(getActivity());
        // check for Internet status
        if (connectionDetector.isConnectingToInternet()) {
            geocoder = new Geocoder(getActivity(), Locale.getDefault());
            // Handler bound to the thread running init, the UI thread here, so the posted Runnable
            // may touch views and show toasts.
            final Handler handler = new Handler();
            // getFromLocation can block on the network, so it runs on a plain thread instead of
            // the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Asks, on this thread, for one address at the fixed coordinates
                        // AppConstant.LATITUDE1/LONGITUDE1; the UI thread takes it apart. An empty
                        // result makes get(0) throw, which is caught, and Street, City, Country
                        // and Zipcode keep their previous values ("" on first use).
                        final List<Address> found = geocoder.getFromLocation(AppConstant.LATITUDE1, AppConstant.LONGITUDE1, 1);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The result can arrive after the fragment has left its activity.
                                // Returning early avoids a Toast without a Context and stale
                                // writes.
                                if (getActivity() == null) {
                                    return;
                                }
                                addresses = found;
                                try {


                                    /********** Get Full address from Latitude and Longitude ********/
                                    Street = addresses.get(0).getAddressLine(0);
                                    Log.d("Street", " " + Street);
                                    City = addresses.get(0).getLocality();
                                    Log.d("City", " " + City);
                                    Country = addresses.get(0).getCountryName();
                                    Log.d("Country", " " + Country);
                                    Zipcode = addresses.get(0).getPostalCode();
                                    Log.d("Zipcode", " " + Zipcode);

                                } catch (IndexOutOfBoundsException e) {
                                    // Reached when the geocoder returns an empty list. Street,
                                    // City, Country and Zipcode then keep their earlier values.
                                    Toast.makeText(getActivity(), "There is no internet connection", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (IOException e) {
                        // A geocoder I/O failure is only logged. No toast appears and the address
                        // fields are unchanged.
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            Toast.makeText(getActivity(), "There is no internet connection.", Toast.LENGTH_SHORT).show();
        }


        mCaptureimagebtn = (Button) view.findViewById(R.id.captureprofileimage);
        mCaptureimageofnumberplatebtn = (Button) view.findViewById(R.id.captureimageofnumber);
        mCaptureimageofvehiclebtn = (Button) view.findViewById(R.id.captureimageofvehicle);
        mCaptureimageoflicensebtn = (Button) view.findViewById(R.id.capturelicense);
        mRegisterbtn = (Button) view.findViewById(R.id.registerbtn);

        mBankaccountnum = (EditText) view.findViewById(R.id.bankaccountnum);
        mIfsccode = (EditText) view.findViewById(R.id.Ifsccode);
        mBusinessaddress = (EditText) view.findViewById(R.id.businessaddress);
        mReference = (EditText) view.findViewById(R.id.Reference);
        mIdeanumber = (EditText) view.findViewById(R.id.ideanumber);
        mRemarks = (EditText) view.findViewById(R.id.remarks);

        mTitle = (TextView) view.findViewById(R.id.title);
        mNumberplacetxt = (TextView) view.findViewById(R.id.numberplacetxt);
        mVehicletxt = (TextView) view.findViewById(R.id.Vehicletxt);
        mDltext = (TextView) view.findViewById(R.id.dltext);


        // Role "3" hides service type, device number, night-driver and carrier sections, and shows
        // the time and week-off pickers. Both night and carrier are forced to "0" here. The three
        // photo labels are renamed for shop documents.
        if (Role.equals("3")) {

            mServicetypelayout.setVisibility(View.GONE);
            carrierlayout.setVisibility(View.VISIBLE);
            nightlayout.setVisibility(View.VISIBLE);
            carrierlayout.setVisibility(View.GONE);
            nightlayout.setVisibility(View.GONE);
            nightdriver = "0";
            carrier = "0";
            mDevicemobilenumberlayout.setVisibility(View.GONE);
            mTotimelayout.setVisibility(View.VISIBLE);
            mFromtimelayout.setVisibility(View.VISIBLE);
            mWeekofflayout.setVisibility(View.VISIBLE);

            mNumberplacetxt.setText("Shop Signboard");
            mVehicletxt.setText("Shop Photo");
            mDltext.setText("PAN/Aadhar Card");
        } else {
            // Role "2" and Role "1" below get identical visibility and labels. Any other Role
            // leaves the layout's own defaults in place.
            if (Role.equals("2")) {

                mServicetypelayout.setVisibility(View.VISIBLE);
                mDevicemobilenumberlayout.setVisibility(View.VISIBLE);
                mTotimelayout.setVisibility(View.GONE);
                carrierlayout.setVisibility(View.VISIBLE);
                nightlayout.setVisibility(View.VISIBLE);
                mFromtimelayout.setVisibility(View.GONE);
                mWeekofflayout.setVisibility(View.GONE);
                mNumberplacetxt.setText("Number Plate Image ");
                mVehicletxt.setText("Vehicle Image");
                mDltext.setText("Driving License Image");


            }
        }

        // This check is separate from the if/else above. Because "1" matches neither "3" nor "2",
        // only this block changes the layout for Role "1".
        if (Role.equals("1")) {
            mServicetypelayout.setVisibility(View.VISIBLE);
            mDevicemobilenumberlayout.setVisibility(View.VISIBLE);
            mTotimelayout.setVisibility(View.GONE);
            carrierlayout.setVisibility(View.VISIBLE);
            nightlayout.setVisibility(View.VISIBLE);
            mFromtimelayout.setVisibility(View.GONE);
            mWeekofflayout.setVisibility(View.GONE);
            mNumberplacetxt.setText("Number Plate Image ");
            mVehicletxt.setText("Vehicle Image");
            mDltext.setText("Driving License Image");

        }


        mSubscriptiontype = (Spinner) view.findViewById(R.id.subscriptiontype);
        mHourspinner = (Spinner) view.findViewById(R.id.hourspinner);
        mMinutepinner = (Spinner) view.findViewById(R.id.minutepinner);
        mHourspinner1 = (Spinner) view.findViewById(R.id.hourspinner1);
        mMinutepinner1 = (Spinner) view.findViewById(R.id.minutepinner1);
        mWeekoffspinner = (Spinner) view.findViewById(R.id.weekoffspinner);
        nightspinner = (Spinner) view.findViewById(R.id.nightspinner);
        carrierspinner = (Spinner) view.findViewById(R.id.carrierspinner);

        mUserimage = (ImageView) view.findViewById(R.id.userimage);
        mNumberplateImage = (ImageView) view.findViewById(R.id.numberplateimage);
        mVehicleImage = (ImageView) view.findViewById(R.id.vehicleimage);
        mLicenseImage = (ImageView) view.findViewById(R.id.lisenceimage);


        // Each capture button launches the camera for its own slot. The slot's URI field and
        // request code tie the result back to the right preview.
        mCaptureimagebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImage1();
            }
        });


        mCaptureimageofnumberplatebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImage2();
            }
        });

        mCaptureimageofvehiclebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImage3();
            }
        });

        mCaptureimageoflicensebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImage4();
            }
        });


        // Turns the chosen label into the servicetype code. "Part Time" becomes "1", "Full Time"
        // becomes "2", and any other label becomes "3". Exceptions are swallowed, leaving the
        // previous code.
        mSubscriptiontype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                try {
                    subscriptiontype = mSubscriptiontype.getSelectedItem().toString();
                    Log.d("subscriptiontype", subscriptiontype);
                    if (mSubscriptiontype.getSelectedItem().equals("Part Time")) {
                        subscriptiontype = "1";
                        Log.d("subscriptiontype", subscriptiontype);
                    } else if (mSubscriptiontype.getSelectedItem().equals("Full Time")) {
                        subscriptiontype = "2";
                        Log.d("subscriptiontype", subscriptiontype);
                    } else {
                        subscriptiontype = "3";
                        Log.d("subscriptiontype", subscriptiontype);

                    }

                    mSubscriptiontype.getSelectedItemPosition();


                } catch (Exception e) {

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The hour and minute pickers store raw item text. The task joins them as "HH:MM", so "09"
        // and "30" are sent as fromtime "09:30".
        mHourspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                try {
                    fromtimeHH = mHourspinner.getSelectedItem().toString();
                    Log.d("fromtimeHH", fromtimeHH);

                } catch (Exception e) {

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mMinutepinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                try {
                    fromtimeMM = mMinutepinner.getSelectedItem().toString();
                    Log.d("fromtimeHH", fromtimeHH);

                } catch (Exception e) {

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Second hour/minute pair, sent joined as totime in the same "HH:MM" form.
        mHourspinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                try {
                    totimeHH = mHourspinner1.getSelectedItem().toString();
                    Log.d("totimeHH", totimeHH);

                } catch (Exception e) {

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        mMinutepinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                try {
                    totimeMM = mMinutepinner1.getSelectedItem().toString();
                    Log.d("totimeMM", totimeMM);

                } catch (Exception e) {

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Week-off day is sent exactly as the spinner item text, with no mapping.
        mWeekoffspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                try {
                    weekoff = mWeekoffspinner.getSelectedItem().toString();
                    Log.d("weekoff", weekoff);
                } catch (Exception e) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // "Yes" maps to "1", "No" to "0" and "Both" to "2". Any other label is sent unchanged as
        // its text.
        nightspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                try {
                    nightdriver = nightspinner.getSelectedItem().toString();
                    Log.d("nightdriver", nightdriver);
                    if (nightdriver.equals("Yes")) {
                        nightdriver = "1";
                        Log.d("nightdriver", nightdriver);
                    } else if (nightdriver.equals("No")) {
                        nightdriver = "0";
                        Log.d("nightdriver", nightdriver);
                    } else if (nightdriver.equals("Both")) {
                        nightdriver = "2";
                        Log.d("nightdriver", nightdriver);
                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // "Yes" maps to "1" and "No" to "0". Any other label is sent as its raw text in
        // bHasVehicleCarrier.
        carrierspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                try {
                    carrier = carrierspinner.getSelectedItem().toString();
                    Log.d("carrier", carrier);
                    if (carrier.equals("Yes")) {
                        carrier = "1";
                        Log.d("carrier", carrier);
                    } else if (carrier.equals("No")) {
                        carrier = "0";
                        Log.d("carrier", carrier);
                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Connectivity is checked again at click time. Each permitted click builds and runs a new
        // task, and the field keeps only the latest for onDestroy.
        mRegisterbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectionDetector = new ConnectionDetector(getActivity());
                if (connectionDetector.isConnectingToInternet()) {
                    registrationEventListTask = new RegistrationEventListTask();
                    registrationEventListTask.execute();
                } else {
                    Toast.makeText(getActivity(), "There is no internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    /**
     * Inflates and initialises only on the first call. Later calls return the cached view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout
        if (view == null) {
            view = inflater.inflate(R.layout.secondpageofenroll, container, false);
            // Arguments are read only during that first inflation. Missing arguments leave the
            // static fields with whatever an earlier instance stored.
            Bundle bundle = getArguments();
            if (bundle != null) {
                Role = bundle.getString("role");
                vid = bundle.getString("vid");
                mobno = bundle.getString("mobno");
                caboperator = bundle.getString("caboperator");
                mid = bundle.getString("mid");
                try {
                    Log.d("Role", Role + " " + vid + " " + caboperator);
                } catch (Exception e) {

                }
            }


            // The device-number field is prefilled with mobno before init; init looks it up again
            // and keeps the text.
            mIdeanumber = (EditText) view.findViewById(R.id.ideanumber);
            mIdeanumber.setText(mobno);
            init();
        } else if (view.getParent() != null) {
            // reuse the cached view: detach it from its old parent first
            ((ViewGroup) view.getParent()).removeView(view);
        }


        return view;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens, matching the explicit hide in
        // onActivityCreated.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A photo still being taken when this screen was recreated is read from the file asked for.
        if (savedInstanceState != null) {
            capturepicUri = savedInstanceState.getParcelable("capturepicUri");
            captureNumberplateUri = savedInstanceState.getParcelable("captureNumberplateUri");
            capturepicVehicleUri = savedInstanceState.getParcelable("capturepicVehicleUri");
            capturepicLicenseUri = savedInstanceState.getParcelable("capturepicLicenseUri");
        }
    }

    /**
     * Stores the four pending camera URIs under the same keys onCreate reads. That way a result
     * delivered after recreation can still locate its file.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capturepicUri", capturepicUri);
        outState.putParcelable("captureNumberplateUri", captureNumberplateUri);
        outState.putParcelable("capturepicVehicleUri", capturepicVehicleUri);
        outState.putParcelable("capturepicLicenseUri", capturepicLicenseUri);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView always returns the inflated view.
        InputMethodManager imm =
                (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 to 4 select which of the four photo slots is filled, and only a photo
        // taken (not cancelled) fills it. The matching URI field set by captureImageN is kept
        // across recreation, because the camera writes to EXTRA_OUTPUT and the path is read from
        // that field, not from data.
        switch (requestCode) {
            // Unlike the other slots, the profile path comes straight from Uri.getPath(), while
            // the preview still goes through getRealPathFromURI.
            case CAMERA_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    pathToOurFile = capturepicUri.getPath();
                    Log.d("pathToOurFile", pathToOurFile);
                    // The preview is the same downscaled bitmap that the upload later rebuilds
                    // from the stored path.
                    mUserimage.setImageBitmap(getBitmap(getRealPathFromURI(capturepicUri)));
                }
                break;
            case CAMERA_REQUESTFOR_Numberplate:
                if (resultCode == Activity.RESULT_OK) {
                    filepathofnumberplate = getRealPathFromURI(captureNumberplateUri);
                    Log.d("filepathofnumberplate", filepathofnumberplate);
                    mNumberplateImage.setImageBitmap(getBitmap(getRealPathFromURI(captureNumberplateUri)));
                }
                break;
            case CAMERA_REQUESTFOR_Vehicle:
                if (resultCode == Activity.RESULT_OK) {
                    filepathofVehicle = getRealPathFromURI(capturepicVehicleUri);
                    Log.d("filepathofVehicle", filepathofVehicle);
                    mVehicleImage.setImageBitmap(getBitmap(getRealPathFromURI(capturepicVehicleUri)));
                }
                break;
            case CAMERA_REQUESTFOR_LICENSE:
                if (resultCode == Activity.RESULT_OK) {
                    filepathofLicense = getRealPathFromURI(capturepicLicenseUri);
                    Log.d("filepathofLicense", filepathofLicense);
                    mLicenseImage.setImageBitmap(getBitmap(getRealPathFromURI(capturepicLicenseUri)));
                }
                break;
        }
    }

    /**
     * Resolves a URI to a file path. A null cursor falls back to the URI's own path; otherwise the
     * DATA column of the first row is returned.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getActivity().getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(idx);
            } else {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(idx);
            }
        }
    }

    //   Reduceing quality
    private Bitmap getBitmap(String path) {
        Uri uri = Uri.fromFile(new File(path));
        InputStream in = null;
        try {
            final int IMAGE_MAX_SIZE = 100000;
            in = getActivity().getContentResolver().openInputStream(uri);
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixel memory is allocated before the
            // scale is chosen.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            int scale = 1;
            // Finds the smallest scale where width*height/scale² is at most 100000. For 4000x3000
            // (12,000,000 pixels), scale 10 leaves 120,000 and scale 11 leaves about 99,174, so
            // the loop stops at 11.
            while ((o.outWidth * o.outHeight) * (1 / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
                scale++;
            }
            Bitmap b = null;
            in = getActivity().getContentResolver().openInputStream(uri);
            if (scale > 1) {
                // Stepping back one keeps the decoded image larger than the target, so the
                // following resize shrinks rather than enlarges. In the 4000x3000 example this
                // gives 10, which BitmapFactory rounds down to the power of two 8, decoding
                // 500x375.
                scale--;
                // scale to max possible inSampleSize that still yields an image larger than target
                o = new BitmapFactory.Options();
                o.inSampleSize = scale;
                b = BitmapFactory.decodeStream(in, null, o);
                // resize to desired dimensions
                int height = b.getHeight();
                int width = b.getWidth();
                // Solves for height y so that y times the aspect-scaled width x gives 100000. For
                // 500x375, y = sqrt(100000/1.333) ≈ 273.9 and x ≈ 365.1, producing 365x273.
                double y = Math.sqrt(IMAGE_MAX_SIZE / (((double) width) / height));
                double x = (y / height) * width;
                Matrix matrix = new Matrix();
                // Rotation from ImageOrientation is applied only on this downscaling path. Images
                // already within the limit are decoded without it.
                matrix.postRotate(ImageOrientation.getImageOrientation(path));
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
                Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                b.recycle();
                b = rotatedBitmap;
                System.gc();
            } else {
                // Reached when the image already has at most 100000 pixels, so it is decoded at
                // full size.
                b = BitmapFactory.decodeStream(in);
            }
            in.close();
            return b;
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * Pulls the success code from the reply and stores Mobilenum, cabid and iCityid as side
     * effects. Text before the first "{" and after the last "}" is cut away first. Thus
     * `junk{"Response":[{"sucess":"S",...}]}` still yields "S".
     */
    private String RegistrationsaveData(String result) {
        String success = "";
        try {
            // A reply with no braces makes substring throw StringIndexOutOfBoundsException. It is
            // not caught here but reaches the task's Throwable handler, leaving the result empty.
            JSONObject jsonObject = new JSONObject(result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1));
            JSONArray jArray = jsonObject.getJSONArray("Response");
            JSONObject objJson = jArray.getJSONObject(0);
            // success is read before the other keys, so a reply with "sucess" but no "mobilenum"
            // still returns the code while the later fields keep earlier values.
            success = objJson.getString("sucess");
            Mobilenum = objJson.getString("mobilenum");
            cabid = objJson.getString("cabid");
            iCityid = objJson.getString("iCityid");
            Log.d("Mobilenum", Mobilenum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }


    /**
     * Each wrapper turns its slot's target File into a file: URI for EXTRA_OUTPUT.
     */
    public Uri getOutputMediaFileUri1() {
        return Uri.fromFile(getOutputMediaFile1());
    }

    public Uri getOutputMediaFileUri2() {
        return Uri.fromFile(getOutputMediaFile2());
    }

    public Uri getOutputMediaFileUri3() {
        return Uri.fromFile(getOutputMediaFile3());
    }

    public Uri getOutputMediaFileUri4() {
        return Uri.fromFile(getOutputMediaFile4());
    }

    /**
     * The URI is stored before launching, because onActivityResult reads the photo from this
     * field; the camera writes the full image to that file.
     */
    private void captureImage1() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capturepicUri = getOutputMediaFileUri1();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturepicUri);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    private void captureImage2() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureNumberplateUri = getOutputMediaFileUri2();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureNumberplateUri);
        startActivityForResult(cameraIntent, CAMERA_REQUESTFOR_Numberplate);
    }

    private void captureImage3() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capturepicVehicleUri = getOutputMediaFileUri3();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturepicVehicleUri);
        startActivityForResult(cameraIntent, CAMERA_REQUESTFOR_Vehicle);
    }

    private void captureImage4() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capturepicLicenseUri = getOutputMediaFileUri4();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturepicLicenseUri);
        startActivityForResult(cameraIntent, CAMERA_REQUESTFOR_LICENSE);
    }

    /**
     * Returns a new file in the public Pictures/Camera directory, creating the directory if
     * needed. It returns null if the directory cannot be made. The name is a slot prefix plus a
     * yyyyMMdd_HHmmss stamp, so two captures for one slot within a second get the same name.
     */
    private static File getOutputMediaFile1() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "Profile" + timeStamp + ".jpg");
        return mediaFile;
    }

    /**
     * Same scheme as the profile file with prefix "NumberPlate", so it never collides with other
     * slots.
     */
    private static File getOutputMediaFile2() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "NumberPlate" + timeStamp + ".jpg");
        return mediaFile;
    }

    /**
     * Same scheme with prefix "Vehicle".
     */
    private static File getOutputMediaFile3() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "Vehicle" + timeStamp + ".jpg");
        return mediaFile;
    }

    /**
     * Same scheme with prefix "License".
     */
    private static File getOutputMediaFile4() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "License" + timeStamp + ".jpg");
        return mediaFile;
    }


    /**
     * Repeats the address lookup from init each time the screen resumes. On first display both
     * start a lookup, and whichever posts last sets the fields.
     */
    @Override
    public void onResume() {
        super.onResume();

        connectionDetector = new ConnectionDetector(getActivity());
        if (connectionDetector.isConnectingToInternet()) {
            geocoder = new Geocoder(getActivity(), Locale.getDefault());
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final List<Address> found = geocoder.getFromLocation(AppConstant.LATITUDE1, AppConstant.LONGITUDE1, 1);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                addresses = found;
                                try {


                                    /********** Get Full address from Latitude and Longitude ********/
                                    Street = addresses.get(0).getAddressLine(0);
                                    Log.d("Street", " " + Street);
                                    City = addresses.get(0).getLocality();
                                    Log.d("City", " " + City);
                                    Country = addresses.get(0).getCountryName();
                                    Log.d("Country", " " + Country);
                                    Zipcode = addresses.get(0).getPostalCode();
                                    Log.d("Zipcode", " " + Zipcode);

                                } catch (IndexOutOfBoundsException e) {
                                    Toast.makeText(getActivity(), "There is no internet connection", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            Toast.makeText(getActivity(), "There is no internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the form off the UI thread behind a non-cancelable progress dialog. Its field s
     * holds the parsed success code and stays empty on any failure. onPostExecute branches on it.
     */
    private class RegistrationEventListTask extends AsyncTask<Context, Void, Void> {
        /**
         * Created when the task is constructed, on the UI thread inside the register click
         * handler.
         */
        ProgressDialog dialog = new ProgressDialog(getActivity());
        String s = "";
        /**
         * Upload file names default to a single space, kept when a photo was never taken or failed
         * to decode.
         */
        String mimage1 = " ";
        String mimage2 = " ";
        String mimage3 = " ";
        String mimage4 = " ";
        ByteArrayOutputStream baosimg1;
        ByteArrayOutputStream baosimg2;
        ByteArrayOutputStream baosimg3;
        ByteArrayOutputStream baosimg4;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Loading....please wait ");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Context... params) {

            try {
                try {
                    // Each image is encoded in its own try block. With an empty path, getBitmap
                    // returns null and compress throws, leaving that stream null and the name " ".
                    // The matching addFilePart then throws too and is skipped.
                    Bitmap bproimage1 = getBitmap(pathToOurFile);
                    baosimg1 = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 0 does not reduce quality.
                    bproimage1.compress(Bitmap.CompressFormat.PNG, 0, baosimg1);
                    // The uploaded name is the text after the last "/". For example,
                    // ".../Camera/Vehicle<stamp>.jpg" becomes "Vehicle<stamp>.jpg".
                    int index = pathToOurFile.lastIndexOf("/");
                    mimage1 = pathToOurFile.substring(index + 1);

                } catch (Exception e) {
                }
                try {
                    Bitmap bproimage2 = getBitmap(filepathofnumberplate);
                    baosimg2 = new ByteArrayOutputStream();
                    bproimage2.compress(Bitmap.CompressFormat.PNG, 0, baosimg2);
                    int index = filepathofnumberplate.lastIndexOf("/");
                    mimage2 = filepathofnumberplate.substring(index + 1);

                } catch (Exception e) {
                }
                try {
                    Bitmap bproimage3 = getBitmap(filepathofVehicle);
                    baosimg3 = new ByteArrayOutputStream();
                    bproimage3.compress(Bitmap.CompressFormat.PNG, 0, baosimg3);
                    int index = filepathofVehicle.lastIndexOf("/");
                    mimage3 = filepathofVehicle.substring(index + 1);

                } catch (Exception e) {
                }

                try {
                    Bitmap bproimage4 = getBitmap(filepathofLicense);
                    baosimg4 = new ByteArrayOutputStream();
                    bproimage4.compress(Bitmap.CompressFormat.PNG, 0, baosimg4);
                    int index = filepathofLicense.lastIndexOf("/");
                    mimage4 = filepathofLicense.substring(index + 1);

                } catch (Exception e) {
                }
                try {
                    // A new client is made per upload. Parts are added between connectForMultipart
                    // and finishMultipart, and the response is read only after finishing.
                    client = new HttpClients(ACCOUNT_AND_IMAGE_SUBMISSION_URL);
                    client.connectForMultipart();

                    // uid comes from the "userid" preferences and is an empty string when none is
                    // stored.
                    SharedPreferences settings = getActivity().getSharedPreferences("userid", Context.MODE_PRIVATE);
                    Log.d("uid", settings.getString("uid", "").toString().trim());
                    try {
                        // Every part has its own try, so one failing value drops only that part
                        // and the request still goes out.
                        client.addFormPart("uid", settings.getString("uid", "").toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("servicetype", subscriptiontype);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        // Joined as "HH:MM" from the two spinner values.
                        client.addFormPart("fromtime", fromtimeHH + ":" + fromtimeMM);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("totime", totimeHH + ":" + totimeMM);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("weekoff", weekoff);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("vid", vid);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("mid", mid);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("nightdriver", nightdriver);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("bHasVehicleCarrier", carrier);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("iCabOperatorId", caboperator);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("ifsc", mIfsccode.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("account", mBankaccountnum.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFilePart("pimage", mimage1, baosimg1.toByteArray());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFilePart("numberplate", mimage2, baosimg2.toByteArray());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFilePart("vehicleimage", mimage3, baosimg3.toByteArray());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFilePart("Licenseimage", mimage4, baosimg4.toByteArray());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        // Sent as "Street,City,Country-Zipcode". If no lookup ever succeeded it is
                        // ",,-", and null geocoder fields appear as "null".
                        client.addFormPart("createdaddress", Street + "," + City + "," + Country + "-" + Zipcode);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        // The coordinates are the fixed AppConstant values the geocoder was
                        // queried with, not a fresh location reading.
                        client.addFormPart("createdaddresslatlong", AppConstant.LATITUDE1 + "," + AppConstant.LONGITUDE1);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    // The same stored login id is sent as both salesmanuid and createduid.
                    SharedPreferences loginSettings = getActivity().getSharedPreferences("loginid", Context.MODE_PRIVATE);
                    Log.d("loginid", loginSettings.getString("loginid", "").toString().trim());
                    try {
                        client.addFormPart("salesmanuid", loginSettings.getString("loginid", "").toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("createduid", loginSettings.getString("loginid", "").toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("referby", mReference.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        client.addFormPart("ideanumber", mIdeanumber.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }


                    try {
                        // The fixed prefix is always added, so remarks are never empty even when
                        // the field is blank.
                        client.addFormPart("remarks", "ADDED FROM ANDROID CRM APP : " + mRemarks.getText().toString().trim());
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    // Unlike the other parts, this one and the calls below are not individually
                    // guarded. A failure here skips the response parsing and leaves s empty.
                    client.addFormPart("submit", "Registration");
                    client.finishMultipart();

                    String data = client.getResponse();
                    Log.d("All RESPONCE", data);
                    s = RegistrationsaveData(data);
                    Log.d(" RESPONCE", s);

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } catch (Exception e) {
                System.out.print(e.getMessage());
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the exact code "S" counts as success. Anything else, including an empty result,
            // shows the retry message.
            if (s.equals("S")) {
                // The reply's mobile number, cab id and city id are handed to RechargeFragment
                // through its arguments.
                Bundle bundle = new Bundle();
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment rechargeFragment = new RechargeFragment();
                bundle.putString("Mobilenum", Mobilenum);
                bundle.putString("cabid", cabid);
                bundle.putString("iCityid", iCityid);
                // Still the Refer a Driver section, so the drawer's other entries open their screens.
                bundle.putInt("section_number", 8);
                rechargeFragment.setArguments(bundle);
                ft.replace(R.id.content, rechargeFragment);
                // Allows the commit even if the activity has already saved its state, at the cost
                // of that state not including this transaction.
                ft.commitAllowingStateLoss();
                Toast.makeText(getActivity(), "Successful Registration.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "There is some problem Please try again!", Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed on both branches, after navigation or the failure toast.
            dialog.dismiss();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // set view to null
        view = null;
        // An upload that ends after this screen has gone still completes, but is not reported
        // to it.
        if (registrationEventListTask != null) {
            // cancel(false) does not interrupt the background work already running.
            registrationEventListTask.cancel(false);
        }
    }


}
