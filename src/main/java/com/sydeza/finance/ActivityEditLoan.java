/*
 * Edits one loan kept in mLoan, which survives recreation through the saved state. onCreate loads
 * the loan or sets up a new one, then displayData shows the currency, the due date and the four
 * picker rows. Currency and picker answers arrive in onActivityResult, and the due date arrives
 * through DialogDatePicker's listener; each writes into mLoan and redraws. save requires a name
 * and a parsable amount, takes the direction from the radio group, and writes with an undo step
 * before starting the sync upload and returning RESULT_OK.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.utils.BaseActivity;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Adds a loan, or edits loanID: name, borrowed or lent, the amount to repay and its currency, the
 * due date, the loan category, family member, payee and project, and a comment. A new loan takes
 * the four IDs from the extras of the same names.
 */
public class ActivityEditLoan extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Request codes that tell onActivityResult which screen answered.
     */
    private static final int SELECT_CATEGORY = 1;
    private static final int SELECT_CURRENCY = 2;
    /** Pickers of the loan category, family member, payee and project: view, root and label. */
    private static final int[] PICKERS = {R.id.category, R.id.family, R.id.payee, R.id.project};
    /**
     * Parallel to PICKERS and LABELS, with the index sent as fieldID. The first root is
     * LOAN_CATEGORY_ROOT, where the budget editor uses CATEGORY_ROOT.
     */
    private static final long[] ROOTS = {DataBase.LOAN_CATEGORY_ROOT, DataBase.FAMILY_ROOT, DataBase.PAYEE_ROOT, DataBase.PROJECT_ROOT};
    private static final int[] LABELS = {R.string.loc_90203, R.string.loc_90205, R.string.loc_90204, R.string.loc_90206};

    private Loan mLoan;
    private EditText mNameText, mAmountText, mCommentText;
    private RadioGroup mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no open database the screen returns before setting any layout.
        if (!DataBase.IsOpened())
            return;
        setContentView(R.layout.activity_edit_loan);

        mNameText = findViewById(R.id.name);
        mAmountText = findViewById(R.id.amount);
        mCommentText = findViewById(R.id.comment);
        mType = findViewById(R.id.type);

        if (savedInstanceState == null) {
            // A missing loanID asks for loan 0; a result whose ID() is 0 is set up as a new loan.
            mLoan = DataBase.GetLoan(getIntent().getLongExtra("com.sydeza.finance.loanID", 0));
            if (mLoan.ID() == 0) {
                // A new loan starts with IsCredit set, which checks the credit button below, and
                // with the default currency.
                mLoan.IsCredit = true;
                mLoan.CurrencyID = DataBase.GetDefaultCurrencyID();
                mLoan.CategoryID = getIntent().getLongExtra("com.sydeza.finance.categoryID", 0);
                mLoan.FamilyID = getIntent().getLongExtra("com.sydeza.finance.familyID", 0);
                mLoan.PayeeID = getIntent().getLongExtra("com.sydeza.finance.payeeID", 0);
                mLoan.ProjectID = getIntent().getLongExtra("com.sydeza.finance.projectID", 0);
                // Due in a year unless the user picks a date.
                Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                date.setTime(DataBase.CurrentDate());
                date.add(Calendar.YEAR, 1);
                mLoan.ExpireDate = date.getTime();
            } else
                mAmountText.setText(BigDecimal.valueOf(Math.abs(mLoan.RepayAmount)).stripTrailingZeros().toPlainString());
            // The views are filled only on a fresh start; after recreation they and the radio
            // group restore themselves.
            mNameText.setText(mLoan.Name);
            mCommentText.setText(mLoan.Comment);
            mType.check(mLoan.IsCredit ? R.id.credit : R.id.debit);
        } else
            mLoan = (Loan) savedInstanceState.getSerializable("mLoan");

        // A new loan is never read-only. A read-only one hides the save item, and its currency,
        // date and picker rows get no listeners.
        boolean readOnly = mLoan.ID() != 0 && DataBase.isLoanIDReadOnly(mLoan.ID());
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(mLoan.ID() == 0 ? R.string.loc_37 : R.string.loc_38);
        toolbar.inflateMenu(R.menu.activity_edit_loan);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.getMenu().findItem(R.id.action_save).setVisible(!readOnly);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (!readOnly) {
            findViewById(R.id.currency).setOnClickListener(this);
            findViewById(R.id.date).setOnClickListener(this);
            for (int id : PICKERS)
                findViewById(id).setOnClickListener(this);
        }
        displayData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mLoan", mLoan);
    }

    private void displayData() {
        ((TextView) findViewById(R.id.currency)).setText(getString(R.string.loc_90602) + ": " + DataBase.GetCurrency(mLoan.CurrencyID).Name);
        ((TextView) findViewById(R.id.date)).setText(getString(R.string.loc_90508) + ": " + DataBase.FormatDate(mLoan.ExpireDate));
        long[] ids = {mLoan.CategoryID, mLoan.FamilyID, mLoan.PayeeID, mLoan.ProjectID};
        for (int i = 0; i < PICKERS.length; i++)
            ((TextView) findViewById(PICKERS[i])).setText(getString(LABELS[i]) + ": "
                    + (ids[i] == 0 ? getString(R.string.loc_2030) : DataBase.GetCategoryName(ids[i])));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.currency) {
            startActivityForResult(new Intent(this, ActivityCurrencies.class), SELECT_CURRENCY);
        } else if (v.getId() == R.id.date) {
            // The dialog opens on the current due date, and a chosen date goes straight into
            // mLoan.
            DialogDatePicker dialog = DialogDatePicker.newInstance(mLoan.ExpireDate);
            dialog.setOnDateSetListener(new DialogDatePicker.OnDateSetListener() {
                @Override
                public void onDateSet(Date date) {
                    mLoan.ExpireDate = date;
                    displayData();
                }
            });
            dialog.show(getSupportFragmentManager(), "DialogDatePicker");
        } else {
            for (int i = 0; i < PICKERS.length; i++)
                if (v.getId() == PICKERS[i]) {
                    Intent intent = new Intent(this, ActivityCategoryPicker.class);
                    intent.putExtra("com.sydeza.finance.rootCategoryID", ROOTS[i]);
                    // Sent as a long because onActivityResult reads it back with getLongExtra.
                    intent.putExtra("com.sydeza.finance.fieldID", (long) i);
                    startActivityForResult(intent, SELECT_CATEGORY);
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen leaves the loan unchanged.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == SELECT_CURRENCY) {
            mLoan.CurrencyID = data.getLongExtra("com.sydeza.finance.currencyID", mLoan.CurrencyID);
        } else if (requestCode == SELECT_CATEGORY) {
            long id = data.getLongExtra("com.sydeza.finance.categoryID", 0);
            switch ((int) data.getLongExtra("com.sydeza.finance.fieldID", 0)) {
                case 0: mLoan.CategoryID = id; break;
                case 1: mLoan.FamilyID = id; break;
                case 2: mLoan.PayeeID = id; break;
                // Index 3, or any other value, sets the project.
                default: mLoan.ProjectID = id; break;
            }
        }
        displayData();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        return false;
    }

    private void save() {
        String name = mNameText.getText().toString().trim();
        if (name.isEmpty()) {
            mNameText.setError(getString(R.string.loc_90614));
            return;
        }
        double amount;
        try {
            // A comma is accepted as the decimal mark: "250,75" parses as 250.75 and "-250,75" as
            // -250.75. An empty field or "1.000,5" fails, shows the error and saves nothing.
            amount = Double.parseDouble(mAmountText.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            mAmountText.setError(getString(R.string.loc_90211));
            return;
        }
        mLoan.Name = name;
        mLoan.Comment = mCommentText.getText().toString().trim();
        mLoan.IsCredit = mType.getCheckedRadioButtonId() == R.id.credit;
        // The size to repay, whichever way the money goes; IsCredit gives the direction.
        mLoan.RepayAmount = Math.abs(amount);

        // An ID of 0 adds the loan; otherwise the stored one is edited, each after InitUndo with
        // the matching kind.
        if (mLoan.ID() == 0) {
            DataBase.InitUndo(DataBase.UNDO_ADD);
            DataBase.AddLoan(mLoan);
        } else {
            DataBase.InitUndo(DataBase.UNDO_EDIT);
            DataBase.EditLoan(mLoan);
        }
        SydezaFinanceApplication.UploadAutoSyncData();
        setResult(RESULT_OK);
        finish();
    }
}
