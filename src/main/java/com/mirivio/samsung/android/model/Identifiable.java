package com.mirivio.samsung.android.model;

/**
 * getKey groups items, such as chapters of one book, and may return null.
 */
public interface Identifiable {
	String getId();
	String getKey(); //grouping such as chapter
}
