package com.peltatec.ext.util;

import android.opengl.GLES20;
import android.util.Log;

import com.peltatec.engine.textures.LoadedTexture;
import com.peltatec.ext.opengl.GLES20DrawingTool;
import com.peltatec.ext.opengl.GLES20Util;
import com.peltatec.ext.opengl.shader.ShaderProgram;
import com.peltatec.util.Color;
import com.peltatec.util.android.MemAlloc;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class CustomGles20DrawingTool extends GLES20DrawingTool {

	private static CustomGles20DrawingTool staticInstance = null;
	
	/**
	 * Returns the shared instance typed as the base tool; the instance is created on first use by
	 * getCustomInstance().
	 */
	public static GLES20DrawingTool getInstance() {
		return getCustomInstance();
	}
	
	/**
	 * Draws indexed triangles with either the uniform-color or the texture program and returns
	 * false as soon as any GL call reports an error.
	 */
	@Override
	public boolean drawTriangles(FloatBuffer vertexBuffer,							// Required.
			 						  ShortBuffer triangleIndexBuffer,					// Required, must be TRIANGLES.		 
			 						  Color fillColor,
			 						  LoadedTexture texture,
			 						  FloatBuffer texCoordBuffer,
			 						  Color blendColor) throws GLES20Util.GLES20Exception {
		if (vertexBuffer == null || triangleIndexBuffer == null)
			return false;
		
		boolean result = false;
	
		try {
			ShaderProgram usedProg = curProg;
			int glTex = -1;
			
			// texOK ends false when both a texture and texture coordinates are given and the
			// texture has no GL id (-1), or when neither is given.
			boolean texOK = (texCoordBuffer != null);
			if (texture != null && texOK) {
				glTex = texture.getGLTextureId();
				if (glTex == -1)
					texOK = false;
			}
			else
				texOK = (texture != null || texCoordBuffer != null);
			boolean fillColorOK = (fillColor != null);
				
			// A current program of either known kind is kept, but only if the input it needs (fill
			// color or texture) is available.
			if (usedProg == uniformColorProg || usedProg == textureProg) {
				if (usedProg == uniformColorProg && fillColorOK ||
					usedProg == textureProg && texOK) {
					GLES20.glUseProgram(usedProg.getGLProgramID());
					if (isError())	return false;
				}
				else
					return false;
			}
			else {	// not textureProg / uniformColorProg
				if (texOK) {
					// With usable texture input and no current program, the texture program is the
					// default choice.
					if (usedProg == null)	// default is textureProg
						usedProg = textureProg;
				}
				else if (fillColorOK)
					usedProg = uniformColorProg;
				else
					return false;
				
				// drawPoints() or drawLines() may have left another program active
				if (usedProg != null) {
					GLES20.glUseProgram(usedProg.getGLProgramID());
					if (isError())	return false;
				}
			}
	
			// GLES20 rendering state toggles
			if (isBlendingEnabled()) {
				GLES20.glEnable(GLES20.GL_BLEND);
				if (isError())	return false;
				if (blendColor != null)
					GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				else
					GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				if (isError())	return false;
			}
			GLES20.glFrontFace(GLES20.GL_CCW);	// This is default/unchanged
			if (isError())	return false;
	
			// Culling is on with counter-clockwise front faces, so clockwise triangles are not
			// drawn.
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			if (isError())	return false;
	
			// Sending mesh geometry to GPU
			if (!usedProg.setAttributeBuffer(	"coords", 		// GLSL name
					vertexBuffer, 3 ))	return false;	
			// Sending modelViewProject matrix (up-to-date internal value) to GPU
			if (!usedProg.setUniformVecValue (	"mvp", 		// GLSL name
					mvpMatrixArr ))			return false;
			
			if (usedProg == uniformColorProg) {
				// Sending triangle fill color to GPU
				if (fillColorOK) {
					if (!usedProg.setUniformVecValue ( "color",		// GLSL name
							fillColor.toRgbaFloats() ))	return false;
				}
				else	return false;	// should not be reached
			}
			else {	// textureProg
				GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
				if (isError())	return false;
	
				// Binding/sending texture to GPU		
				if (texture != null && texCoordBuffer != null) {
					GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, glTex );
					if (isError())	return false;
					
					// Texture coordinates adjusted by the LoadedTexture's offset and scale
					int bufLen = (texCoordBuffer.limit() - texCoordBuffer.position());
					// A new direct buffer is allocated on every call; the source buffer is left
					// untouched.
					FloatBuffer adjTexCoordBuffer = MemAlloc.getNewDirectFloatBuffer(bufLen);	
					
					int pos = texCoordBuffer.position();
					int posAdjusted = 0;
					while (pos < texCoordBuffer.limit()) {
						// Even slots are u and odd slots are v. With offset 0.5 and scale 0.5, u =
						// 0 maps to 0.5 and u = 1 maps to 1.0.
						if (posAdjusted % 2 != 0) 
							adjTexCoordBuffer.put(posAdjusted, texture.getOffsetY() + texture.getScaleY() * texCoordBuffer.get(pos));
						else
							adjTexCoordBuffer.put(posAdjusted, texture.getOffsetX() + texture.getScaleX() * texCoordBuffer.get(pos));
							
						pos++;
						posAdjusted++;
					}
					if (!usedProg.setAttributeBuffer( "texCoords", adjTexCoordBuffer, 2 ))
						return false;
				} 
				// The sampler is tied to the same unit that glActiveTexture selected above.
				if (!usedProg.setUniformTextureUnit( "texture", 	// GLSL name
						GLES20.GL_TEXTURE0 ))			return false;
			}
			
			// now drawing polygon (triangles).
			GLES20.glDrawElements( GLES20.GL_TRIANGLES, triangleIndexBuffer.limit(),
					GLES20.GL_UNSIGNED_SHORT, triangleIndexBuffer );
		
			if (isError())	return false;
	
			// post-drawing
			GLES20.glDisable (GLES20.GL_CULL_FACE);
			if (isError())	return false;
	
			if (isBlendingEnabled()) {
				GLES20.glDisable(GLES20.GL_BLEND);
				if (isError())	return false;
			}

			return true;
		}
		catch (NullPointerException npe) {
			Log.e("DrawingTool", "NullPointerException encountered");
			result = false;
		}
		catch (Exception e) {
			// GL errors propagate to the caller; other exceptions are only logged.
			if (e instanceof GLES20Util.GLES20Exception)	throw (GLES20Util.GLES20Exception) e;
			Log.e("DrawingTool", e.getMessage());
			result = false;
		}
		
		return result;
	}


	public static CustomGles20DrawingTool getCustomInstance() {
		if (staticInstance == null)
			staticInstance = new CustomGles20DrawingTool();
		return staticInstance;
	}

	/**
	 * Releases the shared tool; the next getInstance() builds a fresh one.
	 */
	public static void destroyInstance() {
		if (staticInstance != null) {
			staticInstance.destroy();
			staticInstance = null;
		}
	}
}
