/*
 * Lists one level of the category tree in a RecyclerView, with optional budget bars, and supports
 * selecting, drilling down, going back, adding, editing and deleting. LoadDataTask loads the tree
 * for currentRootID in the background and stores it in data. displayData then filters it by the
 * text filter, sorts it by name and hands filteredNodes to the adapter. updateData() forces a
 * fresh load, while displayData starts one by itself whenever data is null. A host that implements
 * FragmentCategoriesListener receives selections and drill-downs; without one, the fragment opens
 * the category editor or navigates by itself.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Node;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;

public class FragmentCategories extends Fragment {
    /**
     * The default currency is read once in onCreate and used to format every amount in the rows.
     */
    private long currencyID;
    /**
     * categoryType is passed to the editor as the root category ID. currentRootID is the category
     * whose children are shown, and it changes on in-place drill-down and on back.
     */
    private long categoryType, currentRootID, hiddenCategoryID;
    /**
     * The last loaded tree; null makes the next displayData start a load.
     */
    private Node data;
    /**
     * The text filter, already trimmed and upper-cased, kept in the saved state under "filter".
     */
    private String filter;
    private View loadingView;
    private View emptyView;
    private RecyclerView recyclerView;

    FragmentCategoriesListener listener;

    /**
     * onCategorySelected fires when a row is tapped, and onDrillDown fires when the row's details
     * button is tapped.
     */
    interface FragmentCategoriesListener {
        void onCategorySelected(long id);

        void onDrillDown(long id);
    }

    /**
     * The title is the root category's name, or null when GetCategory returns a category whose ID
     * is 0.
     */
    static FragmentCategories newInstance(long categoryType, long rootID, boolean noEditing, long hideCategoryID) {
        Category category = DataBase.GetCategory(rootID);
        String title = null;

        if (category.ID() != 0)
            title = category.Name;
        FragmentCategories fragment = new FragmentCategories();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putLong("categoryType", categoryType);
        args.putLong("currentRootID", rootID);
        args.putBoolean("NoEditing", noEditing);
        args.putLong("hiddenCategoryID", hideCategoryID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps data and currentRootID across rotation, so the list is not
        // reloaded; the filter is also written to the bundle.
        setRetainInstance(true);
        currencyID = DataBase.GetDefaultCurrencyID();
        // If an argument is missing, the type and root fall back to DataBase.CATEGORY_ROOT and the
        // hidden ID to 0.
        categoryType = getArguments().getLong("categoryType", DataBase.CATEGORY_ROOT);
        currentRootID = getArguments().getLong("currentRootID", DataBase.CATEGORY_ROOT);
        hiddenCategoryID = getArguments().getLong("hiddenCategoryID", 0);
        if (savedInstanceState != null) {
            filter = savedInstanceState.getString("filter", "");
        } else
            filter = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categories, container, false);
        loadingView = v.findViewById(android.R.id.progress);
        emptyView = v.findViewById(android.R.id.empty);
        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with an empty list and is filled by displayData.
        recyclerView.setAdapter(new CategoriesArrayAdapter());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On the first run data is null, so this call starts the background load.
        displayData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filter", filter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements the interface; otherwise it stays null
        // and the fallbacks in onClick and onCategorySelected apply.
        if (context instanceof FragmentCategoriesListener)
            listener = (FragmentCategoriesListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every editor result, whatever its resultCode, triggers a reload, because the editor may
        // have changed the categories.
        updateData();
    }

    /**
     * Normalises the filter before comparing, so "  food " becomes "FOOD". It redisplays only on a
     * real change, and reuses the loaded data without a reload.
     */
    public void updateData(String filter) {
        //noinspection ConstantConditions
        if (filter != null)
            filter = filter.trim().toUpperCase();
        else
            filter = "";
        if (this.filter == null || this.filter.compareTo(filter) != 0) {
            this.filter = filter;
            displayData();
        }
    }

    /**
     * Needs the view to exist, because it uses loadingView. The loaded tree comes back through
     * LoadDataTask.onPostExecute, which calls displayData.
     */
    public void updateData() {
        loadingView.setVisibility(View.VISIBLE);
        (new LoadDataTask()).execute();
    }

    public void displayData() {
        // The context is null when the fragment is detached, for example when a load finishes
        // after detach. data is still stored and is shown on the next call.
        if (getContext() == null)
            return;
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                loadingView.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        // The loading view fades out only if it is showing, and is set to GONE when the animation
        // ends.
        if (loadingView.getVisibility() == View.VISIBLE)
            loadingView.startAnimation(fadeOut);

        // filterBy runs before the sort, and the sort compares names ignoring case, so
        // filteredNodes reaches the adapter already ordered.
        if (data != null) {
            data.filterBy(filter, Node.CATEGORY);
            data.sortUsingComparator(new Comparator<Node>() {
                public int compare(Node n1, Node n2) {
                    return n1.name.compareToIgnoreCase(n2.name);
                }
            });
            emptyView.setVisibility(data.filteredNodes.isEmpty() ? View.VISIBLE : View.GONE);
            ((CategoriesArrayAdapter) recyclerView.getAdapter()).setData(data.filteredNodes);
        } else {
            // With no data, a load is started. Its onPostExecute stores the result and calls
            // displayData again, which then takes the branch above.
            updateData();
        }
    }

    class LoadDataTask extends AsyncTask<Void, Void, Node> {
        @Override
        protected Node doInBackground(Void... params) {
            // The currency ID is read again here rather than taken from currencyID, and init()
            // runs off the UI thread before the tree is handed back.
            Node res = DataBase.categoriesGetGrouped(currentRootID, DataBase.GetDefaultCurrencyID(), new long[0]);
            res.init();
            return res;
        }

        @Override
        protected void onPostExecute(Node res) {
            // Runs on the UI thread, so data and the views can be changed here.
            data = res;
            displayData();
        }
    }

    @SuppressWarnings("WeakerAccess")
    private class CategoriesArrayAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        public ArrayList<Node> values = new ArrayList<>();

        /**
         * Keeps the given list reference itself, not a copy, and redraws every row.
         */
        public void setData(ArrayList<Node> values) {
            this.values = values;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            holder.bindCategory(values.get(position));
        }

        @Override
        public int getItemCount() {
            return values.size();
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

        private ImageView icon;
        private TextView iconText;
        private View iconBackground;
        private TextView name;
        private TextView comment;
        private ImageButton buttonDetails;
        private Node node;
        private TextView goal;
        private TextView remainder;
        private ProgressBar overrun;
        private ProgressBar progress;
        private ProgressBar maxValue;
        private FrameLayout progressView;
        private LinearLayout budgetView;


        /**
         * Both the details button and the "clickable" area route to onClick, but only the
         * clickable area offers the context menu.
         */
        private CategoryViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            iconText = itemView.findViewById(R.id.icon_text);
            iconBackground = itemView.findViewById(R.id.icon_background);
            name = itemView.findViewById(R.id.name);
            comment = itemView.findViewById(R.id.comment);
            buttonDetails = itemView.findViewById(R.id.button_details);
            goal = itemView.findViewById(R.id.goal);
            remainder = itemView.findViewById(R.id.remainder);
            overrun = itemView.findViewById(R.id.overrun);
            progress = itemView.findViewById(R.id.progress);
            maxValue = itemView.findViewById(R.id.max_value);
            progressView = itemView.findViewById(R.id.progress_view);
            budgetView = itemView.findViewById(R.id.budget);
            buttonDetails.setOnClickListener(this);
            itemView.findViewById(R.id.clickable).setOnClickListener(this);
            itemView.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }

        private void bindCategory(Node node) {
            this.node = node;
            //noinspection ConstantConditions
            Utils.setCategoryImage(getContext().getAssets(), icon, iconText, iconBackground,
                    node.category.ImageIndex, node.category.Name, node.ID);
            name.setText(node.name);
            // INVISIBLE rather than GONE keeps the row layout steady when the node has no children
            // left after filtering.
            buttonDetails.setVisibility((node.filteredNodes.isEmpty()) ? View.INVISIBLE : View.VISIBLE);

            // The budget layout needs a nonzero budget and a positive data.maxAmount; the second
            // condition also keeps the division below safe.
            if (Math.abs(node.budget) > 0 && data.maxAmount > 0) {
                progressView.setVisibility(View.VISIBLE);
                budgetView.setVisibility(View.VISIBLE);

                comment.setText(DataBase.FormatCurrency(Math.abs(node.amount), currencyID));
                comment.setTextColor(ContextCompat.getColor(getContext(), (node.amount > 0) ? R.color.colorGreen : R.color.textColorSecondary));
                comment.setVisibility(View.VISIBLE);
                // The remainder is amount minus budget and turns red when negative: an amount of
                // 30 against a budget of 50 shows -20 in red.
                remainder.setText(DataBase.FormatCurrency(node.amount - node.budget, currencyID));
                remainder.setTextColor(ContextCompat.getColor(getContext(), ((node.amount - node.budget) < 0) ? R.color.colorRed : R.color.textColorSecondary));
                goal.setText(DataBase.FormatCurrency(Math.abs(node.budget), currencyID));

                // The bar length is scaled into the range 0.1 to 1.0 relative to data.maxAmount. A
                // budget of 50 with a maxAmount of 100 gives 0.9*0.5+0.1 = 0.55, so for a bar max
                // of 100 the budget bar reaches 55.
                double maxBudget = (0.9 * Math.abs(node.budget) / data.maxAmount) + 0.1;
                maxValue.setProgress((int) (maxValue.getMax() * maxBudget));
                // Bars are drawn only when the amount and the budget share a sign. Progress is
                // capped at the budget bar, and overrun at 1/maxBudget of it, which is the full
                // width. With amount 100, budget 50 and maxBudget 0.55, progress is 55 and overrun
                // is about 100.
                if (node.amount * node.budget > 0) {
                    progress.setProgress((int) (maxValue.getProgress() * Math.min(1, node.amount / node.budget)));
                    overrun.setProgress((int) (maxValue.getProgress() * Math.min(1 / maxBudget, node.amount / node.budget)));
                } else {
                    progress.setProgress(0);
                    overrun.setProgress(0);
                }
            } else {
                // Without a budget the row shows the node's comment instead, and hides it when the
                // comment is empty.
                progressView.setVisibility(View.GONE);
                budgetView.setVisibility(View.GONE);
                comment.setText(node.comment);
                comment.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
                comment.setVisibility(node.comment.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // A tap anywhere except the details button selects the row. The details button drills
            // down through the host, or, without a host, in place by switching currentRootID and
            // reloading.
            if (view.getId() != R.id.button_details)
                onCategorySelected(node.ID);
            else {
                if (listener != null)
                    listener.onDrillDown(node.ID);
                else {
                    currentRootID = node.ID;
                    updateData();
                }
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The node with ID 0 gets no menu. Delete is listed but disabled for read-only
            // categories.
            if (node.ID != 0) {
                MenuItem item;
                menu.setHeaderTitle(node.name);
                menu.add(0, R.id.button_edit, 0, R.string.loc_5).setOnMenuItemClickListener(this);
                item = menu.add(0, R.id.button_delete, 1, R.string.loc_6);
                item.setOnMenuItemClickListener(this);
                item.setEnabled(!DataBase.isCategoryIDReadOnly(node.ID));
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.button_edit: {
                    Intent intent = new Intent(getActivity(), ActivityEditCategory.class);
                    intent.putExtra("com.sydeza.finance.categoryID", node.ID);
                    intent.putExtra("com.sydeza.finance.rootCategoryID", categoryType);
                    // The result lands in onActivityResult, which reloads the list.
                    startActivityForResult(intent, 0);
                }
                return true;
                case R.id.button_delete: {
                    deleteEntry(node.ID, recyclerView);
                }
                return true;
            }
            return false;
        }

    }

    /**
     * The next displayData will load fresh data instead of reusing the cached tree.
     */
    public void clearData() {
        data = null;
    }

    public void addCategory() {
        Intent intent = new Intent(getActivity(), ActivityEditCategory.class);
        intent.putExtra("com.sydeza.finance.rootCategoryID", categoryType);
        startActivityForResult(intent, 0);
    }

    /**
     * Returns true after moving up one level. Returns false when the current root has ID 0,
     * leaving back handling to the caller. The income and expense roots both lead to CATEGORY_ROOT.
     */
    public boolean backPressed() {
        Category category = DataBase.GetCategory(currentRootID);
        if (category.ID() != 0) {
            if ((category.RootID == DataBase.INCOME_ROOT) || (category.RootID == DataBase.EXPENSE_ROOT)) {
                currentRootID = DataBase.CATEGORY_ROOT;
            } else {
                currentRootID = category.RootID;
            }
            updateData();
            return true;
        }
        return false;
    }

    private void onCategorySelected(long categoryID) {
        // Without a host listener, a selection opens the editor for that category.
        if (listener != null)
            listener.onCategorySelected(categoryID);
        else {
            Intent intent = new Intent(getActivity(), ActivityEditCategory.class);
            intent.putExtra("com.sydeza.finance.categoryID", categoryID);
            intent.putExtra("com.sydeza.finance.rootCategoryID", categoryType);
            startActivityForResult(intent, 0);
        }
    }

    private void deleteEntry(long id, View view) {
        // Read-only categories are ignored without any message. Otherwise the delete task starts,
        // a reload starts, and a snackbar offers undo through DataBase.Undo followed by another
        // reload.
        if (!DataBase.isCategoryIDReadOnly(id)) {
            (new DeleteEntryTask()).execute(id);
            updateData();
            Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG)
                    .setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DataBase.Undo();
                                    updateData();
                                }
                            }
                    );
            snackbar.show();
        }
    }

    private static class DeleteEntryTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... id) {
            // The undo record is started before the delete, so that DataBase.Undo from the
            // snackbar can reverse this deletion.
            DataBase.InitUndo(DataBase.UNDO_DELETE);

            DataBase.DeleteCategory(id[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the delete, to upload auto-sync data.
            SydezaFinanceApplication.UploadAutoSyncData();
        }
    }

}
