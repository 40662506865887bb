/*
 * Keeps the app's preferences in memory as a lazily created singleton backed by one private
 * SharedPreferences file. The private constructor reads every key once and fills in defaults from
 * resources or the device. It also sets the static context and preferences that saveSettings and
 * the URL getters rely on, so getInstance must run before anything else. Reads come straight from
 * fields, while each setter changes one field and then saveSettings rewrites all 25 keys with a
 * blocking commit. A few getters combine the stored value with other flags, and the request URLs
 * come from resource arrays picked by the position of the server name.
 */
package com.mirivio.samsung.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.LibrarySortOrder;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.reading.FontFamily;
import com.mirivio.samsung.android.reading.OrientationType;
import com.mirivio.samsung.android.reading.ReadingSettings;
import com.mirivio.samsung.android.screens.TabViewType;

public class SettingsImpl implements Settings2 {
    /**
     * Static, and assigned only in the private constructor, so they stay null until the first
     * getInstance call; saveSettings and getServerIndex dereference them.
     */
    private static SharedPreferences preferences;
    private static Context context;
    /**
     * Holds the single instance, created on the first getInstance and never replaced, so values
     * read at construction are not reloaded from storage afterwards.
     */
    private static Settings2 instance;

    private static final String KEY_SERVER_NAME = "SETTINGS_SERVER_NAME";
    private static final String KEY_MANUAL_SERVER = "SETTINGS_MANUAL_SERVER";
    private static final String KEY_FONT_SIZE = "SETTINGS_FONT_SIZE";
    private static final String KEY_FONT_FAMILY = "SETTINGS_FONT_FAMILY";
    private static final String KEY_NIGHT_MODE = "SETTINGS_NIGHT_MODE";
    private static final String KEY_ORIENTATION_TYPE = "SETTINGS_ORIENTATION_TYPE";
    private static final String KEY_FIRST_TIME_USE = "SETTINGS_FIRST_TIME_USE";
    private static final String KEY_FIRST_TIME_READING = "SETTINGS_FIRST_TIME_READING";
    private static final String KEY_COUNTRY_OVERRIDE = "SETTINGS_COUNTRY_OVERRIDE";
    private static final String KEY_NEEDS_TO_SIGN_EULA = "SETTINGS_NEEDS_TO_SIGN_EULA";
    private static final String KEY_VIEW_TYPE = "SETTINGS_VIEW_TYPE";
    private static final String KEY_DATABASE_HAS_VALID_LIBRARY_DATA = "SETTINGS_DATABASE_HAS_VALID_LIBRARY_DATA";
    private static final String KEY_LIBRARY_SORT_TYPE = "SETTINGS_LIBRARY_SORT_TYPE";
    private static final String KEY_IMAGES_LAST_REFRESHED = "SETTINGS_IMAGES_LAST_REFRESHED";
    private static final String KEY_IMAGE_REFRESH_INTERVAL = "SETTINGS_IMAGE_REFRESH_INTERVAL";
    private static final String KEY_SHOW_RESPONSES = "SETTINGS_SHOW_RESPONSES";
    private static final String KEY_STOP_DOWNLOADS = "SETTINGS_STOP_DOWNLOADS";
    private static final String KEY_PAGE_FLIP = "SETTINGS_PAGE_FLIP";
    private static final String KEY_LANDSCAPE_LAYOUT = "SETTINGS_LANDSCAPE_LAYOUT";
    private static final String KEY_PREVIOUS_USER_ID = "SETTINGS_PREVIOUS_USER_ID";
    private static final String KEY_TURN_PAGES_BY_VOLUME_BUTTONS = "SETTINGS_TURN_PAGES_BY_VOLUME_BUTTONS";
    private static final String KEY_BRIGHTNESS_LEVEL = "SETTINGS_BRIGHTNESS_LEVEL";
    /**
     * Stored when no brightness has been chosen, both as the load default and by resetToDefaults.
     */
    public static final int UNSET_BRIGHTNESS = -1;
    public static final int MIN_FONT_SIZE = 30;
    /**
     * Divisor for getBrightnessFraction, mapping a level of 0..255 onto 0..1.
     */
    public static final int MAX_BRIGHTNESS = 255;
    private static final String KEY_CUMULATIVE_TIME = "SETTINGS_CUMULATIVE_TIME";
    private static final String KEY_SHOWED_RATE_APP_DIALOG = "SETTINGS_SHOWED_RATE_APP_DIALOG";
    private static final String KEY_CURRENCY_CODE_HACK = "SETTINGS_LIBRARY_CURRENCY_CODE_HACK";
    /**
     * One field per key above. The constructor fills them and saveSettings writes every one back,
     * so a new setting needs a key, a load line in the constructor and a put line in saveSettings.
     */
    private String serverName;
    private String manualServer;
    private int fontSize;
    private boolean nightMode;
    private int orientationType;
    private FontFamily fontFamily;
    private boolean firstTimeUse;
    private boolean firstTimeReading;
    private boolean needsToSignEula;
    private int countryOverride;
    private int viewType;
    private boolean hasValidLibraryData;
    private int librarySortType;
    private long imagesLastRefreshed;
    private long imageRefreshInterval;
    private boolean showResponses;
    private boolean stopDownloads;
    private boolean pageFlip;
    private int landscapeLayout;
    private String previousUserId;
    private boolean turnPagesByVolumeButtons;
    private int brightnessLevel;
    private long cumulativeTime;
    private boolean showedRateAppDialog;
    private String currencyCodeHack;

