/*
 * Lets the user edit one SMS provider, stored as a text entry in the shared-preferences string set
 * "SMSProvidersList", and lists the SMS templates in "SMSTemplatesList" whose ProviderID matches
 * it. onCreate loads the provider named by the intent's providerID extra, or keeps a new one with
 * a generated ID. The provider object survives activity recreation through the saved bundle.
 * Template rows and the floating button open ActivityEditSMSTemplate for a result, and any
 * RESULT_OK reloads the list from preferences. Saving replaces the provider's entry by ID and
 * finishes with RESULT_OK, while deleting a template rewrites the template set at once.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.database.SMSTemplate;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.SmsBroadcastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityEditSMSProvider extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    private EditText mNameText;
    private EditText mPhoneText;
    private EditText mDateText;
    private EditText mSeparatorText;
    /**
     * The provider being edited. Its ID is what links templates to it, so it must stay the same
     * for the life of the screen, including across recreation.
     */
    private SMSProvider mSMSProvider;
    private RecyclerView mRecyclerView;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sms_provider);
       final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
       toolbar.setTitle(R.string.loc_71);
       toolbar.inflateMenu(R.menu.activity_edit_sms_provider);
       toolbar.setOnMenuItemClickListener(this);
       toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
       toolbar.setNavigationOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               onBackPressed();
           }
       });

       mNameText = (EditText)findViewById(R.id.name);
       mPhoneText = (EditText)findViewById(R.id.phone);
       mDateText = (EditText)findViewById(R.id.date);
       mSeparatorText = (EditText)findViewById(R.id.separator);
       mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
       mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
       TemplatesArrayAdapter adapter = new TemplatesArrayAdapter();
       mRecyclerView.setAdapter(adapter);

       // First creation only. On recreation the EditTexts keep their text through their own saved
       // view state, so they are not refilled from mSMSProvider here.
       if(savedInstanceState == null) {
           mSMSProvider = new SMSProvider();
           // The ID is generated before the search, so when no stored provider matches (for
           // example when the extra is missing and defaults to 0), the screen edits a new provider
           // that already has a usable ID for new templates.
           mSMSProvider.ID = DataBase.GenerateID();
           long providerID = getIntent().getLongExtra("com.sydeza.finance.providerID", 0);
           ArrayList<String> list = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()));
           // There is no break, so if two entries share the ID, the last one parsed wins.
           for(String s: list) {
               SMSProvider p = new SMSProvider(s);
               if(providerID == p.ID)
                   mSMSProvider = p;
           }
           mNameText.setText(mSMSProvider.Name);
           mPhoneText.setText(mSMSProvider.PhoneNumber);
           mDateText.setText(mSMSProvider.DateFormat);
           mSeparatorText.setText(mSMSProvider.DecimalSeparator);
       } else {
           mSMSProvider = (SMSProvider) savedInstanceState.getSerializable("mSMSProvider");
       }
        // Only the provider ID is passed. The editor then looks up template ID 0, and unless such
        // a template exists it builds a new template tied to this provider.
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addEditActivity = new Intent(ActivityEditSMSProvider.this, ActivityEditSMSTemplate.class);
                addEditActivity.putExtra("com.sydeza.finance.providerID", mSMSProvider.ID);
                // Request code 0 is not checked in onActivityResult. Any editor that returns
                // RESULT_OK triggers a reload.
                startActivityForResult(addEditActivity, 0);
            }
        });
        displayData();
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // The whole provider is serialized, not just its ID. Without this, a rotation would
        // generate a new ID in onCreate, and templates already saved under the old ID would drop
        // out of the list.
        savedInstanceState.putSerializable("mSMSProvider", mSMSProvider);
    }
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int Id = menuItem.getItemId();
        switch (Id) {
            case R.id.action_save:
                SaveAndClose();
                return true;
        }
        // Returning false for other items leaves them to other handlers.
        return false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back or cancel in the template editor returns the default canceled result, so the list
        // is not reloaded.
        if (resultCode == RESULT_OK)
            displayData();
    }

    /**
     * Rebuilds the template list from preferences on every call instead of patching the adapter. A
     * copy, edit or delete made anywhere is picked up by re-parsing all stored template strings
     * and keeping those whose ProviderID equals this provider's ID.
     */
    private void displayData() {
        final ArrayList<String> list = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSTemplatesList", new ArraySet<String>()));
        final ArrayList<SMSTemplate> values = new ArrayList<>();
        for(final String s: list) {
            SMSTemplate template = new SMSTemplate(s);
            if(template.ProviderID == mSMSProvider.ID)
                values.add(template);
        }
        // String.compareTo is case-sensitive and compares char codes, so "Card %SUM%" sorts before
        // "bank %SUM%" because 'C' (67) is less than 'b' (98).
        Collections.sort(values, new Comparator<SMSTemplate>() {
            @Override
            public int compare(SMSTemplate p1, SMSTemplate p2) {
                return p1.Text.compareTo(p2.Text);
            }
        });
        ((TemplatesArrayAdapter)mRecyclerView.getAdapter()).setData(values);
    }
    /**
     * Copies the four fields into the provider and swaps its stored entry. The old entry is found
     * by ID, removed, and the new serialized form is added, so editing never leaves two entries
     * with the same ID.
     */
    private void SaveAndClose() {
        mSMSProvider.Name = mNameText.getText().toString();
        mSMSProvider.PhoneNumber = mPhoneText.getText().toString();
        mSMSProvider.DateFormat = mDateText.getText().toString();
        mSMSProvider.DecimalSeparator = mSeparatorText.getText().toString();
        // The set returned by getStringSet must not be modified, so an ArrayList copy is edited
        // and a new ArraySet is written back.
        ArrayList<String> list = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()));
        for(String s: list) {
            SMSProvider p = new SMSProvider(s);
            if(p.ID == mSMSProvider.ID) {
                // Breaking right after remove is required. Continuing the for-each over a list
                // just modified would throw ConcurrentModificationException.
                list.remove(s);
                break;
            }
        }
        list.add(mSMSProvider.toString());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in this process see the new list.
        SydezaFinanceApplication.Preferences.edit().putStringSet("SMSProvidersList", new ArraySet<>(list)).apply();
        // Called after every change to the stored provider or template lists in both activities.
        SmsBroadcastReceiver.ClearProviders();
        setResult(RESULT_OK);
        finish();
    }
    /**
     * Holds the sorted templates. setData swaps the whole list reference and redraws every row.
     * Before the first setData the list is empty, so no rows are shown.
     */
    private class TemplatesArrayAdapter extends RecyclerView.Adapter<TemplateViewHolder> {
        public ArrayList<SMSTemplate> mValues = new ArrayList<>();

        public void setData(ArrayList<SMSTemplate> values) {
            mValues = values;
            notifyDataSetChanged();
        }
        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sms_template, parent, false);
            return new TemplateViewHolder(rowView);
        }
        @Override
        public void onBindViewHolder(TemplateViewHolder holder, int position) {
            holder.bindData(mValues.get(position));
        }
        @Override
        public int getItemCount() {
            return mValues.size();
        }
        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout, so a single view type is enough.
            return 0;
        }
    }

    /**
     * A row holder that remembers the template it last displayed. Click, edit and copy all act on
     * mTemplate, which bindData replaces each time the recycled row is bound to another position.
     */
    private class TemplateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        private TextView mName;
        private ImageView mType;
        private SMSTemplate mTemplate;

        TemplateViewHolder(View rowView) {
            super(rowView);
            mName = (TextView)rowView.findViewById(R.id.name);
            mType = (ImageView)rowView.findViewById(R.id.type);
            rowView.findViewById(R.id.clickable).setOnClickListener(this);
            rowView.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }
        void bindData(SMSTemplate item) {
            mTemplate = item;
            mName.setText(mTemplate.Text);
            // Maps Type to icon and colour: 0 gives minus in red, 1 gives add in green, 2 gives an
            // arrow in gray, and 3 gives plus-minus in gray. Any other value, such as the -1 set
            // by the editor's first popup item, shows the close icon in the accent colour.
            if(mTemplate.Type == 0) {
                mType.setImageResource(R.drawable.ic_minus_grey600_36dp);
                mType.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.colorRed));
            } else if(mTemplate.Type == 1) {
                mType.setImageResource(R.drawable.ic_add_grey600_36dp);
                mType.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.colorGreen));
            } else if(mTemplate.Type == 2) {
                mType.setImageResource(R.drawable.ic_arrow_right_grey600_36dp);
                mType.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.GrayColor));
            } else if(mTemplate.Type == 3) {
                mType.setImageResource(R.drawable.ic_plus_minus_grey600_36dp);
                mType.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.GrayColor));
            } else {
                mType.setImageResource(R.drawable.ic_close_grey600_36dp);
                mType.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
            }
        }
        @Override
        public void onClick(View view) {
            Intent addEditActivity = new Intent(ActivityEditSMSProvider.this, ActivityEditSMSTemplate.class);
            // Both IDs are passed. The template ID selects the entry to edit, while the provider
            // ID is only used by the editor if that template is not found.
            addEditActivity.putExtra("com.sydeza.finance.templateID", mTemplate.ID);
            addEditActivity.putExtra("com.sydeza.finance.providerID", mSMSProvider.ID);
            startActivityForResult(addEditActivity, 0);
        }
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(getResources().getString(R.string.loc_73));
            // The three items share one listener, which tells them apart by item ID. The order
            // arguments fix the display as copy, edit, delete.
            menu.add(0, R.id.button_copy, 1, R.string.loc_10).setOnMenuItemClickListener(this);
            menu.add(1, R.id.button_edit, 2, R.string.loc_5).setOnMenuItemClickListener(this);
            menu.add(2, R.id.button_delete, 3, R.string.loc_6).setOnMenuItemClickListener(this);
        }
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.button_copy:
                    Intent copyEntryActivity = new Intent(ActivityEditSMSProvider.this, ActivityEditSMSTemplate.class);
                    copyEntryActivity.putExtra("com.sydeza.finance.templateID", mTemplate.ID);
                    copyEntryActivity.putExtra("com.sydeza.finance.providerID", mSMSProvider.ID);
                    // With copyEntry true, the editor gives the loaded template a fresh ID, so
                    // saving adds a new entry and the original stays.
                    copyEntryActivity.putExtra("com.sydeza.finance.copyEntry", true);
                    startActivityForResult(copyEntryActivity, 0);
                    return true;
                case R.id.button_edit:
                    // onClick ignores its view argument, so passing null opens the same editor as
                    // tapping the row.
                    onClick(null);
                    return true;
                case R.id.button_delete:
                    // Deletion takes effect at once, without the provider being saved. If no entry
                    // has this ID, the unchanged list is written back.
                    final ArrayList<String> list = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSTemplatesList", new ArraySet<String>()));
                    for(String s: list) {
                        SMSTemplate t = new SMSTemplate(s);
                        if(t.ID == mTemplate.ID) {
                            list.remove(s);
                            break;
                        }
                    }
                    SydezaFinanceApplication.Preferences.edit().putStringSet("SMSTemplatesList", new ArraySet<>(list)).apply();
                    SmsBroadcastReceiver.ClearProviders();
                    displayData();
                    return true;
            }
            return false;
        }
    }
}
