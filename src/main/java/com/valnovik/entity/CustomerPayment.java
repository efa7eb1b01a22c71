/*
 * Carries one customer payment as six String fields, each read and written through a plain getter
 * and setter pair; no value is parsed, checked or defaulted, so unset fields are null.
 */
package com.valnovik.entity;

public class CustomerPayment {

    private String cust_mobile;
    private String trip_id;
    /**
     * Amount and total_fair are kept apart and never compared here, so any check that the paid
     * amount covers the total, and any numeric parsing, falls to the caller.
     */
    private String amount;
    private String total_fair;
    private String txn_ref_id;
    private String date_time;

    public String getCust_mobile() {
        return cust_mobile;
    }

    public void setCust_mobile(String cust_mobile) {
        this.cust_mobile = cust_mobile;
    }

    public String getTrip_id() {
        return trip_id;
    }

    public void setTrip_id(String trip_id) {
        this.trip_id = trip_id;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTotal_fair() {
        return total_fair;
    }

    public void setTotal_fair(String total_fair) {
        this.total_fair = total_fair;
    }

    public String getTxn_ref_id() {
        return txn_ref_id;
    }

    public void setTxn_ref_id(String txn_ref_id) {
        this.txn_ref_id = txn_ref_id;
    }

    public String getDate_time() {
        return date_time;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }
}
