/*
 * A HashMap capped at maxSize entries that evicts the least recently used key, which is kept at
 * the tail of recentKeys.
 */
package com.mirivio.samsung.android.util;

import java.util.HashMap;
import java.util.LinkedList;

public class LruCache<T,U> extends HashMap<T, U> {
	
	private static final long serialVersionUID = 1L;
	
	private LinkedList<T> recentKeys = new LinkedList<T>();
	
	private int maxSize;
	
	public LruCache(int maxSize) {
		this.maxSize = maxSize;
	}
	
	@Override
	public void clear() {
		recentKeys.clear();
		super.clear();
	}

	@Override
	public U get(Object key) {
		U value = super.get(key);
	    if (value != null) {    	
	    	//Inefficient could be done with a LinkedHashmap
	    	recentKeys.remove(key);
	    	recentKeys.addFirst((T) key);
	    }
		return value;
	}
	
	/**
	 * Replacing an existing key keeps its position, and only new keys go to the front. With
	 * maxSize 2, the sequence put a, put b, get a, put c evicts b.
	 */
	@Override
	public U put(T key, U value) {
		boolean alreadyCached = containsKey(key);
		U previous = super.put(key, value);
		if (!alreadyCached) {
			recentKeys.addFirst(key);
			if (recentKeys.size() > maxSize) {
				super.remove(recentKeys.removeLast());
			}
		}
		return previous;
	}

	@Override
	public U remove(Object key) {
		recentKeys.remove(key);
		return super.remove(key);
	}
	
	

}
