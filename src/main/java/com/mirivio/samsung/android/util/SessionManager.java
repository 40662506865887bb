/*
 * Coordinates sign-in and sign-out across settings, stored content, downloads and open screens.
 * login clears cached content and saves the new account; when a different user from the previous
 * one signs in, it also resets settings and clears with the IN_CLOUD_LIBRARY filter. logout
 * disables downloads, restores the fallback account, and clears cookies and web-store history.
 * Both methods end by notifying ActivitiesManager.
 */
package com.mirivio.samsung.android.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.model.ContentOriginFilter;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.data.BookStorage;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.download.DownloadNotifier;
import com.mirivio.samsung.android.screens.tablet.WebStore;
import com.mirivio.samsung.android.share.facebook.FacebookManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Eagerly created singleton, with the sign-out-pending flag kept in memory.
 */
public class SessionManager {
    private static SessionManager instance = new SessionManager();
    private boolean signOutPending;
    private SessionManager() {}
    public static SessionManager getInstance() { return instance; }

    /**
     * The previous id is read before being overwritten, so the comparison sees the last user. An
     * empty previous id, as on a first sign-in, counts as the same user: settings stay and the
     * starting filter is used. Downloads are turned back on because logout disables them.
     */
    public void login(final UserAccount account, String token) {
        String prevUserId = SettingsImpl.getInstance().getPreviousUserId();
        SettingsImpl.getInstance().setPreviousUserId(account.getUserId());
        ContentOriginFilter userCacheType = ContentOriginFilter.KOBO;
        if (!TextUtils.isEmpty(prevUserId) && !account.getUserId().equals(prevUserId)) {
            userCacheType = ContentOriginFilter.IN_CLOUD_LIBRARY;
            SettingsImpl.getInstance().resetToDefaults();
        }
        ContentRepository.getInstance().clearContent(userCacheType);
        ContentRepository.getInstance().saveAccount(account);
        ContentRepository.getInstance().getCurrentConfig().setCurrency(token);
        DownloadNotifier.getInstance().setDisabled(false);
        ActivitiesManager.instance.notifyRemoteContent();
    }

    public void setSignOutPending(boolean signOutPending) {
    	this.signOutPending = signOutPending;
    }

    public void logout() {
        Logger.global.log(Level.INFO, "Logout.");
        final BookStorage bookStorage = ContentRepository.getInstance();
        bookStorage.getFallbackAccount();
        ActivitiesManager.instance.refreshLibrary();
        DownloadNotifier.getInstance().setDisabled(true);
        // the task is submitted to the background pool on construction
        new BackgroundTask() {

			@Override
			public void run() {
				bookStorage.clearContent(ContentOriginFilter.KOBO);
			}
        	
        };
        // The content clear above runs asynchronously, so it may still be in progress after the
        // fallback account is saved and after logout returns.
        bookStorage.saveAccount(bookStorage.restoreFallbackUser());
        FacebookManager.INSTANCE.logoutSilently();
    	CookieManager.getInstance().removeSessionCookie();
    	// clear history in the web store
    	Intent intent = new Intent(WebStore.ACTION_CLEAR_HISTORY);
		LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
        ActivitiesManager.instance.notifyRemoteContent();
    }

    /**
     * Returns true only when the flag is set and a user other than an anonymous one is signed in.
     */
    public boolean isSignOutPending() {
    	return this.signOutPending && !ContentRepository.getInstance().isNotSignedIn();
    }
}
