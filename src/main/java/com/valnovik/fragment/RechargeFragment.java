/*
 * Shows a driver's recharge screen: balance, mobile number, a list of vouchers to pick from, a pay
 * button and a promo-code link. When opened with FROM set to FROM_MENU, it first fetches the
 * driver profile through MyVolleyRequest. onResponse then parses the balance, operator id and city
 * id and starts RechargeAsync, which loads vouchers for those ids in the background and fills the
 * list. Otherwise the ids come from the arguments and the voucher load starts at once. Picking a
 * row fills the amount and value fields; the pay button then asks the server for the active
 * payment method and replaces this fragment with PaymentRedirectFragment.
 */
package com.valnovik.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valnovik.R;
import com.valnovik.activity.MyActivity;
import com.valnovik.entity.DSR;
import com.valnovik.utils.ConnectionDetector;
import com.valnovik.utils.JSONClassForRecharge;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.MyVolleySingleton;
import com.valnovik.utils.PrefsManager;
import com.valnovik.utils.RechargeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the profile request callbacks and the promo-code result callbacks from
 * PromoCodeDialogFragment.
 */
@SuppressWarnings("ResourceType")
public class RechargeFragment extends Fragment implements MyVolleyRequest.ResponseListener,
        PromoCodeDialogFragment.UpdateBalanceListener {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static Button paybtn;
    private TextView mobileNo;
    private static TextView mAmmount, mName, mRequestid;
    private static final String TAG = "RechargeFragment";
    private WebView webview;
    private String cabid, loginid, iCityid;
    private Boolean login = false;
    private String driver_mobile_number = "";
    private ArrayList<DSR> arrayData;
    private RechargeAdapter dataAdapter;
    private RechargeAsync tpayAsync;
    private ListView listView;
    private LinearLayout progressView;
    /**
     * Initial socket timeout for the payment-method request; Volley's default retry count and
     * backoff are applied on top.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 6000;
    private TextView balanceAmount;
    private TextView vAmount, vValue;
    private RelativeLayout vAmountLayout;
    /**
     * Parallel to currency_name: parserJson uses the index of a matching name to pick the symbol
     * here, so this array must be at least as long and in the same order.
     */
    private String[] currency_unicode;
    private String[] currency_name;
    private String currencyCode;
    private TextView btnPromoCode;
    private View view;
    private MyVolleyRequest mRequest;
    private ProgressDialog dialog;
    private ConnectionDetector connectionDetector;

    /**
     * The FROM_MENU argument makes onCreateView fetch the profile instead of reading the mobile
     * number, cabid and iCityid from the arguments.
     */
    public static RechargeFragment newInstance(int sectionNumber) {
        RechargeFragment fragment = new RechargeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString("FROM", "FROM_MENU");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onResume and onAttach report the section number only to a MyActivity host. They
        // read the arguments without a null check, so the fragment must be built with arguments,
        // as newInstance does.
        if (getActivity() instanceof MyActivity)
            ((MyActivity) getActivity()).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getActivity() instanceof MyActivity)
            ((MyActivity) getActivity()).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept across onCreateView calls and cleared in onDestroy. A reused view that
        // still has its old parent is removed from it first because a View can have only one parent.
        if (view == null) {
            view = inflater.inflate(R.layout.rechargepage, container, false);

            mobileNo = (TextView) view.findViewById(R.id.mobile);
            vAmount = (TextView) view.findViewById(R.id.vAmount);
            vValue = (TextView) view.findViewById(R.id.vValue);
            balanceAmount = (TextView) view.findViewById(R.id.balanceAmount);
            btnPromoCode = (TextView) view.findViewById(R.id.btnPromoCode);
            btnPromoCode.setPaintFlags(btnPromoCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            listView = (ListView) view.findViewById(R.id.listview);
            paybtn = (Button) view.findViewById(R.id.pay);
            vAmountLayout = (RelativeLayout) view.findViewById(R.id.vAmountLayout);
            progressView = (LinearLayout) view.findViewById(R.id.layout_progressView);

            currency_name = getResources().getStringArray(R.array.currency_name);
            currency_unicode = getResources().getStringArray(R.array.currency_unicode);
            Bundle bundle = getArguments();
            // Menu path: cabid and iCityid stay unset until the profile reply arrives, and the
            // voucher load starts only after it. Other path: the caller supplies Mobilenum, cabid
            // and iCityid, so vouchers load immediately.
            if (bundle != null && bundle.getString("FROM") != null && bundle.getString("FROM").equals("FROM_MENU")) {
                fetchDriverDetail();
            } else if (bundle != null) {
                driver_mobile_number = bundle.getString("Mobilenum");
                cabid = bundle.getString("cabid");
                iCityid = bundle.getString("iCityid");
                tpayAsync = new RechargeAsync();
                tpayAsync.execute();
            }
            // On the menu path this is still the empty default; parserJson sets the real number
            // when the profile arrives.
            mobileNo.setText(driver_mobile_number);
            btnPromoCode.setVisibility(View.GONE);

            btnPromoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new dialog is created on each tap, with this fragment as the target for
                    // onSuccess and onFailure.
                    PromoCodeDialogFragment dialogFragment = new PromoCodeDialogFragment();
                    dialogFragment.setListener(RechargeFragment.this);
                    dialogFragment.show(getFragmentManager(), "PROMO_CODE");
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {
                    // The row comes from the shown adapter, since a reload rebuilds arrayData
                    // before the adapter is replaced, or keeps the old adapter when it fails.
                    DSR data = (DSR) adapterView.getItemAtPosition(position);
                    vAmount.setText(data.getiVoucherPrice());
                    vValue.setText(data.getiVoucherValue());
                }
            });


            paybtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // All three fields must be filled. vAmount and vValue are set only by picking
                    // a list row, so paying without a selection does nothing.
                    if (mobileNo.getText().length() != 0 && vAmount.getText().length() != 0 && vValue.getText().length() != 0) {
                        onTPayInfo(vAmount.getText().toString());
                    }
                }
            });
        } else if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any keyboard left open by the previous screen once this view is attached to a
        // window.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unhooks this fragment from the profile request so a late reply does not call back into a
        // detached fragment.
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
    }

    @Override
    public void onResponse(JSONObject mJsonObject) {
        // The voucher load starts after parsing whether or not the status was 200, using whatever
        // cabid and iCityid then hold.
        showProgress(false);
        parserJson(mJsonObject);

        tpayAsync = new RechargeAsync();
        tpayAsync.execute();
    }

    @Override
    public void onError(String error) {
        Toast.makeText(getActivity(), R.string.connection_error
                , Toast.LENGTH_SHORT).show();
    }

    private void parserJson(JSONObject jsonObject) {

        try {
            // Only a 200 status updates the screen; a JSONException from a missing field leaves
            // the later fields unset.
            if (jsonObject.getInt("status") == 200) {
                currencyCode = jsonObject.getString("sCurrencyCode");
                JSONObject profObject = jsonObject.getJSONObject("profile");
                PrefsManager prefsManager = new PrefsManager(getActivity());
                driver_mobile_number = prefsManager.getDriverMobileNumber();
                mobileNo.setText(driver_mobile_number);
                cabid = profObject.getString("iCabOperatorId");
                iCityid = profObject.getString("iCityId");
                // The balance gets the symbol of the first matching currency name, or the raw code
                // if none matches. Example: names USD and INR, code INR, balance 250. At j=0 there
                // is no match, so the text becomes INR250. At j=1 it matches, so the text becomes
                // currency_unicode[1] followed by 250, and the loop stops.
                for (int j = 0; j < currency_name.length; j++) {
                    if (currencyCode != null) {
                        if (currencyCode.equals(currency_name[j])) {
                            balanceAmount.setText(currency_unicode[j] + profObject.getString("balance"));
                            break;
                        } else {
                            balanceAmount.setText(currencyCode + profObject.getString("balance"));
                        }
                    } else {
                        balanceAmount.setText(profObject.getString("balance"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the stored mobile number to driver_profile.php on a new MyVolleyRequest. The request
     * is kept in mRequest so onDetach can unhook it; the reply arrives in onResponse.
     */
    private void fetchDriverDetail() {
        showProgress(true);
        PrefsManager prefsManager = new PrefsManager(getActivity());
        Map<String, String> jsonParams = new HashMap<String, String>();
        String driverMobileNumber = prefsManager.getDriverMobileNumber();
        jsonParams.put("mobile", driverMobileNumber);

        mRequest = new MyVolleyRequest(getActivity());
        mRequest.setResponseListener(this);
        mRequest.addRequest(jsonParams, "driver_profile.php");
    }

    /**
     * Called by the promo dialog on success; the balance is shown as received, without the
     * currency prefix that parserJson adds.
     */
    @Override
    public void onSuccess(String balance) {
        balanceAmount.setText(balance);
        Toast.makeText(getActivity(), "Your balance has been updated.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure() {
        Toast.makeText(getActivity(), "Entered Promo Code is invalid.", Toast.LENGTH_LONG).show();
    }


    /**
     * Loads the voucher list off the main thread. Its progress dialog is built when the task
     * object is created, so a task must be constructed only while the fragment has an activity.
     * onDestroy dismisses that dialog through this field.
     */
    public class RechargeAsync extends
            AsyncTask<Context, Void, Void> {

        ProgressDialog dialog = new ProgressDialog(
                getActivity());

        String s = "", response = "", message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Loading.... ");
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Context... ctx) {
            try {
                // Any exception here is swallowed, leaving s empty, so onPostExecute does not
                // replace the list.
                response = new JSONClassForRecharge().Post(cabid,
                        iCityid);
                Log.d("Response Payment", response);

                s = RechargeResponse(response);

                Log.d("Response message", s);

            } catch (Exception e) {
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // The adapter is rebuilt only for a success value of S while still attached; otherwise
            // the list keeps its previous adapter.
            if ("S".equals(s) && isAdded()) {
                dataAdapter = new RechargeAdapter(getActivity(),
                        R.layout.prepaidvoucher_list, arrayData);
                listView.setAdapter(dataAdapter);
            }

        }
    }


    /**
     * Replaces arrayData, then reads the first element of the Response array: its success string
     * and its data array of vouchers. Each voucher becomes a DSR with a 1-based serial, so three
     * entries get serials 1, 2 and 3. Returns the success string, or null if parsing fails before
     * it is read. On a later parse error, arrayData keeps the entries read so far.
     */
    @SuppressWarnings("deprecation")
    private String RechargeResponse(String result) {

        String status = null;
        arrayData = new ArrayList<DSR>();
        try {
            JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
            JSONArray responseArray = json.getJSONArray("Response");
            {
                JSONObject c = responseArray.getJSONObject(0);
                status = c.getString("success");
                JSONArray jsonArraydata = c.getJSONArray("data");
                for (int i = 0; i < jsonArraydata.length(); i++) {
                    DSR objdata = new DSR();
                    JSONObject objJsondata = jsonArraydata.getJSONObject(i);
                    int count = i + 1;
                    try {
                        objdata.setSerialnumber(count + "");
                        Log.d("count", count + "");
                    } catch (Exception e) {
                    }

                    objdata.setiVoucherPrice(objJsondata
                            .getString("iVoucherPrice"));
                    Log.d("iVoucherPrice",
                            objJsondata.getString("iVoucherPrice"));

                    objdata.setiVoucherValue(objJsondata
                            .getString("iVoucherValue"));
                    Log.d("iVoucherPrice",
                            objJsondata.getString("iVoucherValue"));

                    arrayData.add(objdata);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the cached view makes the next onCreateView inflate and wire a fresh layout.
        view = null;
        // A voucher load still running is cancelled, and its dialog closed with the screen.
        if (tpayAsync != null) {
            tpayAsync.cancel(true);
            tpayAsync.dialog.dismiss();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // The view is made visible before animating, so a fade-in can be seen. The final
        // visibility is set at animation end, so a fade-out finishes as GONE rather than an
        // invisible view still taking space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            progressView.setVisibility(View.VISIBLE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reloads the voucher list with the current cabid and iCityid.
     */
    public void onReload() {
        tpayAsync = new RechargeAsync();
        tpayAsync.execute();
    }

    /**
     * GETs the active payment method. On status 200, the container holding this fragment is
     * replaced with PaymentRedirectFragment, which receives the mobile number, amount, value,
     * data.sUrl, city id and currency code. Any other status, parse error or network error shows a
     * retry toast.
     */
    public void onTPayInfo(final String amount) {
        startDialog();
        new PrefsManager(getActivity());
        String URL = "https://webapp.cabservice.example/cabportal/index.php?r=Booking/getActivePaymentMethod";
        Log.e(TAG, "onTPayInfo url=>" + URL);
        StringRequest payInfoRequest = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that arrives after the fragment was detached is dropped.
                if (!isAdded())
                    return;
                stopDialog();
                try {
                    Log.d("T_PAY_RESPONSE", response);
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("status") == 200) {
                        Bundle bundle = new Bundle();
                        FragmentManager manager = getFragmentManager();
                        FragmentTransaction ft;
                        ft = manager.beginTransaction();
                        Fragment paymentwebview = new PaymentRedirectFragment();
                        // Section number -1 is passed to the payment screen where this fragment
                        // uses a menu section number.
                        bundle.putInt(ARG_SECTION_NUMBER, -1);
                        bundle.putString("mobile", mobileNo.getText().toString());
                        bundle.putString("vAmount", vAmount.getText().toString());
                        bundle.putString("vValue", vValue.getText().toString());
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        bundle.putString("url", dataObject.getString("sUrl"));
                        bundle.putString("cityid", iCityid);
                        bundle.putString("currency_code", currencyCode);
                        paymentwebview.setArguments(bundle);
                        ft.replace(getId(), paymentwebview);
                        ft.commit();
                    } else {
                        Toast.makeText(getActivity(), "There is sme problem, Please try again!", Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "There is sme problem, Please try again!", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                stopDialog();
                Toast.makeText(getActivity(), "There is sme problem, Please try again!", Toast.LENGTH_LONG).show();
            }
        });
        // Caching is off, so each tap asks the server again: 6000 ms initial timeout with Volley's
        // default retries and backoff multiplier.
        payInfoRequest.setShouldCache(false);
        payInfoRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyVolleySingleton.getInstance(getActivity()).addToRequestQueue(payInfoRequest);
    }


    /**
     * A non-cancellable dialog keeps the user from tapping pay again while the payment-method
     * request is pending.
     */
    public void startDialog() {
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Called from both response paths; nulling the field makes a second call harmless.
     */
    public void stopDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

    }
}
