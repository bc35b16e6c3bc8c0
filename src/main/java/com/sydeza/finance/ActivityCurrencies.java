/*
 * Lists the currencies in two sections, enabled and disabled, narrowed by a search string, and
 * either returns the tapped currency to the caller or opens it for editing. The loaded sections
 * and the background work live in DataHolder, a retained fragment, so they survive activity
 * recreation; onAttach points it at the newest activity. updateData shows the loading view and
 * asks DataHolder to rebuild the list on a background task; when that finishes, displayData hands
 * the sections to the adapter, or starts a new load if there are none. A local broadcast received
 * while the activity is resumed and results from child screens both trigger a reload.
 * Exchange-rate downloads report back through onDataUpdated.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;

import java.util.ArrayList;

public class ActivityCurrencies extends BaseActivity implements DataBase.UpdateDataListener, Toolbar.OnMenuItemClickListener {

    /**
     * Progress view made visible by updateData and faded out by displayData when a load result is
     * shown.
     */
    private View mLoadingView;
    private RecyclerView mRecyclerView;
    /**
     * Current search text, saved in the instance state. An empty string matches every currency.
     */
    private String mFilter;
    /**
     * Read from the launching intent and defaulting to true when the extra is absent. In choosing
     * mode a tap returns the currency ID, and the fab, the amounts and the rate buttons are
     * hidden.
     */
    private boolean mChoosingMode;
    /**
     * Retained fragment that owns the loaded sections. It is created on a fresh start and fetched
     * back from the saved state after recreation.
     */
    private DataHolder mDataHolder;

    @Override
    protected void onResume() {
        // Registered in onResume and removed in onPause, so broadcasts reload the list only while
        // the activity is in the foreground. The action string must match the one the sender uses.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
        super.onResume();
    }
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
    /**
     * Any broadcast with the update action reloads the list with the current filter.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    /**
     * One header row in the list, followed by its currencies. Active selects which header label is
     * shown.
     */
    private static class Section {
        Section(boolean active) {
            Active = active;
            Currencies = new ArrayList<Currency>();
        }
        boolean Active;
        ArrayList<Currency> Currencies;
    }

    /**
     * Gives both row types the two bind methods as no-ops, so the adapter can call either one on
     * any holder. Each subclass overrides only the one that fits its row.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView mNameText;
        BaseViewHolder(View v) {
            super(v);
            mNameText = v.findViewById(R.id.name);
        }
        public void bindCurrency(Currency currency) {}
        public void bindSection(Section section) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currencies);

        Intent intent = getIntent();
        mChoosingMode = intent.getBooleanExtra("com.sydeza.finance.noEditing", true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_1003);
        toolbar.inflateMenu(R.menu.activity_currencies);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(this);
        // In read-only mode the new-currency and update-rates actions are hidden.
        toolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());
        toolbar.getMenu().findItem(R.id.update_ex_rates).setVisible(!DataBase.IsReadOnly());

        mLoadingView = findViewById(android.R.id.progress);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new CurrenciesArrayAdapter());

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Text changes go through the submit handler, so the list refilters on every keystroke.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A change in letter case alone does not reload, because LoadDataTask uppercases
                // both sides before matching anyway.
                if (!mFilter.equalsIgnoreCase(query)) {
                    mFilter = query;
                    updateData();
                }
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return onQueryTextSubmit(newText);
            }
        });

        // Handle savedInstanceState
        if (savedInstanceState == null) {
            mFilter = "";
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            mDataHolder = new DataHolder();
            fragmentTransaction.add(mDataHolder, "DataHolder");
            fragmentTransaction.commit();
        } else {
            mFilter = savedInstanceState.getString("mFilter");
            mDataHolder = (DataHolder) getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
        }
        displayData();

        // Setup fab
        FloatingActionButton fab = findViewById(R.id.fab);
        // The fab is hidden in choosing mode. In read-only mode it is also disabled and gets no
        // click listener.
        fab.setVisibility(mChoosingMode ? View.GONE : View.VISIBLE);
        if (DataBase.IsReadOnly()) {
            fab.setEnabled(false);
            fab.hide();
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityCurrencies.this, ActivityEditCurrency.class);
                    startActivityForResult(intent, 0);
                }
            });
        }
    }

    /**
     * Saves only a reference to the fragment. Because DataHolder retains its instance, the same
     * object with its data comes back in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("mFilter", mFilter);
        getSupportFragmentManager().putFragment(savedInstanceState, "DataHolder", mDataHolder);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Drops the loaded list when the app goes to the background. The next displayData then
        // sees null and reloads.
        if (Application.TRIM_MEMORY_BACKGROUND == level) {
            mDataHolder.mData = null;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_new:
            Intent intent = new Intent(this, ActivityEditCurrency.class);
            startActivityForResult(intent, 0);
            return true;
        case R.id.update_ex_rates:
            // Updating rates requires an active store subscription or a stored expiration date
            // later than the current date; otherwise the premium screen opens.
            if (SydezaFinanceApplication.storeManager.isSubscriptionActive() || (DataBase.syncGetSubscriptionExpirationDate().getTime() > DataBase.CurrentDate().getTime()))
                mDataHolder.updateExRates();
            else {
                intent = new Intent(this, ActivityPremiumVersion.class);
                startActivityForResult(intent, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Request code for the rate calculator. Every other request from this screen uses 0, and its
     * result triggers a full reload in onActivityResult.
     */
    static final int CALCULATOR_DIALOG = 1;
    static final int BUY_PREMIUM_DIALOG = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The calculator returns an amount, defaulting to 1 when the extra is missing, which is
        // stored as the rate of the currency against the default currency. Only the rows are
        // redrawn because section membership does not change.
        if (requestCode == CALCULATOR_DIALOG) {
            if (resultCode == Activity.RESULT_OK) {
                long currencyID = data.getLongExtra("com.sydeza.finance.currencyID", 0);
                DataBase.SetExRate(currencyID, DataBase.GetDefaultCurrencyID(), data.getDoubleExtra("com.sydeza.finance.Amount", 1), false);
                ((CurrenciesArrayAdapter)mRecyclerView.getAdapter()).notifyDataSetChanged();
            }
        } else
            updateData();
    }

    /**
     * Headless fragment kept across configuration changes by setRetainInstance. It holds mData and
     * the running load task; mLinkedActivity is set in onAttach and cleared in onDetach, so task
     * callbacks reach only an attached activity.
     */
    public static class DataHolder extends Fragment {
        public ArrayList<Section> mData;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        private ActivityCurrencies mLinkedActivity;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mLinkedActivity = (ActivityCurrencies) context;
            // A load that finished while no activity was attached skipped displaying its result
            // and left mLoadDataTask set. Here the result is shown on the new activity and the
            // task is cleared.
            if (mLoadDataTask != null) {
                if (mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
                    if (!mLoadDataTask.isCancelled())
                        mLinkedActivity.displayData();
                    mLoadDataTask = null;
                }
            }
            // Reconnects a rate update that is still running to the new activity so its result
            // reaches onDataUpdated.
            if (DataBase.mUpdateExRatesTask != null)
                DataBase.mUpdateExRatesTask.linkListener(mLinkedActivity);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mLinkedActivity = null;
        }

        private void updateExRates() {
            // The update task is a static field in DataBase, so a second request is ignored while
            // one is already set.
            if (DataBase.mUpdateExRatesTask == null) {
                DataBase.mUpdateExRatesTask = new DataBase.UpdateExRatesTask(false, false);
                DataBase.mUpdateExRatesTask.linkListener(mLinkedActivity);
                new DataBase.DownloadExRatesThread().start();
            }
        }

        /**
         * Cancels the previous load so a stale, slower result cannot replace newer data. A
         * cancelled task stops its loop and never assigns mData.
         */
        public void updateData(String filter) {
            if (mLoadDataTask != null)
                mLoadDataTask.cancel(true);
            mLoadDataTask = new LoadDataTask();
            mLoadDataTask.execute(filter);
        }

        private LoadDataTask mLoadDataTask;

        class LoadDataTask extends AsyncTask<String, Void, Void> {
            @Override
            protected Void doInBackground(String ... filter) {
                // Matching is a case-insensitive substring test on name or code. For example, the
                // filter "eu " becomes "EU" and matches the name "Euro" or the code "EUR".
                String s;
                if (filter.length == 1)
                    s = filter[0].toUpperCase().trim();
                else
                    s = "";
                // Section 0 is always the enabled list and section 1 the disabled list; the enable
                // and disable menu actions rely on these indexes. The list is built aside and
                // becomes mData only when complete, so a recreated activity never shows it half
                // built.
                ArrayList<Section> data = new ArrayList<Section>();
                Section activeSection = new Section(true), inactiveSection = new Section(false);
                data.add(activeSection); data.add(inactiveSection);
                Currency[] currencies = DataBase.GetCurrencies(true);
                for (Currency currency : currencies) {
                    // Stops scanning once cancelled; the partial list is then discarded below.
                    if (isCancelled()) break;
                    if (s.isEmpty() || currency.Name.toUpperCase().contains(s) || currency.Code.toUpperCase().contains(s))
                        if (currency.Enabled) activeSection.Currencies.add(currency); else inactiveSection.Currencies.add(currency);
                }
                if (!isCancelled())
                    mData = data;
                return null;
            }
            @Override
            protected void onPostExecute(Void o) {
                // With no activity attached, mLoadDataTask is kept so onAttach can display the
                // result later.
                if (mLinkedActivity != null) {
                    mLoadDataTask = null;
                    if (!isCancelled())
                        mLinkedActivity.displayData();
                }
            }
        }

        /**
         * Deletes the currency on a background task and shows a snackbar whose action undoes the
         * change through DataBase.Undo and then reloads the list if an activity is attached.
         */
        public void DeleteEntry(long currencyID, final View snackBarView) {
            new DeleteEntryTask().execute(currencyID);
            Snackbar.make(snackBarView, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG).setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataBase.Undo();
                    if (mLinkedActivity != null)
                        mLinkedActivity.updateData();
                }
            }).show();
        }

        /**
         * Static, so the task holds no reference to the fragment or activity. After the database
         * change it starts the automatic sync upload.
         */
        static class DeleteEntryTask extends AsyncTask<Long, Void, Void> {
            @Override
            protected Void doInBackground(Long ... currencyID) {
                // The undo record is opened before the deletion so the snackbar's undo action can
                // restore it.
                DataBase.InitUndo(DataBase.UNDO_DELETE);
                DataBase.DeleteCurrency(currencyID[0]);
                return null;
            }
            @Override
            protected void onPostExecute(Void o) {
                SydezaFinanceApplication.UploadAutoSyncData();
            }
        }

        /**
         * Only saves the currency in the background; callers have already updated the on-screen
         * list themselves.
         */
        public void EditCurrency(Currency currency) {
            new EditCurrencyTask(currency).execute();
        }

        /**
         * Holds the currency object it was given and saves it after opening an edit undo record,
         * then starts the automatic sync upload.
         */
        static class EditCurrencyTask extends AsyncTask<Void, Void, Void> {
            Currency mCurrency;
            EditCurrencyTask(Currency currency) {
                mCurrency = currency;
            }
            @Override
            protected Void doInBackground(Void ... o) {
                DataBase.InitUndo(DataBase.UNDO_EDIT);
                DataBase.EditCurrency(mCurrency);
                return null;
            }
            @Override
            protected void onPostExecute(Void o) {
                SydezaFinanceApplication.UploadAutoSyncData();
            }
        }
    }

    /**
     * Shows the loading view before the background load; displayData fades it out when the result
     * arrives.
     */
    public void updateData() {
        mLoadingView.setVisibility(View.VISIBLE);
        mDataHolder.updateData(mFilter);
    }

    /**
     * If mData is null (first start or trimmed memory), a load starts, and its completion calls
     * this method again with data set. If the loading view is visible it fades out, and the
     * listener hides it once the animation ends.
     */
    public void displayData() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        if (mLoadingView.getVisibility() == View.VISIBLE)
            mLoadingView.startAnimation(anim);

        if (mDataHolder.mData != null) {
            CurrenciesArrayAdapter adapter = (CurrenciesArrayAdapter) mRecyclerView.getAdapter();
            adapter.setData(mDataHolder.mData);
        } else
            updateData();
    }

    /**
     * errorCode null means no rate was fetched (a failed download or fewer than two currencies), a
     * non-empty code lists the currencies left without a rate, and an empty string means success.
     */
    @Override
    public void onDataUpdated(String errorCode) {
        // Redraws rows so new rates appear; rate changes do not move currencies between sections,
        // so no reload is needed.
        CurrenciesArrayAdapter adapter = (CurrenciesArrayAdapter) mRecyclerView.getAdapter();
        adapter.notifyDataSetChanged();
        if (errorCode == null)
            Toast.makeText(this, getResources().getString(R.string.loc_27003), Toast.LENGTH_LONG).show();
        else if (!errorCode.isEmpty())
            Toast.makeText(this, getResources().getString(R.string.loc_27006) + errorCode, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, getResources().getString(R.string.loc_1228), Toast.LENGTH_SHORT).show();
    }

    /**
     * In choosing mode the ID is returned to the caller with RESULT_OK and the screen closes.
     * Otherwise the editor opens with request code 0, so the list reloads on return.
     */
    public void onCurrencySelected(long currencyID) {
        if (mChoosingMode) {
            Intent intent = new Intent();
            intent.putExtra("com.sydeza.finance.currencyID", currencyID);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(this, ActivityEditCurrency.class);
            intent.putExtra("com.sydeza.finance.currencyID", currencyID);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Header row whose label depends on whether the section is the enabled one.
     */
    private class SectionViewHolder extends BaseViewHolder {
        SectionViewHolder(View v) {
            super(v);
        }
        @Override
        public void bindSection(Section section) {
            mNameText.setText(getResources().getString(section.Active ? R.string.loc_17025 : R.string.loc_18024));
        }
    }

    /**
     * A reused row for one currency. mCurrency is replaced on each bind and is the currency that
     * the tap, rate button and context menu act on.
     */
    private class CurrencyViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        private View mActionsLayout, mSeparator;
        private ImageView mStatusIcon;
        private ImageButton mExrateButton;
        private TextView mAmountText, mCodeText;
        private Currency mCurrency;

        CurrencyViewHolder(View v) {
            super(v);
            mActionsLayout = v.findViewById(R.id.actions_layout);
            mStatusIcon    = v.findViewById(R.id.status_icon);
            mExrateButton  = v.findViewById(R.id.button_ex_rates);
            mCodeText      = v.findViewById(R.id.code);
            mAmountText    = v.findViewById(R.id.amount);
            mSeparator     = v.findViewById(R.id.separator);

            v.findViewById(R.id.clickable).setOnClickListener(this);
            v.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);

            // Read-only mode only disables the button, because bindCurrency sets its visibility on
            // every bind.
            mExrateButton.setEnabled(!DataBase.IsReadOnly()); // "enable" not "visible"

            mExrateButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(ActivityCurrencies.this, ActivityCalculator.class);
                    // Opens the calculator prefilled with the current rate against the default
                    // currency; the edited amount comes back under CALCULATOR_DIALOG.
                    double amount = DataBase.GetExRate(mCurrency.ID(), DataBase.GetDefaultCurrencyID());
                    intent.putExtra("com.sydeza.finance.Amount", amount);
                    intent.putExtra("com.sydeza.finance.currencyID", mCurrency.ID());
                    startActivityForResult(intent, CALCULATOR_DIALOG);
                }
            });
        }

        @Override
        public void bindCurrency(Currency currency) {
            mCurrency = currency;
            mNameText.setText(mCurrency.Name);

            // Actions show for an enabled currency when editing is allowed and not in choosing
            // mode, and always for the default currency. The separator shows only when the actions
            // are hidden. Example: a disabled, non-default currency in editing mode hides actions
            // and amount and shows the separator and the code.
            mActionsLayout.setVisibility((!DataBase.IsReadOnly() && !mChoosingMode && currency.Enabled) || (currency.ID() == DataBase.GetDefaultCurrencyID()) ? View.VISIBLE : View.GONE);
            mSeparator.setVisibility(mActionsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mStatusIcon.setVisibility(currency.ID() == DataBase.GetDefaultCurrencyID() ? View.VISIBLE : View.GONE);
            mExrateButton.setVisibility(!mChoosingMode && (currency.ID() != DataBase.GetDefaultCurrencyID()) ? View.VISIBLE : View.GONE);
            mAmountText.setVisibility(!mChoosingMode && currency.Enabled && (currency.ID() != DataBase.GetDefaultCurrencyID()) ? View.VISIBLE : View.GONE);

            // The text is set even when the amount view is hidden, since visibility is decided
            // separately above.
            mAmountText.setText(DataBase.FormatCurrency(DataBase.GetExRate(currency.ID(), DataBase.GetDefaultCurrencyID()), DataBase.GetDefaultCurrencyID(), true));
            mCodeText.setVisibility(currency.Enabled ? View.GONE : View.VISIBLE);
            mCodeText.setText(currency.Code);
        }

        /**
         * Used as the order argument of menu.add, so items appear in this order. Enable and
         * disable share slot 2 because only one of them is added.
         */
        private static final int CONTEXT_MENU_SET_DEFAULT    = 0;
        private static final int CONTEXT_MENU_SET_EXRATES    = 1;
        private static final int CONTEXT_MENU_ENABLE         = 2;
        private static final int CONTEXT_MENU_EDIT           = 3;
        private static final int CONTEXT_MENU_DELETE         = 4;

        @Override
        public void onClick(View v) {
            if (mCurrency != null)
                onCurrencySelected(mCurrency.ID());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // In read-only mode no items or header are added.
            if (!DataBase.IsReadOnly()) {
                menu.setHeaderTitle(mCurrency.Name);
                if (mCurrency.ID() != DataBase.GetDefaultCurrencyID())
                    menu.add(Menu.NONE, R.id.button_set_default, CONTEXT_MENU_SET_DEFAULT, R.string.loc_3005).setOnMenuItemClickListener(this);
                if (mCurrency.Enabled) {
                    menu.add(Menu.NONE, R.id.button_set_ex_rates, CONTEXT_MENU_SET_EXRATES, R.string.loc_3003).setOnMenuItemClickListener(this);
                    menu.add(Menu.NONE, R.id.button_disable,  CONTEXT_MENU_ENABLE, R.string.loc_3007).setOnMenuItemClickListener(this);
                } else
                    menu.add(Menu.NONE, R.id.button_enable,   CONTEXT_MENU_ENABLE, R.string.loc_3006).setOnMenuItemClickListener(this);
                menu.add(Menu.NONE, R.id.button_edit,     CONTEXT_MENU_EDIT,    R.string.loc_5).setOnMenuItemClickListener(this);
                // A currency flagged Default cannot be deleted; the delete handler checks this
                // again.
                if (!mCurrency.Default && !DataBase.IsReadOnly())
                    menu.add(Menu.NONE, R.id.button_delete,   CONTEXT_MENU_DELETE,  R.string.loc_6).setOnMenuItemClickListener(this);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.button_set_default: {
                    DataBase.SetDefaultCurrencyID(mCurrency.ID());
                    CurrenciesArrayAdapter adapter = (CurrenciesArrayAdapter) mRecyclerView.getAdapter();
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.button_edit: {
                    Intent intent = new Intent(ActivityCurrencies.this, ActivityEditCurrency.class);
                    intent.putExtra("com.sydeza.finance.currencyID", mCurrency.ID());
                    startActivityForResult(intent, 0);
                    break;
                }
                case R.id.button_set_ex_rates: {
                    Intent intent = new Intent(ActivityCurrencies.this, ActivitySetExRates.class);
                    intent.putExtra("com.sydeza.finance.currencyID", mCurrency.ID());
                    startActivityForResult(intent, 0);
                    break;
                }
                // Saves the change in the background and moves the same object from section 0 to
                // the top of section 1 in the adapter, avoiding a full reload. This relies on
                // section 0 being enabled, section 1 disabled, and remove finding the identical
                // instance.
                case R.id.button_disable: {
                    mCurrency.Enabled = false;
                    mDataHolder.EditCurrency(mCurrency);
                    CurrenciesArrayAdapter adapter = (CurrenciesArrayAdapter) mRecyclerView.getAdapter();
                    adapter.mValues.get(0).Currencies.remove(mCurrency);
                    adapter.mValues.get(1).Currencies.add(0, mCurrency);
                    adapter.notifyDataSetChanged();
                    break;
                }
                // Mirror of disable: moves the currency from section 1 to the top of section 0.
                case R.id.button_enable: {
                    mCurrency.Enabled = true;
                    mDataHolder.EditCurrency(mCurrency);
                    CurrenciesArrayAdapter adapter = (CurrenciesArrayAdapter) mRecyclerView.getAdapter();
                    adapter.mValues.get(1).Currencies.remove(mCurrency);
                    adapter.mValues.get(0).Currencies.add(0, mCurrency);
                    adapter.notifyDataSetChanged();
                    // With a subscription, a newly enabled currency gets a rate download limited
                    // to its own ID, which replaces the shared update task.
                    if (SydezaFinanceApplication.storeManager.isSubscriptionActive() || (DataBase.syncGetSubscriptionExpirationDate().getTime() > DataBase.CurrentDate().getTime())) {
                        DataBase.mUpdateExRatesTask = new DataBase.UpdateExRatesTask(true, true);
                        new DataBase.DownloadExRatesThread(mCurrency.ID()).start();
                    }
                    break;
                }
                case R.id.button_delete: {
                    // Rechecks the conditions used when building the menu before deleting and
                    // reloading.
                    if (!mCurrency.Default && !DataBase.IsReadOnly()) {
                        mDataHolder.DeleteEntry(mCurrency.ID(), mRecyclerView);
                        updateData();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Returns false for every item, so the click is not reported as consumed.
            return false;
        }
    }

    /**
     * Flattens the sections into one row list: each section gives one header row followed by its
     * currencies. View type 0 is a header and 1 is a currency.
     */
    private class CurrenciesArrayAdapter extends RecyclerView.Adapter<BaseViewHolder>  {

        public ArrayList<Section> mValues;

        CurrenciesArrayAdapter() {
            mValues = new ArrayList<Section>();
        }

        /**
         * Keeps the given list itself, which is DataHolder's mData, so the direct section edits in
         * the menu handler also change the retained data.
         */
        public void setData(ArrayList<Section> values) {
            mValues = values;
            this.notifyDataSetChanged();
        }

        /**
         * Walks the sections, taking one position for each header and then the section's size.
         * Example with sizes 3 and 2: position 4 leaves 3 after the header, which is not below 3,
         * so 0 is left and the second header is hit (type 0). Position 5 ends at index 0 of the
         * second section (type 1). Positions past the end fall back to 0.
         */
        @Override
        public int getItemViewType(int position) {
            int currentPos;
            for (Section section : mValues) {
                currentPos = (position--);
                if (currentPos <= 0)
                    return 0; // Section
                if (position < section.Currencies.size())
                    return 1; // Currency
                position -= section.Currencies.size();
            }
            return 0;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0)
                return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_basic_group, parent, false));
            return new CurrencyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_currency, parent, false));
        }

        /**
         * Uses the same walk as getItemViewType; the position left after the header decrement is
         * the index within the section.
         */
        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            int currentPos;
            for (int i = 0; i < mValues.size(); i++) {
                Section section = mValues.get(i);
                currentPos = (position--);
                if (currentPos <= 0) {
                    holder.bindSection(section);
                    return;
                } else if (position < section.Currencies.size()) {
                    holder.bindCurrency(section.Currencies.get(position));
                    return;
                } else
                    position -= section.Currencies.size();
            }
        }

        @Override
        public int getItemCount() {
            int result = 0;
            for (Section section : mValues) {
                result++;
                result += section.Currencies.size();
            }
            return result;
        }
    }
}
