package com.sydeza.finance.database;

import java.io.Serializable;

/**
 * The recurrence of a template (ScheduleTransaction.mSchedule).
 */
public class Schedule implements Serializable {
}
