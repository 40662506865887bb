/*
 * Holds four public float components x, y, z and w, all zero at start, with no methods.
 */
package com.samsung.graphics.math;

public class Quaternion {
	public float x, y, z, w;
}
