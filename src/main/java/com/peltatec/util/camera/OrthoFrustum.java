/*
 * Maps the box between the bounds linearly onto the cube from -1 to 1; the last matrix column
 * stays 0,0,0,1, so there is no perspective divide.
 */
package com.peltatec.util.camera;

import com.peltatec.math.Matrix44F;

/**
 * Orthographic view volume, as glOrtho sets up.
 */
public class OrthoFrustum extends Frustum {

	/**
	 * It does not override accepts, so near and far may be negative or in either order.
	 */
	public OrthoFrustum() {
		super(-1f, 1f, -1f, 1f, -1f, 1f);
	}

	@Override
	public FrustumType type() {
		return FrustumType.ORTHOGRAPHIC;
	}

	@Override
	public Matrix44F projectionMatrix() {
		// Example with the defaults: w, h and d are all 2 and every sum is 0, so the matrix is
		// diag(1, 1, -1, 1) and only z is flipped.
		float w = right - left, h = top - bottom, d = far - near;
		return new Matrix44F(new float[] {
				2 / w, 0, 0, 0,
				0, 2 / h, 0, 0,
				0, 0, -2 / d, 0,
				-(right + left) / w, -(top + bottom) / h, -(far + near) / d, 1 });
	}

	@Override
	public OrthoFrustum clone() {
		OrthoFrustum copy = new OrthoFrustum();
		copy.set(left, right, bottom, top, near, far);
		return copy;
	}
}
