/*
 * Draws text with OpenGL ES 2.0 from a font atlas bitmap of 16 x 16 glyph cells, keeping all of
 * its state in static fields. An initialize overload uploads the atlas as a GL texture, creates
 * one shared PolyObjectGL20 and builds an orthographic pixel-space matrix. drawText lays
 * characters out at a fixed advance, can first draw an opaque rectangle behind them, and calls
 * drawCharacter for each glyph, which picks the atlas cell by character code. Call initialize on
 * the thread with the current GL context before drawText, which does nothing until a texture
 * upload succeeds; restore rebuilds the matrix for a new screen size.
 */
package com.samsung.graphics.texfont;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.samsung.graphics.globject.PolyObjectGL20;
import com.samsung.graphics.math.Vector2;
import com.samsung.graphics.math.vectorpool.Vector2Pool;
import com.samsung.graphics.math.vectorpool.Vector4Pool;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class TextureFont {

	/**********************************
	* [[Data members of this class.]] *
	**********************************/
	protected static PolyObjectGL20 mDrawObject         = null;
	/**
	 * GL texture name from glGenTextures; 0 means no name was generated, and the load methods then
	 * skip the upload.
	 */
	protected static int            mTextureIndex       = 0;
	protected static Context        mContext            = null;
	/**
	 * Multiplies every glyph size: a 16 px cell is drawn 27.2 px tall, and the 10 px advance
	 * becomes 17 px.
	 */
	protected static float          mScale              = 1.7f;
	protected static Bitmap         mBitmap             = null;
	protected static boolean        mRenderBackground   = true;
	/**
	 * Set only after a texture upload succeeds, and drawText returns at once while it is false.
	 */
	protected static boolean        mReady              = false;
	/**
	 * mOffset and mSize are refilled on each drawText call to describe the background quad.
	 */
	protected static Vector2        mOffset             = new Vector2();
	protected static Vector2        mSize               = new Vector2();
	protected static Vector2        mUVOffset           = new Vector2();
	protected static Vector2        mUVScale            = new Vector2();
	/**
	 * Product of projection, view and world; view and world stay identity, so this ends up equal
	 * to mProjection.
	 */
	protected static float[]        mRenderWVP          = new float[16];
	protected static float[]        mProjection         = new float[16];
	protected static float[]        mView               = new float[16];
	protected static float[]        mWorld              = new float[16];
	protected static String         mSlimChars          = "iIl,.:;!1";
	
	/**********************************
	* [[Setters of this class.]] *
	**********************************/
	public static void setFontBitmap(Bitmap bmp) {
		// initialize(int, int) uploads this bitmap and then recycles it, so it cannot be drawn
		// again afterwards.
		mBitmap = bmp;
	}
	public static void setRenderBackground(boolean value) {
		mRenderBackground = value;
	}
	
	/**********************************
	* [[Methods for initializing this class.]] *
	**********************************/
	protected static boolean loadTexture(Context context, int resourceID)
	{
		// Decodes the raw resource, uploads it, then recycles the decoded bitmap; returns false if
		// the stream fails to close or no texture name is generated.
		boolean successFlag = false;
		InputStream   iStream = context.getResources().openRawResource(resourceID);
		Bitmap        newBitmap = null;
		/* Decode bitmap from resource stream */
		try {
			newBitmap = BitmapFactory.decodeStream(iStream);
		} finally {
			// The finally block closes the stream whether or not decoding threw; a failed close
			// returns false before any GL work.
			try {                      iStream.close();           }
			catch (IOException e) { mReady = false;   return successFlag; }
		}
		/* Generate texture handle */
		int[] textureNames = new int[1];
		GLES20.glGenTextures(1, textureNames, 0);
		// With name 0 nothing is bound or uploaded, and mReady keeps its previous value.
		mTextureIndex = textureNames[0];
		/* Request texture */
		if (mTextureIndex != 0) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIndex);
			// Uploads mip level 0 in the bitmap's own pixel format.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, newBitmap, 0);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			// Edge clamping keeps linear filtering from pulling texels in from the opposite border
			// of the atlas.
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			// Unbinding keeps later texture calls from changing this texture.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			newBitmap.recycle();
			/*Set flag.*/
			mReady = true;
			successFlag = true;
		}
		
		return successFlag;
	}
	/**
	 * Same upload as the resource overload, but the caller's bitmap is recycled on success, so the
	 * caller must not draw it again.
	 */
	protected static boolean loadTexture(Bitmap srcBitmap) {
		boolean successFlag = false;
		/* Generate texture handle */
		int[] textureNames = new int[1];
		GLES20.glGenTextures(1, textureNames, 0);
		mTextureIndex = textureNames[0];
		/* Request texture */
		if (mTextureIndex != 0) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIndex);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, srcBitmap, 0);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			srcBitmap.recycle();
			/*Set flag.*/
			mReady = true;
			successFlag = true;
		}
		
		return successFlag;
	}
	public static void initialize(int screenWidth, int screenHeight) {
		if (loadTexture(mBitmap)) {
			// Initialize render-able object.
			mDrawObject = new PolyObjectGL20();
			mDrawObject.setUseBlend(true);
			mDrawObject.setUseAddOneOneBlend(true);
			mDrawObject.setTextureID(mTextureIndex);
			// Configure WVP matrix.
			Matrix.orthoM(mProjection, 0, 0, screenWidth, screenHeight, 0, -10.0f, 10.0f);
			Matrix.setIdentityM(mRenderWVP, 0);
			Matrix.setIdentityM(mView, 0);
			Matrix.setIdentityM(mWorld, 0);
			float[] viewWorld = new float[16];
			// View and world are identity, so WVP equals the projection; keeping the product lets
			// a non-identity view or world take effect.
			Matrix.multiplyMM(viewWorld, 0, mView, 0, mWorld, 0);
			Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, viewWorld, 0);
		}
	}
	/**
	 * Same setup as initialize(int, int), using the bitmap passed in instead of the one from
	 * setFontBitmap.
	 */
	public static void initialize(Bitmap fontBitmap, int screenWidth, int screenHeight) {
		if (loadTexture(fontBitmap)) {
			// Initialize render-able object.
			mDrawObject = new PolyObjectGL20();
			mDrawObject.setUseBlend(true);
			mDrawObject.setUseAddOneOneBlend(true);
			mDrawObject.setTextureID(mTextureIndex);
			// Configure WVP matrix.
			Matrix.orthoM(mProjection, 0, 0, screenWidth, screenHeight, 0, -10.0f, 10.0f);
			Matrix.setIdentityM(mRenderWVP, 0);
			Matrix.setIdentityM(mView, 0);
			Matrix.setIdentityM(mWorld, 0);
			float[] viewWorld = new float[16];
			Matrix.multiplyMM(viewWorld, 0, mView, 0, mWorld, 0);
			Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, viewWorld, 0);
		}
	}
	/**
	 * Same setup, but the atlas is decoded from a raw resource through the stored context.
	 */
	public static void initialize(Context defaultContext, int resourceID, int screenWidth, int screenHeight) {
		mContext = defaultContext;
		if (loadTexture(mContext, resourceID)) {
			// Initialize render-able object.
			mDrawObject = new PolyObjectGL20();
			mDrawObject.setUseBlend(true);
			mDrawObject.setUseAddOneOneBlend(true);
			mDrawObject.setTextureID(mTextureIndex);
			// Configure WVP matrix.
			Matrix.orthoM(mProjection, 0, 0, screenWidth, screenHeight, 0, -10.0f, 10.0f);
			Matrix.setIdentityM(mRenderWVP, 0);
			Matrix.setIdentityM(mView, 0);
			Matrix.setIdentityM(mWorld, 0);
			float[] viewWorld = new float[16];
			Matrix.multiplyMM(viewWorld, 0, mView, 0, mWorld, 0);
			Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, viewWorld, 0);
		}
	}

	/**********************************************
	 * Method: drawCharacter
	 * Action: It draws given character at specified offset
	 **********************************************/
	protected static void drawCharacter(float offsetX, float offsetY, char character) {
		// Draws nothing before initialize has created the draw object.
		if (mDrawObject != null) {
			// Compute UV offset and scale.
			int cell = character - 32;
			// Characters outside the 16 x 16 atlas have no glyph cell.
			if (cell < 0 || cell >= 16 * 16) return;
			// Cell index is the code minus 32, read row-major across 16 columns: 'A' (65) gives
			// cell 33, column 1, row 2, so uv_x = 0.0625 and uv_y = 0.125.
			float uv_x = (float)(cell % 16) / 16.0f;
			float uv_y = (float)(cell / 16) / 16.0f;
			float uvOffsetX = uv_x;
			// V is flipped so a row is counted from the top of the atlas; for 'A' the quad samples
			// V from 0.8125 up to 0.875.
			float uvOffsetY = 1.0f - uv_y;
			float uvScaleX = 1.0f/16.0f;
			float uvScaleY = 1.0f/16.0f;
			// Two triangles sharing a diagonal; the glyph extends right and upward on screen
			// (smaller y) from (offsetX, offsetY) by 16 * mScale.
			Vector2[] quadPosArray = {
							Vector2Pool.get(offsetX, offsetY), 
							Vector2Pool.get(offsetX + (16.0f * mScale), offsetY), 
							Vector2Pool.get(offsetX + (16.0f * mScale), offsetY - (16.0f * mScale)),
							Vector2Pool.get(offsetX + (16.0f * mScale), offsetY - (16.0f * mScale)),
							Vector2Pool.get(offsetX, offsetY - (16.0f * mScale)),
							Vector2Pool.get(offsetX, offsetY)};
			// Each UV entry pairs with the position entry at the same index, so the bottom-left
			// corner gets the bottom of the cell.
			Vector2[] quadUVArray  = {
							Vector2Pool.get(uvOffsetX, uvOffsetY - uvScaleY), 
							Vector2Pool.get(uvOffsetX + uvScaleX, uvOffsetY - uvScaleY), 
							Vector2Pool.get(uvOffsetX + uvScaleX, uvOffsetY),
							Vector2Pool.get(uvOffsetX + uvScaleX, uvOffsetY),
							Vector2Pool.get(uvOffsetX, uvOffsetY),
							Vector2Pool.get(uvOffsetX, uvOffsetY - uvScaleY)};
			mDrawObject.generateQuadVertices(quadPosArray, quadUVArray);
			// Texturing and blending are switched back on for every glyph because the background
			// pass in drawText turns them off on the same shared object.
			mDrawObject.setUseTexture(true);
			mDrawObject.setUseBlend(true);
			mDrawObject.setUseAddOneOneBlend(true);
			mDrawObject.setTextureScale(1.0f, -1.0f);
			mDrawObject.setWVPMatrix(mRenderWVP);
			mDrawObject.renderObject(null);
		}
	}
	public static void drawText(float offsetX, float offsetY, String text) {
		// Returns before any GL call until a texture upload has succeeded.
		if (mReady == false)    return;
		// Process each character of string.
		float renderX = 0.0f;
		float renderY = 0.0f;
		// The 10-unit advance is narrower than the 16-unit cell, so each glyph quad overlaps the
		// next by 6 * mScale.
		float characterWidth = 10.0f * mScale;
		float characterHeight  = 16.0f * mScale;
		// Render background color if it's needed.
		if (mRenderBackground) {
			// The first pass only measures: for "Hello\nHi" at scale 1.7, maxX = 5 * 17 = 85 and
			// renderY = 27.2.
			float maxX = 0.0f;
			for (int index = 0; index < text.length(); ++index) {
				char character = text.charAt(index);
				if (character == '\n') {
					renderY += characterHeight;
					renderX = 0.0f;
				} else {
					renderX += characterWidth;
					maxX = Math.max(maxX, renderX);
				}
			}
			mOffset.x = offsetX;
			// The box starts one line height above offsetY because glyphs grow upward from it, and
			// gets one extra character width; "Hello\nHi" gives 102 x 54.4, and empty text still
			// gives 17 x 27.2.
			mOffset.y = offsetY - characterHeight;
			mSize.x = maxX + characterWidth;
			mSize.y = renderY + characterHeight;
			// The background is drawn untextured and without blending, as an opaque black quad.
			mDrawObject.setUseTexture(false);
			mDrawObject.setUseBlend(false);
			mDrawObject.setUseAddOneOneBlend(false);
			mDrawObject.generateColorQuadVertices(mOffset, mSize, Vector4Pool.get(0.0f, 0.0f, 0.0f, 1.0f));
			mDrawObject.setTextureScale(1.0f, -1.0f);
			mDrawObject.setWVPMatrix(mRenderWVP);
			mDrawObject.renderObject(null);
		}
		// Render the characters.
		renderX = 0.0f;
		renderY = 0.0f;
		for (int index = 0; index < text.length(); ++index) {
			// Retrieve character from text.
			char character = text.charAt(index);
			if (character == '\n') {
				renderY += characterHeight;
				renderX = 0.0f;
			} else {
				// A character outside the atlas still advances the cursor even though
				// drawCharacter draws nothing for it.
				drawCharacter(offsetX + renderX, offsetY + renderY, character);
				renderX += characterWidth;
			}
		}
	}
	/**********************************************
	 * Method: restore
	 * Action: It restores lost render-data(OpenGL ES context)
	 **********************************************/
	public static void restore(int screenWidth, int screenHeight) {
		/* Re configure WVP matrix.*/
		Matrix.orthoM(mProjection, 0, 0, screenWidth, screenHeight, 0, -10.0f, 10.0f);
		// Only the projection and WVP are rebuilt for the new size; the texture and draw object
		// are left as they are.
		float[] viewWorld = new float[16];
		Matrix.multiplyMM(viewWorld, 0, mView, 0, mWorld, 0);
		Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, viewWorld, 0);
	}
}
