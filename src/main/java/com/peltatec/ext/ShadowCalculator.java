package com.peltatec.ext;

import com.peltatec.math.Util;
import com.peltatec.math.geom.Point3F;
import com.peltatec.math.geom.Vec3F;

/**
 * Shared single instance created on the first getInstance call. Every caller sees the same mutable
 * state.
 */
class ShadowCalculator {
	private static final float LEFT = -0.5f;
	private static final float RIGHT = 0.5f;
	private static final float FIXED_EDGE_Z = 0;
	
	private static ShadowCalculator staticInstance = null;
    /**
     * Light source position x coordinate in ProjectionParams transformed scene coordinates system.
     * Must be > 0.
     */
    private float lightPosX = 1;
    /**
     * Light source position z coordinate in ProjectionParams transformed scene coordinates system.
     * Must be > 0.
     */
    private float lightPosZ  = 10;

    Point3F freeEdge = new Point3F();
    Point3F fixedEdge = new Point3F();
    Point3F midArc = new Point3F();
	
    public static ShadowCalculator getInstance(){
    	if(staticInstance == null)
    		staticInstance = new ShadowCalculator();
		return staticInstance;
    }
    
    private ShadowCalculator(){}
    
    
    /**
     * Not checked here. rightShadowEndX divides by lightPosZ minus the free-edge z, so equal
     * values divide by zero.
     */
    void setLightParams(float _lightPosX, float _lightPosZ){
    	this.lightPosX = _lightPosX;
    	this.lightPosZ = _lightPosZ;
    }

    /**
     * Obligatory set this data after creation to operate properly.<br/>
     * All calculations - in model coordinates system.
     */
    private Point3F center = new Point3F(); //in model coordinates 
    //radius of deformation cylinder 
    private float radius = 0;
    private float initialThetaRadians = 0; 
    private float finalThetaRadians = 0; 
    
    private boolean isMirrored;
   
    /**
     * Only ever set to true.
     */
    private boolean isReady = false;
    /**
     * Return true after correct cylinder parameters set and making cylinder visible.
     * @see setCylinderParams
     * @return true if all parameters necessary to calculate shadow bounds are set.
     */
    public boolean isReady(){
    	return isReady;
    } 

    /**
     * Set cylinder params.
     * @param _center  cylinder center
     * @param _radius radius of cylinder
     * @param _initialThetaRadians – cylinder start angle. 
     * @param _finalThetaRadians start angle + size of angle 
     */
    private void setCylinderParams(
            Point3F _center, float _radius,
            float _initialThetaRadians,
            float _finalThetaRadians){
    	center.set(_center);
    	radius = _radius;
    	initialThetaRadians = _initialThetaRadians;
    	finalThetaRadians = _finalThetaRadians;
        setReady(true);
    }

	/**
	 * Uses the cylinder from the last animateFraction call. Whether pdf.isOnCylinder() is true is
	 * not checked.
	 */
	private void setCylinderParams(PageDeformation pdf) {
		setCylinderParams(pdf.getCylCenter(), pdf.getCylRadius(),
		        pdf.getStartArcAngle(), pdf.getEndArcAngle());
		isMirrored = pdf.isxComplement();
	}

	private void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	public static class ShadowRect {
    	public static enum Alignment {
    		LEFT_SHADOW, RIGHT_SHADOW, CENTRAL_SHADOW
    	}
    	private float left; 
    	private float right;
    	private Alignment alignment;
    	
		public Alignment getAlignment() {
			return alignment;
		}

		public float getLeft() {
			return left;
		}

		public float getRight() {
			return right;
		}
		
		public float width() {
			return right - left;
		}
    	
    	public ShadowRect(){
    		super();
    		this.left = 0;
    		this.right = 0;
    		this.alignment = null;
    	}
    	
    	public ShadowRect (ShadowRect source) {
    		this.left = source.left;
    		this.right = source.right;
    		this.alignment = source.alignment;
    	}
    	
    	public final boolean isValid(){
    		return this.right > this.left;
    	}
		@Override
		public String toString() {
			return "ShadowRect [left=" + left + ", right=" + right
					+ ", alignment=" + alignment + "]";
		}
		
		
    }
    
