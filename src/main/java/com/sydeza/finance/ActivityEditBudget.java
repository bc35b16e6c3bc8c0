/*
 * Edits one budget kept in mBudget, which survives recreation through the saved state. onCreate
 * loads the budget by ID or fills a new one from the extras, then shows it. The currency row and
 * the four picker rows open other screens, and onActivityResult writes their answers into mBudget
 * before displayData redraws the labels. Name, comment, amount and period stay in their views
 * until save copies them in, adds or edits the budget with an undo step, starts the sync upload
 * and closes with RESULT_OK.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydeza.finance.database.Budget;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;

import java.math.BigDecimal;

/**
 * Adds a budget, or edits budgetID: name, amount per period, period, currency, and the category,
 * family member, payee and project it counts. A new budget takes its period from budgetType, its
 * name from budgetTitle, its amount, currency and the four IDs from the extras of those names.
 */
public class ActivityEditBudget extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Request codes that tell onActivityResult which screen answered.
     */
    private static final int SELECT_CATEGORY = 1;
    private static final int SELECT_CURRENCY = 2;
    /** The period codes of budgets and schedules in the order of ActivityBudget's tabs, with their names. */
    static final int[] PERIODS = {0, 1, 2, 8, 3, 4, 5};
    /**
     * Indexed like PERIODS, so entry i names period code PERIODS[i]; both arrays must keep the
     * same length and order.
     */
    private static final int[] PERIOD_NAMES = {R.string.loc_2030, R.string.loc_21012, R.string.loc_21011, R.string.loc_26010,
            R.string.loc_21013, R.string.loc_21014, R.string.loc_21015};
    /**
     * PICKERS, ROOTS and LABELS are parallel arrays: index i is the view, picker root and label of
     * one field. The same index is sent as fieldID and selects the field in onActivityResult's
     * switch (0 category, 1 family, 2 payee, 3 project).
     */
    private static final int[] PICKERS = {R.id.category, R.id.family, R.id.payee, R.id.project};
    private static final long[] ROOTS = {DataBase.CATEGORY_ROOT, DataBase.FAMILY_ROOT, DataBase.PAYEE_ROOT, DataBase.PROJECT_ROOT};
    private static final int[] LABELS = {R.string.loc_90203, R.string.loc_90205, R.string.loc_90204, R.string.loc_90206};

    private Budget mBudget;
    private EditText mNameText, mAmountText, mCommentText;
    private Spinner mPeriod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no open database the screen returns before setting any layout.
        if (!DataBase.IsOpened())
            return;
        setContentView(R.layout.activity_edit_budget);

        mNameText = findViewById(R.id.name);
        mAmountText = findViewById(R.id.amount);
        mCommentText = findViewById(R.id.comment);
        mPeriod = findViewById(R.id.period);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing budgetID asks for budget 0; a result whose ID() is 0 is filled as a new
            // budget below.
            mBudget = DataBase.GetBudget(intent.getLongExtra("com.sydeza.finance.budgetID", 0));
            if (mBudget.ID() == 0) {
                // Without a budgetType extra a new budget gets period code 3; without currencyID
                // it gets the default currency.
                mBudget.PeriodType = intent.getIntExtra("com.sydeza.finance.budgetType", 3);
                mBudget.Name = intent.getStringExtra("com.sydeza.finance.budgetTitle");
                mBudget.Amount = intent.getDoubleExtra("com.sydeza.finance.Amount", 0);
                mBudget.CurrencyID = intent.getLongExtra("com.sydeza.finance.currencyID", DataBase.GetDefaultCurrencyID());
                mBudget.CategoryID = intent.getLongExtra("com.sydeza.finance.categoryID", 0);
                mBudget.FamilyID = intent.getLongExtra("com.sydeza.finance.familyID", 0);
                mBudget.PayeeID = intent.getLongExtra("com.sydeza.finance.payeeID", 0);
                mBudget.ProjectID = intent.getLongExtra("com.sydeza.finance.projectID", 0);
            }
            // The views are filled only on a fresh start; after recreation they keep their own
            // text and mBudget comes from the bundle.
            mNameText.setText(mBudget.Name);
            mCommentText.setText(mBudget.Comment);
            if (mBudget.Amount != 0)
                mAmountText.setText(BigDecimal.valueOf(mBudget.Amount).stripTrailingZeros().toPlainString());
        } else
            mBudget = (Budget) savedInstanceState.getSerializable("mBudget");
        setPeriods(mPeriod, mBudget.PeriodType);

        // A new budget is never read-only; for a stored one the database decides. A read-only
        // budget hides the save item, and its currency and picker rows get no click listeners.
        boolean readOnly = mBudget.ID() != 0 && DataBase.isBudgetIDReadOnly(mBudget.ID());
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(mBudget.ID() == 0 ? R.string.loc_37 : R.string.loc_38);
        toolbar.inflateMenu(R.menu.activity_edit_budget);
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
            for (int id : PICKERS)
                findViewById(id).setOnClickListener(this);
        }
        displayData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mBudget", mBudget);
    }

    /**
     * Lists the period names in the spinner and selects the period; after a recreation the
     * spinner's own saved selection replaces it.
     */
    static void setPeriods(Spinner spinner, int period) {
        // Resolves each period name through the spinner's own context, so this static helper also
        // serves the transaction editor.
        String[] periods = new String[PERIODS.length];
        for (int i = 0; i < periods.length; i++)
            periods[i] = spinner.getContext().getString(PERIOD_NAMES[i]);
        spinner.setAdapter(new ArrayAdapter<>(spinner.getContext(), R.layout.support_simple_spinner_dropdown_item, periods));
        // Period code 8 matches index 3, so the fourth name is selected. A code missing from
        // PERIODS selects nothing, and the spinner keeps the selection the new adapter gave it.
        for (int i = 0; i < PERIODS.length; i++)
            if (PERIODS[i] == period)
                spinner.setSelection(i);
    }

    /**
     * Rebuilds every label from mBudget, so it runs after each change. An ID of 0 shows the
     * loc_2030 text; any other ID is named through GetCategoryName.
     */
    private void displayData() {
        ((TextView) findViewById(R.id.currency)).setText(getString(R.string.loc_90602) + ": " + DataBase.GetCurrency(mBudget.CurrencyID).Name);
        long[] ids = {mBudget.CategoryID, mBudget.FamilyID, mBudget.PayeeID, mBudget.ProjectID};
        for (int i = 0; i < PICKERS.length; i++)
            ((TextView) findViewById(PICKERS[i])).setText(getString(LABELS[i]) + ": "
                    + (ids[i] == 0 ? getString(R.string.loc_2030) : DataBase.GetCategoryName(ids[i])));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.currency) {
            startActivityForResult(new Intent(this, ActivityCurrencies.class), SELECT_CURRENCY);
            return;
        }
        // A click on one of the four rows sends that row's root and its index; the index comes
        // back as fieldID.
        for (int i = 0; i < PICKERS.length; i++)
            if (v.getId() == PICKERS[i]) {
                Intent intent = new Intent(this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", ROOTS[i]);
                // Sent as a long because onActivityResult reads it back with getLongExtra.
                intent.putExtra("com.sydeza.finance.fieldID", (long) i);
                startActivityForResult(intent, SELECT_CATEGORY);
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the budget unchanged.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == SELECT_CURRENCY) {
            // If the extra is missing, the current currency stays.
            mBudget.CurrencyID = data.getLongExtra("com.sydeza.finance.currencyID", mBudget.CurrencyID);
        } else if (requestCode == SELECT_CATEGORY) {
            long id = data.getLongExtra("com.sydeza.finance.categoryID", 0);
            // Index 3, or any other value, sets the project.
            switch ((int) data.getLongExtra("com.sydeza.finance.fieldID", 0)) {
                case 0: mBudget.CategoryID = id; break;
                case 1: mBudget.FamilyID = id; break;
                case 2: mBudget.PayeeID = id; break;
                default: mBudget.ProjectID = id; break;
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
        double amount;
        try {
            // A comma is accepted as the decimal mark: "12,5" parses as 12.5. "1.234,5" becomes
            // "1.234.5" and fails, as does an empty field; either shows the error and nothing is
            // saved.
            amount = Double.parseDouble(mAmountText.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            mAmountText.setError(getString(R.string.loc_90211));
            return;
        }
        // Only the amount is validated; the name and comment are just trimmed.
        mBudget.Name = mNameText.getText().toString().trim();
        mBudget.Comment = mCommentText.getText().toString().trim();
        mBudget.Amount = amount;
        // Maps the spinner position back to a period code: position 3 gives 8.
        mBudget.PeriodType = PERIODS[mPeriod.getSelectedItemPosition()];

        // An ID of 0 means the budget is new and is added; otherwise the stored one is edited.
        // Each write is preceded by InitUndo with the matching kind of change.
        if (mBudget.ID() == 0) {
            DataBase.InitUndo(DataBase.UNDO_ADD);
            DataBase.AddBudget(mBudget);
        } else {
            DataBase.InitUndo(DataBase.UNDO_EDIT);
            DataBase.EditBudget(mBudget);
        }
        // The sync upload starts only after the write.
        SydezaFinanceApplication.UploadAutoSyncData();
        setResult(RESULT_OK);
        finish();
    }
}