    /**
     * Reads every key once, taking defaults from resources, DeviceInfo, DeviceUiConfig and type
     * index helpers, so Application, DeviceInfo and DeviceUiConfig must be ready before the first
     * getInstance.
     */
    private SettingsImpl() {
        context = Application.getAppContext();
        preferences = context.getSharedPreferences(Application.partnerDirName, Context.MODE_PRIVATE);
        // When nothing is stored, the server name comes from a string resource; getServerIndex
        // later looks this name up in the server_names array.
        serverName = preferences.getString(KEY_SERVER_NAME, context.getString(R.string.default_server_name));
        manualServer = preferences.getString(KEY_MANUAL_SERVER, "");
        fontSize = preferences.getInt(KEY_FONT_SIZE, DeviceUiConfig.instance.getDefaultFontSize());
        // Where isNotPartnerAffiliate is false, night mode always loads as false, even if true was
        // saved earlier.
        nightMode = DeviceInfo.instance.isNotPartnerAffiliate() ?
                preferences.getBoolean(KEY_NIGHT_MODE, false) : false;
        orientationType = preferences.getInt(KEY_ORIENTATION_TYPE, OrientationType.getAutomaticValue());
        fontFamily = FontFamily.fromKey(preferences.getString(KEY_FONT_FAMILY, ""));
        firstTimeUse = preferences.getBoolean(KEY_FIRST_TIME_USE, true);
        firstTimeReading = preferences.getBoolean(KEY_FIRST_TIME_READING, true);
        needsToSignEula = preferences.getBoolean(KEY_NEEDS_TO_SIGN_EULA, true);
        countryOverride = preferences.getInt(KEY_COUNTRY_OVERRIDE, 0);
        viewType = preferences.getInt(KEY_VIEW_TYPE, TabViewType.toIndex(TabViewType.GridView));
        hasValidLibraryData = preferences.getBoolean(KEY_DATABASE_HAS_VALID_LIBRARY_DATA, false);
        librarySortType = preferences.getInt(KEY_LIBRARY_SORT_TYPE, LibrarySortOrder.toIndex(LibrarySortOrder.BY_RECENTLY_READ));
        imagesLastRefreshed = preferences.getLong(KEY_IMAGES_LAST_REFRESHED, 0);
        // The default works out to 1000*60*60*24*7 = 604,800,000, which is seven days if counted
        // in milliseconds; the product is computed in int arithmetic and stays below
        // Integer.MAX_VALUE (2,147,483,647) before being widened to long.
        imageRefreshInterval = preferences.getLong(KEY_IMAGE_REFRESH_INTERVAL, 1000 * 60 * 60 * 24 * 7);
        showResponses = preferences.getBoolean(KEY_SHOW_RESPONSES, false);
        stopDownloads = preferences.getBoolean(KEY_STOP_DOWNLOADS, false);
        // The default depends on isPartnerTabletDevice, while isPageFlipEnabled gates the value on
        // isPartnerAffiliateDevice, so the stored flag and the enabled result can differ.
        pageFlip = preferences.getBoolean(KEY_PAGE_FLIP, DeviceInfo.instance.isPartnerTabletDevice());
        landscapeLayout = preferences.getInt(KEY_LANDSCAPE_LAYOUT, DeviceInfo.instance.getScreenType());
        // Null when unset, as is currencyCodeHack below; when saveSettings writes null back,
        // putString removes the key, so the next load again yields null.
        previousUserId = preferences.getString(KEY_PREVIOUS_USER_ID, null);
        turnPagesByVolumeButtons = preferences.getBoolean(KEY_TURN_PAGES_BY_VOLUME_BUTTONS, false);
        brightnessLevel = preferences.getInt(KEY_BRIGHTNESS_LEVEL, UNSET_BRIGHTNESS);
        cumulativeTime = preferences.getLong(KEY_CUMULATIVE_TIME, 0L);
        showedRateAppDialog = preferences.getBoolean(KEY_SHOWED_RATE_APP_DIALOG, false);
        currencyCodeHack = preferences.getString(KEY_CURRENCY_CODE_HACK, null);
    }

