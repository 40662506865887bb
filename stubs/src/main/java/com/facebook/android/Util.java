package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the Facebook SDK's utilities (the SDK cannot be had here; see
 * {@link AsyncFacebookRunner}).
 */
public final class Util {

	private Util() {
	}

	/** Clears the web view cookies, where a sign-in would keep its login. */
	public static void clearCookies(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
	}

	/** Parses an answer; an answer holding an "error" object is thrown as a {@link FacebookError}. */
	public static JSONObject parseJson(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			throw new FacebookError(error.optString("message"), error.optString("type"), error.optInt("code"));
		}
		return json;
	}
}
