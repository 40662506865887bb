package com.peltatec.math.interpolators;

import com.peltatec.math.IClonable;

/**
 * This class works like matrix manipulation
 * Note the usage:
 * float t=0.5f;
 * x = (a.of(1.0f-t)).plus(b.of(t));
 *
 * The above formula is safe in performing
 * interpolation for the type.
 * Vectors can be used but
 * the 'of' member function must know the
 * difference between an
 * object of a vector and a point
 * */

public abstract class IInterpolatable extends IClonable
{
    public abstract IInterpolatable defaultValue();// never implement as a static!
    public abstract IInterpolatable by     (float divider);
    public abstract IInterpolatable of     (float scale);// multiply all the components by 'scale'
    public abstract IInterpolatable plus   (IInterpolatable added);
    public abstract IInterpolatable minus  (IInterpolatable toSubtract);
    /**
     * Each subtype defines the blend; under the class note's formula, ratio 0 gives this value and
     * ratio 1 gives 'distination'.
     */
    public abstract IInterpolatable interpolate (IInterpolatable distination, float ratio);
};
