/*
 * Queues 2D lines, points and triangles in static lists and draws them with OpenGL ES 2.0 through
 * one color shader, using a flat color per kind and a shared world-view-projection matrix. Call
 * createShaders with a current GL context first, and call initialize or setWVPMatrix so the matrix
 * holds a transform. Each draw copies the lists into direct buffers through a shared scratch
 * array, makes one renderObject call per non-empty kind in triangle, line, point order, and then
 * empties the lists.
 */
package com.samsung.graphics.debug;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.samsung.graphics.globject.ShaderGL20;
import com.samsung.graphics.math.Line;
import com.samsung.graphics.math.Vector2;
import com.samsung.graphics.math.Vector4;
import com.samsung.graphics.math.vectorpool.Vector2Pool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class DebugDraw20 {

	/**
	 * Limit per kind per frame: fillBuffer writes into a scratch array holding 300 x,y pairs, so
	 * each list must hold at most 300 vertices when draw runs.
	 */
	static final int MAX_VERTEX_COUNT = 300;

	static final int DRAW_LINES = 0;
	static final int DRAW_POINTS = 1;
	static final int DRAW_TRIANGLE = 2;
	static final int DRAW_COUNT = 3;

	private static final int VERTEX_POS_SIZE = 2;

	private static boolean DEBUG = false;

	private static ShaderGL20 mColorShader = new ShaderGL20();

	/**
	 * Passed to uMVPMatrix with transpose false, in the column order that Matrix uses. It starts
	 * all zeros, which maps every vertex to the origin until initialize or setWVPMatrix runs.
	 */
	private static float[] mWVPM = new float[16];

	/**
	 * Shared by all three kinds. Each kind overwrites only its front part, so later slots may hold
	 * another kind's vertices; these are copied but not drawn, because glDrawArrays is given the
	 * list size.
	 */
	static float[] mReservedVertices = new float[VERTEX_POS_SIZE * MAX_VERTEX_COUNT * 1];

	private static Vector4 mLineColor = new Vector4(1, 1, 1, 1);
	private static Vector4 mPointColor = new Vector4(1, 1, 1, 1);
	private static Vector4 mTriangleColor = new Vector4(1, 1, 1, 1);

	private static float mLineWidth = 2.0f;
	private static float mPointSize = 4.0f;

	private static ArrayList<Vector2> mLines = new ArrayList<Vector2>();
	private static ArrayList<Vector2> mPoints = new ArrayList<Vector2>();
	private static ArrayList<Vector2> mTriangles = new ArrayList<Vector2>();

	private static FloatBuffer mVertexBuffer_Line = null;
	private static FloatBuffer mVertexBuffer_Point = null;
	private static FloatBuffer mVertexBuffer_Triangle = null;

	/**
	 * Returns the live array, so writes to it change the matrix used at the next draw.
	 */
	public static float[] getWVPMatrix() {
		return mWVPM;
	}

	/**
	 * Copies the first 16 entries, so the argument needs at least 16.
	 */
	public static void setWVPMatrix( float[] WVPM ) {
		for (int n = 0; n < 16; n++) {
			mWVPM[n] = WVPM[n];
		}
	}

	/**
	 * Gives the shader source strings at the end of the class to the shared shader and builds it.
	 * renderObject takes its program and handles from this shader, so this must run with a current
	 * context before draw.
	 */
	public static void createShaders() {
		// set shaders
		mColorShader.setVertexShader(mColorVertexShader);
		mColorShader.setFragmentShader(mColorFragmentShader);

		mColorShader.setUsingFlags(false, false, false, true, true);

		mColorShader.createShader();
	}

	public static void initialize() {
		Matrix.setIdentityM(mWVPM, 0);
	}

	public static void addLine( Vector2 a, Vector2 b ) {
		mLines.add(a);
		mLines.add(b);
	}

	public static void addLine( float x1, float y1, float x2, float y2 ) {
		mLines.add(Vector2Pool.get(x1, y1));
		mLines.add(Vector2Pool.get(x2, y2));
	}

	public static void addLine( Line ab ) {
		mLines.add(ab.a);
		mLines.add(ab.b);
	}

	public static void addFace( Vector2 a, Vector2 b, Vector2 c ) {
		mTriangles.add(a);
		mTriangles.add(b);
		mTriangles.add(c);
	}

	public static void addPoint( Vector2 p ) {
		mPoints.add(p);
	}

	public static void addPoint( float x, float y ) {
		mPoints.add(Vector2Pool.get(x, y));
	}

	public static void setLineColor( Vector4 rgba ) {
		mLineColor.copy(rgba);
	}

	public static void setPointColor( Vector4 rgba ) {
		mPointColor.copy(rgba);
	}

	public static void setTriangleColor( Vector4 rgba ) {
		mTriangleColor.copy(rgba);
	}

	public static void setPointSize( float size ) {
		mPointSize = size;
	}

	public static void setLineWidth( float width ) {
		mLineWidth = width;
	}

	/**
	 * Culling is off during the draw, so triangles show whichever way they wind. Afterwards
	 * blending is left off and culling on, whatever they were before.
	 */
	protected static void renderObject( int drawtype, ArrayList<Vector2> vertices ) {
		ShaderGL20 shader = mColorShader;
		GLES20.glUseProgram(shader.getProgram());
		checkGlError("glUseProgram");

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		int count = vertices.size();
		if ( count > 0 ) {
			FloatBuffer vertexBuffer = null;
			int vertexType = -1;

			Vector4 vcolor = null;
			float pointSize = mPointSize;

			// The point size uniform is set here per kind: lines and triangles use 2 or 1, points
			// use the value from setPointSize.
			if ( drawtype == DRAW_LINES ) {
				vertexBuffer = mVertexBuffer_Line;
				vcolor = mLineColor;
				vertexType = GLES20.GL_LINES;
				pointSize = 2.0f;
			}
			else if ( drawtype == DRAW_POINTS ) {
				vertexBuffer = mVertexBuffer_Point;
				vcolor = mPointColor;
				vertexType = GLES20.GL_POINTS;
				pointSize = mPointSize;
			}
			else if ( drawtype == DRAW_TRIANGLE ) {
				vertexBuffer = mVertexBuffer_Triangle;
				vcolor = mTriangleColor;
				vertexType = GLES20.GL_TRIANGLES;
				pointSize = 1.0f;
			}

			// Stride 0 means tightly packed x,y pairs, read from position 0, where fillBuffer left
			// the buffer.
			GLES20.glVertexAttribPointer(shader.getPositionHandle(), VERTEX_POS_SIZE, GLES20.GL_FLOAT, false, 0, vertexBuffer);
			checkGlError("glVertexAttribPointer maPosition");
			GLES20.glEnableVertexAttribArray(shader.getPositionHandle());
			checkGlError("glEnableVertexAttribArray maPositionHandle");

			GLES20.glUniform4f(shader.getFragmentColorHandle(), vcolor.x, vcolor.y, vcolor.z, vcolor.w);
			checkGlError("glUniformMatrix4fv FragmentColorHandle");

			GLES20.glUniform1f(shader.getPointSizeHandle(), pointSize);
			checkGlError("glUniformMatrix1fv PointSizeHandle");

			GLES20.glUniformMatrix4fv(shader.getWorldViewProjectionHandle(), 1, false, mWVPM, 0);
			checkGlError("glUniformMatrix4fv WorldViewProjectionHandle");

			// The count is vertices: 3 addLine calls give 6, which are drawn as 3 segments.
			GLES20.glDrawArrays(vertexType, 0, count);
		}

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
	}

	/**
	 * Needs the GL thread. Line width is global GL state, so it is set just before the line draw.
	 */
	public static void draw( GL10 gl ) {
		fillBuffer();

		if ( !mTriangles.isEmpty() ) {
			renderObject(DRAW_TRIANGLE, mTriangles);
		}

		if ( !mLines.isEmpty() ) {
			GLES20.glLineWidth(mLineWidth);
			renderObject(DRAW_LINES, mLines);
		}

		if ( !mPoints.isEmpty() ) {
			renderObject(DRAW_POINTS, mPoints);
		}

		releaseBuffer(gl);
	}

	/**
	 * Throws on the first reported error; the log line appears only when DEBUG is true.
	 */
	private static void checkGlError( String op ) {
		int error;
		while (( error = GLES20.glGetError() ) != GLES20.GL_NO_ERROR) {
			if ( DEBUG )
				Log.e("PolyObjectGL20", op + ": glError " + error);

			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/**
	 * Each non-empty kind gets a new direct, native-order buffer of 600 floats (2400 bytes). The
	 * whole scratch array is copied into it and the buffer is rewound. Example: 2 points fill
	 * slots 0 to 3, and only those 2 vertices are drawn.
	 */
	public static void fillBuffer() {
		if ( !mLines.isEmpty() ) {
			float vertices[] = mReservedVertices;

			int i = 0;
			for (int n = 0; n < mLines.size(); n++) {
				vertices[i++] = mLines.get(n).x;
				vertices[i++] = mLines.get(n).y;
			}

			ByteBuffer vbb = ByteBuffer.allocateDirect(4 * VERTEX_POS_SIZE * MAX_VERTEX_COUNT);
			vbb.order(ByteOrder.nativeOrder());
			mVertexBuffer_Line = vbb.asFloatBuffer();

			mVertexBuffer_Line.put(vertices);
			mVertexBuffer_Line.position(0);
		}

		if ( !mPoints.isEmpty() ) {
			float vertices[] = mReservedVertices;
			int i = 0;
			for (int n = 0; n < mPoints.size(); n++) {
				vertices[i++] = mPoints.get(n).x;
				vertices[i++] = mPoints.get(n).y;
			}

			ByteBuffer vbb = ByteBuffer.allocateDirect(4 * VERTEX_POS_SIZE * MAX_VERTEX_COUNT);
			vbb.order(ByteOrder.nativeOrder());
			mVertexBuffer_Point = vbb.asFloatBuffer();

			mVertexBuffer_Point.put(vertices);
			mVertexBuffer_Point.position(0);
		}

		if ( !mTriangles.isEmpty() ) {
			float vertices[] = mReservedVertices;

			int i = 0;
			for (int n = 0; n < mTriangles.size(); n++) {
				vertices[i++] = mTriangles.get(n).x;
				vertices[i++] = mTriangles.get(n).y;
			}

			ByteBuffer vbb = ByteBuffer.allocateDirect(4 * VERTEX_POS_SIZE * MAX_VERTEX_COUNT);
			vbb.order(ByteOrder.nativeOrder());
			mVertexBuffer_Triangle = vbb.asFloatBuffer();

			mVertexBuffer_Triangle.put(vertices);
			mVertexBuffer_Triangle.position(0);
		}
	}

	/**
	 * Clears each non-empty list and drops its buffer. This relies on fillBuffer having built a
	 * buffer for every list that is non-empty here.
	 */
	public static void releaseBuffer( GL gl ) {
		if ( !mLines.isEmpty() ) {
			mLines.clear();
			mVertexBuffer_Line.clear();
			mVertexBuffer_Line = null;
		}

		if ( !mPoints.isEmpty() ) {
			mPoints.clear();
			mVertexBuffer_Point.clear();
			mVertexBuffer_Point = null;
		}

		if ( !mTriangles.isEmpty() ) {
			mTriangles.clear();
			mVertexBuffer_Triangle.clear();
			mVertexBuffer_Triangle = null;
		}
	}

	// shaders
	private static final String mColorVertexShader = "uniform mat4 uMVPMatrix;\n"
		+ "uniform vec4 uFragColor;\n"
		+ "uniform float uPointSize;\n"
		+ "attribute vec4 aPosition;\n"
		+ "varying vec4 vColor;\n"
		+ "void main() {\n"
		+ "  gl_Position = uMVPMatrix * aPosition;\n"
		+ "  gl_PointSize = uPointSize;\n"
		+ "  vColor = uFragColor;\n"
		+ "}\n";

	/**
	 * The vertex stage above sets gl_PointSize from uPointSize, and since aPosition gets two
	 * floats, GL fills z with 0 and w with 1. This stage writes vColor unchanged, so each draw
	 * call comes out as one solid color.
	 */
	private static final String mColorFragmentShader = "precision mediump float;\n"
		+ "varying vec4 vColor;\n"
		+ "void main() {\n"
		+ "  gl_FragColor = vColor;\n"
		+ "}\n";
}
