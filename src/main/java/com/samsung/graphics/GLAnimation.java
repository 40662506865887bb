/*
 * Base for time-driven animations. Each frame, a subclass's applyValue calls getRatio to get
 * progress from 0 upward and maps that progress onto a property of a GLObject or a
 * GLAnimationInfo. At a ratio of 1 or more the subclass clears mIsAnimating and reports
 * animationEnded to the listener. start resets the frame counter so the next getRatio restarts the
 * clock, and getRatio raises the started event on the first frame. An attached GLInterpolator
 * replaces the elapsed-time ratio with its own value.
 */
package com.samsung.graphics;

import android.util.Log;

public abstract class GLAnimation {
    final Boolean  DEBUG = false;
    
    /**
     * Label naming the concrete subclass, set by each subclass constructor and left null here.
     */
    protected String mAnimationType;
    
    protected long mStartTime;
    protected long mEndTime;
    protected long mDuration;
    /**
     * Number of frames computed since the last start; while it is zero, the next getRatio call
     * stamps a new start time.
     */
    private int    mAnimationCount;
    protected boolean  mIsAnimating;

    protected AnimationListenerWithAniInfo mAnimationListener;
    
    /**
     * Type value handed to every listener callback.
     */
    protected GLAnimationInfo.AnimationType  mAnimType;
    private GLInterpolator mInterpolator;
   
    public GLAnimation() {
        initValue();
        mAnimationListener = null;
        mAnimationType = null;
        mInterpolator = null;
    }
    
    private void initValue() {
        mStartTime   = 0;
        mEndTime     = 0;
        mDuration    = 0;
        mAnimationCount  = 0;
        mIsAnimating = false;
    }
    
    public abstract boolean applyAnimationInfo(GLAnimationInfo mAniInfo);
    public abstract boolean applyTransformation(GLObject object);
    protected abstract boolean applyValue(Object object);
    
    /**
     * Resets the frame counter and returns true only when idle with a positive duration;
     * mIsAnimating becomes true on the first getRatio call after that, not here.
     */
    public boolean start() {
        boolean ret = false;
        
        if (mIsAnimating == false && mDuration > 0) {
            mAnimationCount = 0;
            ret = true;
        }
        return ret;
    }
    
    public void stop() {
        mIsAnimating = false;
    }
    
    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }
    
    public void setDuration(int duration) {
        mDuration = duration;
    }
    
    public long getDuration() {
        return mDuration;
    }
    
    public void setAnimationListener(AnimationListenerWithAniInfo aniListener) {
        mAnimationListener = aniListener;
    }

    /**
     * The interpolator copies the duration at this moment, so setDuration must come first for it
     * to see the right value.
     */
    public void setInterpolator(GLInterpolator infoListener) {
        mInterpolator = infoListener;
        if(mInterpolator != null)
            mInterpolator.setAnimation(this);
    }
    
    public boolean isAnimating() {
        return mIsAnimating;
    }
    
    public long getStartTime() {
    	return mStartTime;
    }
    
    /**
     * Example: with mDuration 400, a call 100 ms after the first gives 100/400 = 0.25. The value
     * is not clamped, so after 600 ms it is 1.5, and callers must treat 1 or more as finished.
     */
    protected float getRatio() {
        float ratio = 0;
        // The first frame replaces any time given to setStartTime with the current clock reading.
        if(mAnimationCount == 0) {
            mStartTime = System.currentTimeMillis();
            mEndTime = mStartTime + mDuration;
        }
        
        mAnimationCount++;
        if(mInterpolator == null) {
            long  diff = 0;
            long  currentTime = System.currentTimeMillis();
            diff = currentTime - mStartTime;
            ratio = (float)diff / mDuration;
            if(DEBUG)Log.e("GLAnimation", "diff: " + diff + ", ratio : " + ratio);
        }
        else {
            ratio = mInterpolator.getRatio();
        }
        // Fires animationStarted once per start, on the first frame only.
        if(mAnimationCount == 1) {
            mIsAnimating = true;
            if (mAnimationListener != null) {
                mAnimationListener.animationStarted(mAnimType);
            }
        } // if(mAnimationCount == 1) 
        
        return ratio;
    }
    
    public interface AnimationListener {
        public void animationStarted();
        public void animationEnded();
        public void firstRenderingFinished();
    }
    
    public interface AnimationListenerWithAniInfo {
        /**
         * 
         * @param type : Animation type
         */
        public void animationStarted(GLAnimationInfo.AnimationType type);
        public void animationEnded(GLAnimationInfo.AnimationType type);
        public void firstRenderingFinished();
    }
}
