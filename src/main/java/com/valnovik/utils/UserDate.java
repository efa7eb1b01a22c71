package com.valnovik.utils;

/**
 * One statement month as Constant.getDates builds it: month "MM-yyyy (MMMM)", year "yyyy", and
 * the start and end dates "yyyy-MM-01" / "yyyy-MM-31".
 */
public class UserDate {

    private String month;
    private String year;
    private String startDate;
    private String endDate;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
