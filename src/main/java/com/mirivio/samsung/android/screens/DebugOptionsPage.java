/*
 * Debug preference screen that loads its items from an XML resource, fills them from settings in
 * onCreate and writes them back in onPause. Click items either clear content for one origin filter
 * and reload the library, or call single repository actions. When the server index, manual server
 * or country override has changed, onPause also clears content from the KOBO filter and runs the
 * repository's account and configuration reset calls.
 */
package com.mirivio.samsung.android.screens;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.ContentOriginFilter;

public class DebugOptionsPage extends KoboPreferenceActivity {

	private ListPreference listPreference;
	private EditTextPreference textPreference;
	private ListPreference valuePreference;
	private CheckBoxPreference checkBoxPreference;
	private EditTextPreference intervalPreference;
	private int initialIndex;

	/**
	 * Cancels any running library population and restarts it from local content, then clears the
	 * filtered content and calls notifyRemoteContent. With no library registered, only the clear
	 * and the notify run.
	 */
	private void reloadLibrary(ContentOriginFilter filter) {
		LibraryBase library = ActivitiesManager.instance.getLibrary();
		if(library != null) {
			library.cancelPopulate();
			library.resetAndLoad(ContentSource.FROM_LOCAL);
		}

		repository.clearContent(filter);
		ActivitiesManager.instance.notifyRemoteContent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.a);

		valuePreference = (ListPreference) findPreference(getString(R.string.ev));
		initialIndex = settings.getServerIndex();
		valuePreference.setValueIndex(initialIndex);

		textPreference = (EditTextPreference) findPreference(getString(R.string.eu));
		textPreference.setText(settings.getManualServer());

		listPreference = (ListPreference) findPreference(getString(R.string.ax));

		intervalPreference = (EditTextPreference) findPreference(getString(R.string.cf));
		// Settings hold the interval in milliseconds, so dividing by 60 and 1000 gives whole
		// minutes; for example, 3,600,000 ms shows as 60.
		Long interval = (long) settings.getImageRefreshInterval()/60/1000;  //Milliseconds to minutes
		intervalPreference.setText(interval.toString());

		checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.el));
		findPreference(getString(R.string.eg)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference aPreference) {
				reloadLibrary(ContentOriginFilter.ALL);
				return true;
			}
		});

		findPreference(getString(R.string.ei)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference aPreference) {
				reloadLibrary(ContentOriginFilter.SIDE_LOADED);
				return true;
			}
		});

		findPreference(getString(R.string.eh)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference aPreference) {
				reloadLibrary(ContentOriginFilter.KOBO);
				return true;
			}

		});

		findPreference(getString(R.string.ep)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				repository.deleteAllHighlights();
				return true;
			}

		});

		findPreference(getString(R.string.ej)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				repository.copyDatabaseToSdCard();
				return true;
			}

		});

	}

	@Override
	protected void onPause() {
		super.onPause();


		// The country override is stored as the index of the chosen value, and a change to it also
		// counts as a server change.
		int countryIndex = listPreference.findIndexOfValue(listPreference.getValue());
		boolean reloadLibrary = countryIndex != settings.getCountryOverride();

		String manualServer = textPreference.getText();
		// These comparisons use initialIndex and the still-stored settings, so they must run
		// before the setters below overwrite those settings.
		boolean serverChange = valuePreference.findIndexOfValue(valuePreference.getValue()) != initialIndex
				|| !manualServer.equals(settings.getManualServer())
				|| reloadLibrary;


		settings.setCountryOverride(countryIndex);
		settings.setServerName(valuePreference.getValue());
		settings.setManualServer(manualServer);

		// Default used when the field is empty: 7 days is 604,800,000 ms.
		long interval = 7L * 24L * 60L * 60L * 1000L;  //7 days, in milliseconds

		// A non-empty entry is read as minutes, so 30 becomes 1,800,000 ms; text that is not a
		// whole number makes parseLong throw.
		if (intervalPreference.getText().length() > 0)
			interval = Long.parseLong(intervalPreference.getText().toString()) * 60L * 1000L; //Minutes to Milliseconds
		settings.setImageRefreshInterval(interval);

		settings.setShowResponses(checkBoxPreference.isChecked());

		// Clears and reloads content for the KOBO filter, then runs the account, authorization and
		// configuration calls in that order.
		if (serverChange) {
			reloadLibrary(ContentOriginFilter.KOBO);
			repository.getFallbackAccount();
			repository.clearUserAuthorization();
			repository.invalidateConfiguration();
		}
	}
}
