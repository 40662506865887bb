/*
 * Builds the store URLs the web layer loads by parsing a base URL and appending query parameters
 * through Uri.Builder. Most builders start from appendCommonParams, which adds app, device and
 * market identifiers and the signed-in user's id. They then add their own parameters and the
 * current language code. getPageUrl maps a DeepLinkHandler action name to a page address from the
 * current store configuration. buildPurchaseUrl also signs the request with a SHA-256 hash, and
 * swapLanguage rewrites the language parameter of an existing URL after updating the stored
 * language.
 */
package com.mirivio.samsung.android.web;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.config.StoreConfig;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.RequestTemplates;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.util.StringBytes;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class UrlBuilder {

	public static final String PARAM_APP_VERSION = "pwsav";
	public static final String PARAM_DEVICE_ID = "pwsdid";
	public static final String PARAM_OS_VERSION = "pwspov";
	public static final String PARAM_PLATFORM_TYPE = "pwspt";
	public static final String PARAM_PRODUCT_ID = "pwspid";
	public static final String PARAM_DEVICE_MODEL = "pwsdm";
	public static final String PARAM_ID = "id";
	public static final String PARAM_CONTENT_TYPE = "ctype";
	public static final String PARAM_USER_KEY = "wsukey";
	public static final String PARAM_PURCHASE_KEY = "pwspkey";
	public static final String PARAM_TIMESTAMP = "pwst";
	public static final String PARAM_APP_ID = "wsa";
	public static final String PARAM_CF_VERSION = "wscfv";
	public static final String PARAM_USER_ID = "wsuid";
	public static final String PARAM_CLIENT_FORMAT = "wscf";
	public static final String PARAM_MARKET_CODE = "wsmc";
	public static final String PARAM_AFFILIATE = "affiliate";
	public static final String PARAM_QUERY = "q";
	public static final String PARAM_LANGUAGE = "wslang";

	private static final String TAG = UrlBuilder.class.getSimpleName();
	public static UrlBuilder INSTANCE = new UrlBuilder();

	private UrlBuilder() {
	}

	/**
	 * Text form of the language parameter, matched literally by swapLanguage.
	 */
	private String languageQuery(String id) {
		return PARAM_LANGUAGE + "=" + id;
	}

	/**
	 * Values are appended, not replaced, so a base URL that already has one of these keys ends up
	 * with it twice; wsuid is added only when an account exists.
	 */
	private Uri.Builder appendCommonParams(String url) {
		UserAccount account = ContentRepository.getInstance().getCurrentUser();
		String userId = null;
		if(account != null) {
			userId = account.getUserId();
		}

		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter(PARAM_APP_ID, Application.affiliate)
				.appendQueryParameter(PARAM_CF_VERSION, DeviceInfo.instance.getWebViewVersion())
				.appendQueryParameter(PARAM_CLIENT_FORMAT, "kepub")
				.appendQueryParameter(PARAM_MARKET_CODE, Application.networkOperator)
				.appendQueryParameter(PARAM_APP_VERSION, Application.versionName)
				.appendQueryParameter(PARAM_PRODUCT_ID, DeviceInfo.instance.getDeviceId());

		if(userId != null) {
			builder.appendQueryParameter(PARAM_USER_ID, userId);
		}

		return builder;
	}

	/**
	 * Proxy URL pages serve create, login and checkout; the store URL serves home and search; the
	 * configured password page serves forgot password. Any other action, such as ContentPurchased,
	 * returns null.
	 */
	public String getPageUrl(String action) {
		StoreConfig config = ContentRepository.getInstance().getCurrentConfig();

		return action.equals(DeepLinkHandler.ACTION_CREATE_REQUEST)
				? config.getWebstoreProxyUrl() + "/create.html"
				: action.equals(DeepLinkHandler.ACTION_AUTH_REQUEST)
				? config.getWebstoreProxyUrl() + "/login.html"
				: action.equals(DeepLinkHandler.ACTION_PURCHASE_REQUEST)
				? config.getWebstoreProxyUrl() + "/checkout.html"
				: action.equals(DeepLinkHandler.ACTION_WEBSTORE_HOME)
				? config.getWebstoreUrl() + "/home.html"
				: action.equals(DeepLinkHandler.ACTION_FORGOT_PASSWORD)
				? config.getPasswordRetrievalUrl()
				: action.equals(DeepLinkHandler.ACTION_WEBSTORE_SEARCH)
				? config.getWebstoreUrl() + "/search.html"
				: null;
	}

	public String buildSearchUrl(String url, String query) {
		return appendCommonParams(url).appendQueryParameter(PARAM_QUERY, query)
				.appendQueryParameter(PARAM_LANGUAGE, ContentRepository.getInstance().getLanguageCode())
				.build().toString();
	}

	/**
	 * Needs a current user, whose key is read directly. The hash input joins getLastError(), the
	 * user key, the content id and the millisecond timestamp in that order. The same timestamp
	 * text is sent as pwst and the encoded digest as pwspkey. Returns null if SHA-256 or UTF-8 is
	 * unavailable.
	 */
	public String buildPurchaseUrl(String url, String contentId, boolean includeId) {

		String timestamp = Long.toString(new Date().getTime());
		String userKey = ContentRepository.getInstance().getCurrentUser().getUserKey();
		// String concatenation turns a null part into the text "null" in the hash input rather
		// than failing.
		String preHash = ContentRepository.getInstance().getLastError()
				+ userKey
				+ contentId
				+ timestamp;

		String postHash = null;
		MessageDigest md;

		try {
			md = MessageDigest.getInstance("SHA-256");
			md.reset();
			md.update(preHash.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "appendPurchaseRequestParamsToURL", e);

			return null;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "appendPurchaseRequestParamsToURL", e);

			return null;
		}

		postHash = StringBytes.encodeBytes(md.digest());
		Uri.Builder builder = appendCommonParams(url);

		if(includeId) {
			builder.appendQueryParameter(PARAM_ID, contentId);
		}

		return builder.appendQueryParameter(PARAM_CONTENT_TYPE, "5")
				.appendQueryParameter(PARAM_USER_KEY, userKey)
				.appendQueryParameter(PARAM_PURCHASE_KEY, postHash)
				.appendQueryParameter(PARAM_TIMESTAMP, timestamp)
				.appendQueryParameter(PARAM_LANGUAGE, ContentRepository.getInstance().getLanguageCode())
				.build().toString();
	}

	/**
	 * Adds no common parameters, only a fixed affiliate value and the language code.
	 */
	public String buildAffiliateUrl(String url) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter(PARAM_AFFILIATE, "Kobo")
				.appendQueryParameter(PARAM_LANGUAGE, ContentRepository.getInstance().getLanguageCode());

		return builder.build().toString();
	}

	/**
	 * pwsdid is filled from ContentRepository.getLastError(), the same value that starts the
	 * purchase hash.
	 */
	public String buildDeviceUrl(String url) {
		Uri.Builder builder = appendCommonParams(url);
		builder.appendQueryParameter(PARAM_DEVICE_ID, ContentRepository.getInstance().getLastError())
				.appendQueryParameter(PARAM_OS_VERSION, Integer.toString(Build.VERSION.SDK_INT))
				.appendQueryParameter(PARAM_PLATFORM_TYPE, DeviceInfo.instance.getDeviceType())
				.appendQueryParameter(PARAM_DEVICE_MODEL, RequestTemplates.DEVICE_MODEL)
				.appendQueryParameter(PARAM_LANGUAGE, ContentRepository.getInstance().getLanguageCode());

		return builder.build().toString();
	}

	public String buildLanguageUrl(String url) {
		return appendCommonParams(url).appendQueryParameter(PARAM_LANGUAGE, ContentRepository.getInstance().getLanguageCode())
				.build().toString();
	}

	/**
	 * Rewrites by plain text: every occurrence of "wslang=<old>" becomes "wslang=<new>". Example:
	 * "...?wslang=en" with a new code "fr" gives "...?wslang=fr". If updateLanguage returns false
	 * the URL comes back unchanged. Without a wslang parameter the search text is "wslang=null",
	 * which matches only if that literal text is present.
	 */
	public String swapLanguage(String url) {
		Uri uri = Uri.parse(url);
		String language = uri.getQueryParameter(PARAM_LANGUAGE);

		if(ContentRepository.getInstance().updateLanguage(language)) {
			url = uri.toString().replace(languageQuery(language), languageQuery(ContentRepository.getInstance().getLanguageCode()));
		}

		return url;
	}
}
