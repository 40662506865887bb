/*
 * Represents a highlighted range, optionally an annotation, inside one chapter of a book. The
 * range is stored as a start point and an end point, each an element path with child and character
 * offsets plus a dependency id. toJson and readJson move those points to and from JSON. Identity
 * rests on highlightId alone: equals, hashCode and getId use it, while getKey groups highlights by
 * chapter with the key format ChapterId uses.
 */
package com.mirivio.samsung.android.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Highlight implements Identifiable, Serializable {

	private static final long serialVersionUID = -2503082544501838027L;
	
	public static final String KEY_HIGHLIGHT_ID = "HighlightID";
	public static final String KEY_CONTENT_ID = "ContentID";
	public static final String KEY_CHAPTER_NUMBER = "ChapterNumber";
	public static final String KEY_CHAPTER_PROGRESS = "ChapterProgress";
	public static final String KEY_DATE_CREATED = "DateCreated";
	public static final String KEY_START_ELEMENT_PATH = "StartElementPath";
	public static final String KEY_START_CHILD_OFFSET = "StartChildOffset";
	public static final String KEY_START_CHAR_OFFSET = "StartCharOffset";
	public static final String KEY_START_DEPENDENCY_ID = "StartDependencyID";
	public static final String KEY_END_ELEMENT_PATH = "EndElementPath";
	public static final String KEY_END_CHILD_OFFSET = "EndChildOffset";
	public static final String KEY_END_CHAR_OFFSET = "EndCharOffset";
	public static final String KEY_END_DEPENDENCY_ID = "EndDependencyID";
	public static final String KEY_HIGHLIGHT_TEXT = "HighlightText";
	public static final String KEY_IS_DELETED = "IsDeleted";
	public static final String KEY_IS_ANNOTATION = "IsAnnotation";
	public static final String KEY_NOTE_TEXT = "NoteText";
	
	private String highlightId;
	private String contentId;
	private String endElementPath;
	private String endDependencyId;
	private String startDependencyId;
	private String startElementPath;
	private String startingText;
	/**
	 * Starts empty, and both text getters also turn null into "", so callers never see null text.
	 */
	private String highlightText = "";
	private int chapterNumber;
	private int startCharOffset;
	private int startChildOffset;
	private int endCharOffset;
	private int endChildOffset;
	private long dateCreated;
	private double chapterProgress;
	private boolean deleted;
	private boolean annotation;
	
	 /**
	  * Leaves every field at its default, including a null highlightId. The id must be set with
	  * setHighlightId before equals, hashCode or hash-based collections are used.
	  */
	 public Highlight() {
		
	}

	/**
	 * Creates a new highlight with a fresh random UUID as its id; offsets, paths and dateCreated
	 * stay 0 or null until set.
	 */
	public Highlight(String contentId, int chapterNumber, String startingText) {
		this.contentId = contentId;
		this.chapterNumber = chapterNumber;
		this.startingText = startingText;
		this.highlightId = UUID.randomUUID().toString();
	}

	/**
	 * Compares ids only, so two objects with the same id but different text or offsets are equal.
	 * The other object's id is dereferenced, so it must not be null.
	 */
	private boolean matches(Highlight object) {
		return object != null && object.getId().equals(this.highlightId);
	}

	/**
	 * Writes the id, creation time, both range ends and the deleted and annotation flags under
	 * camel-case names. Content id, chapter number, chapter progress and the texts are not
	 * written.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("highlightID", highlightId);
		object.put("dateCreated", dateCreated);
		object.put("startElementPath", startElementPath);
		object.put("startChildOffset", startChildOffset);
		object.put("startCharOffset", startCharOffset);
		object.put("startDependencyID", startDependencyId);
		object.put("endElementPath", endElementPath);
		object.put("endChildOffset", endChildOffset);
		object.put("endCharOffset", endCharOffset);
		object.put("endDependencyID", endDependencyId);
		object.put("isDeleted", deleted);
		object.put("isAnnotation", annotation);
		return object;
	}
	
	public void setChapterProgress(double chapterProgress) {
		this.chapterProgress = chapterProgress;
	}

	public void setChapterNumber(int chapterNumber) {
		this.chapterNumber = chapterNumber;
		
	}
	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}

	/**
	 * Parses the given text and reads the range ends, the deleted flag and chapterProgress; id,
	 * content id, date, annotation flag and texts keep their values. A missing or mistyped key
	 * throws JSONException from its getter after earlier fields have already been assigned.
	 */
	public void readJson(String object) throws JSONException {
		JSONObject json = new JSONObject(object);
		startElementPath = json.getString("startElementPath");
		startChildOffset = json.getInt("startChildOffset");
		startCharOffset = json.getInt("startCharOffset");
		startDependencyId = json.getString("startDependencyID");
		endElementPath = json.getString("endElementPath");
		endChildOffset = json.getInt("endChildOffset");
		endCharOffset = json.getInt("endCharOffset");
		endDependencyId = json.getString("endDependencyID");
		deleted = json.getBoolean("isDeleted");
		chapterProgress = json.getDouble("chapterProgress");
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getContentId() {
		return contentId;
	}

	public void setStartChildOffset(int startChildOffset) {
		this.startChildOffset = startChildOffset;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setAnnotation(boolean annotation) {
		this.annotation = annotation;
	}

	public int getChapterNumber() {
		return chapterNumber;
	}

	public void setStartCharOffset(int startCharOffset) {
		this.startCharOffset = startCharOffset;
		
	}
	public void setHighlightId(String highlightId) {
		this.highlightId = highlightId;
	}

	public double getChapterProgress() {
		return chapterProgress;
	}

	public void setEndChildOffset(int endChildOffset) {
		this.endChildOffset = endChildOffset;
	}

	public void setStartElementPath(String startElementPath) {
		this.startElementPath = startElementPath;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public void setEndCharOffset(int endCharOffset) {
		this.endCharOffset = endCharOffset;
	}

	public void setEndElementPath(String endElementPath) {
		this.endElementPath = endElementPath;
	}

	@Override
	public boolean equals(Object object) {
		// Any object that is not a Highlight, including null, is unequal.
		if (object instanceof Highlight) {
			Highlight highlight = (Highlight) object;
			return matches(highlight);
		}
		return false;
	}

	public String getStartElementPath() {
		return startElementPath;
	}

	public void setStartDependencyId(String startDependencyId) {
		this.startDependencyId = startDependencyId;
	}

	public int getStartChildOffset() {
		return startChildOffset;
	}

	public void setEndDependencyId(String endDependencyId) {
		this.endDependencyId = endDependencyId;
	}
	
	@Override
	public String getId() {
		return highlightId;
	}

	public void setStartingText(String startingText) {
		this.startingText = startingText;
	}

	@Override
	public int hashCode() {
		// Hashes the id only, matching equals, so the hash does not change when other fields are
		// edited.
		return highlightId.hashCode();
	}

	@Override
	public String getKey() {
		// Example: content id "book" and chapter 3 give "book-3", the same string ChapterId.getId
		// returns for that chapter.
		return ChapterId.buildChapterKey(this.contentId, this.chapterNumber);
	}

	public void setHighlightText(String highlightText) {
		this.highlightText = highlightText;
	}

	public int getStartCharOffset() {
		return startCharOffset;
	}

	public String getEndElementPath() {
		return endElementPath;
	}

	public int getEndChildOffset() {
		return endChildOffset;
	}

	public int getEndCharOffset() {
		return endCharOffset;
	}
	public String getStartDependencyId() {
		return startDependencyId;
	}
	
	public String getEndDependencyId() {
		return endDependencyId;
	}
	
	public String getStartingText() {
		return startingText;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	public boolean isAnnotation() {
		return annotation;
	}

	public String getHighlightTextSingleLine() {
		// Collapses every run of whitespace, newlines included, into one space without trimming:
		// "a\n\n  b" becomes "a b", and " a" stays " a".
		return TextUtils.isEmpty(highlightText) ? "" : highlightText.replaceAll("\\s+", " ");
	}

	public String getHighlightText() {
		return TextUtils.isEmpty(highlightText) ? "" : highlightText;
	}
	
	@Override
	public String toString() {
		// Shows id, chapter, flags and starting text on three lines; content id and offsets are
		// left out.
		return "ID: " + highlightId + "\n" + "Chapter: " + chapterNumber + " | " +
				"isAnnotation: " + annotation + " | " + "isDeleted: " + deleted +"\n" +
				"Starting Text: " + startingText + "\n";
	}
}
