/*
 * Lets the driver change duty status with a switch. Turning the switch off calls onDutyCheck,
 * which shows a blocking progress dialog and posts the driver's mobile number to the
 * updatedriverstatus endpoint. onResponse and onError close that dialog, and parseJsonObject then
 * sets the switch, the stored online flag and the host callback from the reply. The host activity
 * must be a MyActivity and implement OnDutyFragmentListener. onPause puts this fragment's saved
 * state in the application under SAVED_STATE_KEY, and newInstance can apply that state again.
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.activity.BookMyCabApplication;
import com.valnovik.activity.MyActivity;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.valnovik.widget.MySwitch;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DutyFragment.OnDutyFragmentListener} interface
 * to handle interaction events.
 */
public class DutyFragment extends Fragment implements MyVolleyRequest.ResponseListener {
    /**
     * Bundle key for the section number; onAttach and onResume read it back to report the section
     * to MyActivity.
     */
    private static final String ARGS_DUTY = "duty_args";
    /**
     * Key under which onPause stores this fragment's saved state in BookMyCabApplication.
     */
    public static final String SAVED_STATE_KEY = DutyFragment.class.getName();

    /**
     * Assigned in onAttach and called only after a successful status update.
     */
    private OnDutyFragmentListener mListener;

    /**
     * Created in onCreateView and shown by onDutyCheck; both response callbacks cancel it if it is
     * still showing.
     */
    private ProgressDialog dialog;
    private MySwitch mySwitch;
    /**
     * Hold the last success or error text taken from the server reply.
     */
    String msg, errormsg;
    private PrefsManager prefsManager;
    /**
     * Kept so that onDetach can detach this fragment from the request's callbacks.
     */
    private MyVolleyRequest mRequest;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mSection Parameter 1.
     * @return A new instance of fragment DutyFragment.
     */
    public static DutyFragment newInstance(int mSection, SavedState savedState) {
        // The section number goes into the arguments so it survives recreation; a null savedState
        // leaves the fragment with no initial state.
        DutyFragment fragment = new DutyFragment();
        Bundle mArgs = new Bundle();
        mArgs.putInt(ARGS_DUTY, mSection);
        fragment.setArguments(mArgs);
        fragment.setInitialSavedState(savedState);
        return fragment;
    }


    public DutyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onDutyCheck and parseJsonObject both read and write driver data
        // through it.
        prefsManager = new PrefsManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_duty, container, false);

        mySwitch = (MySwitch) rootView.findViewById(R.id.switch1);
        dialog = new ProgressDialog(getActivity());

        // Only a change to unchecked sends a request, so the setChecked(true) calls after a reply
        // never start a new one.
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    onDutyCheck();
            }
        });

        return rootView;
    }


    /**
     * Reports the section again on each resume, so the host's section stays correct after
     * returning to this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MyActivity) getActivity()).onSectionAttached(getArguments().getInt(ARGS_DUTY));
    }

    /**
     * The host must also be a MyActivity, because onSectionAttached is called on it through a
     * cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnDutyFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        ((MyActivity) getActivity()).onSectionAttached(getArguments().getInt(ARGS_DUTY));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps a reply that arrives after detach from reaching this
        // fragment's views.
        if (mRequest != null) {
            mRequest.setResponseListener(null);
            mRequest = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The state saved here is what a caller can later hand to newInstance to restore the
        // fragment.
        final BookMyCabApplication app = (BookMyCabApplication) getActivity().getApplication();
        app.setFragmentSavedState(SAVED_STATE_KEY, getFragmentManager().saveFragmentInstanceState(this));
    }

    public void onDutyCheck() {
        // Not cancelable, so the user cannot act again until onResponse or onError closes it.
        dialog.setCancelable(false);
        dialog.show();
        final Map<String, String> mParams = new HashMap<>();
        mParams.put("mobile", prefsManager.getDriverMobileNumber());
        mParams.put("meterStatus", "1");
        // Sent as fixed strings together with the stored mobile number.
        mParams.put("version_code", "75");
        // Uses the shared instance built from the application context, so the request does not
        // hold on to the activity.
        mRequest = MyVolleyRequest.getInstance(getActivity().getApplicationContext());
        mRequest.setResponseListener(this);
        mRequest.addRequest(mParams, getString(R.string.url_format, "updatedriverstatus"));
    }

    private void parseJsonObject(JSONObject jsonObject) {
        try {
            if (jsonObject.getInt("status") == 200) {
                JSONArray mJsonArray = jsonObject.getJSONArray("data");

                // Only the last element's successmsg is kept: with two elements, the second one's
                // text is toasted. If an element has no successmsg, a JSONException ends parsing
                // before the switch changes.
                for (int i = 0; i < mJsonArray.length(); i++) {
                    JSONObject jSONObject = mJsonArray.getJSONObject(i);
                    msg = jSONObject.getString("successmsg");
                }
                // A non-empty data array means success: the switch, the stored online flag and the
                // host listener all move to the on state.
                if (mJsonArray.length() > 0) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    mySwitch.setChecked(true);
                    prefsManager.setIsDriverOnline(true);

                    if (mListener != null)
                        mListener.onDutyFragmentInteraction();

                } else {
                    try {
                        // An empty data array is a refusal. The switch stays off and the errmsg is
                        // shown in a dialog.
                        mySwitch.setChecked(false);

                        errormsg = jsonObject.getString("errmsg");
                        // The message is split at the first "click". For example, "Docs pending,
                        // please click here" gives "Docs pending, please " as plain text and "
                        // here" as the link text. Without "click", str[1] throws, and the catch
                        // below shows no dialog.
                        String str[] = errormsg.split("click");
                        String Link = "https://www.driverportal.example/driver";
                        String HTML_LINK = "<a href=\"" + Link + "\">" + str[1] + "</a>";
                        String s = str[0].concat(HTML_LINK);
                        // Builds an anchor around the text after "click" so it renders as a link.
                        Spanned result = Html.fromHtml(s);

                        TextView text = new TextView(getActivity());
                        text.setText(result);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        text.setPadding(10, 5, 5, 5);
                        // Without LinkMovementMethod, the link inside the TextView would not
                        // respond to taps.
                        text.setMovementMethod(LinkMovementMethod.getInstance());

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // The dialog can only be closed with OK, which puts the switch back to on.
                        builder.setCancelable(false)
                                .setView(text)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mySwitch.setChecked(true);
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Any status other than 200 leaves the switch off and shows the generic server
                // error.
                mySwitch.setChecked(false);
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        // Closes the progress dialog before parsing, so every reply path leaves it dismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        parseJsonObject(jsonObject);
    }

    @Override
    public void onError(String error) {
        // A network failure puts the switch back to on and closes the dialog.
        mySwitch.setChecked(true);
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        Toast.makeText(getActivity(), "Trouble getting response from server, retry after sometime", Toast.LENGTH_SHORT).show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnDutyFragmentListener {
        /**
         * Called after the server accepts the status change and the online flag has been stored.
         */
        public void onDutyFragmentInteraction();
    }

}
