/*
 * Holds one transaction as a stored entry: its date, category, payee, withdraw and target accounts
 * with their amounts, tax, quantity, tags, currency and custom fields, plus flags for ghost, SMS
 * and search state. An account ID of zero means that side is absent, and isTransfer is true only
 * when both sides are set. copyFrom fills this transaction from another one, either as a full copy
 * or as a template that only fills empty fields.
 */
package com.sydeza.finance.database;

import java.util.ArrayList;
import java.util.Date;

public class Transaction extends BaseEntry {
    public static final int CS_NON_CLEARED = 0;
    public static final int CS_CLEARED = 1;
    public static final int CS_RECONCILED = 2;

    public boolean isChecked;

    public java.util.Date Date;
    public long CategoryID;
    public long FamilyID;

    public long PayeeID;
    public long SplitID;
    public long WithdrawAccountID;
    public long TargetAccountID;
    public long LoanID;
    public long ProjectID;
    public long ScheduleID;
    public boolean IsGhost;
    public boolean IsGhostSchedule;

    public int Cleared;
    public double WithdrawAmount;
    public double TargetAmount;
    public double Tax;
    public double Percent;
    public double Quantity;

    public double Balance;
    public double Remainder;

    public long[] Tags = new long[0];

    public boolean CustomCheckBox;
    public String CustomText1, CustomText2, FileLinks;
    public long CustomText1ID, CustomText2ID, FileLinksID;

    public boolean bSMS;

    public boolean SearchPass;
    public ArrayList<String> SearchCache;

    public long CurrencyID;
    public double CurrencyAmount;

    public double Amount;

    public boolean isTransfer() {
        return (WithdrawAccountID != 0) && (TargetAccountID != 0);
    }

    public Transaction() {
        super(0, 0, false, false);
        Date = DataBase.CurrentDate();
    }

    public Transaction(long ID, long Owner, boolean ReadOnly, boolean Hidden) {
        super(ID, Owner, ReadOnly, Hidden);
        Date = DataBase.CurrentDate();
    }

    /**
     * With self false, only fields still at their empty value (zero, no tags, or a quantity of 1)
     * take the source's value. Name, category, cleared state, loan and custom fields are always
     * overwritten, and the currency is reset to zero. Account IDs are copied only when self is
     * true, there is no split, and both transactions already have that side set, so a side is
     * never added or removed.
     */
    public void copyFrom(final Transaction trn, boolean self) {
        // Date and ID are not copied
        this.Name = trn.Name;
        if (self) this.Comment = trn.Comment;
        this.CategoryID = trn.CategoryID;
        if (FamilyID == 0 || self) this.FamilyID = trn.FamilyID;
        if (PayeeID == 0 || self) this.PayeeID = trn.PayeeID;
        if (ProjectID == 0 || self) this.ProjectID = trn.ProjectID;
        if (Tags.length == 0 || self)this.Tags = trn.Tags.clone();
        if (this.WithdrawAmount == 0 || self) this.WithdrawAmount = trn.WithdrawAmount;
        if (this.TargetAmount == 0 || self) this.TargetAmount = trn.TargetAmount;
        if (this.Tax == 0 || self) this.Tax = trn.Tax;
        if (this.Quantity == 1 || self) this.Quantity = trn.Quantity;
        if (self && SplitID == 0 && this.WithdrawAccountID != 0 && trn.WithdrawAccountID != 0)
            this.WithdrawAccountID = trn.WithdrawAccountID;
        if (self && SplitID == 0 && this.TargetAccountID != 0 && trn.TargetAccountID != 0)
            this.TargetAccountID = trn.TargetAccountID;
        this.Cleared = trn.Cleared;
        this.LoanID = trn.LoanID;
        this.CurrencyID = self ? trn.CurrencyID : 0;
        this.CurrencyAmount = self ? trn.CurrencyAmount : 0;
        this.CustomCheckBox = trn.CustomCheckBox;
        this.CustomText1 = trn.CustomText1;
        this.CustomText2 = trn.CustomText2;
    }

}