    /**
     * @see ShadowRect
     * @return array of rectangles to fill with semitransparent dark color.
     * This rectangles represents the set of left, middle and possible 
     * center rectangles in random order.
     * If array as whole or some it's fields has null value must not draw anything.
     * <br/>
     * All coordinates are relative model bounds
     */
    private ShadowRect[] getShadowRects(){
		// At most two slots are filled, right shadow first, then central. The remaining slots stay
		// null.
		final int ARR_LEN = 10;
    	ShadowRect [] shadowsBounds = new ShadowRect[ARR_LEN];
    	final float modelLeft = LEFT;
    	final float lightZ = lightPosZ; 
		// Same free-edge position as animateFraction gives for relx 1, unmirrored and without
		// zScale.
		final float pageFreeEdgeX = center.x + radius * Util.cos(finalThetaRadians);
		final float pageFreeEdgeZ = center.z - radius * Util.sin(finalThetaRadians);
		final float pageFixedEdgeX = LEFT;
		final float relativeWidth = (pageFreeEdgeX - pageFixedEdgeX) / 1.0f;
		// Right shadow end is the free edge projected from height lightZ. For example, free edge x
		// 0 at z 0.5 with lightZ 10 ends at 0.5 * 0.5 / 9.5, about 0.026.
		final float rightShadowStartX = pageFreeEdgeX;
		//calculate right edge of right shadow
		float rightShadowEndX= pageFreeEdgeX 
		        - (modelLeft - pageFreeEdgeX) * pageFreeEdgeZ
		                / (lightZ - pageFreeEdgeZ);
		float leftShadowEndX;
		// Past π the left shadow ends at the cylinder's leftmost x instead of at the free edge.
		if (finalThetaRadians > Util.PI) {
			leftShadowEndX = center.x - radius;
		} else {
			leftShadowEndX = pageFreeEdgeX;
		}

		float leftShadowWidth;
		final float LEFT_TO_CENTER_SHADOW_WIDTH_FRACTION = 0.1f;

		// For example, center.z 0.3 gives width 0.03. The width is never negative, so the central
		// rect is built for any non-NaN center.z.
		leftShadowWidth = LEFT_TO_CENTER_SHADOW_WIDTH_FRACTION
		        * (center.z >= 0 ? center.z : 0);
		final float leftShadowStartX = leftShadowEndX - leftShadowWidth;
		
		int counter = 0;
		if(!isMirrored){
			//create right shadow rect if exists
			if(rightShadowEndX >= rightShadowStartX){
				shadowsBounds[counter] =new ShadowRect();
				shadowsBounds[counter].left = rightShadowStartX;
				shadowsBounds[counter].right = rightShadowEndX;
				shadowsBounds[counter].alignment = ShadowRect.Alignment.RIGHT_SHADOW; 
				++counter;
			}
			//create left shadow centre rect if exists
			if (leftShadowWidth >= 0) {
				shadowsBounds[counter] =new ShadowRect();
				shadowsBounds[counter].left = leftShadowStartX;
				shadowsBounds[counter].right = leftShadowEndX + leftShadowWidth;	
				// Clipping moves both right and left down by the same diff. For example, [0.17,
				// 0.23] with the free edge at 0.2 becomes [0.14, 0.2].
				if (shadowsBounds[counter].right > pageFreeEdgeX) {
					float diff = shadowsBounds[counter].right - pageFreeEdgeX;
					shadowsBounds[counter].left -= diff; //get cylShadow left
					shadowsBounds[counter].right = pageFreeEdgeX;
				}
				shadowsBounds[counter].alignment = ShadowRect.Alignment.CENTRAL_SHADOW; 
				++counter;
			}
		} else {//mirrored
			//create right shadow rect if exists
			if(rightShadowEndX >= rightShadowStartX){
				shadowsBounds[counter] =new ShadowRect();
				// Mirrors with -1 - x and swaps the ends so left stays below right. For example,
				// [0.2, 0.25] becomes [-1.25, -1.2].
				shadowsBounds[counter].left = -1 - rightShadowEndX;
				shadowsBounds[counter].right = -1 - rightShadowStartX;
				shadowsBounds[counter].alignment = ShadowRect.Alignment.LEFT_SHADOW; 
				++counter;
			}
			//create left shadow centre rect if exists
			if (leftShadowWidth >= 0) {
				shadowsBounds[counter] =new ShadowRect();
				shadowsBounds[counter].left = leftShadowStartX;
				shadowsBounds[counter].right = leftShadowEndX + leftShadowWidth;	
				if (shadowsBounds[counter].right > pageFreeEdgeX) {
					float diff = shadowsBounds[counter].right - pageFreeEdgeX;
					shadowsBounds[counter].left -= diff; //get cylShadow left
					shadowsBounds[counter].right = pageFreeEdgeX;
				}
				//swap left and right for rect and make negative 
				float tmp = shadowsBounds[counter].left;
				// Mirrors the clipped central rect the same way as the right shadow.
				shadowsBounds[counter].left = -1 - shadowsBounds[counter].right;
				shadowsBounds[counter].right = -1 - tmp;
				shadowsBounds[counter].alignment = ShadowRect.Alignment.CENTRAL_SHADOW; 
				counter++;
			}
		}
		return shadowsBounds;
    }
    
