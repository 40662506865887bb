/*
 * Classifies a fling as left-to-right, right-to-left or not valid, from its horizontal travel and
 * speed.
 */
package com.mirivio.samsung.android.reading;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.mirivio.samsung.android.Application;

public enum FlingResult
{
    leftToRight, rightToLeft, notValid;

    private static final int landscapeDivisor = 16;
    private static final int portraitDivisor = 9;

    private static int getSwipeDivisor()
    {
        return Application.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                landscapeDivisor : portraitDivisor;
    }

    /**
     * Travel must exceed the screen width divided by 16 in landscape or by 9 otherwise (integer
     * division), and the absolute velocityX must exceed half the width. At 1080 px in portrait
     * that means over 120 px and over 540 px/s. A start point to the right of the end point gives
     * rightToLeft.
     */
    public static FlingResult detect(DisplayMetrics metrics, MotionEvent e1, MotionEvent e2, float velocityX)
    {
        if (Math.abs(e1.getRawX() - e2.getRawX()) > metrics.widthPixels / getSwipeDivisor()
                && Math.abs(velocityX) > metrics.widthPixels / 2)
        {
            return e1.getRawX() > e2.getRawX() ? FlingResult.rightToLeft : FlingResult.leftToRight;
        }
        return FlingResult.notValid;
    }
}
