/*
 * Hosts the secondary-alerts settings screen. It inflates the preference XML, binds the enabled,
 * reader, self-test, cities and sound preferences, and attaches change and click listeners defined
 * in other classes. The cities summary is built from the stored selection at creation. While the
 * screen is resumed, it is rebuilt whenever a preference change with the key
 * RefreshSelectionValues arrives. ApiRequestTask uploads the enabled state and sets the switch
 * only after the upload succeeds. Audio picked from the sound preference's file picker comes back
 * through onActivityResult.
 */
package com.tordelix.tzevaadom.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import app.settings.listeners.SecondaryCycleClickListener;
import app.settings.listeners.SecondaryReaderListener;
import app.settings.listeners.SecondaryEnabledChangeListener;
import app.ui.compat.DelegatePreferenceActivity;
import app.cities.AlertPrefs;
import app.cities.CityData;
import app.core.net.AlertsApi;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.UI.Elements.RingtonePreference;
import com.tordelix.tzevaadom.UI.Elements.SearchableMultiSelectPreference;

public class Secondary extends DelegatePreferenceActivity {
	public SwitchPreference enabledSwitch, readerSwitch;
	public Preference selfTestPref;
	public SearchableMultiSelectPreference citiesPref;
	public RingtonePreference soundPref;

	public int nextTestThreat = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SSEService.SseUtils.applyRtlLayout(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.settings_secondary_alerts);
		enabledSwitch = (SwitchPreference) findPreference(getString(R.string.secondaryEnabledPref));
		readerSwitch = (SwitchPreference) findPreference(getString(R.string.secondaryReaderPref));
		selfTestPref = findPreference(getString(R.string.selfTestPref));
		citiesPref = (SearchableMultiSelectPreference) findPreference(getString(R.string.selectedSecondaryCitiesPref));
		soundPref = (RingtonePreference) findPreference(getString(R.string.secondarySoundPref));
		// The reader switch stays on only if the cities file is ready. While a download is
		// running, the stored state is left as it is.
		if (readerSwitch.isChecked() && !DownloadObbWorker.isDownloading) {
			readerSwitch.setChecked(DownloadObbWorker.isCitiesFileReady(Secondary.this));
		}

		// Entries and values must be set before updateCitiesSummary, which reads them back to turn
		// stored ids into names.
		citiesPref.setEntries(CityData.getCityNames(this));
		citiesPref.setEntryValues(CityData.getCityValues(this));
		updateCitiesSummary();
		enabledSwitch.setOnPreferenceChangeListener(new SecondaryEnabledChangeListener(Secondary.this));
		readerSwitch.setOnPreferenceChangeListener(new SecondaryReaderListener(Secondary.this));
		selfTestPref.setOnPreferenceClickListener(new SecondaryCycleClickListener(this));
		// Hardware volume keys adjust the alarm stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_ALARM);
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = null;
		prefChangeListener = this.prefChangeListener;
		// This mirrors the registration in onResume, so summary refreshes happen only between
		// resume and pause.
		SSEService.SseUtils.getPreferences(this).unregisterOnSharedPreferenceChangeListener(prefChangeListener);

	}

	/**
	 * This is held in a field so the same instance is registered and unregistered.
	 * SharedPreferences keeps only a weak reference to its listeners, so the field also keeps this
	 * one alive.
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equalsIgnoreCase("RefreshSelectionValues")) {
				updateCitiesSummary();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		SSEService.SseUtils.applyRtlLayout(this);
		SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = null;
		prefChangeListener = this.prefChangeListener;
		SSEService.SseUtils.getPreferences(this).registerOnSharedPreferenceChangeListener(prefChangeListener);

	}

	public void updateCitiesSummary() {
		String ids = AlertPrefs.getSelectedSecondaryCities(this);
		citiesPref.setSummary(CityData.getSelectionSummary(this, ids, citiesPref.getEntries(), citiesPref.getEntryValues()));
	}

	/**
	 * Sends the requested secondary state together with the current main and location flags from
	 * AlertPrefs, so those two are uploaded unchanged.
	 */
	public class ApiRequestTask extends AsyncTask<String, Void, Boolean> {
		public Context context;
		public boolean enabled;

		public ApiRequestTask(Context context, boolean enabled) {
			this.context = context;
			this.enabled = enabled;
		}

		@Override
		public Boolean doInBackground(String... data) {
			return AlertsApi.uploadAlertSettings(context,
				AlertPrefs.isEnabled(context),
				AlertPrefs.isLocationAlertsEnabled(context), enabled, null, null, null, null);
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The switch changes only on success. On failure it keeps its old state and an
				// error dialog is shown.
				enabledSwitch.setChecked(enabled);
				Monitor.restartMonitoring(context);
			} else {
				SSEService.SseUtils.showAlertDialog(getString(R.string.error),
					getString(R.string.apiRequestFailed),
					Secondary.this, null);
			}
		}
	}

	/**
	 * RingtonePreference launches its audio picker with request code 1001, and this must equal it
	 * for the picked file to reach soundPref.
	 */
	private static final int FILE_PICKER = 1001;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILE_PICKER && resultCode == Activity.RESULT_OK && data != null) {
			try {
				Uri uri = data.getData();
				// The copied file becomes the dialog's selection, but it is persisted only when
				// the sound dialog is confirmed.
				soundPref.saveLocalCopy(uri);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SSEService.SseUtils.applyRtlLayout(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow acts like back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
