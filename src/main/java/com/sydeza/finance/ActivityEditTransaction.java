/*
 * Edits one entry kept in mTransaction; mScheduleID and mReadOnly go with it, and all three
 * survive recreation. onCreate builds the entry through loadTransaction and hands it to
 * FragmentAmount. Pickers, dialogs and suggestions write into mTransaction and call displayData to
 * redraw the labels. Type changes and suggestions are pushed to the fragment, and onDataChanged
 * pulls its accounts back. saveData gathers the fragment's values with the name and comment,
 * checks the amount, and passes the entry, the template ID and the period to SaveDataTask, which
 * writes in the background and closes the screen.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.sydeza.finance.database.AutoCompleteItem;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Schedule;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.DelayAutoCompleteTextView;
import com.sydeza.finance.utils.DescriptionAutoCompleteAdapter;
import com.sydeza.finance.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Edits one expense, income or transfer. With "transactionID" (or "scheduleTransactionID" for a
 * template row) the stored entry is edited; with "copyEntry" a new entry is made from it; without
 * them a new entry is filled from the other extras. Amounts and accounts are edited in the hosted
 * FragmentAmount. A new entry set to repeat is saved as a template with that period; a template
 * row shows and saves its period.
 */
public class ActivityEditTransaction extends BaseActivity implements FragmentAmount.FragmentAmountListener,
        View.OnClickListener, Toolbar.OnMenuItemClickListener, RadioGroup.OnCheckedChangeListener,
        DelayAutoCompleteTextView.DelayAutoCompleteTextViewListener {
    /**
     * Request codes for startActivityForResult. FragmentAmount's own requests come back to it.
     */
    private static final int SELECT_CATEGORY_DIALOG = 1;
    private static final int SELECT_LOAN_DIALOG = 2;

    private Toolbar mToolbar;
    private FragmentAmount mFragmentAmount;
    private RadioGroup mTypeGroup;
    private DelayAutoCompleteTextView mNameText;
    private DescriptionAutoCompleteAdapter mAutoCompleteAdapter;
    private EditText mCategoryText;
    private EditText mPayeeText;
    private EditText mFamilyText;
    private EditText mProjectText;
    private EditText mTagsText;
    private EditText mLoanText;
    private EditText mDateText;
    private EditText mTimeText;
    private EditText mCommentText;
    /**
     * Shows the entry's Cleared state as an icon and opens the status choice.
     */
    private ImageButton buttonStatus;
    private Spinner mPeriod;
    private FloatingActionButton mSaveButton;

    private Transaction mTransaction;
    /**
     * Non-zero while a template row is edited; it is then saved through EditScheduleTransaction.
     */
    private long mScheduleID;
    /**
     * Set on a fresh start from the template, the stored entry or the database. While true, picker
     * answers are dropped and saving is refused.
     */
    private boolean mReadOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean copy = intent.getBooleanExtra("com.sydeza.finance.copyEntry", false);
        long transactionID = intent.getLongExtra("com.sydeza.finance.transactionID", 0);
        mScheduleID = intent.getLongExtra("com.sydeza.finance.scheduleTransactionID", 0);
        // transactionID 42 with copyEntry counts as new; transactionID 42 alone is edited; no ID
        // at all is new.
        boolean isNew = copy || (transactionID == 0 && mScheduleID == 0);

        // Without premium, once there are 199 or more transactions the premium screen opens instead
        // of a new entry, as for a new split.
        if (savedInstanceState == null && isNew && !SydezaFinanceApplication.storeManager.isPremiumEnabled()
                && DataBase.transactionsCount() >= 199) {
            startActivity(new Intent(this, ActivityPremiumVersion.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_edit_transaction);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(isNew ? R.string.loc_90200 : R.string.loc_90201);
        mToolbar.inflateMenu(R.menu.activity_edit_transaction);
        mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTypeGroup = findViewById(R.id.type_group);
        mNameText = findViewById(R.id.name);
        mCategoryText = findViewById(R.id.category);
        mPayeeText = findViewById(R.id.payee);
        mFamilyText = findViewById(R.id.family);
        mProjectText = findViewById(R.id.project);
        mTagsText = findViewById(R.id.tags);
        mLoanText = findViewById(R.id.loan);
        mDateText = findViewById(R.id.date);
        mTimeText = findViewById(R.id.time);
        mCommentText = findViewById(R.id.comment);
        buttonStatus = findViewById(R.id.button_status);
        mSaveButton = findViewById(R.id.fab);
        mPeriod = findViewById(R.id.period);

        // Projects, tags and access restrictions are pro-only, as in the split editor.
        findViewById(R.id.project_wrapper).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);
        findViewById(R.id.tags_wrapper).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);

        if (savedInstanceState == null) {
            // loadTransaction sets mScheduleID to 0 when copying, so the read-only test below
            // already sees the adjusted value.
            mTransaction = loadTransaction(intent, transactionID, copy);
            if (mScheduleID != 0) {
                // A new entry is read-only only when the whole database is.
                mReadOnly = DataBase.isTemplateIDReadOnly(mScheduleID);
            } else if (mTransaction.ID() != 0) {
                mReadOnly = DataBase.isTransactionReadOnly(mTransaction);
            }
            mReadOnly |= DataBase.IsReadOnly();

            // setData must come before the fragment's views show; they stay empty until
            // displayData, which onStart calls.
            mFragmentAmount = FragmentAmount.newInstance();
            if (intent.getLongExtra("com.sydeza.finance.splitID", 0) != 0) {
                // A line of a split keeps the split's account on its single side.
                mFragmentAmount.setSplitAccountID(intent.getLongExtra("com.sydeza.finance.accountID", 0));
            }
            mFragmentAmount.setData(mTransaction);
            mFragmentAmount.setTransactionType(transactionType(mTransaction));
            // The fragment is added only on a fresh start. After recreation the fragment manager
            // restores it, and the else branch finds it by its container ID.
            getSupportFragmentManager().beginTransaction().add(R.id.amount_fragment, mFragmentAmount).commit();

            mNameText.setTextWithoutCompletion(mTransaction.Name);
            mCommentText.setText(mTransaction.Comment);
        } else {
            mTransaction = (Transaction) savedInstanceState.getSerializable("mTransaction");
            mScheduleID = savedInstanceState.getLong("mScheduleID");
            mReadOnly = savedInstanceState.getBoolean("mReadOnly");
            mFragmentAmount = (FragmentAmount) getSupportFragmentManager().findFragmentById(R.id.amount_fragment);
        }
        // The schedules' periods are those of budgets; a template row shows its own.
        ActivityEditBudget.setPeriods(mPeriod, mScheduleID != 0 ? DataBase.GetScheduleTransaction(mScheduleID).mSchedule.PeriodType : 0);

        // Only a new entry outside a split or a template row may repeat.
        findViewById(R.id.period_wrapper).setVisibility(mTransaction.SplitID == 0
                && (mTransaction.ID() == 0 || mScheduleID != 0) ? View.VISIBLE : View.GONE);

        // On a fresh start this is the type just given to the fragment; after recreation it is the
        // restored fragment's, so the radio group always follows the fragment.
        int type = mFragmentAmount.getTransactionType();
        mTypeGroup.check(type == FragmentAmount.TT_INCOME ? R.id.type_income :
                type == FragmentAmount.TT_TRANSFER ? R.id.type_transfer : R.id.type_expense);
        // The listener is attached after check, so the initial check does not reach
        // onCheckedChanged.
        mTypeGroup.setOnCheckedChangeListener(this);

        // Suggestions start after one typed character and are limited to the entry type and, once
        // one is chosen, the category.
        mAutoCompleteAdapter = new DescriptionAutoCompleteAdapter(this);
        mAutoCompleteAdapter.SetEntryType(type);
        mAutoCompleteAdapter.SetCategoryID(mTransaction.CategoryID);
        mNameText.setThreshold(1);
        mNameText.setAdapter(mAutoCompleteAdapter);
        mNameText.setLoadingIndicator(findViewById(R.id.progress_bar), null);
        mNameText.setListener(this);
        mNameText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onSuggestionSelected((AutoCompleteItem) adapterView.getItemAtPosition(position));
            }
        });

        mCategoryText.setOnClickListener(this);
        mPayeeText.setOnClickListener(this);
        mFamilyText.setOnClickListener(this);
        mProjectText.setOnClickListener(this);
        mTagsText.setOnClickListener(this);
        mLoanText.setOnClickListener(this);
        mDateText.setOnClickListener(this);
        mTimeText.setOnClickListener(this);
        buttonStatus.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
        // A long press on the tags clears them.
        mTagsText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // An empty array rather than null, because displayData iterates Tags.
                mTransaction.Tags = new long[0];
                displayData();
                return true;
            }
        });

        // The access restrictions item needs pro and an editable entry; save needs only an
        // editable entry.
        mToolbar.getMenu().findItem(R.id.action_access_restrictions).setVisible(Utils.isProVersion() && !mReadOnly);
        mToolbar.getMenu().findItem(R.id.action_save).setVisible(!mReadOnly);
        if (mReadOnly) {
            mSaveButton.hide();
        }
        displayData();
    }

    /**
     * The stored entry to edit, or a new one: a copy of the stored entry, or a blank one filled
     * from the extras. A line of a split takes the split's date, status and access from the extras.
     */
    private Transaction loadTransaction(Intent intent, long transactionID, boolean copy) {
        // A template row is read from the schedule tables and anything else by transactionID. A
        // missing name or comment is resolved from its string ID.
        Transaction source = mScheduleID != 0 ? DataBase.GetScheduleTransaction(mScheduleID).mTransaction :
                DataBase.GetTransaction(transactionID);
        if (source.Name == null)
            source.Name = DataBase.GetString(source.NameID);
        if (source.Comment == null)
            source.Comment = DataBase.GetString(source.CommentID);
        // transactionID 42 without copy returns the stored entry itself for editing; every other
        // case builds a new entry below.
        if (!copy && (transactionID != 0 || mScheduleID != 0)) {
            return source;
        }
        // A copy of a template row becomes a plain transaction.
        mScheduleID = 0;

        Transaction transaction = DataBase.GetTransaction(0);
        long accountID = intent.getLongExtra("com.sydeza.finance.accountID", 0);
        // The account comes from the accountID extra, then the last used account, then the default
        // account.
        if (accountID == 0)
            accountID = DataBase.LastAccount != 0 ? DataBase.LastAccount : DataBase.GetDefaultAccountID();
        if (copy) {
            // copyFrom keeps the accounts of the side that is empty, so the sides are set first.
            transaction.WithdrawAccountID = source.WithdrawAccountID;
            transaction.TargetAccountID = source.TargetAccountID;
            transaction.copyFrom(source, true);
        } else {
            transaction.WithdrawAccountID = accountID;
            transaction.CategoryID = intent.getLongExtra("com.sydeza.finance.categoryID", 0);
            transaction.FamilyID = intent.getLongExtra("com.sydeza.finance.familyID", 0);
            transaction.PayeeID = intent.getLongExtra("com.sydeza.finance.payeeID", 0);
            transaction.ProjectID = intent.getLongExtra("com.sydeza.finance.projectID", 0);
            transaction.LoanID = intent.getLongExtra("com.sydeza.finance.loanID", 0);
            // Cleared starts from the last status chosen, but the status extra below overrides it
            // for both copies and blank entries.
            transaction.Cleared = DataBase.LastTransactionState;
        }
        // The split, status and access extras apply to copies as well, and they replace what
        // copyFrom took from the source.
        transaction.SplitID = intent.getLongExtra("com.sydeza.finance.splitID", 0);
        transaction.Cleared = intent.getIntExtra("com.sydeza.finance.status", transaction.Cleared);
        transaction.setAccessRestrictions(intent.getBooleanExtra("com.sydeza.finance.readonly", false),
                intent.getBooleanExtra("com.sydeza.finance.hidden", false),
                intent.getLongExtra("com.sydeza.finance.ownerID", DataBase.GetActiveUserID()));

        Date date = (Date) intent.getSerializableExtra("com.sydeza.finance.DateMessage");
        // The day comes from the DateMessage extra, then the last date picked, then the current
        // date.
        if (date == null)
            date = DataBase.LastDate != null ? DataBase.LastDate : DataBase.CurrentDate();
        // A split gives its own date and time. Otherwise the day is kept and the time of day is
        // now, as for a new split.
        transaction.Date = transaction.SplitID != 0 ? date :
                new Date(date.getTime() - date.getTime() % Utils.MILSEC_PER_DAY + DataBase.CurrentTime().getTime());
        return transaction;
    }

    private static int transactionType(Transaction transaction) {
        // No withdraw account but a target account means income; no target account means expense,
        // even when both are 0; both accounts set means transfer.
        if (transaction.WithdrawAccountID == 0 && transaction.TargetAccountID != 0)
            return FragmentAmount.TT_INCOME;
        return transaction.TargetAccountID == 0 ? FragmentAmount.TT_EXPENSE : FragmentAmount.TT_TRANSFER;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Nothing to show when onCreate ended early for the premium screen.
        if (mFragmentAmount == null) {
            return;
        }
        // The fragment's views exist from here on.
        mFragmentAmount.displayData();
        if (mReadOnly) {
            // Runs after the fragment shows its data, so the disabling also reaches the fragment's
            // views inside edit_layout.
            setEnabled(findViewById(R.id.edit_layout), false);
        }
    }

    /**
     * Applies enabled to the view and then, depth first, to every descendant.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                setEnabled(((ViewGroup) view).getChildAt(index), enabled);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment is not saved here; the fragment manager keeps its own state.
        outState.putSerializable("mTransaction", mTransaction);
        outState.putLong("mScheduleID", mScheduleID);
        outState.putBoolean("mReadOnly", mReadOnly);
    }

    @Override
    public void onDataChanged() {
        // Keeps the held entry in step with the accounts chosen in the fragment.
        mFragmentAmount.getData(mTransaction);
    }

    @Override
    public void onAutoCompleteTextViewEdit(int ID) {
        // Keeps Name in step with each edit; saveData reads the text again anyway.
        mTransaction.Name = mNameText.getText().toString();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any ID other than income or transfer counts as expense.
        int type = checkedId == R.id.type_income ? FragmentAmount.TT_INCOME :
                checkedId == R.id.type_transfer ? FragmentAmount.TT_TRANSFER : FragmentAmount.TT_EXPENSE;
        mFragmentAmount.setTransactionType(type);
        // Redraws the fragment for the new type and limits suggestions to that type.
        mFragmentAmount.displayData();
        mAutoCompleteAdapter.SetEntryType(type);
    }

    /**
     * Fills the entry from a suggested earlier entry: name and category always, the other fields
     * only where they are still empty. Accounts, date and status stay.
     */
    private void onSuggestionSelected(AutoCompleteItem item) {
        // item.isSchedule decides whether the suggestion is read from the schedule tables or the
        // transaction table.
        Transaction source = item.isSchedule ? DataBase.GetScheduleTransaction(item.EntryID).mTransaction :
                DataBase.GetTransaction(item.EntryID);
        if (source.Name == null)
            source.Name = DataBase.GetString(source.NameID);
        // The fragment's current amounts and accounts are pulled in before copyFrom so the merge
        // sees them, and setData then hands the merged entry back. Cleared is saved and restored
        // around copyFrom, so the status never changes.
        int cleared = mTransaction.Cleared;
        mFragmentAmount.getData(mTransaction);
        mTransaction.copyFrom(source, false);
        mTransaction.Cleared = cleared;
        mFragmentAmount.setData(mTransaction);
        mFragmentAmount.setLoan(mTransaction.LoanID);
        // Re-applies the fragment's own type so it redraws with the merged data.
        mFragmentAmount.setTransactionType(mFragmentAmount.getTransactionType());
        mFragmentAmount.displayData();
        mNameText.setTextWithoutCompletion(mTransaction.Name);
        mNameText.dismissDropDown();
        // Later suggestions are limited to the merged category.
        mAutoCompleteAdapter.SetCategoryID(mTransaction.CategoryID);
        displayData();
    }

    public void displayData() {
        // Every label is rebuilt from mTransaction, so any change just calls this method.
        mCategoryText.setText(DataBase.GetCategoryName(mTransaction.CategoryID));
        mPayeeText.setText(DataBase.GetCategoryName(mTransaction.PayeeID));
        mFamilyText.setText(DataBase.GetCategoryName(mTransaction.FamilyID));
        mProjectText.setText(DataBase.GetCategoryName(mTransaction.ProjectID));
        StringBuilder tags = new StringBuilder();
        for (long tag : mTransaction.Tags) {
            // Tags are joined with ", ": tags A and B show as "A, B", and no tags show as empty
            // text.
            tags.append(tags.length() > 0 ? ", " : "").append(DataBase.GetCategoryName(tag));
        }
        mTagsText.setText(tags);
        // A LoanID of 0 shows an empty field; any other ID shows that loan's name.
        mLoanText.setText(mTransaction.LoanID != 0 ? DataBase.GetLoan(mTransaction.LoanID).Name : "");

        // Formatted in GMT: stored dates hold the local wall-clock time.
        DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        df.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        mDateText.setText(df.format(mTransaction.Date));
        DateFormat tf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        tf.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        mTimeText.setText(tf.format(mTransaction.Date));

        // Non-cleared and reconciled have their own icons; any other value gets the cleared icon.
        if (mTransaction.Cleared == Transaction.CS_NON_CLEARED) {
            buttonStatus.setImageResource(R.drawable.ic_help_circle_grey600_36dp);
            buttonStatus.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
        } else if (mTransaction.Cleared == Transaction.CS_RECONCILED) {
            buttonStatus.setImageResource(R.drawable.ic_check_all_grey600_36dp);
            buttonStatus.setColorFilter(ContextCompat.getColor(this, R.color.GrayColor));
        } else {
            buttonStatus.setImageResource(R.drawable.ic_check_grey600_36dp);
            buttonStatus.setColorFilter(ContextCompat.getColor(this, R.color.colorGreen));
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                saveData();
                return true;
            case R.id.action_access_restrictions:
                // The dialog starts from the entry's current restrictions, and the chosen ones are
                // stored only in mTransaction until it is saved.
                DialogAccessRestrictions dialog = DialogAccessRestrictions.newInstance(
                        mTransaction.ReadOnly(), mTransaction.Hidden(), mTransaction.OwnerID());
                dialog.setOnAccessRestrictionsSetListener(new DialogAccessRestrictions.OnAccessRestrictionsSetListener() {
                    @Override
                    public void OnAccessRestrictionsSet(boolean readonly, boolean hidden, long owner) {
                        mTransaction.setAccessRestrictions(readonly, hidden, owner);
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialogAccessRestrictions");
                return true;
        }
        return false;
    }

    private void selectCategory(long rootID) {
        Intent intent = new Intent(this, ActivityCategoryPicker.class);
        // The category, family, payee, project and tag roots select which field onActivityResult
        // sets.
        intent.putExtra("com.sydeza.finance.rootCategoryID", rootID);
        startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                saveData();
                break;
            case R.id.category:
                selectCategory(DataBase.CATEGORY_ROOT);
                break;
            case R.id.family:
                selectCategory(DataBase.FAMILY_ROOT);
                break;
            case R.id.payee:
                selectCategory(DataBase.PAYEE_ROOT);
                break;
            case R.id.project:
                selectCategory(DataBase.PROJECT_ROOT);
                break;
            case R.id.tags:
                selectCategory(DataBase.TAG_ROOT);
                break;
            case R.id.loan:
                startActivityForResult(new Intent(this, ActivityChooseLoan.class), SELECT_LOAN_DIALOG);
                break;
            case R.id.date:
                DialogDatePicker dateDialog = DialogDatePicker.newInstance(mTransaction.Date);
                dateDialog.setOnDateSetListener(new DialogDatePicker.OnDateSetListener() {
                    @Override
                    public void onDateSet(Date date) {
                        // Remembered so the next new entry starts on this day.
                        DataBase.LastDate = date;
                        mTransaction.Date = date;
                        displayData();
                    }
                });
                dateDialog.show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.time:
                // The time dialog replaces the whole Date with its result, and unlike the date
                // dialog it does not update LastDate.
                DialogTimePicker timeDialog = DialogTimePicker.newInstance(mTransaction.Date);
                timeDialog.setOnTimeSetListener(new DialogTimePicker.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(Date date) {
                        mTransaction.Date = date;
                        displayData();
                    }
                });
                timeDialog.show(getSupportFragmentManager(), "timePicker");
                break;
            case R.id.button_status:
                if (Utils.isProVersion()) {
                    // Item IDs equal the Cleared values 0, 1 and 2.
                    PopupMenu popup = new PopupMenu(this, v);
                    popup.getMenu().add(Menu.NONE, 0, 0, R.string.loc_2066);
                    popup.getMenu().add(Menu.NONE, 1, 1, R.string.loc_2050);
                    popup.getMenu().add(Menu.NONE, 2, 2, R.string.loc_2067);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            setStatus(item.getItemId());
                            return true;
                        }
                    });
                    popup.show();
                } else {
                    // Without pro the status only toggles: 0 becomes 1, and 1 or 2 become 0.
                    setStatus(mTransaction.Cleared != 0 ? 0 : 1);
                }
                break;
        }
    }

    private void setStatus(int cleared) {
        mTransaction.Cleared = cleared;
        // Remembered as the status of the next new entry.
        DataBase.LastTransactionState = cleared;
        displayData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and the lock screen (request 0) bring no data.
        if (resultCode != RESULT_OK || data == null || mReadOnly) {
            return;
        }

        // A root outside these five changes nothing, but the labels are still redrawn.
        if (requestCode == SELECT_CATEGORY_DIALOG) {
            long rootCategoryID = data.getLongExtra("com.sydeza.finance.rootCategoryID", 0);
            long categoryID = data.getLongExtra("com.sydeza.finance.categoryID", 0);
            // Tags may be added even when the tag itself is read-only.
            if (DataBase.isCategoryIDReadOnly(categoryID) && rootCategoryID != DataBase.TAG_ROOT) {
                Toast.makeText(this, getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
                return;
            }
            if (rootCategoryID == DataBase.CATEGORY_ROOT) {
                mTransaction.CategoryID = categoryID;
                mAutoCompleteAdapter.SetCategoryID(categoryID);
            }
            if (rootCategoryID == DataBase.FAMILY_ROOT)
                mTransaction.FamilyID = categoryID;
            if (rootCategoryID == DataBase.PAYEE_ROOT)
                mTransaction.PayeeID = categoryID;
            if (rootCategoryID == DataBase.PROJECT_ROOT)
                mTransaction.ProjectID = categoryID;
            if (rootCategoryID == DataBase.TAG_ROOT) {
                // Appends the tag unless it is already there.
                for (long tag : mTransaction.Tags) {
                    // A duplicate tag returns before the redraw, because nothing changed.
                    if (tag == categoryID)
                        return;
                }
                // The array grows by one: tags [5, 9] plus 12 become [5, 9, 12].
                long[] tags = new long[mTransaction.Tags.length + 1];
                System.arraycopy(mTransaction.Tags, 0, tags, 0, mTransaction.Tags.length);
                tags[mTransaction.Tags.length] = categoryID;
                mTransaction.Tags = tags;
            }
            displayData();
        }

        if (requestCode == SELECT_LOAN_DIALOG) {
            // A missing loanID clears the loan; the fragment is told the new loan as well.
            mTransaction.LoanID = data.getLongExtra("com.sydeza.finance.loanID", 0);
            mFragmentAmount.setLoan(mTransaction.LoanID);
            displayData();
        }
    }

    /**
     * Refuses a read-only entry and an empty amount; otherwise writes the entry in the background
     * and closes the screen.
     */
    private void saveData() {
        if (mReadOnly) {
            Toast.makeText(this, getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
            return;
        }
        // The fragment's values are pulled in first, so the amount check sees what is on screen.
        mFragmentAmount.getData(mTransaction);
        mTransaction.Name = mNameText.getText().toString();
        mTransaction.Comment = mCommentText.getText().toString();
        // Amounts within 1e-13 of zero count as empty.
        double amount = mTransaction.WithdrawAccountID != 0 ? mTransaction.WithdrawAmount : mTransaction.TargetAmount;
        if (Math.abs(amount) < 1e-13) {
            Toast.makeText(this, getResources().getString(R.string.loc_90211), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mTransaction.SplitID == 0) {
            // Only entries outside a split set the account that the next new entry starts with,
            // withdraw side first.
            DataBase.LastAccount = mTransaction.WithdrawAccountID != 0 ? mTransaction.WithdrawAccountID : mTransaction.TargetAccountID;
        }
        // Disabled so a second tap cannot start another save while the task runs; the task enables
        // it again if saving fails.
        mSaveButton.setEnabled(false);
        Schedule schedule = new Schedule();
        // A hidden period spinner stays on code 0, so only a new entry set to repeat or a template
        // row carries a period.
        schedule.PeriodType = ActivityEditBudget.PERIODS[mPeriod.getSelectedItemPosition()];
        // The task works on mTransaction itself, not a copy.
        new SaveDataTask(mTransaction, mScheduleID, schedule).execute();
    }

    /**
     * Performs the database write off the main thread and reports back on it through
     * onPostExecute.
     */
    private class SaveDataTask extends AsyncTask<Void, Void, Boolean> {
        private final Transaction mEntry;
        private final long mTemplateID;
        private final Schedule mSchedule;

        SaveDataTask(Transaction entry, long templateID, Schedule schedule) {
            mEntry = entry;
            mTemplateID = templateID;
            mSchedule = schedule;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The database's read-only state is checked again at write time; FALSE makes
            // onPostExecute re-enable saving and show the message.
            if (DataBase.IsReadOnly()) {
                return Boolean.FALSE;
            }
            // A template row is edited with its period. A new entry with a period code other than
            // 0 is added as a template, a new entry with code 0 as a transaction, and any other
            // entry is edited.
            if (mTemplateID != 0) {
                DataBase.InitUndo(DataBase.UNDO_EDIT);
                DataBase.EditScheduleTransaction(mEntry, mSchedule);
            } else if (mEntry.ID() == 0 && mSchedule.PeriodType != 0) {
                DataBase.InitUndo(DataBase.UNDO_ADD);
                DataBase.AddScheduleTransaction(mEntry, mSchedule);
            } else if (mEntry.ID() == 0) {
                DataBase.InitUndo(DataBase.UNDO_ADD);
                DataBase.AddTransaction(mEntry);
            } else {
                DataBase.InitUndo(DataBase.UNDO_EDIT);
                DataBase.EditTransaction(mEntry);
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Comparing by reference works because doInBackground returns only the Boolean.TRUE
            // and Boolean.FALSE constants.
            if (result == Boolean.TRUE) {
                SydezaFinanceApplication.UploadAutoSyncData();
                setResult(RESULT_OK);
                finish();
            } else {
                mSaveButton.setEnabled(true);
                Toast.makeText(ActivityEditTransaction.this, getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
