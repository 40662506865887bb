/*
 * Holds a reading position in a book: content id, an anchor with its EPUB source, book and chapter
 * progress, chapter number and a creation timestamp kept in sourceDeviceId. Every constructor runs
 * the private defaults first. The local flag is set only by the id-only constructor, and
 * isSyncable uses it to decide whether an anchor is needed.
 */
package com.mirivio.samsung.android.model;

import android.text.TextUtils;

import com.mirivio.samsung.android.util.AppUtils;

import java.io.Serializable;

public class Bookmark implements Serializable {
	
	private static final long serialVersionUID = 1136132567408585952L;
	
	public static final String KEY_BOOKMARK = "Bookmark";
	public static final String KEY_BOOKMARKED_CONTENT_ID = "BookmarkedContentID";
	public static final String KEY_BOOKMARK_DATE_CREATED = "BookmarkDateCreated";
	public static final String KEY_IS_BOOKMARKED = "IsBookmarked";
	public static final String KEY_EPUB_CONTENT_SOURCE = "EpubContentSource";
	public static final String KEY_ANCHOR = "Anchor";
	public static final String KEY_BOOK_PROGRESS = "BookProgress";
	public static final String KEY_SENT_TO_SERVER = "SentToServer";
	public static final String KEY_CHAPTER_PROGRESS = "ChapterProgress";
	public static final String KEY_CHAPTER_NUMBER = "ChapterNumber";
	
	private String contentId;
	private String anchor;
	private String epubSource;
	private String sourceDeviceId;
	private double bookProgress, chapterProgress;
	private int chapterNumber;
	private boolean local = false;
	private boolean sentToServer = false;
	
	/**
	 * Strings start empty rather than null, and -1 marks chapter progress and number as unknown,
	 * while bookProgress stays 0.0.
	 */
	private Bookmark() {
		anchor = "";
		epubSource = "";
		sourceDeviceId = "";
		chapterProgress = -1.0;
		chapterNumber = -1;
		contentId = "";
	}
	
	/**
	 * A local bookmark stamped with the current UTC time; it needs only a non-empty id to be
	 * syncable.
	 */
	public Bookmark(String contentId) {
		this();
		local = true;
		setContentId(contentId);
		sourceDeviceId = AppUtils.currentUtcTimestamp();
	}
		
	/**
	 * Stamped now with unknown chapter data. With an empty epubSource, chapterProgress -1 makes
	 * hasAnchor false, so isSyncable is false too.
	 */
	public Bookmark(String contentId, String anchor, String epubSource, double bookProgress) {
		this(contentId, anchor, epubSource, bookProgress, -1.0, -1, AppUtils.currentUtcTimestamp());
	}
	
	/**
	 * Leaves local false. Null id, anchor or source become empty through the setters, while
	 * dateCreated is stored as given.
	 */
	public Bookmark(String contentId, String anchor, String epubSource, double bookProgress, double chapterProgress, 
					int chapterNumber, String dateCreated) {
		this();
		setContentId(contentId);
		setAnchor(anchor);
		setEpubSource(epubSource);
		
		this.bookProgress = bookProgress;
		this.chapterProgress = chapterProgress;
		this.chapterNumber = chapterNumber;
		this.sourceDeviceId = dateCreated;
	}
	
	private void setContentId(String id) {
		this.contentId = (id == null) ? "" : id;
	}
	
	private void setAnchor(String id) {
		this.anchor = (id == null) ? "" : id;
	}
	
	private void setEpubSource(String id) {
		this.epubSource = (id == null) ? "" : id;
	}
	
	public void setBookProgress(double bookProgress) {
		this.bookProgress = bookProgress;
	}
	
	public void setChapterNumber(int chapterNumber) {
		this.chapterNumber = chapterNumber;
	}
	
	public void setDateCreated(String dateCreated) {
		this.sourceDeviceId = dateCreated;
	}
	
	public void setSentToServer(boolean sentToServer) {
		this.sentToServer = sentToServer;
	}
	
	public boolean isLocal() {
		return local;
	}
	
	/**
	 * Matches on location only, ignoring progress, dates and flags; a null argument throws
	 * NullPointerException when its fields are read.
	 */
	public boolean matches(Bookmark b) {
		return  TextUtils.equals(this.contentId, b.contentId)
				&& TextUtils.equals(this.anchor, b.anchor)
				&& TextUtils.equals(this.epubSource, b.epubSource);
	} 

	public void setChapterProgress(double chapterProgress) {
		this.chapterProgress = chapterProgress;
	}
	
	public boolean isSentToServer() {
		return sentToServer;
	}
	
	public String getContentId() {
		return contentId;
	}
	
	public String getAnchor() {
		return anchor;
	}
	
	public String getEpubSource() {
		return epubSource;
	}
	
	public double getBookProgress() {
		return bookProgress;
	}
	
	public String getDateCreated() {
		return sourceDeviceId;
	}
	
	public double getChapterProgress() {
		return chapterProgress;
	}
	
	public int getChapterNumber() {
		return chapterNumber;
	}
	
	/**
	 * Example: anchor "a" with source "" passes when chapterProgress is 0.25 and fails when it is
	 * -1.
	 */
	public boolean hasAnchor() {
		return anchor != null 
			   && anchor.length() > 0 
			   && ( (epubSource != null && epubSource.length() > 0) || chapterProgress >= 0.0 );
	}
	
	/**
	 * Checks whether this bookmark can be saved or synced.
	 *  - contentId and sourceDeviceId must not be empty
	 *  - a bookmark created locally needs no anchor
	 *  - any other bookmark must have an anchor
	 */
	public boolean isSyncable() {
		if (contentId == null || contentId.length() == 0 ||
				sourceDeviceId == null || sourceDeviceId.length() == 0)
			return false;
		return local ? true : hasAnchor();
	}
}
