/*
 * A mutable single-precision 3D vector for geometry and for interpolation through the
 * IInterpolatable base. Static helpers build new vectors and return null, or NaN for scalar
 * results, when an argument is null. Instance methods either change this vector and report success
 * as a boolean, or return a fresh copy. Constructors reject NaN by throwing
 * ExceptionInInitializerError, while setters and scale methods reject NaN by returning false and
 * leaving the vector unchanged. Rotation, in degrees, is computed in getRotatedVector, and rotate
 * and interpolateAngularly both rely on it.
 */
package com.peltatec.math.geom;

import com.peltatec.math.Util;
import com.peltatec.math.interpolators.IInterpolatable;

public final class Vec3F extends IInterpolatable {

	/**
	 * Shared instances kept private; the accessors below hand out clones, so callers can mutate
	 * what they get without corrupting these.
	 */
	private static final Vec3F 
		NULL_VECTOR = new Vec3F(0, 0, 0),
		X_AXIS = new Vec3F(1, 0, 0),
		Y_AXIS = new Vec3F(0, 1, 0), 
		Z_AXIS = new Vec3F(0, 0, 1),
		NEG_X_AXIS = new Vec3F(-1, 0, 0),
		NEG_Y_AXIS = new Vec3F(0, -1, 0),
		NEG_Z_AXIS = new Vec3F(0, 0,-1),
		UNIT_SCALE = new Vec3F(1, 1, 1),
		NEG_UNIT_SCALE = new Vec3F(-1, -1, -1);
	
	public static final Vec3F NULL_VECTOR(){ return NULL_VECTOR.clone(); }
	public static final Vec3F X_AXIS(){ return X_AXIS.clone(); }
	public static final Vec3F Y_AXIS(){ return Y_AXIS.clone(); }
	public static final Vec3F Z_AXIS(){ return Z_AXIS.clone(); }
	public static final Vec3F NEG_X_AXIS(){ return NEG_X_AXIS.clone(); }
	public static final Vec3F NEG_Y_AXIS(){ return NEG_Y_AXIS.clone(); }
	public static final Vec3F NEG_Z_AXIS(){ return NEG_Z_AXIS.clone(); }
	public static final Vec3F UNIT_SCALE(){ return UNIT_SCALE.clone(); }
	public static final Vec3F NEG_UNIT_SCALE(){ return NEG_UNIT_SCALE.clone(); }
	
	/**
	 * Vector pointing from p1 to p2, that is p2 minus p1.
	 */
	public static final Vec3F displacement(Point3F p1, Point3F p2){
		return (p1 == null || p2 == null) ? null
				:new Vec3F(p1, p2);
	}
	
	public static final float distance(Point3F p1, Point3F p2){
		Vec3F differeceVector = displacement(p1, p2);
		return (differeceVector == null) ? Float.NaN
				: differeceVector.magnitude();
	}
	
	public static final Vec3F minus(Vec3F a, Vec3F b){
		return (a == null || b == null) ? null
				: new Vec3F(
						a.vx - b.vx, 
						a.vy - b.vy,
						a.vz - b.vz);
	}
	
	public static final Vec3F plus(Vec3F a, Vec3F b){
		return (a == null || b == null) ? null
				: new Vec3F(
						a.vx + b.vx, 
						a.vy + b.vy,
						a.vz + b.vz);
	}
	
	/**
	 * Right-handed order: (1,0,0) x (0,1,0) gives (0*0-0*1, 0*0-1*0, 1*1-0*0) = (0,0,1).
	 */
	public static final Vec3F cross(Vec3F a, Vec3F b){
		return (a == null || b == null) ? null
				: new Vec3F(
						(a.vy * b.vz) - (a.vz * b.vy),
						(a.vz * b.vx) - (a.vx * b.vz),
						(a.vx * b.vy) - (a.vy * b.vx));
	}
	
	/**
	 * Return float.NaN if passed values are null.
	 */
	public static final float dot(Vec3F a, Vec3F b){
		return ((a == null) || (b == null)) ? Float.NaN 
				: (a.vx * b.vx) + (a.vy * b.vy) + (a.vz * b.vz);
	}
		
