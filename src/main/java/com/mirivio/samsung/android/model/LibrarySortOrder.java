/*
 * Lists the library sort choices, each with a column, a direction and whether to compare
 * lower-cased text, and turns them into SQL ORDER BY fragments. Labels are read from string
 * resources when the enum loads. The application context and ContentRepository must therefore be
 * ready before this enum is first used.
 */
package com.mirivio.samsung.android.model;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;

import java.io.Serializable;

public enum LibrarySortOrder implements Serializable {
	BY_TAB_ORDER   ("TabOrder",     "ASC",  false),
	BY_TITLE       (R.string.df, "Title",   "ASC",  true),
	BY_AUTHOR      (R.string.dd, "InvertedAuthor",  "ASC",  true),
	BY_RECENTLY_READ(R.string.de, "DateLastRead", "DESC", false);
	
	private String column, direction;
	private String label = "";
	private int titleResId = 0;
	private boolean caseInsensitive;
	/**
	 * Remembers the language the label was loaded in; getLabel reloads the label when
	 * ContentRepository.updateLanguage reports a change for this key.
	 */
	private String settingKey = ContentRepository.getInstance().getLanguageCode();
			
	private LibrarySortOrder(String column, String direction, boolean caseInsensitive) {
		this.column = column;
		this.direction = direction;
		this.caseInsensitive = caseInsensitive;
	}
	
	private LibrarySortOrder(int titleResId, String column, String direction, boolean caseInsensitive) {
		this(column, direction, caseInsensitive);
		this.titleResId = titleResId;
		this.label = Application.getAppContext().getString(titleResId);
	}
	
	/**
	 * Indexes are ordinals, so reordering the constants changes what stored values mean. A null
	 * here, or an unknown index in fromIndex, gives BY_RECENTLY_READ.
	 */
	public static int toIndex(LibrarySortOrder order) {
		if (order == null)
			order = BY_RECENTLY_READ;
		return order.ordinal();
	}
	
	public static LibrarySortOrder fromIndex(int num) {
		for (LibrarySortOrder order : LibrarySortOrder.values()) {
			if (order.ordinal() == num)
				return order;
		}
        return BY_RECENTLY_READ;
	}

	public String getLabel() {
		// BY_TAB_ORDER has no resource, so its label stays empty and the language check is
		// skipped.
		if (titleResId != 0 && ContentRepository.getInstance().updateLanguage(settingKey)) {
			settingKey = ContentRepository.getInstance().getLanguageCode();
			label = Application.getAppContext().getString(titleResId);
		}
		return label;
	}
	
	/**
	 * Examples: BY_TITLE gives "lower(Title) ASC", and BY_RECENTLY_READ gives "DateLastRead DESC".
	 */
	public String toOrderClause() {
		if (caseInsensitive) {
			return "lower(" + column + ") " + direction;
		} else {
			return column + " " + direction;
		}
	}
}
