/*
 * Builds and edits 4x4 affine transforms in which rows 0–2 hold the x, y and z axes and row 3
 * holds the translation, reading and writing only the first three columns of each row. The static
 * get...Matrix builders return new matrices, and return null when an input is null. The translate,
 * scale and rotate methods copy that result back into the given or current matrix and report
 * success as a boolean. Each new transform is multiplied on the left of the existing matrix.
 * Inversion transposes the axis block and undoes the translation.
 */
package com.peltatec.math.geom;

import com.peltatec.math.Matrix44F;
import com.peltatec.math.Util;

public class ModelViewMatrix extends Matrix44F{
	
	public static final ModelViewMatrix IDENTITY = new ModelViewMatrix(Matrix44F.IDENTITY_MATRIX);
	
	public static final ModelViewMatrix getTranslationMatrix(Vec3F translation) {
		ModelViewMatrix transMat;
		if (translation == null) {
			transMat = null;
		} else  {
			transMat = new ModelViewMatrix();
			// Writes the offset into row 3, the same row that getTranslation reads back; the other
			// rows keep what the no-argument constructor left there.
			transMat.setRow(3, translation);
		}
		return transMat;
	}

	public static final ModelViewMatrix getTranslatedMatrix(ModelViewMatrix mat, Vec3F translation) {
		// The translation is the left factor: with row 3 as the offset, a row-vector point p maps
		// to (p*T)*mat, so the new offset applies before mat.
		return ((translation == null) || (mat == null) ? null : new ModelViewMatrix(getProduct(getTranslationMatrix(translation), mat)));
	}
	
	public static final boolean translate(ModelViewMatrix mat, Vec3F translation) {
		return copyMatrix44F(mat, getTranslatedMatrix(mat, translation));
	}

	public static final ModelViewMatrix getScaleMatrix(Vec3F scale) {
		ModelViewMatrix transMat;
		if (scale == null) {
			transMat = null;
		} else  {
			transMat = new ModelViewMatrix();
			transMat.put(0, 0, scale.vx());
			transMat.put(1, 1, scale.vy());
			transMat.put(2, 2, scale.vz());
		}
		return transMat;
	}

	public static final Matrix44F getScaledMatrix(ModelViewMatrix mat, Vec3F scale) {
		// Unlike its siblings, this returns a plain Matrix44F, which scale passes on to
		// copyMatrix44F and the instance scale passes on to set.
		return ((scale == null) || (mat == null) ? null : Matrix44F.getProduct(getScaleMatrix(scale), mat));
	}
	
	public static final boolean scale(ModelViewMatrix mat, Vec3F scale) {
		return copyMatrix44F(mat, getScaledMatrix(mat, scale));
	}

	public static final ModelViewMatrix getRotationMatrix(Vec3F axis, float angleDeg) {
		ModelViewMatrix rotMat;

		if (axis == null) {
			rotMat = null;
		} else  {
			rotMat = new ModelViewMatrix();
			float[] rotMatArr = rotMat.backingArray;

			Vec3F tempAxis = new Vec3F(axis);
			// Normalizes a copy, so the caller's axis is untouched; when normalize returns false,
			// the half-built matrix is dropped and null is returned.
			if (!tempAxis.normalize()) {
				rotMat = null;
			} else {
				float ux = tempAxis.vx();
				float uy = tempAxis.vy();
				float uz = tempAxis.vz();
				float angleRad = Util.toRadians(angleDeg);
	
				float cos = Util.cos(angleRad);
				float oneMinusCos = 1 - cos; 
				float sin = Util.sin(angleRad);
				// Rodrigues' formula about unit axis u, laid out row by row. Example: axis (0,0,1)
				// at 90 degrees gives cos 0, sin 1 and oneMinusCos 1, so row 0 becomes (0, 1, 0)
				// and row 1 becomes (-1, 0, 0), turning x into y up to float rounding.
				rotMatArr[index(0, 0)] = oneMinusCos*ux*ux + cos;
				rotMatArr[index(0, 1)] = oneMinusCos*ux*uy + uz * sin;
				rotMatArr[index(0, 2)] = oneMinusCos*ux*uz - uy * sin; 
				rotMatArr[index(1, 0)] = oneMinusCos*ux*uy - uz * sin; 
				rotMatArr[index(1, 1)] = oneMinusCos*uy*uy + cos;
				rotMatArr[index(1, 2)] = oneMinusCos*uy*uz + ux * sin;
				rotMatArr[index(2, 0)] = oneMinusCos*ux*uz + uy * sin;
				rotMatArr[index(2, 1)] = oneMinusCos*uy*uz - ux * sin;
				rotMatArr[index(2, 2)] = oneMinusCos*uz*uz + cos;
			}
		}
		return rotMat;
	}
	
