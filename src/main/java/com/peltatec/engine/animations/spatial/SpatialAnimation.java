/*
 * Base for animations that move an ITransformable over time, carrying one flag, isAbsolute, that
 * subclasses can read when they apply a fraction in animateFraction. Copies pass the flag along
 * after the parent's copy step.
 */
package com.peltatec.engine.animations.spatial;

import com.peltatec.engine.animations.ModelAnimation;
import com.peltatec.engine.definitions.ITransformable;

public abstract class SpatialAnimation extends ModelAnimation {

	private boolean isAbsolute = false;

	protected SpatialAnimation() {}

	protected SpatialAnimation(SpatialAnimation other) {
		super(other);
		if (!_set(other))
			throw new ExceptionInInitializerError(
					"SpatialAnimation copy constructor: failed to copy data");
	}

	@Override
	abstract public SpatialAnimation clone();

	final public boolean isAbsolute() {
		return isAbsolute;
	}

	public void setAbsolute(boolean bIsAbsolute) {
		isAbsolute = bIsAbsolute;
	}

	public boolean animate(float time, ITransformable transObj) {
		float fraction = getFraction(time);
		if (Float.isNaN(fraction)) return true;	// transformation is inactive at this time
		// Unlike the deformation animate, this does no null check, so a null transObj goes
		// straight to the subclass.
		return animateFraction(fraction, transObj);
	}

	abstract protected boolean animateFraction(float fraction,
			ITransformable transObj);

	protected boolean set(SpatialAnimation other) {
		if (!(super.set(other) && _set(other)))
			return false;
		return true;
	}

	private boolean _set(SpatialAnimation other) {
		isAbsolute = other.isAbsolute;
		return true;
	}
}
