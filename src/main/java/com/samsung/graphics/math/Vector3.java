/*
 * A mutable 3D float vector. sub, add, div, mul, getLerp and getDistance build new instances and
 * leave this one unchanged, while copy, setLength and normalize change it in place. getCross
 * writes into a result vector the caller supplies.
 */
package com.samsung.graphics.math;

public class Vector3{ 
	/**
	 * Public static instances shared by all code using this class, so their contents can change
	 * between any two calls.
	 */
	public static Vector3 sA = new Vector3();
	public static Vector3 sB = new Vector3(); 	
	public static Vector3 sC = new Vector3(); 	
	public static Vector3 sD = new Vector3(); 	
	private final float LENGTH_ESIPLON = 0.000001f;
	public float x = 0, y = 0, z = 0;
	
	public Vector3 sub(Vector3 v){
		return new Vector3(x - v.x, y - v.y, z - v.z);
	}
	
	public Vector3 add(Vector3 v){
		return new Vector3(x + v.x, y + v.y, z + v.z);
	}
	
	/**
	 * Any divisor below epsilon, negative ones included, yields a new zero vector.
	 */
	public Vector3 div(float scalor)
	{
		if (LENGTH_ESIPLON > scalor){
			return new Vector3();
		}
		
		return new Vector3(x/scalor,y/scalor,z/scalor);
	}
	
	public Vector3 mul(float scalor)
	{
		return new Vector3(x*scalor,y*scalor,z*scalor);
	}
	
	public Vector3(){
		x = 0; y = 0; z = 0;
	}
	
	public Vector3(float ix, float iy, float iz){
		x = ix; y = iy; z = iz;
	}
	
	public Vector3(Vector3 v){
		x = v.x; y = v.y; z = v.z;
	}
	
	public void copy(Vector3 v){
		x = v.x; y = v.y; z = v.z;
	}
	
	public void copy(float ix, float iy, float iz){
		x=ix; y=iy; z=iz;
	}
	
	/**
	 * A zero-length vector gives a NaN ratio, so all components become NaN.
	 */
	public void setLength(float length){
		float fRatio = length/this.getLength();
		x *= fRatio;
		y *= fRatio;
		z *= fRatio;
	}

	public float getLengthSqr(){
		return this.getDot(this);
	}

	public float getLength(){
		return (float) Math.sqrt(this.getDot(this));
	}
	
	/**
	 * Divides by the product of the lengths, so a zero-length vector gives NaN; otherwise the
	 * result lies in 0 to pi.
	 */
	public float getAngle(Vector3 v){
		float fDot = this.getDot(v);
		float fMagnitude = this.getLength()*v.getLength();
		return (float) Math.acos(fDot/fMagnitude);
	}
		
	public float getDistance(Vector3 v){
		return sub(v).getLength();
	}
	
	public float getDot(Vector3 v){
		return x*v.x + y*v.y +z*v.z; 
	}
	
	/**
	 * retVec3 must be a different object from v1 and v2, because its x is written before the y and
	 * z lines read them. (1,0,0) x (0,1,0) gives (0,0,1).
	 */
	public static void getCross(Vector3 v1,Vector3 v2, Vector3 retVec3){
		retVec3.x = v1.y*v2.z - v1.z*v2.y;
		retVec3.y = v1.z*v2.x - v1.x*v2.z;
		retVec3.z = v1.x*v2.y - v1.y*v2.x;
	}
	
	/**
	 * Returns this + (v - this) * ratio without clamping; ratio 0.5 between (0,0,0) and (2,4,6)
	 * gives (1,2,3).
	 */
	public Vector3 getLerp(Vector3 v, float ratio){
		Vector3 v1 = new Vector3(x,y,z);
		Vector3 v2 = new Vector3(v.sub(this));
		return v1.add(v2.mul(ratio));
	}
	/**
	 * Returns a new unit vector, but below epsilon length it returns this same object, not a copy.
	 */
	public Vector3 getNormal(){
		Vector3 vector = this;
		float fLength = this.getLength();
		if (!(fLength < LENGTH_ESIPLON)){
			Vector3 v = new Vector3(x,y,z);
			vector = v.mul(1.f/fLength);
		}
		return vector;
	}
	public float normalize(){
		float fLength = this.getLength();
		if (!(fLength < LENGTH_ESIPLON)){
			float fInvLength = 1.f/fLength;
			x *= fInvLength;
			y *= fInvLength;
			z *= fInvLength;
		}
		return fLength;
	}
	
	public static float SquareMagnitude( Vector3 v ){
		return v.x*v.x +v.y*v.y + v.z*v.z;
	}
	public static float Magnitude( Vector3 v ){
		return (float)Math.sqrt( SquareMagnitude( v )) ;
	}
	@Override
	public String toString() {
		return "{" + x + ", " + y + ", " + z + "}";
	}
}
