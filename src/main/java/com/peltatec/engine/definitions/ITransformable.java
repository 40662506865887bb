/*
 * Contract for objects that can be moved, rotated about a pivot, scaled, reset, given two axis
 * vectors and placed at a position; each mutator reports success as a boolean.
 */
package com.peltatec.engine.definitions;

import com.peltatec.math.geom.Point3F;
import com.peltatec.math.geom.Vec3F;

public interface ITransformable {
    public abstract boolean translate(final Vec3F translation);
    public abstract boolean rotate(final Vec3F pivotPoint, final float radians);
    public abstract boolean scale(final Vec3F factors);

    public abstract boolean reset();

    public abstract boolean setAxes(final Vec3F u, final Vec3F v);

    public abstract Point3F getPosition();
    public abstract boolean setPosition(final Point3F position);
}
