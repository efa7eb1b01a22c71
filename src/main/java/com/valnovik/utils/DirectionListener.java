/*
 * Callbacks GetDirectionTask uses to report decoded route segments as they arrive and the task's
 * final outcome.
 */
package com.valnovik.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface DirectionListener {

    void onDirectionTaskCancel();

    void onDirectionCompleted();

    void onDirectionTaskError();

    void onDirectionTaskBackground(List<LatLng> latLng);
}
