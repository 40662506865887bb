/*
 * Gives a scene object a position, a unit orientation normal, a twist angle about that normal and
 * an optional parent container, and keeps a relative model-view matrix (preMv) in step with them.
 * Every public position or orientation setter writes the fields first and then rebuilds preMv
 * through updatePreMv, which subclasses can override to sync their own state. During animation,
 * prepareForAnimate combines preMv with the parent's animated state into mv, and the attached
 * SpatialAnimations then modify mv in order. Absolute matrices are found by walking up the parent
 * chain.
 */
package com.peltatec.engine.objects;

import com.peltatec.engine.animations.Animation;
import com.peltatec.engine.animations.ModelAnimation;
import com.peltatec.engine.animations.spatial.SpatialAnimation;
import com.peltatec.math.geom.ModelViewMatrix;
import com.peltatec.math.geom.Point3F;
import com.peltatec.math.geom.Vec3F;
import com.peltatec.util.ModelViewState;

public abstract class Spatial extends Animatable {
  //----------------------------------------------------------------------------
  //-- Protected Variables
  //--
  protected final Point3F position;
  /**
   * Starts as the Z axis; the public setters only ever store a unit vector here, because they
   * reject input whose unitVector() is null.
   */
  protected final Vec3F normal;
  /**
   * Twist about the normal, passed to rotate in the same unit as the angles from getAngleDegrees,
   * so it is in degrees.
   */
  protected float orientationAngle;
  protected Container parent;
  protected final ModelViewState mv;
  /**
   * Holds the unanimated local transform; mv is rebuilt from it at the start of every animate
   * pass, so animations never accumulate into preMv.
   */
  protected final ModelViewMatrix preMv;

	//----------------------------------------------------------------------------
  //-- Protected Abstract Methods
  //--
  protected abstract Spatial  clone();

  //----------------------------------------------------------------------------
  //-- Protected Methods
  //--
  protected boolean updatePreMvPosition()
  {
    return preMv.setPosition(position);
  }

  /**
   * Rotates the default Z normal onto the current normal about their cross product. When the two
   * are in line, no rotation axis exists, so the axes are set directly instead, with
   * isCoParallelTo choosing which Z sign is used.
   */
  protected boolean updatePreMvOrientation()
  {
    Vec3F origNormal= Vec3F.Z_AXIS();
    boolean result;

    if(!normal.isInLineWith(origNormal))
    {
      Vec3F rotnAxis= origNormal.crossProductFromLeft(normal);
      rotnAxis.normalize();

      float angleDeg= origNormal.getAngleDegrees(normal);

      result= preMv.setAxes(Vec3F.Z_AXIS(), Vec3F.Y_AXIS()) &&
              preMv.rotate(rotnAxis, angleDeg);
    }
    else
    {
      result= normal.isCoParallelTo(origNormal)
              ? preMv.setAxes(Vec3F.NEG_Z_AXIS(), Vec3F.Y_AXIS())
              : preMv.setAxes(Vec3F.Z_AXIS(), Vec3F.Y_AXIS());
    }
    return result;
  }

  /**
   * Rebuilds preMv from scratch in the order identity, translate to position, swing Z onto the
   * normal, then twist by orientationAngle. Because it resets first, repeated calls give the same
   * matrix for the same fields.
   */
  protected boolean updatePreMv()
  {
    preMv.makeIdentity();
    Vec3F origNormal= Vec3F.Z_AXIS();
    preMv.translate(position.toVector());

    if(!normal.isInLineWith(origNormal))
    {
      Vec3F rotnAxis= origNormal.crossProductFromLeft(normal);
      rotnAxis.normalize();

      float angleDeg= origNormal.getAngleDegrees(normal);
      preMv.rotate(rotnAxis, angleDeg);
    }
    else
    if(normal.isCoParallelTo(origNormal))
      preMv.setAxes(Vec3F.NEG_Z_AXIS(), Vec3F.Y_AXIS());

    if(0.0f!=orientationAngle)
      preMv.rotate(origNormal, orientationAngle);
    
    return true;
  }

  /**
   * With a parent, the translation is scaled by the parent's scale before the product, and mv
   * takes on that scale. For example, a translation of (1,0,0) under a parent scale of 2 becomes
   * (2,0,0). Without a parent, mv is simply set to preMv.
   */
  protected boolean prepareForAnimate(ModelViewState parentMV)
  {
    if(null!=parentMV)
    {
      ModelViewMatrix temp= preMv.clone();
      temp.setTranslation(temp.getTranslation().scaledBy(parentMV.getScale()));
      mv.setMatrix(ModelViewMatrix.getProduct(temp, parentMV.getMatrix()));
      mv.setScale(parentMV.getScale());
    }
    else
      mv.setMatrix(preMv);
    
    return true;
  }

	@Override
  public boolean animate(float time)
  {
    // A parent's current animated state is used as the base, so the parent should be animated
    // before its children in the same frame.
    return null==parent? animate(time, null) : animate(time, parent.getAnimatedMvState());
  }

  /**
   * Anything that is null or not a SpatialAnimation counts as a failure and stops the loop in
   * animate(time, parentState).
   */
  protected boolean animate(ModelAnimation anim, float time)
  {
    return null!=anim && anim instanceof SpatialAnimation
            ? ((SpatialAnimation)anim).animate(time, mv) : false;
  }


