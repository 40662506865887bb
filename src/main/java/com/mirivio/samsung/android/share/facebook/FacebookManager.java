package com.mirivio.samsung.android.share.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FbDialog;
import com.facebook.android.Util;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.ui.UIHelper;

/**
 * Singleton for Facebook sharing. Each public request becomes an action. The action runs at once
 * when a session is stored. Otherwise its arguments are parked in pendingDialogParams while a
 * permission dialog is shown by id.
 */
public class FacebookManager {

	/**
	 * Status messages and highlighted wall text are ellipsized to this many characters.
	 */
	public static final int MAX_STATUS_LENGTH = 140;

	public static final int FACEBOOK_ACTIVITY_REQUEST_CODE = 40342;

	public static final int PERMISSION_REQUEST_CODE = 50000;
	public static final int PUBLISH_DIALOG_REQUEST_CODE = 50001;

	/**
	 * Bundle key holding one of the ACTION_* values. startAuthorization rebuilds the action from
	 * it, so a new action also needs a case there.
	 */
	static final String ACTION_KEY = "FACEBOOK_ACTION_KEY";
	static final int ACTION_LOGIN = 1;
	static final int ACTION_POST_TO_WALL = 2;
	static final int ACTION_POST_TO_STATUS = 3;
	static final int ACTION_POST_BOOK_TO_WALL = 4;

	/** The Facebook application id. */
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String TAG = FacebookManager.class.getSimpleName();

	/** Broadcast when login succeeds. */
	public static final String ACTION_LOGIN_SUCCESSFUL = FacebookManager.class.getName() + ".loginSuccessful";

	/** Broadcast when logout succeeds. */
	public static final String ACTION_LOGOUT_SUCCESSFUL = FacebookManager.class.getName() + ".logoutSuccessful";

	/** Broadcast when an error occurs. */
	public static final String ACTION_ERROR_DIALOG = FacebookManager.class.getName() + ".errorDialog";

	/**
	 * Broadcast filter for #ACTION_LOGIN_SUCCESSFUL intent.
	 */
	public static final IntentFilter LOGIN_SUCCESSFUL_FILTER = new IntentFilter(ACTION_LOGIN_SUCCESSFUL);

	/**
	 * Broadcast filter for #ACTION_LOGOUT_SUCCESSFUL intent.
	 */
	public static final IntentFilter LOGOUT_SUCCESSFUL_FILTER = new IntentFilter(ACTION_LOGOUT_SUCCESSFUL);

	/**
	 * Broadcast filter for #ACTION_ERROR_DIALOG intent.
	 */
	public static final IntentFilter ERROR_DIALOG_FILTER = new IntentFilter(ACTION_ERROR_DIALOG);
	/**
	 * Created eagerly. pendingDialogParams lives on this one instance, so only one pending dialog
	 * can be tracked at a time.
	 */
	public static final FacebookManager INSTANCE = new FacebookManager();

	/** Facebook permissions requested on authorization. */
	private static final String[] PUBLISH_PERMISSIONS = new String[] { "publish_stream", "offline_access" };

	/** Arguments of the dialog that is about to be shown */
	private Bundle pendingDialogParams;

	private FacebookManager() {
	}

	/**
	 * Rebuilds the action recorded in dialogParams after the round trip through the dialog id. A
	 * missing ACTION_KEY reads as 0 and matches no case, so the result is null, as it is for any
	 * unknown value.
	 */
	private FbDialog startAuthorization(Activity activity, Bundle dialogParams, int requestCode) {

		FacebookAuthenticatedAction facebookActionObj = null;
		Facebook session = createSession();

		switch (dialogParams.getInt(ACTION_KEY)) {
		case ACTION_LOGIN:
			facebookActionObj = new ExplicitLoginAction(activity, session);
			break;
		case ACTION_POST_BOOK_TO_WALL:
			facebookActionObj = new PostBookToWallAction(activity, session, dialogParams);
			break;
		case ACTION_POST_TO_STATUS:
			facebookActionObj = new PostToStatusAction(activity, session, dialogParams);
			break;
		case ACTION_POST_TO_WALL:
			facebookActionObj = new PostToWallAction(activity, session, dialogParams);
			break;
		}

		return facebookActionObj == null ? null : session.authorize(
				activity, PUBLISH_PERMISSIONS, -1, facebookActionObj, requestCode);
	}

