package com.sydeza.finance.database;

import java.util.Date;

/**
 * A split: several transactions (SplitID == ID) of one account. Amount and Balance are filled by
 * the caller; Transactions is used only to hand a split with its lines on.
 */
public class Split extends BaseEntry {
    public long AccountID;
    public int Cleared;
    public Date Date = new Date(0);
    public double Amount, Balance;
    public Transaction[] Transactions;

    public Split() {
        super(0, 0, false, false);
    }
}
