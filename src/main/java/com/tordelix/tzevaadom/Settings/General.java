/*
 * Builds the main alert settings screen from R.xml.settings, fills the region and city pickers
 * from CityData, and gives each preference its own listener object built with this activity.
 * updateBatteryPreference shows or removes the battery optimization section on create and on every
 * resume, and batterySectionShown records which state is on screen. refreshSummaries rebuilds the
 * selection summaries at create time and again, while the screen is resumed, whenever the shared
 * preference key "RefreshSelectionValues" changes. ApiToggleTask uploads the enabled flag in the
 * background, and only after that sets the main switch and restarts monitoring.
 */
package com.tordelix.tzevaadom.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import app.settings.listeners.WebsiteLinkClickListener;
import app.settings.listeners.FlashOpenClickListener;
import app.settings.listeners.InstructionOpenClickListener;
import app.settings.listeners.SecondaryOpenClickListener;
import app.settings.listeners.LocationOpenClickListener;
import app.settings.listeners.GeneralEnabledChangeListener;
import app.settings.listeners.MonitorClickListener;
import app.settings.listeners.LanguageChangeListener;
import app.settings.listeners.GeneralReaderListener;
import app.settings.listeners.HistoryClearListener;
import app.settings.listeners.GeneralCycleClickListener;
import app.settings.listeners.AboutOpenClickListener;
import app.settings.listeners.FaqLinkClickListener;
import app.settings.listeners.ContactOpenClickListener;
import app.core.model.LocalizedText;
import app.ui.compat.DelegatePreferenceActivity;
import app.cities.CityData;
import app.cities.AlertPrefs;
import app.core.net.AlertsApi;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.UI.Elements.RingtonePreference;
import com.tordelix.tzevaadom.UI.Elements.SearchableMultiSelectPreference;
import com.tordelix.tzevaadom.UI.Elements.ThreatsMultiSelectPreference;

import java.util.ArrayList;

public class General extends DelegatePreferenceActivity {
    public ThreatsMultiSelectPreference threatsPreference;
    public SearchableMultiSelectPreference regionsPreference;
    public SearchableMultiSelectPreference citiesPreference;
    public ListPreference langPreference;
    public PreferenceCategory batteryCategory;
    public Preference batteryPreference;
    /**
     * Starts true to match a freshly inflated screen, which holds the battery preference and
     * category. It is set false once updateBatteryPreference removes them, and onCreate checks it
     * before attaching the battery click listener.
     */
    public boolean batterySectionShown = true;
    public int nextTestThreat = 0;
    public SwitchPreference enabledPreference, readerPreference, alert24Preference;
    public Preference selfTestPreference, aboutPreference, contactPreference;
    public Preference websitePreference;
    public Preference secondaryPreference;
    public RingtonePreference soundPreference;
    public Preference locationPreference, flashSettingsPreference, instructionSettingsPreference;
    public Preference faqPreference;

