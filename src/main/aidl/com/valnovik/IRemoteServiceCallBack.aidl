package com.valnovik;

/** What MeterService reports to the trip screen that bound it. */
interface IRemoteServiceCallBack {
    void setDistance(double dis);
    void setTravelTime(String travelTime);
    void setWaitingTime(String waitingTime);
    void onLocationChange(double lat, double lng);
    void onStopMeterService(long travelTime, long waitingTime, double dis);
    void displayErrorDialog();
}
