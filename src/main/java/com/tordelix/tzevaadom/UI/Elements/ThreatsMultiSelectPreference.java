/*
 * Shows the threat types as a checkbox list in a preference dialog and keeps the choice in step
 * with the server and local storage. Opening the dialog reads the stored selection through
 * AlertPrefs into the shared selected array, which every list row reads and changes. Closing with
 * a positive result turns that array into a list of values and hands it to SavePreferencesTask.
 * The task uploads the list in the background and stores it locally, joined with the separator,
 * only after the upload succeeds. A blank or "-1" stored value stands for every threat, so a full
 * selection is saved as an empty list.
 */
package com.tordelix.tzevaadom.UI.Elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.net.AlertsApi;
import app.core.AttrIds;
import app.cities.AlertPrefs;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ThreatsMultiSelectPreference extends ListPreference {
    /**
     * Used both to split and to join the stored value; the styled separator attribute replaces it
     * when present.
     */
    public String separator = "|";
    public CharSequence[] entries;
    public CharSequence[] entryValues;
    /**
     * One flag per entry, matched by position to entries and entryValues; it is only allocated
     * when entries is non-null, and onPrepareDialogBuilder refills it each time the dialog opens.
     */
    public boolean[] selected;

    public ThreatsMultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.threatsMultiSelectPreference);
        entries = a.getTextArray(R.styleable.threatsMultiSelectPreference_android_entries);
        entryValues = a.getTextArray(R.styleable.threatsMultiSelectPreference_android_entryValues);
        String separator = a.getString(R.styleable.threatsMultiSelectPreference_separator);
        if(separator != null)
            this.separator = separator;
        a.recycle();
        if(entries != null) {
            selected = new boolean[entries.length];
        }
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The rows index entries, entryValues and selected by the same position, so mismatched
        // lengths are rejected before any row is built.
        if (entries == null || entryValues == null || entries.length != entryValues.length ) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }
        boolean all = false;
        // The selection is read from AlertPrefs rather than from this preference's own persisted
        // value.
        String[] selectedValues = splitValues(AlertPrefs.getSelectedThreats(getContext()));
        // No stored selection means all threats, so every box starts checked; the placeholder
        // array only keeps the list lookup below working.
        if (selectedValues == null) {
            all = true;
            selectedValues = new String[]{""};
        }
        List<String> selectedValuesList = Arrays.asList(selectedValues);
        for (int i = 0; i < entryValues.length; i++) {
            if(selectedValuesList.contains(entryValues[i].toString()) || all)
                selected[i] = true;
            else
                selected[i] = false;
        }

        List<ThreatItem> items = new ArrayList<>();
        for (int i = 0; i < entries.length; i++) {
            items.add(new ThreatItem(i, entries[i].toString(), entryValues[i].toString(), this.selected[i]));
        }

        // Each row's checkbox mirrors selected[item.index]; the checked state lives in that shared
        // array, not in the recycled views.
        ArrayAdapter<ThreatItem> arrayAdapter = new ArrayAdapter<ThreatItem>(getContext(),R.layout.multiselect_checkable, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Rows are recycled: a new view caches its child views in a ViewHolder tag so
                // later calls skip the lookups.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.multiselect_checkable, null);
                    holder = new ViewHolder();
                    holder.label = convertView.findViewById(R.id.label);
                    holder.subLabel = convertView.findViewById(R.id.subLabel);
                    holder.checkbox = convertView.findViewById(R.id.checkbox);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                ThreatItem item = items.get(position);
                String label = item.label;
                int index = item.index;

                holder.label.setText(label);
                // Only the first row gets the explanatory sub-label; the others hide it so a
                // recycled view does not keep showing it.
                if(position == 0) {
                    holder.subLabel.setText(getContext().getString(R.string.threat0_sub));
                    holder.subLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.subLabel.setVisibility(View.GONE);
                }

                // The old listener is removed before setting the state, otherwise a recycled
                // view's listener would fire and write this row's state into the index of the row
                // it showed before.
                holder.checkbox.setOnCheckedChangeListener(null);
                holder.checkbox.setChecked(ThreatsMultiSelectPreference.this.selected[index]);

                ViewHolder boundHolder = holder;
                // Tapping anywhere on the row toggles the checkbox, which runs the change listener
                // below.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boundHolder.checkbox.setChecked(!boundHolder.checkbox.isChecked());
                    }
                });

                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Counts checked entries across the whole array, not just the visible
                        // rows.
                        int selectedItemsCount = 0;
                        for(int i = 0; i < ThreatsMultiSelectPreference.this.selected.length; i++) {
                            if (ThreatsMultiSelectPreference.this.selected[i])
                                selectedItemsCount++;
                        }

                        // The last checked item cannot be unchecked
                        if (selectedItemsCount > 1 || !ThreatsMultiSelectPreference.this.selected[index] ) {
                            // Accepted change: the shared array, the item and the view are updated
                            // together.
                            ThreatsMultiSelectPreference.this.selected[index] = isChecked;
                            boundHolder.checkbox.setChecked(isChecked);
                            item.checked = isChecked;
                            notifyDataSetChanged();
                        } else{
                            // Rejected uncheck: with 1 of 5 checked, unchecking that one leaves
                            // selected unchanged and forces the box back on; this re-check runs
                            // the listener once more, which ends here again without a further
                            // change.
                            boundHolder.checkbox.setChecked(true);
                        }
                    }
                });

                return convertView;
            }
        };
        // The search box layout serves only as a container: its text field is hidden and just the
        // list is shown.
        LinearLayout searchView = (LinearLayout) ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multiselect_search_box, null);
        EditText searchEditText = searchView.findViewById(R.id.searchEditText);
        searchEditText.setVisibility(View.GONE);
        ListView searchListView = searchView.findViewById(R.id.searchListView);
        searchListView.setAdapter(arrayAdapter);
        builder.setView(searchView);
    }

    @Override
    public CharSequence getSummary() {
        // For example, a stored "a|x" with entryValues [a, b] gives the label of a, while "x"
        // becomes null and is removed before joining.
        String selected = AlertPrefs.getSelectedThreats(getContext());
        String[] selectedValues = splitValues(selected);
        String temp = "";
        if(selectedValues != null) {
            for(int i = 0; i < selectedValues.length; i++) {
                String s = selectedValues[i];
                String entry = null;
                // A stored value missing from entryValues is left out of the summary.
                int index = entries != null && entryValues != null ? Arrays.asList(entryValues).indexOf(s) : -1;
                if (index >= 0)
                    entry = entries[index].toString();
                selectedValues[i] = entry;
            }
            ArrayList<String> names = new ArrayList<>(Arrays.asList(selectedValues));
            names.removeAll(Collections.singleton(null));
            temp = join(names, ", ");
        }

        // An empty result, from no stored selection or from only unknown values, shows the
        // all-threats text.
        if(temp.equals(""))
            temp = getContext().getString(R.string.allThreats);

        return temp;
    }

    /**
     * Joins the String.valueOf form of each item with the separator; null or empty input gives "".
     * For [a, b] and ", " it returns "a, b".
     */
    public static String join(Iterable<? extends Object> pColl, String separator)
    {
        if (pColl != null) {
            Iterator<? extends Object> oIter = pColl.iterator();
            if (oIter.hasNext()) {
                StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));
                while (oIter.hasNext()) {
                    oBuilder.append(separator).append(oIter.next());
                }
                return oBuilder.toString();
            }
        }
        return "";
    }

    /**
     * Returns null for an empty value or "-1", which callers read as all threats. Otherwise it
     * splits on the literal separator, since Pattern.quote keeps "|" from acting as regex
     * alternation; "a|b" gives [a, b].
     */
    public String[] splitValues(CharSequence v) {
        String[] retval = null;
        if(!TextUtils.isEmpty(v) && !"-1".contentEquals(v)) {
            retval = ((String) v).split(Pattern.quote(separator));
        }
        return retval;
    }

    /**
     * Uploads in the background, then stores the value or shows an error on the main thread in
     * onPostExecute.
     */
    public class SavePreferencesTask extends AsyncTask<String, Void, Boolean> {
        public Context context;
        public ArrayList<String> items;
        public String key;

        public SavePreferencesTask(Context context, ArrayList<String> items, String key) {
            this.context = context;
            this.items = items;
            this.key = key;
        }

        @Override
        public Boolean doInBackground(String ...args) {
            // The current on/off flags are sent unchanged alongside the edited list.
            boolean alertsEnabled = AlertPrefs.isEnabled(this.context);
            boolean locationAlertsEnabled = AlertPrefs.isLocationAlertsEnabled(this.context);
            boolean secondaryEnabled = AlertPrefs.isSecondaryEnabled(this.context);
            ArrayList<String> cities = null;
            ArrayList<String> secCities = null;
            ArrayList<String> regions = null;
            ArrayList<String> threats = null;

            // Only the list matching the key is sent and the others stay null. An unknown key
            // skips the upload and reports success, so the value is still stored locally.
            if(key.equals(context.getString(R.string.selectedCitiesPref)))
                cities = items;
            else if(key.equals(context.getString(R.string.selectedRegionsPref)))
                regions = items;
            else if(key.equals(context.getString(R.string.selectedSecondaryCitiesPref)))
                secCities = items;
            else if(key.equals(context.getString(R.string.selectedThreatsPref)))
                threats = items;
            else
                return true;

            return AlertsApi.uploadAlertSettings(
                    this.context,
                    alertsEnabled,
                    locationAlertsEnabled,
                    secondaryEnabled,
                    secCities,
                    cities,
                    regions,
                    threats
            );
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Local storage changes only after the server accepted the list.
            if (result) {
                SSEService.SseUtils.getPreferences(this.context)
                    .edit()
                    .putString(key, join(items, separator))
                    .apply();

                // Writes the current time under RefreshSelectionValues, so that entry changes on
                // every successful save even when the selection is the same; getContext() here is
                // the enclosing preference's.
                SharedPreferences.Editor editor = SSEService.SseUtils.getPreferences(getContext()).edit();
                editor.putLong("RefreshSelectionValues", System.currentTimeMillis());
                editor.apply();
            } else {
                SSEService.SseUtils.showAlertDialog(
                    this.context.getString(R.string.error),
                    this.context.getString(R.string.apiRequestFailed),
                    this.context,
                    null
                );
            }
        }
    }

    /**
     * Saves under this preference's own key, so the key decides which list the task uploads.
     */
    public final void saveSelection(ArrayList<String> items) {
        new SavePreferencesTask(getContext(), items, getKey()).execute();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ArrayList<String> results = new ArrayList<>();
        // A cancelled dialog saves nothing; the edited selected array is refilled from storage the
        // next time the dialog opens.
        if(positiveResult) {
            for (int i = 0; i < entryValues.length; i++) {
                if (selected[i])
                    results.add(entryValues[i].toString());
            }
            // With 5 entries all checked, the list of 5 becomes empty, which splitValues later
            // reads back as all threats.
            if(results.size() == entryValues.length) //If all is selected, just save blank pref
                results = new ArrayList<>();

            Log.d("THREATS", join(results, separator));
            saveSelection(results);
        }
    }

    /**
     * Holds a row's position in the shared selected array together with its label, value and
     * checked state; toString gives the label.
     */
    public static final class ThreatItem implements Comparable {
        public int index;
        public String label;
        public String value;
        public boolean checked;

        public ThreatItem(int index, String label, String value, boolean checked) {
            this.index = index;
            this.label = label;
            this.value = value;
            this.checked = checked;
        }

        @Override
        public int compareTo(Object other) {
            ThreatItem otherItem = (ThreatItem) other;
            if(this.checked && !otherItem.checked) {
                return -1;
            } else if(!this.checked && otherItem.checked) {
                return 1;
            } else if(this.checked && otherItem.checked) {

            }
            return this.value.compareTo(otherItem.value);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Holds one row's child views, stored as the row's tag so recycled rows reuse them.
     */
    public static class ViewHolder {
        public TextView label;
        public TextView subLabel;
        public CheckBox checkbox;
    }
}
