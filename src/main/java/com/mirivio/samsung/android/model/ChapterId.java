/*
 * Identifies one chapter of a book by content id and chapter number, joined into a key of the form
 * contentId-number. One constructor builds the key from its parts. The other parses a key back by
 * splitting at its last hyphen, so content ids may themselves contain hyphens.
 */
package com.mirivio.samsung.android.model;

import android.text.TextUtils;
import android.util.Log;

import com.mirivio.samsung.android.KoboException;

public class ChapterId implements Identifiable {

	private static final String SEPARATOR = "-";
	
	private static final String TAG = ChapterId.class.getSimpleName();
	
	private String contentId;
	private int chapterNumber;
	private String chapterKey;
	private String title;
	
	public ChapterId(String contentId, int chapterNumber, String title) {
		this.contentId = contentId;
		this.chapterNumber = chapterNumber;
		this.chapterKey = buildChapterKey(contentId, chapterNumber);
		this.title = title;			
	}
	
	/**
	 * Example: "abc-def-12" yields chapter 12 and content id "abc-def". A null key, a non-numeric
	 * tail or a key with no hyphen ends in a KoboException.
	 */
	public ChapterId(String id, String title) {
		chapterKey = id;
		this.title = title;
		chapterNumber = parseChapterNumber(id);
		contentId = extractContentId(id);
	}

	public static int parseChapterNumber(String chapterKey) {
		try {
			// Takes the text after the last hyphen; with no hyphen lastIndexOf is -1, so the whole
			// key is parsed as the number.
			String chapterNumber = chapterKey.substring(chapterKey.lastIndexOf(SEPARATOR) + 1);
			return Integer.parseInt(chapterNumber);
		} catch (Exception ex) {
			Log.e(TAG, "Bad chapter id: " + chapterKey, ex);
			throw new KoboException("Bad chapter id: " + chapterKey);
		}
	}
	
	public static String buildChapterKey(String contentId, int chapterNum) {
		return contentId + SEPARATOR + chapterNum;
	}
	
	private String extractContentId(String id) {
		try {
			// With no hyphen the end index is -1, so substring throws, and that becomes a
			// KoboException.
			return id.substring(0, id.lastIndexOf(SEPARATOR));
		} catch (Exception ex) {
			Log.e(TAG, "Bad chapter id: " + id, ex);
			throw new KoboException("Bad chapter id: " + id);
		}
	}
	
	public String getContentId() {
		return contentId;
	}

	public int getChapterNumber() {
		return chapterNumber;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof ChapterId) {
			ChapterId id  = (ChapterId) object;
			return TextUtils.equals(this.contentId, id.getContentId()) && 
					TextUtils.equals(this.chapterKey, id.getId()) &&
					TextUtils.equals(this.title, id.getTitle()) &&
					this.chapterNumber == id.getChapterNumber();
		}
		return false;
	}
	
	@Override
	public String getId() {
		return chapterKey;
	}
	
	@Override
	public int hashCode() {
		// Only contentId is hashed, so equal chapters, which share a content id, get equal hashes,
		// and all chapters of one book share one hash.
		return this.contentId.hashCode();
	}
	
	@Override
	public String getKey() {
		return contentId;
	}
	
	@Override
	public String toString() {
		return String.format("ContentID: %1s; Chapter num: %2s; Title: %3s", contentId, chapterNumber, title);
	}
}
