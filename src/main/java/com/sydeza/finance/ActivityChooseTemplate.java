/*
 * Template picker: loads every template into mTemplates, which the adapter reads on each bind. It
 * returns the tapped template's transaction ID, or 0 from the toolbar item, as the result.
 * updateData reloads at creation and on local update broadcasts received while resumed, toggling
 * the empty view. getTemplateName lets the account editor show a chosen template by name.
 */
package com.sydeza.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

/**
 * Lists the transaction templates and returns the chosen one's ID as
 * "com.sydeza.finance.scheduleTransactionID" with RESULT_OK; "None" in the toolbar returns 0.
 */
public class ActivityChooseTemplate extends BaseActivity {
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    /**
     * Shared by the activity and the adapter; it starts empty, so the adapter counts zero rows
     * before the first load.
     */
    private ScheduleTransaction[] mTemplates = new ScheduleTransaction[0];

    @Override
    protected void onResume() {
        // Paired with the unregister in onPause, so reloads happen only while the screen is
        // resumed.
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
        setContentView(R.layout.activity_choose_template);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_90616);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });
        // An extra toolbar item that returns ID 0. That is the same value the account editor
        // starts from when no template is stored.
        toolbar.getMenu().add(R.string.loc_2030).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                onTemplateSelected(0);
                return true;
            }
        });

        mEmptyView = findViewById(android.R.id.empty);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new TemplatesAdapter());
        updateData();
    }

    private void updateData() {
        // Replaces the array and then notifies; the adapter keeps no copy of its own, so this
        // order matters.
        mTemplates = DataBase.GetTemplates(false, false);
        mEmptyView.setVisibility(mTemplates.length == 0 ? View.VISIBLE : View.GONE);
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void onTemplateSelected(long id) {
        Intent intent = new Intent();
        intent.putExtra("com.sydeza.finance.scheduleTransactionID", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * As ActivityEditSMSTemplate names a template: its own name, or its category's when that is
     * empty; null for none.
     */
    static String getTemplateName(long id) {
        Transaction trx = DataBase.GetScheduleTransaction(id).mTransaction;
        // A transaction with ID 0 stands for none, and callers get null.
        if (trx.ID() == 0)
            return null;
        // For example, a template named "Rent" shows as "Rent", and one with an empty name in
        // category "Food" shows as "Food".
        return trx.Name.isEmpty() ? DataBase.GetCategory(trx.CategoryID).Name : trx.Name;
    }

    private class TemplateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mIcon;
        private TextView mIconText, mNameText, mAmountText;
        private View mIconBackground;
        private long mID;

        TemplateViewHolder(View v) {
            super(v);
            mIcon = v.findViewById(R.id.icon);
            mIconText = v.findViewById(R.id.icon_text);
            mIconBackground = v.findViewById(R.id.icon_background);
            mNameText = v.findViewById(R.id.name);
            mAmountText = v.findViewById(R.id.amount);
            // Only the clickable part of the row takes taps.
            v.findViewById(R.id.clickable).setOnClickListener(this);
        }

        /**
         * The category's image and the name as getTemplateName gives it, with the amount in the
         * colour of its kind.
         */
        void bind(ScheduleTransaction template) {
            Transaction trx = template.mTransaction;
            mID = trx.ID();
            // The name may not be loaded yet. It is fetched by NameID and kept on the template
            // object for later binds.
            if (trx.Name == null)
                trx.Name = DataBase.GetString(trx.NameID);
            Category category = DataBase.GetCategory(trx.CategoryID);
            Utils.setCategoryImage(getAssets(), mIcon, mIconText, mIconBackground, category.ImageIndex, category.Name, category.ID());
            mNameText.setText(trx.Name.isEmpty() ? category.Name : trx.Name);
            int color;
            // For example, 50 withdrawn from account A into account B shows 50 in A's currency in
            // grey.
            if (trx.WithdrawAccountID != 0) {
                mAmountText.setText(DataBase.FormatCurrency(trx.WithdrawAmount, DataBase.GetAccountCurrency(trx.WithdrawAccountID), true));
                // A source account means the withdrawn amount in that account's currency: grey
                // when a target account is also set, red otherwise.
                color = trx.TargetAccountID != 0 ? R.color.GrayColor : R.color.colorRed;
            } else {
                // With no source account, the target amount shows in the target account's
                // currency, in green.
                mAmountText.setText(DataBase.FormatCurrency(trx.TargetAmount, DataBase.GetAccountCurrency(trx.TargetAccountID), true));
                color = R.color.colorGreen;
            }
            mAmountText.setTextColor(ContextCompat.getColor(ActivityChooseTemplate.this, color));
        }

        @Override
        public void onClick(View v) {
            onTemplateSelected(mID);
        }
    }

    private class TemplatesAdapter extends RecyclerView.Adapter<TemplateViewHolder> {
        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TemplateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_template, parent, false));
        }

        @Override
        public void onBindViewHolder(TemplateViewHolder holder, int position) {
            holder.bind(mTemplates[position]);
        }

        @Override
        public int getItemCount() {
            return mTemplates.length;
        }
    }
}
