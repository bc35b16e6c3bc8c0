/*
 * A user entry holding the default account and currency, the password and hint with their IDs, an
 * image index, a group, and begin and end dates that start at creation time.
 */
package com.sydeza.finance.database;

import java.util.Date;

public class User extends BaseEntry {
    public long DefaultAccountID;
    public String Password, PasswordHint;
    public long PasswordID, PasswordHintID;
    public int ImageIndex;
    public int Group;
    public Date BeginDate = new Date();
    public Date EndDate = new Date();
    public long DefaultCurrencyID;

    public User() {
        super(0, 0, false, false);
    }
    public User(long ID) {
        super(ID, 0, false, false);
    }

}
