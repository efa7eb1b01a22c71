/*
 * Loads the driver's bank account details and lets a driver with no account submit new ones. On
 * the first onCreateView the fragment shows a progress panel and starts IsDriverEventListTask.
 * That task posts the driver's mobile number, parses the reply into the shared account and name
 * fields, and saves the mobile and owner phone under the "mobiledetail" preferences; its
 * onPostExecute then fills the form and locks or unlocks it. The submit button starts
 * BankDetailAsync, which reads the saved owner phone, turns the current location into an address
 * and posts the form. BankDetailAsync finishes the host activity when the server reports success.
 */
package com.valnovik.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.utils.ConnectionDetector;
import com.valnovik.utils.GpsLocationTracker;
import com.valnovik.utils.JSONClassForBankDetail;
import com.valnovik.utils.JSONClassForIsDriver;
import com.valnovik.utils.PrefsManager;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BankDetailFragment extends Fragment
{
    /**
     * Static, so it is shared by every instance of this class, and each inflation replaces it with
     * that view's button.
     */
    static Button mSubmitBtn;
    EditText mBankname, mAccountnumber, mIfsccode;
    ConnectionDetector connectionDetector;
    IsDriverEventListTask isDriverEventListTask;
    private ProgressDialog dialog;
    private View view;
    /**
     * Written by ISdriverResponse on the background thread and read by onPostExecute on the UI
     * thread; each keeps its previous value when its key is missing from the reply.
     */
    String accountname, ifsc, accountnum;
    private LinearLayout progressView;
    TextView mfName, mlName;
    String name, owner_mobile, mobile;
    /**
     * Starts as "" so the split in onPostExecute has a string to work on even when the reply has
     * no driver_name.
     */
    String driver_name = "";
    LinearLayout mInsertLayout;
    private BankDetailAsync bankDetailAsync;
    private static String sCopId;
    private static String sCid;

    /**
     * The arguments bundle is empty, so "name" is present only if a caller adds it later.
     */
    public static BankDetailFragment newInstance() {
        BankDetailFragment fragment = new BankDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public BankDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The inflated view is kept across onCreateView calls, so the inflation, view lookups and
        // server lookup run only once per instance. On later calls the cached view is detached
        // from its old parent, if it still has one, so it can be attached again.
        if (view == null)
        {
            view = inflater.inflate(R.layout.bank_detail, container, false);

            mSubmitBtn = (Button) view.findViewById(R.id.submitbtn);
            mBankname = (EditText) view.findViewById(R.id.bankname);
            mAccountnumber = (EditText) view.findViewById(R.id.accountnumber);
            mIfsccode = (EditText) view.findViewById(R.id.ifsccode);
            mfName = (TextView) view.findViewById(R.id.fName);
            mlName = (TextView) view.findViewById(R.id.lName);
            mInsertLayout = (LinearLayout) view.findViewById(R.id.insertlayout);
            progressView = (LinearLayout)view.findViewById(R.id.layout_progressView);

            mSubmitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    bankDetailAsync = new BankDetailAsync();
                    bankDetailAsync.execute();
                }
            });
            // Shown before the lookup starts; onPostExecute hides it whatever the outcome.
            showProgress(true);
            isDriverEventListTask = new IsDriverEventListTask();
            isDriverEventListTask.execute();
            // A missing bundle or name, or any failure while reading or logging it, is caught and
            // ignored, so the form still loads.
            Bundle bundle = this.getArguments();
            try
            {
                name = bundle.getString("name");
                Log.d("name", name);
            }catch (Exception e)
            {
                e.getMessage();
            }
        } else if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    /**
     * Hides the soft keyboard for this fragment's window once the view from onCreateView exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Posts the driver's mobile number and parses the reply into the fields above. The returned
     * code picks the UI: "S" means an account exists and is shown read-only, "NA" means no account
     * and the fields are editable, "F" means no data. No code at all means the lookup failed.
     */
    private class IsDriverEventListTask extends AsyncTask<Context,
            Void, Void>
    {
        /**
         * s holds the raw reply and message holds its "success" code; both stay "" if the request
         * throws.
         */
        String s = "", message = "";

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Context... params)
        {
            // Any failure here is swallowed and leaves message as "" (or null from a parse
            // failure), which onPostExecute shows as a connection error.
            try
            {
                PrefsManager manager = new PrefsManager(getActivity());
                s = new JSONClassForIsDriver()
                        .Post(manager.getDriverMobileNumber());
                Log.d("IS DRIVER RESPONSE", s);
                // Besides returning the code, ISdriverResponse sets the account fields and writes
                // the preferences as side effects on this background thread.
                message = ISdriverResponse(s);
                Log.d("All IS DRIVER RESPONCE Message", message);
            } catch (Exception e)
            {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            showProgress(false);
            if ("F".equals(message))
            {
                Toast.makeText(getActivity(), "There is no data available.",
                        Toast.LENGTH_LONG).show();
            } else if ("S".equals(message))
            {
                showProgress(false);
                mInsertLayout.setVisibility(View.VISIBLE);
                mBankname.setEnabled(false);
                mBankname.setText(accountname);
                mAccountnumber.setEnabled(false);
                mAccountnumber.setText(accountnum);
                mIfsccode.setEnabled(false);
                mIfsccode.setText(ifsc);
                mSubmitBtn.setText("Added Account");
                try
                {
                    // For "First Last" the split gives ["First", "Last"]. A name with no space
                    // gives one element, so reading strings[1] throws after the first name is set,
                    // and the catch leaves the last-name view unchanged. Words after the second
                    // are not shown.
                    String[] strings = driver_name.split(" ");
                    if (strings != null && strings.length > 0)
                    {
                        mfName.setText(""+strings[0].trim());
                        mlName.setText(""+strings[1]);
                    }
                    Log.d("driver_name", driver_name);
                }catch (Exception e)
                {
                    e.getMessage();
                }
            } else if ("NA".equals(message))
            {
                showProgress(false);
                // Unlike "S", this branch leaves the fields empty for input and keeps the button's
                // label.
                mInsertLayout.setVisibility(View.VISIBLE);
                mBankname.setEnabled(true);
                mAccountnumber.setEnabled(true);
                mIfsccode.setEnabled(true);
                try
                {
                    String[] strings = driver_name.split(" ");
                    if (strings != null && strings.length > 0)
                    {
                        mfName.setText(""+strings[0].trim());
                        mlName.setText(""+strings[1]);
                    }
                    Log.d("driver_name", driver_name);
                }catch (Exception e)
                {
                    e.getMessage();
                }
            } else if (TextUtils.isEmpty(message))
            {
                // TextUtils.isEmpty covers both "" (the request or a non-object reply threw) and
                // null (the reply had no "success" key).
                Toast.makeText(getActivity(), R.string.connection_error,
                        Toast.LENGTH_LONG).show();
            }else
            {
                // Any other code only shows a toast; the form's visibility is left as the layout
                // set it.
                Toast.makeText(getActivity(), "Valid Driver..",
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Expects an object with a "Response" array and reads only its first element. If the
         * top-level value is not an object, the cast throws ClassCastException, which is not
         * caught here and reaches doInBackground's catch, so message stays "".
         */
        private String ISdriverResponse(String s)
        {
            String success = null;
            try
            {
                Object jObj = new JSONTokener(s).nextValue();
                JSONArray jsonArray = ((JSONObject) jObj).getJSONArray("Response");
                JSONObject response_object = jsonArray.getJSONObject(0);
                // A missing "success" jumps to the outer catch, so null is returned and none of
                // the later fields or preferences are set.
                success = response_object.getString("success");
                try {
                    // Each optional key has its own try, so one missing key does not stop the
                    // others from being read.
                    mobile = response_object.getString("mobile");
                    Log.d("mobile", mobile);
                } catch (Exception e) {

                }
                try {
                    driver_name = response_object.getString("driver_name");
                    Log.d("driver_name", driver_name);
                } catch (Exception e) {

                }
                try {
                    owner_mobile = response_object.getString("owner");
                    Log.d("owner_phone", owner_mobile);
                } catch (Exception e) {

                }
                // A missing key (no account yet) leaves its field as it was; the later fields and
                // the preference write still run.
                try
                {
                    ifsc = response_object.getString("ifsc");
                }catch(JSONException ne)
                {
                    ne.getMessage();
                }
                try
                {
                    accountnum = response_object.getString("sAccountNumber");
                }catch(JSONException ne)
                {
                    ne.getMessage();
                }
                try
                {
                    accountname = response_object.getString("bankname");
                }catch(JSONException ne)
                {
                    ne.getMessage();
                }

                // BankDetailAsync later reads "owner_phone" from this same file.
                SharedPreferences shr = getActivity().getSharedPreferences("mobiledetail", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = shr.edit();
                ed.putString("mobile", mobile);
                ed.putString("owner_phone", owner_mobile);
                // commit writes synchronously, which is acceptable here because this runs off the
                // UI thread.
                ed.commit();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            return success;
        }
    }

    /**
     * Reads the top-level "status" string, so {"status":"1"} gives "1". Any parse failure, a
     * missing key or a non-object reply returns null.
     */
    private String BankDetailResponse(String result)
    {
        String status = null;
        Object jsonResponseObject;
        try
        {
            jsonResponseObject = new JSONTokener(result).nextValue();
            status = ((JSONObject) jsonResponseObject).getString("status");
            Log.d("success", status);
        } catch (Exception e)
        {

        }
        return status;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Dropping the cached view makes a later onCreateView on this instance inflate and look up
        // the views again.
        view = null;
        // A reply that arrives after this screen has gone is dropped; a submission still
        // completes.
        if (isDriverEventListTask != null)
        {
            isDriverEventListTask.cancel(true);
        }
        if (bankDetailAsync != null)
        {
            bankDetailAsync.cancel(false);
        }

    }

    /**
     * On API 13 and later the panel fades to full or zero alpha over the platform's short
     * animation time; older versions just toggle its visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
            // The panel is made visible before the fade so that a fade-in can be seen; when
            // hiding, it becomes GONE only once the fade ends.
            progressView.setVisibility(View.VISIBLE);
            progressView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            progressView.setVisibility(show ? View.VISIBLE
                                    : View.GONE);

                        }
                    });
        }
        else {
            progressView.setVisibility(show ? View.VISIBLE :
                    View.GONE);

        }
    }


    /**
     * Submits the form: onPreExecute shows a dialog, doInBackground builds the address and posts,
     * and onPostExecute maps the returned status to a result.
     */
    public class BankDetailAsync extends AsyncTask<Context, Void, Void>
    {
        /**
         * Created when the task is constructed, which happens in the click listener on the UI
         * thread, using the activity attached at that moment.
         */
        ProgressDialog dialog = new ProgressDialog(getActivity());
        String s = "", response = "", message = "";

        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog.setMessage("Loading.... ");
            // Cancelling the dialog only hides it; the request keeps running.
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Context... params)
        {
            try
            {
                GpsLocationTracker gpsLocationTracker = new GpsLocationTracker(
                        getActivity());
                double latitude = gpsLocationTracker.getLatitude();
                double longitude = gpsLocationTracker.getLongitude();
                String address = "";
                try
                {
                    Geocoder geocoder = new Geocoder(getActivity(), Locale
                            .getDefault());
                    // Asks for at most one result. An empty list or a geocoder failure throws at
                    // get(0) and is caught, so the post goes ahead with an empty address.
                    List<Address> addresses = geocoder.getFromLocation(
                            latitude, longitude, 1);
                    // A one-line address (index 0 only) has no second line to add.
                    address = addresses.get(0).getAddressLine(0) + (addresses.get(0).getMaxAddressLineIndex() > 0 ? "\n"
                            + addresses.get(0).getAddressLine(1) : "");
                } catch (Exception e)
                {

                }
                // owner_phone is whatever the lookup saved; if it was never written, the default
                // "" is sent.
                SharedPreferences shr = getActivity().getSharedPreferences("mobiledetail", Context.MODE_PRIVATE);
                PrefsManager manager = new PrefsManager(getActivity());
                // Arguments in order: driver mobile, first name, last name, address, account
                // number, IFSC, bank name and owner phone, with each text value trimmed.
                response = new JSONClassForBankDetail()
                        .Post(manager.getDriverMobileNumber(),mfName.getText().toString().trim(),
                                mlName.getText().toString().trim(),address,mAccountnumber.getText().toString().trim(),
                                mIfsccode.getText().toString().trim(),mBankname.getText().toString().trim(),
                                shr.getString("owner_phone","").toString().trim());
                Log.d("Response Bank Detail", response);
                // If the post throws, s stays ""; if the reply has no status, s becomes null.
                s = BankDetailResponse(response);
                Log.d("Response message", s);
            } catch (Exception e)
            {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            dialog.dismiss();
            // Only a status of exactly "1" counts as success. A failed request or parse (s "" or
            // null) shows a connection error; any other status the "already registered" message.
            if ("1".equals(s))
            {
                // The activity is finished before the toast is shown; getActivity still returns it
                // because the fragment has not been destroyed yet.
                getActivity().finish();
                Toast.makeText(getActivity(), "your acount is added successfully..",
                        Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(s))
            {
                Toast.makeText(getActivity(), R.string.connection_error,
                        Toast.LENGTH_LONG).show();
            } else
            {
                Toast.makeText(getActivity(), "Already registered data..",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
