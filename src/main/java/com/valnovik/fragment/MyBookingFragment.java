/*
 * Puts three trip-list fragments in a ViewPager run by the child fragment manager. The titles come
 * from TAB_TITLES, and the array's length sets the page count. Each resume tells the host which
 * drawer section is showing. refresh() lets the host reload the tab fragments the pager has
 * already created.
 */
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
import com.valnovik.fragment.tabs.fragment.CompletedTripListFragment;
import com.valnovik.fragment.tabs.fragment.TripListFragment;
import com.valnovik.fragment.tabs.fragment.UpComingTripListFragment;

/**
 * The driver's bookings in three tabs: other, upcoming and completed trips. Each tab is a list
 * of the allocatedtrip endpoint and hands a tapped trip to MyActivity.
 */
public class MyBookingFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The order matters: index n titles the page that getItem returns for position n.
     */
    private static final int[] TAB_TITLES = {R.string.tab_current_trips, R.string.tab_upcoming_trips,
            R.string.tab_completed_trips};

    /**
     * The section number is reported to the host in onResume, so the drawer shows this entry.
     */
    public static MyBookingFragment newInstance(int sectionNumber) {
        MyBookingFragment fragment = new MyBookingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tab fragments are nested under this fragment through the child fragment manager, so
        // they belong to it and not to the activity.
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_tabs, container, false);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 2 falls to the default case, and so would any higher position, but
                // getCount keeps the pager to 0..2.
                switch (position) {
                    case 0:
                        return new TripListFragment();
                    case 1:
                        return new UpComingTripListFragment();
                    default:
                        return new CompletedTripListFragment();
                }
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
        // Every tab keeps its view while the pager is shown.
        pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        return pager;
    }

    @Override
    public void onResume() {
        // After the framework's resume, the section number from newInstance's arguments goes to
        // the host. A host that is not MyActivity makes the cast throw, and a fragment created
        // without newInstance has no arguments to read.
        super.onResume();
        ((MyActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Reloads every tab.
     */
    public void refresh() {
        // Only pages the pager has created are in this list, and a null entry fails both checks
        // and is skipped. CompletedTripListFragment extends TripListFragment, so the first check
        // catches the completed tab too.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof TripListFragment) {
                ((TripListFragment) fragment).onRefresh();
            } else if (fragment instanceof UpComingTripListFragment) {
                ((UpComingTripListFragment) fragment).onRefresh();
            }
        }
    }
}
