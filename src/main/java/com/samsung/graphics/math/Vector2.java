/*
 * A mutable 2D float vector with in-place methods, static helpers that write into a result vector,
 * and a static count of constructed instances.
 */
package com.samsung.graphics.math;

public class Vector2{ 
	/**
	 * Each constructor adds one; copy does not change it.
	 */
	public static int intancecount = 0;
	private static final float LENGTH_ESIPLON = 0.000001f;
	public float x, y;
	public static void sub(Vector2 aVec2, Vector2 bVec2, Vector2 retVec2){
		retVec2.x = aVec2.x - bVec2.x;
		retVec2.y = aVec2.y - bVec2.y;
	}
	public static void add(Vector2 aVec2, Vector2 bVec2, Vector2 retVec2){
		retVec2.x = aVec2.x + bVec2.x;
		retVec2.y = aVec2.y + bVec2.y;
	}
	/**
	 * Any divisor below epsilon, every negative one included, leaves retVec2 unchanged.
	 */
	public static void div(Vector2 aVec2, float fDiv, Vector2 retVec2){
		if( fDiv < LENGTH_ESIPLON) return;
		retVec2.x = aVec2.x / fDiv;
		retVec2.y = aVec2.y / fDiv;
	}
	public static void mul(Vector2 aVec2, float fMul, Vector2 retVec2){
		retVec2.x = aVec2.x * fMul;
		retVec2.y = aVec2.y * fMul;
	}
	public boolean compare(Vector2 v){
		if (this.x == v.x && this.y == v.y){
			return true;
		}
		return false;
	}
	
	public Vector2(){
		x = 0; y = 0;
		intancecount++;
	}
	public Vector2(Vector2 v){
		x = v.x; y = v.y;
		intancecount++;
	}
	
	public Vector2(float ix, float iy){
		x = ix; y = iy;
		intancecount++;
	}
	
	public Vector2(float v){
		x = v; y = v;
		intancecount++;
	}
	public void copy(Vector2 v){
		x = v.x; y = v.y;
	}
	
	public void copy(float ix, float iy){
		x=ix; y=iy;
	}
	
	/**
	 * A zero-length vector gives a NaN ratio, so both components become NaN.
	 */
	public void setLength(float length){
		float fRatio = length/this.getLength();
		x *= fRatio;
		y *= fRatio;
	}

	public float getLengthSqr(){
		return this.getDot(this);
	}

	public float getLength(){
		return (float) Math.sqrt(this.getDot(this));
	}
	/**
	 * acos of the raw dot product is the angle only for unit vectors. The cross-product sign sets
	 * the sign of the result: this (1,0) and v (0,-1) give +pi/2.
	 */
	public float getAngle(Vector2 v){
		float fDot = this.getDot(v);
		fDot = (float)Math.acos(fDot);
		if( ( x * v.y - y * v.x ) < 0 ){
			fDot = -fDot;
		}
		return -fDot;
	}
		
	public static float getDistance(Vector2 v1, Vector2 v2){
		float x = v1.x - v2.x; 
		float y = v1.y - v2.y; 
		return (float) Math.sqrt(x*x+y*y);
	}
	public static float getDistanceSqr(Vector2 v1, Vector2 v2){
		float x = v1.x - v2.x; 
		float y = v1.y - v2.y; 
		return x*x+y*y;
	}
	
	public float getDot(Vector2 v){
		return x*v.x + y*v.y; 
	}
	/**
	 * Scales in place to unit length and returns the length before scaling; vectors shorter than
	 * epsilon are left as they are.
	 */
	public float normalize(){
		float fLength = this.getLength();
		if (!(fLength < LENGTH_ESIPLON)){
			float fInvLength = 1.f/fLength;
			x *= fInvLength;
			y *= fInvLength;
		}
		return fLength;
	}
}
