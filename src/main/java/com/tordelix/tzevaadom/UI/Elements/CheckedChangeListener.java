/*
 * Reacts to one city row's checkbox being toggled. It keeps the preference's _checkedStates array,
 * the row's SortableEntry and the visible checkbox in step, and keeps index 0, which the code
 * treats as "All", consistent with the rest. EntryAdapter.getView binds each instance to one row,
 * so label is used to find the entry's position in the unsorted entries array.
 */
package com.tordelix.tzevaadom.UI.Elements;

import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

///<summary>Listens for changes to checked changes of city items</summary>
public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final EntryAdapter adapter;
    public final ViewGroup parent;
    public final String label;
    public final SearchableMultiSelectPreference.ViewHolder viewHolder;
    public final SearchableMultiSelectPreference.SortableEntry sortableEntry;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //uncheck the "all" if it is currently selected
        if (adapter.preference._checkedStates[0]) {
            ((ListView) parent).setItemChecked(0, false);
            adapter.preference._checkedStates[0] = false;
        }

        // The label maps back to the entry's position in the preference's entries, not to its row
        // in the sorted, filtered list; if no entry matches, indexOf gives 0.
        int index = adapter.indexOf(label);


        //if "All" was toggled, apply it to every entry
        if (adapter.preference.allEntryValue != null
                && adapter.preference.getEntryValues()[index].equals(adapter.preference.allEntryValue)) {

            // Example: checking the All entry sets every state and every visible row to checked,
            // and unchecking it clears them all; the store below then records the same value for
            // index 0.
            SearchableMultiSelectPreference.setAllChecked(adapter.preference, adapter.preference.getDialog(), isChecked);
        }

        //store the state
        adapter.preference._checkedStates[index] = isChecked;
        viewHolder.checkBox.setChecked(isChecked);
        sortableEntry.checked = isChecked;

        //if every item is selected, then select All
        boolean allChecked = true;
        // Starts at 1 so the All entry itself is not counted; with states [false, true, true] this
        // finds every city checked and selects All again.
        for (int i = 1; i < adapter.preference._checkedStates.length; i++) {
            if (adapter.preference._checkedStates[i] == false) {
                allChecked = false;
                break;
            }
        }

        if (allChecked)
            SearchableMultiSelectPreference.setAllChecked(adapter.preference, adapter.preference.getDialog(), true);

        // Redrawing rebinds every visible row from _checkedStates, so rows changed by
        // setAllChecked show their new state.
        adapter.notifyDataSetChanged();//update visible listview
    }

    public CheckedChangeListener(EntryAdapter adapter, ViewGroup parent, String label, SearchableMultiSelectPreference.ViewHolder viewHolder, SearchableMultiSelectPreference.SortableEntry sortableEntry) {
        this.adapter = adapter;
        this.parent = parent;
        this.label = label;
        this.viewHolder = viewHolder;
        this.sortableEntry = sortableEntry;
    }
}
