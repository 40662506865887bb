/*
 * Pools Vector4 objects in a static array. create preallocates the slots, each get claims and
 * overwrites the next one, and releaseAll rewinds the cursor so every slot is handed out again.
 * create must run before the first get, since mPool starts null. A returned vector belongs to the
 * caller only until the next releaseAll.
 */
package com.samsung.graphics.math.vectorpool;

import com.samsung.graphics.math.Vector4;

public class Vector4Pool {
    private static final int DEFAULT_POOL_SIZE = 500;
    private static Vector4[] mPool = null;
    private static int mIndex = 0;
    private static int mPoolSize = 500;

	public static int getCount(){
		return mIndex;
	}
	
	public static void create(){
		mPool = new Vector4[DEFAULT_POOL_SIZE];
        mPoolSize = DEFAULT_POOL_SIZE;
		for(int n=0; n<mPoolSize; n++)
			mPool[n] = new Vector4();
	}

    public static void create(int size){
        mPoolSize = size;
        mPool = new Vector4[mPoolSize];
        for(int n=0; n<mPoolSize; n++)
            mPool[n] = new Vector4();
    }

    public static Vector4 get() {
        // Checks one slot ahead. With 500 slots, the get that would claim index 499 first doubles
        // the array.
        if(mPoolSize-1 <= mIndex)
            grow();

        mIndex++;
        mPool[mIndex-1].copy(0.0f, 0.0f, 0.0f, 0.0f);
        return mPool[mIndex-1];
    }
    /**
     * Fills all four components with v; for example, get(1f) yields (1,1,1,1).
     */
    public static Vector4 get(float v) {
        if(mPoolSize-1 <= mIndex)
            grow();

        mIndex++;
        mPool[mIndex-1].copy(v, v, v, v);
        return mPool[mIndex-1];
    }
    public static Vector4 get(float x, float y, float z, float w) {
        if(mPoolSize-1 <= mIndex)
            grow();

        mIndex++;
        mPool[mIndex-1].copy(x, y, z, w);
        return mPool[mIndex-1];
    }
	public static Vector4 get(Vector4 v1) {
        if(mPoolSize-1 <= mIndex)
            grow();

        mIndex++;
        mPool[mIndex-1].copy(v1.x, v1.y, v1.z, v1.w);
        return mPool[mIndex-1];
	}
	public static void release() {
		// Does nothing; entries are only reclaimed by releaseAll()
	}
	private static void grow() {
		// Doubles capacity, from 500 to 1000. Copying the old references leaves vectors already
		// handed out unaffected.
		Vector4[] grown = new Vector4[mPoolSize * 2];
		System.arraycopy(mPool, 0, grown, 0, mPoolSize);
		for(int n=mPoolSize; n<grown.length; n++)
			grown[n] = new Vector4();
		mPool = grown;
		mPoolSize = grown.length;
	}
	public static void releaseAll() {
		mIndex = 0;
	}
}
