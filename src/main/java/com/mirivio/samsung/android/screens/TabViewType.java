/*
 * Names the three tab view modes and maps them to ordinal indexes, treating null as ListView and
 * unknown indexes as null.
 */
package com.mirivio.samsung.android.screens;

public enum TabViewType {

	ListView(),GridView(), Tab();

	public static int toIndex(TabViewType type) {
		type = type != null ? type : ListView;
		return type.ordinal();
	}

	public static TabViewType fromIndex(int index) {
		TabViewType[] types = values();
		for (TabViewType type : types) {
			if (type.ordinal() == index)
				return type;
		}
		return null;
	}

}
