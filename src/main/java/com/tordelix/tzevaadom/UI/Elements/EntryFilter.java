package com.tordelix.tzevaadom.UI.Elements;

import android.widget.Filter;

import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.ArrayList;
import java.util.Collections;

///<summary>Used to filter through cites</summary>
public class EntryFilter extends android.widget.Filter {
    public final EntryAdapter adapter;

    public EntryFilter(EntryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Filter.FilterResults performFiltering(CharSequence constraint) {
        final FilterResults results = new FilterResults();

        // Case and every non-letter character are removed from both sides, so spaces, hyphens and
        // quote marks in names do not affect matching.
        String constraintString = constraint.toString().toLowerCase();
        //remove everything that isn't a letter
        constraintString = constraintString.replaceAll("\\P{L}+", "");


        //storage for filtered results
        ArrayList<SearchableMultiSelectPreference.SortableEntry> newValues = new ArrayList<SearchableMultiSelectPreference.SortableEntry>();


        for (SearchableMultiSelectPreference.SortableEntry value : adapter.allEntries) {
            String text = value.label.toLowerCase();
            //remove everything that isn't a letter
            text = text.replaceAll("\\P{L}+", "");

            //checks the main value to be inserted
            if (SSEService.SseUtils.isNullOrBlank(constraintString) || text.contains(constraintString)) {
                newValues.add(value);//is a matching query
            } else {
                //check for qualified values
                String subLabel = value.subLabel;
                if (subLabel != null) {
                    subLabel = subLabel.toLowerCase();
                    //remove everything that isn't a letter
                    subLabel = subLabel.replaceAll("\\P{L}+", "");

                    // A sub-label must match the query exactly after normalising, unlike the
                    // label, where part of the text is enough.
                    if (subLabel.equals(constraintString))
                        newValues.add(value);
                }
            }
        }
        results.values = newValues;
        results.count = newValues.size();

        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, Filter.FilterResults results) {

        //clear the current version of the entries
        adapter.sortedEntries.clear();
        //add the filtered string value
        adapter.sortedEntries.addAll((ArrayList<SearchableMultiSelectPreference.SortableEntry>) results.values);
        //sort the entries again
        Collections.sort(adapter.sortedEntries);
        //update the list
        adapter.notifyDataSetChanged();
    }
}
