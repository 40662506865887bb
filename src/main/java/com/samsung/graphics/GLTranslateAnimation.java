/*
 * Moves an object in three dimensions by interpolating each coordinate linearly from a start point
 * to an end point over a duration. Both public apply methods delegate to applyValue. It reads the
 * progress ratio from the base class and then either calls Translate on a GLObject or stores the
 * position in a GLAnimationInfo. calcDistance keeps the cached spans in step with the endpoints
 * whenever they are set. Endpoints change only while idle, and the end callback fires once the
 * ratio reaches 1.
 */
package com.samsung.graphics;

import android.util.Log;

public class GLTranslateAnimation extends GLAnimation {
    private final boolean DEBUG = false;

    private float mFromX = 0.0f;
    private float mFromY = 0.0f;
    private float mFromZ = 0.0f;

    private float mToX = 0.0f;
    private float mToY = 0.0f;
    private float mToZ = 0.0f;

    private float mXDistance = 0.0f;
    private float mYDistance = 0.0f;
    private float mZDistance = 0.0f;

    public GLTranslateAnimation() {
        super();
        mAnimationType = "GLTranslateAnimation";
    }

    public GLTranslateAnimation(float fromX, float fromY, float fromZ, float toX, float toY,
            float toZ, int duration) {
        mFromX = fromX;
        mFromY = fromY;
        mFromZ = fromZ;
        mToX = toX;
        mToY = toY;
        mToZ = toZ;
        mDuration = duration;
        // Spans must be recomputed after the endpoints are assigned, or applyValue would
        // interpolate with stale distances.
        calcDistance();

        mAnimationType = "GLTranslateAnimation";
    }

    public void setAnimationInfo(float fromX, float fromY, float fromZ, float toX, float toY,
            float toZ, int duration) {
        // Ignored while running, so a move in progress is not redirected halfway.
        if (!mIsAnimating) {
            mFromX = fromX;
            mFromY = fromY;
            mFromZ = fromZ;
            mToX = toX;
            mToY = toY;
            mToZ = toZ;
            mDuration = duration;
            calcDistance();
        }
    }

    private void calcDistance() {
        mXDistance = mToX - mFromX;
        mYDistance = mToY - mFromY;
        mZDistance = mToZ - mFromZ;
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
        float rX, rY, rZ;
        // At ratio 1 or more the exact destination is used. Otherwise, x from 0 to 200 at ratio
        // 0.4 gives 0 + 200 * 0.4 = 80.
        if (ratio >= 1) {
            rX = mToX;
            rY = mToY;
            rZ = mToZ;
            is_animation_end = true;
        } else {
            rX = mFromX + (mXDistance * ratio);
            rY = mFromY + (mYDistance * ratio);
            rZ = mFromZ + (mZDistance * ratio);
        }

        // Any non-GLObject is cast to GLAnimationInfo, which just records the position.
        if ((object instanceof GLObject)) {
            ((GLObject) object).Translate(rX, rY, rZ);
        } else {
            ((GLAnimationInfo) object).mX = rX;
            ((GLAnimationInfo) object).mY = rY;
            ((GLAnimationInfo) object).mZ = rZ;
        }

        // The running flag is cleared before notifying, so the listener may immediately set new
        // endpoints.
        if (is_animation_end) {
            mIsAnimating = false;
            if (mAnimationListener != null) {
                mAnimationListener.animationEnded(mAnimType);
            }
        }
        return true;
    }
}
