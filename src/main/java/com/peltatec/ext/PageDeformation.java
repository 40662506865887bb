package com.peltatec.ext;

import com.peltatec.engine.animations.deformations.Deformation;
import com.peltatec.math.Util;
import com.peltatec.math.geom.Point2F;
import com.peltatec.math.geom.Point3F;
import com.peltatec.math.geom.Vec2F;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Bends a page spanning x in [-0.5, 0.5] around a cylinder as fraction goes from 0 to 1. At 0 or
 * below the vertices are copied unchanged; at 1 or above the page is mirrored about x = -0.5.
 */
public class PageDeformation  extends Deformation{
	public static final float MAX_ARC_ANGLE = 175.0f;
	public static final float MIN_ARC_ANGLE = 5.0f;

	/************  data members *************/
	private float minArcAngleDeg = MIN_ARC_ANGLE;
	private float maxArcAngleDeg = MAX_ARC_ANGLE;
	private float arcAngleDeg;
	private float arcAngleRad;
	private float arcHalfAngleRad;
	private float sinHalfAngle;
	private float cosHalfAngle;
	private MotionDirection pageMotionDirection = MotionDirection.RIGHT_TO_LEFT;
	/**
	 * Scale applied to the z coordinate of the deformed vertices.
	 */
	private float zScale = 1.0f;
	private float verticalDeformationFactor = 0.0f;

	private Point3F cylCenter = new Point3F();
	private float cylRadius = 0;
	//arcs in coordinates relative to free edge
    private float startArcAngle = 0;
    private float endArcAngle = 0;
	private boolean xComplement = false;

	private boolean isOnCylinder = false;

	/**
	 * Both constants return 0 from signumY, so animateFraction never mirrors y for either
	 * direction.
	 */
	public static enum MotionDirection {

		LEFT_TO_RIGHT {
			@Override
			float signumX() {
				return 1;
			}

			@Override
			float signumY() {
				return 0;
			}

		},

		RIGHT_TO_LEFT {
			@Override
			float signumX() {
				return -1;
			}

			@Override
			float signumY() {
				return 0;
			}

		};

		/**
		 * animateFraction only checks whether this value is non-zero, never its sign.
		 */
		protected float mirrorX() {
			return signumX();
		}

		protected float mirrorY() {
			return signumY();
		}

		/**
		 * Current X coordinate change motion direction.
		 * @return = 1 if X change motion direction is from x=0 to increasing x values;<br/>
		 * = -1 if X change motion direction is from x=0 to decreasing x values;
		 * = 0 if motion is stopped or goes in Y or Z directions only.
		 */
		abstract float signumX();

		/**
		 * Current Y coordinate change motion direction.
		 * @return = 1 if Y change motion direction is
		 *         from y=0 to increasing y values;<br/>
		 *         = -1 if Y change motion direction is
		 *         from y=0 to decreasing y values;<br/>
		 *         = 0 if motion is stopped or goes
		 *         in X or Z directions only.
		 */
		abstract float signumY();

	}


	public final float getMinArcAngleDeg() {
		return minArcAngleDeg;
	}

	public final float getMaxArcAngleDeg() {
		return maxArcAngleDeg;
	}

	/**
	 * Values outside [MIN_ARC_ANGLE, MAX_ARC_ANGLE], or above the current maximum, are ignored
	 * without any error.
	 */
	public final void setMinArcAngleDeg(float minArcAngleDeg) {
		if (minArcAngleDeg < MIN_ARC_ANGLE
		        || minArcAngleDeg > MAX_ARC_ANGLE
		        || minArcAngleDeg > maxArcAngleDeg) return;
		this.minArcAngleDeg = minArcAngleDeg;
	}

	public final void setMaxArcAngleDeg(float maxArcAngleDeg) {
		if (maxArcAngleDeg < MIN_ARC_ANGLE
		        || maxArcAngleDeg > MAX_ARC_ANGLE
		        || maxArcAngleDeg < minArcAngleDeg) return;
		this.maxArcAngleDeg = maxArcAngleDeg;
	}

	/**
	 * Sets both bounds in one step, so a new pair is accepted even when one bound lies beyond the
	 * current other bound, which the single setters would refuse.
	 */
	public final void setArcAnglesDeg(float min, float max) {
		if (min < MIN_ARC_ANGLE
		        || min > max
		        || max > MAX_ARC_ANGLE) return;
		minArcAngleDeg = min;
		maxArcAngleDeg = max;
	}

	/**
	 * Out-of-range values keep the previous angle and all of its cached radian, sine and cosine
	 * values.
	 */
	private void setArcAngleDeg(float degValue) {
		if (degValue < MIN_ARC_ANGLE || degValue > MAX_ARC_ANGLE)
			return;
		arcAngleDeg = degValue;
		arcAngleRad = Util.toRadians(arcAngleDeg);
		arcHalfAngleRad = arcAngleRad * 0.5f;
		sinHalfAngle = Util.sin(arcHalfAngleRad);
		cosHalfAngle = Util.cos(arcHalfAngleRad);
	}

	public float getArcAngleDeg() {
		return arcAngleDeg;
	}

