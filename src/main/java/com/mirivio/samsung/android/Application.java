/*
 * Reads app-wide configuration from the manifest's meta-data when the process starts, publishes it
 * through static fields that other classes read, and then starts shared services. onCreate runs in
 * a fixed order: it stores the application context, sets up the content repository and carrier
 * name, and creates the main-thread handler. It then loads meta-data, derives the partner storage
 * paths and reads the asset and package versions. Last it starts services, sync, cookies, the
 * storage directories and the connectivity receiver. Static fields keep their defaults until
 * onCreate overwrites them, and a failed meta-data, asset or package lookup throws KoboException
 * and aborts startup.
 */
package com.mirivio.samsung.android;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.receiver.ConnectivityReceiver;
import com.mirivio.samsung.android.model.MainThreadHandler;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.service.AppServices;
import com.mirivio.samsung.android.util.AnalyticsTracker;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.XmlParser;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Subclass of android Application holding the app-wide configuration
 * read from the manifest metadata on app launch.
 */
public class Application extends android.app.Application {
	public static final String KEY_HAS_ON_SCREEN_BUTTONS = "hasOnScreenButtons";
	private static final String TAG = Application.class.getSimpleName();
    
	/**
	 * Starts true, but onCreate replaces it with the debug meta-data flag, which Bundle.getBoolean
	 * reports as false when the key is absent.
	 */
	public static boolean debugMode = true;
	public static boolean updateEnabled = false;
	
	private static final boolean DEFAULT_FLAG = false;
	private static final String MSG_PACKAGE_INFO_ERROR = "Can't load package info";
	private static final String MSG_METADATA_ERROR = "Can't load metadata";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_DO_UPDATE = "doUpdate";
    private static final String KEY_AFFILIATE = "affiliate";
    private static final String KEY_PARTNER = "partner";
    private static final String KEY_PARTNER_DIR = "partnerDirAndDBName";
    private static final String KEY_TABLET_PLATFORM = "tabletPlatformType";
    private static final String KEY_IS_TABLET = "isTablet";
    private static final String KEY_SHOW_EULA = "showEULA";
    private static final String KEY_HAS_ALL_LANGUAGES = "hasAllLanguages";
    private static final String KEY_DEMO_USER_ID = "demoUserID";
    private static final String KEY_DEMO_USER_KEY = "demoUserKey";
    private static final String KEY_DEMO_DEVICE_ID = "demoDeviceID";
    private static final String DEFAULT_VERSION  = "1.0";
    private static final int DEFAULT_VERSION_CODE  = 1;
    private static final String NO_OPERATOR = "None";
    
    private static String DEFAULT_AFFILIATE = "Kobo";
    public static String affiliate = DEFAULT_AFFILIATE;

    private static String DEFAULT_PARTNER = "Kobo";
    public static String partner = DEFAULT_PARTNER;

    private static String DEFAULT_PARTNER_DIR = "Kobo";
    /**
     * Takes partner's default value before onCreate runs. onCreate then sets this field,
     * partnerDirName and dbName from the same partnerDirAndDBName meta-data value.
     */
    public static String partnerDir = partner;
    public static String partnerDirName = DEFAULT_PARTNER_DIR;
    public static String dbName = DEFAULT_PARTNER_DIR;

    private static String DEFAULT_TABLET_PLATFORM_ID = "00000000-0000-0000-0000-000000004000";
    public static String tabletPlatformId = DEFAULT_TABLET_PLATFORM_ID;

    public static String versionName = DEFAULT_VERSION;
    public static int versionCode = DEFAULT_VERSION_CODE;

    public static boolean hasAllLanguages = false;
    public static int cssVersion;
    public static int jsVersion;
 
    public static String networkOperator;
    public static boolean isTablet = false;
    public static boolean showEula = false;
    public static UserAccount demoUser;
    public static String deviceId;
    
    /**
     * The directory name followed by a separator, used as the per-partner subfolder under external
     * files storage.
     */
    public static String partnerPath = DEFAULT_PARTNER_DIR;
    public static final String IMAGES_DIR = "images" + File.separator;
    public static final String EPUBS_DIR = "epubs" + File.separator;
    public static final String UPDATES_DIR = "updates" + File.separator;
    public static String dataDir;
    public static String epubDir;
    public static String imageDir;
    public static String updateDir;
    public static boolean hasOnScreenButtons = false;
    public static final String PREFERENCES_NAME = "UserPreferences";
    

    private static Context appContext;

    public Application() {
    }

    public static Context getAppContext() {
        return Application.appContext;
    }

