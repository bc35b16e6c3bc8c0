/*
 * Lists the child categories of one root category, loads them in the background, filters them by
 * search text, sorts them by name, and shows budget progress bars for categories that have a
 * budget. The shared state is rootID, filter, currencyID and the loaded Node tree in data.
 * updateData starts LoadDataTask, which builds the tree for rootID. Its onPostExecute stores the
 * tree and calls displayData, which filters, sorts and passes filteredNodes to the list adapter.
 * The spinner, the details button, Back, local broadcasts, interval changes and returning from the
 * editor all change rootID or reload. Deletion runs in the background and can be undone from a
 * Snackbar.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Node;
import com.sydeza.finance.utils.DrawerActivity;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;

public class ActivityCategories extends DrawerActivity implements FragmentInterval.FragmentIntervalListener, Toolbar.OnMenuItemClickListener {
    /**
     * Reloads when the app-wide update broadcast arrives. It is registered only between onResume
     * and onPause, so broadcasts sent while the screen is paused are missed, and onResume does not
     * reload by itself.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    /**
     * A static class keeps no reference to the activity while the background work runs. InitUndo
     * is called before DeleteCategory so that DataBase.Undo from the Snackbar can revert the
     * deletion. The auto-sync upload then runs on the UI thread after the delete finishes.
     */
    static private class DeleteEntryTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long ... args) {
            DataBase.InitUndo(DataBase.UNDO_DELETE);
            DataBase.DeleteCategory(args[0]);
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            SydezaFinanceApplication.UploadAutoSyncData();
        }
    }

    private class CategoriesArrayAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        public ArrayList<Node> values = new ArrayList<>();

        /**
         * Keeps the given list itself, not a copy, so later changes to that list show up only
         * after another notify.
         */
        public void setData(ArrayList<Node> _values) {
            values = _values;
            notifyDataSetChanged();
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, parent, false);
            return new CategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.bindCategory(values.get(position));
        }

        @Override
        public int getItemCount() {
            return values.size();
        }
    }


    /**
     * Remembers the Node bound last, so the click and context-menu handlers act on the row as it
     * is currently bound.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        private Node node;
        private ImageView icon;
        private TextView iconText;
        private View iconBackground;
        private TextView name;
        private TextView comment;
        private TextView remainder;
        private TextView goal;
        private ImageButton buttonDetails;
        private ProgressBar progress;
        private ProgressBar maxValue;
        private ProgressBar overrun;
        private FrameLayout progressView;
        private LinearLayout budgetView;

        private CategoryViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.icon);
            iconText = (TextView) view.findViewById(R.id.icon_text);
            iconBackground = view.findViewById(R.id.icon_background);
            name = (TextView) view.findViewById(R.id.name);
            comment = (TextView) view.findViewById(R.id.comment);
            buttonDetails = (ImageButton) view.findViewById(R.id.button_details);
            goal = (TextView) view.findViewById(R.id.goal);
            remainder = (TextView) view.findViewById(R.id.remainder);
            overrun = (ProgressBar) view.findViewById(R.id.overrun);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            maxValue = (ProgressBar) view.findViewById(R.id.max_value);
            progressView = (FrameLayout) view.findViewById(R.id.progress_view);
            budgetView = (LinearLayout) view.findViewById(R.id.budget);

            buttonDetails.setOnClickListener(this);
            // A tap on the row body opens the editor and a long press opens the context menu,
            // while the details button drills into the category.
            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }


        private void bindCategory(Node node) {
            this.node = node;

            Utils.setCategoryImage(getAssets(), icon, iconText, iconBackground, node.category.ImageIndex, node.name, node.ID);

            name.setText(node.name);

            // The details button is the only way to drill into a category, so it is shown only
            // when the node has filtered children to list.
            buttonDetails.setVisibility(node.filteredNodes.isEmpty() ? View.INVISIBLE : View.VISIBLE);

            if((Math.abs(node.budget) > 0.0) && (data.maxAmount > 0)){
                progressView.setVisibility(View.VISIBLE);
                budgetView.setVisibility(View.VISIBLE);

                comment.setText(DataBase.FormatCurrency(Math.abs(node.amount), currencyID, true));
                comment.setTextColor(ContextCompat.getColor(ActivityCategories.this, (node.amount > 0) ? R.color.colorGreen : R.color.textColorSecondary));
                comment.setVisibility(View.VISIBLE);

                // The remainder is signed and turns red when negative. For example, amount 30 with
                // budget 50 gives -20 in red.
                remainder.setText(DataBase.FormatCurrency(node.amount - node.budget, currencyID, true));
                remainder.setTextColor(ContextCompat.getColor(ActivityCategories.this, ((node.amount - node.budget) < 0) ? R.color.colorRed : R.color.textColorSecondary));

                goal.setText(DataBase.FormatCurrency(Math.abs(node.budget), currencyID, true));

                // Scales the budget bar from 10% to 100% of the track relative to the largest
                // amount. For example, budget 50 with maxAmount 200 gives 0.1 + 0.9 × 0.25 =
                // 0.325, which is 32 on a track whose max is 100.
                double max  = 0.1 + 0.9 * Math.abs(node.budget)/data.maxAmount;
                maxValue.setProgress((int)(maxValue.getMax() * max));

                // The bars fill only when amount and budget have the same sign, since their
                // product is then positive. progress is capped at the budget bar. overrun may pass
                // it up to 1/max times that length, which is the full track. Continuing the
                // example with amount 80, the ratio 1.6 gives progress 32 and overrun (int)(32 ×
                // 1.6) = 51.
                if(node.amount*node.budget > 0) {
                    progress.setProgress((int) (maxValue.getProgress() * Math.min(1.0, node.amount / node.budget)));
                    overrun.setProgress((int)(maxValue.getProgress() * Math.min(1.0/max, node.amount / node.budget)));
                } else {
                    progress.setProgress(0);
                    overrun.setProgress(0);
                }
            }  else {
                progressView.setVisibility(View.GONE);
                budgetView.setVisibility(View.GONE);

                // Without a budget the row shows the category comment instead, and hides that line
                // when the comment is empty.
                comment.setText(node.comment);
                comment.setTextColor(ContextCompat.getColor(ActivityCategories.this, R.color.textColorSecondary));
                comment.setVisibility(!node.comment.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Any click other than the details button opens the editor with this category and the
            // current root. Its result only triggers a reload in onActivityResult. The details
            // button makes this node the new root instead.
            if(v.getId() != R.id.button_details) {
                Intent intent = new Intent(ActivityCategories.this, ActivityEditCategory.class);
                intent.putExtra("com.sydeza.finance.categoryID", node.ID);
                intent.putExtra("com.sydeza.finance.rootCategoryID", rootID);
                startActivityForResult(intent, 0);
            } else {
                rootID = node.ID;
                updateData();
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(node.name);
            menu.add(0, R.id.button_edit, 0, R.string.loc_5).setOnMenuItemClickListener(this);
            // Read-only categories get a disabled Delete item, and onMenuItemClick checks the same
            // condition again before deleting.
            menu.add(0, R.id.button_delete, 1, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isCategoryIDReadOnly(node.ID));
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.button_edit: {
                    Intent intent = new Intent(ActivityCategories.this, ActivityEditCategory.class);
                    intent.putExtra("com.sydeza.finance.categoryID", node.ID);
                    intent.putExtra("com.sydeza.finance.rootCategoryID", rootID);
                    startActivityForResult(intent, 0);
                }
                return true;

                case R.id.button_delete:
                    if(!DataBase.isCategoryIDReadOnly(node.ID)) {
                        // AsyncTask.execute runs tasks one at a time in submission order on
                        // current platform versions, so the LoadDataTask queued by updateData runs
                        // after this delete.
                        new DeleteEntryTask().execute(node.ID);

                        updateData();

                        Snackbar.make(recyclerView, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG)
                                .setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Undo runs on the UI thread and is followed by a reload,
                                        // so the restored category reappears.
                                        DataBase.Undo();
                                        updateData();
                                    }
                                })
                                .show();
                    }
                    return true;
            }

            return false;
        }
    }

    private View loadingView;
    private View emptyView;
    private RecyclerView recyclerView;
    private Spinner spinner;

    /**
     * The tree for rootID, built by LoadDataTask. It is null before the first load and after
     * onTrimMemory, and displayData starts a load whenever it is null.
     */
    private Node data;

    private FragmentInterval fragmentInterval;
    /**
     * Read once in onCreate and used both for loading and for formatting amounts.
     */
    private long currencyID;

    /**
     * The search text, stored upper-cased. It starts empty and is saved across recreation.
     */
    private String filter;
    /**
     * The category whose children are listed. It is changed by the spinner, the details button and
     * Back, and saved across recreation.
     */
    private long rootID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_categories);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.activity_categories);
        toolbar.setOnMenuItemClickListener(this);
        // A read-only database hides the New menu item, just as it hides the floating button
        // below.
        toolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());

        loadingView = findViewById(android.R.id.progress);
        emptyView = findViewById(android.R.id.empty);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new CategoriesArrayAdapter());

        spinner = (Spinner) findViewById(R.id.spinner);
        // The entries come from one of two arrays depending on Utils.isProVersion(), and the
        // listener below maps positions to roots.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(toolbar.getContext(),
                Utils.isProVersion() ? R.array.categories_pro : R.array.categories,
                R.layout.support_simple_spinner_dropdown_item);
        spinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // After a recreate the spinner reports its restored item once laid out; that first
            // call keeps the restored root, which may be a drilled-in category.
            boolean restored = savedInstanceState != null;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (restored) {
                    restored = false;
                    return;
                }

                // Each spinner position maps to a fixed root category ID. Any other position falls
                // back to CATEGORY_ROOT, the same default used at first launch and by Back.
                if(position == 1)
                    rootID = DataBase.PAYEE_ROOT;
                else if(position == 2)
                    rootID = DataBase.FAMILY_ROOT;
                else if(position == 3)
                    rootID = DataBase.PROJECT_ROOT;
                else if(position == 4)
                    rootID = DataBase.BUDGET_CATEGORY_ROOT;
                else if(position == 5)
                    rootID = DataBase.LOAN_CATEGORY_ROOT;
                else
                    rootID = DataBase.CATEGORY_ROOT;

                // Reloads from the database because a new root needs a new tree, not just a new
                // filter.
                updateData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Restore the state
        if (savedInstanceState == null) {
            // On first launch the filter is empty, the root is the default one, and a new interval
            // fragment is added. On recreation the fragment is looked up under the key that
            // onSaveInstanceState stores.
            filter = "";
            rootID = DataBase.CATEGORY_ROOT;

            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            fragmentInterval = new FragmentInterval();
            fragmentTransaction.add(R.id.interval_fragment, fragmentInterval);
            fragmentTransaction.commit();
        } else {
            filter = savedInstanceState.getString("filter");
            rootID = savedInstanceState.getLong("rootID");

            FragmentManager fm = getSupportFragmentManager();
            fragmentInterval = (FragmentInterval) fm.getFragment(savedInstanceState, "fragmentInterval");
        }

        currencyID = DataBase.GetDefaultCurrencyID();
        // data is still null in a new instance, so this call starts the first load through
        // updateData.
        displayData();


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if(DataBase.IsReadOnly()) {
            fab.setEnabled(false);
            fab.hide();
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addCategory();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // setupDrawer is provided by DrawerActivity.
        setupDrawer();

        // retrieve the SearchView and plug it into SearchManager
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke is treated as a submit, so the list filters live as the user
                // types.
                return onQueryTextSubmit(newText);
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The case-insensitive check matters because filter is stored upper-cased.
                // Re-typing the same text in another case does nothing, and a change only
                // re-filters the loaded tree without reading the database.
                if (!filter.equalsIgnoreCase(query)) {
                    filter = query.toUpperCase();
                    displayData();
                }
                return true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("filter", filter);
        outState.putLong("rootID", rootID);

        FragmentManager fm = getSupportFragmentManager();
        // Stores the fragment reference that onCreate reads back with getFragment.
        fm.putFragment(outState, "fragmentInterval", fragmentInterval);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Drops the tree to free memory, and the next displayData call reloads it.
        data = null;
    }

    @Override
    public void onIntervalChanged() {
        updateData();
    }

    /**
     * An inner class that reads rootID and currencyID when the background work runs, not when the
     * task is created. node.init() is called on the background thread before the tree reaches the
     * UI thread.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Node> {
        @Override
        protected Node doInBackground(Void... args) {

            Node node = DataBase.categoriesGetGrouped(rootID, currencyID, new long[0]);
            node.init();

            return node;
        }

        @Override
        protected void onPostExecute(final Node node) {
            // Runs on the UI thread, so the new tree replaces data and is displayed without racing
            // the adapter.
            data = node;
            displayData();
        }
    }

    @Override
    public void updateData() {
        // Calls the DrawerActivity version first, then shows the loading view, which displayData
        // later fades out.
        super.updateData();

        loadingView.setVisibility(View.VISIBLE);

        LoadDataTask loadDataTask = new LoadDataTask();
        loadDataTask.execute();
    }

    public void displayData() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The fade runs only if the loading view is visible, and the listener hides the view when
        // the fade ends.
        if(loadingView.getVisibility() == View.VISIBLE)
            loadingView.startAnimation(anim);


        if(data != null) {
            // Filters the flat list by the search text and then sorts it by name ignoring case.
            // The empty view is shown when nothing is left.
            data.filterFlat(filter);
            data.sortUsingComparator(new Comparator<Node>() {
                @Override
                public int compare(Node node1, Node node2) {
                    return node1.name.compareToIgnoreCase(node2.name);
                }
            });

            emptyView.setVisibility(data.filteredNodes.isEmpty() ? View.VISIBLE : View.GONE);

            CategoriesArrayAdapter adapter = (CategoriesArrayAdapter) recyclerView.getAdapter();
            adapter.setData(data.filteredNodes);
        } else {
            updateData();
        }
    }

    public void addCategory() {
        Intent intent = new Intent(ActivityCategories.this, ActivityEditCategory.class);
        intent.putExtra("com.sydeza.finance.rootCategoryID", rootID);
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            addCategory();
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads whatever the result code, because the editor may have added, changed or removed
        // categories.
        updateData();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise it moves rootID to the parent of the current
        // root. A root whose ID() is 0 ends the walk, and Back then leaves the screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            Category category = DataBase.GetCategory(rootID);
            if (category.ID() != 0L) {
                rootID = category.RootID;
                // The income and expense roots are not shown as roots. Going up from them lands on
                // the default CATEGORY_ROOT.
                if (rootID == DataBase.INCOME_ROOT || rootID == DataBase.EXPENSE_ROOT)
                    rootID = DataBase.CATEGORY_ROOT;

                updateData();
            } else {
                super.onBackPressed();
            }
        }
    }
}
