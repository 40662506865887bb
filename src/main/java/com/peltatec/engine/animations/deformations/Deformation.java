/*
 * Base for animations that displace vertex coordinates: animate turns a time into a fraction and,
 * when the animation is active and both buffers exist, hands that fraction to the subclass's
 * animateFraction. Copying runs the parent's copy logic first and then this class's own step,
 * which carries no fields.
 */
package com.peltatec.engine.animations.deformations;

import com.peltatec.engine.animations.ModelAnimation;

import java.nio.FloatBuffer;

abstract public class Deformation extends ModelAnimation {

	protected Deformation() {}

	protected Deformation(Deformation other) {
		super(other);
		if (!_set(other))
			throw new ExceptionInInitializerError(
					"Deformation copy constructor: failed to copy data");
	}

	@Override
	abstract public Deformation clone();

	/**
	 * Succeeds only if both the parent's copy and this class's step succeed, and the parent runs
	 * first.
	 */
	protected boolean set(Deformation other) {
		if (!(super.set(other) && _set(other)))
			return false;
		return true;
	}

	private boolean _set(Deformation other) {
		return true;
	}

	//=========================================================================================

	public boolean animate(FloatBuffer origVertexCoords, float time,
			FloatBuffer transformedVertexCoords) {
		float fraction = getFraction(time);
		if (Float.isNaN(fraction)) return true;	// deformation is inactive at this time:	transformed vertex coords remain intact.
		if ((origVertexCoords == null) || (transformedVertexCoords == null)) return false;	//	can't apply deformation.
		return animateFraction(origVertexCoords, fraction, transformedVertexCoords);
	}

	abstract public boolean animateFraction(FloatBuffer origVertexCoords,
			float fraction, FloatBuffer transformedVertexCoords);
}
