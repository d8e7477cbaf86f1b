/*
 * A base RecyclerView adapter that filters its items with android.widget.Filter. performFiltering
 * runs on the filter's worker thread and keeps each item whose lower-cased toString contains the
 * lower-cased query. publishResults then swaps that list into list on the main thread and
 * refreshes the whole adapter. originalList stays the unfiltered source, and a null or empty query
 * restores it.
 */
package com.tallevex.carmen.utils;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter whose items can be filtered by their lower-cased string form.
 *
 * @param <E>
 */

public abstract class FilterableRecyclerViewAdapter<E> extends RecyclerView.Adapter implements Filterable {


    protected List<E> list;
    protected List<E> originalList;

    private static final String TAG = FilterableRecyclerViewAdapter.class.getSimpleName();


    public FilterableRecyclerViewAdapter(Context context, List<E> originalList) {
        Log.d(TAG,"FilterableRecyclerViewAdapter create");
        // Both fields start as the same list object, so changes to the passed list show in both
        // until a filter replaces list.
        this.list = originalList;
        this.originalList = originalList;

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Log.d(TAG,"publishResults");
                // The unchecked cast holds because performFiltering only ever stores a List<E> in
                // values.
                list = (List<E>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.d(TAG,"performFiltering");
                List<E> filteredResults = null;
                // An empty query hands back originalList itself, not a copy.
                if (constraint == null || constraint.length() == 0) {
                    filteredResults = originalList;
                } else {
                    filteredResults = getFilteredResults(constraint.toString().toLowerCase());
                }

                FilterResults results = new FilterResults();
                results.values = filteredResults;

                return results;
            }
        };
    }

    /**
     * Receives the already lower-cased query; subclasses can override it to match on something
     * other than toString.
     */
    protected List<E> getFilteredResults(String constraint) {

        Log.d(TAG,"getFilteredResults");

        List<E> results = new ArrayList<>();

        for ( E itemToCompare : originalList) {

            // Example: the query "Ab" becomes "ab", which matches "CrAB" because its lower-cased
            // form "crab" contains it. The original order and any duplicates are kept.
            if (itemToCompare.toString().toLowerCase().contains(constraint)) {
                results.add(itemToCompare);
            }
        }
        return results;
    }



}
