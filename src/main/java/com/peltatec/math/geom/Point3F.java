package com.peltatec.math.geom;

import com.peltatec.math.Util;
import com.peltatec.math.interpolators.IInterpolatable;

public final class Point3F extends IInterpolatable {

    /**
     * Kept private because the fields are mutable. ORIGIN() hands out clones.
     */
    private static final Point3F ORIGIN = new Point3F(0, 0, 0);

    public static final Point3F ORIGIN() {
        return ORIGIN.clone();
    }

    public static final Point3F getMidPoint(Point3F p1, Point3F p2) {
        // A non-Point3F or null p2 gives null. A null p1 throws.
        return p1.interpolate(p2, 0.5f);
    }

    public float x = 0;
    public float y = 0;
    public float z = 0;

    public Point3F() {
    }

    public Point3F(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Point3F(Point3F p) {
        this.x = p.x;
        this.y = p.y;
        this.z = p.z;
    }

    public Point3F(Point3F orig, Vec3F movement) {
        this.x = orig.x + movement.vx();
        this.y = orig.y + movement.vy();
        this.z = orig.z + movement.vz();
    }

    public Point3F(Vec3F v) {
        x = v.vx();
        y = v.vy();
        z = v.vz();
    }

    public Point3F clone() {
        return (new Point3F(this));
    }

    public final boolean set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return true;
    }

    public final boolean set(Point3F p) {
        boolean ok;
        if (p == null) {
            ok = false;
        } else {
            x = p.x;
            y = p.y;
            z = p.z;
            ok = true;
        }
        return ok;
    }

    /**
     * Drops any previous z. The result always lies in the z = 0 plane.
     */
    public final void setExtended(Point2F p) {
        x = p.x;
        y = p.y;
        z = 0;
    }

    public Vec3F toVector() {
        return new Vec3F(this.x, this.y, this.z);
    }

    /** Generates a point in 3D space from a given spherical coordinate of the form (r, theta, phi)
     * @param r - radial distance
     * @param theta - inclination 
     * @param phi - azimuth
     * @return Point3F - the derived Point3F from spherical
     */
    public static Point3F createFromSpherical(float r, float theta, float phi) {
        Point3F ret;
        ret = new Point3F(
                Util.sin(theta) * r * Util.cos(phi),
                Util.sin(theta) * r * Util.sin(phi),
                Util.cos(theta) * r
        );

        return ret;
    }

    /** Generates a point in 3D space from a given cylindrical coordinate of the form (r, theta, z)
     * @param r - radial distance
     * @param theta - azimuth
     * @param z - height
     * @return Point3F - the derived Point3F from cylindrical
     */
    public static Point3F createFromPolar(float r, float theta, float z) {
        Point3F ret;
        ret = new Point3F(
                Util.cos(theta) * r,
                Util.sin(theta) * r,
                z
        );

        return ret;
    }

    /** Gets the distance between two Point3F objects
     * @param p1 - point1
     * @param p2 - point2
     * @return the distance between p1 and p2
     */
    public float getDistance(Point3F p1, Point3F p2) {
        // Uses only its arguments, never this.
        return (new Vec3F(p1, p2)).magnitude();
    }

    public boolean move(Vec3F translate) {
        boolean ok;

        if (translate == null) {
            ok = false;
        } else {
            this.x += translate.vx();
            this.y += translate.vy();
            this.z += translate.vz();
            ok = true;
        }
        return ok;
    }

    public Point3F movedBy(Vec3F translation) {
        // Works on a clone, so this stays put. A null translation returns an unmoved copy.
        Point3F ret = clone();
        ret.move(translation);
        return ret;
    }

    public Point3F movedBy(float tx, float ty, float tz) {
        Point3F ret = clone();
        ret.move(tx, ty, tz);
        return ret;
    }

    public void move(float vx, float vy, float vz) {
        x += vx;
        y += vy;
        z += vz;
    }

    public Point3F interpolate(IInterpolatable next, float f) {
        Point3F result;
        if (!(next instanceof Point3F)) {
            result = null;
        } else {
            Point3F nextPoint3F = (Point3F) next;
            // f 0.5 between (0,0,0) and (2,4,6) gives (1,2,3), which is what getMidPoint relies
            // on.
            float ix = x * (1 - f) + nextPoint3F.x * f;
            float iy = y * (1 - f) + nextPoint3F.y * f;
            float iz = z * (1 - f) + nextPoint3F.z * f;
            result = new Point3F(ix, iy, iz);
        }
        return result;
    }

    /** Gets the Euclidean distance from the current Point3F to the argument Point3F
     * @param otherPt - point to get distance to
     * @return the distance to otherPt
     */
    public float getDistance(Point3F otherPt) {
        return getDistance(this, otherPt);
    }

    @Override
    public IInterpolatable defaultValue() {
        // Hands out the shared private ORIGIN itself, not the clone that ORIGIN() returns.
        // Mutating the result changes it for later callers.
        return ORIGIN;
    }

    public Point3F plus(Vec3F other) {
        return (new Point3F(x + other.vx(), y + other.vy(), z + other.vz()));
    }

    public Vec3F minus(Point3F other) {
        return (new Vec3F(other, this));
    }

    public Point3F minus(Vec3F other) {
        return (new Point3F(x - other.vx(), y - other.vy(), z - other.vz()));
    }

    public Point3F plus(IInterpolatable other) {
        return (other instanceof Vec3F ? plus((Vec3F) other) : (other instanceof Point3F ? plus(((Point3F) other).toVector()) : null));
    }

    public IInterpolatable minus(IInterpolatable other) {
        return (other instanceof Vec3F ? minus((Vec3F) other) : (other instanceof Point3F ? minus((Point3F) other) : null));
    }

    @Override
    public Point3F of(float _scale) {
        return (new Point3F(x * _scale, y * _scale, z * _scale));
    }

    @Override
    public Point3F by(float _divider) {
        // Dividing by zero yields null rather than infinite coordinates.
        return (_divider == 0 ? null : new Point3F(x / _divider, y / _divider, z / _divider));
    }

    public Point2F xy() {
        return new Point2F(x, y);
    }

    public final Point3F halfWayTo(Point3F p2) {
        return getMidPoint(this, p2);
    }

    public String toString() {
        return ("{" + x + ", " + y + ", " + z + "}");
    }

}
