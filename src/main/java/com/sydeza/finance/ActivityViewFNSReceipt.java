/*
 * Shows the lines of one split as a scrolling list, one row per transaction with its name,
 * withdrawn amount and, when a quantity is set, the unit price beside the quantity. onCreate sets
 * up the toolbar and an empty adapter, then loads the split and its transactions from DataBase by
 * the ID in the launching intent and hands them through displayData to the adapter, which passes
 * each array element to a view holder for binding.
 */
package com.sydeza.finance;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Split;
import com.sydeza.finance.database.Transaction;

public class ActivityViewFNSReceipt extends AppCompatActivity {

    /**
     * Stays null when the intent carries no split ID, which displayData treats as nothing to show.
     */
    Split mSplit;

    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_fns_receipt);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(R.string.loc_28000);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached before any data is loaded, so displayData can later cast it back
        // and swap in the array.
        mRecyclerView.setAdapter(new TransactionsArrayAdapter());

        // The split comes as its ID, as every other screen passes it, and its lines are loaded.
        long splitID = getIntent().getLongExtra("com.sydeza.finance.splitID", 0);
        // An ID of 0 is the default when the extra is absent, so no split is loaded and the list
        // stays empty.
        if (splitID != 0) {
            mSplit = DataBase.GetSplit(splitID);
            mSplit.Transactions = DataBase.GetSplitTransactions(splitID);
        }
        displayData();
    }

    public void displayData() {
        if (mSplit == null) return;
        ((TransactionsArrayAdapter)mRecyclerView.getAdapter()).setData(mSplit.Transactions);
    }

    private class TransactionsArrayAdapter extends RecyclerView.Adapter<TransactionViewHolder> {

        /**
         * Starts as an empty array so getItemCount returns 0 until setData runs.
         */
        public Transaction[] mValues = new Transaction[0];


        @Override
        public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_receipt_transaction, parent, false);
            return new TransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TransactionViewHolder holder, int position) {
            holder.bindData(mValues[position]);
        }

        @Override
        public int getItemCount() {
            return mValues.length;
        }

        public void setData(Transaction[] values) {
            // The given array itself is kept, then notifyDataSetChanged rebinds every visible row.
            mValues = values;
            notifyDataSetChanged();
        }
    }

    private class TransactionViewHolder extends RecyclerView.ViewHolder  {
        private final TextView mName;
        private final TextView mAmount;
        private final TextView mQuantity;

        Transaction mTransaction;

        TransactionViewHolder(View view) {
            super(view);

            mName = view.findViewById(R.id.name);
            mAmount = view.findViewById(R.id.amount);
            mQuantity = view.findViewById(R.id.quantity);
        }

        void bindData(Transaction transaction) {
            mTransaction = transaction;

            mName.setText(mTransaction.Name);
            mAmount.setText(DataBase.FormatDouble(mTransaction.WithdrawAmount, 2));
            // Only a positive quantity shows a unit price, which also keeps the division off zero;
            // for example an amount of 150 with quantity 3 shows a price of 50 next to 3. The else
            // branch clears the text because a recycled holder would still show the previous row's
            // value.
            if (mTransaction.Quantity > 0) {
                double price = mTransaction.WithdrawAmount / mTransaction.Quantity;
                mQuantity.setText(DataBase.FormatDouble(price, 2) + " x " +
                        DataBase.FormatDouble(mTransaction.Quantity, 2));
            }
            else mQuantity.setText("");
        }
    }
}
