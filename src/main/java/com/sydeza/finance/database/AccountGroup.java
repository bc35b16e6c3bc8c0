/*
 * Defines an account group entry with no fields beyond its BaseEntry base.
 */
package com.sydeza.finance.database;

public class AccountGroup extends BaseEntry {
    public AccountGroup() {
        super(0, 0, false, false);
    }
}
