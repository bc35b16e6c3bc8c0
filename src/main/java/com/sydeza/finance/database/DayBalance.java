package com.sydeza.finance.database;

import java.util.Date;

/**
 * The balance at the end of a day.
 */
public class DayBalance {
    public Date Date;
    public double Balance;
}
