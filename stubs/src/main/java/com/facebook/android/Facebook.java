package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

/**
 * Plain stand-in for the Facebook SDK's session (the SDK cannot be had here; see
 * {@link AsyncFacebookRunner}). It holds an access token, its expiry and the user's name.
 * Authorising and the publish dialog are {@link FbDialog} dialogs that answer the listener from
 * the stand-in's own state; nothing is sent anywhere.
 */
public class Facebook {

	/** Listener of the sign-in and publish dialogs. */
	public interface DialogListener {
		/** The dialog failed. */
		void onError(DialogError error);

		/** The service answered with an error. */
		void onFacebookError(FacebookError error);

		/** The dialog completed with these values. */
		void onComplete(Bundle values);

		/** The user cancelled. */
		void onCancel();
	}

	private final String appId;
	private String token;
	private long expires;
	private String name;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** True while a token is held and has not expired (0 = never expires). */
	public boolean isSessionValid() {
		return a(true);
	}

	/** True while a token is held; with checkExpiry, only while it has not expired either. */
	public boolean a(boolean checkExpiry) {
		return token != null && (!checkExpiry || expires == 0 || System.currentTimeMillis() < expires);
	}

	public String getAccessToken() {
		return token;
	}

	public long getAccessExpires() {
		return expires;
	}

	public String e() {
		return name;
	}

	public void setAccessToken(String token) {
		this.token = token;
	}

	public void setAccessExpires(long expires) {
		this.expires = expires;
	}

	public void e(String name) {
		this.name = name;
	}

	/**
	 * The sign-in dialog. Confirming gives this session a new token that never expires and hands
	 * access_token and expires_in to the listener; cancelling calls its onCancel().
	 */
	public FbDialog authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener, int requestCode) {
		String message = "Sign in to the social network as " + AsyncFacebookRunner.USER_NAME + " and allow app "
				+ appId + " to: " + android.text.TextUtils.join(", ", permissions);
		return new FbDialog(activity, requestCode, message, listener) {
			@Override
			void confirm() {
				Facebook.this.setAccessToken(UUID.randomUUID().toString());
				Facebook.this.setAccessExpires(0L);
				Bundle values = new Bundle();
				values.putString("access_token", token);
				values.putString("expires_in", "0");
				listener.onComplete(values);
			}
		};
	}

	/**
	 * A dialog for the given action (the code uses "stream.publish"): it shows the post's fields;
	 * confirming keeps the post in the stand-in's state and hands its post_id to the listener.
	 */
	public FbDialog dialog(Activity activity, final String action, final Bundle params, final DialogListener listener, int requestCode) {
		StringBuilder message = new StringBuilder("Post to your wall?");
		for (String key : new String[] { "message", "name", "caption", "description", "link" }) {
			if (params != null && params.getString(key) != null && params.getString(key).length() > 0) {
				message.append("\n\n").append(params.getString(key));
			}
		}
		return new FbDialog(activity, requestCode, message.toString(), listener) {
			@Override
			void confirm() {
				if (!Facebook.this.a(true)) {
					listener.onFacebookError(new FacebookError("An active access token must be used", "OAuthException", 2500));
				} else if (!"stream.publish".equals(action)) {
					listener.onFacebookError(new FacebookError("Unknown dialog " + action, "OAuthException", 100));
				} else {
					Bundle values = new Bundle();
					values.putString("post_id", AsyncFacebookRunner.keepPost(params));
					listener.onComplete(values);
				}
			}
		};
	}
}