    public MenuItem loadingMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is created hidden, with the loading layout as its action view, and is always
        // shown in the action bar once made visible.
        loadingMenuItem = menu.add(0, 0, 0, getString(R.string.signing_up));
        loadingMenuItem.setActionView(R.layout.loading);
        loadingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        loadingMenuItem.setVisible(false);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SseUtils.applyRtlLayout(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The preferences must be inflated before any findPreference lookup below. Each lookup
        // casts to the widget type that the XML key must hold.
        addPreferencesFromResource(R.xml.settings);
        enabledPreference = (SwitchPreference) findPreference(getString(R.string.enabledPref));
        batteryPreference = findPreference(getString(R.string.batteryPref));
        batteryCategory = (PreferenceCategory) findPreference(getString(R.string.batteryDivider));
        faqPreference = findPreference(getString(R.string.faqPref));
        websitePreference = findPreference(getString(R.string.websitePref));
        contactPreference = findPreference(getString(R.string.contactPref));
        readerPreference = (SwitchPreference) findPreference(getString(R.string.readerPref));
        alert24Preference = (SwitchPreference) findPreference(getString(R.string.alert24));
        selfTestPreference = findPreference(getString(R.string.selfTestPref));
        aboutPreference = findPreference(getString(R.string.aboutPref));
        PreferenceCategory cat = (PreferenceCategory) findPreference(getString(R.string.mainCategoryPref));
        citiesPreference = (SearchableMultiSelectPreference) findPreference(getString(R.string.selectedCitiesPref));
        regionsPreference = (SearchableMultiSelectPreference) findPreference(getString(R.string.selectedRegionsPref));
        threatsPreference = (ThreatsMultiSelectPreference) findPreference(getString(R.string.selectedThreatsPref));
        soundPreference = (RingtonePreference) findPreference(getString(R.string.soundPref));
        langPreference = (ListPreference) findPreference(getString(R.string.langPref));
        locationPreference = findPreference(getString(R.string.locationPref));
        secondaryPreference = findPreference(getString(R.string.secondaryPref));
        flashSettingsPreference = findPreference(getString(R.string.flashSettingsPref));
        instructionSettingsPreference = findPreference(getString(R.string.instructionSettingsPref));

        // While DownloadObbWorker is not downloading, a checked reader switch is forced to match
        // whether the cities file is ready, so it cannot stay on without that file. During a
        // download the stored state is left alone.
        if (readerPreference.isChecked() && !DownloadObbWorker.isDownloading)
            readerPreference.setChecked(DownloadObbWorker.isCitiesFileReady(this));

        // Runs before the listeners are wired because it may remove the battery preference and
        // clear batterySectionShown, and that flag decides below whether the battery click
        // listener is attached.
        updateBatteryPreference();

        // Entries and entry values are two parallel arrays built in the same CityData.getRegions
        // order, so index i in one matches index i in the other.
        ArrayList<String> regions = new ArrayList<>();
        for (LocalizedText area : CityData.getRegions(this))
            regions.add(area.getText(this));
        regionsPreference.setEntries(regions.toArray(new String[regions.size()]));

        regions = new ArrayList<>();
        // The region with id 0 gets the localized "all" string as its value, and every other
        // region uses its numeric id as text, so id 7 becomes "7".
        for (LocalizedText area : CityData.getRegions(this))
            regions.add(area.id == 0 ? getString(R.string.all) : String.valueOf(area.id));
        regionsPreference.setEntryValues(regions.toArray(new String[regions.size()]));

        citiesPreference.setEntries(CityData.getCityNames(this));
        citiesPreference.setEntryValues(CityData.getCityValues(this));
        // Must follow the setEntries and setEntryValues calls, since each summary is built by
        // matching the stored selection against these entries and values.
        refreshSummaries();

        enabledPreference.setOnPreferenceChangeListener(new GeneralEnabledChangeListener(this));
        // Skipped when the battery section was already removed, so the removed preference gets no
        // listener.
        if (batterySectionShown)
            batteryPreference.setOnPreferenceClickListener(new MonitorClickListener(this));
        else
            Log.e("BATTERY", "Not initialize listener!");
        langPreference.setOnPreferenceChangeListener(new LanguageChangeListener(this));
        readerPreference.setOnPreferenceChangeListener(new GeneralReaderListener(this));
        alert24Preference.setOnPreferenceChangeListener(new HistoryClearListener(this));
        selfTestPreference.setOnPreferenceClickListener(new GeneralCycleClickListener(this));
        aboutPreference.setOnPreferenceClickListener(new AboutOpenClickListener(this));
        faqPreference.setOnPreferenceClickListener(new FaqLinkClickListener(this));
        websitePreference.setOnPreferenceClickListener(new WebsiteLinkClickListener(this));
        contactPreference.setOnPreferenceClickListener(new ContactOpenClickListener(this));
        flashSettingsPreference.setOnPreferenceClickListener(new FlashOpenClickListener(this));
        instructionSettingsPreference.setOnPreferenceClickListener(new InstructionOpenClickListener(this));
        secondaryPreference.setOnPreferenceClickListener(new SecondaryOpenClickListener(this));
        locationPreference.setOnPreferenceClickListener(new LocationOpenClickListener(this));

        // Migrate old volume and set initial value.
        try {
            // Copies the current AlertPrefs volume into the flash volume key only when that key is
            // absent, so an existing value is never overwritten. Any exception skips the copy.
            String key = getString(R.string.flashVolumePref);
            int volume = AlertPrefs.getVolume(this);
            if ((!SseUtils.getPreferences(this).contains(key)))
                SseUtils.getPreferences(this).edit().putInt(key, volume).apply();
        } catch (Exception ex) {
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A launch intent with the boolean extra citiesSelection opens the city picker at
            // once. The extra is then removed from the intent so that it is not acted on twice.
            if (bundle.getBoolean("citiesSelection")) {
                citiesPreference.openDialog();
                getIntent().removeExtra("citiesSelection");
            }
        }
        // Makes the hardware volume keys adjust the alarm stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

    }