	/** 
	 * Returns null if any parameter is problematic.
	 */
	public static final Vec3F getRotatedVector(Vec3F vector, Vec3F unitAxis, float angle){
		Vec3F rotated = null;
		// A zero angle skips the trigonometry and returns a plain copy.
		if(vector != null && unitAxis != null)
			if(angle == 0)
				rotated = new Vec3F(vector);
			else {
				float radians = Util.toRadians(angle);
				// The part along the axis is kept; the part across it, a, becomes a*cos + p*sin,
				// where p is axis × vector rescaled to a's length. For example, (1,0,0) about
				// (0,0,1) by 90 gives p = (0,1,0) and a result of about (0,1,0).
				Vec3F perpendicularVector = unitAxis.crossProductFromLeft(vector);
				if(perpendicularVector.normalize()){
					Vec3F alongAxis = unitAxis.unitVector();
					// Scaling the unit axis by its dot with vector gives the projection of vector
					// onto the axis.
					alongAxis.scale(alongAxis.dot(vector));
					Vec3F acrossAxis = vector.minus(alongAxis);
					perpendicularVector.scale(acrossAxis.magnitude());
					// A part across the axis shorter than the isNull threshold comes back as an
					// unrotated copy.
					if(perpendicularVector.isNull()){
						rotated = new Vec3F(vector);
					} else rotated = Vec3F.plus(alongAxis, Vec3F.plus(
							acrossAxis.scaledBy(Util.cos(radians)), 
									perpendicularVector.scaledBy(Util.sin(radians))));
				}
			}
		return rotated;
	}
	
	private float vx = 0, vy = 0, vz = 0;
	public Vec3F(){ }
	/**
	 * ExceptionInInitializerError is an Error, so a catch of Exception does not intercept it;
	 * infinities are accepted.
	 */
	public Vec3F(float x, float y, float z){
		if(Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(z)){ 
			throw new ExceptionInInitializerError(
					"Vec3F constructor: Nan value passed as input..");
		} else {
			vx = x; vy = y; vz = z;
		}
	}	
	public Vec3F(Point3F p1, Point3F p2){
		if((p1 == null) || (p2 == null))
			throw new ExceptionInInitializerError("Vec3F constructor: null argument passed");
		vx = p2.x - p1.x;
		vy = p2.y - p1.y;
		vz = p2.z - p1.z;
	}
	
	public Vec3F(Vec3F v2){
		if(v2 == null)
			throw new ExceptionInInitializerError("Vec3F constructor: null argument passed");
		vx = v2.vx;
		vy = v2.vy;
		vz = v2.vz;
	}
	
	/**
	 * Only the first three elements are read, so longer arrays are accepted.
	 */
	public Vec3F(float[] array){
		if((array == null) || (array.length < 3))
			throw new ExceptionInInitializerError("Vec3F constructor: Improper array passed");
		if(Float.isNaN(array[0]) || Float.isNaN(array[1]) || Float.isNaN(array[2])){ 
			throw new ExceptionInInitializerError(
					"Vec3F constructor: Nan value passed as input..");
		} else {
			vx = array[0];
			vy = array[1];
			vz = array[2];
		}
	}	
	
	public final float vx(){ return vx; }
	public final float vy(){ return vy; }
	public final float vz(){ return vz; }
	/**
	 * On NaN these setters return false and keep the old component, so the vector never holds NaN
	 * through them.
	 */
	public final boolean setX(float x){
		if(Float.isNaN(x)) return false;
		else { vx = x; return true; }
	}
	public final boolean setY(float y){
		if(Float.isNaN(y)) return false;
		else { vy = y; return true; }
	}
	public final boolean setZ(float z){
		if(Float.isNaN(z)) return false;
		else { vz = z; return true; }
	}
	public final boolean scaleX(float scale){
		if(Float.isNaN(scale)) return false;
		else { vx *= scale; return true; }
	}
	public final boolean scaleY(float scale){
		if(Float.isNaN(scale)) return false;
		else { vy *= scale; return true; }
	}
	public final boolean scaleZ(float scale){
		if(Float.isNaN(scale)) return false;
		else { vz *= scale; return true; }
	}
	public final boolean set(Vec3F other){
		if(other == null) return false;
		else {
			vx = other.vx;
			vy = other.vy;
			vz = other.vz;
			return true;
		}
	}
	public final boolean set(float vx, float vy, float vz){
		if(Float.isNaN(vx) || Float.isNaN(vy) || Float.isNaN(vz)) return false;
		else {
			this.vx = vx;
			this.vy = vy;
			this.vz = vz;
			return true;
		}
	}
	/**
	 * In-place form of displacement: this becomes p2 minus p1.
	 */
	public final boolean set(Point3F p1, Point3F p2){
		if(p1 == null || p2 == null) return false;
		else {
			vx = p2.x - p1.x;
			vy = p2.y - p1.y;
			vz = p2.z - p1.z;
			return true;
		}
	}
	
	public final float[] toArray(){
		return new float[]{vx, vy, vz};
	}
	
	public final Point3F toPoint(){
		return new Point3F(vx, vy, vz);
	}
	/**
	 * Squared length without the square root, cheaper when only comparing lengths.
	 */
	public final float magSquared(){
		return (vx * vx) + (vy * vy) + (vz * vz);
	}
	
