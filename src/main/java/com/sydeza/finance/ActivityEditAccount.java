/*
 * Account editor: loads the account, a blank one for ID 0, and fills the form from it and from two
 * preferences keyed by its ID. Currency and template are picked in other activities and held in
 * mCurrencyID and mTemplateID, which displayData turns into text. The icon preview redraws as the
 * name or icon index changes. Save and delete each open an undo step before writing, update the
 * preferences, upload auto-sync data, set RESULT_OK and close. A read-only base or account hides
 * the save button and the delete item.
 */
package com.sydeza.finance;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

/**
 * Adds (accountID 0 or absent) or edits the account in "com.sydeza.finance.accountID": name,
 * icon, currency, comment, hidden and closed, and the two per-base settings that the SMS import
 * reads for it, its SMS account number and its default template. The menu deletes it.
 */
public class ActivityEditAccount extends BaseActivity implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
    /**
     * The account being edited; form values are copied into it only in SaveAndClose.
     */
    private Account mAccount;
    private long mCurrencyID;
    private long mTemplateID;
    private EditText mNameText, mIconText, mCurrencyText, mCommentText, mSMSNumberText, mTemplateText;
    private CheckBox mHiddenCheck, mClosedCheck;
    private ImageView mAccountIcon;
    private TextView mAccountIconText;
    private View mAccountIconBackground;

    static final int CHOOSE_CURRENCY = 1;
    static final int CHOOSE_TEMPLATE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);

        // GetAccount(0) gives a blank account, which AddAccount stores under a new ID.
        mAccount = DataBase.GetAccount(getIntent().getLongExtra(Utils.ACCOUNT_ID_MESSAGE, 0));
        // Either the whole base or, for a stored account, its own flag can make the form
        // view-only.
        boolean readOnly = DataBase.IsReadOnly() || (mAccount.ID() != 0 && DataBase.isAccountIDReadOnly(mAccount.ID()));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(mAccount.ID() == 0 ? R.string.loc_90107 : R.string.loc_90108);
        toolbar.inflateMenu(R.menu.activity_edit_account);
        // Delete is offered only for a stored, writable account.
        toolbar.getMenu().findItem(R.id.action_delete).setVisible(mAccount.ID() != 0 && !readOnly);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        mAccountIcon = findViewById(R.id.account_icon);
        mAccountIconText = findViewById(R.id.account_icon_text);
        mAccountIconBackground = findViewById(R.id.account_icon_background);
        mNameText = findViewById(R.id.name);
        mIconText = findViewById(R.id.icon_index);
        mCurrencyText = findViewById(R.id.currency);
        mCommentText = findViewById(R.id.comment);
        mHiddenCheck = findViewById(R.id.hidden);
        mClosedCheck = findViewById(R.id.closed);
        mSMSNumberText = findViewById(R.id.sms_account_number);
        mTemplateText = findViewById(R.id.template);

        // On a first start the form is filled from the account and its preferences. After
        // recreation the views bring back their own text and checks, so only the two IDs are read
        // back.
        if (savedInstanceState == null) {
            // A new account starts in the base's default currency.
            mCurrencyID = mAccount.ID() == 0 ? DataBase.GetDefaultCurrencyID() : mAccount.CurrencyID;
            // Preference keys end with the account ID, so a new account reads the entries stored
            // under ID 0.
            mTemplateID = DataBase.Preferences.getLong(Utils.DEFAULT_TEMPLATE_ID + mAccount.ID(), 0);
            mNameText.setText(mAccount.Name);
            mIconText.setText(String.valueOf(mAccount.ImageIndex));
            mCommentText.setText(mAccount.Comment);
            mHiddenCheck.setChecked(mAccount.Hidden());
            mClosedCheck.setChecked(mAccount.Closed);
            mSMSNumberText.setText(DataBase.Preferences.getString(Utils.SMS_ACCOUNT_CODE + mAccount.ID(), ""));
        } else {
            mCurrencyID = savedInstanceState.getLong("mCurrencyID");
            mTemplateID = savedInstanceState.getLong("mTemplateID");
        }

        // The preview's initials come from the name, so changes to either field redraw it.
        TextWatcher iconWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                displayIcon();
            }
        };
        mNameText.addTextChangedListener(iconWatcher);
        mIconText.addTextChangedListener(iconWatcher);
        mCurrencyText.setOnClickListener(this);
        mTemplateText.setOnClickListener(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        if (readOnly) {
            Toast.makeText(this, R.string.loc_28, Toast.LENGTH_SHORT).show();
            // Hiding the button is what keeps a read-only account from being saved.
            fab.hide();
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SaveAndClose();
            }
        });
        displayData();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Both are chosen in other screens, so the views do not hold them.
        savedInstanceState.putLong("mCurrencyID", mCurrencyID);
        savedInstanceState.putLong("mTemplateID", mTemplateID);
    }

    /**
     * Empty or non-numeric text counts as 0: "7" gives 7, while "" or "x" gives 0.
     */
    private int iconIndex() {
        try {
            return Integer.parseInt(mIconText.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void displayIcon() {
        // A new account has no ID yet; 1 gives its initials a coloured circle all the same.
        Utils.setCategoryImage(getAssets(), mAccountIcon, mAccountIconText, mAccountIconBackground,
                iconIndex(), mNameText.getText().toString(), mAccount.ID() == 0 ? 1 : mAccount.ID());
    }

    private void displayData() {
        displayIcon();
        // Both names are looked up afresh from the chosen IDs on each call.
        mCurrencyText.setText(DataBase.GetCurrency(mCurrencyID).Name);
        // getTemplateName gives null for no template, which leaves the field empty.
        mTemplateText.setText(ActivityChooseTemplate.getTemplateName(mTemplateID));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.currency:
                // Without extras ActivityCurrencies is a picker that returns the chosen ID.
                startActivityForResult(new Intent(this, ActivityCurrencies.class), CHOOSE_CURRENCY);
                break;
            case R.id.template:
                startActivityForResult(new Intent(this, ActivityChooseTemplate.class), CHOOSE_TEMPLATE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A cancelled pick leaves both IDs as they were. A currency result without the extra
            // keeps the current currency, while a template result without it clears to 0.
            if (requestCode == CHOOSE_CURRENCY)
                mCurrencyID = data.getLongExtra(Utils.CURRENCY_ID_MESSAGE, mCurrencyID);
            else if (requestCode == CHOOSE_TEMPLATE)
                mTemplateID = data.getLongExtra(Utils.SCHEDULE_TRANSACTION_ID_MESSAGE, 0);
            displayData();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // A confirmation comes first; only the positive button deletes.
            new AlertDialog.Builder(this)
                    .setTitle(mAccount.Name)
                    .setMessage(R.string.loc_90608)
                    .setPositiveButton(R.string.loc_6, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            Delete();
                        }
                    })
                    .setNegativeButton(R.string.loc_2, null)
                    .show();
            return true;
        }
        return false;
    }

    private void Delete() {
        // The undo step opens before the delete, so the main screen can offer to take it back.
        DataBase.InitUndo(DataBase.UNDO_DELETE);
        DataBase.DeleteAccount(mAccount.ID());
        // Drops the account's SMS code and default template, so nothing stays stored under the
        // deleted ID.
        DataBase.Preferences.edit()
                .remove(Utils.SMS_ACCOUNT_CODE + mAccount.ID())
                .remove(Utils.DEFAULT_TEMPLATE_ID + mAccount.ID())
                .apply();
        SydezaFinanceApplication.UploadAutoSyncData();
        // The main screen refreshes on return, finds the account gone, and pops back to its list.
        setResult(RESULT_OK);
        finish();
    }

    private void SaveAndClose() {
        String name = mNameText.getText().toString().trim();
        // A blank or all-space name keeps the editor open, with an error on the field.
        if (name.isEmpty()) {
            mNameText.setError(getResources().getString(R.string.loc_90614));
            return;
        }
        mAccount.Name = name;
        mAccount.Comment = mCommentText.getText().toString();
        mAccount.ImageIndex = iconIndex();
        mAccount.CurrencyID = mCurrencyID;
        mAccount.Closed = mClosedCheck.isChecked();
        long id = mAccount.ID();
        // Keeps the read-only flag and takes hidden from the check box. A new account gets the
        // active user as owner, and an existing one keeps its owner.
        mAccount.setAccessRestrictions(mAccount.ReadOnly(), mHiddenCheck.isChecked(), id == 0 ? DataBase.GetActiveUserID() : mAccount.OwnerID());
        if (id == 0) {
            DataBase.InitUndo(DataBase.UNDO_ADD);
            // AddAccount returns the new ID, which the preference keys below need; the old 0 would
            // file them under the blank account.
            id = DataBase.AddAccount(mAccount);
        } else {
            DataBase.InitUndo(DataBase.UNDO_EDIT);
            DataBase.EditAccount(mAccount);
        }
        // Read by SmsBroadcastReceiver under the account's ID.
        DataBase.Preferences.edit()
                .putString(Utils.SMS_ACCOUNT_CODE + id, mSMSNumberText.getText().toString().trim())
                .putLong(Utils.DEFAULT_TEMPLATE_ID + id, mTemplateID)
                .apply();
        SydezaFinanceApplication.UploadAutoSyncData();
        setResult(RESULT_OK);
        finish();
    }
}
