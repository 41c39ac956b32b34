/*
 * Plain holder for one saved range: times as display text such as 1:00 PM and dates as text, each
 * stored and returned as given without parsing.
 */
package com.Melvotec.flash.co.ca.sms1.model;

/**
 * One saved date/time range, a row of DBHandler's time_date table.
 */
public class DateTimeModel {
    /**
     * Left at 0 until set; the models from DBHandler.getAllRows carry the id that deleteSingleRow
     * deletes by.
     */
    private int id;
    private String timeFrom;
    private String timeTo;
    private String dateFrom;
    private String dateTo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }
}
