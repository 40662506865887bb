/*
 * Mutable two-component float vector used for geometry and as an interpolatable value. Instances
 * come from components, arrays, copies or the displacement between two points, and most mutators
 * reject NaN or null by returning false instead of throwing, while the constructors throw on the
 * same input. Static helpers and their instance twins share the same arithmetic: static cross and
 * dot back the angle and alignment tests, and clone backs the non-mutating scaledBy and
 * unitVector. The IInterpolatable overrides expose plus, minus, scaling, division and linear
 * interpolation, each returning a new vector or null for unusable input.
 */
package com.peltatec.math.geom;

import com.peltatec.math.Util;
import com.peltatec.math.interpolators.IInterpolatable;

/**
 * Vector class for 2 space.
 */
public final class Vec2F extends IInterpolatable
{
	/**
	 * Each accessor returns a fresh copy of the matching constant, so a caller can mutate the
	 * result without changing the shared instance.
	 */
	public static final Vec2F NULL_VECTOR()			{ return NULL_VECTOR.clone(); }
	public static final Vec2F X_AXIS()				{ return X_AXIS.clone(); }
	public static final Vec2F Y_AXIS()				{ return Y_AXIS.clone(); }
	public static final Vec2F NEG_X_AXIS()			{ return NEG_X_AXIS.clone(); }
	public static final Vec2F NEG_Y_AXIS()			{ return NEG_Y_AXIS.clone(); }
	public static final Vec2F UNIT_SCALE()			{ return UNIT_SCALE.clone(); }
	public static final Vec2F NEG_UNIT_SCALE()		{ return NEG_UNIT_SCALE.clone(); }

	public static final Vec2F NULL_VECTOR 			= new Vec2F (0.0f, 0.0f);
	public static final Vec2F UNIT_SCALE 			= new Vec2F (1.0f, 1.0f);
	private static final Vec2F X_AXIS 				= new Vec2F (1.0f, 0.0f);
	private static final Vec2F Y_AXIS 				= new Vec2F (0.0f, 1.0f);
	private static final Vec2F NEG_X_AXIS 			= new Vec2F (-1.0f, 0.0f);
	private static final Vec2F NEG_Y_AXIS 			= new Vec2F (0.0f, -1.0f);
	private static final Vec2F NEG_UNIT_SCALE 		= new Vec2F (-1.0f, -1.0f);

	/**
	 * Gives the vector from src to dst, so the points (1,2) and (4,6) give (3,4); a null point
	 * gives null instead of the exception the constructor would throw.
	 */
	public static final Vec2F displacement (Point2F src, Point2F dst)
	{
		return (src != null && dst != null) ? new Vec2F (src, dst) : null;
	}
	

	/**
	 * For the points above this is 5; a null point yields NaN rather than an exception.
	 */
	public static final float distance (Point2F src, Point2F dst)
	{
		Vec2F displacement = displacement (src, dst);
		return (displacement == null) ? Float.NaN : displacement.magnitude();
	}
	
	public static final Vec2F minus(Vec2F left, Vec2F right)
	{
		return ((left != null) && (right != null))
			? new Vec2F ( left.vx - right.vx, left.vy - right.vy)
			: null;
	}
	
	public static final Vec2F plus (Vec2F left, Vec2F right)
	{
		return ((left != null) && (right != null))
			? new Vec2F (
					left.vx + right.vx,
					left.vy + right.vy)					
			: null;
	}
	
	/**
	 * The z component of the 3D cross product, left.vx*right.vy - left.vy*right.vx; for (1,0) and
	 * (0,1) it is 1, and swapping the arguments flips the sign.
	 */
	public static final float cross (Vec2F left, Vec2F right)
	{
		return ((left != null) && (right != null))
			?   (
				( left.vx * right.vy)
				+
				(-left.vy * right.vx)
				)
			: Float.NaN;
	}
	
	public static final float dot (Vec2F left, Vec2F right)
	{
		return ((left != null) && (right != null))
			?   (
				(left.vx * right.vx)
				+
				(left.vy * right.vy)
				)
			: Float.NaN;
	}

	/**
	 * Components default to zero, so the no-argument constructor builds the null vector.
	 */
	private float vx = 0.0f,
				  vy = 0.0f;	
	public 	Vec2F () {}
	
	public 	Vec2F (float _vx, float _vy)
	{
		// Only NaN is rejected; infinities are accepted.
		if(Float.isNaN (_vx) || Float.isNaN (_vy))
			throw new ExceptionInInitializerError ("Vec2F constructor: Nan value passed as input..");

		vx = _vx;
		vy = _vy;
	}
	
	public 	Vec2F (Point2F src, Point2F dst)
	{
		if (src == null || dst == null)
			throw new ExceptionInInitializerError("Vec2F constructor: null argument passed");
		
		vx = dst.x - src.x;
		vy = dst.y - src.y;
	}
	
	public  Vec2F (Vec2F other)
	{
		if (other == null)
			throw new ExceptionInInitializerError("Vec2F constructor: null argument passed");
		
		this.vx = other.vx;
		this.vy = other.vy;
	}
	
