package com.sydeza.finance.database;

/**
 * A category, tag, family member, payee or project. RootID is the parent: a root (*_ROOT) or
 * another category. Amount starts at 0 and is summed up by the caller.
 */
public class Category extends BaseEntry {
    public int ImageIndex;
    public long RootID;
    public double Amount;

    public Category() {
        super(0, 0, false, false);
    }
}
