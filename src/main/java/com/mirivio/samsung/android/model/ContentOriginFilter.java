/*
 * Turns a library filter into an SQL WHERE fragment on the ContentOrigin column, using
 * ContentOrigin ordinals as the stored values. The declaration order of ContentOrigin therefore
 * fixes what each number means.
 */
package com.mirivio.samsung.android.model;

import java.util.Locale;

public enum ContentOriginFilter {
	SIDE_LOADED,
	KOBO,
	INTERNET_ARCHIVE,
	
	// Broader filters spanning more than one origin
	IN_CLOUD_LIBRARY,
	ALL;
	
	private static final String originClauseFormat = " ContentOrigin = %d ";
	
	/**
	 * Locale.US keeps the digits ASCII. ALL falls to the default and yields "".
	 */
	public static String toWhereClause(ContentOriginFilter originFilter) {
		StringBuilder originWhereClause = new StringBuilder();
		switch (originFilter) {
		case KOBO:
			originWhereClause.append(String.format(Locale.US, originClauseFormat, ContentOrigin.KOBO.ordinal()));
			break;
		// Example: with KOBO at 0 and INTERNET_ARCHIVE at 2, this gives "( ContentOrigin = 2  OR
		// ContentOrigin = 0 )"; the parentheses keep the OR grouped if the fragment is joined with
		// AND.
		case IN_CLOUD_LIBRARY:
			originWhereClause.append("(");
			originWhereClause.append(String.format(Locale.US, originClauseFormat, ContentOrigin.INTERNET_ARCHIVE.ordinal())).append(" OR ")
				.append(String.format(Locale.US, originClauseFormat, ContentOrigin.KOBO.ordinal())).append(")");
			break;
		case SIDE_LOADED:
			originWhereClause.append(String.format(Locale.US, originClauseFormat, ContentOrigin.SIDE_LOADED.ordinal()));
			break;
		case INTERNET_ARCHIVE:
			originWhereClause.append(String.format(Locale.US, originClauseFormat, ContentOrigin.INTERNET_ARCHIVE.ordinal()));
			break;
		default:
			break;
		}
		return originWhereClause.toString();
	}
}
