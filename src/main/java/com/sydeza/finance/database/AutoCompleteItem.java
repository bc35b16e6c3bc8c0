package com.sydeza.finance.database;

/**
 * A suggestion from a stored transaction or template (EntryID, isSchedule). EntryType is 0 for an
 * expense, 1 for an income and 2 for a transfer. UppercaseName and Tokens are the callers' caches.
 */
public class AutoCompleteItem {
    public String Name = "";
    public long CategoryID;
    public int EntryType;
    public boolean isSchedule;
    public long EntryID;
    public String UppercaseName;
    public String[] Tokens;
}
