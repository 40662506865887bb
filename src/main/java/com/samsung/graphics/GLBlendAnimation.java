/*
 * Fades alpha linearly from a start value to an end value over the duration. The result goes
 * either to a GLObject, which also turns on its blending, or to a GLAnimationInfo's mAlpha field.
 */
package com.samsung.graphics;

import android.util.Log;

public class GLBlendAnimation extends GLAnimation{
    private final boolean DEBUG = false;
    
    private float mFromAlphaValue;
    private float mToAlphaValue;
    private float mAlphaDistance;
 
    public GLBlendAnimation(float fromAlpha, float toAlpha, int duration){
        super();
        
        mFromAlphaValue = fromAlpha;
        mToAlphaValue = toAlpha;
        // Difference stored once so each frame needs only one multiply; setAnimationInfo
        // recomputes it.
        mAlphaDistance = mToAlphaValue - mFromAlphaValue;
         mDuration = duration;
         mAnimationType = "GLBlendAnimation";
    }

    public GLBlendAnimation(){
        super();
        mFromAlphaValue = 0;
        mToAlphaValue = 0;
        mAlphaDistance = 0;
        mAnimationType = "GLBlendAnimation";
    }
    
    /**
     * Ignored while running, so a fade in progress keeps its endpoints and duration.
     */
    public void setAnimationInfo(float fromAlpha, float toAlpha, int duration){
        if(mIsAnimating){
            return;
        }
        mFromAlphaValue = fromAlpha;
        mToAlphaValue = toAlpha;
        mAlphaDistance = mToAlphaValue - mFromAlphaValue;
        mDuration = duration;
    }
   
    public boolean applyTransformation(GLObject object){
        return applyValue(object);
    }
    
    public boolean applyAnimationInfo(GLAnimationInfo mAniInfo) {
        return applyValue(mAniInfo);
    }
    
    protected boolean applyValue(Object object) {
        boolean ret = false;
        
        // A null target logs, returns false and does not advance the frame counter.
        if(object == null){
            Log.e("GLAnimation", "GLObject is null!!!");
        } else {
            float ratio =  getRatio();
            float mAlpha = 0;
            boolean isAnimationEnded = false;
            
            // Snaps to the exact target, so ratios above 1 never push alpha past it.
            if(ratio >= 1){
                mAlpha  = mToAlphaValue;
                isAnimationEnded = true;
            }
            else{
                // Example: from 0.2 to 1.0 with ratio 0.5 gives 0.2 + 0.8*0.5 = 0.6.
                mAlpha = mFromAlphaValue + mAlphaDistance*ratio;
            }
            
            if(object instanceof GLObject) {
                ((GLObject)object).SetAlpha(mAlpha);
            } else {
                  ((GLAnimationInfo)object).mAlpha = mAlpha;
            }
              
            // Clearing mIsAnimating before the callback lets a GLAnimationContainer count this
            // child as finished.
            if(isAnimationEnded){
             // reset
             mIsAnimating = false;
             
             if(mAnimationListener != null){
                 mAnimationListener.animationEnded(mAnimType);
             }
            }
            
            ret = true;
        }
        return ret;
    }
    
}
