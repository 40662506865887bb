package com.peltatec.engine.objects.generic;

import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.definitions.IDrawingTool;
import com.peltatec.engine.textures.LoadedTexture;
import com.peltatec.engine.textures.TextureManager;
import com.peltatec.util.Color;
import com.peltatec.util.android.MemAlloc;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Note : A polygon must be a 2D object lying in the Z plane.
 * The no. of vertices given as an int is stored in constant field  numVertices. This field is final because the Polygon API model does not allow changing the
 * no. of vertices after instantiating the polygon. If you want to create a polygon with a different no. of vertices, instantiate a new polygon.
 * Once instantiated the no. of vertices is fixed and cannot be changed (there is no exposed function to change the numVertices field).
 * Also, a minimum no. of vertices are required for constructing a polygon, and this check is done while instantiating the polygon
 * Again, numVertices is a final variable and cannot be reset after instantiating. This is because it  is set in the constructor itself
 * based on the number of vertices that have been set using constructor parameters. Again the no. of vertices cannot be reset once instantiated.
 */
public abstract class Polygon extends Drawable {


    /**
     * Each per-face array is indexed by Face.v() and sized by Face.COUNT, so adding a face
     * constant enlarges all three.
     */
    private final boolean[] isFaceDrawn = new boolean[Face.COUNT]; // shows whether "this" face is to be drawn or not
    private final Color[] faceColors = new Color[Face.COUNT];
    protected final LoadedTexture[] faceTextures = new LoadedTexture[Face.COUNT];

    /**
     * A polygon needs at least one triangle, and numTriangles is numVertices - 2, so fewer than 3
     * vertices is refused when the model is built.
     */
    public static int MIN_VERTICES = 3;


    public enum Face {
        FRONT {
            @Override
            public boolean isDefaultVisible() {
                return true;
            }

            @Override
            public Color defaultColor() {
                return Color.ORANGE;
            }
        },
        BACK {
            @Override
            public boolean isDefaultVisible() {
                return true;
            }

            @Override
            public Color defaultColor() {
                return Color.CYAN;
            }
        };

        public static final int COUNT = values().length;

        /**
         * The ordinal is the array slot, so reordering the constants moves every face's flag,
         * color, texture and buffers.
         */
        public int v() {
            return ordinal();
        }

        public abstract boolean isDefaultVisible();

        public abstract Color defaultColor();
    }


    public static abstract class Poly2dModel extends Drawable.Model {
        protected FloatBuffer vertexCoordBuffer = null;
        protected final FloatBuffer[] texureCoordBuffers = new FloatBuffer[Face.COUNT];
        protected final ShortBuffer[] faceModeIndexBuffers = new ShortBuffer[Face.COUNT];
        protected ShortBuffer edgeModeIndexBuffer;
        protected ShortBuffer pointModeIndexBuffer;

        protected int numVertexCoords, numTextureCoords, numTriangleIndices, numEdgeIndices, numPointIndices;
        protected int numTriangles, numEdges;

        protected final int numVertices;

        protected Poly2dModel(int nVertices) {
            if (nVertices < MIN_VERTICES) {
                // The model cannot exist with too few vertices. The error is thrown before any
                // buffer is sized.
                throw new ExceptionInInitializerError("Poly2dModel constructor: too few vertices = " + nVertices + "\n Minimum needed = " + MIN_VERTICES);
            }
            numVertices = nVertices;

            if(!init()) {
                throw new ExceptionInInitializerError("Poly2dModel constructor: Failed in initialization ");
            }
        }

        /**
         * Runs only once per model, guarded by isInitialized. The order matters: the counts size
         * the buffers, and createModel fills them.
         */
        protected boolean init() {
            if (!isInitialized) {
                calcNumbers();
                allocateBuffers();
                createModel();
                isInitialized = true;
            }

            return true;
        }

        /**
         * For a square (4 vertices): 12 vertex coords, 8 texture coords, 2 triangles, 6 triangle
         * indices, 4 edges, 8 edge indices and 4 point indices.
         */
        protected void calcNumbers() {
            numVertexCoords = numVertices * 3;
            numTextureCoords = numVertices * 2;
            numTriangles = numVertices - 2;
            numEdges = numVertices;

            numTriangleIndices = numTriangles * 3;
            numEdgeIndices = numEdges * 2;
            numPointIndices = numVertices;
        }


        /**
         * Each face gets its own texture and index buffer, so front and back can differ in winding
         * and texture mapping.
         */
        protected void allocateBuffers() {
            vertexCoordBuffer  =  MemAlloc.getNewDirectFloatBuffer(numVertexCoords);
            for(int i = 0; i < Face.COUNT; i++) {
                texureCoordBuffers[i] = MemAlloc.getNewDirectFloatBuffer(numTextureCoords);
                faceModeIndexBuffers[i] = MemAlloc.getNewDirectShortBuffer(numTriangleIndices);
            }

            edgeModeIndexBuffer = MemAlloc.getNewDirectShortBuffer(numEdgeIndices);
            pointModeIndexBuffer = MemAlloc.getNewDirectShortBuffer(numPointIndices);
        }


        /**
         * Must fill the buffers exactly to the counts from calcNumbers, and rewind them for
         * drawing.
         */
        protected abstract void createModel();

    }



    protected Polygon(Poly2dModel model) {
        super(model);
        // This is the private Polygon.init(), not the model's. It gives every new polygon its face
        // defaults.
        init();
    }

