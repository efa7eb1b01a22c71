/*
 * Loads and lists one month's recharge payments for the driver. onCreateView and the refresh
 * button each start a RechargeHistoryEventListTask, which posts the year, the month and the stored
 * driver mobile number through JSONClassForRechargeHistory off the main thread.
 * RechargeHistoryResponse turns the reply into DSR rows in the static arraydata list, leaving out
 * fine payments. onPostExecute then reverses that list and binds it to the ListView, or shows a
 * toast. The month list, keyboard hiding and the host listener come from RechargeMonthFragment,
 * and onDestroy cancels the last task started.
 */
package com.valnovik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.entity.DSR;
import com.valnovik.utils.ConnectionDetector;
import com.valnovik.utils.JSONClassForRechargeHistory;
import com.valnovik.utils.PrefsManager;
import com.valnovik.utils.RechargeHistoryAdapter;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RechargeHistoryFragment extends RechargeMonthFragment{

	private static final String ARG_SECTION_NUMBER = "section_number";
	private View view;
	/**
	 * These are fields, not locals, so a key missing from one entry makes getString throw and
	 * leaves the previous entry's value in place; the fine filter then tests that earlier
	 * payment_type.
	 */
	String month,amt_collected,amt_recharge,time_payment,payment_type,payment_mode,remarks;
	ConnectionDetector connectionDetector;
	ListView listView;
	/**
	 * Shared by all instances: each parse replaces it, and onPostExecute reads whatever the latest
	 * parse left.
	 */
	static ArrayList<DSR> arraydata;
	RechargeHistoryAdapter rechargeHistoryAdapter;
	private RechargeHistoryEventListTask rechargeHistoryEventListTask;
	RelativeLayout refreshbtn;

	/**
	 * The month goes under "recharge" and the year under "year"; doInBackground reads both back
	 * from getArguments.
	 */
	public static RechargeHistoryFragment newInstance(int sectionNumber, String month, String year) {
		RechargeHistoryFragment fragment = new RechargeHistoryFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		args.putString("recharge", month);
		args.putString("year", year);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		// super.onCreateView is not called, so the parent's month list is not inflated for this
		// screen.
		view =inflater.inflate(R.layout.rechargedetail, container,false);
		refreshbtn = (RelativeLayout)view.findViewById(R.id.refreshbtn);
		Bundle bundle = getArguments();
		if(bundle != null)
		{
			month= bundle.getString("recharge");
			try
			{
				Log.d("pos",""+getArguments().getString("recharge"));
			}
			catch(Exception ex)
			{}
		}
		listView = (ListView)view.findViewById(R.id.listview);
		rechargeHistoryEventListTask = new RechargeHistoryEventListTask();
		// The first load runs without the connection check that the refresh button makes.
		rechargeHistoryEventListTask.execute();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// refreshbtn was assigned in onCreateView, which runs before onActivityCreated.
		refreshbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				connectionDetector = new ConnectionDetector(getActivity());
				if (connectionDetector.isConnectingToInternet()) {
					try {
						// An AsyncTask instance can execute only once, so each refresh builds a
						// new task.
						rechargeHistoryEventListTask = new RechargeHistoryEventListTask();
						rechargeHistoryEventListTask.execute();

					}catch (IndexOutOfBoundsException e) 
					{
						Toast.makeText(getActivity(),"There is no internet connection", Toast.LENGTH_LONG).show();
					}
				} 
				else {
					
					Toast.makeText(getActivity(),"There is no internet connection.", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The Context parameter is never read, since execute is called with no arguments; s and
	 * message carry the results from the background thread to onPostExecute.
	 */
	private class RechargeHistoryEventListTask extends AsyncTask<Context,Void, Void>
	{
		ProgressDialog dialog;
		String s = "";
		String message = "";
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The dialog cannot be dismissed by the user and stays up until onPostExecute or
			// onDestroy closes it.
			dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Context... params) 
		{
			// Any failure leaves message empty, so onPostExecute falls through to the "No data
			// found" toast.
			try
			{
				PrefsManager prefsManager = new PrefsManager(getActivity());

				s = new JSONClassForRechargeHistory().Post(getArguments().getString("year"),getArguments().getString("recharge"),prefsManager.getDriverMobileNumber());
				message = RechargeHistoryResponse(s);
				
			}
			catch(Exception ex)
			{}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			try
			{
				// message is the "success" string from the reply. If parsing failed before that
				// key was read, message is null, and the resulting NullPointerException is
				// swallowed below with no toast.
				if(message .equals("S"))
				{
					if(arraydata.size() != 0)
					{
						// Rows are reversed in place, and the serials set during parsing travel
						// with them. Three rows numbered 1, 2, 3 therefore show 3, 2, 1 from top
						// to bottom.
						Collections.reverse(arraydata);
						rechargeHistoryAdapter = new RechargeHistoryAdapter(getActivity(),R.layout.monthdetail_list,arraydata);
						listView.setAdapter(rechargeHistoryAdapter);
					}
					else
					{
						Toast.makeText(getActivity(),"No data found for this month", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(getActivity(),"No data found for this month", Toast.LENGTH_LONG).show();
				}
			}
			catch(NullPointerException e)
			{

			}
		}
	}

	/**
	 * Expects an object whose "Response" array holds, at index 0, a "success" string and a "data"
	 * array. It returns that string, or null if a JSONException is thrown before it is read.
	 */
	private String RechargeHistoryResponse(String response)
	{
		String success = null;
		DSR setterGetterDSR;
		// A fresh list on each call means arraydata holds only this reply's rows.
		arraydata = new ArrayList<DSR>();
		JSONObject jsonObjectmain = null;
		JSONObject objJson;
		JSONArray jArray = null, jsondata = null;
		try
		{
			Object json = new JSONTokener(response).nextValue();
			// A top-level value that is not an object throws ClassCastException, which is not
			// caught here and ends up in doInBackground's catch.
			objJson =(JSONObject) json;
			jArray = objJson.getJSONArray("Response");
			jsonObjectmain= jArray.getJSONObject(0);
			success = jsonObjectmain.getString("success");
			Log.d("test", success);
			jsondata= jsonObjectmain.getJSONArray("data");
			for (int i = 0; i < jsondata.length(); i++)
			{
				JSONObject objJsondata=jsondata.getJSONObject(i);

				setterGetterDSR = new DSR();
				try
				{
					// The serial counts every entry, including fines dropped later. If entry 2 is
					// a fine, the kept rows show serials 1 and 3.
					int count = i+1;
					setterGetterDSR.setSerialnumber(""+count);
					Log.d("count",""+count);
				}
				catch(Exception e){}

				try
				{
					// Each key has its own try, so a missing key only skips that setter and the
					// row is still added.
					amt_collected=objJsondata.getString("amount_collected");
					setterGetterDSR.setAmt_collected(amt_collected);
					Log.d("amt_collected",amt_collected);
				}
				catch(Exception e){}
				try
				{
					amt_recharge=objJsondata.getString("recharge_amount");
					Log.d("amt_recharge",amt_recharge);
					setterGetterDSR.setAmt_recharge(amt_recharge);
				}
				catch(Exception e){}
				try
				{
					time_payment=objJsondata.getString("time_payment");
					Log.d("time_payment",time_payment);
					setterGetterDSR.setTime_payment(time_payment);
				}
				catch(Exception e){}
				try
				{
					payment_type=objJsondata.getString("payment_type");
					Log.d("payment_type",payment_type);
					setterGetterDSR.setPayment_type(payment_type);
				}
				catch(Exception e){}
				try
				{
					payment_mode=objJsondata.getString("payment_mode");
					setterGetterDSR.setPayment_mode(payment_mode);
					Log.d("payment_mode",payment_mode);
				}
				catch(Exception e){}
				try
				{
					remarks=objJsondata.getString("remarks");
					Log.d("remarks",remarks);
					setterGetterDSR.setRemarks(remarks);
				}
				catch(Exception e){}

				// fines are not shown in the recharge history
				if(TextUtils.equals(payment_type, "other_fine") || TextUtils.equals(payment_type, "late_fine") || TextUtils.equals(payment_type, "noshow_fine") || TextUtils.equals(payment_type, "cust_cancellation_fine") || TextUtils.equals(payment_type, "cancellation_fine"))
				{
					System.out.print("No need to add");
				}
				else
				{
					arraydata.add(setterGetterDSR);
					arraydata.trimToSize();
				}

			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return success;


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the listener inherited from RechargeMonthFragment, which onAttach set to the host
		// activity.
		statementListener = null;
		// A load still running is cancelled, and its dialog closed with the screen.
		if (rechargeHistoryEventListTask != null) {
			// After cancel, onPostExecute does not run, so the dialog it would have closed is
			// dismissed here instead.
			rechargeHistoryEventListTask.cancel(true);
			rechargeHistoryEventListTask.dialog.dismiss();
		}
	}
}
