/*
 * Hands out Vector2 instances from one static preallocated array, and create must run before any
 * get. Each get resets a slot and advances a shared index. Once the index reaches size-1 it wraps
 * to zero, so earlier vectors are handed out again.
 */
package com.samsung.graphics.math;

public class Vector2Pool {
	private static final int DEFAULT_POOL_SIZE = 500; 
	private static Vector2[] mPool = null;
	private static int mIndex = 0;
	private static int mPoolSize = DEFAULT_POOL_SIZE;
	public static int getCount(){
		return mIndex;
	}
	
	
	public static void create()
	{
		mPool = new Vector2[DEFAULT_POOL_SIZE]; 	 
		mPoolSize = DEFAULT_POOL_SIZE;
	for (int n=0;n<DEFAULT_POOL_SIZE;n++){
			mPool[n] = new Vector2();
		}
	}
	
	public static void create( int size )
	{
		mPoolSize = size;
		mPool = new Vector2[mPoolSize];
		for (int n=0;n<mPoolSize;n++){
			mPool[n] = new Vector2();
		}
	}
	
	/**
	 * With 500 slots, indices 0 to 498 are used and the 500th get wraps, so a caller can hold at
	 * most 499 results between resets.
	 */
	public static Vector2 get()
	{
		if (mPoolSize-1 <= mIndex) releaseAll();
		mIndex++;
		mPool[mIndex -1].copy(0,0);
		return mPool[mIndex -1];
	}
	
	public static Vector2 get(float ix, float iy){
		if (mPoolSize-1 <= mIndex) releaseAll();
		mIndex++;
		mPool[mIndex -1].copy(ix,iy);
		return mPool[mIndex -1];
	}
	
	public static Vector2 get(Vector2 v){
		if (mPoolSize-1 <= mIndex) releaseAll();
		mIndex++;
		mPool[mIndex -1].copy(v.x, v.y);
		return mPool[mIndex -1];
	}
	
	/**
	 * Has no effect; slots come back only through releaseAll or wrapping.
	 */
	public static void release()
	{
		
	}
	
	public static void releaseAll()
	{
		mIndex = 0;
	}
}