    public final boolean isFaceDrawn(Face f) {
        return isFaceDrawn[f.v()];
    }

    public final boolean isFrontFaceDrawn() {
        return isFaceDrawn[Face.FRONT.v()];
    }

    public final boolean isBackFaceDrawn() {
        return isFaceDrawn[Face.BACK.v()];
    }

    public final void makeFrontFaceDrawn(boolean frontFaceDraw) {
        isFaceDrawn[Face.FRONT.v()] = frontFaceDraw;
    }

    public final void makeBackFaceDrawn(boolean backFaceDraw)  {
        isFaceDrawn[Face.BACK.v()] = backFaceDraw;
    }

    public final Color getFaceColor(Face f) {
        return (f != null ? faceColors[f.v()] : null);
    }

    public final boolean setFaceColor(Face f, Color c) {
        if (f != null && c != null) {
            // The values are copied into the face's own Color, so the caller's object is never
            // shared or changed.
            faceColors[f.v()].set(c);
            return true;
        }
        return false;
    }

    public final boolean setAllFaceColor(Color c) {
        if (c != null) {
            for (int i = 0; i < Face.COUNT; i++) {
                // This writes into the existing Color objects rather than replacing them.
                faceColors[i].set(c);
            }
            return true;
        }

        return false;
    }

    public final boolean setFaceColor(Face f, float r, float g, float b) {
        if (f == null) return false;
        // Alpha is forced to 1, so the face becomes opaque.
        faceColors[f.v()].setClamped(r, g, b, 1.f);
        return true;
    }

    public final boolean setAllFaceColor(float r, float g, float b) {
        for (int i = 0; i < Face.COUNT; i++) {
            faceColors[i].setClamped(r, g, b, 1.f);
        }

        return true;
    }

    public final boolean setFaceColor(Face f, float r, float g, float b, float a) {
        if (f == null) return false;
        faceColors[f.v()].setClamped(r, g, b, a);
        return true;
    }

    public final boolean setAllFaceColor(float r, float g, float b, float a) {
        for (int i = 0; i < Face.COUNT; i++) {
            faceColors[i].setClamped(r, g, b, a);
        }

        return true;
    }

    private void init() {
        // set face display flags
        isFaceDrawn[Face.FRONT.v()] = true;
        isFaceDrawn[Face.BACK.v()] = true;

        // per-face defaults: visibility, drawing color, no texture
        for(int i = 0; i < Face.COUNT; i++) {
            // The loop sets the final flags from each face's isDefaultVisible().
            Face f = Face.values()[i];
            isFaceDrawn[i] = f.isDefaultVisible();
            // Each polygon gets its own Color built from the face default, so setClamped on it
            // leaves defaultColor() unchanged.
            faceColors[i] = new Color(f.defaultColor());
            faceTextures[i] = null;
        }
    }


    public boolean setFaceTexture(Face face, TextureManager tm, int textureID) {
        if (face != null) {
            // tm must be non-null. An ID with no loaded texture keeps the current texture and
            // returns false.
            LoadedTexture t = tm.getLoadedTexture(textureID);
            if(t != null) {
                faceTextures[face.v()] = t;
                return true;
            }
        }

        return false;
    }


    public boolean setAllFaceTexture(TextureManager tm, int textureID) {
        LoadedTexture t = tm.getLoadedTexture(textureID);
        if(t != null) {
            for(int i = 0; i < Face.COUNT; i++) {
                faceTextures[i] = t;
            }

            return true;
        }

        return false;
    }



    @Override
    protected boolean drawSurfaceMode(DrawingTool dt) {
        // The constructor only accepts a Poly2dModel, so this cast holds.
        final Poly2dModel mymodel = (Poly2dModel) model;

        for (int i = 0; i < Face.COUNT; i++) {
            // The first face that fails ends the call, so later faces are not drawn this frame.
            if (isFaceDrawn[i]) {
                try {
                    if(!dt.drawTriangles(mymodel.vertexCoordBuffer, mymodel.faceModeIndexBuffers[i], faceColors[i],  faceTextures[i], mymodel.texureCoordBuffers[i], blendColor)) {
                        return false;
                    }
                } catch (IDrawingTool.DrawingException e) {
                    System.out.println("EXCEPTION IN drawSurface..");
                    return false;
                }

            }
        }

        return true;
    }

    @Override
    protected boolean drawLineMode(DrawingTool dt) {
        final Poly2dModel mymodel = (Poly2dModel) model;

        boolean retval = false;
        try {
            // The line count is numEdges, one line per pair of indices in edgeModeIndexBuffer.
            retval = dt.drawLines(mymodel.vertexCoordBuffer, mymodel.edgeModeIndexBuffer, mymodel.numEdges, edgeModeColor, blendColor);
        } catch (IDrawingTool.DrawingException e) {
            System.out.println("EXCEPTION IN drawEdgeMode..");
        }

        return retval;
    }


    @Override
    protected boolean drawPointMode(DrawingTool drawParams) {
        final Poly2dModel mymodel = (Poly2dModel) model;

        boolean retval = false;
        try {
            retval = drawParams.drawPoints(mymodel.vertexCoordBuffer, mymodel.pointModeIndexBuffer, mymodel.numVertices, edgeModeColor, blendColor);
        } catch (IDrawingTool.DrawingException e) {
            System.out.println("EXCEPTION IN drawEdgeMode..");
        }

        return retval;
    }


    public abstract Poly2dModel getModel();

}
