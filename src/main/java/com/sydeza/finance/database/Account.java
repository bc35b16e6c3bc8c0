package com.sydeza.finance.database;

/**
 * An account. Balance is computed by the engine from the transactions, in the account's currency.
 */
public class Account extends BaseEntry {
    public int ImageIndex;
    public String Code = "";
    public long CurrencyID;
    public boolean Closed;
    public double Balance;

    public Account() {
        super(0, 0, false, false);
    }
}
