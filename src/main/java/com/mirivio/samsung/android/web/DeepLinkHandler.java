/*
 * Turns each URL the store web view is about to open into a UrlAction. The action says whether to
 * open the URL outside the app, ignore it, load it now, or hand it to the host screen (deferred).
 * Web URLs pass through unchanged and mail or phone links go outside the app. Other schemes that
 * are not SCHEME_KOBO become an empty deferred action. SCHEME_KOBO links are dispatched on their
 * authority, which may sign the user in, mark a purchase or build a follow-up page URL through
 * UrlBuilder. A returnUrl that is itself a SCHEME_KOBO link is processed recursively, so chained
 * app links collapse into one result.
 */
package com.mirivio.samsung.android.web;

import android.net.Uri;
import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.bookmark.BookmarkHelper;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.screens.Login;
import com.mirivio.samsung.android.screens.WebActivity;
import com.mirivio.samsung.android.screens.tablet.WebStore;
import com.mirivio.samsung.android.util.SessionManager;

public class DeepLinkHandler {
	
	public static final String ACTION_AUTH_REQUEST = "UserAuthenticateRequest";
	public static final String ACTION_AUTHENTICATED = "UserAuthenticated";
	public static final String ACTION_CREATE_REQUEST = "UserCreateRequest";
	public static final String ACTION_CREATED = "UserCreated";
	public static final String ACTION_FORGOT_PASSWORD = "ForgotPassword";
	public static final String ACTION_CONTENT_DOWNLOAD = "ContentDownload";
	public static final String ACTION_PURCHASE_REQUEST = "ContentPurchaseRequest";
	public static final String ACTION_PURCHASED = "ContentPurchased";
	public static final String ACTION_WEBSTORE_HOME = "WebstoreHome";
	public static final String ACTION_LIBRARY_SYNC = "AppLibrarySync";
	public static final String ACTION_WEBSTORE_SEARCH = "WebstoreSearch";

	public static final String SCHEME_KOBO = "kobo";
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS = "https";
	public static final String SCHEME_TEL = "tel";
	public static final String PROTOCOL_VERSION = "1.5";

	private static final String PARAM_RETURN_URL = "returnUrl";
	private static final String PARAM_LOGIN_URL = "loginUrl";
	private static final String PARAM_USER_ID = "userId";
	private static final String PARAM_USER_KEY = "userKey";
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_CURRENCY = "currency";
	private static final String PARAM_CREATE_URL = "createUrl";
	private static final String PARAM_CONTENT_ID = "contentID";
	private static final String PARAM_PURCHASE_URL = "purchaseUrl";

	/**
	 * Shared instance used by StoreWebView; the private constructor keeps other classes from
	 * creating more.
	 */
	public static DeepLinkHandler INSTANCE = new DeepLinkHandler();

	private DeepLinkHandler() {
	}

	/**
	 * True when the scheme is a substring of "mailto:" (so "mailto" matches) or contains
	 * SCHEME_TEL; the scheme must be non-null.
	 */
	private boolean isMailOrTelScheme(Uri uri) {
		return ("mailto:".contains(uri.getScheme()) || uri.getScheme().contains(SCHEME_TEL));
	}

