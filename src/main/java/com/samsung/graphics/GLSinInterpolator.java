/*
 * Eases animation progress along a quarter sine wave, rising quickly at first and slowing near 1.
 */
package com.samsung.graphics;

public class GLSinInterpolator extends GLInterpolator{

    @Override
    public float getRatio() {
        
        long timeDistance = System.currentTimeMillis()-mAnimation.getStartTime();
        float ratio = 1.0f;
        // Elapsed time at or past the duration yields exactly 1; halfway gives sin(π/4), about
        // 0.707.
        if (mDuration > timeDistance) {
            ratio =  (timeDistance/(float)mDuration);
            ratio = (float) Math.sin(ratio*(float)(Math.PI/2));
        }         
        return ratio;
    }

}
