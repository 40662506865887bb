/*
 * Declares the app's persisted preferences as getter and setter pairs, plus a few derived reads: a
 * brightness fraction, a server index, and the plain and secure request URLs built from that
 * index. SettingsImpl, the implementation in this package, keeps each value in a field and writes
 * all of them to SharedPreferences whenever a setter runs, so with it every setter here costs a
 * storage write.
 */
package com.mirivio.samsung.android.data;

import com.mirivio.samsung.android.model.LibrarySortOrder;
import com.mirivio.samsung.android.reading.FontFamily;
import com.mirivio.samsung.android.reading.ReadingSettings;

public interface Settings2 {
    long getImageRefreshInterval();
    boolean shouldShowResponses();
    ReadingSettings getReadingSettings();
    long getCumulativeTime();
    boolean hasShowedRateAppDialog();
    /**
     * Paired with setCurrencyCodeHack; SettingsImpl returns null until a value has been set.
     */
    String getCurrencyCodeHack();
    void setCountryOverride(int cOverride);
    void setImagesLastRefreshed(long date);
    /**
     * Takes the enum, but getLibrarySortType returns the stored int index, so callers turning it
     * back into an order need LibrarySortOrder's index mapping.
     */
    void setLibrarySortType(LibrarySortOrder sortType);
    void setFontFamily(FontFamily ff);
    void setServerName(String server);
    void setHasValidLibraryData(boolean hasValidLibraryData);
    void resetToDefaults();
    void setFontSize(int size);
    void setImageRefreshInterval(long interval);
    void setManualServer(String server);
    void setFirstTimeUse(boolean firstTimeUse);
    int getCountryOverride();
    void setOrientationType(int orientationType);
    void setCumulativeTime(long time);
    void setPreviousUserId(String previousUserId);
    void setFirstTimeReading(boolean fReading);
    int getFontSize();
    void setBrightnessLevel(int level);
    void setCurrencyCodeHack(String currencyCode);
    void setNightMode(boolean nightMode);
    void setViewType(int type);
    void setTurnPagesByVolumeButtons(boolean turn);
    boolean hasValidLibraryData();
    void setLandscapeLayout(int layoutType);
    void setStopDownloads(boolean stop);
    boolean isFirstTimeUse();
    void setPageFlip(boolean flip);
    /**
     * In SettingsImpl this is not a plain stored flag, because the result also depends on an
     * application-wide switch.
     */
    boolean needsToSignEula();
    void acceptEula();
    void setShowResponses(boolean show);
    boolean isFirstTimeReading();
    void setShowedRateAppDialog(boolean showedRateAppDialog);
    boolean isNightMode();
    int getOrientationType();
    boolean isTurnPagesByVolumeButtons();
    int getBrightnessLevel();
    /**
     * Derived from getBrightnessLevel rather than stored separately; SettingsImpl divides the
     * level by 255.
     */
    float getBrightnessFraction();
    int getServerIndex();
    String getHandlerUrl();
    String getSecureUrl();
    String getManualServer();
    FontFamily getFontFamily();
    int getViewType();
    int getLibrarySortType();
    long getImagesLastRefreshed();
    boolean getStopDownloads();
    boolean isPageFlipEnabled();
    int getLandscapeLayout();
    String getPreviousUserId();
}