    /**
     * Reacts only to the key RefreshSelectionValues, compared without case. It is registered in
     * onResume and unregistered in onPause, so a change made while the screen is paused is not
     * shown until a later change arrives during a resume.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equalsIgnoreCase("RefreshSelectionValues"))
                refreshSummaries();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        SseUtils.getPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume so that the battery section follows the exemption state, which
        // can change while this screen is not in front.
        updateBatteryPreference();
        SseUtils.getPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    public void updateBatteryPreference() {
        // Remove battery preference if battery exemption not needed.
        try {
            // When the app is already exempt from battery optimization, both the preference and
            // its category are removed. batterySectionShown prevents a second removal.
            if (Monitor.isBatteryOptimizationIgnored(this)) {
                if (!batterySectionShown) {
                    Log.e("BATTERY", "NEED TO DELETE BUT ALREADY NOT SHOWING");
                    return;
                }
                Log.e("BATTERY", "NEED TO DELETE");
                // Remove item.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O on, the preference is detached from its own parent. If it has
                    // no parent, the method returns early and batterySectionShown stays true.
                    if (batteryPreference.getParent() == null) {
                        Log.e("BATTERY", "NULL");
                        return;
                    }
                    batteryPreference.getParent().removePreference(batteryPreference);
                    batterySectionShown = false;
                    if (batteryCategory.getParent() != null)
                        batteryCategory.getParent().removePreference(batteryCategory);
                } else {
                    // Before Android O, both items are removed directly from the root preference
                    // screen.
                    getPreferenceScreen().removePreference(batteryPreference);
                    batterySectionShown = false;
                    // Remove battery category as well.
                    getPreferenceScreen().removePreference(batteryCategory);
                }
            } else {
                // Add missing battery settings, if needed.
                if (!batterySectionShown) {
                    // The exemption is missing but the section was removed earlier, so the
                    // activity is recreated and onCreate inflates the XML again with the battery
                    // items in place.
                    batterySectionShown = true;
                    recreate();
                    Log.e("BATTERY", "RECREATE!");
                }
            }
        } catch (Exception ex) {
            Log.e("General", ex.toString());
        }
    }

    public void refreshSummaries() {
        // CityData builds each summary from the stored selection string together with that
        // preference's own entries and values.
        String selectedCities = AlertPrefs.getSelectedCities(this);
        citiesPreference.setSummary(CityData.getSelectionSummary(this, selectedCities, citiesPreference.getEntries(), citiesPreference.getEntryValues()));
        String selectedRegions = AlertPrefs.getSelectedRegions(this);
        regionsPreference.setSummary(CityData.getSelectionSummary(this, selectedRegions, regionsPreference.getEntries(), regionsPreference.getEntryValues()));
        threatsPreference.setSummary(threatsPreference.getSummary());
    }

    /**
     * An inner class, so onPostExecute can reach this activity's enabledPreference and show
     * dialogs with it.
     */
    public class ApiToggleTask extends AsyncTask<String, String, Boolean> {
        public Context context;
        public boolean enabled;

        public ApiToggleTask(Context context, boolean enabled) {
            super();
            this.context = context;
            this.enabled = enabled;
        }

        @Override
        public Boolean doInBackground(String... params) {
            // Sends the requested enabled flag together with the currently stored location-alert
            // and secondary flags. The remaining four arguments are passed as null.
            return AlertsApi.uploadAlertSettings(this.context, this.enabled, AlertPrefs.isLocationAlertsEnabled(this.context), AlertPrefs.isSecondaryEnabled(this.context), null,
                    null, null, null);
        }

        @Override
        public void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // The switch is set only after the upload reports success, and
            // Monitor.restartMonitoring follows. On failure the switch is left as it was and an
            // error dialog is shown.
            if (success) {
                enabledPreference.setChecked(enabled);
                Monitor.restartMonitoring(context);
            } else {
                SseUtils.showAlertDialog(General.this.getString(R.string.error), General.this.getString(R.string.apiRequestFailed), General.this, null);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 1001 with RESULT_OK and non-null data. The returned URI goes
        // to the sound preference, which keeps a local copy, and any failure there is ignored.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    Uri selectedUri = data.getData();
                    soundPreference.saveLocalCopy(selectedUri);
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the right-to-left layout setup after a configuration change, as onCreate does.
        SseUtils.applyRtlLayout(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up button acts as Back, and the call still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
