package com.mirivio.samsung.android.model;

/**
 * Ordinals are stored as indexes and written into SQL by ContentOriginFilter, so the constants
 * must keep their order.
 */
public enum ContentOrigin {
	KOBO,
	SIDE_LOADED,
	INTERNET_ARCHIVE;
	
	/**
	 * A null origin is stored as KOBO's index.
	 */
	public static int toIndex(ContentOrigin origin) {
		if (origin == null)
			origin = KOBO;
		return origin.ordinal();
	}

	/**
	 * Maps a stored index to its enum constant.
	 * In case of an unknown index, returns KOBO.
	 * @param num stored index
	 * @return ContentOrigin enum constant
	 */
	public static ContentOrigin fromIndex(int num) {
		for (ContentOrigin origin : ContentOrigin.values()) {
			if (origin.ordinal() == num) return origin;
		}
		return KOBO;
	}

	/**
	 * @return true for side-loaded or Internet Archive content.
	 */
	public boolean isExternal(){
		return this == SIDE_LOADED || this == INTERNET_ARCHIVE;
	}

	public boolean isKobo() {
		return this == KOBO;
	}
	
	/**
	 * isKoboStoreOnly, isKoboCatalog, isKoboSource and isKoboProduct all test for KOBO alone, as
	 * isKobo does.
	 */
	public boolean isKoboStoreOnly() {
		return this == KOBO;
	}
	
	public boolean isKoboOrArchive() {
		return this == KOBO || this == INTERNET_ARCHIVE;
	}

	public boolean isSideLoadedOrArchive() {
		return this == SIDE_LOADED || this == INTERNET_ARCHIVE;
	}
	
	public boolean isKoboCatalog() {
		return this == KOBO;
	}
	
	public boolean isKoboSource() {
		return this == KOBO ;
	}

	public boolean isKoboProduct() {
		return this == KOBO;
	}
}
