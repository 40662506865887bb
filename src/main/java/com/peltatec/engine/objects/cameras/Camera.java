/*
 * Makes a positionable scene object act as a camera by pairing the inherited transform with a
 * CameraView and a perspective or orthographic Frustum. The overridden preMv update hooks push the
 * position, the negated local Z axis as view direction and the local Y axis as up into the view
 * whenever the transform changes. In the other direction, setViewOrientation sets the view first
 * and then derives the inherited normal and twist angle from it. The view matrix is the inverse of
 * the unanimated (preMv) or animated (mv) model-view matrix.
 */
package com.peltatec.engine.objects.cameras;

import com.peltatec.engine.objects.Spatial;
import com.peltatec.math.Matrix44F;
import com.peltatec.math.geom.ModelViewMatrix;
import com.peltatec.math.geom.Point3F;
import com.peltatec.math.geom.Vec3F;
import com.peltatec.util.camera.CameraView;
import com.peltatec.util.camera.Frustum;
import com.peltatec.util.camera.OrthoFrustum;
import com.peltatec.util.camera.PerspectiveFrustum;

// =============================================================================
// Camera Class
// =============================================================================
public class Camera extends Spatial
{
  //----------------------------------------------------------------------------
  //-- Default Attribute Values
  //--
  protected static final Frustum.FrustumType DEFAULT_FRUSTUM_TYPE= Frustum.FrustumType.PERSPECTIVE;

  //----------------------------------------------------------------------------
  //-- Private Attributes
  //--
  private final CameraView view;
  /**
   * Owned exclusively; setFrustum stores a clone and getFrustum hands out a clone.
   */
  private Frustum frustum;

	//----------------------------------------------------------------------------
  //-- Abstract Methods Implementations
  //--
	@Override
	protected Camera clone() {
		// The copy starts as a default perspective camera, and setFrustum(Frustum) then replaces
		// that with a clone of this frustum, whatever its type.
		Camera ret= new Camera();
		ret.setFrustum(frustum);
    ret.setView(view);
    return ret;
	}

  //----------------------------------------------------------------------------
  //-- View Orientation Methods
  //--
  public boolean setViewOrientation(Vec3F viewDir, Vec3F upDir) {
    boolean result;

    if(!view.setOrientation(viewDir, upDir))
      result= false;
    else {
      // The camera looks down its negative local Z, so the inherited normal is the inverted view
      // direction.
      Vec3F unitZDir= view.getViewDir().inverse();
      Vec3F unitYDir= view.getUpDir();

      Vec3F origNormal= Vec3F.Z_AXIS();
      ModelViewMatrix mat = new ModelViewMatrix();
      mat.makeIdentity();
      if(!unitZDir.isInLineWith(origNormal))
    {
      Vec3F rotnAxis= origNormal.crossProductFromLeft(unitZDir);
      rotnAxis.normalize();

      float angleDeg= origNormal.getAngleDegrees(unitZDir);
      mat.rotate(rotnAxis, angleDeg);
    }
      else
      if(unitZDir.isCoParallelTo(origNormal))
        mat.setAxes(Vec3F.NEG_Z_AXIS(), Vec3F.Y_AXIS());
      
      // The desired local X is derived from up and the new Z. The angle from the X axis that the
      // plain swing would give, signed by the cross product's side relative to Z, becomes the
      // stored twist.
      Vec3F unitXDir= unitYDir.crossProductFromLeft(unitZDir);
      float angle= mat.getUx().getAngleDegrees(unitXDir);
      if(Vec3F.cross(mat.getUx(), unitXDir).dot(unitZDir) < 0) angle= -angle;
      // The fields are stored without updatePreMv, and preMv's axes are set directly, so Camera's
      // updatePreMv override cannot overwrite the view that was just set.
      _setOrientation(unitZDir, angle);

      result = preMv.setAxes(unitZDir, unitYDir);
    }
    return result;
  }

  public boolean setViewOrientation(Point3F refPt, Vec3F upDir) {
    boolean result;

    if(!view.setOrientation(refPt, upDir))
      result= false;
    else {
      Vec3F unitZDir= view.getViewDir().inverse();
      Vec3F unitYDir= view.getUpDir();

      Vec3F origNormal= Vec3F.Z_AXIS();
      ModelViewMatrix mat = new ModelViewMatrix();
      mat.makeIdentity();

      // Unlike the direction overload, this uses isParallelTo and has no in-line branch, so mat
      // stays the identity whenever the normal is in line with Z.
      if(!unitZDir.isParallelTo(origNormal))
    {
      Vec3F rotnAxis= origNormal.crossProductFromLeft(unitZDir);
      rotnAxis.normalize();

      float angleDeg= origNormal.getAngleDegrees(unitZDir);
      mat.rotate(rotnAxis, angleDeg);
    }
      Vec3F unitXDir= unitYDir.crossProductFromLeft(unitZDir);
      float angle= mat.getUx().getAngleDegrees(unitXDir);
      if(Vec3F.cross(mat.getUx(), unitXDir).dot(unitZDir) < 0) angle= -angle;
      _setOrientation(unitZDir, angle);

      result= preMv.setAxes(unitZDir, unitYDir);
    }
    return result;
  }

