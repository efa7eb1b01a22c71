/*
 * Lets a driver pick a prepaid voucher and go on to payment. On view creation, and on each refresh
 * tap, RechargeAsync posts the cab and city ids from the arguments. RechargeResponse parses the
 * reply into arrayData, and a success marker gives the list a new adapter. Tapping a row copies
 * its price and value into two text views. The pay button passes the mobile number and those two
 * values to PaymentRedirectFragment only when all three are non-empty.
 */
package com.valnovik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.entity.DSR;
import com.valnovik.utils.ConnectionDetector;
import com.valnovik.utils.JSONClassForRecharge;
import com.valnovik.utils.RechargeAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PaymentRechargeFragment extends Fragment {

    private View view;
    WebView webview;
    Boolean login = false;
    String loginid;
    ConnectionDetector connectionDetector;
    private ProgressDialog dialog;
    static TextView mName, mAmmount, mRequestid;
    static Button paybtn;
    ListView listView;
    TextView mobileNo, vAmount, vValue;
    ArrayList<DSR> arrayData;
    RechargeAdapter dataAdapter;
    private RechargeAsync tpayAsync;
    RelativeLayout refreshBtn;
    String cabid, iCityid;
    RelativeLayout vAmountLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Setup runs on first inflation only; later calls reuse the view together with its
        // listeners and loaded list.
        if (view == null) {

            view = inflater.inflate(R.layout.rechargepage, container, false);

            mobileNo = (TextView) view.findViewById(R.id.mobile);
            vAmount = (TextView) view.findViewById(R.id.vAmount);
            vValue = (TextView) view.findViewById(R.id.vValue);
            listView = (ListView) view.findViewById(R.id.listview);
            paybtn = (Button) view.findViewById(R.id.pay);
            refreshBtn = (RelativeLayout) view.findViewById(R.id.refreshbtn);
            vAmountLayout = (RelativeLayout) view.findViewById(R.id.vAmountLayout);

            Log.d("uid", getActivity().getSharedPreferences("userid", Context.MODE_PRIVATE).getString("uid", "").toString().trim());

            // The arguments carry the mobile number shown on screen and the cab and city ids that
            // the voucher request needs.
            Bundle arg = getArguments();
            if (arg != null) {
                arg.getString("Mobilenum");
                cabid = arg.getString("cabid");
                iCityid = arg.getString("iCityid");
            }
            mobileNo.setText(arg.getString("Mobilenum"));
            // Vouchers load straight away. Each refresh tap starts another task and overwrites
            // tpayAsync, so onDestroy cancels only the latest one.
            tpayAsync = new RechargeAsync();
            tpayAsync.execute();

            refreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tpayAsync = new RechargeAsync();
                    tpayAsync.execute();
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                    // The row comes from the shown adapter, since a reload rebuilds arrayData
                    // before the adapter is replaced, or keeps the old adapter when it fails.
                    DSR getterSetter = (DSR) a.getItemAtPosition(position);


                    getterSetter.getiVoucherPrice();
                    getterSetter.getiVoucherValue();

                    vAmount.setText(getterSetter.getiVoucherPrice());
                    vValue.setText(getterSetter.getiVoucherValue());

                }
            });


            paybtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Nothing happens when the mobile number is empty or no voucher has been
                    // chosen, and no message is shown in either case.
                    if (mobileNo.getText().length() != 0) {
                        if ((vAmount.getText().length() != 0)
                                && (vValue.getText().length() != 0)) {

                            Bundle bundle = new Bundle();
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            Fragment paymentwebview = new PaymentRedirectFragment();
                            bundle.putString("mobile", mobileNo.getText().toString());
                            bundle.putString("vAmount", vAmount.getText().toString());
                            bundle.putString("vValue", vValue.getText().toString());
                            paymentwebview.setArguments(bundle);
                            // Replaces the fragment in R.id.container without adding to the back
                            // stack.
                            ft.replace(R.id.container, paymentwebview);
                            ft.commit();
                        }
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
        // Placed here because getView needs the view made in onCreateView; it hides the keyboard
        // from that view's window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks the host window to keep the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Parses a reply shaped as {Response:[{success, data:[{iVoucherPrice, iVoucherValue}]}]},
     * reading only the first element of Response. Each voucher becomes a DSR numbered from 1, so
     * three entries get serials 1, 2 and 3. On a JSON error it keeps the vouchers parsed so far.
     * It then returns the success text if that was already read, otherwise null.
     */
    private String RechargeResponse(String response) {
        String message = null;
        // A new list is made on each call, so a reload does not add to earlier vouchers.
        arrayData = new ArrayList<DSR>();

        try {
            // nextValue is cast to JSONObject. A reply that is not a JSON object throws
            // ClassCastException, which passes up to doInBackground's catch.
            JSONObject jsonRootObject = (JSONObject) new JSONTokener(
                    response).nextValue();

            JSONArray children = jsonRootObject.getJSONArray("Response");

            JSONObject jsonArraychild = children.getJSONObject(0);

            message = jsonArraychild.getString("success");

            JSONArray jsonArraydata = jsonArraychild.getJSONArray("data");

            for (int i = 0; i < jsonArraydata.length(); i++) {
                DSR setterGetterDSR = new DSR();
                JSONObject objJsondata = jsonArraydata.getJSONObject(i);
                int count = i + 1;
                try {
                    setterGetterDSR.setSerialnumber(count + "");
                    Log.d("count", count + "");
                } catch (Exception e) {
                }
                Log.d("iVoucherPrice", objJsondata.getString("iVoucherPrice"));
                setterGetterDSR.setiVoucherPrice(objJsondata.getString("iVoucherPrice"));
                Log.d("iVoucherPrice", objJsondata.getString("iVoucherValue"));
                setterGetterDSR.setiVoucherValue(objJsondata.getString("iVoucherValue"));


                arrayData.add(setterGetterDSR);
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return message;
    }


    /**
     * Called when the fragment is no longer in use. This is called before
     * {@link #onDetach()}.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        view = null;
        // A voucher load still running is cancelled, and its dialog closed with the screen.
        if (tpayAsync != null) {
            tpayAsync.cancel(true);
            tpayAsync.dialog.dismiss();
        }
    }

    /**
     * Loads the voucher options for the cab and city. The outcome is carried in the fields s and
     * arrayData, not in the return value.
     */
    public class RechargeAsync extends AsyncTask<Context, Void, Void> {


        /**
         * Created along with each task, so every run has its own dialog; onDestroy dismisses the
         * one held by the latest task.
         */
        ProgressDialog dialog = new ProgressDialog(
                getActivity());

        String s = "", Response = "", message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage("Loading.... ");
            // The user can dismiss the dialog with back while the request keeps running.
            dialog.setCancelable(true);

            dialog.show();


        }


        @Override
        protected Void doInBackground(Context... mcontext) {
            try {

                // The post and the parse both run on the worker thread. Any exception is
                // swallowed, leaving s empty if it happens before s is assigned.
                Response = new JSONClassForRecharge().Post(cabid, iCityid);

                Log.d("Response Payment", Response);

                s = RechargeResponse(Response);
                Log.d("Response message", s);


            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

            super.onPostExecute(result);
            dialog.dismiss();
            // The parsed status may be null when the response could not be read
            if ("S".equals(s)) {
                // The list is replaced only when the success marker is exactly "S"; otherwise the
                // previous adapter, if there is one, stays shown.
                dataAdapter = new RechargeAdapter(getActivity(), R.layout.prepaidvoucher_list, arrayData);


                listView.setAdapter(dataAdapter);
            }


        }

    }

}
