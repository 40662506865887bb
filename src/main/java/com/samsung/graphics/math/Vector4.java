/*
 * A mutable 4D float vector in which w counts in dot products, lengths and distances like the
 * other components. The arithmetic methods build new instances, while copy, setLength and
 * normalize change this one in place.
 */
package com.samsung.graphics.math;

public class Vector4{ 
	private final float LENGTH_ESIPLON = 0.000001f;
	public float x = 0, y = 0, z = 0, w = 0;
	
	public Vector4 sub(Vector4 v){
		return new Vector4(x - v.x, y - v.y, z - v.z, w - v.w);
	}
	
	public Vector4 add(Vector4 v){
		return new Vector4(x + v.x, y + v.y, z + v.z, w + v.w);
	}
	
	public Vector4 div(float scalor)
	{
		// Divisors below epsilon, every negative one included, give a new zero vector instead of a
		// quotient.
		if (LENGTH_ESIPLON > scalor){
			return new Vector4();
		}
		
		return new Vector4(x/scalor,y/scalor,z/scalor, w/scalor);
	}
	
	public Vector4 mul(float scalor)
	{
		return new Vector4(x*scalor,y*scalor,z*scalor, w*scalor);
	}
	
	public Vector4(){
		x = 0; y = 0; z = 0; w = 0;
	}
	
	public Vector4(float ix, float iy, float iz, float iw){
		
		x = ix; y = iy; z = iz; w = iw;
	}
	
	public Vector4(Vector4 v){
		x = v.x; y = v.y; z = v.z; w = v.w;
	}
	
	public void copy(Vector4 v){
		x = v.x; y = v.y; z = v.z; w = v.w;
	}
	
	public void copy(float ix, float iy, float iz, float iw){
		x=ix; y=iy; z=iz; w=iw;
	}
	
	/**
	 * A zero length makes the ratio NaN or infinite, turning every component into NaN.
	 */
	public void setLength(float length){
		float fRatio = length/this.getLength();
		x *= fRatio;
		y *= fRatio;
		z *= fRatio;
		w *= fRatio;
	}

	public float getLengthSqr(){
		return this.getDot(this);
	}

	public float getLength(){
		return (float) Math.sqrt(this.getDot(this));
	}
	
	/**
	 * Angle in 0 to pi from the dot product over all four components divided by both lengths; a
	 * zero-length vector gives NaN.
	 */
	public float getAngle(Vector4 v){
		float fDot = this.getDot(v);
		float fMagnitude = this.getLength()*v.getLength();
		return (float) Math.acos(fDot/fMagnitude);
	}
		
	public float getDistance(Vector4 v){
		return sub(v).getLength();
	}
	
	public float getDot(Vector4 v){
		return x*v.x + y*v.y +z*v.z + w*v.w; 
	}
	
	public Vector4 getCross(Vector4 v1){
		return this;
	}
	
	/**
	 * Linear blend this + (v - this) * ratio, not clamped; ratio 0.25 from (0,0,0,0) to (4,8,0,4)
	 * gives (1,2,0,1).
	 */
	public Vector4 getLerp(Vector4 v, float ratio){
		Vector4 v1 = new Vector4(x,y,z,w);
		Vector4 v2 = new Vector4(v.sub(this));
		return v1.add(v2.mul(ratio));
	}
	/**
	 * Returns a new unit-length vector, or this very object when its length is below epsilon.
	 */
	public Vector4 getNormal(){
		Vector4 vector = this;
		float fLength = this.getLength();
		if (!(fLength < LENGTH_ESIPLON)){
			Vector4 v = new Vector4(x,y,z,w);
			vector = v.mul(1.f/fLength);
		}
		return vector;
	}
	/**
	 * Divides all four components by the length in place and returns the old length: (0,3,0,4)
	 * becomes (0,0.6,0,0.8) and returns 5.
	 */
	public float normalize(){
		float fLength = this.getLength();
		if (!(fLength < LENGTH_ESIPLON)){
			float fInvLength = 1.f/fLength;
			x *= fInvLength;
			y *= fInvLength;
			z *= fInvLength;
			w *= fInvLength;
		}
		return fLength;
	}
	@Override
	public String toString() {
		return "{" + x + ", " + y + ", " + z + ", "+ w +"}";
	}
}
