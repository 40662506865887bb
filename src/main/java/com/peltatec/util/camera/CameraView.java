package com.peltatec.util.camera;

import com.peltatec.math.geom.Point3F;
import com.peltatec.math.geom.Vec3F;

/**
 * Where a camera stands and where it looks: its position, a unit view direction and a unit up
 * direction at right angles to it. It starts at the origin looking down -Z with +Y up.
 */
public class CameraView {

	private final Point3F position = Point3F.ORIGIN();
	private final Vec3F viewDir = Vec3F.NEG_Z_AXIS();
	private final Vec3F upDir = Vec3F.Y_AXIS();

	public CameraView() {
	}

	/**
	 * Up is made orthogonal to the view direction. Null, zero-length or parallel directions are
	 * refused and leave the orientation as it was.
	 */
	public boolean setOrientation(Vec3F _viewDir, Vec3F _up) {
		if (_viewDir == null || _up == null) {
			return false;
		}
		Vec3F dir = _viewDir.unitVector();
		if (dir == null || _up.isNull() || dir.isInLineWith(_up)) {
			return false;
		}
		Vec3F up = _up.minus(dir.scaledBy(_up.dot(dir)));
		if (!up.normalize()) {
			return false;
		}
		viewDir.set(dir);
		upDir.set(up);
		return true;
	}

	/**
	 * Looks from the current position towards refPt.
	 */
	public boolean setOrientation(Point3F refPt, Vec3F _up) {
		return refPt != null && setOrientation(refPt.minus(position), _up);
	}

	public boolean setPosition(Point3F pos) {
		return pos != null && position.set(pos);
	}

	public boolean set(Point3F pos, Vec3F _viewDir, Vec3F _up) {
		return setPosition(pos) && setOrientation(_viewDir, _up);
	}

	public Point3F getPosition() {
		return position.clone();
	}

	public Vec3F getViewDir() {
		return viewDir.clone();
	}

	public Vec3F getUpDir() {
		return upDir.clone();
	}
}
