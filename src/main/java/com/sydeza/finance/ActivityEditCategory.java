/*
 * Edits one category kept in mCategory, together with the chosen parent in mParentID; both survive
 * recreation. onCreate derives mTopRootID, which is the root the parent picker is limited to. The
 * parent row opens that picker, onActivityResult updates mParentID, and displayParent redraws the
 * label and shows the income or expense choice only at the top of the main category tree. save
 * requires a name, turns a root parent into income or expense from that choice, and stores the
 * category with an undo step before closing with RESULT_OK.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;

/**
 * Adds a child of rootCategoryID, or edits categoryID: name, parent and comment. Top-level
 * categories of root 4 hang under income (2) or expense (3), chosen on the screen.
 */
public class ActivityEditCategory extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Request code of the parent picker.
     */
    private static final int SELECT_PARENT = 1;

    private Category mCategory;
    private long mParentID;
    private long mTopRootID;
    private EditText mNameText;
    private EditText mCommentText;
    private TextView mParentText;
    private RadioGroup mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DataBase.IsOpened())
            return;
        setContentView(R.layout.activity_edit_category);

        mNameText = findViewById(R.id.name);
        mCommentText = findViewById(R.id.comment);
        mParentText = findViewById(R.id.parent);
        mType = findViewById(R.id.type);

        if (savedInstanceState == null) {
            mCategory = DataBase.GetCategory(getIntent().getLongExtra("com.sydeza.finance.categoryID", 0));
            // A new category goes under the root or category the caller shows; an edited one
            // keeps its own parent.
            mParentID = mCategory.ID() == 0 ? getIntent().getLongExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT) : mCategory.RootID;
            mNameText.setText(mCategory.Name);
            mCommentText.setText(mCategory.Comment);
            // On a fresh start, a parent equal to INCOME_ROOT checks income and any other parent
            // checks expense. After recreation the radio group restores its own choice.
            mType.check(mParentID == DataBase.INCOME_ROOT ? R.id.income : R.id.expense);
        } else {
            mCategory = (Category) savedInstanceState.getSerializable("mCategory");
            mParentID = savedInstanceState.getLong("mParentID");
        }
        // A parent above 11 is a category, whose top root categoriesGetRoot finds; a parent of 11
        // or below is taken as the root itself.
        mTopRootID = mParentID > 11 ? DataBase.categoriesGetRoot(mParentID) : mParentID;
        if (mTopRootID == DataBase.INCOME_ROOT || mTopRootID == DataBase.EXPENSE_ROOT)
            mTopRootID = DataBase.CATEGORY_ROOT;

        // A new category is never read-only. A read-only one gets disabled fields, a hidden save
        // item and an unclickable parent row.
        boolean readOnly = mCategory.ID() != 0 && DataBase.isCategoryIDReadOnly(mCategory.ID());
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(mCategory.ID() == 0 ? R.string.loc_37 : R.string.loc_38);
        toolbar.inflateMenu(R.menu.activity_edit_category);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.getMenu().findItem(R.id.action_save).setVisible(!readOnly);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mNameText.setEnabled(!readOnly);
        mCommentText.setEnabled(!readOnly);
        if (!readOnly)
            mParentText.setOnClickListener(this);
        displayParent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mCategory", mCategory);
        outState.putLong("mParentID", mParentID);
    }

    private void displayParent() {
        // Any parent of 11 or below shows the loc_2030 text instead of a category name.
        boolean topLevel = mParentID <= 11;
        mParentText.setText(topLevel ? getString(R.string.loc_2030) : DataBase.GetCategoryName(mParentID));
        // Only the top level of income and expense categories needs the kind; below it the
        // parent decides.
        mType.setVisibility(topLevel && mTopRootID == DataBase.CATEGORY_ROOT ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, ActivityCategoryPicker.class);
        intent.putExtra("com.sydeza.finance.rootCategoryID", mTopRootID);
        // Passes the category's own ID as hiddenCategoryID; for a new category this is 0.
        intent.putExtra("com.sydeza.finance.hiddenCategoryID", mCategory.ID());
        startActivityForResult(intent, SELECT_PARENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PARENT && resultCode == RESULT_OK) {
            // "None" (ID 0) puts the category on the top level of its root.
            long id = data.getLongExtra("com.sydeza.finance.categoryID", 0);
            // Picking the category itself is ignored: editing ID 57 and picking 57 leaves
            // mParentID unchanged. An answer of 0 always resets the parent to mTopRootID, even for
            // a new category whose ID is also 0.
            if (id != mCategory.ID() || id == 0)
                mParentID = id == 0 ? mTopRootID : id;
            displayParent();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        return false;
    }

    private void save() {
        String name = mNameText.getText().toString().trim();
        // The name is the only required field.
        if (name.isEmpty()) {
            mNameText.setError(getString(R.string.loc_90614));
            return;
        }
        mCategory.Name = name;
        mCategory.Comment = mCommentText.getText().toString().trim();
        mCategory.RootID = mParentID;
        // Income and expense are decided here. With parent EXPENSE_ROOT and income checked,
        // INCOME_ROOT is stored, and CATEGORY_ROOT is replaced the same way. Any other parent,
        // including the other roots of 11 or below, is stored as it is.
        if (mParentID == DataBase.INCOME_ROOT || mParentID == DataBase.EXPENSE_ROOT || mParentID == DataBase.CATEGORY_ROOT)
            mCategory.RootID = mType.getCheckedRadioButtonId() == R.id.income ? DataBase.INCOME_ROOT : DataBase.EXPENSE_ROOT;

        // An ID of 0 adds the category; otherwise the stored one is edited, each after InitUndo
        // with the matching kind.
        if (mCategory.ID() == 0) {
            DataBase.InitUndo(DataBase.UNDO_ADD);
            DataBase.AddCategory(mCategory);
        } else {
            DataBase.InitUndo(DataBase.UNDO_EDIT);
            DataBase.EditCategory(mCategory);
        }
        SydezaFinanceApplication.UploadAutoSyncData();
        setResult(RESULT_OK);
        finish();
    }
}
