/*
 * Interpolates scalars linearly and 3D points along a Catmull-Rom spline. CatMallRomInterpolator
 * stores keys, maps a global t onto one span between keys, picks four neighbouring keys with
 * fallbacks at the ends, and passes them to funcCatMallRom, which writes the point into the
 * caller's vector.
 */
package com.samsung.graphics.math;

import java.util.Vector;

public class Utils{

	/**
	 * Evaluates the span from p1 at t = 0 to p2 at t = 1; p0 and p3 only shape the tangents,
	 * (p2-p0)/2 at p1 and (p3-p1)/2 at p2.
	 */
	public static void funcCatMallRom(Vector3 out, Vector3 p0, Vector3 p1, Vector3 p2, Vector3 p3, float t) {
		float t2 = t * t;
		float t3 = t2 * t; 
		out.x = .5f * ( 
				(2.0f * p1.x) 
				+ ((-p0.x + p2.x) * t) 
				+ ((2.0f * p0.x) - (5.0f * p1.x) + (4.0f * p2.x) - p3.x) * t2 
				+ ((-1.0f * p0.x) + (3.0f * p1.x) - (3.0f * p2.x) + p3.x) * t3 ); 
		
		out.y = .5f * ( 
				(2.0f * p1.y) 
				+ ((-p0.y + p2.y) * t) 
				+ ((2.0f * p0.y) - (5.0f * p1.y) + (4.0f * p2.y) - p3.y) * t2 
				+ ((-1.0f * p0.y) + (3.0f * p1.y) - (3.0f * p2.y) + p3.y) * t3 ); 
		
		out.z = .5f * ( 
				(2.0f * p1.z) 
				+ ((-p0.z + p2.z) * t) 
				+ ((2.0f * p0.z) - (5.0f * p1.z) + (4.0f * p2.z) - p3.z) * t2 
				+ ((-1.0f * p0.z) + (3.0f * p1.z) - (3.0f * p2.z) + p3.z) * t3 ); 
	}
	 
	/**
	 * Gives a at t = 0 and b at t = 1, without clamping; t 0.25, a 2, b 6 gives 3.
	 */
	public static float funcLinear( float t, float a, float b){
		float dt = b- a;
		return ( a + t * dt );
	}
	
	
	
	/**
	 * An inner, non-static class, so it needs an enclosing Utils instance. The three key lists
	 * stay the same length because addKey appends to all of them together.
	 */
	class CatMallRomInterpolator{
		private Vector<Float> mKeyX = null; 
		private Vector<Float> mKeyY = null;
		private Vector<Float> mKeyZ = null;
		
		/**
		 * Scratch control points, overwritten on every getResult call rather than allocated.
		 */
		private Vector3 mP0 = null;
		private Vector3 mP1 = null;
		private Vector3 mP2 = null;
		private Vector3 mP3 = null;
		
		public CatMallRomInterpolator() {
			mKeyX = new Vector<Float>();
			mKeyY = new Vector<Float>();
			mKeyZ = new Vector<Float>();
			mP0 = new Vector3();
			mP1 = new Vector3();
			mP2 = new Vector3();
			mP3 = new Vector3();
		}
		public void reset(){
			mKeyX.removeAllElements();
			mKeyY.removeAllElements();
			mKeyZ.removeAllElements();			
		}
		public void addKey(float x, float y, float z){
			mKeyX.add(x);
			mKeyY.add(y);
			mKeyZ.add(z);
		}
		/**
		 * Splits t over count spans: with 4 keys and t 0.6, count*t is 2.4, giving key 2 and local
		 * t 0.4. The cast truncates toward zero, so a small negative t gives key 0 and a negative
		 * local t that getResult clamps.
		 */
		public void interpolate(Vector3 out, float t)
		{
			int count = mKeyX.size();
			int key = (int) ((float)count*t);
	        float scaledt = (float)count*t - (float)key;
	        getResult(out, key, scaledt);
		}
		private void getResult(Vector3 out, int key, float t){
			if(t>1.0f){ 
				t = 1.0f;
			}
			else if (t<0.0f){
				 t=0.0f; 
			}
			int count = mKeyX.size();
			if (key<0) key = 0;
			// A t of 1 or more lands past the last key, so it is pinned there at full weight and
			// the output equals the last key. With no keys, key becomes -1 and the get calls below
			// throw.
			if (key>count-1) { key = count-1; t = 1.0f; }
			//get p0, p1, p2, p3
			int idx0, idx1, idx2, idx3; 
			// Normally picks keys key-2, key-1, key and key+1, so the curve runs from key-1 to
			// key. For key 0 or 1, idx0 falls back to key; for key 0, idx1 does too, so that span
			// starts and ends at the first key. At the last key, idx3 repeats it.
			if (key < 2){
				idx0 = key;
			}
			else{
				idx0 = key-2;
			}
			if(key < 1){ 
				idx1 = key;
			}
			else 
				idx1 = key-1; 
			
			idx2 = key; 
			
			if (key>=count-1){ 
				idx3 = key;
			}
			else{
				idx3 = key+1;
			}
			mP0.x = mKeyX.get(idx0); 
			mP0.y = mKeyY.get(idx0); 
			mP0.z = mKeyZ.get(idx0); 
			mP1.x = mKeyX.get(idx1); 
			mP1.y = mKeyY.get(idx1); 
			mP1.z = mKeyZ.get(idx1); 
			mP2.x = mKeyX.get(idx2); 
			mP2.y = mKeyY.get(idx2); 
			mP2.z = mKeyZ.get(idx2); 
			mP3.x = mKeyX.get(idx3); 
			mP3.y = mKeyY.get(idx3); 
			mP3.z = mKeyZ.get(idx3);
			
			funcCatMallRom(out, mP0, mP1, mP2, mP3, t);
		}
	}
}