	/**
	 * Reads only the first two entries; extra entries are ignored.
	 */
	public Vec2F (float[] arr)
	{
		if(arr == null || arr.length < 2)
			throw new ExceptionInInitializerError ("Vec2F constructor: Improper array passed");
		else if (Float.isNaN (arr[0]) || Float.isNaN (arr[1]))
			throw new ExceptionInInitializerError ("Vec2F constructor: Nan value passed as input..");

		vx = arr[0];
		vy = arr[1];
	}
	
	public final float 		vx ()		{ return vx; }
	public final float 		vy ()		{ return vy; }
	
	/**
	 * The setters and per-axis scalers leave the vector unchanged and return false on NaN.
	 */
	public final boolean	setX (float vx)
	{
		boolean ok = true;
		if(Float.isNaN(vx))
			ok = false;
		else
			this.vx = vx;
		return ok;
	}
	
	public final boolean	setY (float vy)
	{
		boolean ok = true;
		if(Float.isNaN(vy))
			ok = false;
		else
			this.vy = vy;
		return ok;
	}
	
	public final boolean scaleX (float sx)
	{
		boolean ok = true;
		if(Float.isNaN(sx))
			ok = false;
		else
			vx *= sx;
		return ok;
	}
	
	public final boolean scaleY (float sy)
	{
		boolean ok = true;
		if(Float.isNaN(sy))
			ok = false;
		else
			vy *= sy;
		return ok;
	}
	
	public boolean set (Vec2F other)
	{
		boolean ok = true;
		if(other == null)
			ok = false;
		else
		{
			this.vx = other.vx;
			this.vy = other.vy;
		}
		return ok;
	}
	
	public boolean set (float argvx, float argvy)
	{
		boolean ok = true;
		if(Float.isNaN(argvx) || Float.isNaN(argvy))
			ok = false;
		else
		{
			vx = argvx;
			vy = argvy;
		}
		return ok;
	}

	public final boolean set (Point2F src, Point2F dst)
	{
		boolean ok = true;
		if( src == null || dst == null )
			ok = false;
		else
		{
			vx = dst.x - src.x;
			vy = dst.y - src.y;
		}
		return ok;
	}
	
	/**
	 * Components appear in x, y order.
	 */
	public final float[] 		toArray ()			{ return new float[] {vx, vy};					}
	public Point2F	 			toPoint ()			{ return new Point2F (vx, vy); 					}
	public Vec3F 				to3dVector()		{ return new Vec3F (vx, vy, 0.0f);				} 
	/**
	 * Cheaper than magnitude when only comparisons are needed, since it skips the square root.
	 */
	public final float			magSquared ()		{ return (vx*vx) + (vy*vy);						}
	/**
	 * Math.hypot avoids the intermediate overflow that squaring large components could cause.
	 */
	public final float	 		magnitude ()		{ return (float)Math.hypot (vx, vy);			}

	public final boolean		normalize()
	{
		boolean ok = true;

		final float mag = magnitude();		
		// Float.MIN_VALUE is the smallest positive float, so this catches a zero-length vector,
		// which is left unchanged and reported as false; a length of exactly 1 skips the division.
		if(mag < Float.MIN_VALUE) ok = false;
		else if(mag != 1.0f)
		{
			// Multiplying by the reciprocal divides once: (3,4) has magnitude 5 and becomes
			// (0.6,0.8).
			final float magInv = 1.0f / mag;
			vx *= magInv;
			vy *= magInv;
		}
		return ok;
	}
	
	public final float dot(Vec2F other)
	{
		return Vec2F.dot(this, other);
	}
	
	public final float getAngleDegrees (Vec2F other)
	{
		// Stays NaN when other is null or either vector has zero length, since the angle is
		// undefined there.
		float angle = Float.NaN;
		if (other != null)
		{
			final float thisMag = magnitude();
			if (thisMag != 0.0f)
			{
				final float otherMag = other.magnitude();
				if (otherMag != 0.0f)
				{
					final float aDotB = this.dot (other);
					// A zero dot product short-circuits to 90; otherwise the cosine is clamped to
					// [-1,1] because rounding can push it slightly outside and acos would then
					// return NaN. For (1,0) and (1,1) the cosine is about 0.7071, giving 45
					// degrees.
					angle = (aDotB == 0.0f)
							? 90.0f	
							: Util.toDegrees( (float) Math.acos (Math.max (-1.0f, Math.min (1.0f, aDotB/(thisMag*otherMag)))) );
				}
			}
		}
		return angle;
	}

	public final boolean	scale (Vec2F scale)
	{
		boolean ok = true;
		
		if (scale == null) ok = false;
		else
		{
			vx *= scale.vx;
			vy *= scale.vy;
		}
		return ok;
	}
	
	public final boolean scale (float scale)
	{
		boolean ok = true;
		
		if (Float.isNaN (scale)) ok = false;
		else
		{
			vx *= scale;
			vy *= scale;
		}		
		return ok;
	}
	