    /**
     * Writes all 25 fields, not only the one a setter changed, so any in-memory value that differs
     * from storage is persisted by whichever setter runs next. For example, a night mode saved as
     * true but loaded as false is stored as false on any later save. commit blocks the calling
     * thread until the write finishes.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SERVER_NAME, serverName);
        editor.putString(KEY_MANUAL_SERVER, manualServer);
        editor.putInt(KEY_FONT_SIZE, fontSize);
        editor.putBoolean(KEY_NIGHT_MODE, nightMode);
        editor.putInt(KEY_ORIENTATION_TYPE, orientationType);
        // fontFamily must be non-null here; a null passed to setFontFamily makes this line throw
        // NullPointerException on that save and every later one.
        editor.putString(KEY_FONT_FAMILY, fontFamily.getKey());
        editor.putBoolean(KEY_FIRST_TIME_USE, firstTimeUse);
        editor.putBoolean(KEY_FIRST_TIME_READING, firstTimeReading);
        editor.putBoolean(KEY_NEEDS_TO_SIGN_EULA, needsToSignEula);
        editor.putInt(KEY_COUNTRY_OVERRIDE, countryOverride);
        editor.putInt(KEY_VIEW_TYPE, viewType);
        editor.putBoolean(KEY_DATABASE_HAS_VALID_LIBRARY_DATA, hasValidLibraryData);
        editor.putInt(KEY_LIBRARY_SORT_TYPE, librarySortType);
        editor.putLong(KEY_IMAGES_LAST_REFRESHED, imagesLastRefreshed);
        editor.putLong(KEY_IMAGE_REFRESH_INTERVAL, imageRefreshInterval);
        editor.putBoolean(KEY_SHOW_RESPONSES, showResponses);
        editor.putBoolean(KEY_STOP_DOWNLOADS, stopDownloads);
        editor.putBoolean(KEY_PAGE_FLIP, pageFlip);
        editor.putInt(KEY_LANDSCAPE_LAYOUT, landscapeLayout);
        editor.putString(KEY_PREVIOUS_USER_ID, previousUserId);
        editor.putBoolean(KEY_TURN_PAGES_BY_VOLUME_BUTTONS, turnPagesByVolumeButtons);
        editor.putInt(KEY_BRIGHTNESS_LEVEL, brightnessLevel);
        editor.putLong(KEY_CUMULATIVE_TIME, cumulativeTime);
        editor.putBoolean(KEY_SHOWED_RATE_APP_DIALOG, showedRateAppDialog);
        editor.putString(KEY_CURRENCY_CODE_HACK, currencyCodeHack);
        editor.commit();
    }

    /**
     * A manual server counts only when it is non-empty and the app is in debug mode; outside debug
     * mode a saved value is kept but the URL getters ignore it.
     */
    private boolean isManualServerEnabled() {
        return !TextUtils.isEmpty(manualServer) && Application.debugMode;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the setters themselves
     * are not synchronized.
     */
    public static synchronized Settings2 getInstance() {
        if (instance == null) {
            instance = new SettingsImpl();
        }
        return instance;
    }

    // In layout mode 1 with page flipping on, the page mode is reset and the page flip value stored again
    private void applyReadingSettings(ReadingSettings rs) {
        if (rs.landscapeLayout == 1 && rs.isPageFlip()) {
            rs.pageTransition = 0;
            // Runs on each getReadingSettings call, and setPageFlip calls saveSettings, so reading
            // the settings can trigger a blocking preferences write whenever this condition holds.
            setPageFlip(rs.isPageFlip());
        }
    }

    @Override
    public long getImageRefreshInterval() {
        return imageRefreshInterval;
    }

    @Override
    public boolean shouldShowResponses() {
        return showResponses;
    }

    @Override
    public ReadingSettings getReadingSettings() {
        // Builds a fresh ReadingSettings from the current fields on each call, so later edits to
        // the returned object do not reach these fields, apart from the page-flip write-back in
        // applyReadingSettings.
        ReadingSettings settings =
            new ReadingSettings(fontSize, fontFamily, nightMode, orientationType, pageFlip, landscapeLayout,
                turnPagesByVolumeButtons, brightnessLevel);
        applyReadingSettings(settings);
        return settings;
    }

    @Override
    public long getCumulativeTime() {
        return cumulativeTime;
    }

    @Override
    public boolean hasShowedRateAppDialog() {
        return showedRateAppDialog;
    }

    @Override
    public String getCurrencyCodeHack() {
        return currencyCodeHack;
    }

    @Override
    public void setCountryOverride(int cOverride) {
        countryOverride = cOverride;
        saveSettings();
    }

    @Override
    public void setImagesLastRefreshed(long date) {
        imagesLastRefreshed = date;
        saveSettings();
    }

    @Override
    public void setLibrarySortType(LibrarySortOrder sortType) {
        // Stores the enum's int index, which getLibrarySortType returns as is.
        librarySortType = LibrarySortOrder.toIndex(sortType);
        saveSettings();
    }

    @Override
    public void setFontFamily(FontFamily ff) {
        fontFamily = ff;
        saveSettings();
    }

    @Override
    public void setServerName(String server) {
        serverName = server;
        saveSettings();
    }

    @Override
    public void setHasValidLibraryData(boolean hasValidLibraryData) {
        this.hasValidLibraryData = hasValidLibraryData;
        saveSettings();
    }

    @Override
    public void resetToDefaults() {
        // Resets only reading and library display values; server names, EULA and first-time flags,
        // counters, refresh times and the previous user id keep their values. Night mode is set to
        // false here on every device.
        fontSize = DeviceUiConfig.instance.getDefaultFontSize();
        fontFamily = FontFamily.fromKey("");
        nightMode = false;
        orientationType = OrientationType.getAutomaticValue();
        brightnessLevel = UNSET_BRIGHTNESS;
        turnPagesByVolumeButtons = false;
        pageFlip = DeviceInfo.instance.isPartnerTabletDevice();
        landscapeLayout = DeviceInfo.instance.getScreenType();
        viewType = TabViewType.toIndex(TabViewType.GridView);
        librarySortType = LibrarySortOrder.toIndex(LibrarySortOrder.BY_RECENTLY_READ);
        saveSettings();
    }

    @Override
    public void setFontSize(int size) {
        this.fontSize = size;
        saveSettings();
    }

    @Override
    public void setImageRefreshInterval(long interval) {
        imageRefreshInterval = interval;
        saveSettings();
    }
    
    @Override
    public void setManualServer(String server) {
        manualServer = server;
        saveSettings();
    }

    @Override
    public void setFirstTimeUse(boolean firstTimeUse) {
        this.firstTimeUse = firstTimeUse;
        saveSettings();
    }

    @Override
    public int getCountryOverride() {
        return countryOverride;
    }

    @Override
    public void setOrientationType(int orientationType) {
        this.orientationType = orientationType;
        saveSettings();
    }

    @Override
    public void setCumulativeTime(long time) {
        cumulativeTime = time;
        saveSettings();
    }

    @Override
    public void setPreviousUserId(String previousUserId) {
        this.previousUserId = previousUserId;
        saveSettings();
    }

    @Override
    public void setFirstTimeReading(boolean fReading) {
        firstTimeReading = fReading;
        saveSettings();
    }

    @Override
    public int getFontSize() {
        return fontSize;
    }

    @Override
    public void setBrightnessLevel(int level) {
        brightnessLevel = level;
        saveSettings();
    }

    @Override
    public void setCurrencyCodeHack(String currencyCode) {
        currencyCodeHack = currencyCode;
        saveSettings();
    }

    @Override
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        saveSettings();
    }

