/*
 * Plain holder for position, alpha, scale and rotation values that animations can write instead of
 * drawing, plus the AnimationType tag passed to listeners.
 */
package com.samsung.graphics;

public class GLAnimationInfo {
    public float mX;
    public float mY;
    public float mZ;
    
    public float mAlpha;
    
    public float mXScale;
    public float mYScale;
    public float mZScale;
    
    public float mXAngle;
    public float mYAngle;
    public float mZAngle;
    
    public enum AnimationType {
        NONE, HOLDING_ANIM, RELEASE_ANIM, PAGING_ANIM, DRAG_ANIM
    }
    
    public GLAnimationInfo(){
        reset();
    }
    
    /**
     * Zeroes every field, scales and alpha included.
     */
    public void reset() {
        mX =0;
        mY=0;
        mZ=0;
        mAlpha = 0;
        mXScale =0;
        mYScale=0;
        mZScale = 0;
        mXAngle =0;
        mYAngle=0;
        mZAngle=0;
    }

}
