/*
 * Supplies suggestions for a description field from stored entries that the database returns on
 * the first filter and that are kept for the adapter's lifetime. The filter keeps only entries of
 * the chosen entry type and, when a category is set, entries that pass DataBase.HasParentCategory.
 * Names starting with the typed text come first, then names with a later word starting with it,
 * each group sorted by name. publishResults swaps in the new list, and getView draws each row with
 * its category icon and name.
 */
package com.sydeza.finance.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydeza.finance.R;
import com.sydeza.finance.database.AutoCompleteItem;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DescriptionAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    private List<AutoCompleteItem> mResults;

    /**
     * Entries with a different EntryType are skipped; stays 0 until SetEntryType is called.
     */
    private int EntryType = 0;
    /**
     * 0 means the filter applies no category restriction.
     */
    private long CategoryID;
    /**
     * Loaded on the first non-null constraint and never reloaded by this class, so later database
     * changes are not seen.
     */
    private AutoCompleteItem[] AutoCompleteCache;

    public DescriptionAutoCompleteAdapter(Context context) {
        mContext = context;
        mResults = new ArrayList<AutoCompleteItem>();
    }

    public void SetEntryType(int entryType) {
        EntryType = entryType;
    }

    public void SetCategoryID(long categoryID) {
        CategoryID = categoryID;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public AutoCompleteItem getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not database keys, so they change whenever the result list
        // changes.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;
        // The row views are inflated and looked up only once; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_autocomplete, parent, false);

            vh = new ViewHolder();

            vh.mIcon = convertView.findViewById(R.id.icon);
            vh.mIconText = convertView.findViewById(R.id.icon_text);
            vh.mIconBackground = convertView.findViewById(R.id.icon_background);

            vh.mNameText = convertView.findViewById(R.id.name);
            vh.mCommentText = convertView.findViewById(R.id.comment);

            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final AutoCompleteItem item = getItem(position);
        vh.mNameText.setText(item.Name);

        // The category is looked up in the database for every row that is drawn.
        Category category = DataBase.GetCategory(item.CategoryID);
        Utils.setCategoryImage(mContext.getAssets(), vh.mIcon, vh.mIconText, vh.mIconBackground,
                category.ImageIndex, category.Name, category.ID());

        vh.mCommentText.setText(category.Name);
        // A category with an empty name hides the comment line.
        vh.mCommentText.setVisibility(category.Name.isEmpty() ? View.GONE : View.VISIBLE);

        return convertView;
    }

    @Override
    public Filter getFilter() {

        // A new Filter is built on every call, but all of them share this adapter's cache and
        // result fields.
        Filter myFilter = new Filter() {
            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns empty results with count 0, which publishResults
                // treats as no match.
                if (constraint != null) {

                    if (AutoCompleteCache==null)
                        AutoCompleteCache = DataBase.GetAutoCompleteData();

                    // Uppercased and trimmed the same way as the names below, so matching ignores
                    // case and surrounding spaces.
                    String ConstrainValue =  constraint.toString().toUpperCase().trim();

                    List<AutoCompleteItem> LeftCoincidence    = new ArrayList<>();
                    List<AutoCompleteItem> RightCoincidence   = new ArrayList<>();

                    long PreviousCategoryID = 0;
                    String PreviousName = "";

                    for (AutoCompleteItem item : AutoCompleteCache) {

                        if (item.EntryType != EntryType) continue;

                        // When a category is set, an entry is kept only if
                        // DataBase.HasParentCategory(CategoryID, entry category) is true.
                        if (CategoryID != 0 && !DataBase.HasParentCategory(CategoryID, item.CategoryID))
                            continue;

                        // Uppercase names are cached in item for performance reason
                        if (item.UppercaseName == null)
                            item.UppercaseName = item.Name.toUpperCase().trim();

                        // Skips an entry that repeats the last matched one in both category and
                        // name; only back-to-back repeats are caught, so duplicates with another
                        // match between them stay.
                        if((PreviousCategoryID==item.CategoryID) && item.UppercaseName.equals(PreviousName))
                            continue;

                        // Tokens are cached in item for performance reason
                        if (item.Tokens == null)
                            item.Tokens = item.UppercaseName.split("\\W+");

                        // For the name "COFFEE SHOP", typing "co" gives a left match, typing "sh"
                        // a right match through the SHOP token, and "xyz" matches neither, so the
                        // entry is dropped.
                        if (item.UppercaseName.startsWith(ConstrainValue)) {
                            // The insert position has no effect because the list is sorted
                            // afterwards.
                            LeftCoincidence.add(0, item);
                            PreviousCategoryID = item.CategoryID;
                            PreviousName = item.UppercaseName;
                        } else {
                            for (String token : item.Tokens) {
                                if (token.startsWith(ConstrainValue)) {
                                    RightCoincidence.add(item);
                                    PreviousCategoryID = item.CategoryID;
                                    PreviousName = item.UppercaseName;
                                    break;
                                }
                            }
                        }
                    }

                    Comparator<AutoCompleteItem> comparator = new Comparator<AutoCompleteItem>() {
                        public int compare(AutoCompleteItem o1, AutoCompleteItem o2) {
                            // Compares the original names with case-sensitive String.compareTo, so
                            // uppercase letters sort before lowercase ones.
                            return o1.Name.compareTo(o2.Name);
                        }
                    };
                    Collections.sort(LeftCoincidence, comparator);
                    Collections.sort(RightCoincidence, comparator);

                    List<AutoCompleteItem> results = new ArrayList<>();
                    // Left matches always come before right matches, whatever their names.
                    results.addAll(LeftCoincidence);
                    results.addAll(RightCoincidence);

                    filterResults.values = results;
                    filterResults.count = results.size();
                }

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no results the previous list stays in mResults and the dropdown is told its
                // data is invalid.
                if (results != null && results.count > 0) {
                    mResults = (List<AutoCompleteItem>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        return myFilter;
    }

    private class ViewHolder
    {
        public ImageView mIcon;
        public TextView mIconText;
        public View mIconBackground;

        public TextView mNameText;
        public TextView mCommentText;
    }

}