	public final boolean scale (float sx, float sy)
	{
		boolean ok = true;
		
		if (Float.isNaN (sx) || Float.isNaN (sy)) ok = false;
		else
		{
			vx *= sx;
			vy *= sy;
		}	
		return ok;
	}
	
	/**
	 * The scaledBy variants scale a clone, so this vector is untouched; a rejected factor yields
	 * null.
	 */
	public final Vec2F scaledBy (float scale)
	{
		Vec2F ret = this.clone ();
		return ret.scale (scale) ? ret : null;
	}
	
	public final Vec2F scaledBy (float sx, float sy)
	{
		Vec2F ret = this.clone ();
		return ret.scale (sx, sy) ? ret : null;
	}
	
	public final Vec2F	scaledBy (Vec2F scale)
	{
		Vec2F ret = clone();
		return ret.scale (scale) ? ret : null;
	}
	
	public final float	crossProductFromLeft (Vec2F right)
	{
		return cross (this, right);
	}
	
	public final float crossProductFromRight (Vec2F left)
	{
		return cross(left, this);
	}
	
	public final boolean	 isNull ()
	{
		// Uses a fixed tolerance of 1e-06 on length rather than an exact zero test.
		return (this.magnitude() < 1e-06f)
			? true
			: false;
	}
	public final boolean	isInLineWith (Vec2F other)
	{
		// Near-zero cross product means the vectors lie on one line; a null other makes cross
		// return NaN, so the comparison is false.
		return (Math.abs (this.crossProductFromLeft (other)) < 1e-06f)
			? true
			: false;
	}
	
	public final boolean	isParallelTo (Vec2F other)
	{
		// Same direction counts as parallel, including a zero dot product; isCoParallelTo takes
		// the opposite case where the dot product is negative.
		return ( this.isInLineWith( other ) && (this.dot( other ) >= 0.0f) )
				? true
				: false;	
	}
	
	public final boolean	isCoParallelTo (Vec2F other)
	{
		return ( this.isInLineWith( other ) && (this.dot( other ) < 0.0f) )
				? true
				: false;	
	}

	@Override
	public Vec2F interpolate (IInterpolatable next, float f)
	{
		Vec2F result = null;

		if( (next instanceof Vec2F) )
		{	// think about a reasonable default for other types
			final Vec2F nextVec2F = (Vec2F) next;

			// Linear blend where f = 0 gives this vector and f = 1 gives next: from (0,0) to
			// (10,4) at f = 0.25 gives (2.5,1). f is not clamped, so values outside [0,1]
			// extrapolate.
			final float ivx = (vx * (1.0f - f)) + (nextVec2F.vx * f);
			final float ivy = (vy * (1.0f - f)) + (nextVec2F.vy * f);

			result = new Vec2F(ivx, ivy);
		}
		return result;
	}
		
	public final Vec2F 	inverse ()
	{
		return new Vec2F( -vx, -vy );
	}
	
	public final Vec2F 	unitVector ()
	{ 
		Vec2F unit = clone ();
		// A zero-length vector cannot be normalized, so the result is null.
		return (unit.normalize() ? unit : null);
	}
	
	@Override
	public Vec2F clone()
	{
		return new Vec2F (this);
	}

	@Override
	public IInterpolatable defaultValue()
	{
		return Vec2F.NULL_VECTOR();
	}

	
	public Vec2F plus( Vec2F other )
	{
		return (other != null) ? 
				new Vec2F (vx + other.vx, vy + other.vy)
				: null;
	}
	
	public Point2F plus( Point2F other)
	{
		return (other != null) ? 
				new Point2F (vx + other.x, vy + other.y)
				: null;
	} 
	
	public Vec2F minus( Vec2F other )
	{
		return (other != null) ? 
				new Vec2F ( vx - other.vx, vy - other.vy)
				: null;
	}
	
	@Override
	public IInterpolatable plus (IInterpolatable other)
	{
		IInterpolatable result = null;
		if(other != null)
		{
			// Adding a vector to a point translates it and returns a Point2F; any other type gives
			// null.
			if (other instanceof Vec2F)
				result = plus((Vec2F)other);
			else if (other instanceof Point2F)
				result = plus((Point2F)other);
		}
		
		return result;
	}
	
	@Override
	public Vec2F minus (IInterpolatable other)
	{
		return ((other != null) && (other instanceof Vec2F))
		? minus((Vec2F)other)
		: null;	
	}
	
	@Override
	public Vec2F of (float _scale)
	{
		// of multiplies and by divides: (6,3) by 2 gives (3,1.5), while a zero or NaN divider
		// gives null.
		return (Float.isNaN (_scale)) ? null : new Vec2F (vx * _scale, vy * _scale);
	}
	
	@Override
	public Vec2F by (float _divider)
	{
		return (_divider == 0.0f || Float.isNaN (_divider)) ? null : new Vec2F (vx/_divider, vy/_divider);
	}
	
	@Override
	public final  String toString ()
	{
		return 	"{"	+ vx + ", "
				    + vy + "}";
	}

}
