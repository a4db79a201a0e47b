/*
 * Provides a list preference whose dialog shows every entry as a checkbox row under a search box,
 * and saves several choices as one string. _checkedStates, indexed like the entries array, is the
 * shared selection state: onPrepareDialogBuilder seeds it from the stored value, the row listeners
 * change it, and onDialogClosed reads it. On a positive close the checked values go to
 * saveSelection. Its SaveSelectionTask uploads them through AlertsApi in the background and, only
 * when that succeeds, stores the joined value with setValue and restarts monitoring.
 */
package com.tordelix.tzevaadom.UI.Elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AttrIds;
import app.cities.CityData;
import app.cities.AlertPrefs;
import app.core.model.AlertArea;
import app.core.net.AlertsApi;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

///<summary>A multi select dialog that also has a search field.</summary>
public class SearchableMultiSelectPreference extends ListPreference {
    /**
     * Joins the chosen values when they are stored and splits the stored value when the dialog
     * opens; the constructor replaces it when a separator attribute is given.
     */
    public String _separator = "|";//the string used to separate multi select types
    //the value that should mark all entries as selected.
    public String allEntryValue = null;
    /**
     * One flag per entry, sized to the entries at construction or in setEntries; it stays null if
     * the preference has no entries at construction.
     */
    public boolean[] _checkedStates;//what items are selected

