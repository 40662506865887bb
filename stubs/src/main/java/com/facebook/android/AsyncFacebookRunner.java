package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the Facebook SDK (package com.facebook.android), which cannot be had here.
 * This class replaces its request runner: requests are answered at once, in the caller's thread,
 * from the stand-in's own state (one user; the posts made this run are kept in {@link #POSTS});
 * nothing is sent anywhere.
 */
public class AsyncFacebookRunner {

	/** Listener of a request. */
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException error, Object state);

		void onFileNotFoundException(FileNotFoundException error, Object state);

		void onMalformedURLException(MalformedURLException error, Object state);

		void onFacebookError(FacebookError error, Object state);
	}

	static final String USER_ID = "1";
	static final String USER_NAME = "Reader";

	/** The posts made through the stand-in, oldest first. */
	static final List<Bundle> POSTS = new ArrayList<Bundle>();

	private final Facebook session;

	public AsyncFacebookRunner(Facebook session) {
		this.session = session;
	}

	public void request(String path, RequestListener listener) {
		request(path, new Bundle(), "GET", listener, null);
	}

	/**
	 * Answers GET "me" with the user's id and name and POST "me/feed" with the new post's id; a
	 * post needs a message or a link. Anything else, or no valid token, is answered with an error.
	 */
	public void request(String path, Bundle params, String method, RequestListener listener, Object state) {
		JSONObject answer = new JSONObject();
		try {
			if (!session.isSessionValid()) {
				answer = error("An active access token must be used", 2500);
			} else if ("me".equals(path) && "GET".equals(method)) {
				answer.put("id", USER_ID).put("name", USER_NAME);
			} else if ("me/feed".equals(path) && "POST".equals(method)) {
				if (isEmpty(params.getString("message")) && isEmpty(params.getString("link"))) {
					answer = error("(#100) A post needs a message or a link", 100);
				} else {
					answer.put("id", keepPost(params));
				}
			} else {
				answer = error("Unknown path components: /" + path, 2500);
			}
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
		listener.onComplete(answer.toString(), state);
	}

	/** Keeps a post and returns its id. */
	static String keepPost(Bundle params) {
		synchronized (POSTS) {
			POSTS.add(new Bundle(params));
			return USER_ID + "_" + POSTS.size();
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	private static JSONObject error(String message, int code) throws JSONException {
		return new JSONObject().put("error",
				new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
	}
}
