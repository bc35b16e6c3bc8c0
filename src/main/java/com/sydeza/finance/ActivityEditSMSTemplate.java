/*
 * Lets the user edit one SMS template: the SMS text pattern, a transaction type picked from a
 * popup, and a scheduled transaction picked in ActivityChooseTemplate and stored as TemplateID.
 * The template is loaded from "SMSTemplatesList" by the intent's templateID. It gets a new ID when
 * copyEntry is set, or is created fresh with the intent's providerID when not found. The popup and
 * the chooser only change mTemplate and then call displayData, which redraws everything from it.
 * Saving reads the SMS text, replaces the stored entry by ID and finishes with RESULT_OK.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSTemplate;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.SmsBroadcastReceiver;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;

public class ActivityEditSMSTemplate extends BaseActivity implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
    private SMSTemplate mTemplate;
    private ImageView mTransactionImage;
    private EditText mTransactionText;
    private EditText mTemplateText;
    private ImageView mTemplateIcon;
    public View mTemplateIconBackground;
    public TextView mTemplateIconText;
    /**
     * Holds the template's Text. It is filled from mTemplate only on first creation and copied
     * back only in SaveAndClose.
     */
    private EditText mSMSText;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sms_template);
       final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
       toolbar.setTitle(R.string.loc_73);
       toolbar.inflateMenu(R.menu.activity_edit_sms_template);
       toolbar.setOnMenuItemClickListener(this);
       toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
       toolbar.setNavigationOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               onBackPressed();
           }
       });

       mTransactionImage = (ImageView)findViewById(R.id.transaction_image);
       mTransactionText = (EditText)findViewById(R.id.transaction);
       mTemplateIcon = (ImageView)findViewById(R.id.template_icon);
       mTemplateIconText = (TextView)findViewById(R.id.template_icon_text);
       mTemplateIconBackground = findViewById(R.id.template_icon_background);
       mTemplateText = (EditText)findViewById(R.id.template);
       mSMSText = (EditText)findViewById(R.id.text);
       if(savedInstanceState == null) {
           long id = getIntent().getLongExtra("com.sydeza.finance.templateID", 0);
           ArrayList<String> list = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSTemplatesList", new ArraySet<String>()));
           for (String s : list) {
               SMSTemplate t = new SMSTemplate(s);
               if (t.ID == id) {
                   mTemplate = t;
                   // Only the ID changes on copy, so the copy keeps the original's text, type,
                   // provider and linked transaction.
                   if(getIntent().getBooleanExtra("com.sydeza.finance.copyEntry", false)) mTemplate.ID = DataBase.GenerateID();
                   break;
               }
           }
           // Reached when no stored entry has the requested ID, including when no templateID extra
           // was passed and 0 matches nothing.
           if (mTemplate == null) {
               mTemplate = new SMSTemplate();
               mTemplate.ID = DataBase.GenerateID();
               // A new template starts with all four placeholders in its text pattern.
               mTemplate.Text = "%ACCOUNT% %SUM% %DATE% %DESCRIPTION%";
               // The providerID extra is read only for new templates. Loaded and copied templates
               // keep their own ProviderID.
               mTemplate.ProviderID = getIntent().getLongExtra("com.sydeza.finance.providerID", 0);
           }
           mSMSText.setText(mTemplate.Text);
       } else {
           // The serialized template keeps any unsaved popup or chooser choices across recreation.
           // The SMS text field restores itself from its view state.
           mTemplate = (SMSTemplate) savedInstanceState.getSerializable("mTemplate");
       }

       mTransactionText.setOnClickListener(this);
       mTemplateText.setOnClickListener(this);
       final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
       fab.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               SaveAndClose();
           }
       });
        displayData();
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("mTemplate", mTemplate);
    }
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int Id = menuItem.getItemId();
        switch (Id) {
            case R.id.action_save:
                SaveAndClose();
                return true;
        }
        return false;
    }
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.transaction: {
                // Each label starts with two spaces. The ImageSpan covers only the first character
                // (0 to 1) and draws the icon there, and the second space separates it from the
                // text.
                SpannableString templates[] = new SpannableString[5];
                templates[0] = new SpannableString("  " + getResources().getString(R.string.loc_2030));
                templates[0].setSpan(new ImageSpan(this, R.drawable.ic_close_grey600_24dp), 0, 1, 0);
                templates[1] = new SpannableString("  " + getResources().getString(R.string.loc_14));
                templates[1].setSpan(new ImageSpan(this, R.drawable.ic_minus_grey600_24dp), 0, 1, 0);
                templates[2] = new SpannableString("  " + getResources().getString(R.string.loc_13));
                templates[2].setSpan(new ImageSpan(this, R.drawable.ic_add_grey600_24dp), 0, 1, 0);
                templates[3] = new SpannableString("  " + getResources().getString(R.string.loc_15));
                templates[3].setSpan(new ImageSpan(this, R.drawable.ic_arrow_right_grey600_24dp), 0, 1, 0);
                templates[4] = new SpannableString("  " + getResources().getString(R.string.loc_19015));
                templates[4].setSpan(new ImageSpan(this, R.drawable.ic_plus_minus_grey600_24dp), 0, 1, 0);

                PopupMenu dropDownMenu = new PopupMenu(this, view);
                for(int i = 0; i < templates.length; i++)
                    dropDownMenu.getMenu().add(0, i, i, templates[i]);
                dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Type is the item index minus one. Item 0 (close) gives -1, item 1
                        // (minus) 0, item 2 (add) 1, item 3 (arrow) 2 and item 4 (plus-minus) 3,
                        // which matches the branches in displayData, where -1 falls to the final
                        // else.
                        mTemplate.Type = item.getItemId() - 1;
                        displayData();
                        return true;
                    }
                });
                dropDownMenu.show();
                break;
            }
            case R.id.template: {
                Intent chooseTemplateActivity = new Intent(ActivityEditSMSTemplate.this, ActivityChooseTemplate.class);
                startActivityForResult(chooseTemplateActivity, TEMPLATES_DIALOG);
                break;
            }
        }
    }
    /**
     * Request code that marks results coming from ActivityChooseTemplate.
     */
    final static int TEMPLATES_DIALOG = 2;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case TEMPLATES_DIALOG:
                    // The chosen scheduled transaction's ID becomes TemplateID. A missing extra
                    // gives 0.
                    mTemplate.TemplateID = data.getLongExtra("com.sydeza.finance.scheduleTransactionID", 0);
                    displayData();
                    break;
            }
        }
    }

    /**
     * Redraws the type icon, colour and label with the same Type mapping as the provider screen's
     * rows. It then loads the scheduled transaction named by TemplateID and its category to show
     * the category image and a name.
     */
    private void displayData() {
        if(mTemplate.Type == 0) {
            mTransactionImage.setImageResource(R.drawable.ic_minus_grey600_36dp);
            mTransactionImage.setColorFilter(ContextCompat.getColor(this, R.color.colorRed));
            mTransactionText.setText(R.string.loc_14);
        } else if(mTemplate.Type == 1) {
            mTransactionImage.setImageResource(R.drawable.ic_add_grey600_36dp);
            mTransactionImage.setColorFilter(ContextCompat.getColor(this, R.color.colorGreen));
            mTransactionText.setText(R.string.loc_13);
        } else if(mTemplate.Type == 2) {
            mTransactionImage.setImageResource(R.drawable.ic_arrow_right_grey600_36dp);
            mTransactionImage.setColorFilter(ContextCompat.getColor(this, R.color.GrayColor));
            mTransactionText.setText(R.string.loc_15);
        } else if(mTemplate.Type == 3) {
            mTransactionImage.setImageResource(R.drawable.ic_plus_minus_grey600_36dp);
            mTransactionImage.setColorFilter(ContextCompat.getColor(this, R.color.GrayColor));
            mTransactionText.setText(R.string.loc_19015);
        } else {
            mTransactionImage.setImageResource(R.drawable.ic_close_grey600_36dp);
            mTransactionImage.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            mTransactionText.setText(R.string.loc_2030);
        }
        ScheduleTransaction st = DataBase.GetScheduleTransaction(mTemplate.TemplateID);
        Category category = DataBase.GetCategory(st.mTransaction.CategoryID);
        Utils.setCategoryImage(getAssets(), mTemplateIcon, mTemplateIconText, mTemplateIconBackground, category.ImageIndex, category.Name, category.ID());
        // A transaction with an empty name is shown by its category's name instead.
        if(st.mTransaction.Name.isEmpty())
            mTemplateText.setText(category.Name);
        else
            mTemplateText.setText(st.mTransaction.Name);
    }
    /**
     * Only the SMS text is read from the screen here. Type and TemplateID were already written
     * into mTemplate when the popup or chooser returned. The stored entry with the same ID is
     * removed, and the new serialized form is added.
     */
    private void SaveAndClose() {
        mTemplate.Text = mSMSText.getText().toString();
        ArrayList<String> list = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSTemplatesList", new ArraySet<String>()));
        for(String s: list) {
            SMSTemplate p = new SMSTemplate(s);
            if(p.ID == mTemplate.ID) {
                // Removing and then breaking at once avoids a ConcurrentModificationException from
                // the for-each. The copy is edited because getStringSet's set must not be
                // modified.
                list.remove(s);
                break;
            }
        }
        list.add(mTemplate.toString());
        SydezaFinanceApplication.Preferences.edit().putStringSet("SMSTemplatesList", new ArraySet<>(list)).apply();
        // Called after each write to the stored template list, as in the provider screen.
        SmsBroadcastReceiver.ClearProviders();
        displayData();
        // RESULT_OK is what makes ActivityEditSMSProvider reload its template list.
        setResult(RESULT_OK);
        finish();
    }
}