    @Override
    public void setViewType(int type) {
        viewType = type;
        saveSettings();
    }

    @Override
    public void setTurnPagesByVolumeButtons(boolean turn) {
        turnPagesByVolumeButtons = turn;
        saveSettings();
    }

    @Override
    public boolean hasValidLibraryData() {
        return hasValidLibraryData;
    }

    @Override
    public void setLandscapeLayout(int layoutType) {
        landscapeLayout = layoutType;
        saveSettings();
    }

    @Override
    public void setStopDownloads(boolean stop) {
        stopDownloads = stop;
        saveSettings();
    }

    @Override
    public boolean isFirstTimeUse() {
        return firstTimeUse;
    }

    @Override
    public void setPageFlip(boolean flip) {
        pageFlip = flip;
        saveSettings();
    }

    @Override
    public boolean needsToSignEula() {
        // True only while the EULA has not been accepted and Application.showEula is true;
        // acceptEula clears only the stored half.
        return needsToSignEula && Application.showEula;
    }

    @Override
    public void acceptEula() {
        needsToSignEula = false;
        saveSettings();
    }

    @Override
    public void setShowResponses(boolean show) {
        showResponses = show;
        saveSettings();
    }

    @Override
    public void setShowedRateAppDialog(boolean showedRateAppDialog) {
        this.showedRateAppDialog = showedRateAppDialog;
        saveSettings();
    }

