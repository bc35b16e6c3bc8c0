/*
 * Lists every enabled currency except the one passed in "com.sydeza.finance.currencyID" and shows,
 * per row, DataBase.GetExRate from that currency to the row's currency. updateData refills the
 * shared mCurrencies list from DataBase.GetCurrencies(true) and notifies the adapter. It runs on
 * create, on each local update broadcast while resumed, and after every returned activity. A row
 * tap, unless the base is read-only, opens ActivityCalculator. A positive amount that comes back
 * is written with DataBase.SetExRate between an undo setup and an auto-sync upload.
 */
package com.sydeza.finance;

import android.app.Activity;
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
import android.widget.TextView;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;

import java.util.ArrayList;

/**
 * The rates of the currency in "com.sydeza.finance.currencyID" against every other enabled
 * currency: a row shows what one unit of it costs in the other, and a tap sets that rate with
 * ActivityCalculator.
 */
public class ActivitySetExRates extends BaseActivity {
    /**
     * Defaults to 0 when the extra is absent; every rate lookup and write uses it as the "from"
     * currency.
     */
    private long mCurrencyID;
    private RecyclerView mRecyclerView;
    /**
     * Shared by updateData and the adapter. It is final and is cleared and refilled in place, so
     * the adapter always reads the current contents.
     */
    private final ArrayList<Currency> mCurrencies = new ArrayList<>();

    /**
     * Request code that onActivityResult checks before reading a calculator result.
     */
    static final int CALCULATOR_DIALOG = 1;

    @Override
    protected void onResume() {
        // Listens on the same update action as ActivitySMSProviders, only while resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
        super.onResume();
    }
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_ex_rates);
        mCurrencyID = getIntent().getLongExtra("com.sydeza.finance.currencyID", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(DataBase.GetCurrency(mCurrencyID).Name);
        toolbar.setSubtitle(R.string.loc_3003);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new RatesAdapter());
        updateData();
    }

    /**
     * A currency gets a row only if it is Enabled and is not this screen's currency: with currency
     * 1 as this one, 2 enabled and 3 disabled, only 2 is listed.
     */
    private void updateData() {
        mCurrencies.clear();
        for (Currency currency : DataBase.GetCurrencies(true))
            if (currency.Enabled && currency.ID() != mCurrencyID)
                mCurrencies.add(currency);
        // The whole list is rebuilt, so the entire adapter is refreshed rather than single rows.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The calculator echoes the currency of the row, and its amount becomes the rate of this
     * currency against that one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled calculator or another request code leads only to the refresh below.
        if (requestCode == CALCULATOR_DIALOG && resultCode == Activity.RESULT_OK) {
            long toID = data.getLongExtra("com.sydeza.finance.currencyID", 0);
            double rate = data.getDoubleExtra("com.sydeza.finance.Amount", 0);
            // Zero also stands for a missing extra in either value, and zero or negative amounts
            // are never stored; an amount of 0.0 leaves the rate as it was.
            if (toID != 0 && rate > 0) {
                // The undo step is set up before SetExRate changes the base, and the auto-sync
                // upload follows the change.
                DataBase.InitUndo(DataBase.UNDO_EDIT);
                DataBase.SetExRate(mCurrencyID, toID, rate, false);
                SydezaFinanceApplication.UploadAutoSyncData();
                // Once set, RESULT_OK stays the result of this screen even if a later edit is
                // cancelled.
                setResult(RESULT_OK);
            }
        }
        // Runs after every result, so each row shows the stored rate whether or not anything
        // changed.
        updateData();
    }

    private class RateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mNameText, mAmountText;
        private Currency mCurrency;

        RateViewHolder(View v) {
            super(v);
            mNameText = v.findViewById(R.id.name);
            mAmountText = v.findViewById(R.id.amount);
            v.findViewById(R.id.clickable).setOnClickListener(this);
        }

        void bind(Currency currency) {
            mCurrency = currency;
            mNameText.setText(currency.Name);
            // If one unit of this currency costs 1.25 of the row's currency, the row shows 1.25
            // formatted for the row's currency.
            mAmountText.setText(DataBase.FormatCurrency(DataBase.GetExRate(mCurrencyID, currency.ID()), currency.ID(), true));
        }

        @Override
        public void onClick(View v) {
            // In a read-only base the tap does nothing and no calculator opens.
            if (DataBase.IsReadOnly())
                return;
            Intent intent = new Intent(ActivitySetExRates.this, ActivityCalculator.class);
            // The calculator starts from the current rate; the row's ID travels under the key that
            // onActivityResult reads back as toID.
            intent.putExtra("com.sydeza.finance.Amount", DataBase.GetExRate(mCurrencyID, mCurrency.ID()));
            intent.putExtra("com.sydeza.finance.currencyID", mCurrency.ID());
            startActivityForResult(intent, CALCULATOR_DIALOG);
        }
    }

    private class RatesAdapter extends RecyclerView.Adapter<RateViewHolder> {
        @Override
        public RateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ex_rate, parent, false));
        }

        @Override
        public void onBindViewHolder(RateViewHolder holder, int position) {
            holder.bind(mCurrencies.get(position));
        }

        @Override
        public int getItemCount() {
            return mCurrencies.size();
        }
    }
}