	/**
	 * With a demo user nothing happens. With sync disabled an error message is shown. With no
	 * stored session the action's arguments are kept and the permission dialog is shown, and
	 * createDialog later rebuilds the action from them.
	 */
	private void performAuthenticated(final Activity activity, final FacebookAuthenticatedAction action) {

		if (!Application.hasDemoUser()) {
			if (!HttpServerApi.getInstance().isSyncEnabled()) {
				FacebookHelper.INSTANCE.showErrorMessage(activity, action.getTitleResource());
			} else {
				if (!isLoggedIn()) {
					// Dialogs are shown on the UI thread. pendingDialogParams is set before
					// showDialogById because createDialog reads it for PERMISSION_REQUEST_CODE.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pendingDialogParams = action.createArguments();
							UIHelper.INSTANCE.showDialogById(activity, PERMISSION_REQUEST_CODE);
						}
					});
				} else {
					action.perform();
				}
			}
		}
	}

	private void performNonAuthenticated(FacebookNonAuthenticatedAction noAuthAction) {
		noAuthAction.perform();
	}

	/**
	 * Only the two wall actions get a publish dialog; any other ACTION_KEY yields null. The feed
	 * fields come from the nested bundle under DIALOG_PARAMS_EXTRA_KEY.
	 */
	private FbDialog startPublishDialog(Activity activity, Bundle dialogParams, int requestCode) {
		FbDialog dialog = null;
		switch (dialogParams.getInt(ACTION_KEY)) {
		case ACTION_POST_BOOK_TO_WALL:
		case ACTION_POST_TO_WALL:
			java.lang.String action = "stream.publish";
			dialog = createSession().dialog(activity,
					action,
					dialogParams.getBundle(PostToWallAction.DIALOG_PARAMS_EXTRA_KEY),
					new PostToWallAction.PostToWallListener(activity),
					requestCode);
			break;
		}

		return dialog;
	}

	/**
	 * Create the Facebook dialog for the given dialog id
	 * 
	 * @param activity
	 *              the activity showing the dialog
	 * @param id
	 *              of the dialog
	 * @return the created dialog, or null for an unknown id
	 */
	public Dialog createDialog(Activity activity, int id) {
		// Both cases read pendingDialogParams, so it must be set before the id is shown. A null
		// value would fail in getInt.
		FbDialog dlg = null;
		switch (id) {
		case PERMISSION_REQUEST_CODE:
			dlg = startAuthorization(activity, pendingDialogParams, PERMISSION_REQUEST_CODE);
			break;
		case PUBLISH_DIALOG_REQUEST_CODE:
			dlg = startPublishDialog(activity, pendingDialogParams, PUBLISH_DIALOG_REQUEST_CODE);
			break;

		}
		return dlg;
	}

	/**
	 * A new session is built on every call and filled from stored preferences. A failed restore is
	 * only logged, and the session is returned anyway.
	 */
	public Facebook createSession() {
		Facebook session = new Facebook(APP_ID);
		if (!SessionStore.restoreSession(session, Application.getAppContext())) {
			Log.e(TAG, "Facebook: User credentials not restored. Session is invalid." );
		}
		return session;
	}

	/**
	 * Attempt to explicitly login to Facebook.
	 * 
	 * @param activity
	 *              the activity requesting the login
	 */
	public void login(Activity activity) {
		performAuthenticated(activity, new ExplicitLoginAction(activity, createSession()));
	}

	/**
	 * The parameters are stored before the dialog is shown, because createDialog reads them for
	 * PUBLISH_DIALOG_REQUEST_CODE.
	 */
	void showPublishDialog(Activity activity, Bundle dialogParams) {
		pendingDialogParams = dialogParams;
		UIHelper.INSTANCE.showDialogById(activity, PUBLISH_DIALOG_REQUEST_CODE);
	}

	/**
	 * Post details of a book to the user's Facebook wall.
	 * 
	 * @param activity
	 *              the activity requesting the post
	 * @param book
	 *              the book to post
	 */
	public void postBookToWall(Activity activity, VolumeInfo book) {
		performAuthenticated(activity, new PostBookToWallAction(activity, createSession(), book));
	}

	/**
	 * Post a highlight to the user's Facebook wall.
	 * 
	 * @param activity
	 *            the activity requesting the post
	 * @param book
	 *            book that contains the highlight
	 * @param highlightedText
	 *            the highlight
	 */
	public void postToWall(Activity activity, VolumeInfo book, Highlight highlightedText) {
		performAuthenticated(activity, new PostToWallAction(activity, createSession(), book, highlightedText));
	}

	/**
	 * Post the specified text to the user's Facebook wall.
	 * 
	 * @param activity
	 *            the activity requesting the post
	 * @param book
	 *            book the text belongs to
	 * @param quotableText
	 *            the text that will be posted
	 */
	public void postToWallWithText(Activity activity, VolumeInfo book, String quotableText) {
		performAuthenticated(activity, new PostToWallAction(activity, createSession(), book, quotableText));
	}

	/**
	 * Update the status message on the user's Facebook wall. If the text exceeds the maximum length
	 * allowed, it will be ellipsized before posting.
	 * 
	 * @param activity
	 *            the activity requesting the post
	 * @param message
	 *            the status message to post
	 */
	public void postStatus(Activity activity, String message) {
		postStatusWithErrors(activity, message, false);
	}

	/**
	 * Update the status message on the user's Facebook wall. If the text exceeds the maximum length
	 * allowed, it will be ellipsized before posting.
	 * 
	 * @param activity
	 *            the activity requesting the post
	 * @param message
	 *            the status message to post
	 * @param useErrorDialogs
	 *            Set true to broadcast errors, as opposed to directly showing an error dialog
	 */
	public void postStatusWithErrors(Activity activity, String message, boolean useErrorDialogs) {
		performAuthenticated(activity, new PostToStatusAction(activity, createSession(), message, useErrorDialogs));
	}

	/**
	 * Returns the result of the preferences commit.
	 */
	public boolean saveSession(Facebook session) {
		return SessionStore.saveSession(session, Application.getAppContext());
	}

	/**
	 * Log out from Facebook, clearing the saved session and broadcasting
	 * #ACTION_LOGOUT_SUCCESSFUL.
	 * 
	 * @param activity
	 *            Context to display Toast, may be null
	 */
	public void logout(Activity activity) {
		performNonAuthenticated(new LogoutAction(activity));
	}

	/**
	 * Check if the local application has a Facebook session
	 * @return true if user is logged into Facebook
	 */
	public boolean isLoggedIn() {
		// Built from the stored preferences each time, so this reflects the last saved or cleared
		// session.
		return createSession().isSessionValid();
	}

	/**
	 * A null activity makes LogoutAction skip its toast.
	 */
	public void logoutSilently() {
		logout(null);
	}

	/**
	 * Clear the Facebook cookies and the saved Facebook session.
	 */
	public void clearSession() {
		// After SessionStore.clear, a later createSession finds no stored token.
		Util.clearCookies(Application.getAppContext());
		SessionStore.clear(Application.getAppContext());
	}

}