	public final MotionDirection getPageMotionDirection() {
		return pageMotionDirection;
	}

	public final void setPageMotionDirection(MotionDirection pageMotionDirection) {
		this.pageMotionDirection = pageMotionDirection;
	}

	/**
	 * Common initialization for all constructors.
	 */
	private final void init() {
		// Gives the cached sine and cosine real values before the first animateFraction call.
		setArcAngleDeg(120.0f);
	}

	@Override
	public Deformation clone() {
		return null;
	}

	public PageDeformation() {
		super();
		init();
	}

	public PageDeformation(Deformation template) {
		super(template);
		init();
	}

	public void setzScale(float z) {
		zScale = z;
	}

	public void setVerticalDeformationFactor(float verticalDeformationFactor) {
		this.verticalDeformationFactor = verticalDeformationFactor;
	}

	public float getVerticalDeformationFactor() {
		return verticalDeformationFactor;
	}

	public float getzScale() {
		return zScale;
	}

	/**
	 * Package-private getters read by ShadowCalculator. They hold the values left by the last
	 * animateFraction call with 0 < fraction < 1, and getCylCenter returns the live field.
	 */
	boolean isOnCylinder(){
		return isOnCylinder;
	}

	final Point3F getCylCenter(){
		return cylCenter;
	}

	final float getCylRadius(){
		return cylRadius;
	}

	final float getStartArcAngle(){
		return startArcAngle;
	}

	final float getEndArcAngle(){
		return endArcAngle;
	}

	final boolean isxComplement(){
		return xComplement;
	}
	
