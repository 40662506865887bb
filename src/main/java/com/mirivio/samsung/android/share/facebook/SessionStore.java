package com.mirivio.samsung.android.share.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.android.Facebook;

/**
 * Helper class to save user's Facebook session. Use this class to save or restore a session, to
 * track session information, including the Access Token and expiration information.
 */
public class SessionStore {

	/**
	 * Keys in the "facebook-session" preferences file; clear wipes the whole file.
	 */
	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String NAME_KEY = "name";
	private static final String EXPIRES_IN_KEY = "expires_in";
	private static final String PREFS_NAME = "facebook-session";
	private static final String TAG = SessionStore.class.getSimpleName();

	/**
	 * Removes all saved Facebook credentials.
	 * @param context Context to access shared preferences
	 */
	/* package */static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		// commit writes synchronously, so a createSession right after this finds nothing stored.
		editor.commit();
	}

	/**
	 * Saves the Facebook Credentials.
	 * 
	 * @param context Context to use for saving data
	 * @param credentials which were retrieved from Facebook
	 */
	/* package */static boolean saveSession(Facebook credentials,
		Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// These three fields are exactly the ones restoreSession reads back.
		editor.putString(ACCESS_TOKEN_KEY, credentials.getAccessToken());
		editor.putLong(EXPIRES_IN_KEY, credentials.getAccessExpires());
		editor.putString(NAME_KEY, credentials.e());
		Log.d(TAG,"Save: " + credentials.toString());
		return editor.commit();
	}

	/**
	 * Restore credentials to the specified session, previously saved by calling
	 * {@link #saveSession(Facebook, Context)}.
	 * 
	 * @param session to be restored
	 * @param context Context to access shared preferences
	 * @return true if session is valid
	 */	
	/* package */static boolean restoreSession(Facebook session,
		Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		// Missing keys restore as a null token, 0 expiry and null name. The result is whatever
		// session.isSessionValid() reports after these three setters.
		session.setAccessToken(savedSession.getString(ACCESS_TOKEN_KEY, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES_IN_KEY, 0));
		session.e(savedSession.getString(NAME_KEY, null));
		Log.d(TAG,"Restore: " + session.toString());
		return session.isSessionValid();
	}


}
