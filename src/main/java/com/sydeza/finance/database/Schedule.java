package com.sydeza.finance.database;

import java.io.Serializable;

/**
 * The recurrence of a template (ScheduleTransaction.mSchedule). PeriodType uses the period codes
 * of budgets: 0 none (a plain template), 1 day, 2 week, 8 two weeks, 3 month, 4 quarter, 5 year;
 * the next occurrence is the date of the template's transaction.
 */
public class Schedule implements Serializable {
    public int PeriodType;
}