    @Override
    public boolean isFirstTimeReading() {
        return firstTimeReading;
    }
    
    @Override
    public boolean isNightMode() {
        return nightMode;
    }
    
    @Override
    public int getOrientationType() {
        return orientationType;
    }

    @Override
    public boolean isTurnPagesByVolumeButtons() {
        return turnPagesByVolumeButtons;
    }

    @Override
    public int getBrightnessLevel() {
        return brightnessLevel;
    }

    @Override
    public float getBrightnessFraction() {
        // The float cast avoids integer division: level 128 gives 128/255, about 0.502, where int
        // division would give 0. The unset level of -1 gives about -0.0039, so callers need to
        // check for UNSET_BRIGHTNESS first.
        return getBrightnessLevel() / (float) MAX_BRIGHTNESS;
    }

    @Override
    public int getServerIndex() {
        // Searches the server_names array by position. A stored name that is not in the array
        // falls back to index 0, the first entry.
        String[] allHosts = context.getResources().getStringArray(R.array.server_names);
        for (int i = 0; i < allHosts.length; i++) {
            // serverName must be non-null, since equals is called on it.
            if (serverName.equals(allHosts[i])) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public String getHandlerUrl() {
        String handlerUrl = null;
        if (isManualServerEnabled()) {
            // The manual host gets plain http here and https in getSecureUrl, with the same path
            // in both.
            handlerUrl = "http://" + manualServer + "/MobileRequest.ashx";
        } else {
            // Relies on handler_urls being aligned by position with server_names and at least as
            // long; a shorter array throws ArrayIndexOutOfBoundsException.
            handlerUrl = context.getResources().getStringArray(R.array.handler_urls)[getServerIndex()];
        }
        if (Application.debugMode) {
            Log.d("HANDLER URL", handlerUrl);
        }
        return handlerUrl;
    }

    @Override
    public String getSecureUrl() {
        String secureUrl = null;
        if (isManualServerEnabled()) {
            secureUrl = "https://" + manualServer + "/MobileRequest.ashx";
        } else {
            // Same positional lookup as getHandlerUrl, this time in the secure_urls array.
            secureUrl = context.getResources().getStringArray(R.array.secure_urls)[getServerIndex()];
        }
        if (Application.debugMode) {
            Log.d("SECURE URL", secureUrl);
        }
        return secureUrl;
    }

    @Override
    public String getManualServer() {
        return manualServer;
    }

    @Override
    public FontFamily getFontFamily() {
        return fontFamily;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public int getLibrarySortType() {
        return librarySortType;
    }

    @Override
    public long getImagesLastRefreshed() {
        return imagesLastRefreshed;
    }
    
    @Override
    public boolean getStopDownloads() {
        return stopDownloads;
    }

    @Override
    public boolean isPageFlipEnabled() {
        // Returns false on any device that is not a partner affiliate, whatever is stored;
        // getReadingSettings passes the raw stored pageFlip rather than this result.
        return DeviceInfo.instance.isPartnerAffiliateDevice() && pageFlip;
    }

    @Override
    public int getLandscapeLayout() {
        return landscapeLayout;
    }

    @Override
    public String getPreviousUserId() {
        return previousUserId;
    }
}
