// Stand-in for Play services' com.google.android.gms.maps.MapFragment: its view is a MapView.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    /** The map of the fragment's view, or null while the fragment has no view. */
    public GoogleMap getMap() {
        return getView() == null ? null : ((MapView) getView()).getMap();
    }

    @Override
    public void onDestroyView() {
        ((MapView) getView()).onDestroy();
        super.onDestroyView();
    }
}
