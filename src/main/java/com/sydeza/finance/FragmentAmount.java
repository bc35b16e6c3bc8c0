/*
 * Edits the money side of a transaction: which account pays, which account receives, the amounts
 * and taxes on each side, and the exchange rate between them for a transfer. Callers load it with
 * setData and setTransactionType, and later read it back with getData. Taps open an account
 * chooser, a calculator or a detailed amount editor. onActivityResult applies what those screens
 * return, and amount edits go through onCalculationResult before displayData redraws the views.
 * For a transfer between two currencies, mFieldsOrder picks which of withdraw amount, target
 * amount and rate is recomputed from the other two. The state survives in a saved Bundle, and the
 * host must implement FragmentAmountListener, which hears only about account changes.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;

public class FragmentAmount extends Fragment implements View.OnClickListener {

    /**
     * Transaction type codes: an income uses only the target side, an expense only the withdraw
     * side, and a transfer uses both.
     */
    public static final int TT_EXPENSE = 0;
    public static final int TT_INCOME = 1;
    public static final int TT_TRANSFER = 2;

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private static final int SELECT_WITHDRAW_ACCOUNT = 0;
    private static final int SELECT_TARGET_ACCOUNT = 1;
    /**
     * Field IDs, not request codes. They travel as the "fieldID" extra and fill mFieldsOrder, so
     * their sharing the numbers 0 to 2 with the request codes above never mixes the two.
     */
    private static final int TARGET_AMOUNT = 2;
    private static final int EXRATE_AMOUNT = 1;
    private static final int WITHDRAW_AMOUNT = 0;
    /**
     * Request codes above the field IDs. The calculator serves all three fields, and the field it
     * edited comes back in the result extra.
     */
    private static final int CALCULATOR_DIALOG = 3;
    private static final int WITHDRAW_AMOUNT_DIALOG = 4;
    private static final int TARGET_AMOUNT_DIALOG = 5;

    private ImageView mAccountIcon;
    public TextView mAccountIconText;
    public View mAccountIconBackground;
    private EditText mAccountText;
    private EditText mAmountText;
    private EditText mExRateText;

    private ImageView mTargetAccountIcon;
    public TextView mTargetAccountIconText;
    public View mTargetAccountIconBackground;
    private EditText mTargetAccountText;
    private EditText mTargetAmountText;

    private ImageButton buttonWithdrawAmount;
    private ImageButton buttonTargetAmount;

    /**
     * An ID of zero means none. setData reads a zero withdraw or target account as a one-sided
     * transaction, a nonzero mLoanID sends getData into loan conversion, and a nonzero
     * mSplitAccountID pins one side to that account.
     */
    private long mWithdrawAccountID, mTargetAccountID, mCurrencyID, mLoanID, mSplitAccountID;
    /**
     * Amounts are held net of their tax. The views and getData show or store the gross value,
     * amount plus tax.
     */
    private double mWithdrawAmount, mWithdrawTax, mTargetAmount, mTargetTax, mQuantity, mCurrencyAmount;

    private int mTransactionType;

    private LinearLayout mWithdrawGroup;
    private LinearLayout mExRateGroup;
    private LinearLayout mTargetGroup;

    /**
     * Holds the three field IDs from least to most recently edited. onCalculationResult moves each
     * edited field to the end, and the field at index 0 is the one recomputed for a transfer
     * between two currencies.
     */
    private ArrayList<Integer> mFieldsOrder;

    /**
     * Set in onAttach from the host context; used after an account is picked.
     */
    private FragmentAmountListener mListener;

    public interface FragmentAmountListener {
        void onDataChanged();
    }

    static FragmentAmount newInstance() {
        return new FragmentAmount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same instance when the activity is recreated for a configuration change, so
        // the fields survive. The Bundle path below covers recreation from saved state.
        setRetainInstance(true);
        // A fresh start orders the fields withdraw, target, rate, so the withdraw amount is the
        // first to be recomputed.
        if (savedInstanceState == null) {
            mFieldsOrder = new ArrayList<>();
            mFieldsOrder.add(WITHDRAW_AMOUNT);
            mFieldsOrder.add(TARGET_AMOUNT);
            mFieldsOrder.add(EXRATE_AMOUNT);
        } else {
            mWithdrawAccountID = savedInstanceState.getLong("mWithdrawAccountID");
            mTargetAccountID = savedInstanceState.getLong("mTargetAccountID");
            mCurrencyID = savedInstanceState.getLong("mCurrencyID");
            mLoanID = savedInstanceState.getLong("mLoanID");
            mSplitAccountID = savedInstanceState.getLong("mSplitAccountID");
            mWithdrawAmount = savedInstanceState.getDouble("mWithdrawAmount");
            mTargetAmount = savedInstanceState.getDouble("mTargetAmount");
            mQuantity = savedInstanceState.getDouble("mQuantity");
            mCurrencyAmount = savedInstanceState.getDouble("mCurrencyAmount");
            mWithdrawTax = savedInstanceState.getDouble("mWithdrawTax");
            mTargetTax = savedInstanceState.getDouble("mTargetTax");
            mTransactionType = savedInstanceState.getInt("mTransactionType");
            // Keys must match those written in onSaveInstanceState.
            mFieldsOrder = savedInstanceState.getIntegerArrayList("mFieldsOrder");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_amount, container, false);

        mAccountIcon = (ImageView) v.findViewById(R.id.account_icon);
        mAccountIconText = (TextView) v.findViewById(R.id.account_icon_text);
        mAccountIconBackground = v.findViewById(R.id.account_icon_background);
        mAccountText = (EditText) v.findViewById(R.id.account);
        mAmountText = (EditText) v.findViewById(R.id.amount);
        mExRateText = (EditText) v.findViewById(R.id.ex_rate);

        mTargetAccountIcon = (ImageView) v.findViewById(R.id.target_account_icon);
        mTargetAccountIconText = (TextView) v.findViewById(R.id.target_account_icon_text);
        mTargetAccountIconBackground = v.findViewById(R.id.target_account_icon_background);
        mTargetAccountText = (EditText) v.findViewById(R.id.target_account);
        mTargetAmountText = (EditText) v.findViewById(R.id.target_amount);

        buttonWithdrawAmount = (ImageButton) v.findViewById(R.id.button_withdraw_amount);
        buttonTargetAmount = (ImageButton) v.findViewById(R.id.button_target_amount);

        mWithdrawGroup = (LinearLayout) v.findViewById(R.id.withdraw_group);
        mExRateGroup = (LinearLayout) v.findViewById(R.id.ex_rate_group);
        mTargetGroup = (LinearLayout) v.findViewById(R.id.target_group);

        mAccountText.setOnClickListener(this);
        mAmountText.setOnClickListener(this);
        mExRateText.setOnClickListener(this);
        mTargetAccountText.setOnClickListener(this);
        mTargetAmountText.setOnClickListener(this);
        v.findViewById(R.id.button_swap).setOnClickListener(this);

        buttonWithdrawAmount.setOnClickListener(this);
        buttonTargetAmount.setOnClickListener(this);

        // On a fresh creation the views stay as inflated until displayData is called once the
        // state has been set.
        if (savedInstanceState != null) {
            displayData();
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every field restored in onCreate is written here under the same key.
        outState.putLong("mWithdrawAccountID", mWithdrawAccountID);
        outState.putLong("mTargetAccountID", mTargetAccountID);
        outState.putLong("mCurrencyID", mCurrencyID);
        outState.putLong("mLoanID", mLoanID);
        outState.putLong("mSplitAccountID", mSplitAccountID);
        outState.putDouble("mWithdrawAmount", mWithdrawAmount);
        outState.putDouble("mTargetAmount", mTargetAmount);
        outState.putDouble("mQuantity", mQuantity);
        outState.putDouble("mCurrencyAmount", mCurrencyAmount);
        outState.putDouble("mWithdrawTax", mWithdrawTax);
        outState.putDouble("mTargetTax", mTargetTax);
        outState.putInt("mTransactionType", mTransactionType);
        outState.putIntegerArrayList("mFieldsOrder", mFieldsOrder);
    }

    /**
     * Once this is nonzero, setTransactionType puts this account on the side the type uses,
     * account taps are ignored outside transfers, and displayData disables the account fields.
     */
    public void setSplitAccountID(long id) {
        mSplitAccountID = id;
    }

    // Initialize values
    public void setData(Transaction transaction) {
        mWithdrawAccountID = transaction.WithdrawAccountID;
        mTargetAccountID = transaction.TargetAccountID;
        // A zero withdraw account marks an income, whose stored TargetAmount includes tax. For
        // example, TargetAmount 110 with Tax 10 gives a net 100 and a tax of 10. Both sides get
        // the same account and values so that a later type switch starts from them.
        if (mWithdrawAccountID == 0) {
            mTargetAmount = transaction.TargetAmount - transaction.Tax;
            mTargetTax = transaction.Tax;
            mWithdrawAccountID = mTargetAccountID;
            mWithdrawAmount = mTargetAmount;
            mWithdrawTax = mTargetTax;
        } else if (mTargetAccountID == 0) {
            mWithdrawAmount = transaction.WithdrawAmount - transaction.Tax;
            mWithdrawTax = transaction.Tax;
            mTargetAccountID = mWithdrawAccountID;
            mTargetAmount = mWithdrawAmount;
            mTargetTax = mWithdrawTax;
        } else {
            // A transfer keeps its tax on the target side only, so the withdraw tax is zero.
            mWithdrawAmount = transaction.WithdrawAmount;
            mWithdrawTax = 0;
            mTargetAmount = transaction.TargetAmount - transaction.Tax;
            mTargetTax = transaction.Tax;
        }
        mQuantity = transaction.Quantity;
        mLoanID = transaction.LoanID;
        mCurrencyAmount = transaction.CurrencyAmount;
        mCurrencyID = transaction.CurrencyID;
    }

    public void setLoan(long id) {
        // Linking a loan clears any foreign currency; getData then works out the amount in the
        // loan's currency.
        mLoanID = id;
        mCurrencyID = 0;
        mCurrencyAmount = 0;
    }

    // Fill transaction data
    public void getData(Transaction transaction) {

        // Only the side the type uses is filled and the other is zeroed. Tax is added back to the
        // net amount to get the stored gross figure.
        if (mTransactionType == TT_INCOME) {
            transaction.WithdrawAccountID = 0;
            transaction.WithdrawAmount = 0;
            transaction.TargetAccountID = mTargetAccountID;
            transaction.TargetAmount = mTargetAmount + mTargetTax;
            transaction.Tax = mTargetTax;
        } else if (mTransactionType == TT_EXPENSE) {
            transaction.WithdrawAccountID = mWithdrawAccountID;
            transaction.WithdrawAmount = mWithdrawAmount + mWithdrawTax;
            transaction.TargetAccountID = 0;
            transaction.TargetAmount = 0;
            transaction.Tax = mWithdrawTax;
        } else if (mTransactionType == TT_TRANSFER) {
            transaction.WithdrawAccountID = mWithdrawAccountID;
            transaction.TargetAccountID = mTargetAccountID;
            transaction.WithdrawAmount = mWithdrawAmount + mWithdrawTax;
            // When both accounts share a currency, the target amount comes from the withdraw net
            // amount plus target tax, and mTargetAmount is not used.
            if (DataBase.GetAccountCurrency(mWithdrawAccountID) == DataBase.GetAccountCurrency(mTargetAccountID)) {
                transaction.TargetAmount = mWithdrawAmount + mTargetTax;
            } else {
                transaction.TargetAmount = mTargetAmount + mTargetTax;
            }
            transaction.Tax = mTargetTax;
            // A transfer stores no quantity, foreign currency or loan.
            transaction.Quantity = 1;
            transaction.CurrencyID = 0;
            transaction.CurrencyAmount = 0;
            transaction.LoanID = 0;
        }
        if (mTransactionType != TT_TRANSFER) {
            transaction.Quantity = mQuantity;
            if (mLoanID != 0) {
                transaction.CurrencyID = 0;
                // A currency amount below 1e-13 counts as unset, so it is derived from the net
                // amount in the account's currency. For example, a withdraw net of 100 at a rate
                // of 0.5 to the loan's currency gives 50.
                if (mCurrencyAmount < 1e-13) {
                    Loan loan = DataBase.GetLoan(mLoanID);
                    if (mTransactionType == TT_INCOME) {
                        transaction.CurrencyAmount = mTargetAmount * DataBase.GetExRate(DataBase.GetAccountCurrency(transaction.TargetAccountID), loan.CurrencyID);
                    } else {
                        transaction.CurrencyAmount = mWithdrawAmount * DataBase.GetExRate(DataBase.GetAccountCurrency(transaction.WithdrawAccountID), loan.CurrencyID);
                    }
                } else {
                    transaction.CurrencyAmount = mCurrencyAmount;
                }
            } else {
                // Without a loan, the currency amount is kept only when a currency is set; with
                // CurrencyID 0 it is stored as 0.
                transaction.CurrencyID = mCurrencyID;
                transaction.CurrencyAmount = transaction.CurrencyID != 0 ? mCurrencyAmount : 0;
            }
        }
    }

    /**
     * Switching between expense and income carries the amount, its tax and the account to the side
     * the new type uses.
     */
    public void setTransactionType(int type) {
        if (mTransactionType == TT_EXPENSE && type == TT_INCOME) {
            mTargetAmount = mWithdrawAmount;
            mTargetTax = mWithdrawTax;
            mTargetAccountID = mWithdrawAccountID;
        }
        if (mTransactionType == TT_INCOME && type == TT_EXPENSE) {
            mWithdrawAmount = mTargetAmount;
            mWithdrawTax = mTargetTax;
            mWithdrawAccountID = mTargetAccountID;
        }
        mTransactionType = type;
        // Applied after the type changes, so the split account ends up on the side the new type
        // uses. A transfer leaves both sides as they are.
        if (mSplitAccountID != 0) {
            if (mTransactionType == TT_INCOME) mTargetAccountID = mSplitAccountID;
            if (mTransactionType == TT_EXPENSE) mWithdrawAccountID = mSplitAccountID;
        }
        // For a transfer in one currency the target net amount mirrors the withdraw net amount.
        // The taxes are not copied.
        if (mTransactionType == TT_TRANSFER && DataBase.GetAccountCurrency(mWithdrawAccountID) == DataBase.GetAccountCurrency(mTargetAccountID)) {
            mTargetAmount = mWithdrawAmount;
        }
    }

    public int getTransactionType() {
        return mTransactionType;
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.account:
                // With a split account, accounts can be changed only in a transfer; otherwise the
                // tap does nothing.
                if (mSplitAccountID != 0 && mTransactionType != TT_TRANSFER) return;
                i = new Intent(getActivity(), ActivityChooseAccount.class);
                startActivityForResult(i, SELECT_WITHDRAW_ACCOUNT);
                break;
            case R.id.target_account:
                if (mSplitAccountID != 0 && mTransactionType != TT_TRANSFER) return;
                i = new Intent(getActivity(), ActivityChooseAccount.class);
                startActivityForResult(i, SELECT_TARGET_ACCOUNT);
                break;
            case R.id.amount:
                // The calculator gets the gross amount. Its result clears both taxes and sets
                // quantity to 1 in onActivityResult, so a calculator edit replaces tax and
                // quantity detail with a plain figure.
                i = new Intent(getActivity(), ActivityCalculator.class);
                i.putExtra("com.sydeza.finance.fieldID", WITHDRAW_AMOUNT);
                i.putExtra("com.sydeza.finance.Amount", mWithdrawAmount + mWithdrawTax);
                startActivityForResult(i, CALCULATOR_DIALOG);
                break;
            case R.id.target_amount:
                i = new Intent(getActivity(), ActivityCalculator.class);
                i.putExtra("com.sydeza.finance.fieldID", TARGET_AMOUNT);
                i.putExtra("com.sydeza.finance.Amount", mTargetAmount + mTargetTax);
                startActivityForResult(i, CALCULATOR_DIALOG);
                break;
            case R.id.ex_rate:
                // Starts from the database rate between the accounts, replaced by the ratio of the
                // current amounts when both are nonzero. For example, withdraw 200 and target 50
                // give 0.25.
                double exrate = DataBase.GetExRateA(mWithdrawAccountID, mTargetAccountID);
                if (Math.abs(mWithdrawAmount) > 0 && Math.abs(mTargetAmount) > 0)
                    exrate = Math.abs(mTargetAmount / mWithdrawAmount);
                i = new Intent(getActivity(), ActivityCalculator.class);
                i.putExtra("com.sydeza.finance.fieldID", EXRATE_AMOUNT);
                i.putExtra("com.sydeza.finance.Amount", exrate);
                startActivityForResult(i, CALCULATOR_DIALOG);
                break;
            case R.id.button_withdraw_amount:
                // The detailed editor gets the net amount and the tax separately, along with
                // quantity, account currency, foreign currency and loan.
                i = new Intent(getActivity(), ActivityEditAmount.class);
                i.putExtra("com.sydeza.finance.Quantity", mQuantity);
                i.putExtra("com.sydeza.finance.Amount", mWithdrawAmount);
                i.putExtra("com.sydeza.finance.Tax", mWithdrawTax);
                i.putExtra("com.sydeza.finance.AccountCurrency", DataBase.GetAccountCurrency(mWithdrawAccountID));
                i.putExtra("com.sydeza.finance.currencyID", mCurrencyID);
                i.putExtra("com.sydeza.finance.CurrencyAmount", mCurrencyAmount);
                i.putExtra("com.sydeza.finance.loanID", mLoanID);
                startActivityForResult(i, WITHDRAW_AMOUNT_DIALOG);
                break;
            case R.id.button_target_amount:
                i = new Intent(getActivity(), ActivityEditAmount.class);
                i.putExtra("com.sydeza.finance.Quantity", mQuantity);
                i.putExtra("com.sydeza.finance.Amount", mTargetAmount);
                i.putExtra("com.sydeza.finance.Tax", mTargetTax);
                i.putExtra("com.sydeza.finance.AccountCurrency", DataBase.GetAccountCurrency(mTargetAccountID));
                i.putExtra("com.sydeza.finance.currencyID", mCurrencyID);
                i.putExtra("com.sydeza.finance.CurrencyAmount", mCurrencyAmount);
                i.putExtra("com.sydeza.finance.loanID", mLoanID);
                startActivityForResult(i, TARGET_AMOUNT_DIALOG);
                break;
            case R.id.button_swap:
                // Swaps accounts, amounts and taxes between the sides. mFieldsOrder, quantity and
                // currency stay as they were.
                long t = mTargetAccountID;
                mTargetAccountID = mWithdrawAccountID;
                mWithdrawAccountID = t;
                double d = mTargetAmount;
                mTargetAmount = mWithdrawAmount;
                mWithdrawAmount = d;
                d = mTargetTax;
                mTargetTax = mWithdrawTax;
                mWithdrawTax = d;
                displayData();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_WITHDRAW_ACCOUNT || requestCode == SELECT_TARGET_ACCOUNT) {
                // Picking either account clears any foreign-currency amount.
                mCurrencyID = 0;
                mCurrencyAmount = 0;
                if (requestCode == SELECT_WITHDRAW_ACCOUNT) {
                    mWithdrawAccountID = data.getLongExtra("com.sydeza.finance.accountID",
                            mWithdrawAccountID);
                    // If the picked withdraw account is not the split account, the split account
                    // moves to the target side, so it stays in the transaction.
                    if (mSplitAccountID != 0 && mWithdrawAccountID != mSplitAccountID) {
                        mTargetAccountID = mSplitAccountID;
                    }
                }
                if (requestCode == SELECT_TARGET_ACCOUNT) {
                    mTargetAccountID = data.getLongExtra("com.sydeza.finance.accountID", mTargetAccountID);
                    if (mSplitAccountID != 0 && mTargetAccountID != mSplitAccountID) {
                        mWithdrawAccountID = mSplitAccountID;
                    }
                }

                // After an account change, a transfer recomputes one amount with the new rate,
                // using the least recently edited amount field and skipping the rate. For example,
                // order [rate, target, withdraw] skips the rate and sets target = withdraw × rate.
                if (mTransactionType == TT_TRANSFER) {
                    int recomputedField = mFieldsOrder.get(0);
                    if (recomputedField == EXRATE_AMOUNT) recomputedField = mFieldsOrder.get(1);
                    if (recomputedField == TARGET_AMOUNT) {
                        mTargetAmount = mWithdrawAmount * DataBase.GetExRateA(mWithdrawAccountID, mTargetAccountID);
                    } else {
                        mWithdrawAmount = mTargetAmount * DataBase.GetExRateA(mTargetAccountID, mWithdrawAccountID);
                    }
                }

                displayData();
                // mListener is set in onAttach before any result can arrive.
                mListener.onDataChanged();
            }

            // A missing fieldID extra defaults to 0, which is WITHDRAW_AMOUNT. Taxes, quantity and
            // currency are reset before the value is applied.
            if (requestCode == CALCULATOR_DIALOG) {
                mCurrencyID = 0;
                mCurrencyAmount = 0;
                mTargetTax = 0;
                mWithdrawTax = 0;
                mQuantity = 1;

                onCalculationResult(data.getDoubleExtra("com.sydeza.finance.Amount", 0),
                        data.getIntExtra("com.sydeza.finance.fieldID", 0));
            }
            if (requestCode == WITHDRAW_AMOUNT_DIALOG | requestCode == TARGET_AMOUNT_DIALOG) {
                // A transfer ignores quantity and currency from the editor and resets them.
                if (mTransactionType != TT_TRANSFER) {
                    mQuantity = data.getDoubleExtra("com.sydeza.finance.Quantity", 0);
                    mCurrencyID = data.getLongExtra("com.sydeza.finance.currencyID", 0);
                    mCurrencyAmount = data.getDoubleExtra("com.sydeza.finance.CurrencyAmount", 0);
                } else {
                    mQuantity = 1;
                    mCurrencyAmount = 0;
                    mCurrencyID = 0;
                }
                if (requestCode == WITHDRAW_AMOUNT_DIALOG) {
                    mWithdrawTax = data.getDoubleExtra("com.sydeza.finance.Tax", 0);
                    // The editor returns the net amount, so the tax is added back;
                    // onCalculationResult subtracts it again. For example, Amount 90 with Tax 10
                    // gives a value of 100 and a net of 90.
                    onCalculationResult(data.getDoubleExtra("com.sydeza.finance.Amount", 0) + mWithdrawTax, WITHDRAW_AMOUNT);
                } else {
                    mTargetTax = data.getDoubleExtra("com.sydeza.finance.Tax", 0);
                    onCalculationResult(data.getDoubleExtra("com.sydeza.finance.Amount", 0) + mTargetTax, TARGET_AMOUNT);
                }
            }
        }
    }

    public void onCalculationResult(double value, int fieldID) {
        // The cast makes this remove the field ID as an object, not the element at that index,
        // before re-adding it at the end.
        mFieldsOrder.remove((Integer) fieldID);
        mFieldsOrder.add(fieldID);

        // For an income or expense only the edited side's net amount changes, and its sign is
        // kept.
        if (mTransactionType != TT_TRANSFER) {
            if (fieldID == WITHDRAW_AMOUNT) mWithdrawAmount = value - mWithdrawTax;
            if (fieldID == TARGET_AMOUNT) mTargetAmount = value - mTargetTax;
        } else {
            // In one currency both sides take the same net value, taken from the absolute gross
            // value less the edited side's tax.
            if (DataBase.GetAccountCurrency(mWithdrawAccountID) == DataBase.GetAccountCurrency(mTargetAccountID)) {
                if (fieldID == WITHDRAW_AMOUNT) mTargetAmount = mWithdrawAmount = Math.abs(value) - mWithdrawTax;
                if (fieldID == TARGET_AMOUNT) mWithdrawAmount = mTargetAmount = Math.abs(value) - mTargetTax;
            } else {
                double rate;
                // The current rate is the ratio of the amounts when the target is nonzero,
                // otherwise the database rate. A rate edit then replaces it, and an amount edit
                // updates its own side.
                rate = Math.abs(mTargetAmount) > 0 ? Math.abs(mTargetAmount / mWithdrawAmount) : DataBase.GetExRateA(mWithdrawAccountID, mTargetAccountID);
                switch (fieldID) {
                    case WITHDRAW_AMOUNT:
                        mWithdrawAmount = Math.abs(value) - mWithdrawTax;
                        break;
                    case TARGET_AMOUNT:
                        mTargetAmount = Math.abs(value) - mTargetTax;
                        break;
                    case EXRATE_AMOUNT:
                        rate = Math.abs(value);
                        break;
                }
                // The least recently edited field is recomputed from the other two. For example,
                // after editing withdraw to 100 the order is [target, rate, withdraw], and at a
                // rate of 0.5 the target becomes 50.
                if (mFieldsOrder.get(0) == TARGET_AMOUNT) mTargetAmount = Math.abs(mWithdrawAmount * rate);
                if (mFieldsOrder.get(0) == WITHDRAW_AMOUNT) {
                    // When the rate is zero the division is avoided and the withdraw amount copies
                    // the target.
                    if (rate > 0) {
                        mWithdrawAmount = Math.abs(mTargetAmount / rate);
                    } else mWithdrawAmount = mTargetAmount;
                }
                // The rate is the stale value here, so it is re-derived from the amounts (only
                // when both are positive) and the other amount follows the edited one.
                if (mFieldsOrder.get(0) == EXRATE_AMOUNT) {
                    if (mTargetAmount > 0 && mWithdrawAmount > 0) rate = mTargetAmount / mWithdrawAmount;
                    if (fieldID == WITHDRAW_AMOUNT) mTargetAmount = mWithdrawAmount * rate;
                    // When the rate is not positive the withdraw amount is left as it is.
                    if (fieldID == TARGET_AMOUNT) if (rate > 0) mWithdrawAmount = mTargetAmount / rate;
                }
            }
        }
        // Every amount path ends here so the views match the fields.
        displayData();
    }

    public void displayData() {
        // An income hides the withdraw side and an expense hides the target side. The rate row
        // shows only for a transfer whose accounts differ in currency.
        mWithdrawGroup.setVisibility(mTransactionType == TT_INCOME ? View.GONE : View.VISIBLE);
        mTargetGroup.setVisibility(mTransactionType == TT_EXPENSE ? View.GONE : View.VISIBLE);
        mExRateGroup.setVisibility((mTransactionType == TT_TRANSFER &&
                DataBase.GetAccountCurrency(mWithdrawAccountID) != DataBase.GetAccountCurrency(mTargetAccountID)) ?
                View.VISIBLE : View.GONE);

        // Transfers hide the detailed editor buttons, so their amounts are edited only through the
        // calculator.
        buttonTargetAmount.setVisibility(mTransactionType==TT_TRANSFER ? View.GONE : View.VISIBLE);
        buttonWithdrawAmount.setVisibility(mTransactionType!=TT_TRANSFER ? View.VISIBLE : View.GONE);

        // Both account rows are filled whatever the type, including a hidden one.
        Account account = DataBase.GetAccount(mWithdrawAccountID);
        Utils.setCategoryImage(getContext().getAssets(), mAccountIcon, mAccountIconText,
                mAccountIconBackground, account.ImageIndex, account.Name, account.ID());
        mAccountText.setText(account.Name);

        account = DataBase.GetAccount(mTargetAccountID);
        Utils.setCategoryImage(getContext().getAssets(), mTargetAccountIcon, mTargetAccountIconText,
                mTargetAccountIconBackground, account.ImageIndex, account.Name, account.ID());
        mTargetAccountText.setText(account.Name);

        // A transfer shows gross amounts without sign, and a rate from the amounts when both are
        // nonzero, otherwise from the database.
        if (mTransactionType == TT_TRANSFER) {
            mAmountText.setText(DataBase.FormatCurrency(Math.abs(mWithdrawAmount + mWithdrawTax),
                    DataBase.GetAccountCurrency(mWithdrawAccountID), true));
            mTargetAmountText.setText(DataBase.FormatCurrency(Math.abs(mTargetAmount + mTargetTax),
                    DataBase.GetAccountCurrency(mTargetAccountID), true));
            if (Math.abs(mTargetAmount) > 0 && Math.abs(mWithdrawAmount) > 0) {
                mExRateText.setText(DataBase.FormatDouble(Math.abs(mTargetAmount / mWithdrawAmount)));
            } else {
                mExRateText.setText(DataBase.FormatDouble(DataBase.GetExRateA(mWithdrawAccountID, mTargetAccountID)));
            }
        } else {
            // An income or expense shows signed gross amounts.
            mAmountText.setText(DataBase.FormatCurrency(mWithdrawAmount + mWithdrawTax,
                    DataBase.GetAccountCurrency(mWithdrawAccountID), true));
            mTargetAmountText.setText(DataBase.FormatCurrency(mTargetAmount + mTargetTax,
                    DataBase.GetAccountCurrency(mTargetAccountID), true));
        }

        // In split mode the account fields are editable only for a transfer, in step with the tap
        // check in onClick.
        if(mSplitAccountID!=0) {
            mAccountText.setEnabled(mTransactionType == TT_TRANSFER);
            mTargetAccountText.setEnabled(mTransactionType == TT_TRANSFER);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener; otherwise attaching fails right away with
        // ClassCastException, before any result could call onDataChanged.
        if (context instanceof FragmentAmountListener) {
            mListener = (FragmentAmountListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implemenet FragmentAmount.FragmentAmountListener");
        }
    }
}
