/*
 * Groups one meter reading's travel time, waiting time and distance; the constructor fills them,
 * yet all three stay public and mutable.
 */
package com.valnovik.entity;

public class MeterEntity {

    public MeterEntity(long travel_time,long waiting_time,double distance){
        this.travel_time = travel_time;
        this.waiting_time = waiting_time;
        this.dis = distance;
    }
    /*Traveling time*/
    public long travel_time;
    /*Waiting time*/
    public long waiting_time;
    /* Distance*/
    public double dis;
}