    ///<summary>Sets all entries as checked</summary>
    public static void setAllChecked(SearchableMultiSelectPreference multiSelectPreference, DialogInterface dialog, boolean checked){
        Objects.requireNonNull(multiSelectPreference);
        // With no dialog nothing changes, not even _checkedStates.
        if (dialog != null) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView listView = alertDialog.findViewById(R.id.searchListView);

            // The rows shown may be fewer than the entries while a search filter is active, so
            // every entry's state is set, not only the first rows' count.
            int rowCount = listView.getCount();
            for (int i = 0; i < rowCount; ++i)
                listView.setItemChecked(i, checked);
            for (int i = 0; i < multiSelectPreference._checkedStates.length; ++i)
                multiSelectPreference._checkedStates[i] = checked;
        }
    }

    @Override
    ///<summary>Creates the dialog that lets the user select cities</summary>
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        Context context = getContext();

        ArrayList<String> displayEntriesList = new ArrayList<String>();

        //region Convert City Names to the Preferred Language
        List<AlertArea> cities = CityData.getCities(context);
        // Builds one display name for each city that is not nationwide, in CityData order; these
        // become sub-labels only if their count matches the entry values.
        for(AlertArea city : cities) {
            if(city.nationwide)
            {
                //ignore nationwide
                continue;
            }

            String name;

            name = city.getRegion(context).getText(context);

            displayEntriesList.add(String.valueOf(name));
        }
        String[] displayEntries = displayEntriesList.toArray(new String[displayEntriesList.size()]);
        //endregion

        //all fields should be present
        if ((entries == null)
                || (entryValues == null)
                || entries.length != entryValues.length ) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
        }


        // Restores the saved selection. The stored value is split on the separator, which is
        // quoted because split takes a regular expression and "|" would otherwise match between
        // every character. Example: "A|B" gives [A, B].
        CharSequence[] preCheckedEntryValues = getEntryValues();
        String valueString = getValue();
        String[] checkedValues = (valueString == null || "".equals(valueString))
                ? null
                : valueString.split(Pattern.quote(_separator));
        boolean checkAll = false;
        // A null or empty stored value means no selection was saved yet, so every entry starts
        // checked.
        if (checkedValues == null) {
            //no values currently set, so select all
            checkedValues = new String[]{""};
            checkAll = true;
        }
        List<String> checkedValuesList = Arrays.asList(checkedValues);
        //need to also check for list with one "All" entry
        if(checkedValuesList.size() == 1){
            // A stored value holding only the localized All text also checks every entry.
            if(checkedValuesList.get(0).equals(this.getContext().getString(R.string.all)))
                checkAll = true;
        }

        // An entry is checked if its value is in the saved list or checkAll is set; this needs
        // _checkedStates to be at least as long as the entry values, which holds when it was sized
        // from the same entries checked above.
        for (int i = 0; i < preCheckedEntryValues.length; i++) {
            boolean presentInList = checkedValuesList.contains(preCheckedEntryValues[i]);
            if (!presentInList && !checkAll)
                _checkedStates[i] = false;
            else
                _checkedStates[i] = true;
        }

        //create the base list(never changes)
        final List<SortableEntry> entriesList = new ArrayList<SortableEntry>();
        //dynamically populate the content of sortedEntriesList
        final List<SortableEntry> sortedEntriesList = new ArrayList<SortableEntry>();

        // Sub-labels are used only when the city names line up one to one with the entry values;
        // the first entry never gets one.
        boolean usePresentedValues = entryValues.length == displayEntries.length;

        //Bind the entries Values to the display Values


        for(int i = 0; i < entries.length;i++)
        {
            CharSequence entry = entries[i];
            boolean first = i == 0;//whether or not it is the first entry
            boolean checked = _checkedStates[i];
            String subLabel = usePresentedValues && !first
                    ? displayEntries[i]//use presented value if it is an entry value
                    : null;//it's the title, we are not using this
            // Both lists hold the same SortableEntry objects, so a checked flag changed from a row
            // is seen through either list.
            SortableEntry sortableEntry = new SortableEntry(i, entry.toString(), subLabel, checked, first);
            entriesList.add(sortableEntry);
            sortedEntriesList.add(sortableEntry);
        }

        // Sorting puts the first entry on top, then the checked entries, then the rest by label.
        // The adapter below gets sortedEntriesList twice, as its own items and as the list
        // EntryFilter refills, so the row count follows the filtered list while entriesList stays
        // complete as the filter's source.
        Collections.sort(sortedEntriesList);

        //create the adapter
        final ArrayAdapter<SortableEntry> adapter = new EntryAdapter(this,
                getContext(),
                R.layout.multiselect_checkable,
                sortedEntriesList,
                sortedEntriesList,
                entries,
                entriesList);


        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.multiselect_search_box, null);
        final EditText searchEditText = view.findViewById(R.id.searchEditText);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //Collapse the keyboard when finished typing
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Returning false leaves the editor action unconsumed after the keyboard is
                // hidden.
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {


            @Override
            public void afterTextChanged(Editable s) {
                // Each edit runs the filter again on the whole text; Filter runs performFiltering
                // off the main thread and publishes on it, replacing the rows shown.
                adapter.getFilter().filter(searchEditText.getText());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });


        final ListView listView = view.findViewById(R.id.searchListView);

        listView.setAdapter(adapter);

        builder.setView(view);
    }

    public SearchableMultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the optional allEntryValue and separator attributes; the TypedArray is recycled
        // once both are read.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.multiSelectPreference);
        allEntryValue = a.getString(R.styleable.multiSelectPreference_allEntryValue);
        String sep = a.getString(R.styleable.multiSelectPreference_separator);
        if (sep != null)
            this._separator = sep;
        a.recycle();

        if (getEntries() != null) {
            // _checkedStates must match the entry count before the dialog is built, since
            // onPrepareDialogBuilder indexes it by entry position.
            _checkedStates = new boolean[getEntries().length];
        }
    }


    ///<summary>Save's the selected Items to Shared Preferences and the Server</summary>
    public final void saveSelection(ArrayList<String> selectedItems) {
        // Runs the upload in the background; the value is stored only after the task reports
        // success.
        new SaveSelectionTask(getContext(), selectedItems, getKey()).execute(new String[0]);
    }


    ///<summary>Set the state of whatever items the user selected</summary>
    public void openDialog(){
        // Opens the dialog directly, passing no saved state.
        super.showDialog(null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ArrayList<String> selectedItems = new ArrayList<String>();
        CharSequence[] entryValues = getEntryValues();
        // A negative close, or a preference with no entry values, saves nothing and leaves
        // _checkedStates as the listeners left them.
        if (positiveResult && entryValues != null) {


            // When the first value is the localized All text and it is checked, only that text is
            // saved instead of every city.
            if (entryValues.length > 1
                    && entryValues[0].equals(getContext().getString(R.string.all))
                    && _checkedStates[0]) {
                selectedItems.add(getContext().getString(R.string.all));
                saveSelection(selectedItems);
            }

            else {
                //set the selected items
                for (int i = 0; i < entryValues.length; i++) {
                    if (_checkedStates[i]) {
                        String val = (String) entryValues[i];

                        //skip "All" entry if it is present
                        if (allEntryValue != null && val.equals(this.allEntryValue))
                            continue;

                        // The allEntryValue entry is left out so only real selections are saved.
                        // Example: states [false, true, true] with values [All, A, B] save [A, B].
                        selectedItems.add(val);
                    }
                }
                //protect from having nothing as a value
                if(selectedItems.size() == 0)
                    selectedItems.add(getContext().getString(R.string.none));
                // An empty selection is stored as the localized None text; an empty value would
                // otherwise be read back by onPrepareDialogBuilder as "check all".
                saveSelection(selectedItems);
            }
        }
    }

    @Override
    ///<summary>Set the entries to display</summary>
    public void setEntries(CharSequence[] newEntries) {
        // super runs first, so a null array clears the entries but keeps the old _checkedStates.
        super.setEntries(newEntries);
        if (newEntries == null) {
            return;
        }
        // A new array starts every entry unchecked until the dialog seeds it from the stored
        // value.
        _checkedStates = new boolean[newEntries.length];
    }

    /**
     * Defines the order used by Collections.sort: the first entry is placed ahead of any other,
     * checked entries come next, and the rest follow in label order.
     */
    public final static class SortableEntry implements Comparable {
        public String label;
        public String subLabel;
        public boolean checked;
        public boolean first;

        @Override
        public String toString() {
            return label;
        }

        public int compareTo(Object other) {
            SortableEntry otherEntry = (SortableEntry) other;

            // Example: comparing Beta (checked) with Alpha (unchecked) returns -1, so Beta sorts
            // above Alpha; between two checked or two unchecked entries, String.compareTo decides
            // by case-sensitive character order.
            if (first)
                return -1;
            if (otherEntry.first)
                return 1;
            if (checked && !otherEntry.checked)
                return -1;
            if (!checked && otherEntry.checked)
                return 1;
            if (checked && otherEntry.checked)
                return label.compareTo(otherEntry.label);
            return label.compareTo(otherEntry.label);
        }

        public SortableEntry(int index, String label, String subLabel, boolean checked, boolean first) {
            this.label = label;
            this.subLabel = subLabel;
            this.checked = checked;
            this.first = first;
        }


    }

	///<summary>Caches views of city entries</summary>
    public static class ViewHolder {
        /**
         * Row views are looked up once per inflated row and kept in its tag.
         */
        public TextView label;
        public TextView subLabel;
        public CheckBox checkBox;
    }

    /**
     * Uploads one selection in the background: doInBackground picks which settings list the
     * preference key fills, and onPostExecute applies the result on the main thread.
     */
    public class SaveSelectionTask extends AsyncTask {
        public Context context;
        public ArrayList<String> selectedItems;
        public String preferenceKey;


        @Override
        public Boolean doInBackground(Object... objects) {
            //upload the values to the server

            boolean alertsOn = AlertPrefs.isEnabled(context);
            boolean locationEnabled = AlertPrefs.isLocationAlertsEnabled(context);
            boolean secondaryEnabled = AlertPrefs.isSecondaryEnabled(context);

            // Only the list that matches this preference's key is filled; the rest are passed to
            // the upload as null.
            ArrayList<String> secondarySelections = null;
            ArrayList<String> citiesSelections = null;
            ArrayList<String> areaSelections = null;
            ArrayList<String> threatSelections = null;
            String preference = preferenceKey;


            //----------------------------------REGION PREFERENCE SAVING--------------------------------------------
            if (preference.equals(context.getString(R.string.selectedCitiesPref))) {
                // A key matching none of the four preference names returns true without any
                // upload, so the value is still stored locally afterwards.
                citiesSelections = selectedItems;
            } else if (preference.equals(context.getString(R.string.selectedRegionsPref))) {
                areaSelections = selectedItems;
            } else if(preference.equals(context.getString(R.string.selectedSecondaryCitiesPref))){
                secondarySelections = selectedItems;
            } else if (preference.equals(context.getString(R.string.selectedThreatsPref))) {
                threatSelections = selectedItems;
            }
            else return true;//since we didn't change anything, we can return as if it was a success

            //upload the preferences to the server
            Boolean sc = AlertsApi.uploadAlertSettings(context,
                    alertsOn,
                    locationEnabled,
                    secondaryEnabled,
                    secondarySelections,
                    citiesSelections,
                    areaSelections,
                    threatSelections);
            // This result decides in onPostExecute whether the selection is kept or an error
            // dialog is shown.
            return sc;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if ((boolean) result) {
                //"save" the preferences in the ListPreference (this sets the text of the preference component
                String joined = selectedItems == null
                        ? ""
                        : TextUtils.join(SearchableMultiSelectPreference.this._separator, selectedItems);
                // Storing the joined text updates the preference's persisted value, which
                // onPrepareDialogBuilder splits again the next time it runs. Example: [A, B] with
                // separator "|" becomes "A|B".
                SearchableMultiSelectPreference.this.setValue(joined);

                //store in shared
                SharedPreferences sharedPreferences = SSEService.SseUtils.getPreferences(getContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Records when the selection last changed, in milliseconds.
                editor.putLong("RefreshSelectionValues", System.currentTimeMillis());
                editor.apply();

                // Monitoring restarts only after the new value is stored.
                Monitor.restartMonitoring(context);
            } else {
                //show error
                SSEService.SseUtils.showAlertDialog(context.getString(R.string.error),
                        context.getString(R.string.apiRequestFailed), context,
                        null);
            }
        }

        public SaveSelectionTask(Context context,
                                 ArrayList<String> selectedItems,
                                 String preferenceKey) {
            this.context = context;
            this.selectedItems = selectedItems;
            this.preferenceKey = preferenceKey;
        }
    }

}
