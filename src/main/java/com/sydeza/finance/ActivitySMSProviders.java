/*
 * Keeps the SMS provider list on screen, reading the string set "SMSProvidersList" from
 * SydezaFinanceApplication.Preferences and parsing each entry with the SMSProvider string
 * constructor. displayData rebuilds that list and hands it to the adapter. It runs on create, on
 * return from the editor, on a local update broadcast while the screen is resumed, and when a
 * provider download reports back through onDataUpdated. A checkbox tap changes the provider object
 * held in the adapter list, and storeProviders serialises the whole list back with toString. Row
 * taps open ActivityEditSMSProvider with that provider's ID, and the floating button opens it with
 * ID 0.
 */
package com.sydeza.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.SmsBroadcastReceiver;

import java.util.ArrayList;

/**
 * The SMS providers of SMSProvidersList: switches one on or off, opens one in its editor, adds a
 * new one, downloads the provider catalogue and imports the inbox.
 */
public class ActivitySMSProviders extends BaseActivity implements Toolbar.OnMenuItemClickListener, DataBase.UpdateDataListener {

    private RecyclerView mRecyclerView;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while this screen is paused
     * never reach it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayData();
        }
    };

    @Override
    protected void onResume() {
        // The same action string that ActivitySetExRates listens on for data updates.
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
        setContentView(R.layout.activity_sms_providers);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_68);
        toolbar.inflateMenu(R.menu.activity_sms_providers);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new ProvidersArrayAdapter());

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ID 0 is what the editor receives for the add button, as opposed to a row's own
                // provider ID.
                editProvider(0);
            }
        });
        displayData();
    }

    /**
     * Builds a fresh list from the stored set on every call, so the objects the rows held before
     * are discarded. The order follows the iteration of the stored set and is not sorted here. An
     * absent key gives an empty list.
     */
    public void displayData() {
        ArrayList<SMSProvider> providers = new ArrayList<>();
        for (String s : SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()))
            providers.add(new SMSProvider(s));
        ((ProvidersArrayAdapter) mRecyclerView.getAdapter()).setData(providers);
    }

    /**
     * Writes the listed providers back the way the editor stores them, after one was switched on
     * or off on its row.
     */
    private void storeProviders() {
        // ArraySet drops duplicates, so two providers whose toString is identical are stored as
        // one entry.
        ArraySet<String> list = new ArraySet<>();
        for (SMSProvider provider : ((ProvidersArrayAdapter) mRecyclerView.getAdapter()).mValues)
            list.add(provider.toString());
        // apply updates the in-memory preferences at once, so the receiver cleared next and any
        // later displayData already see the new set.
        SydezaFinanceApplication.Preferences.edit().putStringSet("SMSProvidersList", list).apply();
        SmsBroadcastReceiver.ClearProviders();
    }

    /**
     * The request code is not checked on return: onActivityResult reloads the list after any
     * result, including a cancelled edit.
     */
    private void editProvider(long providerID) {
        Intent intent = new Intent(this, ActivityEditSMSProvider.class);
        intent.putExtra("com.sydeza.finance.providerID", providerID);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        displayData();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_import:
                DialogParseSMS.newInstance().show(getSupportFragmentManager(), "dialogParseSMS");
                return true;
            case R.id.action_refresh:
                // This activity, which implements DataBase.UpdateDataListener, is handed to the
                // download thread; onDataUpdated is that listener method.
                new DataBase.DownloadProvidersThread(this).start();
                return true;
        }
        // Items other than import and refresh are left unhandled.
        return false;
    }

    @Override
    public void onDataUpdated(String result) {
        // A null result shows no toast, but the list reloads in both cases.
        if (result != null)
            Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        displayData();
    }

    private class ProvidersArrayAdapter extends RecyclerView.Adapter<ProviderViewHolder> {
        /**
         * Replaced rather than copied by setData, and storeProviders reads this same list, so the
         * Enabled flag changed on a bound provider is exactly what gets written.
         */
        private ArrayList<SMSProvider> mValues = new ArrayList<>();

        void setData(ArrayList<SMSProvider> values) {
            mValues = values;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ProviderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ProviderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sms_provider, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ProviderViewHolder holder, int position) {
            holder.bindData(mValues.get(position));
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }

    /**
     * Holds the provider it was last bound to. That object is the one in the adapter list, so a
     * click changes the list entry itself.
     */
    private class ProviderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mName;
        private TextView mPhone;
        private CheckBox mEnabled;
        private SMSProvider mProvider;

        ProviderViewHolder(View v) {
            super(v);
            mName = v.findViewById(R.id.name);
            mPhone = v.findViewById(R.id.comment);
            mEnabled = v.findViewById(R.id.enabled);
            // The row area and the checkbox share this one listener, and onClick tells them apart
            // by view identity.
            v.findViewById(R.id.clickable).setOnClickListener(this);
            mEnabled.setOnClickListener(this);
        }

        void bindData(SMSProvider provider) {
            mProvider = provider;
            mName.setText(provider.Name);
            mPhone.setText(provider.PhoneNumber);
            mEnabled.setChecked(provider.Enabled);
        }

        @Override
        public void onClick(View v) {
            // A checkbox has already toggled itself when its click listener runs, so isChecked is
            // the new state; any other click opens the editor for this provider.
            if (v == mEnabled) {
                mProvider.Enabled = mEnabled.isChecked();
                storeProviders();
            } else
                editProvider(mProvider.ID);
        }
    }
}
