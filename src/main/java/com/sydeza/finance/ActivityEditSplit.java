/*
 * Edits one split, a group of transactions sharing an account, date, clear status and access
 * restrictions, and lets the user add, copy, delete, recategorize and re-amount its member
 * transactions. A retained DataHolder fragment owns the split and its transaction list so both
 * survive configuration changes. Its LoadDataTask fills mSplit and calls setData, which starts
 * LoadTransactionsTask; that fills mTransactions and calls displayData to refresh the header views
 * and the RecyclerView adapter. Edits from dialogs and picker results change the in-memory split
 * and its transactions together, then SaveData(false) writes them in the background, while
 * onBackPressed copies name and comment and saves with exit set.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.AutoCompleteItem;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Split;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.DelayAutoCompleteTextView;
import com.sydeza.finance.utils.DescriptionAutoCompleteAdapter;
import com.sydeza.finance.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ActivityEditSplit extends BaseActivity
        implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the six values 0 to 5
     * must stay distinct. ADD_TRANSACTION has no branch of its own there: any result, including
     * from the transaction editor, falls through to the final updateData, which reloads the list.
     */
    private static final int NEW_TRANSACTION_CALCULATOR_DIALOG = 2;
    private static final int CALCULATOR_DIALOG = 3;
    private static final int SELECT_CATEGORY_DIALOG = 4;
    private static final int QUICK_CATEGORY_DIALOG = 5;
    private static final int ADD_TRANSACTION = 0;
    private static final int SELECT_ACCOUNT = 1;
    private Toolbar mToolbar;
    private ImageView mAccountIcon;
    public TextView mAccountIconText;
    public View mAccountIconBackground;
    private EditText mAccountText;
    private EditText mNameText;
    private EditText mCommentText;
    private ImageButton buttonStatus;
    private EditText mDateText;
    private EditText mTimeText;
    private View mLoadingView;
    private RecyclerView mRecyclerView;
    private FloatingActionButton mAddButton;
    private DelayAutoCompleteTextView mSearchText;
    /**
     * Shared with the fragment's tasks. Its mSplit and mTransactions are null while loading, so
     * the handlers below check both before acting.
     */
    private DataHolder mDataHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_split);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.loc_23009);
        mToolbar.inflateMenu(R.menu.activity_edit_split);

        mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mNameText = findViewById(R.id.name);
        mCommentText = findViewById(R.id.comment);
        mDateText = findViewById(R.id.date);
        mTimeText = findViewById(R.id.time);
        mAccountIcon = findViewById(R.id.account_icon);
        mAccountIconText = findViewById(R.id.account_icon_text);
        mAccountIconBackground = findViewById(R.id.account_icon_background);
        mAccountText = findViewById(R.id.account);

        buttonStatus = findViewById(R.id.button_status);

        // The display width becomes the suggestion dropdown width, so suggestions span the whole
        // screen rather than just the search field.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;

        mSearchText = findViewById(R.id.search);
        mSearchText.setDropDownWidth(width);
        // Suggestions start after a single typed character.
        mSearchText.setThreshold(1);
        mSearchText.setAdapter(new DescriptionAutoCompleteAdapter(this));
        mSearchText.setLoadingIndicator(findViewById(R.id.progress_bar), findViewById(R.id.button_new));

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list and shows no rows until displayData hands it the loaded
        // transactions.
        mRecyclerView.setAdapter(new TransactionsArrayAdapter());

        mLoadingView = findViewById(android.R.id.empty);

        mAddButton = findViewById(R.id.fab);

        // These three menu entries exist only in the pro version; displayData later toggles the
        // access item's enabled state but not its visibility.
        mToolbar.getMenu().findItem(R.id.action_access_restrictions).setVisible(Utils.isProVersion());
        mToolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());
        mToolbar.getMenu().findItem(R.id.tags).setVisible(Utils.isProVersion());

        FragmentManager fm = getSupportFragmentManager();
        // On first creation a new DataHolder is added under the tag "DataHolder"; the commit
        // attaches it, and its onCreate starts loading, so the loading view stays up until
        // displayData fades it. On recreation the same retained fragment is looked up through the
        // reference saved in onSaveInstanceState and displayData shows whatever it already holds.
        if (savedInstanceState == null) {
            mDataHolder = new DataHolder();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(mDataHolder, "DataHolder");
            ft.commit();
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mDataHolder = (DataHolder) fm.getFragment(savedInstanceState, "DataHolder");
            displayData();
        }

        // Picking a suggestion opens the calculator with either a scheduled or a normal
        // transaction id. The entered amount returns as NEW_TRANSACTION_CALCULATOR_DIALOG, where a
        // new split member is built from that entry.
        mSearchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                hideKeyboard();
                mSearchText.setText("");
                mSearchText.clearFocus();

                Intent intent = new Intent(ActivityEditSplit.this, ActivityCalculator.class);
                AutoCompleteItem item = (AutoCompleteItem) adapterView.getItemAtPosition(position);
                if (item.isSchedule) {
                    intent.putExtra("com.sydeza.finance.scheduleTransactionID", item.EntryID);
                } else {
                    intent.putExtra("com.sydeza.finance.transactionID", item.EntryID);
                }
                startActivityForResult(intent, NEW_TRANSACTION_CALCULATOR_DIALOG);
            }
        });

        // All of these views route to onClick below, which switches on the view id.
        buttonStatus.setOnClickListener(this);
        mDateText.setOnClickListener(this);
        mTimeText.setOnClickListener(this);
        mAccountText.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
        findViewById(R.id.button_new).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a reference to the fragment so onCreate can fetch the same instance with
        // getFragment.
        getSupportFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (TRIM_MEMORY_BACKGROUND == level) {
            // Drops the list when backgrounded under memory pressure. onRestart reloads it, and the
            // click handlers ignore input until the list is back.
            mDataHolder.mTransactions = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mDataHolder.mTransactions == null)
            updateData();
    }

    /**
     * Retained with setRetainInstance, so the same instance, its fields and its running tasks
     * outlive the activity's recreation. mLinkedActivity is replaced on every attach, so task
     * callbacks reach the current activity; when none is attached the callbacks skip the UI and
     * leave their task field set.
     */
    public static class DataHolder extends Fragment {
        public Split mSplit;
        public List<Transaction> mTransactions;
        /**
         * Set by setData for an existing split from isReadOnly. Because isReadOnly checks this
         * flag first, once it is true a later setData keeps it true.
         */
        public boolean mParentReadOnly;
        private WeakReference<ActivityEditSplit> mLinkedActivity;
        private LoadDataTask mLoadDataTask;
        private LoadTransactionsTask mLoadTransactionsTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained fragment runs onCreate once per instance; it runs again only after the
            // process is recreated, and then savedInstanceState carries the split and flag.
            setRetainInstance(true);

            if (savedInstanceState != null) {
                mSplit = (Split) savedInstanceState.getSerializable("mSplit");
                if (mSplit != null) {
                    // Arrays.asList returns a fixed-size list backed by the array: elements can be
                    // changed in place but not added or removed. The code here only edits
                    // elements; additions and deletions go through the database and a reload.
                    mTransactions = Arrays.asList(mSplit.Transactions);
                }
                mParentReadOnly = savedInstanceState.getBoolean("mParentReadOnly");
            } else {
                mParentReadOnly = false;
            }

            // Starts a load only when nothing was restored and no load is running. A missing
            // splitID extra gives 0, and setData treats a split with ID 0 as new.
            if (mSplit == null && mLoadDataTask == null && mLinkedActivity.get() != null) {
                mLoadDataTask = new LoadDataTask();
                mLoadDataTask.execute(mLinkedActivity.get().getIntent().getLongExtra("com.sydeza.finance.splitID", 0));
            }

            // Delivers a load result whose onPostExecute found no activity and so left its task
            // field set.
            if (mLoadDataTask != null && mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (mLinkedActivity.get() != null) {
                    mLinkedActivity.get().setData();
                }
                mLoadDataTask = null;
            }

            if (mLoadTransactionsTask != null && mLoadTransactionsTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (mLinkedActivity.get() != null) {
                    mLinkedActivity.get().displayData();
                }
                mLoadTransactionsTask = null;
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Transactions travel inside the serialized split, and onCreate rebuilds the list from
            // this array after the process is recreated. A split or list still loading is not
            // saved, so onCreate loads it again.
            if (mSplit != null && mTransactions != null) {
                mSplit.Transactions = mTransactions.toArray(new Transaction[0]);
                outState.putSerializable("mSplit", mSplit);
            }
            outState.putBoolean("mParentReadOnly", mParentReadOnly);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The cast means this fragment can only be attached to ActivityEditSplit; any other
            // activity throws ClassCastException. The weak reference keeps a running task from
            // holding a destroyed activity.
            mLinkedActivity = new WeakReference<>((ActivityEditSplit) context);
        }

        /**
         * Does nothing while the split is still loading; the new list reaches the screen through
         * displayData in onPostExecute.
         */
        public void updateTransactions() {
            if (mSplit != null) {
                mLoadTransactionsTask = new LoadTransactionsTask();
                mLoadTransactionsTask.execute();
            }
        }

        /**
         * Skips all writing when the split is read-only. exit selects how much SaveDataTask writes
         * and whether sync upload follows.
         */
        public void SaveData(boolean exit) {
            if (!DataBase.isSplitReadOnly(mSplit)) {
                new SaveDataTask(exit).execute();
            }
        }

        class LoadDataTask extends AsyncTask<Long, Void, Void> {
            @Override
            protected Void doInBackground(Long... id) {
                // Runs on a background thread and writes the fragment field directly; the activity
                // reads it only after onPostExecute runs on the main thread.
                mSplit = DataBase.GetSplit(id[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mLinkedActivity.get() != null) {
                    // The field is cleared only when an activity received the callback, which is
                    // what the FINISHED check in onCreate relies on.
                    mLoadDataTask = null;
                    mLinkedActivity.get().setData();
                }
            }
        }

        class LoadTransactionsTask extends AsyncTask<Long, Void, Void> {
            @Override
            protected Void doInBackground(Long... params) {
                // Replaces the whole list rather than editing it, so the adapter only sees the new
                // list when displayData passes it in.
                mTransactions = Arrays.asList(DataBase.GetSplitTransactions(mSplit.ID()));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mLinkedActivity.get() != null) {
                    mLoadTransactionsTask = null;
                    mLinkedActivity.get().displayData();
                }
            }
        }

        /**
         * With exit false every save rewrites the split and each transaction. With exit true an
         * existing split is rewritten only when its name or comment changed, and a transaction
         * only when its SplitID differs, so leaving an untouched split writes nothing.
         */
        class SaveDataTask extends AsyncTask<Void, Void, Void> {
            boolean mExit;

            SaveDataTask(boolean exit) {
                mExit = exit;
            }

            @Override
            protected Void doInBackground(Void... param) {
                // An empty list deletes the split only on exit; a mid-edit save with no
                // transactions writes nothing.
                if (!mTransactions.isEmpty()) {
                    // IDs 0 and 1 mark a split not yet stored, since setData turns 0 into 1.
                    // AddSplit's returned id replaces it, and the loop below stamps that id into
                    // each transaction: if AddSplit returns 57, every SplitID of 1 differs from
                    // 57, so all transactions are rewritten even on exit.
                    if (mSplit.ID() == 0 || mSplit.ID() == 1) {
                        DataBase.InitUndo(DataBase.UNDO_ADD);
                        mSplit.setID(DataBase.AddSplit(mSplit));
                    } else {
                        Split OldSplit = DataBase.GetSplit(mSplit.ID());
                        if (!OldSplit.Name.equals(mSplit.Name) ||
                                !OldSplit.Comment.equals(mSplit.Comment) || !mExit) {
                            DataBase.InitUndo(DataBase.UNDO_EDIT);
                            DataBase.EditSplit(mSplit);
                        }
                    }

                    for (Transaction transaction : mTransactions) {
                        if (transaction.SplitID != mSplit.ID() || !mExit) {
                            transaction.SplitID = mSplit.ID();
                            DataBase.EditTransaction(transaction);
                        }
                    }
                } else {
                    if (mExit) {
                        DataBase.DeleteSplit(mSplit.ID());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mExit) {
                    // Sync upload runs only after the final save when leaving, not after each
                    // intermediate edit.
                    SydezaFinanceApplication.UploadAutoSyncData();
                }
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        hideKeyboard();

        // Menu actions are ignored until both the split and its list have loaded.
        if (mDataHolder.mSplit == null || mDataHolder.mTransactions == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.action_access_restrictions:
                DialogAccessRestrictions dialog = DialogAccessRestrictions.newInstance(
                        mDataHolder.mSplit.ReadOnly(), mDataHolder.mSplit.Hidden(), mDataHolder.mSplit.OwnerID());
                dialog.setOnAccessRestrictionsSetListener(new DialogAccessRestrictions.OnAccessRestrictionsSetListener() {
                    @Override
                    public void OnAccessRestrictionsSet(boolean readonly, boolean hidden, long owner) {
                        // Restrictions go onto each member transaction and the split together, so
                        // a single save keeps them consistent.
                        for (Transaction transaction : mDataHolder.mTransactions) {
                            transaction.setAccessRestrictions(readonly, hidden, owner);
                        }
                        mDataHolder.mSplit.setAccessRestrictions(readonly, hidden, owner);

                        mDataHolder.SaveData(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialogAccessRestrictions");
                break;
            case R.id.action_categories:
                Intent intent = new Intent(this, ActivityCategoryPicker.class);
                // The category, family, payee, project and tag roots select which field
                // onActivityResult sets: CategoryID, FamilyID, PayeeID, ProjectID, or a tag added
                // to Tags.
                intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT);
                // Every picker entry uses the same request code; only the root extra tells
                // onActivityResult which field to set.
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
                break;
            case R.id.action_family:
                intent = new Intent(this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.FAMILY_ROOT);
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
                break;
            case R.id.action_payee:
                intent = new Intent(this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.PAYEE_ROOT);
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
                break;
            case R.id.action_projects:
                intent = new Intent(this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.PROJECT_ROOT);
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
                break;
            case R.id.action_add_tag:
                intent = new Intent(this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.TAG_ROOT);
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
                break;
            case R.id.action_clear:
                // Clearing sets an empty array rather than null, so the tag loop in
                // onActivityResult can still read its length.
                for (Transaction transaction : mDataHolder.mTransactions) {
                    transaction.Tags = new long[0];
                }

                mDataHolder.SaveData(false);
                displayData();
                break;
            case R.id.action_receipt:
                intent = new Intent(this, ActivityViewFNSReceipt.class);
                intent.putExtra("com.sydeza.finance.splitID", mDataHolder.mSplit.ID());
                startActivity(intent);
                break;
        }

        return false;
    }

    /**
     * Opens the transaction editor with the split's account, ID, status, date and restrictions so
     * the new transaction joins this split. A nonzero CopyID also passes that transaction with the
     * copy flag. The ADD_TRANSACTION result falls through to updateData in onActivityResult.
     */
    public void addTransaction(long CopyID) {
        if (isReadOnly()) {
            Toast.makeText(this, getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
        } else {
            Intent startActivityIntent = new Intent(ActivityEditSplit.this, ActivityEditTransaction.class);
            startActivityIntent.putExtra("com.sydeza.finance.accountID", mDataHolder.mSplit.AccountID);
            startActivityIntent.putExtra("com.sydeza.finance.splitID", mDataHolder.mSplit.ID());
            startActivityIntent.putExtra("com.sydeza.finance.status", mDataHolder.mSplit.Cleared);
            startActivityIntent.putExtra("com.sydeza.finance.DateMessage", mDataHolder.mSplit.Date);
            startActivityIntent.putExtra("com.sydeza.finance.readonly", mDataHolder.mSplit.ReadOnly());
            startActivityIntent.putExtra("com.sydeza.finance.hidden", mDataHolder.mSplit.Hidden());
            startActivityIntent.putExtra("com.sydeza.finance.ownerID", mDataHolder.mSplit.OwnerID());
            if (CopyID != 0) {
                startActivityIntent.putExtra("com.sydeza.finance.transactionID", CopyID);
                startActivityIntent.putExtra("com.sydeza.finance.copyEntry", true);
            }
            startActivityForResult(startActivityIntent, ADD_TRANSACTION);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on the name or search view keep the keyboard up; any other click hides it before
        // acting.
        if (v.getId() != R.id.name && v.getId() != R.id.search) {
            hideKeyboard();
        }

        // Until loading finishes, clicks only hide the keyboard.
        if (mDataHolder.mSplit == null || mDataHolder.mTransactions == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.account:
                Intent intent = new Intent(ActivityEditSplit.this, ActivityChooseAccount.class);
                startActivityForResult(intent, SELECT_ACCOUNT);
                break;
            case R.id.fab:
            case R.id.button_new:
                addTransaction(0);
                break;
            case R.id.date:
                DialogDatePicker mDateDialog = DialogDatePicker.newInstance(mDataHolder.mSplit.Date);
                mDateDialog.setOnDateSetListener(new DialogDatePicker.OnDateSetListener() {
                    @Override
                    public void onDateSet(Date date) {
                        // LastDate is remembered so setData starts the next new split on this
                        // date.
                        DataBase.LastDate = date;
                        mDataHolder.mSplit.Date = date;

                        // Refreshing before the loop updates the header at once; the rows share
                        // the same Transaction objects and are rebound from the same list.
                        displayData();

                        for (Transaction transaction : mDataHolder.mTransactions) {
                            transaction.Date = date;
                        }
                        mDataHolder.SaveData(false);
                    }
                });
                mDateDialog.show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.time:
                // The time dialog is seeded with the full date and returns a full Date that
                // replaces both date and time.
                DialogTimePicker mTimeDialog = DialogTimePicker.newInstance(mDataHolder.mSplit.Date);
                mTimeDialog.setOnTimeSetListener(new DialogTimePicker.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(Date date) {
                        mDataHolder.mSplit.Date = date;

                        displayData();

                        for (Transaction transaction : mDataHolder.mTransactions) {
                            transaction.Date = date;
                        }
                        mDataHolder.SaveData(false);
                    }
                });
                mTimeDialog.show(getSupportFragmentManager(), "timePicker");
                break;
            case R.id.button_status:
                // The pro version offers all three states in a popup; otherwise the button toggles
                // between two.
                if (Utils.isProVersion()) {
                    // The first of the two leading spaces is replaced by the icon span over index
                    // 0 to 1; the second separates icon from text.
                    SpannableString s1 = new SpannableString("  " + getResources().getString(R.string.loc_2066));
                    ImageSpan span1 = new ImageSpan(this, R.drawable.ic_help_circle_white_24dp);
                    // MULTIPLY tints the white icon with the given color.
                    span1.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                    s1.setSpan(span1, 0, 1, 0);

                    SpannableString s2 = new SpannableString("  " + getResources().getString(R.string.loc_2050));
                    ImageSpan span2 = new ImageSpan(this, R.drawable.ic_check_white_24dp);
                    span2.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
                    s2.setSpan(span2, 0, 1, 0);

                    SpannableString s3 = new SpannableString("  " + getResources().getString(R.string.loc_2067));
                    ImageSpan span3 = new ImageSpan(this, R.drawable.ic_check_all_white_24dp);
                    span3.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.GrayColor), PorterDuff.Mode.MULTIPLY);
                    s3.setSpan(span3, 0, 1, 0);

                    SpannableString string[] = new SpannableString[]{s1, s2, s3};

                    PopupMenu popup = new PopupMenu(this, v);
                    for (int index = 0; index < string.length; index++) {
                        // Each item's id equals its index, so ids 0, 1 and 2 select the cases in
                        // the switch below.
                        popup.getMenu().add(Menu.NONE, index, index, string[index]);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();

                            switch (id) {
                                case 0:
                                    mDataHolder.mSplit.Cleared = Transaction.CS_NON_CLEARED;
                                    break;
                                case 1:
                                    mDataHolder.mSplit.Cleared = Transaction.CS_CLEARED;
                                    break;
                                case 2:
                                    mDataHolder.mSplit.Cleared = Transaction.CS_RECONCILED;
                                    break;
                            }

                            // The chosen state is remembered and used by setData for the next new
                            // split.
                            DataBase.LastTransactionState = mDataHolder.mSplit.Cleared;

                            for (Transaction transaction : mDataHolder.mTransactions) {
                                transaction.Cleared = mDataHolder.mSplit.Cleared;
                            }

                            mDataHolder.SaveData(false);
                            displayData();

                            return true;
                        }
                    });
                    popup.show();
                } else {
                    // Any nonzero state becomes 0 and 0 becomes 1, so a reconciled split toggles
                    // back to 0 rather than to 1.
                    mDataHolder.mSplit.Cleared = mDataHolder.mSplit.Cleared != 0 ? 0 : 1;
                    DataBase.LastTransactionState = mDataHolder.mSplit.Cleared;

                    for (Transaction transaction : mDataHolder.mTransactions) {
                        transaction.Cleared = mDataHolder.mSplit.Cleared;
                    }

                    mDataHolder.SaveData(false);
                    displayData();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results arriving before the split loads are dropped, including the final reload.
        if (mDataHolder.mSplit == null) {
            return;
        }

        // Comes from tapping a row's icon; fieldID is that row's transaction. The category is set
        // on it and then on every other transaction with the same Name, so tapping one "Milk" row
        // also recategorizes each other "Milk" row.
        if (resultCode == RESULT_OK && requestCode == QUICK_CATEGORY_DIALOG) {
            long CategoryID = data.getLongExtra("com.sydeza.finance.categoryID", 0);
            long TransactionID = data.getLongExtra("com.sydeza.finance.fieldID", 0);

            if (isReadOnly() || DataBase.isCategoryIDReadOnly(CategoryID)) {
                Toast.makeText(this, getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
                return;
            } else {
                String name = "";

                for (Transaction transaction : mDataHolder.mTransactions) {
                    if (transaction.ID() == TransactionID) {
                        transaction.CategoryID = CategoryID;
                        name = transaction.Name;
                    }
                }

                // An empty name is skipped so unnamed rows are not all recategorized together.
                if (!name.isEmpty()) {
                    for (Transaction transaction : mDataHolder.mTransactions) {
                        if (transaction.Name.equals(name)) {
                            transaction.CategoryID = CategoryID;
                        }
                    }
                }

                mDataHolder.SaveData(false);
                displayData();
            }
        }

        if (resultCode == RESULT_OK && requestCode == SELECT_CATEGORY_DIALOG) {
            long RootCategoryID = data.getLongExtra("com.sydeza.finance.rootCategoryID", 0);
            long CategoryID = data.getLongExtra("com.sydeza.finance.categoryID", 0);

            // Tags (TAG_ROOT) may be added even when the tag itself is read-only. A read-only split
            // blocks every kind.
            if (DataBase.isCategoryIDReadOnly(CategoryID) && RootCategoryID != DataBase.TAG_ROOT || isReadOnly()) {
                Toast.makeText(this, getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
                return;
            } else {
                for (Transaction transaction : mDataHolder.mTransactions) {
                    if (RootCategoryID == DataBase.CATEGORY_ROOT) {
                        transaction.CategoryID = CategoryID;
                    }

                    if (RootCategoryID == DataBase.FAMILY_ROOT) {
                        transaction.FamilyID = CategoryID;
                    }

                    if (RootCategoryID == DataBase.PAYEE_ROOT) {
                        transaction.PayeeID = CategoryID;
                    }

                    if (RootCategoryID == DataBase.PROJECT_ROOT) {
                        transaction.ProjectID = CategoryID;
                    }

                    if (RootCategoryID == DataBase.TAG_ROOT) {
                        // Copies the existing tags and appends CategoryID only when absent,
                        // avoiding duplicates: tags {4, 9} stay as they are when 9 is picked and
                        // become {4, 9, 12} when 12 is picked.
                        boolean found = false;
                        ArrayList<Long> tags = new ArrayList<>();
                        for (int index = 0; index < transaction.Tags.length; index++) {
                            tags.add(transaction.Tags[index]);
                            if (transaction.Tags[index] == CategoryID) {
                                found = true;
                            }
                        }

                        if (!found) {
                            tags.add(CategoryID);
                            transaction.Tags = new long[tags.size()];
                            for (int index = 0; index < tags.size(); index++) {
                                transaction.Tags[index] = tags.get(index);
                            }
                        }
                    }
                }

                mDataHolder.SaveData(false);
                displayData();
            }
        }

        if (resultCode == RESULT_OK && requestCode == NEW_TRANSACTION_CALCULATOR_DIALOG) {
            // Starts from the transaction GetTransaction(0) returns, copies the picked scheduled
            // or normal entry into it, then overrides account, amount, split, date, status and
            // restrictions with the split's values, so it joins this split as a withdrawal from
            // the split's account.
            Transaction transaction = DataBase.GetTransaction(0);

            if (data.getLongExtra("com.sydeza.finance.scheduleTransactionID", 0) != 0) {
                transaction.copyFrom(DataBase.GetScheduleTransaction(
                        data.getLongExtra("com.sydeza.finance.scheduleTransactionID", 0)).mTransaction, false);
            } else {
                Transaction copy = DataBase.GetTransaction(data.getLongExtra("com.sydeza.finance.transactionID", 0));
                transaction.copyFrom(copy, false);
            }
            transaction.WithdrawAccountID = mDataHolder.mSplit.AccountID;
            transaction.WithdrawAmount = data.getDoubleExtra("com.sydeza.finance.Amount", 0);
            transaction.SplitID = mDataHolder.mSplit.ID();
            transaction.Date = mDataHolder.mSplit.Date;
            transaction.Cleared = mDataHolder.mSplit.Cleared;
            transaction.setAccessRestrictions(mDataHolder.mSplit.ReadOnly(), mDataHolder.mSplit.Hidden(), mDataHolder.mSplit.OwnerID());

            new AddTransactionsTask(transaction).execute();
        }

        if (resultCode == RESULT_OK && requestCode == CALCULATOR_DIALOG) {
            // Transfers and a zero ID are ignored. The amount goes to the side in use:
            // TargetAmount when there is no withdraw account, WithdrawAmount otherwise, the same
            // rule the row's calculator button uses when sending the amount.
            Transaction transaction = DataBase.GetTransaction(data.getLongExtra("com.sydeza.finance.transactionID", 0));
            if (transaction.ID() != 0 && !transaction.isTransfer()) {
                if (transaction.WithdrawAccountID == 0) {
                    transaction.TargetAmount = data.getDoubleExtra("com.sydeza.finance.Amount", 0);
                } else {
                    transaction.WithdrawAmount = data.getDoubleExtra("com.sydeza.finance.Amount", 0);
                }
                new EditTransactionsTask(transaction).execute();
            }
        }

        // Moves each transaction to the new account on the side that referred to the split
        // account: target for income, withdraw for an expense, and for a transfer whichever side
        // equals the old split account. With old account 3, a transfer 3 to 8 and new account 5
        // becomes 5 to 8. mSplit.AccountID is updated only after the loop because the transfer
        // check needs the old value.
        if (resultCode == RESULT_OK && requestCode == SELECT_ACCOUNT && !isReadOnly()) {
            // A result without the extra keeps the current account.
            long accountID = data.getLongExtra("com.sydeza.finance.accountID", mDataHolder.mSplit.AccountID);
            if (DataBase.isAccountIDReadOnly(accountID)) {
                Toast.makeText(this, getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
                return;
            } else {
                for (Transaction transaction : mDataHolder.mTransactions) {
                    if (transaction.WithdrawAccountID == 0) {
                        transaction.TargetAccountID = accountID;
                    } else if (transaction.TargetAccountID == 0) {
                        transaction.WithdrawAccountID = accountID;
                    } else if (transaction.WithdrawAccountID == mDataHolder.mSplit.AccountID) {
                        transaction.WithdrawAccountID = accountID;
                    } else {
                        transaction.TargetAccountID = accountID;
                    }
                }

                mDataHolder.mSplit.AccountID = accountID;
                mDataHolder.SaveData(false);
                displayData();
            }
        }

        // Every result, including cancels and returns from the transaction editor, reloads the
        // list from the database once the split is loaded.
        updateData();
    }

    public void updateData() {
        // The loading view stays up until the reload reaches displayData, which fades it out.
        mLoadingView.setVisibility(View.VISIBLE);
        mDataHolder.updateTransactions();
    }

    public void displayData() {
        Animation anim = AnimationUtils.loadAnimation(ActivityEditSplit.this, R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        // Fades only when the loading view is showing; the listener sets it GONE when the fade
        // ends.
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.startAnimation(anim);
        }

        if (mDataHolder.mSplit == null) {
            return;
        }

        Account account = DataBase.GetAccount(mDataHolder.mSplit.AccountID);
        Utils.setCategoryImage(this.getAssets(), mAccountIcon, mAccountIconText, mAccountIconBackground,
                account.ImageIndex, account.Name, account.ID());
        mAccountText.setText(account.Name);

        DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        // Date and time are formatted in UTC, matching the UTC day arithmetic in setData, so the
        // stored UTC wall clock is shown rather than device local time.
        df.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        mDateText.setText(df.format(mDataHolder.mSplit.Date));
        DateFormat tf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        tf.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        mTimeText.setText(tf.format(mDataHolder.mSplit.Date));

        if (mDataHolder.mSplit.Cleared == Transaction.CS_NON_CLEARED) {
            buttonStatus.setImageResource(R.drawable.ic_help_circle_grey600_36dp);
            buttonStatus.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
        } else if (mDataHolder.mSplit.Cleared == Transaction.CS_RECONCILED) {
            buttonStatus.setImageResource(R.drawable.ic_check_all_grey600_36dp);
            buttonStatus.setColorFilter(ContextCompat.getColor(this, R.color.GrayColor));
        } else {
            buttonStatus.setImageResource(R.drawable.ic_check_grey600_36dp);
            buttonStatus.setColorFilter(ContextCompat.getColor(this, R.color.colorGreen));
        }

        // Read-only state disables the editing views and hides the add button; the account field's
        // enabled state is set in setData instead.
        if (isReadOnly()) {
            mNameText.setEnabled(false);
            mCommentText.setEnabled(false);
            buttonStatus.setEnabled(false);
            mDateText.setEnabled(false);
            mTimeText.setEnabled(false);
            mSearchText.setEnabled(false);
            mAddButton.hide();

            mToolbar.getMenu().findItem(R.id.categorize).setVisible(false);
            mToolbar.getMenu().findItem(R.id.action_access_restrictions).setEnabled(false);
        } else {
            mNameText.setEnabled(true);
            mCommentText.setEnabled(true);
            buttonStatus.setEnabled(true);
            mDateText.setEnabled(true);
            mTimeText.setEnabled(true);
            mSearchText.setEnabled(true);
            mAddButton.show();

            mToolbar.getMenu().findItem(R.id.categorize).setVisible(true);
            mToolbar.getMenu().findItem(R.id.action_access_restrictions).setEnabled(true);
        }

        // A null list, as after onTrimMemory, triggers a reload that calls back here.
        if (mDataHolder.mTransactions != null) {
            TransactionsArrayAdapter adapter = (TransactionsArrayAdapter) mRecyclerView.getAdapter();
            adapter.setData(mDataHolder.mTransactions, mDataHolder.mSplit.AccountID);
        } else {
            updateData();
        }
    }

    /**
     * Called when the split has loaded. A new split (ID 0) is filled from remembered defaults; for
     * an existing one the read-only state is captured into mParentReadOnly. Name and comment are
     * set only here, not in displayData, so refreshes do not overwrite what the user typed.
     */
    public void setData() {
        if (mDataHolder.mSplit == null) {
            return;
        }

        if (mDataHolder.mSplit.ID() == 0) {
            // ID 1 marks the split as initialized but unsaved; SaveDataTask treats 1 like 0 and
            // calls AddSplit.
            mDataHolder.mSplit.setID(1);
            // Account choice: LastAccount when nonzero, else the accountID extra, else the default
            // account.
            mDataHolder.mSplit.AccountID = (DataBase.LastAccount == 0) ?
                    getIntent().getLongExtra("com.sydeza.finance.accountID", DataBase.GetDefaultAccountID()) : DataBase.LastAccount;
            mDataHolder.mSplit.Cleared = DataBase.LastTransactionState;
            mDataHolder.mSplit.Date = DataBase.LastDate != null ? DataBase.LastDate : DataBase.CurrentDate();
            mDataHolder.mSplit.setAccessRestrictions(false, false, DataBase.GetActiveUserID());
            // Keeps the UTC calendar day of the date and replaces its time of day. getTime() %
            // MILSEC_PER_DAY is the milliseconds past UTC midnight, so 1,700,000,000,000 becomes
            // 1,699,920,000,000 plus CurrentTime(). setTime changes the Date object in place, so
            // when it came from DataBase.LastDate that shared object changes too.
            mDataHolder.mSplit.Date.setTime(mDataHolder.mSplit.Date.getTime() -
                    mDataHolder.mSplit.Date.getTime() % Utils.MILSEC_PER_DAY + DataBase.CurrentTime().getTime());
            mAccountText.setEnabled(!DataBase.IsReadOnly());
        } else {
            mDataHolder.mParentReadOnly = isReadOnly();
            mAccountText.setEnabled(!mDataHolder.mParentReadOnly);
        }

        mNameText.setText(mDataHolder.mSplit.Name);
        mCommentText.setText(mDataHolder.mSplit.Comment);

        mDataHolder.updateTransactions();
    }

    /**
     * Re-checks read-only on the background thread. On success the list reloads and a snackbar
     * offers undo through DataBase.Undo, which relies on the InitUndo(UNDO_DELETE) call made
     * before deleting.
     */
    private class DeleteTransactionTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Long... param) {
            if (DataBase.isTransactionIDReadOnly(param[0])) {
                return Boolean.FALSE;
            } else {
                DataBase.InitUndo(DataBase.UNDO_DELETE);
                DataBase.DeleteTransaction(param[0]);
                return Boolean.TRUE;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The reference comparison matches because doInBackground returns the Boolean.TRUE
            // constant itself.
            if (result == Boolean.TRUE) {
                updateData();

                Snackbar snackbar = Snackbar.make(mRecyclerView, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG);
                snackbar.setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataBase.Undo();
                        updateData();
                    }
                });
                snackbar.show();
            } else {
                Toast.makeText(ActivityEditSplit.this, getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the transaction built in onActivityResult and reloads the list; a read-only split
     * rejects it with a toast.
     */
    private class AddTransactionsTask extends AsyncTask<Void, Void, Boolean> {
        Transaction mTransaction;

        AddTransactionsTask(Transaction transaction) {
            mTransaction = transaction;
        }

        @Override
        protected Boolean doInBackground(final Void... param) {
            if (isReadOnly()) {
                return Boolean.FALSE;
            } else {
                DataBase.AddTransaction(mTransaction);

                return Boolean.TRUE;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == Boolean.TRUE) {
                updateData();
            } else {
                Toast.makeText(ActivityEditSplit.this, getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow as AddTransactionsTask but updates an existing transaction after a calculator
     * result.
     */
    private class EditTransactionsTask extends AsyncTask<Void, Void, Boolean> {
        Transaction mTransaction;

        EditTransactionsTask(Transaction transaction) {
            mTransaction = transaction;
        }

        @Override
        protected Boolean doInBackground(final Void... param) {
            if (isReadOnly()) {
                return Boolean.FALSE;
            } else {
                DataBase.EditTransaction(mTransaction);

                return Boolean.TRUE;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == Boolean.TRUE) {
                updateData();
            } else {
                Toast.makeText(ActivityEditSplit.this, getResources().getString(R.string.loc_28), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows one row per transaction plus a footer row after the last; an empty list shows neither
     * rows nor footer.
     */
    private class TransactionsArrayAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        public List<Transaction> mValues = new ArrayList<>();
        long mAccountID;
        double mTotalAmount;

        TransactionsArrayAdapter() {
        }

        /**
         * The total subtracts WithdrawAmount when the split account pays and otherwise adds
         * TargetAmount: withdrawals of 10 and 5 from the split account plus an income of 20 give
         * 5.
         */
        public void setData(List<Transaction> values, long accountID) {
            mAccountID = accountID;
            mValues = values;
            mTotalAmount = 0.0;

            for (Transaction transaction : mValues) {
                if (transaction.WithdrawAccountID == mAccountID) {
                    mTotalAmount -= transaction.WithdrawAmount;
                } else {
                    mTotalAmount += transaction.TargetAmount;
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // With n transactions only position n is past the end, so it alone gets the footer
            // type 1.
            return position >= mValues.size() ? 1 : 0;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_transaction_footer, parent, false));
            }

            return new TransactionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_split_transaction, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            if (getItemViewType(position) == 1) {
                // The footer shows the transaction count and the total in the split account's
                // currency.
                holder.bindFooter(mValues.size(), mTotalAmount, DataBase.GetAccountCurrency(mAccountID));
            } else {
                holder.bindTransaction(mValues.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mValues.isEmpty() ? 0 : mValues.size() + 1;
        }
    }

    /**
     * Both row layouts have name and amount views. The bind methods do nothing here and each
     * subclass overrides the one it uses, so onBindViewHolder can call either on the base type.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView mNameText;
        protected TextView mAmountText;

        BaseViewHolder(View view) {
            super(view);

            mNameText = view.findViewById(R.id.name);
            mAmountText = view.findViewById(R.id.amount);
        }

        public void bindTransaction(Transaction transaction) {
        }

        public void bindFooter(int count, double amount, long currencyID) {
        }
    }

    private class FooterViewHolder extends BaseViewHolder {
        FooterViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindFooter(int count, double amount, long currencyID) {
            mNameText.setText("#" + count);
            mAmountText.setText(DataBase.FormatCurrency(amount, currencyID, true));
        }
    }

    private class TransactionViewHolder extends BaseViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        Transaction mTransaction;
        private ImageView mIcon;
        private TextView mIconText;
        private View mIconBackground;
        private TextView mCommentText;
        private TextView mDateText;
        private ImageButton mButtonCalculator;
        private View mButtonCategory;

        TransactionViewHolder(View view) {
            super(view);

            mIcon = view.findViewById(R.id.icon);
            mIconText = view.findViewById(R.id.icon_text);
            mIconBackground = view.findViewById(R.id.icon_background);
            mCommentText = view.findViewById(R.id.comment);
            mDateText = view.findViewById(R.id.date);
            mButtonCalculator = view.findViewById(R.id.button_calculator);
            mButtonCategory = view.findViewById(R.id.button_category);

            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);

            mButtonCalculator.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Transfers are ignored; bindTransaction also hides this button for them.
                    if (!mTransaction.isTransfer()) {
                        Intent intent = new Intent(ActivityEditSplit.this, ActivityCalculator.class);
                        intent.putExtra("com.sydeza.finance.Amount",
                                mTransaction.WithdrawAccountID == 0 ? mTransaction.TargetAmount : mTransaction.WithdrawAmount);
                        intent.putExtra("com.sydeza.finance.transactionID", mTransaction.ID());
                        startActivityForResult(intent, CALCULATOR_DIALOG);
                    }
                }
            });

            // Opens the category picker with this transaction's id as fieldID; the result returns
            // to the QUICK_CATEGORY_DIALOG branch.
            view.findViewById(R.id.icon_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityEditSplit.this, ActivityCategoryPicker.class);
                    intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT);
                    intent.putExtra("com.sydeza.finance.fieldID", mTransaction.ID());
                    startActivityForResult(intent, QUICK_CATEGORY_DIALOG);
                }
            });
        }

        @Override
        public void bindTransaction(Transaction transaction) {
            mTransaction = transaction;

            mButtonCalculator.setVisibility((transaction.isTransfer() || isReadOnly()) ? View.INVISIBLE : View.VISIBLE);
            // The name is loaded lazily from NameID and cached on the transaction.
            if (mTransaction.Name == null)
                mTransaction.Name = DataBase.GetString(mTransaction.NameID);
            mNameText.setText(mTransaction.Name);

            Category category = DataBase.GetCategory(mTransaction.CategoryID);
            Utils.setCategoryImage(ActivityEditSplit.this.getAssets(), mIcon, mIconText, mIconBackground,
                    category.ImageIndex, category.Name, category.ID());
            // The category button shows only when the transaction has no category, whose ID is 0.
            mButtonCategory.setVisibility(category.ID() == 0L ? View.VISIBLE : View.INVISIBLE);

            // Without a name, the category name becomes the title and the second line hides;
            // otherwise the name is on top and the category below, hidden when empty.
            if (mTransaction.Name.isEmpty()) {
                mNameText.setText(category.Name);
                mCommentText.setVisibility(View.GONE);
            } else {
                mNameText.setText(mTransaction.Name);
                mCommentText.setText(category.Name);
                mCommentText.setVisibility(category.Name.isEmpty() ? View.GONE : View.VISIBLE);
            }

            // Four cases: income only (green TargetAmount), expense only (red negated
            // WithdrawAmount), a transfer into the split account (green target, other side's
            // negated withdrawal below), and any other transfer (red withdrawal, target below). A
            // positive Quantity shows a unit price: TargetAmount 30 with Quantity 3 shows 10 " x
            // 3".
            if (mTransaction.WithdrawAccountID == 0) {
                long currencyID = DataBase.GetAccountCurrency(mTransaction.TargetAccountID);
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.TargetAmount, currencyID, true));
                mAmountText.setTextColor(ContextCompat.getColor(ActivityEditSplit.this, R.color.colorGreen));
                if (mTransaction.Quantity > 0) {
                    double amount = mTransaction.TargetAmount / mTransaction.Quantity;
                    mDateText.setText(DataBase.FormatCurrency(amount, currencyID, false) + " x " +
                            DataBase.FormatDouble(mTransaction.Quantity));
                } else mDateText.setText("");
            } else if (mTransaction.TargetAccountID == 0) {
                long currencyID = DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID);
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.WithdrawAmount * -1, currencyID, true));
                mAmountText.setTextColor(ContextCompat.getColor(ActivityEditSplit.this, R.color.colorRed));
                if (mTransaction.Quantity > 0) {
                    double amount = mTransaction.WithdrawAmount / mTransaction.Quantity;
                    mDateText.setText(DataBase.FormatCurrency(amount, currencyID, false) + " x " +
                            DataBase.FormatDouble(mTransaction.Quantity));
                } else mDateText.setText("");
            } else if (mTransaction.TargetAccountID == mDataHolder.mSplit.AccountID) {
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.TargetAmount,
                        DataBase.GetAccountCurrency(mTransaction.TargetAccountID), true));
                mAmountText.setTextColor(ContextCompat.getColor(ActivityEditSplit.this, R.color.colorGreen));
                mDateText.setText(DataBase.FormatCurrency(mTransaction.WithdrawAmount * -1,
                        DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID), true));
            } else {
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.WithdrawAmount * -1,
                        DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID), true));
                mAmountText.setTextColor(ContextCompat.getColor(ActivityEditSplit.this, R.color.colorRed));
                mDateText.setText(DataBase.FormatCurrency(mTransaction.TargetAmount,
                        DataBase.GetAccountCurrency(mTransaction.TargetAccountID), true));
            }
        }

        /**
         * Edits the existing transaction; the ADD_TRANSACTION result reloads the list.
         */
        void editTransaction() {
            Intent intent = new Intent(ActivityEditSplit.this, ActivityEditTransaction.class);
            intent.putExtra("com.sydeza.finance.transactionID", mTransaction.ID());
            intent.putExtra("com.sydeza.finance.accountID", mDataHolder.mSplit.AccountID);
            intent.putExtra("com.sydeza.finance.splitID", mDataHolder.mSplit.ID());
            startActivityForResult(intent, ADD_TRANSACTION);
        }

        @Override
        public void onClick(View v) {
            editTransaction();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // A read-only split gets no context menu at all.
            if (isReadOnly()) {
                return;
            }

            if (mTransaction.Name == null)
                mTransaction.Name = DataBase.GetString(mTransaction.NameID);
            menu.setHeaderTitle(mTransaction.Name);
            MenuItem mendedit = menu.add(Menu.NONE, R.id.button_edit, 1, R.string.loc_5);
            mendedit.setOnMenuItemClickListener(this);
            MenuItem menddublicate = menu.add(Menu.NONE, R.id.button_copy, 2, R.string.loc_10);
            menddublicate.setOnMenuItemClickListener(this);
            // Copy is disabled for a read-only split and delete for a read-only transaction;
            // onMenuItemClick repeats both checks.
            menddublicate.setEnabled(!DataBase.isSplitReadOnly(mDataHolder.mSplit));
            MenuItem menddel = menu.add(Menu.NONE, R.id.button_delete, 3, R.string.loc_6);
            menddel.setOnMenuItemClickListener(this);
            menddel.setEnabled(!DataBase.isTransactionReadOnly(mTransaction));
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.button_edit:
                    editTransaction();
                    return true;
                case R.id.button_copy:
                    if (!DataBase.isSplitReadOnly(mDataHolder.mSplit)) {
                        addTransaction(mTransaction.ID());
                    }
                    return true;
                case R.id.button_delete:
                    if (!DataBase.isTransactionReadOnly(mTransaction)) {
                        new DeleteTransactionTask().execute(mTransaction.ID());
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * Name and comment are read from the fields only here, so typed edits are saved only when
     * leaving, through SaveData(true). Saving is skipped while loading or when read-only; the save
     * runs in the background on the retained fragment while super finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (mDataHolder.mSplit != null && mDataHolder.mTransactions != null && !isReadOnly()) {
            mDataHolder.mSplit.Name = mNameText.getText().toString();
            mDataHolder.mSplit.Comment = mCommentText.getText().toString();

            mDataHolder.SaveData(true);
        }

        super.onBackPressed();
    }

    /**
     * Also clears focus from all three text fields, even when no view was focused.
     */
    private void hideKeyboard() {
        View focusedView = getCurrentFocus();

        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        mNameText.clearFocus();
        mCommentText.clearFocus();
        mSearchText.clearFocus();
    }

    /**
     * The parent flag captured in setData wins; otherwise the split's own read-only check decides.
     */
    private boolean isReadOnly() {
        if (mDataHolder.mParentReadOnly)
            return true;

        return DataBase.isSplitReadOnly(mDataHolder.mSplit);
    }
}
