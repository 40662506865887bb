/*
 * Reading settings screen. Each preference is filled from the stored settings, and its change
 * listener writes the new value back, updates the summary and calls reportChanges. reportChanges
 * compares the settings captured in onCreate with the current ones and sets a result intent whose
 * extras mark a chapter reload, a night-mode change or an orientation change. Font and night-mode
 * changes also show a progress dialog and register this page as the preview's page-change
 * callback, whose dismissProgressDialog closes it. Some options are removed or added depending on
 * the device type.
 */
package com.mirivio.samsung.android.reading.phone;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.preferences.BrightnessPreference;
import com.mirivio.samsung.android.preferences.WebViewPreference;
import com.mirivio.samsung.android.reading.EPubViewerBase;
import com.mirivio.samsung.android.reading.FontFamily;
import com.mirivio.samsung.android.reading.FontSize;
import com.mirivio.samsung.android.reading.OrientationType;
import com.mirivio.samsung.android.reading.ReadingSettings;
import com.mirivio.samsung.android.screens.KoboPreferenceActivity;
import com.mirivio.samsung.android.ui.UIHelper;

public class ReadingSettingsPage extends KoboPreferenceActivity implements ReadingSettingsPageChangeCallback {
    public static final int SETTINGS_REQUEST_CODE = 2000;
    /**
     * Result extras, each put as true only when reportChanges finds that part differs from the
     * opening settings.
     */
    public static final String RELOAD_CHAPTER_EXTRA = "RELOAD_CHAPTER_INTENT_PARAM";
    public static final String NIGHT_MODE_EXTRA = "SET_NIGHT_MODE_INTENT_PARAM";
    public static final String ORIENTATION_TYPE_EXTRA = "SET_ORIENTATION_TYPE_INTENT_PARAM";

    private static final String PREVIEW_TEXT_KEY = "PreviewText";

    private WebViewPreference previewPreference;
    private ListPreference fontSizePreference, fontFamilyPreference, themePreference;
    private CheckBoxPreference optionPreference;
    private ListPreference orientationPreference;
    private BrightnessPreference brightnessPreference;
    /**
     * Snapshot taken in onCreate and never updated, so every reportChanges compares against the
     * settings as they were when the page opened, not against the previous change.
     */
    private ReadingSettings currentSettings;
    private Dialog progressDialog;

    /**
     * A new intent is built on each call and replaces the previous result, so the extras reflect
     * only the latest comparison.
     */
    private void reportChanges() {
        Intent resultData = new Intent();
        ReadingSettings newSettings = settings.getReadingSettings();

        if (currentSettings.needsReload(newSettings))
            resultData.putExtra(RELOAD_CHAPTER_EXTRA, true);
        if (currentSettings.nightMode != newSettings.nightMode)
            resultData.putExtra(NIGHT_MODE_EXTRA, true);
        if (currentSettings.orientationType != newSettings.orientationType)
            resultData.putExtra(ORIENTATION_TYPE_EXTRA, true);
        setResult(RESULT_OK, resultData);
    }

    private void showProgressDialog() {
        progressDialog = UIHelper.INSTANCE.createSyncDialog(this);
        UIHelper.INSTANCE.showDialog(ReadingSettingsPage.this, progressDialog);
        previewPreference.setPageChangeCallback(this);
    }

