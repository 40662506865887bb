/*
 * Maps a parameter that lies in the unit range and is never NaN to a float.
 */
package com.peltatec.math.interpolators.real;

public interface IRealInterpolator
{
    public float interpolate(float interpolationParameterInUnitRangeAndNonNaN);
};
