/*
 * Shows one level of a category tree as a searchable list and returns the chosen category ID to
 * the caller as the activity result. The tree under rootID is loaded on a background task, then
 * displayData filters it by the search text, drops the hidden category, sorts it and hands the
 * list to the adapter. Tapping a row finishes with that ID. The details button opens a nested
 * picker on that row, and its result is passed straight back up. Context menu actions edit or
 * delete rows, and the floating button adds new ones; each change reloads the list.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Node;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;

public class ActivityCategoryPicker extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    /**
     * Request codes. Only a successful SELECT_CATEGORY_DIALOG result is forwarded as a selection;
     * every other result just triggers a reload.
     */
    final static int SELECT_CATEGORY_DIALOG = 1;
    final static int EDIT_CATEGORY_DIALOG = 2;

    /**
     * Parent whose children are listed. It is copied into every result and into edit and add
     * requests.
     */
    private long rootID;
    /**
     * Read from the launching intent and echoed back unchanged in the result.
     */
    private long fieldID;
    /**
     * Loaded tree. It stays null until the first LoadDataTask finishes, and displayData starts a
     * load while it is null.
     */
    private Node data;
    /**
     * Current search text, stored upper-cased. It is empty on a fresh start and restored from the
     * saved state after recreation.
     */
    private String filter;

    private View loadingView;
    private RecyclerView recyclerView;
    private View emptyView;

    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        private ImageView icon;
        private TextView iconText;
        private View iconBackground;
        private TextView name;
        private TextView comment;
        private ImageButton buttonDetails;
        /**
         * Row bound most recently. The click and menu handlers act on this node, so they follow
         * view recycling.
         */
        private Node node;

        private CategoryViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            iconText = (TextView) view.findViewById(R.id.icon_text);
            iconBackground = view.findViewById(R.id.icon_background);
            name = (TextView) view.findViewById(R.id.name);
            comment = (TextView) view.findViewById(R.id.comment);
            buttonDetails = (ImageButton) view.findViewById(R.id.button_details);
            buttonDetails.setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }

        private void bindCategory(Node node) {
            this.node = node;
            Utils.setCategoryImage(getAssets(), icon, iconText, iconBackground, node.category.ImageIndex, node.name, node.ID);
            name.setText(node.name);
            comment.setText(node.comment);
            // The details arrow appears only when the node has children left after filtering, so
            // leaf rows cannot open an empty nested picker.
            buttonDetails.setVisibility(node.filteredNodes.isEmpty() ? ImageButton.GONE: ImageButton.VISIBLE);
            comment.setVisibility(node.comment.isEmpty() ? TextView.GONE: TextView.VISIBLE);
        }

        /**
         * A tap on the details button drills into the node as a new root, and a tap anywhere else
         * on the row selects it. The nested picker's answer returns through onActivityResult.
         */
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.button_details) {
                Intent intent = new Intent(ActivityCategoryPicker.this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", node.ID);
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
            } else
                onCategorySelected(node.ID);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(node.name);
            menu.add(0, R.id.button_edit, 0, R.string.loc_5).setOnMenuItemClickListener(this);
            // Delete is shown for every row but is disabled for read-only category IDs.
            menu.add(0, R.id.button_delete, 1, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isCategoryIDReadOnly(node.ID));
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.button_edit: {
                    Intent intent = new Intent(ActivityCategoryPicker.this, ActivityEditCategory.class);
                    intent.putExtra("com.sydeza.finance.categoryID", node.ID);
                    intent.putExtra("com.sydeza.finance.rootCategoryID", rootID);
                    startActivityForResult(intent, EDIT_CATEGORY_DIALOG);
                    return true;
                }
                case R.id.button_delete: {
                    // Read-only IDs are checked again here, so the item is ignored even if the
                    // menu allowed the click.
                    if(!DataBase.isCategoryIDReadOnly(node.ID)) {
                        // The delete runs on a background task while the reload starts at once.
                        // The snackbar's undo reverts the last recorded change and reloads again.
                        new DeleteEntryTask().execute(node.ID);
                        updateData();
                        String message = getResources().getString(R.string.loc_62);
                        Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG)
                                .setAction(ActivityCategoryPicker.this.getResources().getString(R.string.loc_35), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DataBase.Undo();
                                        updateData();
                                    }
                                })
                                .show();
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Adapter over the filtered node list. setData keeps the list object it is given, not a copy,
     * and redraws every row.
     */
    private class CategoriesArrayAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        public ArrayList<Node> values = new ArrayList<>();

        public void setData(ArrayList<Node> values) {
            this.values = values;
            notifyDataSetChanged();
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, parent, false));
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_category_picker);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.activity_choose_category);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toolbar.setOnMenuItemClickListener(this);

        loadingView = findViewById(android.R.id.progress);
        emptyView = findViewById(android.R.id.empty);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty until the first load completes.
        recyclerView.setAdapter(new CategoriesArrayAdapter());

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The comparison ignores case, so typing "food" after "FOOD" does not reload. Only
                // a real change is stored, upper-cased, and triggers a reload.
                if(!filter.equalsIgnoreCase(query)) {
                    filter = query.toUpperCase();
                    updateData();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke is treated as a submit, so the list filters live.
                return onQueryTextSubmit(newText);
            }
        });

        rootID = getIntent().getLongExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT);
        // The income and expense roots cannot be picked from; fall back to the default root
        if(rootID == DataBase.EXPENSE_ROOT || rootID == DataBase.INCOME_ROOT) rootID = DataBase.CATEGORY_ROOT;

        // Defaults to 0 when the caller sends no field ID.
        fieldID = getIntent().getLongExtra("com.sydeza.finance.fieldID",0);

        if(savedInstanceState == null) {
            filter = "";
            Category category = DataBase.GetCategory(rootID);
            // A real category root titles the bar with its own name. Otherwise the built-in roots
            // map to fixed strings, and anything else gets the generic title.
            if (category.ID() != 0L)
                toolbar.setTitle(category.Name);
            else if(rootID == DataBase.FAMILY_ROOT)
                toolbar.setTitle(R.string.loc_7005);
            else if(rootID == DataBase.PAYEE_ROOT)
                toolbar.setTitle(R.string.loc_33004);
            else if(rootID == DataBase.PROJECT_ROOT)
                toolbar.setTitle(R.string.loc_57);
            else if(rootID == DataBase.TAG_ROOT)
                toolbar.setTitle(R.string.loc_408);
            else
                toolbar.setTitle(R.string.loc_1007);
        } else {
            // Only the filter and the title survive recreation; the tree is always loaded again.
            filter = savedInstanceState.getString("filter");
            // The title is restored as saved, so the database lookup is not repeated.
            toolbar.setTitle(savedInstanceState.getCharSequence("title"));
        }
        // data is still null here, so this call starts the first background load.
        displayData();

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // With the database read-only, the add button is disabled and hidden. The toolbar's new
        // action still reaches addCategory.
        if(DataBase.IsReadOnly()) {
            fab.setEnabled(false);
            fab.hide();
        } else
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addCategory();
                }
            });
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("filter", filter);
        // The title is read back from the toolbar, so the saved value matches what is shown.
        bundle.putCharSequence("title", ((Toolbar) findViewById(R.id.toolbar)).getTitle());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new:
                addCategory();
                return true;
            // The none action finishes with ID 0 instead of a real category.
            case R.id.action_none:
                onCategorySelected(0L);
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child picker's choice is passed straight up, but it carries this picker's rootID and
        // fieldID. An edit result or a cancel only refreshes the list.
        if (resultCode == RESULT_OK && requestCode == SELECT_CATEGORY_DIALOG) {
            onCategorySelected(data.getLongExtra("com.sydeza.finance.categoryID",0L));
        } else
            updateData();
    }

    /**
     * Shows the loading view and reloads the tree in the background. displayData runs again when
     * the load finishes.
     */
    public void updateData() {
        loadingView.setVisibility(View.VISIBLE);
        new LoadDataTask().execute(getIntent().getLongExtra("com.sydeza.finance.hiddenCategoryID", 0L));
    }

    public void displayData() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                loadingView.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // The loading view fades out only if it was showing, and it becomes GONE when the
        // animation ends.
        if(loadingView.getVisibility() == View.VISIBLE)
            loadingView.startAnimation(animation);

        if (data != null) {
            data.filterFlat(filter);
            // Removes at most one node: the category the caller asked to hide, such as the one
            // being edited.
            for(Node node : data.filteredNodes)
                if (node.ID == getIntent().getLongExtra("com.sydeza.finance.hiddenCategoryID", 0L)) {
                    data.filteredNodes.remove(node);
                    // Leaving the for-each loop right after the removal avoids a
                    // ConcurrentModificationException from continuing to iterate the changed list.
                    break;
                }
            // Case-insensitive name order, so "apple" sorts before "Banana".
            data.sortUsingComparator(new Comparator<Node>() {
                @Override
                public int compare(Node lhs, Node rhs) {
                    return lhs.name.compareToIgnoreCase(rhs.name);
                }
            });
            // The empty view shows when nothing survives the filter, for example when a search
            // matches no names.
            emptyView.setVisibility(data.filteredNodes.isEmpty() ? TextView.VISIBLE : TextView.GONE);
            ((CategoriesArrayAdapter)recyclerView.getAdapter()).setData(data.filteredNodes);
        } else
            updateData();
    }

    public void addCategory(){
        Intent intent = new Intent(this, ActivityEditCategory.class);
        intent.putExtra("com.sydeza.finance.rootCategoryID", rootID);
        startActivityForResult(intent, EDIT_CATEGORY_DIALOG);
    }

    /**
     * Returns the selection with the root and field IDs and closes this picker. A nested picker's
     * parent receives it in onActivityResult.
     */
    public void onCategorySelected(long ID){
        Intent intent = new Intent();
        intent.putExtra("com.sydeza.finance.rootCategoryID", rootID);
        intent.putExtra("com.sydeza.finance.categoryID",ID);
        intent.putExtra("com.sydeza.finance.fieldID",fieldID);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Static task that holds no reference to the activity. The undo state is set up before the
     * delete so that the snackbar's Undo can revert it.
     */
    private static class DeleteEntryTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            DataBase.InitUndo(DataBase.UNDO_DELETE);
            DataBase.DeleteCategory(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the delete, starting the sync upload of the changed
            // data.
            SydezaFinanceApplication.UploadAutoSyncData();
        }
    }

    class LoadDataTask extends AsyncTask<Long, Void, Node> {
        @Override
        protected Node doInBackground(Long... params) {
            // Builds the grouped tree under rootID and initialises it off the main thread. The
            // task parameters are not read.
            Node data = DataBase.categoriesGetGrouped(rootID, 0L, new long[0]);
            data.init();
            return data;
        }

        @Override
        protected void onPostExecute(Node result) {
            // Runs on the main thread, so assigning the field and refreshing the list cannot race
            // with the UI.
            data = result;
            displayData();
        }
    }
}
