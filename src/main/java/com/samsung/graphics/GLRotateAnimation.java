/*
 * Rotates an object about a single coordinate axis by interpolating an angle from a start value to
 * an end value over a duration. Both public apply methods route into applyValue. It reads the
 * progress ratio from the base class and turns the chosen axis into a unit vector. It then either
 * rotates a GLObject directly or writes per-axis angles into a GLAnimationInfo. New endpoints are
 * accepted only while no animation is running, and the end callback fires on the frame whose ratio
 * reaches 1.
 */
package com.samsung.graphics;

import android.util.Log;

public class GLRotateAnimation extends GLAnimation {
    private final boolean DEBUG = false;
    
    public enum Axis {
        NONE, X, Y, Z
    }
    
    private float mFromAngle = 0.0f;
    private float mToAngle = 0.0f;
    private float mAngleDistance = 0.0f;
    private Axis mBaseAxis;
    
    public GLRotateAnimation() {
        super();
        mAnimationType = "GLRotateAnimation";
        // With axis NONE the axis vector stays all zero, so a GLObject is rotated about a zero
        // vector and an info object receives zero angles.
        mBaseAxis = Axis.NONE;
    }
    
    public GLRotateAnimation(float fromAngle, float toAngle, Axis baseAxis, int duration) {
        mFromAngle = fromAngle;
        mToAngle = toAngle;
        // The span is cached so each frame needs one multiply; for example, 30 to 90 gives 60.
        mAngleDistance = mToAngle - mFromAngle;
        mDuration = duration;
        mBaseAxis = baseAxis;
        mAnimationType = "GLRotateAnimation";
    }
    
    public void setAnimationInfo(float fromAngle, float toAngle, Axis baseAxis, int duration) {
        // Calls made while running are silently ignored, so the interpolation in progress keeps
        // consistent endpoints.
        if (!mIsAnimating) {
            mFromAngle = fromAngle;
            mToAngle = toAngle;
            mAngleDistance = mToAngle - mFromAngle;
            mDuration = duration;
            mBaseAxis = baseAxis;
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
        float angle = 0.0f;;
        // A ratio at or past 1 snaps to the exact end angle. Otherwise, for 30 to 90 at ratio 0.5,
        // the angle is 30 + 60 * 0.5 = 60.
        if (ratio >= 1) {
            angle = mToAngle;
            is_animation_end = true;
        } else {
            angle = mFromAngle + (mAngleDistance * ratio);
        }
        float[] rotateInfo = new float[] {
                0.0f, 0.0f, 0.0f
        };
        if (mBaseAxis == Axis.X) {
            rotateInfo[0] = 1.0f;
        } else if (mBaseAxis == Axis.Y) {
            rotateInfo[1] = 1.0f;
        } else if (mBaseAxis == Axis.Z) {
            rotateInfo[2] = 1.0f;
        }
        // Any non-GLObject is cast to GLAnimationInfo. Multiplying by the unit vector leaves only
        // the selected axis's angle nonzero.
        if ((object instanceof GLObject)) {
            ((GLObject) object).Rotate(angle, rotateInfo[0], rotateInfo[1], rotateInfo[2]);
        } else {
            ((GLAnimationInfo) object).mXAngle = rotateInfo[0] * angle;
            ((GLAnimationInfo) object).mYAngle = rotateInfo[1] * angle;
            ((GLAnimationInfo) object).mZAngle = rotateInfo[2] * angle;
        }

        // mIsAnimating is cleared before the callback, so a listener may call setAnimationInfo
        // from inside animationEnded.
        if (is_animation_end) {
            mIsAnimating = false;
            if (mAnimationListener != null) {
                mAnimationListener.animationEnded(mAnimType);
            }
        }
        return true;
    }
}
