/*
 * Animates an object's scale on three axes at once by interpolating each axis linearly from a
 * start factor to an end factor over a duration. applyTransformation and applyAnimationInfo both
 * funnel into applyValue. It takes the progress ratio from the base class and computes the three
 * factors. It then either calls Scale on a GLObject or stores the factors in a GLAnimationInfo.
 * Endpoints can be replaced only while idle, and finishing clears the running flag before
 * notifying the listener.
 */
package com.samsung.graphics;

import android.util.Log;

public class GLScaleAnimation extends GLAnimation {
    private final boolean DEBUG = false;

    /**
     * Every endpoint defaults to 0, so an instance built with the no-argument constructor
     * interpolates between zero factors until setAnimationInfo supplies real values.
     */
    private float mFromXScale = 0.0f;
    private float mFromYScale = 0.0f;
    private float mFromZScale = 0.0f;
    private float mToXScale = 0.0f;
    private float mToYScale = 0.0f;
    private float mToZScale = 0.0f;
    private float mXDistance = 0.0f;
    private float mYDistance = 0.0f;
    private float mZDistance = 0.0f;

    public GLScaleAnimation() {
        super();
        mAnimationType = "GLScaleAnimation";
    }

    public GLScaleAnimation(float fromXScale, float fromYScale, float fromZScale, float toXScale,
            float toYScale, float toZScale, int duration) {
        mFromXScale = fromXScale;
        mFromYScale = fromYScale;
        mFromZScale = fromZScale;
        mToXScale = toXScale;
        mToYScale = toYScale;
        mToZScale = toZScale;
        // Per-axis spans are precomputed so that each frame needs one multiply per axis; for
        // example, x from 1 to 3 gives 2.
        mXDistance = mToXScale - mFromXScale;
        mYDistance = mToYScale - mFromYScale;
        mZDistance = mToZScale - mFromZScale;
        mDuration = duration;
        mAnimationType = "GLScaleAnimation";
    }

    public void setAnimationInfo(float fromXScale, float fromYScale, float fromZScale,
            float toXScale, float toYScale, float toZScale, int duration) {
        // While an animation runs, the new values are dropped without notice, so the endpoints
        // stay fixed for the whole pass.
        if (!mIsAnimating) {
            mFromXScale = fromXScale;
            mFromYScale = fromYScale;
            mFromZScale = fromZScale;
            mToXScale = toXScale;
            mToYScale = toYScale;
            mToZScale = toZScale;
            mXDistance = mToXScale - mFromXScale;
            mYDistance = mToYScale - mFromYScale;
            mZDistance = mToZScale - mFromZScale;
            mDuration = duration;
        }
    }

    @Override
    public boolean applyTransformation(GLObject gl_object) {
        return applyValue(gl_object);
    }

    @Override
    public boolean applyAnimationInfo(GLAnimationInfo aniInfo) {
        return applyValue(aniInfo);
    }

    @Override
    protected boolean applyValue(Object object) {
        boolean is_animation_end = false;
        if (object == null) {
            Log.e("GLAnimation", "GLObject is null!!!");
            return false;
        }

        float ratio = getRatio();
        float rXScale, rYScale, rZScale;
        // At ratio 1 or more the exact end factors are used, which avoids rounding drift on the
        // final frame. Otherwise, x from 1 to 3 at ratio 0.25 gives 1 + 2 * 0.25 = 1.5.
        if (ratio >= 1) {
            rXScale = mToXScale;
            rYScale = mToYScale;
            rZScale = mToZScale;
            is_animation_end = true;
        } else {
            rXScale = mFromXScale + (mXDistance * ratio);
            rYScale = mFromYScale + (mYDistance * ratio);
            rZScale = mFromZScale + (mZDistance * ratio);
        }

        // Objects that are not GLObject are treated as GLAnimationInfo, which only receives the
        // values, leaving their application to whoever reads that info.
        if ((object instanceof GLObject)) {
            ((GLObject) object).Scale(rXScale, rYScale, rZScale);
        } else {
            ((GLAnimationInfo) object).mXScale = rXScale;
            ((GLAnimationInfo) object).mYScale = rYScale;
            ((GLAnimationInfo) object).mZScale = rZScale;
        }

        // Running is cleared first, so the listener sees the animation as finished and may
        // reconfigure it.
        if (is_animation_end) {
            mIsAnimating = false;
            if (mAnimationListener != null) {
                mAnimationListener.animationEnded(mAnimType);
            }
        }
        return true;
    }
}
