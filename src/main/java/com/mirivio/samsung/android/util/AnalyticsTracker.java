/*
 * Sends usage events and page views to Google Analytics through one shared GoogleAnalyticsTracker.
 * The first getInstance call runs the private constructor. It picks the account id, builds the
 * session label and starts the tracker. After that, every report method logs the event name
 * locally and forwards it as category, action, label and value. Most events use the
 * partner_affiliate session tag as their label, while bookmarks carry an id_title_type label.
 */
package com.mirivio.samsung.android.util;

import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.model.VolumeInfo;

public class AnalyticsTracker {

	/**
	 * Created lazily by getInstance; the static fields trackingAccountId and sessionTag are only
	 * filled once this exists, because only the constructor sets them.
	 */
	private static AnalyticsTracker instance;

	public final static String PURCHASE_PATH = "/Purchase";
	public final static String VOLUME_DETAILS_PATH = "/VolumeDetails";
	public final static String READING_PATH = "/Reading";
	public final static String LIBRARY_PATH = "/Library";
	public final static String DISCOVER_PATH = "/Discover";
	public final static String SEARCH_PATH = "/Search";
	public final static String TRACKING_URL = "TrackingURL";

	/**
	 * Prepended to every page passed to trackPage, so LIBRARY_PATH is recorded as
	 * /Android/Library.
	 */
	private final static String ANDROID_PREFIX = "/Android";

	private final static String APP_NAME = "Kobo Android";
	
	/**
	 * Passed to tracker.start as the interval, in seconds, between dispatches of queued hits.
	 */
	private static final int DISPATCH_INTERVAL_SECONDS = 30;

	private static final String TAG = AnalyticsTracker.class.getSimpleName();
	
	private static final String CATEGORY_APPLICATION = "Application";
	private static final String CATEGORY_CONTENT = "Content";
	private static final String CATEGORY_STORE = "Store";
	
	private static final String EVENT_APP_STARTED = "ReportEvent_AppStarted";
	private static final String EVENT_APP_STOPPED = "ReportEvent_AppStopped";
	
	private static final String EVENT_SIDELOAD= "SideLoadePub";
	private static final String EVENT_ANNOTATE_BOOK = "annotate_Book";
	private static final String EVENT_HIGHLIGHT_BOOK = "highlight_Book";
	private static final String EVENT_EXPLICIT_BOOKMARK = "ReportEvent_ExplicitBookmark";
	
	private static final String EVENT_STORE_VIEWED = "ReportEvent_StoreViewed";
	private static final String EVENT_RATE_APP_YES = "ReportEvent_RateAppYes";
	private static final String EVENT_RATE_APP_NO = "ReportEvent_RateAppNo";
	
	//Constants for use in the google analytics api
	private static final int NO_VALUE = 0;
	
	private static final String UA_ID_PRODUCTION = "UA-XXXXXXXX-1";
	private static final String UA_ID_DEVELOPMENT = "UA-XXXXXXXX-2";

	private GoogleAnalyticsTracker tracker;

	private static String trackingAccountId;

	private static String sessionTag;

	/**
	 * Numeric content type codes; the values skip numbers, so callers must use getCode rather than
	 * ordinal(), which is 4 for KBContentTypeKEpub while its code is 6.
	 */
	private enum ContentType {
		KBContentTypeKXML(0),
		KBContentTypeEPub(1),
		KBContentTypePDF(2),
		KBContentTypeEpubSample(3),
		KBContentTypeKEpub(6),
		KBContentTypeNewspaper(10),
		KBContentTypeMagazine(11);

		private int code;

		private ContentType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
	
	private int resolveContentType(VolumeInfo v) {
		return ContentType.KBContentTypeKEpub.getCode();
	}

	private AnalyticsTracker() {
		Log.i(TAG, "App Tracking started");
		// Starts from the development id and switches to production only when debug mode is off,
		// so only a non-debug run reports to UA_ID_PRODUCTION.
		trackingAccountId = UA_ID_DEVELOPMENT;
		if(!Application.debugMode){
			trackingAccountId = UA_ID_PRODUCTION;
		}
		// Label shared by most events; for example, partner p1 and affiliate a2 give p1_a2.
		sessionTag = Application.partner+"_"+Application.affiliate;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setProductVersion(APP_NAME, Application.versionName);
		tracker.start(trackingAccountId, DISPATCH_INTERVAL_SECONDS, Application.getAppContext());
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two trackers and start the
	 * underlying tracker twice.
	 */
	public static synchronized AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	public void reportAppStopped(long duration) {
		// duration is in milliseconds and is truncated to whole seconds for the event value, e.g.
		// 90500 becomes 90.
		int seconds = (int) (duration / 1000);
		Log.i(TAG, EVENT_APP_STOPPED + " - " + seconds + " seconds");
		tracker.trackEvent(CATEGORY_APPLICATION, EVENT_APP_STOPPED, sessionTag, seconds);
	}
	
	public void reportExplicitBookmark(VolumeInfo volume) {
		Log.i(TAG, EVENT_EXPLICIT_BOOKMARK);
		// The label joins id, title and content code with underscores; resolveContentType returns
		// 6, so id 123 titled Emma gives 123_Emma_6.
		String sku = volume.getId()+"_"+volume.getTitle()+"_"+resolveContentType(volume);
		tracker.trackEvent(CATEGORY_CONTENT, EVENT_EXPLICIT_BOOKMARK, sku, NO_VALUE);
	}
	
	public void trackPage(String page) {
		Log.i(TAG, page);
		tracker.trackPageView(ANDROID_PREFIX + page);
	}

	/**
	 * NO_VALUE, 0, fills the event value slot for events that carry no measurement.
	 */
	public void reportAppStarted() {
		Log.i(TAG, EVENT_APP_STARTED);
		tracker.trackEvent(CATEGORY_APPLICATION, EVENT_APP_STARTED, sessionTag, NO_VALUE);
	}
	
	public void reportSideLoaded() {
		Log.i(TAG, EVENT_SIDELOAD);
		tracker.trackEvent(CATEGORY_CONTENT, EVENT_SIDELOAD, sessionTag, NO_VALUE);
	}
	
	public void stopTracking() {
		Log.i(TAG, "App Tracking stopped");
		tracker.stop();
	}
	
	public void reportAnnotateBook() {
		Log.i(TAG, EVENT_ANNOTATE_BOOK);
		tracker.trackEvent(CATEGORY_CONTENT, EVENT_ANNOTATE_BOOK, sessionTag, NO_VALUE);
	}
	
	public void reportHighlightBook() {
		Log.i(TAG, EVENT_HIGHLIGHT_BOOK);
		tracker.trackEvent(CATEGORY_CONTENT, EVENT_HIGHLIGHT_BOOK, sessionTag, NO_VALUE);
	}
	
	public void reportStoreViewed(){
		Log.i(TAG, EVENT_STORE_VIEWED);
		tracker.trackEvent(CATEGORY_STORE, EVENT_STORE_VIEWED, sessionTag, NO_VALUE);
	}
	
	public void reportRateAppNo(){		
		Log.i(TAG, EVENT_RATE_APP_NO);
		tracker.trackEvent(CATEGORY_STORE, EVENT_RATE_APP_NO, sessionTag, NO_VALUE);
	}
	
	public void reportRateAppYes(){
		Log.i(TAG, EVENT_RATE_APP_YES);
		tracker.trackEvent(CATEGORY_STORE, EVENT_RATE_APP_YES, sessionTag, NO_VALUE);
	}
	
	

}