	public final float magnitude(){
		return Util.sqrt(magSquared());
	}	
	/**
	 * Returns false only for zero length, which includes components so tiny that their squares
	 * underflow to zero; e.g. (3,0,4) has length 5 and becomes (0.6, 0, 0.8).
	 */
	public final boolean normalize(){
		float magnitude = magnitude();
		if(magnitude < Float.MIN_VALUE) 
			return false;
		else if(magnitude == 1.0F) return true;
		else {
			// One division, then three multiplications by the reciprocal.
			magnitude = 1/magnitude;
			vx *= magnitude;
			vy *= magnitude;
			vz *= magnitude;
			return true;
		}
	}	
	
	public final float dot(Vec3F other){
		return Vec3F.dot(this, other);
	}
	
	/**
	 * NaN when other is null or either vector has zero length.
	 */
	public final float getAngleDegrees(Vec3F other){
		float retVal = Float.NaN;
		if(other != null){
			float thisMag = this.magnitude(), otherMag = other.magnitude();
			if(thisMag != 0 && otherMag != 0){
				float dot = dot(other);
				// A zero dot product returns exactly 90 without calling acos. Rounding can push
				// the cosine slightly past 1 or -1, where acos gives NaN, so it is clamped first;
				// (1,0,0) and (1,1,0) give cosine 1/1.414, about 0.707, or 45 degrees.
				if(dot == 0)
					retVal = 90.0f;
				else retVal = Util.toDegrees((float)Math.acos(
						Math.max(-1.0f, Math.min(1.0f, dot/(thisMag * otherMag)))));
			}					
		}
		return retVal;
	}
	
	/**
	 * Per-component multiply; unlike the float overloads it does not check the factors for NaN.
	 */
	public final boolean scale(Vec3F scale){
		if(scale == null) return false;
		else {
			vx *= scale.vx;
			vy *= scale.vy;
			vz *= scale.vz;
			return true;
		}
	}
	public final boolean scale(float scale){
		if(Float.isNaN(scale)) return false;
		vx *= scale;
		vy *= scale;
		vz *= scale;
		return true;
	}
	
	public final boolean scale(float scaleX, float scaleY, float scaleZ){
		if(Float.isNaN(scaleX) || Float.isNaN(scaleY) || Float.isNaN(scaleZ)) return false;
		vx *= scaleX;
		vy *= scaleY;
		vz *= scaleZ;
		return true;
	}
	/**
	 * Works on a clone so this vector is untouched; null when the scale is rejected.
	 */
	public final Vec3F scaledBy(float x){
		Vec3F scaledV = clone();
		if(!scaledV.scale(x)) scaledV = null;
		return scaledV;
	}
	
	public final Vec3F scaledBy(float x, float y, float z){
		Vec3F scaledV = clone();
		if(!scaledV.scale(x, y, z)) scaledV = null;
		return scaledV;
	}
	
	public final Vec3F scaledBy(Vec3F scale){
		Vec3F scaledV = clone();
		if(!scaledV.scale(scale)) scaledV = null;
		return scaledV;
	}
		
	/**
	 * <br>NOTE: This implements the functionality of the cross method.
	 */
	public final Vec3F crossProductFromLeft(Vec3F other){
		return Vec3F.cross(this, other);
	}
	
	/**
	 * <br>NOTE: This implements the functionality of the cross method.
	 */
	public final Vec3F crossProductFromRight(Vec3F other){
		// Computes other x this, the negation of crossProductFromLeft.
		return Vec3F.cross(other, this);
	}
	
	public final boolean isNull(){
		// Lengths under 0.000001 count as zero, not just exact zero.
		return (magnitude() < 0.000001f);
	}
	
	public final boolean isInLineWith(Vec3F vector_b){
		// The threshold is absolute and the cross product's length is |a||b|sin(angle), so longer
		// vectors must be closer in direction to pass. A null argument makes cross return null and
		// throws NullPointerException here.
		return crossProductFromLeft(vector_b).isNull();
	}
	
	public final boolean isParallelTo(Vec3F vector_b){
		// Zero-length vectors pass both checks against anything, since their dot product is 0.
		return isInLineWith(vector_b) && dot(vector_b) >= 0;
	}
	
	public final boolean isCoParallelTo(Vec3F vector_b){
		return isInLineWith(vector_b) && dot(vector_b) < 0;
	}
	
	/** 
	 * Just a convenience, will only fail if null pointer is passed in, or NaN is passed as the angle.<br>
	 * 
	 * NOTE: THIS MODIFIES THE CALLING OBJECT. IF EXPECTING UNTOUCHED COPY, DO CLONE FIRST.
	 */
	public final boolean rotate(Vec3F unitAxis, float angle){
		// When this lies along the axis, getRotatedVector returns null, and set ignores that,
		// leaving this unchanged.
		if(unitAxis == null || Float.isNaN(angle)) return false;
		else if(angle == 0) return true;
		else {
			set(getRotatedVector(this, unitAxis, angle));
			return true;
		}
	}
	
