package com.sydeza.finance.database;

/**
 * A template or scheduled transaction: its transaction data and its recurrence. The ID is
 * mTransaction.ID().
 */
public class ScheduleTransaction {
    public Transaction mTransaction;
    public Schedule mSchedule;
}
