/*
 * Lists the driver's customer payments in a pull-to-refresh list, fetched page by page.
 * onPaymentGet queues a Volley POST with the driver's mobile number and an offset, and the
 * fragment itself receives the result. onResponse appends each page's rows to items through
 * loadData and stores the server's next_limit as the next offset in count. The adapter reads items
 * directly, so a notifyDataSetChanged after loading is enough to redraw the list. Each pull
 * triggers the next request.
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valnovik.R;
import com.valnovik.entity.CustomerPayment;
import com.valnovik.utils.MyVolleySingleton;
import com.valnovik.utils.PrefsManager;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustPaymentFragment extends Fragment implements Response.ErrorListener,Response.Listener<String>
{

    private static final String TAG = "CustPaymentFragment";
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Per-attempt socket timeout for the payment request; retries and backoff use Volley's
     * defaults.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 6000;
    /**
     * One map reused by every request: onPaymentGet overwrites both keys before queuing, and
     * getParams returns this same map.
     */
    private Map<String, String> jsonParams = new HashMap<>();
    private PullToRefreshListView custPaymentList;
    private PullToRefreshListViewAdapter adapter;
    private ProgressDialog dialog;
    /**
     * Offset of the next page: 0 at first, then replaced by next_limit after each page with status
     * "1".
     */
    private int count = 0;
    /**
     * Rows build up across pages and are never cleared here, so each page is appended after the
     * last.
     */
    private ArrayList<CustomerPayment> items = new ArrayList<>();


    public CustPaymentFragment()
    {

    }


    public static CustPaymentFragment newInstance(int sectionNumber) {
        CustPaymentFragment fragment = new CustPaymentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {

        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.fragment_cust_payment, container, false);

        custPaymentList = (PullToRefreshListView)view.findViewById(R.id.custPayList);

        // Shown by the list whenever the adapter's count is 0.
        TextView tv = (TextView) view.findViewById(R.id.empty_view);

        custPaymentList.setEmptyView(tv);
        // PullToRefreshListViewAdapter is declared abstract, so an empty anonymous subclass is
        // needed to create one.
        adapter = new PullToRefreshListViewAdapter() {
        };

        custPaymentList.setAdapter(adapter);

        dialog = new ProgressDialog(getActivity());

        // The first request uses count 0, the first page.
        onPaymentGet(count);

        custPaymentList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Load the next page once the first one has arrived, else the first page again
                if (count != 0 || items.isEmpty())
                    onPaymentGet(count);

                // The refresh indicator is closed after 2000 ms whether or not the response has
                // arrived.
                custPaymentList.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        custPaymentList.onRefreshComplete();
                    }
                }, 2000);
            }
        });

        return view;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onErrorResponse(VolleyError error)
    {
        // An error that arrives after the fragment was detached is dropped.
        if (getActivity() == null)
            return;
        Toast.makeText(getActivity(),"Internet Problem!",Toast.LENGTH_LONG).show();
    }

    /**
     * For {"status":"1","next_limit":"10","data":[...]}, the rows are appended and count becomes
     * 10. Any other status leaves items and count unchanged. Parse errors are swallowed, and
     * nothing is shown to the user.
     */
    @Override
    public void onResponse(String response)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("status").equals("1"))
            {
                loadData(jsonObject);
                // Runs after loadData, so a next_limit that is missing or not an integer still
                // keeps that page's rows but leaves count at its old offset.
                count = Integer.parseInt(jsonObject.getString("next_limit"));
            }else
                System.out.println("No Records");
        }catch (Exception e)
        {
        }
    }


    /**
     * The parameter shadows the field; callers pass the field's current value.
     */
    public void onPaymentGet(int count)
    {
        PrefsManager prefs = new PrefsManager(getActivity());

        jsonParams.put("mobile_driver", prefs.getDriverMobileNumber());
        // Sent as the offset the server starts the page from.
        jsonParams.put("s_limit",String.valueOf(count));

        String url = "https://webapp.bookmycab.com/Admin/paytym/getPaymentDetail.php";

        Log.e(TAG,"onPaymentGet url=>" + url);

        // Every call uses the app's one request queue.
        RequestQueue volley = MyVolleySingleton.getInstance(getActivity()).getRequestQueue();

        StringRequest mRequest = new StringRequest(Request.Method.POST,url, CustPaymentFragment.this,CustPaymentFragment.this)
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                return jsonParams;
            }
        };
        mRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off, so every refresh goes to the server.
        mRequest.setShouldCache(false);
        volley.add(mRequest);
    }

    /**
     * Every row needs all six keys. A missing key throws, and the catch ends the loop while
     * keeping the rows already added. The adapter is refreshed in either case.
     */
    public void loadData(JSONObject jsonObject)
    {
        try
        {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0;i<jsonArray.length();i++)
            {
                JSONObject json_row = jsonArray.getJSONObject(i);
                CustomerPayment customerPayment = new CustomerPayment();
                customerPayment.setCust_mobile(json_row.getString("customer_mobile"));
                customerPayment.setTrip_id(json_row.getString("trip_id"));
                customerPayment.setAmount(json_row.getString("advance_amount"));
                customerPayment.setTotal_fair(json_row.getString("total_fare"));
                customerPayment.setTxn_ref_id(json_row.getString("txn_id"));
                customerPayment.setDate_time(json_row.getString("datetime"));
                items.add(customerPayment);
            }
        }catch (Exception e)
        {
        }

        // Guards a call made before onCreateView has created the adapter.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    /**
     * Has no list of its own: count, items and views all read the enclosing fragment's items.
     */
    public abstract class PullToRefreshListViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever rows move.
            return position;
        }

        /**
         * Holds a row's views so a recycled row needs no findViewById calls.
         */
        public class ViewHolder
        {
            public TextView custMob;
            public TextView tripId;
            public TextView amount;
            public TextView totalFair;
            public TextView txnRefId;
            public TextView dateTime;
            public TableRow total_fare_row;
            public TableRow trip_row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CustPaymentFragment.PullToRefreshListViewAdapter.ViewHolder viewHolder;
            // A row is inflated and its holder attached only when no recycled view is given;
            // otherwise the holder is taken from the tag.
            if(convertView == null) {
                convertView  = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_cust_payment,parent,false);
                viewHolder = new CustPaymentFragment.PullToRefreshListViewAdapter.ViewHolder();
                viewHolder.custMob = (TextView)convertView.findViewById(R.id.custMob);
                viewHolder.tripId = (TextView)convertView.findViewById(R.id.tripId);
                viewHolder.amount = (TextView)convertView.findViewById(R.id.amount);
                viewHolder.totalFair = (TextView)convertView.findViewById(R.id.totalFair);
                viewHolder.txnRefId = (TextView)convertView.findViewById(R.id.txnRefId);
                viewHolder.dateTime = (TextView)convertView.findViewById(R.id.datetime);
                viewHolder.total_fare_row = (TableRow)convertView.findViewById(R.id.total_fare_row);
                viewHolder.trip_row = (TableRow)convertView.findViewById(R.id.trip_row);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CustPaymentFragment.PullToRefreshListViewAdapter.ViewHolder) convertView.getTag();
            }
            CustomerPayment record = items.get(position);
            viewHolder.custMob.setText(record.getCust_mobile());
            // org.json's getString turns a JSON null into the text "null", so both that text and
            // an empty id hide the trip row.
            if (TextUtils.isEmpty(record.getTrip_id()) || record.getTrip_id().equals("null"))
                viewHolder.trip_row.setVisibility(View.GONE);
            else
            {
                viewHolder.trip_row.setVisibility(View.VISIBLE);
                viewHolder.tripId.setText(record.getTrip_id());
            }
            viewHolder.amount.setText("Rs. "+record.getAmount());
            viewHolder.totalFair.setText("Rs. "+record.getTotal_fair());
            // The total fare text is set, but its row is hidden for every record.
            viewHolder.total_fare_row.setVisibility(View.GONE);
            viewHolder.txnRefId.setText(record.getTxn_ref_id());
            viewHolder.dateTime.setText(record.getDate_time());

            return convertView;
        }
    }
}
