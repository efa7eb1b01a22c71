/*
 * Turns each UserDate from Constant.getDates() into a month label through the txt_text_short
 * format and shows the labels in a plain list. The same dates list stays behind the rows, so a
 * tapped row finds its own UserDate again. The host gets the tap only if it implements
 * OnFragmentInteractionListener; with any other host, taps do nothing.
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valnovik.R;
import com.valnovik.utils.Constant;
import com.valnovik.utils.UserDate;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the months from Constant.getDates(). A tap passes that month's first and last date and its
 * label to the host activity through OnFragmentInteractionListener.
 */
public class EStatementFragment extends Fragment {

    /**
     * Set only when the host implements the interface, and reset to null in onDetach so a detached
     * fragment never calls back into its old activity.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recharge_statement_month, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listview);

        // Kept final so the click listener can read it. The labels are built in the same order, so
        // list position n is always dates.get(n).
        final List<UserDate> dates = Constant.getDates();
        List<String> months = new ArrayList<>();
        for (UserDate date : dates) {
            months.add(getString(R.string.txt_text_short, date.getMonth()));
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.drawer_list_item,
                android.R.id.text1, months));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null when the host lacks the interface or the fragment is detached; the tap is
                // then dropped.
                if (mListener != null) {
                    UserDate date = dates.get(position);
                    mListener.onFragmentInteraction(date.getStartDate(), date.getEndDate(), date.getMonth());
                }
            }
        });
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String startDate, String endDate, String month);
    }
}
