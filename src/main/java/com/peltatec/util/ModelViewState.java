/*
 * Keeps a model-view transform as a ModelViewMatrix plus a separate Vec3F scale. Translate,
 * rotate, axes and position calls go to the matrix, and scale calls go only to the vector. Every
 * constructor builds its own matrix and vector objects from the given ones, so clone yields a
 * state whose fields are distinct objects. Boolean results are those reported by the matrix and
 * vector methods.
 */
package com.peltatec.util;

import com.peltatec.engine.definitions.ITransformable;
import com.peltatec.math.IClonable;
import com.peltatec.math.geom.ModelViewMatrix;
import com.peltatec.math.geom.Point3F;
import com.peltatec.math.geom.Vec3F;

public class ModelViewState extends IClonable implements ITransformable
{
    private final ModelViewMatrix matrix;
    private final Vec3F scale;

    /**
     * Returns the held matrix and vector themselves, so changes made through them alter this
     * state.
     */
    public final ModelViewMatrix getMatrix()    { return matrix; }
    public final ModelViewMatrix getMatrixInverse()    { return matrix.inverse(); }
    public final Vec3F getScale()               { return scale; }

    /**
     * Builds a new matrix object from IDENTITY rather than holding the IDENTITY reference itself.
     */
    public ModelViewState() { matrix = new ModelViewMatrix( ModelViewMatrix.IDENTITY ); scale = Vec3F.UNIT_SCALE(); }

    public ModelViewState(final ModelViewMatrix _mat, final Vec3F _scale)  { matrix = new ModelViewMatrix( _mat ); scale = new Vec3F( _scale );}
    public ModelViewState(final ModelViewState other) { this( other.matrix, other.scale ); }

    public final boolean setMatrix(final ModelViewMatrix other) { return matrix.set( other ); }
    public final boolean setScale(final Vec3F other) { return scale.set( other ); }
    /**
     * && short-circuits, so if the matrix copy reports false, the scale is left unchanged. A null
     * other throws NullPointerException when its fields are read.
     */
    public boolean set(final ModelViewState other) { return matrix.set( other.matrix ) && scale.set( other.scale ); }

    @Override
    public boolean translate( final Vec3F by ) { return matrix.translate( by ); }

    @Override
    public boolean rotate( final Vec3F axis, final float angleInDegrees ) { return matrix.rotate( axis, angleInDegrees ); }

    /**
     * Only the scale vector changes; the matrix, and so getPosition, is unaffected.
     */
    @Override
    public boolean scale( final Vec3F v) { return scale.scale( v ); }

    public boolean scale( final float _sx, final float _sy, final float _sz ) { return scale.scale( _sx, _sy, _sz ); }


    /**
     * The matrix is reset first and always. The result reflects only the scale reset.
     */
    @Override
    public boolean reset() { matrix.makeIdentity(); return scale.set( Vec3F.UNIT_SCALE() ); }

    /**
     * Always returns true, since makeIdentity gives no result to pass on.
     */
    public boolean resetMatrix() { matrix.makeIdentity(); return true; }

    public boolean resetScale() { return scale.set( Vec3F.UNIT_SCALE() ); }

    @Override
    public boolean setAxes( final Vec3F zAxis, final Vec3F yAxis) { return matrix.setAxes( zAxis, yAxis ); }

    public boolean set( final Vec3F zAxis, final Vec3F yAxis, final Point3F pos) { return matrix.set( zAxis, yAxis, pos ); }

    @Override
    public Point3F getPosition() { return matrix.getPosition(); }

    @Override
    public boolean setPosition( final Point3F p ) { return matrix.setPosition( p ); }

    @Override
    public ModelViewState clone(){ return new ModelViewState(this); }

    @Override
    public String toString() {
        return "ModelViewState \n\tmatrix=\n"+ matrix +
               ", \n\tscale=\n"+ scale;
    }
}
