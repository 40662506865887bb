/*
 * Mutable 2D point with public x and y that takes part in interpolation as an IInterpolatable.
 * move and set change the receiver, while plus, minus, of, by, movedBy and interpolate return new
 * objects. Mixed-type operations return null for an argument that is neither a Point2F nor a
 * Vec2F.
 */
package com.peltatec.math.geom;

import com.peltatec.math.interpolators.IInterpolatable;

public class Point2F extends IInterpolatable {

	public static final Point2F ORIGIN = new Point2F(0, 0);

	public float x = 0;
	public float y = 0;

	public Point2F() {
	}
	
	public Point2F(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Point2F(Point2F other) {
		this.x = other.x;
		this.y = other.y;
	}
	
	public final Vec2F getVector(Point2F dst) {
		return new Vec2F(this, dst);
	}
	
	public Point2F interpolate(IInterpolatable next, float f) {
		Point2F result;
		if (!(next instanceof Point2F)) {
			result = null;
		} else {
			Point2F nextPoint2F = (Point2F)next;
			// Linear blend where f = 0 gives this point, f = 1 gives next, and other values
			// extrapolate. Example: (0,0) to (10,4) at f = 0.25 gives (2.5, 1).
			float ix = x * (1 - f) + nextPoint2F.x * f;
			float iy = y * (1 - f) + nextPoint2F.y * f;
			result = new Point2F(ix, iy);
		}
		return result;
	}

	public final void move(Vec2F movement) {
		x += movement.vx();
		y += movement.vy();
	}
	
	public final void move(float moveX, float moveY) {
		x += moveX;
		y += moveY;
	}

	public final Point2F movedBy(Vec2F movement) {
		Point2F ret = clone();
		ret.move(movement);
		return ret;
	}

	public final void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final void set(Point2F p) {
		this.x = p.x;
		this.y = p.y;
	}

	public Point2F clone() {
		return (new Point2F(this));
	}

	public Point2F defaultValue() {
		// Returns the shared ORIGIN instance, not a copy, so callers must not change its public
		// fields.
		return Point2F.ORIGIN;
	}

	public Point2F plus(Vec2F other) {
		return (new Point2F(x + other.vx(), y + other.vy()));
	}

	public Vec2F minus(Point2F other) {
		// Uses the same argument order as getVector, so a.minus(b) equals b.getVector(a).
		return (new Vec2F(other,  this));
	}

	public Point2F minus(Vec2F other) {
		return (new Point2F(x - other.vx(), y - other.vy()));
	}
	
	public Point2F plus(IInterpolatable other) {
		// A Point2F argument counts as its offset from the origin, so adding two points sums their
		// coordinates.
		return (other instanceof Vec2F ? plus((Vec2F)other) : (other instanceof Point2F ? plus(((Point2F)other).vectorFromOrigin()) : null));
	}

	public IInterpolatable minus(IInterpolatable other) {
		return (other instanceof Vec2F ? minus((Vec2F)other) : (other instanceof Point2F ? minus((Point2F)other) : null));
	}
	
	public Point2F of(float _scale) {
		return  (new Point2F(x * _scale, y * _scale));
	}
	
	public Point2F by(float _divider) {
		// A zero divider yields null instead of infinite coordinates.
		return (_divider == 0 ? null : new Point2F(x / _divider, y / _divider));
	}

	public Vec2F vectorFromOrigin() { return new Vec2F(x, y); }
	public Vec2F toVector() { return new Vec2F(x, y); }

	public Point3F to3dPoint() {
		return new Point3F(x, y, 0);
	}
	
	public String toString() {
		return ("{"+x+", "+y+"}");
	}

}
