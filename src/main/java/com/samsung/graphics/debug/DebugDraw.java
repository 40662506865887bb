/*
 * Collects 2D lines, points and triangles in static lists and draws each kind through the
 * fixed-function GL10 pipeline in one flat color. The add methods append vertices, and the setters
 * change color, width and size. draw then runs fillBuffer to copy each list into a direct buffer,
 * issues one glDrawArrays per non-empty kind, and ends with releaseBuffer, which empties the
 * lists. Queued shapes therefore last one frame, and all state is static and shared.
 */
package com.samsung.graphics.debug;

import android.opengl.GLES20;
import android.util.Log;

import com.samsung.graphics.math.Line;
import com.samsung.graphics.math.Vector2;
import com.samsung.graphics.math.Vector4;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class DebugDraw {

	private static final int VERTEX_POS_SIZE = 2;

	/**
	 * Built by fillBuffer and set to null by releaseBuffer, so each is non-null only during a draw
	 * and only when its list has vertices.
	 */
	private static FloatBuffer mVertexBuffer_Line;
	private static FloatBuffer mVertexBuffer_Point;
	private static FloatBuffer mVertexBuffer_Triangle;

	private static Vector4 mLineColor = new Vector4(1, 1, 1, 1);
	private static Vector4 mPointColor = new Vector4(1, 1, 1, 1);
	private static Vector4 mTriangleColor = new Vector4(1, 1, 1, 1);

	private static float mLineWidth = 2.0f;
	private static float mPointSize = 4.0f;

	/**
	 * Lines hold two entries per segment and triangles three per face. The caller's Vector2
	 * objects are stored, not copied, so changing one before draw changes the drawn shape.
	 */
	private static Vector<Vector2> mLines = new Vector<Vector2>();
	private static Vector<Vector2> mPoints = new Vector<Vector2>();
	private static Vector<Vector2> mTriangles = new Vector<Vector2>();

	public static void addLine( Vector2 a, Vector2 b ) {
		mLines.add(a);
		mLines.add(b);
	}

	public static void addLine( float x1, float y1, float x2, float y2 ) {
		mLines.add(new Vector2(x1, y1));
		mLines.add(new Vector2(x2, y2));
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
		mPoints.add(new Vector2(x, y));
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
	 * Logs and throws on the first error that glGetError reports, so the loop body runs at most
	 * once.
	 */
	protected static void checkGlError( String op ) {
		int error;
		while (( error = GLES20.glGetError() ) != GLES20.GL_NO_ERROR) {
			Log.e("DebugGL", op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/**
	 * Needs a current GL context. Triangles are drawn first and points last, so points sit on top.
	 * Texturing is disabled so no bound texture tints the flat color, and GL_TEXTURE_2D is enabled
	 * again at the end whatever its earlier state.
	 */
	public static void draw( GL10 gl ) {
		fillBuffer();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		checkGlError("glBindTexture GL_TEXTURE_2D");

		gl.glDisable(GL10.GL_TEXTURE_2D);
		checkGlError("glDisable GL_TEXTURE");

		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		checkGlError("glEnable GL_COLOR_MATERIAL");

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		checkGlError("glEnableClientState GL_VERTEX_ARRAY");

		if ( !mTriangles.isEmpty() ) {
			gl.glColor4f(mTriangleColor.x, mTriangleColor.y, mTriangleColor.z, mTriangleColor.w);
			gl.glVertexPointer(VERTEX_POS_SIZE, GL10.GL_FLOAT, 0, mVertexBuffer_Triangle);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mTriangles.size());
		}

		if ( !mLines.isEmpty() ) {
			gl.glColor4f(mLineColor.x, mLineColor.y, mLineColor.z, mLineColor.w);
			gl.glLineWidth(mLineWidth);
			gl.glVertexPointer(VERTEX_POS_SIZE, GL10.GL_FLOAT, 0, mVertexBuffer_Line);
			checkGlError("glVertexPointer");
			// The count is vertices: two addLine calls give 4, which are drawn as 2 segments.
			gl.glDrawArrays(GL10.GL_LINES, 0, mLines.size());
			checkGlError("GL_LINES");
		}

		if ( !mPoints.isEmpty() ) {
			gl.glColor4f(mPointColor.x, mPointColor.y, mPointColor.z, mPointColor.w);
			gl.glPointSize(mPointSize);
			gl.glVertexPointer(VERTEX_POS_SIZE, GL10.GL_FLOAT, 0, mVertexBuffer_Point);
			checkGlError("glVertexPointer");
			gl.glDrawArrays(GL10.GL_POINTS, 0, mPoints.size());
			checkGlError("GL_POINTS");
		}

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		checkGlError("glDisableClientState");
		gl.glEnable(GL10.GL_TEXTURE_2D);
		releaseBuffer(gl);
	}

	/**
	 * Packs each non-empty list into a direct, native-order buffer sized exactly for it, as GL
	 * needs to read it: 3 points give 6 floats, 24 bytes. Position goes back to 0 because put
	 * leaves it at the end, where glVertexPointer would start reading.
	 */
	public static void fillBuffer() {
		if ( !mLines.isEmpty() ) {
			float vertices[] = new float[mLines.size() * VERTEX_POS_SIZE];

			int i = 0;
			for (int n = 0; n < mLines.size(); n++) {
				vertices[i++] = mLines.get(n).x;
				vertices[i++] = mLines.get(n).y;
			}

			ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			mVertexBuffer_Line = vbb.asFloatBuffer();

			mVertexBuffer_Line.put(vertices);
			mVertexBuffer_Line.position(0);
		}

		if ( !mPoints.isEmpty() ) {
			float vertices[] = new float[mPoints.size() * VERTEX_POS_SIZE];
			int i = 0;
			for (int n = 0; n < mPoints.size(); n++) {
				vertices[i++] = mPoints.get(n).x;
				vertices[i++] = mPoints.get(n).y;
			}

			ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			mVertexBuffer_Point = vbb.asFloatBuffer();

			mVertexBuffer_Point.put(vertices);
			mVertexBuffer_Point.position(0);
		}

		if ( !mTriangles.isEmpty() ) {
			float vertices[] = new float[mTriangles.size() * VERTEX_POS_SIZE];

			int i = 0;
			for (int n = 0; n < mTriangles.size(); n++) {
				vertices[i++] = mTriangles.get(n).x;
				vertices[i++] = mTriangles.get(n).y;
			}

			ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			mVertexBuffer_Triangle = vbb.asFloatBuffer();

			mVertexBuffer_Triangle.put(vertices);
			mVertexBuffer_Triangle.position(0);
		}
	}

	/**
	 * Empties the lists so the next frame starts clean. Each branch expects the buffer that
	 * fillBuffer built for that list, so a list that gained vertices after fillBuffer would meet a
	 * null buffer.
	 */
	public static void releaseBuffer( GL gl ) {
		if ( !mLines.isEmpty() ) {
			mLines.removeAllElements();
			mVertexBuffer_Line.clear();
			mVertexBuffer_Line = null;
		}

		if ( !mPoints.isEmpty() ) {
			mPoints.removeAllElements();
			mVertexBuffer_Point.clear();
			mVertexBuffer_Point = null;
		}

		if ( !mTriangles.isEmpty() ) {
			mTriangles.removeAllElements();
			mVertexBuffer_Triangle.clear();
			mVertexBuffer_Triangle = null;
		}
	}
}
