/*
 * Describes one file inside an EPUB package: its path, optional decryption key, title and OPF id.
 * It also records the file's positions in the OPF and NCX orderings and whether it is a chapter.
 * Both orders start at -1, meaning no position has been set yet, and the setters accept any int.
 */
package com.mirivio.samsung.android.model;

import java.io.Serializable;

public class EPubItem implements Serializable {

	private static final long serialVersionUID = -8016268483332310954L;
	
	public static final String KEY_PARENT_CONTENT_ID = "ParentContentID";
	public static final String KEY_EPUB_ITEM_KEY = "EPubItemKey";
	public static final String KEY_DECRYPT_KEY = "DecryptKey";
	public static final String KEY_TITLE = "Title";
	public static final String KEY_FULL_PATH = "FullPath";
	public static final String KEY_OPF_ORDER = "OPFOrder";
	public static final String KEY_NCX_ORDER = "NCXOrder";
	public static final String KEY_IS_CHAPTER = "IsChapter";
	public static final String KEY_OPF_ID = "OpfID";

	private String fullPath;
	private String decryptKey;
	private String title;
	private String opfId;
	private boolean chapter;
	private int opfOrder = -1;
	private int ncxOrder = -1;
	
	public String getFullPath() {
		return fullPath;
	}
	
	public void setOpfOrder(int opfOrder) {
		this.opfOrder = opfOrder;
	}
	
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	
	public void setChapter(boolean chapter) {
		this.chapter = chapter;
	}
	
	public String getOpfId() {
		return opfId;
	}
	
	public void setNcxOrder(int ncxOrder) {
		this.ncxOrder = ncxOrder;
	}
	
	public void setOpfId(String opfId) {
		this.opfId = opfId;
	}
	
	public String getDecryptKey() {
		return decryptKey;
	}
	
	public void setDecryptKey(String decryptKey) {
		this.decryptKey = decryptKey;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public int getOpfOrder() {
		return opfOrder;
	}
	
	public int getNcxOrder() {
		return ncxOrder;
	}
	
	public boolean isChapter() {
		return chapter;
	}
	
	/**
	 * Only non-chapter items with a key need decryption. An item flagged as a chapter returns
	 * false even when it has a key, and a null key always gives false.
	 */
	public boolean needsDecryption() {
		return !isChapter()  && getDecryptKey() != null;
	}
	
	@Override
	public String toString() {
		// Lists the fields separated by newlines and semicolons; opfOrder is not among them.
		StringBuffer sb = new StringBuffer("EPubItem: ");
		sb.append("fullPath = ").append(fullPath).append("\n; ")
		.append("decryptKey = ").append(decryptKey).append("\n; ")
		.append("isChapter = ").append(chapter).append("\n; ")
		.append("title = ").append(title).append("\n; ")
		.append("opfID = ").append(opfId).append("\n; ")
		.append("ncxOrder = ").append(ncxOrder);
		return sb.toString();
	}
	
}
