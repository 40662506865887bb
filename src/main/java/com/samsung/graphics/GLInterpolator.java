/*
 * Supplies a custom progress ratio to a GLAnimation, caching that animation's duration when
 * attached.
 */
package com.samsung.graphics;

public abstract class GLInterpolator {
	
	GLAnimation mAnimation;
	protected long mDuration;
	
	public void setAnimation(GLAnimation animation) {
	    mAnimation = animation;
	    mDuration = mAnimation.getDuration();
	}
    
	public abstract float getRatio();
}
