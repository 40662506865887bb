/*
 * A String-keyed map of EPub items that can list the items needing decryption and a cached list of
 * chapter items sorted by OPF order or, in rank mode, by NCX order. The cache is rebuilt when it
 * is null or empty and is cleared when the sort mode changes. Later put or remove calls do not
 * clear it, so call sortKeys to rebuild it.
 */
package com.mirivio.samsung.android.reading;

import com.mirivio.samsung.android.model.EPubItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class EPubDecryptKeysStringStorableHashmap extends HashMap<String, EPubItem> {
	private static final long serialVersionUID = 1L;
	private boolean sortByRank;
	private ArrayList<EPubItem> sortedKeys;

	/**
	 * Builds a new list on every call, in the map's iteration order.
	 */
	public ArrayList<EPubItem> getActiveKeys() {
		Collection<EPubItem> values = values();
		ArrayList<EPubItem> list = new ArrayList<EPubItem>();
		for (EPubItem item : values) {
			if (item.needsDecryption()) {
				list.add(item);
			}
		}
		return list;
	}

	public void setSortByRank(boolean sortByRank) {
		// Only a real change of mode drops the cache, so setting the same mode keeps the sorted
		// list.
		if (this.sortByRank != sortByRank) {
			this.sortedKeys = null;
		}
		this.sortByRank = sortByRank;
	}

	public ArrayList<EPubItem> getSortedKeys() {
		// An empty cached list is also rebuilt, so a book with no matching chapters is re-sorted
		// on every call.
		if (this.sortedKeys == null || this.sortedKeys.isEmpty()) {
			sortKeys();
		}
		return this.sortedKeys;
	}

	public void sortKeys() {
		Collection<EPubItem> values = values();
		ArrayList<EPubItem> list = new ArrayList<EPubItem>();
		for (EPubItem item : values) {
			// In rank mode, chapters with a negative NCX order are left out: an item with NCX
			// order -1 is excluded, while 0 is kept.
			if ((item.isChapter()) && (!this.sortByRank
					|| (this.sortByRank && item.getNcxOrder() >= 0)))
				list.add(item);
		}
		// Both comparators sort in ascending order; items with equal order keep their relative map
		// iteration order, because Collections.sort is stable.
		if (!this.sortByRank)
			Collections.sort(list, new OrderComparator());
		else
			Collections.sort(list, new RankComparator());
		this.sortedKeys = list;
	}

	public boolean isSortByRank() {
		return sortByRank;
	}

	private class OrderComparator implements Serializable, Comparator<EPubItem> {
		private static final long serialVersionUID = -5331627050025715561L;

		@Override
		public int compare(EPubItem lhs, EPubItem rhs) {
			if (lhs.getOpfOrder() > rhs.getOpfOrder())
				return 1;
			else if (lhs.getOpfOrder() < rhs.getOpfOrder())
				return -1;
			else
				return 0;
		}
	}

	private class RankComparator implements Serializable, Comparator<EPubItem> {
		private static final long serialVersionUID = -5331627050025715562L;

		@Override
		public int compare(EPubItem lhs, EPubItem rhs) {
			if (lhs.getNcxOrder() > rhs.getNcxOrder())
				return 1;
			else if (lhs.getNcxOrder() < rhs.getNcxOrder())
				return -1;
			else
				return 0;
		}
	}
}
