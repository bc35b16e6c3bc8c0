/*
 * Account picker: lists accounts with icon and formatted balance, and a tap sets that account's ID
 * as the result and closes. updateData rebuilds the list at creation and on each local update
 * broadcast received while the screen is resumed. It also shows the empty view when no account
 * qualifies.
 */
package com.sydeza.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

/**
 * Lists the accounts. A tap returns the account's ID as "com.sydeza.finance.accountID" with
 * RESULT_OK. Hidden accounts are listed when the base's ShowHiddenAccounts setting is on.
 */
public class ActivityChooseAccount extends BaseActivity {
    private RecyclerView mRecyclerView;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    protected void onResume() {
        // Paired with the unregister in onPause, so refreshes happen only while the screen is
        // resumed.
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
        setContentView(R.layout.activity_choose_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_23012);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The first load happens here, because the receiver only starts listening once onResume
        // registers it.
        updateData();
    }

    public void updateData() {
        // The first argument follows the hidden-accounts setting. The second stays false, unlike
        // the main account list, which passes the setting for both.
        Account[] accounts = DataBase.GetAccounts(DataBase.Preferences.getBoolean("ShowHiddenAccounts", false), false);
        // A new adapter per load rather than a notify, so each adapter keeps its own fixed array.
        mRecyclerView.setAdapter(new AccountsAdapter(accounts));
        // Looked up on each call, so the layout must contain an android.R.id.empty view.
        findViewById(android.R.id.empty).setVisibility(accounts.length == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The caller reads the ID under this same key, and finishing returns to it at once.
     */
    private void onAccountSelected(long accountID) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("com.sydeza.finance.accountID", accountID);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private class AccountsAdapter extends RecyclerView.Adapter<AccountViewHolder> {
        private final Account[] mValues;

        AccountsAdapter(Account[] values) {
            mValues = values;
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_account, parent, false));
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {
            // Positions map one to one onto the array, with no extra row.
            holder.bind(mValues[position]);
        }

        @Override
        public int getItemCount() {
            return mValues.length;
        }
    }

    private class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView mIcon;
        private final TextView mIconText;
        private final View mIconBackground;
        private final TextView mNameText;
        private final TextView mBalanceText;
        private Account mAccount;

        AccountViewHolder(View view) {
            super(view);
            mIcon = view.findViewById(R.id.icon);
            mIconText = view.findViewById(R.id.icon_text);
            mIconBackground = view.findViewById(R.id.icon_background);
            mNameText = view.findViewById(R.id.name);
            mBalanceText = view.findViewById(R.id.amount);
            // The whole row takes the tap.
            view.setOnClickListener(this);
        }

        void bind(Account account) {
            mAccount = account;
            Utils.setCategoryImage(getAssets(), mIcon, mIconText, mIconBackground,
                    account.ImageIndex, account.Name, account.ID());
            mNameText.setText(account.Name);
            mBalanceText.setText(DataBase.FormatCurrency(account.Balance, account.CurrencyID, true));
        }

        @Override
        public void onClick(View v) {
            onAccountSelected(mAccount.ID());
        }
    }
}
