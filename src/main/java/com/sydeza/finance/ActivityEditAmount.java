/*
 * An Android screen for editing a transaction's amount along with its price, quantity and tax,
 * plus an exchange rate and an amount in a second currency when that currency differs from the
 * account's. Each field click starts ActivityCalculator (or ActivityCurrencies for the currency)
 * for a result. onActivityResult passes the returned value to onCalculationResult, which stores it
 * and recalculates one linked field chosen by two edit-order lists. displayData then redraws every
 * field. The values and lists survive recreation through the saved-instance bundle, and
 * SaveAndClose hands the final values back to the caller as the activity result.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;

public class ActivityEditAmount extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener
{
    /**
     * Request codes that onActivityResult uses to tell a currency pick from a calculator value.
     */
    private static final int CURRENCY_DIALOG = 1;
    private static final int CALCULATOR_DIALOG = 2;

    private EditText mPriceText;
    private EditText mQuantityText;
    private EditText mAmountText;
    private EditText mTaxText;
    private EditText mCurrencyText;
    private EditText mExRateText;
    private EditText mCurrencyAmountText;
    private View mPriceGroup;
    private View mQuantityGroup;
    private View mExRateGroup;
    private View mCurrencyAmountGroup;
    private View mCurrencyGroup;
    /**
     * Price is not stored; it is always derived as |mAmount / mQuantity|, or as mAmount when the
     * quantity is zero.
     */
    private double mQuantity;
    /**
     * mAmount is in the account currency, while mCurrencyAmount is in mCurrencyID's currency.
     */
    private double mAmount;
    private double mTax;
    /**
     * When this equals mAccountCurrencyID there is no second currency, so the rate and
     * currency-amount rows are hidden.
     */
    private long mCurrencyID;
    /**
     * A nonzero loan ID locks the currency to the loan's currency and disables the currency field.
     */
    private long mLoanID;
    private double mCurrencyAmount;
    // Edit order of the linked fields: the most recently edited field is last,
    // the first one is the field that gets recalculated
    private ArrayList<Integer> mFieldsOrderPrice;
    /**
     * Same scheme as mFieldsOrderPrice, applied to currency_amount, ex_rate and amount.
     */
    private ArrayList<Integer> mFieldsOrderCurrency;
    private long mAccountCurrencyID;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_amount);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_403);
        toolbar.inflateMenu(R.menu.activity_edit_amount);
        toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onBackPressed();
            }
        });
        // The tax row is shown only when Utils.isProVersion() returns true.
        findViewById(R.id.tax_wrapper).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);

        mPriceText = (EditText) findViewById(R.id.price);
        mQuantityText = (EditText) findViewById(R.id.quantity);
        mAmountText = (EditText) findViewById(R.id.amount);
        mTaxText = (EditText) findViewById(R.id.tax);
        mCurrencyText = (EditText) findViewById(R.id.currency);
        mExRateText = (EditText) findViewById(R.id.ex_rate);
        mCurrencyAmountText = (EditText) findViewById(R.id.currency_amount);
        mPriceGroup = findViewById(R.id.price_wrapper);
        mQuantityGroup = findViewById(R.id.quantity_wrapper);
        mExRateGroup = findViewById(R.id.ex_rate_wrapper);
        mCurrencyAmountGroup = findViewById(R.id.currency_amount_wrapper);
        Intent intent = getIntent();
        // These two are read from the intent on every creation, so they are not written to the
        // saved state.
        mAccountCurrencyID = intent.getLongExtra("com.sydeza.finance.AccountCurrency", 0);
        mLoanID = intent.getLongExtra("com.sydeza.finance.loanID", 0);

        if(savedInstanceState == null)
        {
            mQuantity = intent.getDoubleExtra("com.sydeza.finance.Quantity", 0.0);
            mAmount = intent.getDoubleExtra("com.sydeza.finance.Amount", 0.0);
            mTax = intent.getDoubleExtra("com.sydeza.finance.Tax", 0.0);
            mCurrencyID = intent.getLongExtra("com.sydeza.finance.currencyID", 0);
            mCurrencyAmount = intent.getDoubleExtra("com.sydeza.finance.CurrencyAmount", 0.0);
            // For a loan, the currency amount is filled from the stored rate when it is zero or
            // below. For example, an amount of 100 at rate 0.5 gives 50.
            if(mLoanID != 0)
            {
                mCurrencyID = DataBase.GetLoan(mLoanID).CurrencyID;
                if(mCurrencyAmount < 1e-13)
                    mCurrencyAmount = mAmount * DataBase.GetExRate(mAccountCurrencyID, mCurrencyID);
            } else
            {
                findViewById(R.id.currency_wrapper).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);
                // A currency ID of 0 means the account's own currency.
                if(mCurrencyID == 0)
                    mCurrencyID = mAccountCurrencyID;
            }
            // Amount and currency_amount start first, so they are the fields recalculated until
            // the user edits them.
            mFieldsOrderPrice = new ArrayList<>();
            mFieldsOrderPrice.add(R.id.amount);
            mFieldsOrderPrice.add(R.id.price);
            mFieldsOrderPrice.add(R.id.quantity);
            mFieldsOrderCurrency = new ArrayList<>();
            mFieldsOrderCurrency.add(R.id.currency_amount);
            mFieldsOrderCurrency.add(R.id.ex_rate);
            mFieldsOrderCurrency.add(R.id.amount);
        } else
        {
            mQuantity = savedInstanceState.getDouble("Quantity");
            mAmount = savedInstanceState.getDouble("Amount");
            mTax = savedInstanceState.getDouble("Tax");
            mCurrencyID = savedInstanceState.getLong("CurrencyID");
            mCurrencyAmount = savedInstanceState.getDouble("CurrencyAmount");
            // These lists come back exactly as onSaveInstanceState wrote them, which keeps the
            // recalculation choice across recreation.
            mFieldsOrderPrice = savedInstanceState.getIntegerArrayList("mFieldsOrderPrice");
            mFieldsOrderCurrency = savedInstanceState.getIntegerArrayList("mFieldsOrderCurrency");
        }

        mPriceText.setOnClickListener(this);
        mQuantityText.setOnClickListener(this);
        mAmountText.setOnClickListener(this);
        mTaxText.setOnClickListener(this);
        mCurrencyText.setOnClickListener(this);
        mExRateText.setOnClickListener(this);
        mCurrencyAmountText.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                SaveAndClose();
            }
        });
        displayData();
    }

    @Override protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putDouble("Quantity", mQuantity);
        outState.putDouble("Amount", mAmount);
        outState.putDouble("Tax", mTax);
        outState.putLong("CurrencyID", mCurrencyID);
        outState.putDouble("CurrencyAmount", mCurrencyAmount);
        outState.putIntegerArrayList("mFieldsOrderPrice", mFieldsOrderPrice);
        outState.putIntegerArrayList("mFieldsOrderCurrency", mFieldsOrderCurrency);
    }

    /**
     * Each field opens ActivityCalculator with its field ID and its current value.
     * onActivityResult later reads the field ID back from the result to know which field was
     * edited.
     */
    @Override public void onClick(View v)
    {
        Intent intent;
        double value;

        switch(v.getId())
        {
            default:
                return;
            case R.id.amount:
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.amount);
                intent.putExtra("com.sydeza.finance.Amount", mAmount);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.price:
                // For example, an amount of 30 with quantity 3 offers 10. With quantity 0, the
                // whole amount is offered.
                if(Math.abs(mQuantity) > 0)
                    value = Math.abs(mAmount / mQuantity);
                else
                    value = mAmount;
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.price);
                intent.putExtra("com.sydeza.finance.Amount", value);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.quantity:
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.quantity);
                intent.putExtra("com.sydeza.finance.Amount", mQuantity);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.tax:
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.tax);
                intent.putExtra("com.sydeza.finance.Amount", mTax);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.currency:
                // The currency cannot be changed for a loan.
                if(mLoanID == 0)
                {
                    Intent i = new Intent(ActivityEditAmount.this, ActivityCurrencies.class);
                    startActivityForResult(i, CURRENCY_DIALOG);
                }
                break;
            case R.id.ex_rate:
                // With a zero total the stored rate between the two currencies is offered instead
                // of a ratio.
                if(Math.abs(mAmount + mTax) > 0)
                    value = Math.abs(mCurrencyAmount / (mAmount + mTax));
                else
                    value = DataBase.GetExRate(mAccountCurrencyID, mCurrencyID);
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.ex_rate);
                intent.putExtra("com.sydeza.finance.Amount", value);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.currency_amount:
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.currency_amount);
                intent.putExtra("com.sydeza.finance.Amount", mCurrencyAmount);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
        }
    }

    @Override public boolean onMenuItemClick(MenuItem item)
    {
        switch(item.getItemId())
        {
            default:
                return false;
            case R.id.action_save:
                SaveAndClose();
                return true;
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave every field unchanged.
        if(resultCode != RESULT_OK)
            return;

        if(requestCode == CURRENCY_DIALOG)
        {
            mCurrencyID = data.getLongExtra("com.sydeza.finance.currencyID", mCurrencyID);
            // A new foreign currency is treated like an edit of the rate with the stored rate.
            // This recalculates either the amount or the currency amount, depending on the order
            // list.
            if (mCurrencyID != mAccountCurrencyID)
                onCalculationResult(DataBase.GetExRate(mAccountCurrencyID, mCurrencyID), R.id.ex_rate);
            else
                displayData();
        }
        if(requestCode == CALCULATOR_DIALOG)
        {
            // A missing field ID gives 0, which matches no branch in onCalculationResult, so the
            // screen is only redrawn.
            onCalculationResult(data.getDoubleExtra("com.sydeza.finance.Amount", 0.0), data.getIntExtra("com.sydeza.finance.fieldID", 0));
        }
    }

    /**
     * The edited field moves to the end of its order list, and the field now at the front is the
     * one recalculated. Any field that is neither edited nor recalculated, such as a derived
     * price, simply changes to match.
     */
    public void onCalculationResult(double value, int fieldID)
    {
        // Snapshot taken before any field changes. "price" holds the old unit price, and exRate
        // holds the old rate implied by the currency amount and the total (amount plus tax).
        double quantity = Math.abs(mQuantity);
        double price = Math.abs(quantity > 0 ? (mAmount / mQuantity) : mAmount);
        double exRate;
        // A zero total falls back to the stored rate.
        if(Math.abs(mAmount + mTax) > 0)
            exRate = Math.abs(mCurrencyAmount / (mAmount + mTax));
        else
            exRate = DataBase.GetExRate(mAccountCurrencyID, mCurrencyID);

        if(fieldID == R.id.price || fieldID == R.id.quantity || fieldID == R.id.amount)
        {
            // The cast to Object makes remove delete the ID by value rather than treating it as an
            // index.
            mFieldsOrderPrice.remove((Object)fieldID);
            mFieldsOrderPrice.add(fieldID);
            if(fieldID == R.id.price)
            {
                // Starting from [amount, price, quantity], a price edit gives [amount, quantity,
                // price]. Amount is then first, so with quantity 3 and price 5 the amount becomes
                // 15. Otherwise the quantity is solved instead, falling back to 1 for a zero
                // price.
                if(mFieldsOrderPrice.get(0) == R.id.amount)
                    mAmount = (mQuantity * value);
                else
                    mQuantity = Math.abs(value) > 0.0 ? Math.abs(mAmount / value) : 1.0;
            }
            if(fieldID == R.id.quantity)
            {
                mQuantity = value;
                // With old price 10 and new quantity 4, the amount becomes 40. If amount is not
                // first, the amount stays and the price changes to amount divided by quantity.
                if(mFieldsOrderPrice.get(0) == R.id.amount)
                    mAmount = mQuantity * price;
            }
            if(fieldID == R.id.amount)
            {
                mAmount = value;
                // If quantity is first, it is solved from the old price; a zero price gives
                // quantity 1. Otherwise the price changes instead.
                if(mFieldsOrderPrice.get(0) == R.id.quantity)
                    mQuantity = price > 0.0 ? mAmount / price : 1.0;
            }
            // With a second currency, the amount counts as edited in the currency list too. The
            // old rate is then kept by recomputing the currency amount; for example, total 100 at
            // rate 0.5 gives 50.
            if(mCurrencyID != mAccountCurrencyID)
            {
                mFieldsOrderCurrency.remove((Object)R.id.amount);
                mFieldsOrderCurrency.add(R.id.amount);
                if(mFieldsOrderCurrency.get(0) == R.id.currency_amount)
                    mCurrencyAmount = (mAmount + mTax) * exRate;
            }
        }

        if(fieldID == R.id.currency_amount || fieldID == R.id.ex_rate)
        {
            mFieldsOrderCurrency.remove((Object)fieldID);
            mFieldsOrderCurrency.add(fieldID);
            if(fieldID == R.id.currency_amount)
            {
                // If amount is first, it is solved as currency amount / old rate − tax. For
                // example, 60 / 0.5 − 10 = 110. A zero rate gives 0. If ex_rate is first, only the
                // implied rate changes.
                mCurrencyAmount = value;
                if(mFieldsOrderCurrency.get(0) == R.id.amount)
                    mAmount = exRate > 0.0 ? mCurrencyAmount / exRate - mTax : 0.0;
            }
            // The rate itself is not stored; it exists only as currency amount / (amount + tax),
            // so either the amount or the currency amount must change. After the move, the list's
            // front can only be amount or currency_amount.
            if(fieldID == R.id.ex_rate)
            {
                if(mFieldsOrderCurrency.get(0) == R.id.amount)
                    mAmount = Math.abs(value) > 0.0 ? mCurrencyAmount / Math.abs(value) - mTax : 0.0;
                else
                    mCurrencyAmount = (mAmount + mTax) * Math.abs(value);
            }
        }

        // Tax changes the total (amount plus tax), so in the currency list it counts as an edit of
        // the amount.
        if(fieldID == R.id.tax)
        {
            mTax = value;
            if(mCurrencyID != mAccountCurrencyID)
            {
                mFieldsOrderCurrency.remove((Object)R.id.amount);
                mFieldsOrderCurrency.add(R.id.amount);
                if(mFieldsOrderCurrency.get(0) == R.id.currency_amount)
                    mCurrencyAmount = (mAmount + mTax) * exRate;
            }
        }
        displayData();
    }

    /**
     * Rewrites every field from the stored values, deriving price and rate the same way
     * onCalculationResult does. The quantity is shown without its sign.
     */
    private void displayData()
    {
        mExRateGroup.setVisibility(mAccountCurrencyID != mCurrencyID ? View.VISIBLE : View.GONE);
        mCurrencyAmountGroup.setVisibility(mAccountCurrencyID != mCurrencyID ? View.VISIBLE : View.GONE);
        mCurrencyText.setEnabled(mLoanID == 0);
        if(Math.abs(mQuantity) > 0)
            mPriceText.setText(DataBase.FormatCurrency(Math.abs(mAmount / mQuantity), mAccountCurrencyID));
        else
            mPriceText.setText(DataBase.FormatCurrency(mAmount, mAccountCurrencyID));
        mQuantityText.setText(DataBase.FormatDouble(Math.abs(mQuantity)));
        mAmountText.setText(DataBase.FormatCurrency(mAmount, mAccountCurrencyID, true));
        mTaxText.setText(DataBase.FormatCurrency(mTax, mAccountCurrencyID, true));

        Currency currency = DataBase.GetCurrency(mCurrencyID);
        mCurrencyText.setText(currency.Name);
        // A zero total shows the stored rate, matching the value the rate field's calculator is
        // offered.
        if( Math.abs(mAmount + mTax) > 0 )
            mExRateText.setText(DataBase.FormatDouble(Math.abs(mCurrencyAmount / (mAmount + mTax))));
        else
            mExRateText.setText(DataBase.FormatDouble(DataBase.GetExRate(mAccountCurrencyID, mCurrencyID)));
        mCurrencyAmountText.setText(DataBase.FormatCurrency(mCurrencyAmount, mCurrencyID, true));
    }

    private void SaveAndClose()
    {
        if(mLoanID != 0 && mCurrencyID == mAccountCurrencyID)
            mCurrencyAmount = mAmount;
        Intent intent = new Intent();
        intent.putExtra("com.sydeza.finance.Quantity", mQuantity);
        intent.putExtra("com.sydeza.finance.Amount", mAmount);
        intent.putExtra("com.sydeza.finance.Tax", mTax);
        // Without a second currency, both the currency ID and the currency amount are returned as
        // 0.
        intent.putExtra("com.sydeza.finance.currencyID", mCurrencyID != mAccountCurrencyID ? mCurrencyID : 0);
        intent.putExtra("com.sydeza.finance.CurrencyAmount", mCurrencyID != mAccountCurrencyID ? mCurrencyAmount : 0);
        setResult(RESULT_OK, intent);
        finish();
    }
}