    /**
     * Opens the named asset and returns the version that EpubCacheManager.readVersion reads from
     * it. Any failure is logged and rethrown as KoboException. A failure to close the stream is
     * only logged, so it cannot hide the result.
     */
    private Integer loadAsset(String assetFileName) {
        InputStream in = null;
        try {
            in = getResources().getAssets().open(assetFileName);
            return EpubCacheManager.getInstance().readVersion(in);
        } catch (Exception e) {
            final String when = "Can't load an asset: " + assetFileName;
            Log.e(TAG, when, e);
            throw new KoboException(when);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close CSS asset stream: " + assetFileName, e);
                }
            }
        }
    }

    /**
     * Any Throwable from the telephony lookup is logged and swallowed. A null or empty operator
     * name becomes None, and the result then goes through XmlParser.stripNonAlphanumeric.
     */
    private String getCarrierName(Context context) {
        String carrier = null;
        try {
            TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrier = telephonyMgr.getNetworkOperatorName();
        } catch (Throwable e) {
            Log.e(TAG, "context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName() failed", e);
        } finally {
            if (TextUtils.isEmpty(carrier)) {
                carrier = NO_OPERATOR;
            }
        }

        return XmlParser.stripNonAlphanumeric(carrier);
    }

    private String getMetaString(Bundle metaData, String key, String defaultValue) {
        String value = metaData.getString(key);
        // Falls back to the default only for a missing or null entry; an empty string in the
        // meta-data is returned as it is.
        return (value != null) ? value : defaultValue;
    }

    public static int getCssVersion() {
        return cssVersion;
    }

    public static int getJsVersion() {
        return jsVersion;
    }

    public static boolean hasAppContext() {
        // False before onCreate has stored the context, and also when that context yields no
        // application context.
        return (appContext != null) && (appContext.getApplicationContext() != null);
    }

    public static boolean hasDemoUser() {
    	// Needs both parts: a demo account built from meta-data and a non-empty device id.
    	return (demoUser != null) && !TextUtils.isEmpty(deviceId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else, so getAppContext and hasAppContext give answers for the
        // rest of startup.
        Application.appContext = getApplicationContext();
        ContentRepository.init(getApplicationContext(), HttpServerApi.getInstance());
        Application.networkOperator = getCarrierName(Application.appContext);
        // force instantiation on main thread
        MainThreadHandler.instance.getClass();

        try {
            // metaData is the application's meta-data Bundle. Boolean flags read without a default
            // come back false when their key is absent.
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            debugMode = metaData.getBoolean(KEY_DEBUG);
            updateEnabled = metaData.getBoolean(KEY_DO_UPDATE);
            hasOnScreenButtons = metaData.getBoolean(KEY_HAS_ON_SCREEN_BUTTONS);
            affiliate = getMetaString(metaData, KEY_AFFILIATE, Application.DEFAULT_AFFILIATE);
            partner = getMetaString(metaData, KEY_PARTNER, Application.DEFAULT_PARTNER);
            partnerDir = getMetaString(metaData, KEY_PARTNER_DIR, Application.DEFAULT_PARTNER_DIR);
            tabletPlatformId = getMetaString(metaData, KEY_TABLET_PLATFORM, Application.DEFAULT_TABLET_PLATFORM_ID);
            isTablet = metaData.getBoolean(KEY_IS_TABLET, DEFAULT_FLAG);
            showEula = metaData.getBoolean(KEY_SHOW_EULA, DEFAULT_FLAG);
            partnerDirName = partnerDir;
            dbName = partnerDir;
            partnerPath = partnerDir + File.separator;
            hasAllLanguages = metaData.getBoolean(KEY_HAS_ALL_LANGUAGES, DEFAULT_FLAG);
            String demoUserId = getMetaString(metaData, KEY_DEMO_USER_ID, "");
            String demoUserKey = getMetaString(metaData, KEY_DEMO_USER_KEY, "");
            // The demo account is created only when both the id and the key are non-empty;
            // otherwise demoUser keeps its previous value, null at first.
            if (!TextUtils.isEmpty(demoUserId) && !TextUtils.isEmpty(demoUserKey)) {
                demoUser = new UserAccount(demoUserId, demoUserKey, "", false);
            }
            // Spaces are removed, so a meta-data value of AB 12 becomes AB12.
            deviceId = getMetaString(metaData, KEY_DEMO_DEVICE_ID, "").replace(" ", "");
            // Example: a partnerDirAndDBName value of Books gives partnerPath Books/ and a dataDir
            // of the external files directory followed by /Books/. The epubs/, images/ and
            // updates/ subfolders sit beneath it.
            dataDir = appContext.getExternalFilesDir(null) + File.separator + partnerPath;
            epubDir = dataDir + EPUBS_DIR;
            imageDir = dataDir + IMAGES_DIR;
            updateDir = dataDir + UPDATES_DIR;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, MSG_METADATA_ERROR, e);
            throw new KoboException(MSG_METADATA_ERROR, e);
        }
        // If either asset fails to load, the exception propagates out of onCreate; the Integer
        // result is unboxed into the int field.
        cssVersion = loadAsset("kobo-android.css");
        jsVersion = loadAsset("kobo.js");
        try {
            PackageInfo packageInfo = Application.appContext.getPackageManager().getPackageInfo(Application.appContext.getPackageName(), 0);
            // The package values replace the 1.0 and 1 defaults.
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, MSG_PACKAGE_INFO_ERROR, e);
            throw new KoboException(MSG_PACKAGE_INFO_ERROR, e);
        }
        AppServices.getInstance().start(this);
        
        ContentRepository.getInstance();
        // Sync is enabled only if the network is connected at this moment; later connectivity
        // changes are broadcast to the ConnectivityReceiver registered below.
        HttpServerApi.getInstance().setSyncEnabled(AppUtils.isNetworkConnected(this));
        
        CookieSyncManager.createInstance(this);
        
        // Runs after dataDir and its subfolder paths have been computed above.
        AppUtils.createStorageDirectories();
        
        // register the broadcast receiver for network connection changes
        ConnectivityReceiver br = new ConnectivityReceiver();
        registerReceiver(br, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        TapjoyConnect.getTapjoyConnectInstance(getApplicationContext());
        
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTerminate() {
        AppServices.getInstance().stop();
        TapjoyConnect.getTapjoyConnectInstance(getApplicationContext()).finalize();
        AnalyticsTracker.getInstance().stopTracking();
    }

    private void applySamsungOverrides() {
    	affiliate = "samsung";
    	tabletPlatformId = "00000000-0000-0000-0000-000000014500";
    	isTablet = true;
    }
    
}
