/*
 * Keeps the full list in items and the visible list in shownItems, which getCount, getItem and
 * getView all read. Each filter pass rebuilds a new list from items, never from shownItems, so
 * widening the typed text brings back earlier matches. publishResults then swaps shownItems and
 * notifies the list view. Null items are shown until the first filter pass, which drops them.
 */
package com.github.solvavik.nexusdialog.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of texts that its filter narrows to the items containing the typed text, ignoring
 * case; an empty text shows every item again.
 */
public class SearchableAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<String> items;
    /**
     * Starts as the caller's own list and is replaced by a new list after each filter pass.
     */
    private List<String> shownItems;

    public SearchableAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
        this.shownItems = items;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public Object getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so the same text gets a different id once
        // filtered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(shownItems.get(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> filteredItems = new ArrayList<>();
                // A null constraint becomes an empty text, which every non-null item contains; for
                // example, "" matches all of ["Kinshasa", "Goma"].
                String text = constraint == null ? "" : constraint.toString().toLowerCase();
                for (String item : items) {
                    if (item != null && item.toLowerCase().contains(text)) {
                        filteredItems.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filteredItems;
                results.count = filteredItems.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after performFiltering has finished on a worker thread,
                // so the swap happens where getView reads.
                shownItems = (List<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