	//----------------------------------------------------------------------------
  //-- Protected Methods
  //--
	@Override
  protected boolean updatePreMvPosition()
  {
    // The view is synced only after the base update succeeds, because the && short-circuits on
    // failure.
    return super.updatePreMvPosition() && view.setPosition(getRelativePosition());
			}

	@Override
  protected boolean updatePreMvOrientation()
  {
    return super.updatePreMvOrientation() && view.setOrientation(getLocalZAxis().inverse(), getLocalYAxis());
  }

	@Override
	protected boolean updatePreMv() {
    // The view direction is the inverted local Z axis and up is the local Y axis of the rebuilt
    // preMv.
    return !super.updatePreMv() ? false : view.set(getRelativePosition(), getLocalZAxis().inverse(), getLocalYAxis());
				}

	//----------------------------------------------------------------------------
  //-- Public Methods
  //--
  public ModelViewMatrix getPreViewMatrix()
	{
    // Inverse of the unanimated transform; use getViewMatrix for the animated one.
    return preMv.inverse();
  }

	///-- Returns the view matrix, the inverse of the animated ModelView matrix.
  public ModelViewMatrix getViewMatrix()
  {
    return mv.getMatrixInverse();
  }

	//----------------------------------------------------------------------------
  //-- Public Constructors
  //--
  public Camera()
  {
		this(DEFAULT_FRUSTUM_TYPE);
  }

  public Camera(Frustum.FrustumType type)
  {
    view= new CameraView();
		// Only the two listed types assign frustum here.
		switch(type) {
			case  PERSPECTIVE:
        frustum = new PerspectiveFrustum();
        break;
			case ORTHOGRAPHIC:
        frustum = new OrthoFrustum();
        break;
		}
	}

	//----------------------------------------------------------------------------
  //-- Camera Methods
  //--
  public final Point3F getCamPosition()
  {
    return view.getPosition();
  }

  public final Vec3F getViewDirection()
  {
    return view.getViewDir();
  }

  public final Vec3F getUpVector()
  {
    return view.getUpDir();
  }

  public boolean setCamPosition(Point3F pos)
  {
    return setPosition(pos);
  }

  public boolean setCamPosition(float x, float y, float z)
  {
    return setPosition(x, y, z);
  }

  public boolean setView(Point3F pos, Vec3F viewDir, Vec3F upDir)
  {
    // setPosition runs first and its updatePreMv resyncs the whole view, then setViewOrientation
    // overrides the direction. A rejected position leaves the orientation unchanged.
    return setPosition(pos) && setViewOrientation(viewDir, upDir);
	}

  public boolean setView(CameraView otherView)
  {
    // Copies the other view's values, so the cameras share no CameraView.
    return setView(otherView.getPosition(), otherView.getViewDir(), otherView.getUpDir());
  }

  public boolean setView(Point3F pos, Point3F refPt, Vec3F upDir)
  {
    return setPosition(pos) && setViewOrientation(refPt, upDir);
  }

  public final Matrix44F projectionMatrix()
  {
    return frustum.projectionMatrix();
  }

  public final Frustum getFrustum()
  {
    return frustum.clone();
	}

  public boolean setFrustum(Frustum _frustum)
  {
    boolean result= false;

    if(null!=_frustum)
    {
      // A null clone is treated as failure, keeping the current frustum.
      Frustum tmp= _frustum.clone();
      if(null!=tmp)
      {
        frustum= tmp;
        result= true;
      }
    }
    return result;
  }
  
  public final Frustum.FrustumType getFrustumType()
  {
    return frustum.type();
  }

	//-- Perspective Frustum Parameters Setter
	// perspective projection frustum, suitable for typical 3-D environments.
	// N.B. Angle MUST be in degree
	public boolean setFrustum(float fovDeg, float aspect, float near, float far)
	{
		// perspective frustum
    boolean set;

    // A perspective frustum is edited in place. Any other type is replaced only when a fresh
    // perspective frustum accepts the parameters, so a failed call keeps the old frustum.
    if(frustum.type()==Frustum.FrustumType.PERSPECTIVE)
      set= ((PerspectiveFrustum)frustum).set(fovDeg, aspect, near, far);
    else {
      PerspectiveFrustum tmp= new PerspectiveFrustum();
      if(!tmp.set(fovDeg, aspect, near, far))
        set= false;
			else 	{
        frustum= tmp;
        set= true;
			}
		}
    return set;
	}

	//-- Frustum Bounds Setter
	// sets the clipping bounds of the current frustum
	public boolean setFrustum(float left, float right, float bottom, float top,
                            float near, float far)
	{
    // Applies the bounds to whichever frustum type is current, without switching type.
    return frustum.set(left, right, bottom, top, near, far);
	}

}
