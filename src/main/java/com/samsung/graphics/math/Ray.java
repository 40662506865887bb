/*
 * Models a 3D ray as an origin, a unit-length direction and a depth giving its length. The
 * constructors derive direction and depth either from two endpoints or from one vector.
 */
package com.samsung.graphics.math;

public class Ray {   
	public enum RESULT {
		NOT_INTERESECT,
		INTERESECT,
	};
	public Vector3 origin = null;
	public Vector3 direction = null;
	public float depth = 0.f;
	
	public Ray(){
		origin = new Vector3();
		direction = new Vector3();
		depth = 0.f;
	}
	/**
	 * Depth is read before normalizing, so it keeps the full distance: (0,0,0) to (3,4,0) gives
	 * direction (0.6,0.8,0) and depth 5.
	 */
	public Ray(Vector3 iStart, Vector3 iEnd){
		origin = new Vector3(iStart);
		direction = new Vector3(iEnd.sub(iStart));
		depth = direction.getLength();
		direction.normalize();
	}
	/**
	 * The origin is fixed at zero, and the argument is copied, so normalizing leaves the caller's
	 * vector unchanged.
	 */
	public Ray(Vector3 iDirectionAndDepth){
		origin = new Vector3();
		direction = new Vector3(iDirectionAndDepth);
		direction.normalize();
		depth = iDirectionAndDepth.getLength();
	}
			
	public RESULT IntersectPlane( Plane pl, Vector3 point, boolean twosided)
	{
		return RESULT.NOT_INTERESECT;
	}
}
