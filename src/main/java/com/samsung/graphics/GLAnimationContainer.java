/*
 * Groups child animations so they run and report as one. addAnimation makes the container each
 * child's listener and grows its duration to match the longest child. start hands every child the
 * same start time, and applyTransformation lets each child push its transform onto the same
 * GLObject in insertion order. The group's own started event fires only once all children are
 * animating, and its ended event only once none is.
 */
package com.samsung.graphics;

import java.util.Vector;

public class GLAnimationContainer extends GLAnimation
        implements GLAnimation.AnimationListenerWithAniInfo {
    
    private Vector<GLAnimation> mAnimationList;
    
    public GLAnimationContainer(){
        mAnimationList = new Vector<GLAnimation>();
    }
    
    /* (non-Javadoc)
     * @see com.samsung.graphics.GLAnimation#start()
     */
    public boolean start() {
        boolean ret = false;

        // mDuration stays 0 until a child with a positive duration is added, so an empty or
        // zero-length group cannot start.
        if (mIsAnimating == false && mDuration > 0 && mAnimationList.size() != 0) {
            mStartTime = System.currentTimeMillis();
            mEndTime = mStartTime + mDuration;
            GLAnimation anim;
            for(int i= 0; i<mAnimationList.size(); i++){
                anim = mAnimationList.get(i);
                anim.setStartTime(mStartTime);
                // Each child's first getRatio call later replaces this shared start time with its
                // own clock reading.
                anim.start();
            }
            ret = true;
        }
        return ret;
    }
    
    /* (non-Javadoc)
     * @see com.samsung.graphics.GLAnimation#stop()
     */
    public void stop(){
        mIsAnimating = false;
        GLAnimation anim;
        for(int i= 0; i< mAnimationList.size(); i++) {
            anim = mAnimationList.get(i);
            anim.stop();
        }
        mIsAnimating = false;
    }
    
    public boolean hasAnimation(){
        return mAnimationList.size() > 0 ? true : false;
    }
    
    /**
     * Ignores the argument; the container's duration changes only through addAnimation.
     */
    public void setDuration(int duration){
        return;
    }
    
   /**
    * 
    * @param animation an animation
    * @return true if this children animation succeeded in adding.
    */
    public boolean addAnimation(GLAnimation animation){      
        boolean ret = false;
        // Returns false for a null child or while the group is running, leaving the list
        // unchanged.
        if(animation == null || mIsAnimating){
            return ret;
        }
        
        animation.setAnimationListener(this);
        mAnimationList.add(animation);
        // Example: children of 300 and 500 ms leave mDuration at 500, whatever order they are
        // added in.
        if(mDuration < animation.getDuration()){
            mDuration = animation.getDuration();
        }
        ret = true;
            
        return ret;
    }
   
    public void clearAnimation(){
        mAnimationList.clear();
    }
    
    /**
     * Every child pushes onto the same object's transform stack, so their effects combine in the
     * object's next Draw.
     */
    public boolean applyTransformation(GLObject object) {
        for(int i = 0; i<mAnimationList.size(); i++) {
            GLAnimation ani = mAnimationList.get(i);
            ani.applyTransformation(object);
        }
        return true;
    }
    
    public boolean applyAnimationInfo(GLAnimationInfo mAniInfo) {
        return false;
    }
    
    protected boolean applyValue(Object object) {
        return false;
    }
    
    public void firstRenderingFinished() {
    }
    
    /**
     * Example with children A and B: A's first frame calls here while B is still idle, so the AND
     * is false and nothing fires. B's first frame then finds both animating, and the group reports
     * started once.
     */
    public void animationStarted(GLAnimationInfo.AnimationType  type) {
        if (mIsAnimating)
            return;

        boolean isAnimating = true;
        for(int i = 0; i<mAnimationList.size(); i++){
            GLAnimation ani = mAnimationList.get(i);
            isAnimating  &= ani.isAnimating();
        }
        if(isAnimating){
            mIsAnimating = true;
            if(mAnimationListener != null)
                mAnimationListener.animationStarted(mAnimType);
        }
    }
    
    /**
     * Works because a finishing child clears its own mIsAnimating before calling here. The first
     * child to finish still sees the other running, and the last one triggers the group's
     * animationEnded.
     */
    public void animationEnded(GLAnimationInfo.AnimationType type) {
        if(mIsAnimating==false)
            return;
        
        // the container ends only when no child is still animating
        boolean isAnimating = false;
        for(int i = 0; i<mAnimationList.size(); i++) {
            GLAnimation ani = mAnimationList.get(i);
            isAnimating |= ani.isAnimating();
        }
        if(isAnimating == false) {
            mIsAnimating = false;
            if(mAnimationListener != null)
            	mAnimationListener.animationEnded(mAnimType);
        }
    }

}
