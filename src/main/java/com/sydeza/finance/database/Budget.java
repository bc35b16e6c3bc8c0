package com.sydeza.finance.database;

import java.io.Serializable;
import java.util.Date;

/**
 * A budget of Amount per period for a category, family member, payee or project. History[0] is the
 * latest period; History, Forecast and ForecastAmount are computed by the engine.
 */
public class Budget extends BaseEntry {
    /** One period of a budget: From..To (both days included) and the Amount spent in it. */
    public static class Period implements Serializable {
        public Date From, To;
        public double Amount;
        public boolean inRange;
        public Transaction[] Transactions = new Transaction[0];
    }

    public int PeriodType;
    public double Amount;
    public long CurrencyID;
    public long CategoryID, FamilyID, PayeeID, ProjectID;
    public Period[] History = new Period[0];
    public Period[] Forecast = new Period[0];
    public double ForecastAmount;

    public Budget() {
        super(0, 0, false, false);
    }

    /**
     * A budget with no planned amount only follows the spending.
     */
    public boolean IsBudget() {
        return Amount != 0;
    }
}
