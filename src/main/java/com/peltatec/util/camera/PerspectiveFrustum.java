package com.peltatec.util.camera;

import com.peltatec.math.Matrix44F;

/**
 * Perspective view volume, as glFrustum sets up. Both planes must lie in front of the camera
 * (0 < near < far).
 */
public class PerspectiveFrustum extends Frustum {

	public PerspectiveFrustum() {
		super(-1f, 1f, -1f, 1f, 1f, 100f);
	}

	@Override
	public FrustumType type() {
		return FrustumType.PERSPECTIVE;
	}

	@Override
	protected boolean accepts(float n, float f) {
		return n > 0 && f > n;
	}

	/**
	 * Symmetric frustum from a vertical field of view in degrees and a width/height aspect, as
	 * gluPerspective.
	 */
	public boolean set(float fovDeg, float aspect, float n, float f) {
		if (!(fovDeg > 0 && fovDeg < 180 && aspect > 0)) {
			return false;
		}
		float t = n * (float) Math.tan(Math.toRadians(fovDeg) / 2);
		float r = t * aspect;
		return set(-r, r, -t, t, n, f);
	}

	@Override
	public Matrix44F projectionMatrix() {
		float w = right - left, h = top - bottom, d = far - near;
		return new Matrix44F(new float[] {
				2 * near / w, 0, 0, 0,
				0, 2 * near / h, 0, 0,
				(right + left) / w, (top + bottom) / h, -(far + near) / d, -1,
				0, 0, -2 * far * near / d, 0 });
	}

	@Override
	public PerspectiveFrustum clone() {
		PerspectiveFrustum copy = new PerspectiveFrustum();
		copy.set(left, right, bottom, top, near, far);
		return copy;
	}
}