  public final ModelAnimation getModelAnimation(int index)
  {
    return (ModelAnimation)getAnim(index);
  }

  protected boolean animate(float time, ModelViewState parentState)
  {
    boolean result= false;
    
    if(prepareForAnimate(parentState))
    {
      int numAnims= getAnimCount();

      // Animations run in index order on the same mv. The first failure returns false, leaving mv
      // partly animated.
      for(int i=0; i<numAnims; i++)
      {
        if(!animate(getModelAnimation(i), time))
          return result;
      }
      result= true;
    }
    return result;
  }

  //----------------------------------------------------------------------------
  //-- Public Methods
  //--
  public final Point3F getRelativePosition()
  {
    return position.clone();
  }

  public final boolean setPosition(Point3F pos) {
    // A null position is rejected before any field changes; otherwise preMv is rebuilt.
    return null!=pos && _setPosition(pos) && updatePreMv();
  }

  public final boolean setPosition(float x, float y, float z) {
    return _setPosition(x, y, z) && updatePreMv();
  }

  public final boolean moveBy(Vec3F movement){
    return setPosition(position.plus(movement));
      }
  public final void moveBy(float vx, float vy, float vz){
    setPosition(position.x +vx, position.y +vy, position.z +vz);
  }  
  public final boolean moveTo(Point3F pos){
    return setPosition(pos);
  }
  public final void moveTo(float vx, float vy, float vz){
    setPosition(vx, vy, vz);
  } 

  public final Vec3F getOrientationNormal()
  {
    return normal.clone();
  }

  public final float getOrientationAngle()
  {
    return orientationAngle;
  }

  public final Vec3F getLocalXAxis()
  {
    return preMv.getUx();
  }

  public final Vec3F getLocalYAxis()
  {
    return preMv.getUy();
  }

  public final Vec3F getLocalZAxis()
  {
    return preMv.getUz();
  }
  
  /**
   * Only stores the fields and does not rebuild preMv; callers must follow it with updatePreMv or
   * set preMv themselves.
   */
  protected final boolean _setOrientation(Vec3F normalDir, float angle) {
    normal.set(normalDir);
    orientationAngle= angle;
    return true;
  }

  private final boolean _setPosition(Point3F _position){
    return position.set(_position);
  }

  private final boolean _setPosition(float x, float y, float z){
    return position.set(x, y, z);
  }

  /**
   * Both position and orientation are written before a single updatePreMv. A null or zero-length
   * normal leaves every field unchanged.
   */
  public final boolean setPositionOrientation(Point3F pos, Vec3F normalDir, float angle){
    boolean result= false;

    if(null!=normalDir)
    {
      Vec3F unitNormal= normalDir.unitVector();
      if(null!=unitNormal)
      {
        if(_setPosition(pos) && _setOrientation(unitNormal, angle))
          result= updatePreMv();
      }
    }
    return result;
    }

  public final boolean setOrientation(Vec3F normalDir, float angle)
  {
    boolean result= false;

    if(null!=normalDir)
    {
      Vec3F unitNormal= normalDir.unitVector();
      if(null!=unitNormal && _setOrientation(unitNormal, angle))
        result= updatePreMv();
    }
    return result;
   }

  public final boolean setOrientation(float ux, float uy, float uz, float angle)
  {
    Vec3F unitNormal= new Vec3F(ux, uy, uz).unitVector();
    return null!=unitNormal && _setOrientation(unitNormal, angle) && updatePreMv();
  }

  /**
   * Returns the live preMv field rather than a copy.
   */
  public final ModelViewMatrix getRelativeStateMvMatrix()
  {
    return preMv;
  }

  protected final boolean resetModelMV()
  {
    return mv.reset();
  }

  public final boolean resetModelAnimations()
  {
    // Puts mv back to the unanimated preMv, ignoring any parent.
    return prepareForAnimate(null);
  }

  public final ModelViewState getAnimatedMvState()
  {
    return mv;
  }

	@Override
  protected boolean acceptsAnimation(Animation anim)
  {
    return anim instanceof SpatialAnimation;
	}
	
  public final Container getParent()
  {
    return parent;
	}
	
  public final Point3F getAbsolutePosition()
  {
    return getAbsoluteStateMvMatrix().getPosition();
  }

  /**
   * Works on a clone so that multiplying by the parent's absolute matrix, found recursively up the
   * chain, leaves this object's preMv untouched.
   */
  public final ModelViewMatrix getAbsoluteStateMvMatrix()
  {
    ModelViewMatrix ret= getRelativeStateMvMatrix().clone();
    if(null!=parent)
      ret.multiplyFromLeft(parent.getAbsoluteStateMvMatrix());
    return ret;
  }

	//----------------------------------------------------------------------------
  //-- Protected Constructors
  //--
  protected Spatial()
  {
		position= new Point3F(Point3F.ORIGIN());
    normal= Vec3F.Z_AXIS();
    orientationAngle= 0.0f;
    parent= null;
		mv= new ModelViewState();
		preMv= new ModelViewMatrix();
  }
}