	public static final ModelViewMatrix getRotatedMatrix(ModelViewMatrix mat, Vec3F axis, float angleDeg) {
		return ((mat == null) || (axis == null)? null : new ModelViewMatrix(getProduct(getRotationMatrix(axis, angleDeg), mat)));
	}

	public static final boolean rotate(ModelViewMatrix mat, Vec3F axis, float angleDeg) {
		return copyMatrix44F(mat, getRotatedMatrix(mat, axis, angleDeg));
	}

	public static final ModelViewMatrix getInverseOf(ModelViewMatrix mat) {
		ModelViewMatrix matrix;
		if (mat == null) {
			matrix = null;
		} else {
			// Transposing the axis block inverts it only when rows 0–2 are orthonormal, as setAxes
			// and rotate produce, so this is the true inverse only for rotation plus translation.
			ModelViewMatrix right = mat.clone();
			// Row 3 is cleared before transposing, so the old offset does not land in column 3.
			right.setTranslation(Vec3F.NULL_VECTOR());
			right.transpose();
			
			// Wraps the translation's inverse() as the left factor, so with row-vector points the
			// offset is removed before the transposed axes are applied.
			ModelViewMatrix left = new ModelViewMatrix(mat.getTranslation().inverse());
			matrix = new ModelViewMatrix(Matrix44F.getProduct(left, right));
		}
		return matrix;
	}

	public static final boolean invert(ModelViewMatrix mat) {
		return ((mat == null) ? false : mat.set(getInverseOf(mat)));
	}

	public static final ModelViewMatrix getTransposeOf(ModelViewMatrix mat) {
		Matrix44F ret = (Matrix44F.getTransposeOf(mat));
		return (ret != null ? new ModelViewMatrix(ret) : null);
	}

	public static final ModelViewMatrix getProduct(ModelViewMatrix left, ModelViewMatrix right) {
		Matrix44F ret = (Matrix44F.getProduct(left, right));
		return (ret != null ? new ModelViewMatrix(ret) : null);
	}

	@Deprecated
	public static final ModelViewMatrix getSum(ModelViewMatrix left, ModelViewMatrix right) {
		Matrix44F ret = (Matrix44F.getSum(left, right));
		return (ret != null ? new ModelViewMatrix(ret) : null);
	}
	
	@Deprecated
	public static final ModelViewMatrix getDifference(ModelViewMatrix left, ModelViewMatrix right) {
		Matrix44F ret = (Matrix44F.getDifference(left, right));
		return (ret != null ? new ModelViewMatrix(ret) : null);
	}
	
	public ModelViewMatrix() {		
	}
	
	public ModelViewMatrix(ModelViewMatrix other) {
		super(other);
	}

	private ModelViewMatrix(Matrix44F other) {
		super(other);
	}
	
	public ModelViewMatrix(Vec3F uz, Vec3F uy, Point3F pos) {
		if (!set(uz, uy, pos)) {
			makeIdentity();
		}
	}

	/**
	 * If set fails, makeIdentity() runs, which also discards axes already written before a null
	 * translation is found.
	 */
	public ModelViewMatrix(Vec3F uz, Vec3F uy, Vec3F translation) {
		if (!set(uz, uy, translation)) {
			makeIdentity();
		}
	}

	public ModelViewMatrix(Point3F pos) {
		// pos must be non-null: setPosition calls pos.toVector() without a check.
		setPosition(pos);
	}

	public ModelViewMatrix(Vec3F translation) {
		setTranslation(translation);
	}

	public final ModelViewMatrix clone() {
		return new ModelViewMatrix(this);
	}
	
	public final boolean translate(Vec3F translation) {
		return set(getTranslatedMatrix(this, translation));
	}
	
