package com.mirivio.samsung.android.util;

import java.util.ArrayList;

/**
 * Probably only useful for methods with callbacks as it makes less sense to
 * return one, consider implementing a class w/ a better name if you need to do
 * this elsewhere.
 */
public class Pair<F, S> {

	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> of(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	/**
	 * Removes only the first pair whose first equals key. A null first throws
	 * NullPointerException.
	 */
	public static <A, B> void removeByFirst(ArrayList<Pair<A, B>> pairs, A key) {
		for (Pair<A, B> pair : pairs) {
			if (pair.first.equals(key)) {
				pairs.remove(pair);
				// The break is required because continuing a for-each after remove throws
				// ConcurrentModificationException.
				break;
			}
		}

	}
}
