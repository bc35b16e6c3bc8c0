/*
 * Edits one currency kept in mCurrency, which is read from the database on every onCreate; typed
 * values survive recreation only in the views. The floating button runs SaveAndClose, which
 * requires a name and normalises the code and decimals. It then adds or edits the currency with an
 * undo step, starts the sync upload and finishes with RESULT_OK. A read-only database hides the
 * button.
 */
package com.sydeza.finance;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;

/**
 * Adds a currency (no extra) or edits the one in "com.sydeza.finance.currencyID": name, code,
 * symbol, decimals, symbol position and automatic rate updates. ActivityCurrencies reloads its
 * list on any result.
 */
public class ActivityEditCurrency extends BaseActivity {
    private Currency mCurrency;
    private EditText mNameText, mCodeText, mSymbolText, mDecimalsText;
    private CheckBox mAlignRight, mUpdateExRates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_currency);

        // GetCurrency(0) gives a blank currency, which AddCurrency stores under a new ID.
        mCurrency = DataBase.GetCurrency(getIntent().getLongExtra("com.sydeza.finance.currencyID", 0));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(mCurrency.ID() == 0 ? R.string.loc_37 : R.string.loc_5);
        toolbar.setSubtitle(R.string.loc_1003);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        mNameText = findViewById(R.id.name);
        mCodeText = findViewById(R.id.code);
        mSymbolText = findViewById(R.id.symbol);
        mDecimalsText = findViewById(R.id.decimals);
        mAlignRight = findViewById(R.id.align_right);
        mUpdateExRates = findViewById(R.id.update_ex_rates);

        // After recreation the views restore what was typed.
        if (savedInstanceState == null) {
            mNameText.setText(mCurrency.Name);
            mCodeText.setText(mCurrency.Code);
            mSymbolText.setText(mCurrency.Symbol);
            // A new currency starts with 2 decimals and automatic rate updates checked; a stored
            // one shows its own values.
            mDecimalsText.setText(String.valueOf(mCurrency.ID() == 0 ? 2 : mCurrency.Decimals));
            mAlignRight.setChecked(mCurrency.AlignRight);
            mUpdateExRates.setChecked(mCurrency.ID() == 0 || mCurrency.UpdateExRates);
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        // Only the button is hidden; the fields stay editable.
        if (DataBase.IsReadOnly())
            fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SaveAndClose();
            }
        });
    }

    private void SaveAndClose() {
        String name = mNameText.getText().toString().trim();
        if (name.isEmpty()) {
            mNameText.setError(getResources().getString(R.string.loc_90614));
            return;
        }
        mCurrency.Name = name;
        // The code is trimmed and upper-cased, so " eur " becomes "EUR". The symbol is kept
        // exactly as typed, spaces included.
        mCurrency.Code = mCodeText.getText().toString().trim().toUpperCase();
        mCurrency.Symbol = mSymbolText.getText().toString();
        try {
            // Values above 10 are capped, so "12" gives 10. Text that is not a whole number,
            // including an empty field, gives 0.
            mCurrency.Decimals = Math.min(Integer.parseInt(mDecimalsText.getText().toString()), 10);
        } catch (NumberFormatException e) {
            mCurrency.Decimals = 0;
        }
        mCurrency.AlignRight = mAlignRight.isChecked();
        mCurrency.UpdateExRates = mUpdateExRates.isChecked();
        // An ID of 0 marks a new currency, which is added; otherwise the stored one is edited.
        if (mCurrency.ID() == 0) {
            // A new currency goes to the active section of the list.
            mCurrency.Enabled = true;
            DataBase.InitUndo(DataBase.UNDO_ADD);
            DataBase.AddCurrency(mCurrency);
        } else {
            DataBase.InitUndo(DataBase.UNDO_EDIT);
            DataBase.EditCurrency(mCurrency);
        }
        SydezaFinanceApplication.UploadAutoSyncData();
        setResult(RESULT_OK);
        finish();
    }
}
