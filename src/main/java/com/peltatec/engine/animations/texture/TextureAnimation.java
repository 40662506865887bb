/*
 * Base for texture animations that map a time to a progress value between fromVal and toVal, which
 * subclasses apply in prepareForDraw. animate must run first so that progress and isActive reflect
 * the current time.
 */
package com.peltatec.engine.animations.texture;

import com.peltatec.engine.animations.ModelAnimation;
import com.peltatec.engine.base.DrawingTool;

abstract public class TextureAnimation extends ModelAnimation {

	private float fromVal = 0, toVal = 0;
	protected boolean isActive = false;
	protected float progress = 0;

	protected TextureAnimation() {
	}

	protected TextureAnimation(TextureAnimation other) {
		super(other);
		if (!_set(other))
			throw new ExceptionInInitializerError(
					"TextureAnimation copy constructor: failed to copy data");
	}

	@Override
	abstract public TextureAnimation clone();

	protected boolean set(TextureAnimation other) {
		if (!(super.set(other) && _set(other)))
			return false;
		return true;
	}

	private boolean _set(TextureAnimation other) {
		fromVal = other.fromVal;
		toVal = other.toVal;
		isActive = other.isActive;
		progress = other.progress;
		return true;
	}

	abstract public boolean prepareForDraw(DrawingTool drawingTool);

	public boolean animate(float time) {
		// Linear mix of the two bounds: from 2, to 6 and fraction 0.25 give 2 + 4 * 0.25 = 3. A
		// NaN fraction makes progress NaN, which turns isActive off on the next line.
		progress = fromVal + (toVal - fromVal) * getFraction(time);
		isActive = !Float.isNaN(progress);
		// Always reports success; inactivity is signalled only through isActive.
		return true;
	}

	/**
	 * Rejecting NaN keeps a bad bound from silently marking the animation inactive in animate.
	 */
	final public boolean setFromValue(float fromVal) {
		if (Float.isNaN(fromVal))
			return false;
		this.fromVal = fromVal;
		return true;
	}

	final public boolean setToValue(float toVal) {
		if (Float.isNaN(toVal))
			return false;
		this.toVal = toVal;
		return true;
	}

	final public boolean setFromToValues(float fromVal, float toVal) {
		if (Float.isNaN(fromVal) || Float.isNaN(toVal))
			return false;
		this.fromVal = fromVal;
		this.toVal = toVal;
		return true;
	}

	final public float getFromValue() {
		return fromVal;
	}

	final public float getToValue() {
		return toVal;
	}
}