	@Override
	public boolean animateFraction(FloatBuffer origVertexCoords,
	        float fraction, FloatBuffer transformedVertexCoords) {

		// The bulk put advances both positions, so they are restored afterwards and the caller
		// sees the buffers unchanged. The later branches instead use absolute indices starting at
		// 0.
		int origVertexCoordsPos = origVertexCoords.position();
		int transformedVertexCoordsPos = transformedVertexCoords.position();

		if (fraction <= 0) {
			isOnCylinder = false;
			//no changes
			transformedVertexCoords.put(origVertexCoords);

			//set back buffers position
			((Buffer) origVertexCoords).position(origVertexCoordsPos);
			((Buffer) transformedVertexCoords).position(transformedVertexCoordsPos);
			return true;
		}

		// Each limit counts coordinates. For example, limits 30 and 27 give 9 vertices, and a
		// trailing 1 or 2 coordinates are skipped.
		int numOrigVertexCoords = origVertexCoords.limit();
		int numFinalVertexCoords = transformedVertexCoords.limit();
		int numVertexCoords = Math.min(numOrigVertexCoords, numFinalVertexCoords);
		int numVertices = numVertexCoords / 3;

		int origIndex = 0;
		int finalIndex = 0;

		float x, y, z, xNew, yNew, zNew; //coordinates of original model vertex and its rotated position
		float relx; //model relative x coordinate (from 0.0 to 1.0)

		// The model is taken as the unit square centred at the origin, and the anchor is its
		// left-edge midpoint (-0.5, 0).
		Point2F modelBottomLeft = new Point2F(-0.5f, -0.5f);
		Vec2F modelSize = new Vec2F(1.0f, 1.0f);
		Vec2F modelHalfSize = modelSize.scaledBy(0.5f);
		Point2F modelCenter = modelBottomLeft.plus(modelHalfSize);
		
		Point2F anchorPoint = new  Point2F(-0.5f, modelCenter.y);
		float anchorPtX = anchorPoint.x;
		float anchorPtY = anchorPoint.y;
		float mirrorX = pageMotionDirection.mirrorX();
		float mirrorY = pageMotionDirection.mirrorY();

		// Page fully turned: with the anchor at -0.5, x maps to -1 - x, so 0.5 becomes -1.5. Both
		// directions have a non-zero mirrorX.
		if (fraction >= 1.0f) {
			isOnCylinder = false;
			for (int i = 0; i < numVertices; i++) {
				x = origVertexCoords.get(origIndex++); //fromX
				y = origVertexCoords.get(origIndex++); //fromY
				z = origVertexCoords.get(origIndex++); //model z coordinate
				if(mirrorX != 0)
					xNew = 2 * anchorPtX - x;
				else
					xNew = x;
				zNew = z;
				if(mirrorY != 0)
					yNew = 2 * anchorPtY - y;
				else
					yNew = y;
				transformedVertexCoords.put(finalIndex++, xNew);
				transformedVertexCoords.put(finalIndex++, yNew);
				transformedVertexCoords.put(finalIndex++, zNew);
				
			}
			return true;
		}
		
		isOnCylinder = true;
		//point to find on model and place in anchor on finished page
		//for left-to-right animation this point is on the picture's left edge,
		//for right-to-left –on its right edge.
		xComplement = pageMotionDirection == MotionDirection.LEFT_TO_RIGHT;
		//To solve both task with the same algorithms (for both r-to-l and t-to-b) need to make fraction complemented for t-to-b only:
		float usedFraction = xComplement ? (1 - fraction) : fraction;

		anchorPoint = anchorPoint.interpolate(modelCenter,  2*usedFraction);
		
		x = anchorPoint.x;
		y = anchorPoint.y;

		boolean horzMirrored = xComplement;

		float fixedEdgeX = -0.5f;
		float fixedEdgeY = 0.5f;
		float fixedEdgeZ = 0;

		// Rotation of the chord from the fixed edge, running from 0 to π as usedFraction goes from
		// 0 to 1.
		float initPosRotationAngle = usedFraction * Util.PI;
		float initPosRotationSin = Util.sin(initPosRotationAngle);
		float initPosRotationCos = Util.cos(initPosRotationAngle);

		// For example, usedFraction 0.25 gives 0.75, and 0.5 gives 1. The value stays above 0 here
		// because 0 < fraction < 1.
		float radiusFactor  = 4 * usedFraction * (1 - usedFraction); //from min 0 to max 1 and back
		// With the defaults 5 and 175, factor 0.75 gives 136.25°. Factor 1 would give 180°, so
		// the value is capped at the maximum angle.
		float arcAngleFactor = Math.min(this.minArcAngleDeg  + radiusFactor * this.maxArcAngleDeg, this.maxArcAngleDeg);
		setArcAngleDeg(arcAngleFactor);// 0 ° ..175°

		// Factor 1 gives radius 0.5 and factor 0.75 gives about 0.667. The radius grows without
		// bound as usedFraction nears 0 or 1.
		cylRadius = 0.5f / radiusFactor;

		// For example, radius 0.5 and a 120° arc give 2 * 0.5 * 0.866, about 0.866.
		float arcChord = 2 * cylRadius * sinHalfAngle; //desired chord length

		float initPosOppositeEdgeX = fixedEdgeX
		        + arcChord * initPosRotationCos;
		float initPosOppositeEdgeY = fixedEdgeY;
		float initPosOppositeEdgeZ = fixedEdgeZ
		        + arcChord * initPosRotationSin;

		float arcMidPtX = (fixedEdgeX + initPosOppositeEdgeX)/2;
		float arcMidPtY = (fixedEdgeY + initPosOppositeEdgeY)/2;
		float arcMidPtZ = (fixedEdgeZ + initPosOppositeEdgeZ)/2;
		// Distance from the chord midpoint to the cylinder axis.
		float cylCenterDistFromArcMidPt = cylRadius * cosHalfAngle;

		float cylCenterX = arcMidPtX + cylCenterDistFromArcMidPt	* initPosRotationSin;
		float cylCenterY = arcMidPtY;
		
		final float sign = (initPosRotationAngle <= 90.0f) ? -1 : 1;
		float cylCenterZ = arcMidPtZ
		        + sign * cylCenterDistFromArcMidPt * initPosRotationCos;

		cylCenter.set(cylCenterX, cylCenterY, cylCenterZ);

		// Radians per unit of x: relx 0 maps to startArcAngle and relx 1 to endArcAngle.
		float unit = 1 / arcChord;
		float turnAngle = this.arcAngleRad * unit;

		//calculate arcs in coordinates relative to free edge
		float startAngle =  4.712389f - arcHalfAngleRad;

        startArcAngle = startAngle - initPosRotationAngle;
		endArcAngle = startArcAngle + turnAngle;

		float modelMidY = 0;

		for (int i = 0; i < numVertices; i++) {
			x = origVertexCoords.get(origIndex++); //fromX
			y = origVertexCoords.get(origIndex++); //fromY
			z = origVertexCoords.get(origIndex++); //model z coordinate

			// Ranges from 0 to 1 only for x in [-0.5, 0.5].
			relx = (x - fixedEdgeX) / 1.0f;
			float zAngle = startArcAngle + turnAngle * relx;
			xNew =  cylCenterX + cylRadius *  Util.cos(zAngle);
			zNew = zScale *(cylCenterZ - cylRadius *  Util.sin(zAngle));

			// The offset grows with distance from the mid line and from the fixed edge, and is
			// applied only to the upper half for a positive factor or the lower half for a
			// negative one. For example, factor 0.2 at (0.5, 0.5) gives y 0.6, and factor -0.2 at
			// (0.5, -0.5) gives -0.6.
			float bigYOffset = verticalDeformationFactor * (y - modelMidY)
					* (x - fixedEdgeX);
			float smallYOffset = 0;
			if (verticalDeformationFactor > 0) {
				if(y > modelMidY)
					yNew = y + bigYOffset;
				else
					yNew =  y + smallYOffset;
			} else if (verticalDeformationFactor < 0) {
				if(y < modelMidY)
					yNew = y - bigYOffset;
				else
					yNew =  y - smallYOffset;
			} else {
				yNew = y;
			}
			// Mirrors about x = -0.5, so -0.5 stays put and 0.5 becomes -1.5.
			if (horzMirrored) {
				xNew = -1 - xNew;
			}

			transformedVertexCoords.put(finalIndex++, xNew);
			transformedVertexCoords.put(finalIndex++, yNew);
			transformedVertexCoords.put(finalIndex++, zNew);
		}

		return true;
	}
}