	/**
	 * Component-wise linear interpolation towards the given vector.
	 * Returns null if the factor is NaN or the target is not a Vec3F.
	 */
	@Override
	public final Vec3F interpolate(IInterpolatable to, float timeFactor){
		if(Float.isNaN(timeFactor) || !(to instanceof Vec3F))
			return null;
		else {
			Vec3F toV3F = (Vec3F)to;
			// Unclamped, so factors outside 0 to 1 extrapolate; from (0,0,0) to (2,4,6) at 0.25
			// gives (0.5, 1, 1.5).
			float ivx = (vx * (1.0F - timeFactor)) + (toV3F.vx * timeFactor),
					ivy = (vy * (1.0F - timeFactor)) + (toV3F.vy * timeFactor),
						ivz = (vz * (1.0F - timeFactor)) + (toV3F.vz * timeFactor);
			return new Vec3F(ivx, ivy, ivz);
		}
	}
	
	/**
	 * Negation, not a reciprocal.
	 */
	public final Vec3F inverse(){
		return new Vec3F(-vx, -vy, -vz);
	}
	
	public final Vec3F unitVector(){
		Vec3F unitVector = clone();
		if(!unitVector.normalize()) unitVector = null;
		return unitVector;
	}
	
	@Override public final Vec3F clone(){ return new Vec3F(this); }
	
	/**
	 * Drops the z component.
	 */
	public final Vec2F xy(){ return new Vec2F(vx, vy); }
	
	public final Vec3F interpolateLinearly(Vec3F to, float timeFactor){
		return Float.isNaN(timeFactor) ? null :
			interpolate(to, timeFactor);
	}
	/**
	 * Turns this about this x to by that fraction of the angle between them, keeping this vector's
	 * length; e.g. (1,0,0) toward (0,1,0) at 0.5 rotates 45 degrees to about (0.707, 0.707, 0). A
	 * null to, or vectors pointing the same or opposite way, yields an unchanged copy of this.
	 */
	public final Vec3F interpolateAngularly(Vec3F to, float timeFactor){
		Vec3F retVal = null;
		if(!Float.isNaN(timeFactor)){
			float degreeDiff = getAngleDegrees(to);
			retVal = new Vec3F(this);
			// A positive angle about this x to turns this toward to; the cross product need not be
			// unit length, because getRotatedVector normalizes the direction itself.
			retVal.rotate(Vec3F.cross(this, to), degreeDiff * timeFactor);
		}			
		return retVal;
	}
	@Override
	public final Vec3F defaultValue() {
		// A fresh zero vector each call, so callers may modify it.
		return NULL_VECTOR();
	}
	
	public final Vec3F plus(Vec3F other){
		return other == null ? null : new Vec3F(vx + other.vx, vy + other.vy, vz + other.vz);
	}
	
	/**
	 * Adding a vector to a point yields the translated point.
	 */
	public final Point3F plus(Point3F other){
		return other == null ? null : new Point3F(vx + other.x, vy + other.y, vz + other.z);
	}
	
	public final Vec3F minus(Vec3F other){
		return other == null ? null : new Vec3F(vx - other.vx, vy - other.vy, vz - other.vz);
	}
	
	@Override
	public final IInterpolatable plus(IInterpolatable other){
		// Handles only Vec3F and Point3F; any other type, or null, gives null.
		IInterpolatable retVal = null;
		if(other != null)
			if(other instanceof Vec3F)
				retVal = plus((Vec3F)other);
			else if(other instanceof Point3F)
				retVal = plus((Point3F)other);
		return retVal;
	}
	
	@Override
	public final Vec3F minus(IInterpolatable other){
		// Only another Vec3F can be subtracted; anything else gives null.
		return (other != null) && (other instanceof Vec3F) ? minus((Vec3F)other) : null;
	}
	
	@Override
	public final Vec3F of(float _scale){
		return Float.isNaN(_scale) ? null : scaledBy(_scale);
	}
	
	@Override
	public final Vec3F by(float _divider){
		// Divides by multiplying with the reciprocal, so by(4) scales by 0.25; a zero divider
		// gives null.
		return (_divider == 0) || Float.isNaN(_divider) ? null : scaledBy(1.0F/_divider);
	}
	
	@Override
	public final String toString() {
		// Formats as {x, y, z} using Java's default float text.
		return "{" + vx + ", " + vy + ", " + vz + "}";
	}
}
