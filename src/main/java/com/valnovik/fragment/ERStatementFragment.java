package com.valnovik.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnovik.R;
import com.valnovik.activity.MyActivity;

/**
 * The statements screen in two tabs: the months of the trip statement (EStatementFragment) and of
 * the recharge statement (RechargeMonthFragment). A tapped month goes to MyActivity.
 */
public class ERStatementFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    private static final int[] TAB_TITLES = {R.string.tab_trip_statement, R.string.tab_recharge_statement};

    /**
     * The section number is reported to the host in onResume, so the drawer shows this entry.
     */
    public static ERStatementFragment newInstance(int sectionNumber) {
        ERStatementFragment fragment = new ERStatementFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_tabs, container, false);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new EStatementFragment() : new RechargeMonthFragment();
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        return pager;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }
}