	public final boolean scale(Vec3F scale) {
		return set(getScaledMatrix(this, scale));
	}
	
	public final boolean rotate(Vec3F axis, float angleDeg) {
		return set(getRotatedMatrix(this,  axis, angleDeg));
	}
	
	private final Vec3F getRow(int i) {
		// Reads only columns 0–2 of row i; indices outside 0..3 give null rather than an
		// exception.
		return (i < 0 || i >= 4 ? null : new Vec3F(backingArray[index(i, 0)], backingArray[index(i, 1)], backingArray[index(i, 2)]));
	}

	protected final boolean setRow(int r, Vec3F rowVector) {
		boolean ok = true;
		
		if ((rowVector == null) || (r < 0) || (r > 3)) {
			ok = false;
		} else {
			backingArray[index(r, 0)] = rowVector.vx();
			backingArray[index(r, 1)] = rowVector.vy();
			backingArray[index(r, 2)] = rowVector.vz();
		}
		return ok;
	}

	protected final boolean setRow(int r, float x, float y, float z) {
		boolean ok = true;
		
		if (r < 0 || r > 3) {
			ok = false;
		} else {
			backingArray[index(r, 0)] = x;
			backingArray[index(r, 1)] = y;
			backingArray[index(r, 2)] = z;
		}
		return ok;
	}
	
	/**
	 * Each axis is normalized before it is stored, so rows 0–2 hold unit vectors whatever length
	 * the caller passed.
	 */
	protected final boolean setUx(Vec3F ux) { return (ux != null ? setRow(0, ux.unitVector()) : false); } 
	protected final boolean setUy(Vec3F uy) { return (uy == null ? false : setRow(1, uy.unitVector())); } 
	protected final boolean setUz(Vec3F uz) { return (uz == null ? false : setRow(2, uz.unitVector())); } 

	public final boolean setPosition(Point3F pos) { return setRow(3, pos.toVector()); }
	public final boolean setPosition(float x, float y, float z) { return setRow(3, x, y, z); } 
	public final boolean setTranslation(Vec3F translation) {return setRow(3, translation);}
	
	/** uy should be non null and perpendicular to uz. uz and uy should be non zero vectors. If so then the axes are set, else they are unchanged and false is returned
	 * @param uz - z axis direction 
	 * @param uy - y axis direction 
	 * @return true if axes set. 
	 */
	public final boolean setAxes(Vec3F uz, Vec3F uy) {
		boolean ok = false;
		if ((uy != null) && (uz != null)) {
			Vec3F unitUz = uz.unitVector();
			Vec3F unitUy = uy.unitVector();
			if ((unitUz != null) && (unitUy != null)) {
				// The test is exact equality, so axes that are perpendicular only up to float
				// rounding are rejected and nothing is written.
				if (unitUy.dot(unitUz) == 0) {
					// x is derived as uy × uz to keep the frame right-handed. Example: uz (0,0,2)
					// and uy (0,3,0) normalize to (0,0,1) and (0,1,0), whose cross product is
					// (1,0,0).
					Vec3F ux = Vec3F.cross(unitUy,  unitUz);
					ux.normalize();
					// The raw uy and uz are passed; setUy and setUz normalize them again as they
					// store.
					ok = _setAxes(ux, uy, uz);
				}
			}
		}
		return ok;
	}

	protected final boolean _setAxes(Vec3F ux, Vec3F uy, Vec3F uz) {
		return setUx(ux) && setUy(uy) && setUz(uz);
	}
	
	public final boolean set(Vec3F uz, Vec3F uy, Point3F pos) {
		// pos is checked first, so a missing position is rejected before setAxes writes anything.
		return (pos != null) && setAxes(uz, uy) && setPosition(pos);
	}

	public final boolean set(Vec3F uz, Vec3F uy, Vec3F translation) {
		return setAxes(uz, uy) && setTranslation(translation);
	}
	
	public final Vec3F getUx() { return getRow(0);}
	public final Vec3F getUy() { return getRow(1);}
	public final Vec3F getUz() { return getRow(2);}
	public final Vec3F getTranslation() { return getRow(3); }
	public final Point3F getPosition() {return new Point3F(getRow(3)); }
	
	public final ModelViewMatrix inverse() { return ModelViewMatrix.getInverseOf(this); }
};
