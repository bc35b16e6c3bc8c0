package com.sydeza.finance.database;

/**
 * Default is set by the engine for the base's default currency.
 */
public class Currency extends BaseEntry {
    public String Code = "";
    public String Symbol = "";
    public int Decimals = 2;
    public boolean AlignRight;
    public boolean Enabled;
    public boolean Default;
    public boolean UpdateExRates;

    public Currency() {
        super(0, 0, false, false);
    }
}
