/*
 * Supplies the rows of the searchable selection list. Each position reads a SortableEntry from
 * sortedEntries, the list that EntryFilter refills and re-sorts on each search, while allEntries
 * keeps every entry as the source for filtering. Checked state lives in the preference's
 * _checkedStates, indexed by position in entries, so getView and CheckedChangeListener both turn a
 * row's label back into that index through indexOf. Each bound row gets a new
 * CheckedChangeListener, and tapping anywhere on the row toggles its checkbox.
 */
package com.tordelix.tzevaadom.UI.Elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.List;

///<summary>Adapts the city data visibly(Also handles sorting)</summary>
public class EntryAdapter extends ArrayAdapter<SearchableMultiSelectPreference.SortableEntry> {
    public final SearchableMultiSelectPreference preference;

    public final List<SearchableMultiSelectPreference.SortableEntry> sortedEntries;
    public final CharSequence[] entries;
    public final List<SearchableMultiSelectPreference.SortableEntry> allEntries;

    ///<summary>Gets the index of the given label</summary>
    public int indexOf(String label) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(label)) return i;
        }
        return 0;
    }

    ///<summary>Returns the row view for an entry, bound to its checkbox listener</summary>
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SearchableMultiSelectPreference.ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.multiselect_checkable, null);

            viewHolder = new SearchableMultiSelectPreference.ViewHolder();
            viewHolder.label = convertView.findViewById(R.id.label);
            viewHolder.subLabel = convertView.findViewById(R.id.subLabel);
            viewHolder.checkBox = convertView.findViewById(R.id.checkbox);
            convertView.setTag(viewHolder);
        } else {
            // Recycled rows reuse the child views that the branch above cached in the tag.
            viewHolder = (SearchableMultiSelectPreference.ViewHolder) convertView.getTag();
        }

        SearchableMultiSelectPreference.SortableEntry sortableEntry = sortedEntries.get(position);
        final String label = sortableEntry.label;
        final String subLabel = sortableEntry.subLabel;
        viewHolder.label.setText(label);
        viewHolder.subLabel.setText(subLabel);

        //hide the sub-label if it isn't needed
        int visibility = (SSEService.SseUtils.isNullOrBlank(subLabel)
                    || subLabel.equals(getContext().getString(R.string.all)))
                ? View.GONE : View.VISIBLE;
        // Rows with no sub-label, or whose sub-label is the localized All text, show only the main
        // label.
        viewHolder.subLabel.setVisibility(visibility);


        // The old listener is removed before the state is set, otherwise binding a recycled row
        // would fire the previous row's CheckedChangeListener and change another entry's stored
        // state.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        final boolean checked = preference._checkedStates[indexOf(label)];
        viewHolder.checkBox.setChecked(checked);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the checkbox fires the listener set below, so taps on the row and taps
                // on the checkbox follow the same path.
                viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
            }
        });

        viewHolder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(this, parent, label, viewHolder, sortableEntry));

        return convertView;
    }


    public EntryAdapter(SearchableMultiSelectPreference preference, Context context, int resource,
                        List<SearchableMultiSelectPreference.SortableEntry> objects,
                        List<SearchableMultiSelectPreference.SortableEntry> sortedEntries,
                        CharSequence[] entries,
                        List<SearchableMultiSelectPreference.SortableEntry> allEntries) {
        super(context, resource, objects);
        this.preference = preference;
        this.sortedEntries = sortedEntries;
        this.entries = entries;
        this.allEntries = allEntries;
    }

    @Override
    ///<summary>Return the custom search constraint filter</summary>
    public Filter getFilter() {
        // A new EntryFilter is made on each call; it filters allEntries and writes its results
        // into sortedEntries.
        return new EntryFilter(this);
    }
}
