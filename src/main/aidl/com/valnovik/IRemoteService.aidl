package com.valnovik;

import com.valnovik.IRemoteServiceCallBack;

/** The trip meter that MeterService runs for a bound trip screen. */
interface IRemoteService {
    void registerCallBack(IRemoteServiceCallBack callback);
    void unregisterCallBack(IRemoteServiceCallBack callback);
    void onStart(String rideId, long startTravelTime, long startWaitingTime, double start_meter);
    void onStop();
    long getTravelTime();
    long getWaitingTime();
    double getDistanceInKm();
}
