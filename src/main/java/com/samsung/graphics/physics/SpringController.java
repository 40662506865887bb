/*
 * Simulates a chain of nodes as damped springs, each pulled toward its own desired position, then
 * reshapes those desired positions with neighbour constraints. setCondition must run first: it
 * allocates every array and spaces the nodes evenly from x 0 to 1 at the given y and z. Each
 * updatePhysics call integrates all nodes, recomputes targets for the next call, and optionally
 * pins node 0 to where it started. setDesirePosition steers the last node.
 */
package com.samsung.graphics.physics;

import com.samsung.graphics.debug.DebugDraw;
import com.samsung.graphics.math.Vector3;

/**
 * Spring Mesh Controller with Fixed End position
 */
class SpringController {
	private float mGravity = 0.3f;
    private int mNodeCount = 0;
    private Vector3[] mNodePositions = null;
    /**
     * Targets that each node's spring pulls toward. updatePhysics adjusts them after every step,
     * and setDesirePosition sets the last one.
     */
    private Vector3[] mDesirePositions = null;	    // Desired position per node
	private Vector3[] mNodeVelocities = null;
    private Vector3 mStretch = null;
    private Vector3 mForce = null;

    private Vector3 mAcceleration = null;
	private boolean mPivotFixed = false;
	private boolean mHolderFixed = false;
	/**
	 * Start position of node 0, captured in setCondition and used to pin node 0 while the holder
	 * is fixed.
	 */
	private Vector3 mHolderPosition = null;

    private Vector3 mInitialScale = null;

    public void reset(){
        mStretch.x = 0.0f;
        mStretch.y = 0.0f;
        mStretch.z = 0.0f;

        mForce.x = 0.0f;
        mForce.y = 0.0f;
        mForce.z = 0.0f;

        mAcceleration.x = 0.0f;
        mAcceleration.y = 0.0f;
        mAcceleration.z = 0.0f;

        for (int n=0; n<mNodeCount; n++) {

            mNodeVelocities[n].z = mNodeVelocities[n].y = mNodeVelocities[n].x = 0.0f;

            // Restores the even layout, with node n at x = n/(count-1): for five nodes that is 0,
            // 0.25, 0.5, 0.75 and 1. Targets are set equal to positions, so no spring force
            // remains.
            mDesirePositions[n].x = mNodePositions[n].x = (float)n / (mNodeCount-1);
            mDesirePositions[n].y = mNodePositions[n].y = mInitialScale.y;
            mDesirePositions[n].z = mNodePositions[n].z = mInitialScale.z;
        }
    }

    public float getX(int index) {
        return mNodePositions[index].x;
    }

    public float getY(int index) {
        return mNodePositions[index].y;
    }

    public float getZ(int index) {
        return mNodePositions[index].z;
    }

    /**
     * Only the last node's target moves, and its spring pulls the node there over the following
     * updates.
     */
    public void setDesirePosition(float x, float y, float z) {
        mDesirePositions[mNodeCount - 1].x = x;
        mDesirePositions[mNodeCount - 1].y = y;
        mDesirePositions[mNodeCount - 1].z = z;
    }

    public void setGravity(float gravity){
        mGravity = gravity;
    }

	public void setFixedHolder(boolean fixed){
		mHolderFixed = fixed;
	}

    /**
     * Rebuilds all state, so it can be called again with a new node count. fixedPivot chooses the
     * midpoint constraint over the rest-length constraint in updatePhysics.
     */
    public void setCondition(int nodeCount, float distX, float distY, float distZ, boolean fixedPivot){
		mPivotFixed = fixedPivot;
        mNodeCount = nodeCount;

        mNodePositions = new Vector3[mNodeCount];
        mDesirePositions = new Vector3[mNodeCount];
		mNodeVelocities = new Vector3[mNodeCount];

        mStretch = new Vector3();
        mForce = new Vector3();
		mHolderPosition = new Vector3();

        mAcceleration = new Vector3();

        mInitialScale = new Vector3();
        mInitialScale.x = distX;
        mInitialScale.y = distY;
        mInitialScale.z = distZ;

        for (int n=0; n<mNodeCount; n++) {
            mNodePositions[n] = new Vector3();
            mDesirePositions[n] = new Vector3();
		    mNodeVelocities[n] = new Vector3();

            mDesirePositions[n].x = mNodePositions[n].x = (float)n / (mNodeCount-1);
            mDesirePositions[n].y = mNodePositions[n].y = distY;
            mDesirePositions[n].z = mNodePositions[n].z = distZ;

			if(n == 0){
				mHolderPosition.x = mNodePositions[n].x;
				mHolderPosition.y = mNodePositions[n].y;
				mHolderPosition.z = mNodePositions[n].z;
			}
        }
    }

