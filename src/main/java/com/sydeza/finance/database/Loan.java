package com.sydeza.finance.database;

import java.util.Date;

/**
 * A loan; Transactions, Paid and Remainder are computed by the engine. CategoryID (a loan
 * category, root 8), FamilyID, PayeeID and ProjectID are what FragmentLoans groups and filters by.
 */
public class Loan extends BaseEntry {
    public long CurrencyID;
    public boolean IsCredit;
    public double RepayAmount;
    public long CategoryID, FamilyID, PayeeID, ProjectID;
    public Date ExpireDate = new Date(0);
    public double Paid, Remainder;
    public Transaction[] Transactions = new Transaction[0];

    public Loan() {
        super(0, 0, false, false);
    }
}
