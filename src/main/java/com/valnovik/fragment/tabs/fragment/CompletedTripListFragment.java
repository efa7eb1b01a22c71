/*
 * Overrides TripListFragment's hooks for trip type, empty text and tap, so the inherited request
 * and list code serve completed trips. A tap goes to its own listener interface.
 */
package com.valnovik.fragment.tabs.fragment;

import android.app.Activity;

import com.valnovik.R;
import com.valnovik.entity.TripEntity;

/**
 * The driver's completed trips: TripListFragment with triptype "completed" and its own listener.
 */
public class CompletedTripListFragment extends TripListFragment {

    private OnCompletedTripFragmentInteractionListener mListener;

    @Override
    protected String getTripType() {
        return "completed";
    }

    @Override
    protected int getEmptyText() {
        return R.string.lst_empty_string_completed;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The base onAttach may also set TripListFragment's listener, but the onTripClick below
        // sends taps only to this one.
        if (activity instanceof OnCompletedTripFragmentInteractionListener) {
            mListener = (OnCompletedTripFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    protected void onTripClick(TripEntity tripEntity) {
        // Null when the host lacks the interface or after onDetach; the tap is then ignored.
        if (null != mListener) {
            mListener.onCompletedTripFragmentInteraction(tripEntity);
        }
    }

    public interface OnCompletedTripFragmentInteractionListener {
        void onCompletedTripFragmentInteraction(TripEntity tripEntity);
    }
}
