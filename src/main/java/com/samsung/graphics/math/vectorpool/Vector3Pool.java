/*
 * Pools Vector3 objects in a static array. create preallocates them, each get claims and
 * overwrites the next slot, and releaseAll rewinds the cursor so all slots are reused. create must
 * run before get because mPool starts null, and a vector handed out may be overwritten by a later
 * get once releaseAll has run.
 */
package com.samsung.graphics.math.vectorpool;

import com.samsung.graphics.math.Vector3;

@SuppressWarnings("ALL")
public class Vector3Pool {
    private static final int DEFAULT_POOL_SIZE = 500;
    private static Vector3[] mPool = null;
    private static int mIndex = 0;
    private static int mPoolSize = 500;

	public static int getCount(){
		return mIndex;
	}
	
	public static void create(){
		mPool = new Vector3[DEFAULT_POOL_SIZE];
        mPoolSize = DEFAULT_POOL_SIZE;
		for(int n=0; n<mPoolSize; n++)
			mPool[n] = new Vector3();
	}

    public static void create(int size){
        mPoolSize = size;
        mPool = new Vector3[mPoolSize];
        for(int n=0; n<mPoolSize; n++)
            mPool[n] = new Vector3();
    }

    public static Vector3 get() {
        // Triggers when the cursor reaches the final slot, so growth happens one get before the
        // array is actually full.
        if(mPoolSize-1 <= mIndex)
            grow();

        mIndex++;
        mPool[mIndex-1].copy(0.0f, 0.0f, 0.0f);
        return mPool[mIndex-1];
    }
    public static Vector3 get(float x, float y, float z) {
        if(mPoolSize-1 <= mIndex)
            grow();

        mIndex++;
        mPool[mIndex-1].copy(x, y, z);
        return mPool[mIndex-1];
    }
	public static Vector3 get(Vector3 v1) {
        if(mPoolSize-1 <= mIndex)
            grow();

        mIndex++;
        mPool[mIndex-1].copy(v1.x, v1.y, v1.z);
        return mPool[mIndex-1];
	}
	public static void release() {
		// Does nothing; entries are only reclaimed by releaseAll()
	}
	private static void grow() {
		// Grows to twice the size plus one, so 500 slots become 1001. The copied references keep
		// vectors already handed out valid.
		Vector3[] pool = new Vector3[mPoolSize * 2 + 1];
		System.arraycopy(mPool, 0, pool, 0, mPoolSize);
		for(int n=mPoolSize; n<pool.length; n++)
			pool[n] = new Vector3();
		mPool = pool;
		mPoolSize = pool.length;
	}
	public static void releaseAll() {
		mIndex = 0;
	}
}