    /**
     * Overwrites the shared cylinder parameters and sets isMirrored before building the rects.
     */
    ShadowRect[] getShadowRects(PageDeformation pdf) {
		setCylinderParams(pdf);
		return getShadowRects();
    }
    
    /**
     * Updates the fixed edge, free edge and mid-arc points of the cylinder
     * and calculates the angles of the arc lit from the light source.
     * @see setCylinderParams
     * @return null
     */
    protected Point3F[] getProjectionPoints(){
    	// Updates the shared fixedEdge, freeEdge and midArc points. For example, angles 1.0 and
    	// 3.0 put midArc at angle 2.0.
    	final float cx = center.x;
    	final float cy = center.y; 
    	final float cz = center.z;
    	
   		fixedEdge.set(LEFT, cy, FIXED_EDGE_Z); 
    	
    	/* 
    	 * Vector center_to_freeEdge 
    	 * to convert from cylinder coordinate system 
    	 * to model coordinate system is 
    	 * rotated by finalThetaRadians anti-clockwise.
    	 */
    	Vec3F centerToFreeEdge = new Vec3F(
    	        radius * Util.cos(finalThetaRadians), 0,
    	        FIXED_EDGE_Z - radius * Util.sin(finalThetaRadians));
    	freeEdge.set( center.plus(centerToFreeEdge) );
    	/*
    	 * Vector which ends on the midline of cylinder projected on cylinder lower plane
    	 * with length equal to cylinder radius.
    	 * This vector is directed to angle (finalThetaRadians + initialThetaRadians) / 2,
    	 * relative to vector (1, 0, 0) - center = const.
    	 */
    	float midArcTheta = 0.5f * (finalThetaRadians + initialThetaRadians);
    	Vec3F centerToMidArc = new Vec3F(
    	        radius * Util.cos(midArcTheta), 0,
    	        FIXED_EDGE_Z - radius * Util.sin(midArcTheta));
    	
    	midArc.set( center.plus(centerToMidArc) );
    	
    	//position of the light source
    	Point3F lightPos = new Point3F(lightPosX, cy, lightPosZ);
    	//distance from light source to center of cylinder
    	float lightToCenterDistance = Vec3F.distance(lightPos, center);
    	
        //find angle alpha - angle between Z-axis and light source located on this axis.
    	/*
    	 * cos(α + θ) = [A * C + B * sqrt(A^2 + B^2 − C^2)] / (A^2 + B^2)
    	 *
    	 * cos(α + θ) = [A * C – B * sqrt(A^2 + B^2 − C^2)] / (A^2 + B^2)  
    	 *
    	 * A = xl − xc
    	 * B = −zl + zc
    	 * C = R
    	 *
    	 */
    	float alpha = (float) Math.atan2( lightPosX - cx, - (lightPosZ - cz) );
    	float sinAlphaPlusTheta = radius / lightToCenterDistance;
    	
		// A ratio above 1 means the light lies inside the cylinder radius.
		if (sinAlphaPlusTheta > 1) {
			//no shadow visible
			return null;
		}
    	float alphaPlusTheta1 = (float) Math.asin(sinAlphaPlusTheta);
    	float alphaPlusTheta2 = Util.PI - alphaPlusTheta1;
    	//calculate start angle of shadow to project on another page
    	float startArcAngle = alphaPlusTheta1 - alpha; //from free edge
    	float endArcAngle = alphaPlusTheta2 - alpha; //relative free edge
        
        return null;
    }

}
