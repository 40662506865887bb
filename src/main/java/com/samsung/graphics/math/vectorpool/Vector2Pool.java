/*
 * Hands out reusable Vector2 objects from one static array so callers avoid allocating. create
 * fills the array, each get claims the next slot and overwrites its values, and releaseAll rewinds
 * the cursor so every slot is reused. create must run before the first get, since mPool starts
 * null.
 */
package com.samsung.graphics.math.vectorpool;

import com.samsung.graphics.math.Vector2;

/**
 * Singleton Pool for storing Vector2s.
 * Recycling to reduce gc hit
 */
@SuppressWarnings("ALL")
public class Vector2Pool {
    private static final int DEFAULT_POOL_SIZE = 500;
    private static Vector2[] mPool = null;
    /**
     * Number of slots claimed since the last releaseAll; index mIndex is the next slot get hands
     * out.
     */
    private static int mIndex = 0;
    private static int mPoolSize = 500;

	public static int getCount(){
		return mIndex;
	}
	
	public static void create(){
		mPool = new Vector2[DEFAULT_POOL_SIZE];
        mPoolSize = DEFAULT_POOL_SIZE;
		for(int n=0; n<mPoolSize; n++)
			mPool[n] = new Vector2();
	}

    public static void create(int size){
        mPoolSize = size;
		mPool = new Vector2[mPoolSize];
		for(int n=0; n<mPoolSize; n++)
			mPool[n] = new Vector2();
	}

	public static Vector2 get() {
        // Grows once the cursor reaches the last slot. With 500 slots, the get that would claim
        // index 499 first grows the array to 1000, so the final slot is never handed out before
        // growth.
        if(mPoolSize-1 <= mIndex)
            grow();

        mIndex++;
        mPool[mIndex-1].copy(0.0f, 0.0f);
        return mPool[mIndex-1];
	}
	public static Vector2 get(float x, float y) {
        if(mPoolSize-1 <= mIndex)
            grow();

        mIndex++;
        mPool[mIndex-1].copy(x, y);
        return mPool[mIndex-1];
	}
	public static Vector2 get(Vector2 v1) {
        if(mPoolSize-1 <= mIndex)
            grow();

        mIndex++;
        mPool[mIndex-1].copy(v1.x, v1.y);
        return mPool[mIndex-1];
	}
	public static void release() {
		// Does nothing; entries are only reclaimed by releaseAll()
	}
	private static void grow() {
		// Adds a fixed 500 slots per growth and copies the existing references, so vectors already
		// handed out stay valid.
		int newSize = mPoolSize + DEFAULT_POOL_SIZE;
		Vector2[] pool = new Vector2[newSize];
		System.arraycopy(mPool, 0, pool, 0, mPoolSize);
		for(int n=mPoolSize; n<newSize; n++)
			pool[n] = new Vector2();
		mPool = pool;
		mPoolSize = newSize;
	}
	public static void releaseAll() {
		mIndex = 0;
	}
}
