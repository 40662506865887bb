/*
 * Builds a flat grid of m rows by n columns as a two-sided mesh and draws each side with its own
 * color and texture. The nested model generates a unit square of vertices centred on the origin in
 * the XY plane, one set of texture coordinates and triangles, then derives a per-face copy: the
 * back face reverses each triangle's winding and mirrors u. The mesh keeps width and height in its
 * scale and applies them only at draw time, so the model always stays a unit square. Drawing walks
 * the faces in ordinal order and hands each visible face's index buffer, texture coordinates,
 * color and texture to the drawing tool.
 */
package com.peltatec.ext.util;

import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.definitions.IDrawingTool;
import com.peltatec.engine.objects.generic.Mesh3d;
import com.peltatec.engine.textures.LoadedTexture;
import com.peltatec.engine.textures.TextureManager;
import com.peltatec.util.Color;
import com.peltatec.util.ModelViewState;
import com.peltatec.util.android.MemAlloc;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class RectGridMesh extends Mesh3d {
	
	public final static int MIN_COLS = 1;
	public final static int MIN_ROWS = 1;
		
	public enum Face {
		FRONT {
			@Override
			public boolean isDefaultVisible() 		{ return true; }
			@Override
			public Color defaultColor() 			{ return Color.GREY; }	
		},
		BACK {
			@Override
			public boolean isDefaultVisible() 		{ return true; }
			@Override
			public Color defaultColor() 			{ return Color.CYAN; }	
		};
		/**
		 * COUNT sizes every per-face array and i() (the ordinal) indexes them, so FRONT is slot 0
		 * and BACK slot 1.
		 */
		public static final int COUNT = values().length;
		protected int i() 					{ return ordinal(); }
		public abstract Color defaultColor();
		public abstract boolean isDefaultVisible();
	}
	/**
	 * Per-face draw flags, colors and textures, all indexed by Face.i() and filled by init().
	 */
	private final boolean[] isFaceDrawn = new boolean[Face.COUNT];
	private final Color[] faceColors = new Color[Face.COUNT];
	protected final LoadedTexture[] faceTextures = new LoadedTexture[Face.COUNT];
	

	/**
	 * Holds the generated unit grid plus one texture-coordinate buffer and one triangle-index
	 * buffer per face; rows and cols keep m and n.
	 */
	public static class UnitRectMeshModel extends Mesh3d.Mesh3dModel {
		protected final int rows, cols;
		protected int numTextureCoords;
		protected FloatBuffer[] texCoordBuffers;
		protected int numTriangleIndices;
		protected ShortBuffer[] surfaceIndexBuffers;
		
		/**
		 * Vertex positions and triangle indices go to the base model; texture coordinates are
		 * filled here afterwards, which needs texCoordBuffers from allocateBuffers to exist
		 * already.
		 */
		public UnitRectMeshModel(int m, int n) {
			super( Mesh3d.VertexMode.XY, genVerticesXY(m,n), Mesh3d.Primitive.TRIANGLES,
					genTriangleIndices(m, n) );
			// Rewinds the vertex buffer so later reads start at the first coordinate.
			vertexCoordBuffer.position(0);
			rows = m;
			cols = n;
			fillTexCoords(genTexCoords(m,n));	
		}
		
		@Override
		protected void calcOtherNumbers() {
			super.calcOtherNumbers();
			// Two texture floats per vertex and three indices per triangle; for m=1, n=2 that is 6
			// vertices giving 12 floats and 4 triangles giving 12 indices.
			numTextureCoords = numVertices * 2;
			numTriangleIndices = numTriangles * 3;
		}
		@Override
		protected void allocateBuffers() {
			super.allocateBuffers();
			// One buffer pair per face, sized from the counts set in calcOtherNumbers, so those
			// counts must be ready first.
			texCoordBuffers = new FloatBuffer[Face.COUNT];
			surfaceIndexBuffers = new ShortBuffer[Face.COUNT];
			for (int i = 0; i < Face.COUNT; i++) {
				texCoordBuffers[i] = MemAlloc.getNewDirectFloatBuffer(numTextureCoords);
				surfaceIndexBuffers[i] = MemAlloc.getNewDirectShortBuffer(numTriangleIndices);
			}
		}
		
		/**
		 * Copies the generated indices unchanged into the FRONT buffer and a copy with each
		 * triangle's second and third index swapped into the BACK buffer; returns false for null
		 * input, a primitive other than TRIANGLES, or an array too short for numTriangles.
		 */
		private boolean fillTriangleIndices(final short[] triangleIndices, 
				final int triangleIndicesOffset, Primitive primitive) {
			if (triangleIndices == null || numTriangleIndices < 0 || numTriangles < 0 ||
				primitive == null || primitive != Primitive.TRIANGLES)
				return false;
			short[] finalTriangleIndices = null;
			int finalTriangleIndexOffset = 0;
			if (primitive.shape() == PrimitiveShape.TRIANGLE) {
				if (triangleIndices.length - triangleIndicesOffset < primitive.numIndices(numTriangles))
					return false;
				if (primitive == Primitive.TRIANGLES) {
					finalTriangleIndices = triangleIndices;
					finalTriangleIndexOffset = triangleIndicesOffset;
				}					
			} 

			int index = triangleIndicesOffset;
			int posijk = triangleIndicesOffset;
			
			int front = Face.FRONT.i();
			surfaceIndexBuffers[front].clear();
			surfaceIndexBuffers[front].put( finalTriangleIndices, finalTriangleIndexOffset, numTriangleIndices );
			// Rewinding after put makes the buffer readable from its first index when drawn; the
			// BACK buffer is rewound the same way.
			surfaceIndexBuffers[front].position(0);
				
			// back face: same triangles with reversed winding order
			finalTriangleIndices = new short[numTriangleIndices];
				
			// Swapping j and k reverses winding, so triangle (0,1,4) becomes (0,4,1); with a tool
			// that culls and treats counter-clockwise as front, as drawTriangles does, the BACK
			// buffer is the one seen from the opposite side.
			for (int n = 0; n < numTriangles; n++) {
				finalTriangleIndices[index++] = triangleIndices[posijk];		// i-th vertex
				finalTriangleIndices[index++] = triangleIndices[posijk + 2];	// k-th vertex
				finalTriangleIndices[index++] = triangleIndices[posijk + 1];	// j-th vertex
				posijk += 3;
			}
			
			int back = Face.BACK.i();
			surfaceIndexBuffers[back].clear();
			surfaceIndexBuffers[back].put( finalTriangleIndices, finalTriangleIndexOffset, numTriangleIndices );
			surfaceIndexBuffers[back].position(0);

			return true;
		}
		/**
		 * FRONT gets the coordinates as given; BACK replaces u with 1-u and keeps v, so (0.25, 1)
		 * becomes (0.75, 1) and a texture reads the right way round from behind. Returns false
		 * when the array is null or shorter than numTextureCoords.
		 */
		private boolean fillTexCoords(final float[] texCoords) {
			if (texCoords == null || numTextureCoords < 0 || texCoords.length < numTextureCoords)
				return false;
		
			int index = 0;
			int pos = 0;
			
			int front = Face.FRONT.i();
			texCoordBuffers[front].clear();
			texCoordBuffers[front].put(texCoords, 0, numTextureCoords);
			texCoordBuffers[front].position(0);
			
			// back face: horizontally mirrored texture coordinates
			float[] backTexCoords = new float[numTextureCoords];
			for (int nc = 0; nc < numVertices; nc++) {
				backTexCoords[index++] = 1.f-texCoords[pos++];			
				backTexCoords[index++] = texCoords[pos++];		
			}
			int back = Face.BACK.i();
			texCoordBuffers[back].clear();
			texCoordBuffers[back].put(backTexCoords, 0, numTextureCoords);
			texCoordBuffers[back].position(0);

			return true; 
		}
		@Override
		protected boolean createModel(VertexMode vertexMode, float[] vertexCoords, 
				Primitive primitive, short[] triangleIndices) {
			// The per-face index buffers are filled only when the base model has accepted the
			// data.
			return super.createModel(vertexMode, vertexCoords, primitive, triangleIndices) &&
					fillTriangleIndices(triangleIndices, 0, primitive);
		}
		
		/**
		 * Returns (m+1)*(n+1) XY pairs row by row from y=-0.5 upward, x running -0.5 to 0.5; for
		 * m=1, n=2 the x step is 0.5 and the order is
		 * (-0.5,-0.5),(0,-0.5),(0.5,-0.5),(-0.5,0.5),(0,0.5),(0.5,0.5). Returns null when m or n
		 * is below 1.
		 */
		private static final float[] genVerticesXY(int m, int n)
		{
			if (m < MIN_ROWS || n < MIN_COLS)
				return null;
			
			final int xValCount = n+1, yValCount = m+1;
			final int xSteps = xValCount - 1, ySteps = yValCount - 1; 
			
			final int numVertices = xValCount * yValCount;
			float[] vertices = new float[2 * numVertices];
			
			int index = 0;
			
			final float smallXStep = (1.0f) / (float)xSteps, 	// startx = -0.5f, endx = 0.5f
			smallYStep= (1.0f) / (float)ySteps; 	// starty = -0.5f, endy = 0.5f
			float y = -0.5f;
			
			for (int i = 0; i < yValCount; i++, y += smallYStep)
			{
				float x = -0.5f;
				for (int j = 0; j < xValCount; j++, x += smallXStep)
				{
					vertices[index++] = x;
					vertices[index++] = y;
				}
			}
			
			return vertices;
		}	
		
		/**
		 * Same vertex order as genVerticesXY, with u running 0 to 1 across a row and v starting at
		 * 1 on the bottom row and falling to 0 on the top; for m=n=1 it gives
		 * (0,1),(1,1),(0,0),(1,0).
		 */
		private static float[] genTexCoords(int m, int n)
		{
			if (m < MIN_ROWS || n < MIN_COLS)
				return null;
			
			final int xValCount = n+1, yValCount = m+1;
			final int xSteps = xValCount - 1, ySteps = yValCount - 1; 
			
			final int numVertices = xValCount * yValCount;
			float[] vertices = new float[2 * numVertices];
			
			int index = 0;
			
			final float smallXStep = (1.0f) / (float)xSteps, 	// startx = 0.0f, endx = 1.0f
			smallYStep= (-1.0f) / (float)ySteps; 	// starty = +1.0f, endy = 0.0f
			float y = 1.0f;
			
			for (int i = 0; i < yValCount; i++, y += smallYStep)
			{
				float x = 0.0f;
				for (int j = 0; j < xValCount; j++, x += smallXStep)
				{
					vertices[index++] = x;
					vertices[index++] = y;
				}
			}

			return vertices;
		}	
		

		/**
		 * Splits each cell into triangles (Lb,Rb,Rt) and (Rt,Lt,Lb), both counter-clockwise with y
		 * up; for m=1, n=2 the first cell has Lb=0, Rb=1, Rt=4, Lt=3, giving 0,1,4 and 4,3,0.
		 */
		private static short[] genTriangleIndices(int m, int n)
		{
			if (m < MIN_ROWS || n < MIN_COLS)
				return null;
			
			final int xValCount = n+1, yValCount = m+1;
			
			final int numVertices = xValCount * yValCount;
			final int numCells = m * n;
			final int numTriangles = numCells * 2;
			final int numIndices = numTriangles * 3;
			short[] indices = new short[numIndices];
			
			int index = 0;
			
			for (short i = 0; i < m; i++) {
				for (short j = 0; j < n; j++) {
					// A vertex number is row*(n+1)+column, matching genVerticesXY's layout; the
					// numbering only holds while the vertex count fits in a short.
					final short vertIndexLb = (short)((n+1) * i + j);
					final short vertIndexRb = (short)((n+1) * i + j + 1);
					final short vertIndexRt = (short) ((i+1) * (n+1) + j + 1);
					final short vertIndexLt = (short) ((i+1) * (n+1) + j);
	
					indices[index++] = vertIndexLb;
					indices[index++] = vertIndexRb;
					indices[index++] = vertIndexRt;
					indices[index++] = vertIndexRt;
					indices[index++] = vertIndexLt;
					indices[index++] = vertIndexLb;
				}
			}

			return indices;
		}	

		
		// Direct buffers -----------------------------------------------------------
		/**
		 * <p> Gets the {@code FloatBuffer} of 2d/3d mesh vertex coordinates. </p>
		 * 
		 * @return		the mesh's vertex coordinates
		 *
		 */
		protected FloatBuffer vertexCoordBuffer()	{		return vertexCoordBuffer; 		}

		/**
		 * <p> Gets the {@code ShortBuffer} of edge mode indices. </p>
		 * 
		 * @return		the mesh's edge indices
		 * 
		 */
		protected ShortBuffer edgeModeIndexBuffer()	{		return edgeModeIndexBuffer; 		}

		protected int numEdges()	{		return numEdges; 	}
	}
	

	// Constructor - 1 ---------------------------------------------------
	public RectGridMesh(int m, int n) {
		super( new UnitRectMeshModel(m,n) );
		init();
	}
	
	// Constructor - 1-b ---------------------------------------------------
	public RectGridMesh(int m, int n, float width, float height) {
		super( new UnitRectMeshModel(m,n) );
		// Negative sizes are rejected by throwing; the z scale is 1 because the grid is flat.
		if (width < 0.f || height < 0.f)
			throw new ExceptionInInitializerError("RectGridMesh constructor: width < 0 || height < 0");
		scale.set(width, height, 1);
		if (!init())
			throw new ExceptionInInitializerError("RectGridMesh constructor: init() failed..");
	}

	// Constructor - 2 ---------------------------------------------------
	public RectGridMesh(UnitRectMeshModel mesh3dModel) {
		// Takes an already built model instead of generating one from m and n.
		super(mesh3dModel);
		init();
	}

	// Constructor - 2-b ---------------------------------------------------
	public RectGridMesh(UnitRectMeshModel mesh3dModel, float width, float height) {
		super(mesh3dModel);
		if (width < 0.f || height < 0.f)
			throw new ExceptionInInitializerError("RectGridMesh constructor: width < 0 || height < 0");
		scale.set(width, height, 1);
		init();
	}

	// Getters/setters ---------------------------------------------------
	public final boolean isFaceDrawn(Face f)	{ return isFaceDrawn[f.i()]; }
	public final boolean isFrontFaceDrawn()		{ return isFaceDrawn[Face.FRONT.i()]; }
	public final boolean isBackFaceDrawn()		{ return isFaceDrawn[Face.BACK.i()]; }
	
	public final void makeFrontFaceDrawn(boolean frontFaceDraw)	{ isFaceDrawn[Face.FRONT.i()] = frontFaceDraw; }
	public final void makeBackFaceDrawn(boolean backFaceDraw)	{ isFaceDrawn[Face.BACK.i()] = backFaceDraw; }

	public final Color getFaceColor(Face f) {
		return (f == null ? null : faceColors[f.i()]);
	}
	public final boolean setFaceColor(Face f, Color c) {
		if (f == null || c == null)	return false;
		// Copies the values into the face's own Color, so the caller's object is never shared or
		// changed.
		faceColors[f.i()].set(c);
		return true;
	}
	/**
	 * Copies c into each face's own Color; a null c changes nothing and returns false.
	 */
	public final boolean setAllFaceColor(Color c) {
		if (c != null) {
			for (int i = 0; i < Face.COUNT; i++)
				faceColors[i].set(c);
			return true;
		}
		return false;
	}

	/**
	 * Alpha is fixed at 1, so the face color is opaque; the components go through setClamped.
	 */
	public final boolean setFaceColor(Face f, float r, float g, float b) {
		if (f == null)	return false;
		faceColors[f.i()].setClamped(r, g, b, 1.0f);
		return true;
	}
	public final boolean setAllFaceColor(float r, float g, float b) {
		for (int i = 0; i < Face.COUNT; i++)
			faceColors[i].setClamped(r, g, b, 1.0f);
		return true;
	}
	public final boolean setFaceColor(Face f, float r, float g, float b, float a) {
		if (f == null)	return false;
		faceColors[f.i()].setClamped(r, g, b, a);
		return true;
	}
	public final boolean setAllFaceColor(float r, float g, float b, float a) {
		for (int i = 0; i < Face.COUNT; i++)
			faceColors[i].setClamped(r, g, b, a);
		return true;
	}
	
	/**
	 * Looks the texture up by ID in tm, which must not be null; an unknown ID leaves the face's
	 * texture as it was and returns false.
	 */
	public boolean setFaceTexture(Face face, TextureManager tm, int textureID) {
		if (face == null)	return false;
		LoadedTexture t = tm.getLoadedTexture(textureID);
		if (t != null) {
			faceTextures[face.i()] = t;
			return true;
		}
		return false;
	}
	/**
	 * Both faces end up referring to the same LoadedTexture object.
	 */
	public boolean setAllFaceTexture(TextureManager tm, int textureID) {
		LoadedTexture t = tm.getLoadedTexture(textureID);
		if (t != null) {
			for (int i = 0; i < Face.COUNT; i++)
				faceTextures[i] = t;
			return true;
		}
		return false;
	}
	
	// Inits data
	private final boolean init() {
		isFaceDrawn[Face.FRONT.i()] = true;
		isFaceDrawn[Face.BACK.i()] = true;
		for (int i = 0; i < Face.COUNT; i++) {
			Face f = Face.values()[i];
			isFaceDrawn[i] = f.isDefaultVisible();
			// Each face gets its own new Color built from its default, since the setters change
			// face colors in place with set and setClamped.
			faceColors[i] = new Color(f.defaultColor());
			// Faces start untextured, so drawTriangles receives a null texture until a texture is
			// set.
			faceTextures[i] = null;
		}
		
		return true;
	}
		
	public UnitRectMeshModel getModel() { return (UnitRectMeshModel) model; }
	
	public final float width()			{ return scale.vx(); }
	public final float height()			{ return scale.vy();  }
	public final boolean setWidth(float width) { return (width < 0.f ? false : scale.setX(width)); }
	public final boolean setHeight(float height) { return (height < 0.f ? false : scale.setY(height)); }
	public final boolean setWidthHeight(float width, float height) { 
		// Both values are checked before either is written; setY runs only when setX returned
		// true.
		return (!(width < 0.f) && !(height < 0.f) && scale.setX(width) && scale.setY(height)); 
	}
	
	/**
	 * Stretches the unit grid to width by height at draw time: with width 4 and height 2 the
	 * corner (0.5, 0.5) lands at (2, 1).
	 */
	@Override
	protected boolean preDrawTransform(ModelViewState preDrawMvState) {

		// Applying scaling
		return preDrawMvState.scale(scale.vx(), scale.vy(), 1);
	}

	@Override
	protected boolean drawSurfaceMode(DrawingTool drawParams) {
		// Without a model nothing is drawn and the method returns false.
		final UnitRectMeshModel mymodel = (UnitRectMeshModel) model;
		if (mymodel != null) {
			boolean allDrawn = true;
			for (int f = 0; f < Face.COUNT; f++) {
				if (isFaceDrawn[f] == true)
					try {
						// Both faces share transformedVertexCoordsBuffer from the base class; only
						// the index buffer, texture coordinates, color and texture differ per
						// face.
						if (!drawParams.drawTriangles( transformedVertexCoordsBuffer, 
								mymodel.surfaceIndexBuffers[f], 
								faceColors[f], 
								faceTextures[f], 
								mymodel.texCoordBuffers[f], 
								blendColor )) {
							// If the tool declines a face, the base class's surface drawing takes
							// over and the faces not yet reached in this loop are skipped.
							return super.drawSurfaceMode(drawParams);
						}
					} catch (IDrawingTool.DrawingException e) {
						// A drawing exception is logged, the loop continues with the next face,
						// and the method then returns false.
						System.out.println("drawSurfaceMode: Drawing exception..");
						allDrawn = false;
					}
			}
			return allDrawn;
		}
		return false;
	}
}
