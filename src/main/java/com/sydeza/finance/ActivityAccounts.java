/*
 * Shows the account list with balances and, on a row tap, pushes a transactions fragment for that
 * account or for all accounts onto the back stack. displayData is the one place that matches the
 * screen to what is on top: list visibility, toolbar title, the edit, undo and redo items, the add
 * button and the navigation icon. Every back stack change re-reads mFragmentTransactions, and the
 * list shows exactly while it is null. Changes arrive through the local update broadcast, results
 * from the account editor, undo and redo, and the fragment's callbacks, and all of them end in
 * updateData or displayData.
 */
package com.sydeza.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.DrawerActivity;
import com.sydeza.finance.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * The main screen: the accounts with their balances. Choosing one shows its transactions, the
 * first row shows the overview of all accounts.
 */
public class ActivityAccounts extends DrawerActivity implements FragmentTransactions.FragmentTransactionsListener,
        FragmentInterval.FragmentIntervalListener, Toolbar.OnMenuItemClickListener, FragmentManager.OnBackStackChangedListener {

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private FloatingActionButton mFab;
    /**
     * The fragment on top of the back stack, or null while the account list shows; set on restore
     * in onCreate and on every back stack change.
     */
    private FragmentTransactions mFragmentTransactions;

    /**
     * Refreshes on the app's local update broadcast, but only while registered, between onResume
     * and onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    protected void onResume() {
        // Must stay paired with the unregister in onPause, or the receiver is registered twice or
        // left behind.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.activity_accounts);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new AccountsArrayAdapter());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fresh start adds the interval fragment. After a restore the fragment manager has
        // already recreated the fragments, so only the transactions fragment's reference is looked
        // up again.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.interval_fragment, new FragmentInterval()).commit();
        else
            mFragmentTransactions = (FragmentTransactions) fragmentManager.findFragmentById(R.id.transactions_fragment);
        // Keeps mFragmentTransactions and the toolbar in step with every push and pop.
        fragmentManager.addOnBackStackChangedListener(this);

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is shown only while a transactions fragment is on top (see
                // displayData), so mFragmentTransactions is not null here.
                mFragmentTransactions.addTransaction();
            }
        });
        mFab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press adds a split instead; returning true consumes the press so the
                // plain click does not fire as well.
                mFragmentTransactions.addSplit();
                return true;
            }
        });

        if (savedInstanceState == null)
            Utils.requestReview(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The drawer is set up before the first displayData, which reads mDrawerLayout to pick the
        // navigation icon.
        setupDrawer();
        displayData();
    }

    /**
     * Shows the list or the chosen account's transactions, whichever is on top.
     */
    public void displayData() {
        // Everything below derives from mFragmentTransactions: null means the list, and a non-null
        // "Accounts" array makes shown[0] the account that titles the screen and that the edit
        // item opens.
        boolean showList = mFragmentTransactions == null;
        long[] shown = showList ? null : mFragmentTransactions.getArguments().getLongArray("Accounts");
        // An account's view follows its editor: the new name, or back to the list once deleted.
        if (shown != null && DataBase.GetAccount(shown[0]).ID() == 0)
            getSupportFragmentManager().popBackStack();
        mRecyclerView.setVisibility(showList ? View.VISIBLE : View.GONE);
        // Closed accounts show with the hidden ones, so that their editor can reopen them.
        boolean showHidden = DataBase.Preferences.getBoolean("ShowHiddenAccounts", false);
        ((AccountsArrayAdapter) mRecyclerView.getAdapter()).setData(DataBase.GetAccounts(showHidden, showHidden));
        // The list gets the accounts heading. One account gets its current name from the base, so
        // a rename shows at once. Any other fragment gets its own "Title" argument.
        mToolbar.setTitle(showList ? getString(R.string.loc_23012) : shown != null ? DataBase.GetAccountName(shown[0]) : mFragmentTransactions.getArguments().getString("Title"));
        mToolbar.getMenu().findItem(R.id.action_edit).setVisible(shown != null);
        // Undo and redo name the step they take back or make again, e.g. "Undo Delete".
        int undo = DataBase.IsReadOnly() ? DataBase.UNDO_NONE : DataBase.UndoStatus();
        int redo = DataBase.IsReadOnly() ? DataBase.UNDO_NONE : DataBase.RedoStatus();
        mToolbar.getMenu().findItem(R.id.action_undo).setVisible(undo != DataBase.UNDO_NONE)
                .setTitle(getString(R.string.loc_35) + " " + DataBase.DecodeUndoStatus(undo, this));
        mToolbar.getMenu().findItem(R.id.action_redo).setVisible(redo != DataBase.UNDO_NONE)
                .setTitle(getString(R.string.loc_90110) + " " + DataBase.DecodeUndoStatus(redo, this));
        // The add button needs a transactions fragment to act on and a writable base.
        if (showList || DataBase.IsReadOnly())
            mFab.hide();
        else
            mFab.show();
        // Menu icon over the list, back arrow over a fragment; with no drawer layout the icon is
        // left alone.
        if (mDrawerLayout != null)
            mToolbar.setNavigationIcon(showList ? R.drawable.ic_menu_white_24dp : R.drawable.ic_arrow_back_white_24dp);
    }

    /**
     * A null account, the overview row, opens all accounts in the default currency and follows the
     * hidden setting. Otherwise it opens one account in its own currency, with its ID as the only
     * array entry. addToBackStack lets Back return to the list.
     */
    private void showTransactions(Account account) {
        Fragment fragment = (account == null)
                ? FragmentTransactions.newOverviewInstance(getString(R.string.loc_21006),
                        FragmentTransactions.GROUP_NONE, "", DataBase.GetDefaultCurrencyID(),
                        DataBase.Preferences.getBoolean("ShowHiddenAccounts", false))
                : FragmentTransactions.newInstance(account.Name, FragmentTransactions.GROUP_NONE,
                        FragmentTransactions.GROUP_NONE, "", account.CurrencyID, new long[]{account.ID()}, 0, 0, 0, 0);
        getSupportFragmentManager().beginTransaction().replace(R.id.transactions_fragment, fragment).addToBackStack(null).commit();
    }

    private void editAccount(long accountID) {
        Intent intent = new Intent(this, ActivityEditAccount.class);
        intent.putExtra("com.sydeza.finance.accountID", accountID);
        // Every outcome, whether saved, deleted or cancelled, comes back through onActivityResult.
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new:
                // ID 0 makes the editor add a new account.
                editAccount(0);
                return true;
            case R.id.action_edit:
                // The item is visible only when displayData found an accounts array, so index 0
                // exists.
                editAccount(mFragmentTransactions.getArguments().getLongArray("Accounts")[0]);
                return true;
            case R.id.action_undo:
            case R.id.action_redo:
                if (item.getItemId() == R.id.action_undo)
                    DataBase.Undo();
                else
                    DataBase.Redo();
                // The step runs on the serial AsyncTask executor; this reload is queued behind it.
                new ReloadTask(this).execute();
                return true;
        }
        return false;
    }

    @Override
    public void onBackStackChanged() {
        // The fragment now in the container, or null once the stack is popped back to the list.
        mFragmentTransactions = (FragmentTransactions) getSupportFragmentManager().findFragmentById(R.id.transactions_fragment);
        displayData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes whatever the request or result code, so even a cancelled edit reloads.
        updateData();
    }

    @Override
    public void updateData() {
        // The base class refreshes first, then the transactions fragment if one is on top, then
        // the list and toolbar.
        super.updateData();
        if (mFragmentTransactions != null)
            mFragmentTransactions.updateData();
        displayData();
    }

    @Override
    public void onIntervalChanged() {
        // Only the transactions fragment reloads; the account list and toolbar are left as they
        // are.
        if (mFragmentTransactions != null)
            mFragmentTransactions.updateData();
    }

    @Override
    public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID) {
    }

    @Override
    public void onDataLoaded() {
        // A list loads after every change, undo included: the undo and redo items follow it.
        displayData();
    }

    @Override
    public void onDataUpdated() {
        displayData();
    }

    /**
     * Holds the activity weakly so a queued task does not keep a finished screen alive.
     * onPostExecute runs on the main thread and skips the refresh once the activity is gone.
     */
    private static class ReloadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityAccounts> mActivity;

        ReloadTask(ActivityAccounts activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mActivity.get() != null)
                mActivity.get().updateData();
        }
    }

    private class AccountsArrayAdapter extends RecyclerView.Adapter<AccountViewHolder> {
        /**
         * Starts empty so the overview row can be counted before the first setData.
         */
        private Account[] mValues = new Account[0];

        void setData(Account[] values) {
            mValues = values;
            // The whole list is redrawn on every update.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file, parent, false));
        }

        /**
         * Row 0 is the overview of all accounts; the accounts follow.
         */
        @Override
        public void onBindViewHolder(@NonNull AccountViewHolder holder, int position) {
            holder.bindData(position == 0 ? null : mValues[position - 1]);
        }

        @Override
        public int getItemCount() {
            // One more row than there are accounts, for the overview row. For example, 3 accounts
            // give 4 rows, and position 2 binds mValues[1].
            return mValues.length + 1;
        }
    }

    private class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mName;
        private TextView mBalance;
        private Account mAccount;

        AccountViewHolder(View v) {
            super(v);
            mName = v.findViewById(R.id.name);
            mBalance = v.findViewById(R.id.comment);
            v.findViewById(R.id.clickable).setOnClickListener(this);
        }

        void bindData(Account account) {
            mAccount = account;
            // A null account is the overview row: a fixed label and an empty balance.
            mName.setText(account == null ? getString(R.string.loc_21006) : account.Name);
            mBalance.setText(account == null ? "" : DataBase.FormatCurrency(account.Balance, account.CurrencyID, true));
        }

        @Override
        public void onClick(View v) {
            // The overview row passes null, which showTransactions opens as all accounts.
            showTransactions(mAccount);
        }
    }
}