	/**
	 * Expects url to have a scheme, since getScheme() is dereferenced without a null check;
	 * SCHEME_KOBO links must also have an authority.
	 */
	public UrlAction processUrl(String url, WebActivity activity) {

		boolean deferred = false;
		String followUrl = null;
		String followTitle = null;
		UrlAction action = null;
		Uri uri = Uri.parse(url);

		if (Application.debugMode) {
			Log.d("processKoboEvent", url);
		}

		// Uses contains rather than equals, so "https" already passes the first test; the URL
		// comes back for an immediate load with no title.
		if (uri.getScheme().contains(SCHEME_HTTP) || uri.getScheme().contains(SCHEME_HTTPS)) {
			action = new UrlAction(url, null, false);
		} else if (isMailOrTelScheme(uri)) {
			action = UrlAction.EXTERNAL;
		}
		else if (!uri.getScheme().contains(SCHEME_KOBO)) {
			action = new UrlAction(null, null, true);
		}
		else if(Application.hasDemoUser()) {
			action = UrlAction.IGNORED;
		}
		else {
			// Authorities are compared case-sensitively. An unknown authority leaves followUrl
			// null and deferred false, giving an action with no URL unless a returnUrl redirect
			// applies.
			String authority = uri.getAuthority();
			if (authority.equals(ACTION_AUTH_REQUEST)) {
				followUrl = uri.getQueryParameter(PARAM_LOGIN_URL);
				followUrl = UrlBuilder.INSTANCE.buildDeviceUrl(followUrl);
				followTitle = Application.getAppContext().getString(R.string.hs);
			} else if (authority.equals(ACTION_AUTHENTICATED)
					|| authority.equals(ACTION_CREATED)) {

				// Only signs in when no account or an anonymous one is current, so a repeated
				// callback does not replace an already signed-in account.
				final UserAccount currentAccount = ContentRepository.getInstance().getCurrentUser();
				if(currentAccount == null || currentAccount.isAnonymous()) {
					String userId = uri.getQueryParameter(PARAM_USER_ID);
					String userKey = uri.getQueryParameter(PARAM_USER_KEY);
					String email = uri.getQueryParameter(PARAM_EMAIL);

					SessionManager.getInstance().login(
							new UserAccount(userId, userKey, email, false),
							uri.getQueryParameter(PARAM_CURRENCY));
				}

				// returnUrl is both the page to continue to here and the redirect checked below;
				// outside the WebStore screen the continuation is deferred.
				followUrl = uri.getQueryParameter(PARAM_RETURN_URL);
				deferred = !(activity instanceof WebStore);

				// The Login screen closes itself once the sign-in or account creation callback
				// arrives.
				if(activity instanceof Login) {
					activity.finish();
				}

			} else if (authority.equals(ACTION_CREATE_REQUEST)) {
				followUrl = uri.getQueryParameter(PARAM_CREATE_URL);
				followUrl = UrlBuilder.INSTANCE.buildDeviceUrl(followUrl);
				followTitle = Application.getAppContext().getString(R.string.aC);

			} else if (authority.equals(ACTION_FORGOT_PASSWORD)) {
				followUrl = UrlBuilder.INSTANCE.getPageUrl(ACTION_FORGOT_PASSWORD);
				followUrl = UrlBuilder.INSTANCE.buildAffiliateUrl(followUrl);
				followTitle = Application.getAppContext().getString(R.string.eH);

			} else if (authority.equals(ACTION_PURCHASE_REQUEST)) {
				String contentId = uri.getQueryParameter(PARAM_CONTENT_ID);

				followUrl = uri.getQueryParameter(PARAM_PURCHASE_URL);
				// includeId is false, so the content id goes only into the purchase hash, not into
				// a separate id parameter.
				followUrl = UrlBuilder.INSTANCE.buildPurchaseUrl(followUrl, contentId, false);
				followTitle = Application.getAppContext().getString(R.string.eS);

			} else if (authority.equals(ACTION_PURCHASED)) {

				// Asks the web store screen to clear its history on its next load before returnUrl
				// is followed.
				if(activity instanceof WebStore) {
					((WebStore)activity).setClearHistoryOnLoad(true);
				}

				String contentId = uri.getQueryParameter(PARAM_CONTENT_ID);
				BookmarkHelper.instance.markPurchased(contentId);

				followUrl = uri.getQueryParameter(PARAM_RETURN_URL);

			} else if (authority.equals(ACTION_CONTENT_DOWNLOAD)) {

				String contentId = uri.getQueryParameter(PARAM_CONTENT_ID);
				BookmarkHelper.instance.showSyncMessage(contentId);

				// Returns early, so a returnUrl on a download link is never followed.
				return UrlAction.IGNORED;
			} else if(authority.equals(ACTION_WEBSTORE_HOME)
					|| authority.equals(ACTION_LIBRARY_SYNC)) {

				// These only signal the host screen: followUrl stays null and the action is
				// deferred.
				deferred = true;
			}

			// If we've got a redirect, process that next
			String redirectUrl = uri.getQueryParameter(PARAM_RETURN_URL);
			uri = redirectUrl != null ? Uri.parse(redirectUrl) : null;

			String scheme = uri != null ? uri.getScheme() : null;
			action = scheme != null && scheme.contains(DeepLinkHandler.SCHEME_KOBO)
					? processUrl(redirectUrl, activity)
					: new UrlAction(followUrl, followTitle, deferred);
		}

		return action;
	}

}
