package com.valnovik.utils;

import com.valnovik.entity.TripEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders trips by their distance from the driver ("dis", nearest first) or by pickup time,
 * earliest first (BY_TIME_ASC) or latest first (BY_TIME_DES). Pickup date and time are read as
 * RawMapFragment reads them; a trip whose pickup can't be parsed counts as the earliest.
 */
public class ListComparator implements Comparator<TripEntity> {

    public enum FilterType {
        BY_DISTANCE, BY_TIME_ASC, BY_TIME_DES
    }

    private FilterType mFilterType;

    public ListComparator(FilterType filterType) {
        mFilterType = filterType;
    }

    @Override
    public int compare(TripEntity lhs, TripEntity rhs) {
        switch (mFilterType) {
            case BY_DISTANCE:
                return Double.compare(lhs.getDist(), rhs.getDist());
            case BY_TIME_ASC:
                return Long.compare(getPickupMillis(lhs), getPickupMillis(rhs));
            default:
                return Long.compare(getPickupMillis(rhs), getPickupMillis(lhs));
        }
    }

    private static long getPickupMillis(TripEntity tripEntity) {
        try {
            return new SimpleDateFormat("EEE,dd-MMM-yyyy hh:mm aa", Locale.US)
                    .parse(tripEntity.getPickupDate() + " " + tripEntity.getPickupTime()).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }
}
