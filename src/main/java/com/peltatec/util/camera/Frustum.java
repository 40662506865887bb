package com.peltatec.util.camera;

import com.peltatec.math.IClonable;
import com.peltatec.math.Matrix44F;

/**
 * A camera's view volume: the clipping bounds left, right, bottom and top on the near plane, and
 * the near and far plane distances. projectionMatrix() is in Matrix44F's layout (row vectors,
 * the transpose of the textbook column-vector matrix), so its array is the one glFrustum or
 * glOrtho would load.
 */
public abstract class Frustum extends IClonable {

	public enum FrustumType {
		PERSPECTIVE, ORTHOGRAPHIC
	}

	protected float left, right, bottom, top, near, far;

	protected Frustum(float l, float r, float b, float t, float n, float f) {
		left = l;
		right = r;
		bottom = b;
		top = t;
		near = n;
		far = f;
	}

	public abstract FrustumType type();

	public abstract Matrix44F projectionMatrix();

	@Override
	public abstract Frustum clone();

	/**
	 * Bounds that give no volume (equal pairs, NaN) are refused and the old ones kept.
	 */
	public boolean set(float l, float r, float b, float t, float n, float f) {
		if (!(Math.abs(r - l) > 0 && Math.abs(t - b) > 0 && Math.abs(f - n) > 0 && accepts(n, f))) {
			return false;
		}
		left = l;
		right = r;
		bottom = b;
		top = t;
		near = n;
		far = f;
		return true;
	}

	/**
	 * Whether this kind of frustum takes these plane distances.
	 */
	protected boolean accepts(float n, float f) {
		return true;
	}
}
