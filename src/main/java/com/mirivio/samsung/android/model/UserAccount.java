/*
 * Holds a user's id, key, email and an anonymous flag. The values are set directly or read from a
 * map under the KEY_USER_ID, KEY_USER_KEY and KEY_EMAIL_ADDRESS entries.
 */
package com.mirivio.samsung.android.model;

import java.io.Serializable;
import java.util.HashMap;

public class UserAccount implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final String KEY_USER = "User";
	public static final String KEY_USER_KEY = "UserKey";
	public static final String KEY_USER_ID = "UserID";
	public static final String KEY_EMAIL_ADDRESS = "EmailAddress";
	public static final String KEY_IS_ANONYMOUS = "IsAnonymous";
	public static final String KEY_FALLBACK_USER_KEY = "FallbackUserKey";
	public static final String KEY_FALLBACK_USER_ID = "FallbackUserID";
	public static final String KEY_FALLBACK_EMAIL = "FallbackEmail";
	public static final String KEY_FALLBACK_IS_ANONYMOUS = "FallbackIsAnonymous";

	private String userId;
	private String userKey;
	private String email;
	private boolean anonymous;

	/**
	 * An empty account is anonymous with a null id and key, so isAuthenticated is false.
	 */
	public UserAccount() {
		anonymous = true;
	}

	public UserAccount(String userId, String userKey, String email, boolean isAnonUser) {
		this.userId = userId;
		this.userKey = userKey;
		this.email = email;
		this.anonymous = isAnonUser;
	}

	public UserAccount(HashMap<String, String> account, boolean isAnonUser) {
		// A null map leaves all three fields null, and missing entries also give null.
		if (account != null) {
			this.userId = account.get(KEY_USER_ID);
			this.userKey = account.get(KEY_USER_KEY);
			this.email = account.get(KEY_EMAIL_ADDRESS);
		}
		this.anonymous = isAnonUser;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserKey() {
		return userKey;
	}

	public String getEmail() {
		return email;
	}
	
	/**
	 * Needs both id and key. The anonymous flag plays no part, so an anonymous account holding
	 * both values counts as authenticated.
	 */
	public boolean isAuthenticated() {
		return userId != null && userKey != null;
	}

	public boolean isAnonymous() {
		return anonymous;
	}
}
