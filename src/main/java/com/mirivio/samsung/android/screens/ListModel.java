/*
 * Ordered, iterable list abstraction offering index access, insertion, bulk addition, removal by
 * entry and a getAll listing of its contents.
 */
package com.mirivio.samsung.android.screens;

import java.util.List;

public interface ListModel<T> extends Iterable<T> {

	T get(int index);
	
	void clear();
	
	void insert(int index, T item);
	
	void add(T item);
	
	void addAll(List<? extends T> items);
	
	int size();
	
	void remove(T entry);

	List<? extends T> getAll();
}
