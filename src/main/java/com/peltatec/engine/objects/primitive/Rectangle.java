/*
 * Draws rectangles by reusing one shared unit-square model, 1 by 1 and centered at the origin in
 * the z = 0 plane, and scaling it by each rectangle's width and height just before drawing.
 * UnitSquareModel fills the Polygon buffers with fixed corners, per-face indices and texture
 * coordinates once, when its single instance is first requested; each Rectangle stores only its
 * two sizes.
 */
package com.peltatec.engine.objects.primitive;

import com.peltatec.engine.objects.generic.Polygon;
import com.peltatec.math.geom.Point3F;
import com.peltatec.util.ModelViewState;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Rectangle extends Polygon {

    /**
     * Both stay 0 with the no-argument constructor, so preDrawTransform passes scale factors of 0
     * until a size is set.
     */
    private float fHeight = 0.0f, fWidth = 0.0f;

    public Rectangle() {
        super(UnitSquareModel.getInstance());
    }

    public Rectangle(float width, float height) {
        super(UnitSquareModel.getInstance());
        this.fWidth = width;
        this.fHeight = height;
    }

    protected Rectangle(UnitSquareModel model) { super(model); }

    /**
     * The copy shares the unit model and keeps only width and height; its face colors, textures
     * and visibility restart from Polygon's defaults.
     */
    @Override
    protected Rectangle clone() { return new Rectangle(fWidth, fHeight); }

    public float getWidth() { return fWidth; }

    public float getHeight() { return fHeight; }

    public boolean setWidth(float width) {
        if(width <= 0.0f) return false;
        fWidth = width;
        return true;
    }

    public boolean setHeight(float height) {
        if(height <= 0.0f) return false;
        fHeight = height;
        return true;
    }

    /**
     * Unlike setWidth and setHeight, which refuse zero, this accepts zero; only a negative value
     * is refused, and then neither size changes.
     */
    public boolean setWidthHeight(float width, float height) {
        if(width < 0.0f || height < 0.0f) return false;
        fWidth = width;
        fHeight = height;

        return true;
    }

    /**
     * The model is centered on the origin, so the object's position is the rectangle's center.
     */
    public Point3F getCenter() { return this.getRelativePosition(); }

    public Point3F getAbsoluteCenter() { return this.getAbsolutePosition(); }

    /**
     * A width of 3 and height of 2 give scale factors 3, 2, 1, moving corners at plus or minus 0.5
     * to plus or minus 1.5 and 1. A null state skips scaling and still returns true.
     */
    @Override
    protected boolean preDrawTransform(ModelViewState preDrawMvState) {
        return (preDrawMvState != null)? preDrawMvState.scale(fWidth, fHeight, 1.0f) : true;
    }

    @Override
    public UnitSquareModel getModel() {
        return (UnitSquareModel) model;
    }

    public static class UnitSquareModel extends Poly2dModel {

        public static final int NUM_VERTS = 4;

        // note: vertices points in the Z plane =  0.0f
        private static final float[] VERTEX_COORDS = {
                // left bottom
                -0.5f, -0.5f, 0.0f,
                // right bottom
                0.5f, -0.5f,  0.0f,
                // right top
                0.5f,  0.5f,  0.0f,
                // left top
                -0.5f, 0.5f, 0.0f
        };

        protected static final float[] FRONT_FACE_TEXURE_COORDS = {
                0.f, 1.f,
                1.f, 1.f,
                1.f, 0.f,
                0.f, 0.f
        };

        /**
         * The front coordinates with u swapped left to right, so the image is mirrored relative to
         * the front face.
         */
        protected static final float[] BACK_FACE_TEXURE_COORDS = {
                1.f, 1.f,
                0.f, 1.f,
                0.f, 0.f,
                1.f, 0.f
        };



        /**
         * Ordinals 0 to 3 follow the corner order in VERTEX_COORDS, so s() gives each corner's
         * index into the vertex buffer.
         */
        public enum Vertex {
            LB, RB, RT, LT;
            public static final int COUNT = values().length;
            private short s() {return (short) this.ordinal();}
        }

        /**
         * Two triangles, 0-1-2 and 2-3-0, counterclockwise seen from +z; six indices equal
         * numTriangles 2 times 3.
         */
        protected static final short[] FRONT_FACE_INDICES =
                {
                        Vertex.LB.s(),
                        Vertex.RB.s(),
                        Vertex.RT.s(),

                        Vertex.RT.s(),
                        Vertex.LT.s(),
                        Vertex.LB.s()
                };

        /**
         * Four edges as index pairs, the last closing LT back to LB.
         */
        protected static final short[] EDGE_INDICES =
                {
                        Vertex.LB.s(),
                        Vertex.RB.s(),
                        Vertex.RB.s(),
                        Vertex.RT.s(),
                        Vertex.RT.s(),
                        Vertex.LT.s(),
                        Vertex.LT.s(),
                        Vertex.LB.s()
                };


        protected static final short[] POINT_INDICES =
                {
                        Vertex.LB.s(),
                        Vertex.RB.s(),
                        Vertex.RT.s(),
                        Vertex.LT.s()
                };

        /**
         * The same triangles with reversed winding, 1-0-3 and 3-2-1, so they face -z.
         */
        protected static final short[] BACK_FACE_INDICES =
                {
                        Vertex.RB.s(),
                        Vertex.LB.s(),
                        Vertex.LT.s(),

                        Vertex.LT.s(),
                        Vertex.RT.s(),
                        Vertex.RB.s()
                };

        /**
         * Runs once from the Poly2dModel constructor after allocateBuffers has sized each buffer
         * from NUM_VERTS to exactly these array lengths. Each buffer is cleared, filled and
         * rewound to position 0 so drawing reads from its first element.
         */
        @Override
        protected void createModel() {
            ((Buffer) vertexCoordBuffer).clear();
            vertexCoordBuffer.put(VERTEX_COORDS);
            ((Buffer) vertexCoordBuffer).position(0);

            FloatBuffer frontFaceTexBuffer = texureCoordBuffers[Face.FRONT.v()];
            ((Buffer) frontFaceTexBuffer).clear();
            frontFaceTexBuffer.put(FRONT_FACE_TEXURE_COORDS);
            ((Buffer) frontFaceTexBuffer).position(0);

            FloatBuffer backFaceTexBuffer = texureCoordBuffers[Face.BACK.v()];
            ((Buffer) backFaceTexBuffer).clear();
            backFaceTexBuffer.put(BACK_FACE_TEXURE_COORDS);
            ((Buffer) backFaceTexBuffer).position(0);

            ShortBuffer frontFaceIndexBuf = faceModeIndexBuffers[Face.FRONT.v()];
            ((Buffer) frontFaceIndexBuf).clear();
            frontFaceIndexBuf.put(FRONT_FACE_INDICES);
            ((Buffer) frontFaceIndexBuf).position(0);

            ShortBuffer backFaceIndexBuf = faceModeIndexBuffers[Face.BACK.v()];
            ((Buffer) backFaceIndexBuf).clear();
            backFaceIndexBuf.put(BACK_FACE_INDICES);
            ((Buffer) backFaceIndexBuf).position(0);

            ((Buffer) edgeModeIndexBuffer).clear();
            edgeModeIndexBuffer.put(EDGE_INDICES);
            ((Buffer) edgeModeIndexBuffer).position(0);

            ((Buffer) pointModeIndexBuffer).clear();
            pointModeIndexBuffer.put(POINT_INDICES);
            ((Buffer) pointModeIndexBuffer).position(0);
        }

        protected UnitSquareModel() { super(NUM_VERTS); }

        private static UnitSquareModel staticInstance;

        /**
         * Created on the first call and reused afterwards, so every rectangle shares the same
         * buffers.
         */
        public static UnitSquareModel getInstance() {
            if(staticInstance == null) {
                staticInstance = new UnitSquareModel();
            }

            return staticInstance;
        }

    }


}
