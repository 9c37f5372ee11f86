/*
 * Wraps one Calendar in a Serializable holder so it can travel in an Intent extra. The reference
 * is stored and handed back unchanged.
 */
package com.TalveNix;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Carries the month to show in the "calendar" extra of TalveNix.
 */
public class CalendarActivityModel implements Serializable {

    private final Calendar calendar;

    public CalendarActivityModel(Calendar calendar) {
        this.calendar = calendar;
    }

    public Calendar getCalendar() {
        return calendar;
    }
}