    public void drawDebug(float offX, float offY, float width, float height) {
        for (int ii=0; ii< mNodeCount-1; ii++) {
            // Node y is subtracted from offY so larger y draws higher on a downward-growing
            // screen. A point is drawn at every node except the last.
            DebugDraw.addLine(offX + (mNodePositions[ii].x)*width , offY - (mNodePositions[ii].y)*height , offX + (mNodePositions[ii + 1].x)*width , offY- (mNodePositions[ii + 1].y)*height);
            DebugDraw.addPoint(offX + (mNodePositions[ii].x)*width , offY - (mNodePositions[ii].y  )*height);
        }
    }

    public void updatePhysics(float fdelta) {
        float lendiv = 0.0f;
		// Spring stiffness, node mass and damping. For example, a resting node 0.01 right of its
		// target gets force -18 and acceleration -0.18. With fdelta 0.016 its velocity becomes
		// -0.00288, and it moves about -0.000046.
		float ks = 1800.0f;
		float mass = 100.0f;
		float ds = 600.0f;

        for (int n=0; n< mNodeCount; n++) {
            //1. Hooke's Law
			mStretch.x = (mNodePositions[n].x - mDesirePositions[n].x);
			mStretch.y = (mNodePositions[n].y - mDesirePositions[n].y);
			mStretch.z = (mNodePositions[n].z - mDesirePositions[n].z);

			mForce.x = -1.0f * ks * mStretch.x - ds * mNodeVelocities[n].x;
            mForce.y = -1.0f * ks * mStretch.y - ds * mNodeVelocities[n].y - mGravity;
            mForce.z = -1.0f * ks * mStretch.z - ds * mNodeVelocities[n].z - mGravity;

            mAcceleration.x = mForce.x/mass;
            mAcceleration.y = mForce.y/mass;
            mAcceleration.z = mForce.z/mass;

            // Velocity is updated before position, so the position step uses the new velocity.
            mNodeVelocities[n].x += mAcceleration.x * fdelta;
            mNodeVelocities[n].y += mAcceleration.y * fdelta;
            mNodeVelocities[n].z += mAcceleration.z * fdelta;

            //2. Update position with velocity
            mNodePositions[n].x += mNodeVelocities[n].x * fdelta;
            mNodePositions[n].y += mNodeVelocities[n].y * fdelta;
            mNodePositions[n].z += mNodeVelocities[n].z * fdelta;
        }

        //3. Distance Constraints
        lendiv = 1.0f/(mNodeCount -1);

        float dx, dy, dz;
        int sizeoflimit;
        // With a fixed pivot the loop stops one node early, since each step reads node n+1.
        if(mPivotFixed)
            sizeoflimit = mNodeCount-1;
        else
            sizeoflimit = mNodeCount;
        for(int n=1 ; n<sizeoflimit ; n++) {

            if (mPivotFixed) {    // Inner nodes aim at the midpoint of their neighbours
                // Node 0 and the last node keep their targets in this branch.
                mDesirePositions[n].x = (mNodePositions[n - 1].x + mNodePositions[n + 1].x) * 0.5f;
                mDesirePositions[n].y = (mNodePositions[n - 1].y + mNodePositions[n + 1].y) * 0.5f;
                mDesirePositions[n].z = (mNodePositions[n - 1].z + mNodePositions[n + 1].z) * 0.5f;
            } else {   // Keep neighbouring nodes at the rest length
                dx = mNodePositions[n].x - mNodePositions[n-1].x;
                dy = mNodePositions[n].y - mNodePositions[n-1].y;
                dz = mNodePositions[n].z - mNodePositions[n-1].z;
                float length = (float)(Math.sqrt(dx * dx + dy * dy + dz * dz));

                // The rest length is 1/(count-1): 0.25 for five nodes. A gap of 0.35 gives
                // correction 0.1, which moves each target 0.05 toward the other along the link. A
                // short gap gives a negative correction that pushes the targets apart.
                float correction = length - lendiv;

                //4. Constraint Correction
                mDesirePositions[n].x -= 0.5f * (dx / length) * correction;
                mDesirePositions[n].y -= 0.5f * (dy / length) * correction;
                mDesirePositions[n].z -= 0.5f * (dz / length) * correction;

                // The previous node's target shifts the opposite way, so each pair splits the
                // correction. These shifts add up across steps.
                mDesirePositions[n-1].x += 0.5f * (dx / length) * correction;
                mDesirePositions[n-1].y += 0.5f * (dy / length) * correction;
                mDesirePositions[n-1].z += 0.5f * (dz / length) * correction;
            }
        }

		//5. Pin the first node to the holder
		if(mHolderFixed){
			// Overwrites both position and target, so node 0 stays at the holder regardless of the
			// forces applied above.
			mDesirePositions[0].x = mNodePositions[0].x = mHolderPosition.x;
			mDesirePositions[0].y = mNodePositions[0].y = mHolderPosition.y;
			mDesirePositions[0].z = mNodePositions[0].z = mHolderPosition.z;
		}
    }

}