    /**
     * Does nothing when no dialog exists or when it is no longer showing.
     */
    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.c);
        // Captured before any listener can run, so it serves as the baseline for reportChanges.
        currentSettings = settings.getReadingSettings();
        previewPreference = (WebViewPreference) this.findPreference(PREVIEW_TEXT_KEY);

        int currentFontSize = settings.getFontSize();
        FontSize fontSize = FontSize.fromValue(currentFontSize);
        fontSizePreference = (ListPreference) findPreference(getString(R.string.bN));
        fontSizePreference.setEntryValues(FontSize.getSizeValues());
        fontSizePreference.setEntries(FontSize.getDisplayNames());
        fontSizePreference.setValue(String.valueOf(currentFontSize));
        fontSizePreference.setSummary(fontSize.getDisplayName());
        fontSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Re-reads the stored size rather than the preference's old value. An equal value
                // changes nothing, but returning true still lets the preference keep the
                // selection.
                int currentFontSize = settings.getFontSize();
                int newFontSize = Integer.parseInt((String) newValue);

                if (newFontSize != currentFontSize) {
                    fontSizePreference.setSummary(FontSize.fromValue(newFontSize).getDisplayName());
                    settings.setFontSize(newFontSize);
                    showProgressDialog();
                    reportChanges();
                }
                return true;
            }
        });

        FontFamily family = settings.getFontFamily();
        fontFamilyPreference = (ListPreference) findPreference(getString(R.string.bE));
        fontFamilyPreference.setEntryValues(FontFamily.getTypefaceNames());
        fontFamilyPreference.setEntries(FontFamily.getDisplayNames());
        fontFamilyPreference.setValue(family.getKey());
        fontFamilyPreference.setSummary(family.getDisplayName());
        fontFamilyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same pattern as font size: the family is stored and reported only when it
                // differs from the stored one.
                FontFamily currentFamily = settings.getFontFamily();
                FontFamily newFamily = FontFamily.fromKey((String) newValue);

                if (newFamily != currentFamily) {
                    fontFamilyPreference.setSummary(newFamily.getDisplayName());
                    settings.setFontFamily(newFamily);
                    showProgressDialog();
                    reportChanges();
                }
                return true;
            }
        });

        themePreference = (ListPreference) findPreference(getString(R.string.ee));
        // Devices that are not partner affiliates lose the theme option. On the others it lists
        // the R.array.o names, and the choice is stored as a page-flip flag.
        if (!DeviceInfo.instance.isPartnerAffiliateDevice()) {
            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.aK));
            category.removePreference(themePreference);
        } else {
            themePreference.setEntryValues(R.array.o);
            themePreference.setEntries(R.array.o);
            final CharSequence[] themeNames = Application.getAppContext().getResources().getTextArray(R.array.o);
            // pageTransition is used directly as an index, so it must lie within the R.array.o
            // entries.
            final String themeName = themeNames[settings.getReadingSettings().pageTransition].toString();
            themePreference.setValue(themeName);
            themePreference.setSummary(themeName);
            themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only the entry at index 1 counts as page flip, and any other entry turns it
                    // off. Unlike the other list listeners, this one saves and reports even when
                    // the value is unchanged.
                    boolean isPageFlip = themeNames[1].equals(newValue);
                    themePreference.setSummary(newValue.toString());
                    settings.setPageFlip(isPageFlip);
                    reportChanges();
                    return true;
                }
            });
        }

        optionPreference = (CheckBoxPreference) findPreference(getString(R.string.dq));
        optionPreference.setChecked(settings.isNightMode());
        optionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean nightMode = (Boolean) newValue;
                EPubViewerBase currentActivity = ActivitiesManager.instance.getViewer();

                // While a viewer activity is open, night mode is applied through it. Otherwise
                // only the stored setting is changed.
                if (currentActivity != null) {
                    currentActivity.setNightMode(nightMode);
                }
                else {
                    settings.setNightMode(nightMode);
                }

                // The dialog and the report follow every toggle, even when no viewer is open.
                showProgressDialog();
                reportChanges();
                return true;
            }
        });
        // This option is kept only when isNotPartnerAffiliate() is true and removed in every other
        // case.
        if (!DeviceInfo.instance.isNotPartnerAffiliate()) {
            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.aK));
            category.removePreference(optionPreference);
        }

        brightnessPreference = (BrightnessPreference)findPreference(getString(R.string.T));
        brightnessPreference.setBrightnessChangeListener(new BrightnessPreference.OnBrightnessChangeListener() {

            @Override
            public void onBrightnessChanged(int newValue) {
                // The new level is stored first and then applied to this page's window at once. No
                // progress dialog is shown.
                settings.setBrightnessLevel(newValue);
                DeviceUiConfig.instance.applyBrightness(ReadingSettingsPage.this);
                reportChanges();
            }
        });

        int currentOrientationType = settings.getOrientationType();
        orientationPreference = (ListPreference)findPreference(getString(R.string.dW));
        orientationPreference.setEntryValues(OrientationType.getValues());
        orientationPreference.setEntries(OrientationType.getLabels());
        orientationPreference.setValue(String.valueOf(currentOrientationType));
        orientationPreference.setSummary(OrientationType.fromValue(currentOrientationType).getLabel());
        orientationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int currentOrientationType = settings.getOrientationType();
                int newOrientationType = Integer.parseInt((String) newValue);

                if (newOrientationType != currentOrientationType) {
                    orientationPreference.setSummary(OrientationType.fromValue(newOrientationType).getLabel());
                    settings.setOrientationType(newOrientationType);
                    // The stored value is passed straight to setRequestedOrientation, so this page
                    // turns to the chosen orientation immediately.
                    setRequestedOrientation(newOrientationType);
                    reportChanges();
                }
                return true;
            }
        });

        // Non-affiliate devices also get the volume-button page-turn option from a second
        // preference resource, added after the others.
        if (!DeviceInfo.instance.isPartnerAffiliateDevice()) {
            addPreferencesFromResource(R.xml.b);
            CheckBoxPreference volumePreference = (CheckBoxPreference)findPreference(getString(R.string.hW));
            volumePreference.setChecked(currentSettings.turnPagesByVolumeButtons);
            volumePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean newValueBool = (boolean)(Boolean)newValue;
                    settings.setTurnPagesByVolumeButtons(newValueBool);
                    reportChanges();
                    return true;
                }
            });
        }

        // Sets a result with no extras up front, so leaving without changes still returns
        // RESULT_OK.
        setResult(RESULT_OK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the brightness summary each time the page comes back to the foreground, so it
        // shows the current level.
        brightnessPreference.updateSummary();
    }
}
