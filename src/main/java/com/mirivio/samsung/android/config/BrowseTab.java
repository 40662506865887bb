package com.mirivio.samsung.android.config;

import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.Identifiable;
import com.mirivio.samsung.android.model.ItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * A browse tab with its child tabs and contents.
 */
public class BrowseTab implements Identifiable {

	public static final String IS_DEFAULT_KEY = "IsDefault";
	public static final String MAX_SIZE_KEY = "MaxSize";
	public static final String UPDATE_FREQUENCY_INTERVAL_KEY = "UpdateFrequencyInterval";
	public static final String NUM_TO_DOWNLOAD_KEY = "NumToDownload";
	public static final String IS_CONTENT_PUSHED_BY_USER_KEY = "IsContentPushedByUser";
	public static final String NAME_KEY = "Name";
	public static final String DISPLAY_TITLE_KEY = "DisplayTitle";
	public static final String IMAGE_ID_KEY = "ImageID";
	public static final String TOTAL_RESULTS_KEY = "TotalResults";
	public static final String TAB_ORDER_KEY = "TabOrder";
	public static final String BROWSE_TAB_TYPE_KEY = "BrowseTabType";
	public static final String TAB_TYPE_KEY = "TabType";
	public static final String TAB_CONTENT_ID_KEY = "TabContentID";
	public static final String TAB_CONTENT_TYPE_KEY = "TabContentType";

	/**
	 * Defaults applied by every constructor except BrowseTab(BrowseTab) with no setter call.
	 */
	public static final int DEFAULT_TAB_TYPE = 1;
	public static final int DEFAULT_BROWSE_TAB_TYPE = 2;

	String name;
	int tabOrder;
	boolean isDefault;
	int updateFrequencyInterval;
	int maxSize;
	int numToDownload;
	boolean contentPushedByUser;
	String displayTitle;
	int totalResults;
	int tabType;
	int browseTabType;
	BrowseTab parent;
	List<BrowseTab> children = new ArrayList<BrowseTab>();
	List<ContentItem2> contents = new ArrayList<ContentItem2>();
	String id;

	public BrowseTab() {
		tabType = DEFAULT_TAB_TYPE;
		browseTabType = DEFAULT_BROWSE_TAB_TYPE;
	};

	/**
	 * Adds this tab to the parent's children here, so it must not be passed to addChild as well or
	 * it is listed twice. A null parent gives a top-level tab. The name stays null until setName.
	 */
	public BrowseTab(BrowseTab parent) {
		this.parent = parent;
		if (parent != null) {
			parent.addChild(this);
		}
		tabType = DEFAULT_TAB_TYPE;
		browseTabType = DEFAULT_BROWSE_TAB_TYPE;
	};

	/**
	 * Has no parent, so getKey returns null and getPath stops at this tab.
	 */
	public BrowseTab(String name) {
		this();
		setName(name);
	}

	public String getName() {
		return name;
	}

	public void setTabOrder(int tabOrder) {
		this.tabOrder = tabOrder;
	}

	public void addContent(ContentItem2 content) {
		contents.add(content);
	}

	public void addChild(BrowseTab t) {
		children.add(t);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContents(List<ContentItem2> contents) {
		this.contents = contents;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setUpdateFrequencyInterval(int updateFrequencyInterval) {
		this.updateFrequencyInterval = updateFrequencyInterval;
	}

	public void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public int getTabOrder() {
		return tabOrder;
	}

	public void setContentPushedByUser(boolean contentPushedByUser) {
		this.contentPushedByUser = contentPushedByUser;
	}

	public void setId(String value) {
		this.id = value;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void setNumToDownload(int numToDownload) {
		this.numToDownload = numToDownload;
	}

	public int getUpdateFrequencyInterval() {
		return updateFrequencyInterval;
	}

	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setBrowseTabType(int browseTabType) {
		this.browseTabType = browseTabType;
	}

	public boolean isContentPushedByUser() {
		return contentPushedByUser;
	}

	public void setTabType(int tabType) {
		this.tabType = tabType;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	/**
	 * Returns the name of the tab, which is the tab's ID.
	 */
	@Override
	public String getId() {
		// The identity used through Identifiable is the name, not the id field; setId and getId2
		// hold a separate value.
		return getName();
	}

	/**
	 * Returns the parent tab's ID, or null if this tab has no parent.
	 */
	@Override
	public String getKey() {
		// Links a tab to its parent by the parent's name.
		return parent == null ? null : parent.getId();
	}

	public String getId2() {
		return id;
	}

	public int getTotalResults() {
		return totalResults;
	}

	/**
	 * Gets the update frequency interval of this tab in milliseconds.
	 *
	 * @return time in milliseconds
	 */
	public long getUpdateFrequencyMillis() {
		// Multiplied in int before widening to long, so the interval must stay at or below 35791
		// minutes. 15 minutes gives 900000 ms.
		return updateFrequencyInterval * 60 * 1000;
	}

	public int getBrowseTabType() {
		return browseTabType;
	}

	public int getTabType() {
		return tabType;
	}

	public List<BrowseTab> getChildren() {
		return children;
	}

	public BrowseTab getParent() {
		return parent;
	}

	public List<ContentItem2> getContents() {
		return contents;
	}

	/** Should not be called. */
	public ItemType getContentType() {
		// Always throws; tabs carry no content type.
		throw new UnsupportedOperationException();
	}

	public boolean isRoot() {
		// A tab is the root when its name equals this fixed ID. A null name throws
		// NullPointerException.
		return getName().equals("abcdefff-ffff-ffff-ffff-fffffffffffd");
	}

	/**
	 * Builds a path of display titles from the topmost non-root ancestor down to this tab.
	 * Prepending keeps the order top-down: root > A (title "x") > B (title "y") gives "/x/y" for B.
	 * The root itself gives "". A null display title is written as "null".
	 */
	public String getPath() {
		StringBuilder sb = new StringBuilder();
		BrowseTab t = this;
		while (t != null && !t.isRoot()) {
			sb.insert(0, t.getDisplayTitle());
			sb.insert(0, "/");
			t = t.getParent();
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// Returns the display title, which may be null.
		return getDisplayTitle();
	}

}
