/*
 * Holds one unlock record already formatted for display: RecordPresenter fills who with the user's
 * name or slot number, date as two-digit month/day such as 03/07, and hour and minute as two
 * digits each.
 */
package com.melreria.lock.model;

/**
 * One unlock record of the lock, as shown in the record list.
 */
public class Log {
    private final String who;
    private final String date;
    private final String hour;
    private final String minute;

    public Log(String who, String date, String hour, String minute) {
        this.who = who;
        this.date = date;
        this.hour = hour;
        this.minute = minute;
    }

    public String getWho() {
        return who;
    }

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }
}
