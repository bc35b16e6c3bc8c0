/*
 * Holds the fields every entry type shares: a private serializable header with the ID, owner and
 * read-only and hidden flags, plus a name and comment with their numeric IDs. Code outside reaches
 * the header only through the accessors, and setAccessRestrictions changes the owner and both
 * flags together.
 */
package com.sydeza.finance.database;

import java.io.Serializable;

public class BaseEntry implements Serializable {
    // entry header
    private class EntryHeader implements Serializable {
        public long ID;
        public long OwnerID;
        public boolean ReadOnly;
        public boolean Hidden;
    }
    private EntryHeader Header = new EntryHeader();

    public String Name, Comment;
    public long NameID, CommentID;

    public BaseEntry(long ID, long Owner, boolean ReadOnly, boolean Hidden) {
        Header.ID = ID;
        Header.OwnerID = Owner;
        Header.ReadOnly = ReadOnly;
        Header.Hidden = Hidden;
        // Name and comment IDs start at zero, and the strings stay null until set.
        NameID = 0;
        CommentID = 0;
    }

    public long ID() { return Header.ID; }
    public void setID(long ReadID) { Header.ID = ReadID; }

    public long OwnerID() { return Header.OwnerID; }
    public boolean ReadOnly() { return Header.ReadOnly; }
    public boolean Hidden() { return Header.Hidden; }
    public void setAccessRestrictions(boolean ReadOnly, boolean Hidden, long OwnerID) {
        Header.ReadOnly = ReadOnly;
        Header.Hidden = Hidden;
        Header.OwnerID = OwnerID;
    }


}
