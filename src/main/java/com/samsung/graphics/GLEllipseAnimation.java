/*
 * Moves a target along half of a flat ellipse between two points, bending to smaller or larger y
 * depending on the trajectory type. Once progress reaches 1 it snaps to the end point. Each frame
 * either pushes one translation onto a GLObject or writes x, y and a z of 0 into a
 * GLAnimationInfo.
 */
package com.samsung.graphics;

import android.graphics.Point;

public class GLEllipseAnimation extends GLAnimation{
    private final boolean DEBUG = false; 
   
    public enum TrajectoryType {
        ECLLIPSE_LOW, ECLLIPSE_HIGH
    }
    
    private Point mPos = new Point();
    private float mFromX = 0;
    private float mFromY = 0;
    private float mToX = 0;
    private float mToY = 0;   
    private TrajectoryType mTrajectoryType;

    public GLEllipseAnimation(float fromX, float fromY, float toX,
            float toY, TrajectoryType trajectoryType , int duration){
        super();
        mFromX = fromX;
        mFromY = fromY;
        mToX = toX;
        mToY = toY;
        mDuration = duration;
        mTrajectoryType = trajectoryType;
        mAnimationType = "GLEllipseAnimation";
    }

    public GLEllipseAnimation(){
        super();
        
        mFromX = 0;
        mFromY = 0;
        mToX = 0;
        mToY = 0;
        mAnimationType = "GLEllipseAnimation";
        // The field is still null at this point, so the default constructor always selects
        // ECLLIPSE_LOW.
        mTrajectoryType = (mTrajectoryType == null) ? TrajectoryType.ECLLIPSE_LOW : mTrajectoryType;  
    }
    
    /**
     * Returns the shared mPos field, so each call overwrites the previous result.
     */
    private Point ellipseEquation(float ratio){  
        float eq_vector = mToX - mFromX;
        double VECTOR = 1.0;
        
        // Any other value, null included, keeps VECTOR at 1 and behaves as ECLLIPSE_HIGH.
        if(mTrajectoryType == TrajectoryType.ECLLIPSE_LOW){
            VECTOR = -1;
        }
        
        double startAngle =0;
        double endAngle=0;
        
        if(eq_vector > 0){
            startAngle =  -180 * VECTOR;
            endAngle =  0;
        }
        else{
            startAngle =  0;
            endAngle = -180 * VECTOR;
        }
        
        // The angle sweeps 180 degrees. With the zero tilt used below, the formulas reduce to x =
        // cx + rx*cos(angle) and y = cy - ry*sin(angle).
        double degree = (startAngle + (endAngle - startAngle)*ratio)/180.0*3.141592;
       
        // The radius, centre and final point are all truncated to integers, so positions move in
        // whole units.
        int rx = (int)(Math.abs(mFromX - mToX)/2.0);    // r x axis
        float diff = 0.3f;
        // Example from (0,0) to (200,0): rx is 100, ry is 15 and the centre is (100,0).
        // ECLLIPSE_LOW sweeps from 180 to 0 degrees, so ratio 0.5 yields (100,-15); ECLLIPSE_HIGH
        // sweeps from -180 to 0 and yields (100,15).
        int ry = (int)(rx*diff/2.0f);
       
        int cx = (int)(mFromX + (mToX - mFromX)/2.0);
        int cy = (int)(mFromY + (mToY - mFromY)/2.0);
       
        double newX = cx + rx*Math.cos(degree)*Math.cos(0.0) - ry*Math.sin(degree)*Math.sin(0.0);
        double newY = cy + rx*Math.cos(degree)*Math.sin(0.0) - ry*Math.sin(degree)*Math.cos(0.0);
       
        mPos.set((int)newX,(int)newY);
        return mPos;
    }
    
    public boolean applyTransformation(GLObject object){
        return applyValue(object);
    }
    
    public boolean applyAnimationInfo(GLAnimationInfo mAniInfo) {
        return applyValue(mAniInfo);
    }
    
    protected boolean applyValue(Object object) {
        float ratio =  getRatio();
        float mXValue = 0;
        float mYValue = 0;
        float mZValue = 0;
       
        boolean isAnimationEnded = false;
       
        // From ratio 1 on, the exact target is used rather than a point on the ellipse.
        if(ratio >= 1){
            mXValue  = mToX;
            mYValue  = mToY;
            isAnimationEnded = true;
        }
        else{
            Point point = new Point();
            point = ellipseEquation(ratio);
            mXValue  = point.x;
            mYValue = point.y;
        }
          
        if(object instanceof GLObject) {
            ((GLObject)object).Translate(mXValue, mYValue, mZValue);
        } else {
              ((GLAnimationInfo)object).mX = mXValue;
              ((GLAnimationInfo)object).mY = mYValue;
              ((GLAnimationInfo)object).mZ = mZValue;
        }
          
          if(isAnimationEnded){
           // reset
           mIsAnimating = false;
           
            if(mAnimationListener != null){
                mAnimationListener.animationEnded(mAnimType);
            }
        }
          
        return true;

   }
}
