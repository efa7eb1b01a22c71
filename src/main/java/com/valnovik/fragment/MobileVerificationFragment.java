package com.valnovik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.utils.ConnectionDetector;
import com.valnovik.utils.JSONClassForVerificationMobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Asks for a mobile number and verifies it in the background. On result "V1" or "V2" it replaces
 * the container with RechargeFragment, carrying the number, city id and cab id.
 */
public class MobileVerificationFragment extends Fragment {

	private View view;
	EditText mMobileNo;
	static Button mVerifyBtn;
	ConnectionDetector connectionDetector;
	private ProgressDialog dialog;
	private VerificationAsync verificationAsync;

	/**
	 * RechargeResponse writes them on the background thread, and onPostExecute reads them
	 * afterwards. They belong to this instance, so no earlier verification's ids carry over.
	 */
	private String sCid;
	private String sCopId;
	public static MobileVerificationFragment newInstance(int sectionNumber) {
		MobileVerificationFragment fragment = new MobileVerificationFragment();
		Bundle args = new Bundle();
		args.putInt("pos", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept and reused. On reuse it is removed from its old parent, if it
		// still has one, because a view with a parent cannot be added again.
		if (view == null) {
			view = inflater.inflate(R.layout.checkmobilenumber, container,
					false);

			mVerifyBtn = (Button) view.findViewById(R.id.verifybtn);
			mMobileNo = (EditText) view.findViewById(R.id.mobno);

			Bundle args = getArguments();
			mVerifyBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Needs exactly 10 characters that are not all whitespace.
					if (mMobileNo.getText().length() == 10
							&& !TextUtils.isEmpty(mMobileNo.getText().toString()
									.trim())) {

						verificationAsync = new VerificationAsync();
						verificationAsync.execute();
					} else {
						mMobileNo
								.setError("Please enter 10 digit mobile number");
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
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public class VerificationAsync extends AsyncTask<Context, Void, Void> {

		ProgressDialog dialog = new ProgressDialog(getActivity());
		String rechargeResult = "";
		String response = "";
		String message = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog.setMessage("Loading.... ");
			dialog.setCancelable(true);
			dialog.show();

		}

		/**
		 * Any exception is swallowed. rechargeResult then stays "", or is null from a parse
		 * failure, and both end in the connection error toast; only a reply the server gave
		 * ends in the "not registered" toast.
		 */
		@Override
		protected Void doInBackground(Context... params) {
			try {
				response = new JSONClassForVerificationMobile()
						.Post(mMobileNo.getText().toString().trim());
				Log.d("Response verify mobile", response);
				rechargeResult = RechargeResponse(response);
				Log.d("Response message", rechargeResult);

			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
		
			// "V1" and "V2" navigate in exactly the same way.
			if ("V1".equals(rechargeResult)) {

			Bundle args = new Bundle();
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				Fragment fragment = new RechargeFragment();
				args.putString("Mobilenum", mMobileNo.getText().toString().trim());
				args.putString("iCityid", sCid);
				args.putString("cabid", sCopId);
				
				fragment.setArguments(args);
				ft.replace(R.id.container, fragment);
				ft.commitAllowingStateLoss();

			} else if ("V2".equals(rechargeResult)) {

				Bundle args = new Bundle();
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				Fragment fragment = new RechargeFragment();
				
				
				
				args.putString("Mobilenum", mMobileNo.getText().toString().trim());
				args.putString("iCityid", sCid);
				args.putString("cabid", sCopId);
			
				fragment.setArguments(args);
				ft.replace(R.id.container, fragment);
				ft.commitAllowingStateLoss();

			} else if (TextUtils.isEmpty(rechargeResult)) {

				Toast.makeText(getActivity(), R.string.connection_error,
						Toast.LENGTH_LONG).show();

			} else {

				Toast.makeText(getActivity(), "Your number is not registered.",
						Toast.LENGTH_LONG).show();

			}

		}

	}

	/**
	 * Returns Response.success, or null if parsing fails. sCid and sCopId are overwritten for
	 * every data entry, so the last entry wins; an entry without one of its fields keeps the rest.
	 * mobilenumber and ownerphone are only logged.
	 */
	private String RechargeResponse(String response) {
		String success = null;
		try {

			Object json = new JSONTokener(response).nextValue();
			JSONObject jsonObject = ((JSONObject) json).getJSONObject("Response");
			success = jsonObject.getString("success");
			Log.d("success", success);
			JSONArray jsonArraydata = jsonObject.getJSONArray("data");

			for (int i = 0; i < jsonArraydata.length(); i++) {

				JSONObject objJsondata = jsonArraydata.getJSONObject(i);

				try {
					sCid = objJsondata.getString("icityid");
					Log.d("icityid", objJsondata.getString("icityid"));
				} catch (JSONException e) {
				}
				try {
					sCopId = objJsondata.getString("copid");
					Log.d("copid", objJsondata.getString("copid"));
				} catch (JSONException e) {
				}
				try {
					String Mobilenumber = objJsondata
							.getString("mobilenumber");
					Log.d("mobilenumber",
							objJsondata.getString("mobilenumber"));
				} catch (JSONException e) {

				}
				try {
					String sOwnerPhone = objJsondata.getString("ownerphone");
					Log.d("ownerphone", objJsondata.getString("ownerphone"));
				} catch (JSONException e) {
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// A reply that arrives after this screen has gone is dropped.
		if (verificationAsync != null) {
			verificationAsync.cancel(true);
		}
		// Dropping the cached view means it is reused only while this fragment lives.
		view = null;
	}

}
