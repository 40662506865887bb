package com.peltatec.engine.definitions;

import android.graphics.Bitmap;

import com.peltatec.engine.textures.LoadedTexture;
import com.peltatec.math.Matrix44F;
import com.peltatec.util.Color;
import com.peltatec.util.RawDataBitmap;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Interface for drawing tools.
 *
 */
public interface IDrawingTool {

    /**
     * Matches the -1 that add2dTexture returns on failure, so compare texture ids against this
     * constant rather than a literal.
     */
    public static final int INVALID_TEX_ID = -1;

    /**
     * Set the clear color value to be used when drawing.
     * @param r red (0~1).
     * @param g green (0~1).
     * @param b blue (0~1).
     * @param a alpha (0~1).
     * @return true if the parameters were successfully set, otherwise false.
     */
    public abstract boolean setClearColor(float r, float g, float b, float a);

    /**
     * Clear the color buffer.
     * @return true if successful, otherwise false.
     */
    public abstract boolean clearColorBuffer();

    /**
     * Clear the depth buffer.
     * @return true if successful, otherwise false.
     */
    public abstract boolean clearDepthBuffer();

    /**
     * Clear the stencil buffer.
     * @return true if successful, otherwise false.
     */
    public abstract boolean clearStencilBuffer();

    /**
     * Clear the color and depth buffers.
     * @return true if successful, otherwise false.
     */
    public abstract boolean clearColorDepthBuffers();
    
    /**
     * Enables the specified capability.
     * @param 	cap specifies the capability to be enabled (ex. GL_BLEND).
     * @return true if successful, otherwise false.
     */
    public abstract boolean enable(final int cap);
    
    /**
     * Disables the specified capability.
     * @param 	cap specifies the capability (ex. GL_BLEND).
     * @return true if successful, otherwise false.
     */
    public abstract boolean disable(final int cap);
    
    /**
     * Do specified drawing properties need images of dimensions that are a power of 2 in the horizontal and vertical directions?
     * @return true if so, otherwise false.
     */
    public abstract boolean needs2PowerNImages();
    
    /**
     * Set enabled color channels.
     * @param red enable red color channel?
     * @param green enable green color channel?
     * @param blue enable blue color channel?
     * @param alpha enable alpha channel?
     * @return true if successful, otherwise false.
     */
    public abstract boolean setColorMask(final boolean red,
			  			 				 final boolean green,
			  			 				 final boolean blue,
			  			 				 final boolean alpha);
       
	/**
	 * Enable/disable writing into the depth buffer.
	 * @param flag false to disable writing to depth buffer, otherwise enable.
	 * @return true if successful, otherwise false.
	 */
	public abstract boolean setDepthMask(final boolean flag);

    /**
     * Set the clear value for the depth buffer.
     * @param depth 	specifies the depth value used when the depth buffer is cleared.
     * @return true if successful, otherwise false.
     */
    public abstract boolean setDepthClearValue(final float depth);
    
    /**
     * Set the clear value for the stencil buffer.
     * @param s 	specifies the index used when the stencil buffer is cleared. 
     * @return true if successful, otherwise false.
     */
    public abstract boolean setStencilClearValue(final int s);
   
    /**
	 * Setup the viewport (Wrapper for glViewport() ).
	 * @param x specifies the left edge of the viewport rectangle, in pixels.
	 * @param y specifies the lower edge of the viewport rectangle, in pixels.
	 * @param width specifies the width of the viewport.
	 * @param height specifies the height of the viewport.
	 * @return true if successful, otherwise false. 
	 */
	public abstract boolean setViewport(	final int x, final int y, 
			final int width, final int height);
    
	/**
	 * Set a specific drawing program.
	 * @param which one of enum DrawingProgram that specifies
	 * 		  which of the supported programs to set.
	 * @return true if successful, otherwise false.
	 */
	public abstract boolean setDrawingProgram(final DrawingProgram which);
	
	/**
	 * Reset the drawing program.
	 * @return true if successful, otherwise false.
	 */
	public abstract boolean resetDrawingProgram();
	
	/**
	 * Programs a drawing tool may support; one is chosen through setDrawingProgram and cleared
	 * with resetDrawingProgram.
	 */
	public static enum DrawingProgram {
		UNIFORM_COLOR_PROGRAM,
    	TEXTURE_PROGRAM,
    	VERTICAL_FLIP,
    	HORIZONTAL_FLIP,
    	BLUR,
    	BLEND
	}
	
	/**
	 * Checked exception used by the texture and draw methods, so callers must handle it separately
	 * from the plain false result.
	 */
	public static class DrawingException extends Exception {
	    /**
	     * Kept fixed so that serialized instances stay compatible when this class changes.
	     */
	    private static final long serialVersionUID = 1187223380348622209L;

	    /**
	     * The message is passed to Exception unchanged and is returned by getMessage().
	     */
	    public DrawingException(final String drawingErrString) {
	        super(drawingErrString);
	    }
	}
	
	/**
	 * Add a 2D texture that can be used when drawing.
	 * @param bmp specifies the bitmap from which a 2D image will be extracted.
	 * @param genMipMaps specifies whether or not mipmaps should be generated.
	 * 		  Setting this to true does not guarantee that mipmaps will really be 
	 * 		  generated. It just means that if mipmaps can be generated, they should be.
	 * @return id of the newly added texture, -1 if unsuccessful.
	 * @throws DrawingException.
	 */
	public abstract int add2dTexture(final Bitmap bmp, final boolean genMipMaps) throws DrawingException;
	
	/**
	 * Add a 2D texture that can be used when drawing.
	 * @param rdb specifies the raw data that will be used to generate a 2D texture image.
	 * @param genMipMaps specifies whether or not mipmaps should be generated.
	 * 		  Setting this to true does not guarantee that mipmaps will really be 
	 * 		  generated. It just means that if mipmaps can be generated, they should be.
	 * @return id of the newly added texture, -1 if unsuccessful.
	 * @throws DrawingException.
	 */
	public abstract int add2dTexture(final RawDataBitmap rdb, final boolean genMipMaps) throws DrawingException;
	
	/**
	 * Delete a texture by id.
	 * @param texId tells which texture to delete by its OpenGL id.
	 * @return true if the texture was successfully deleted, 
	 * 		   false otherwise.
	 * @throws DrawingException
	 */
	public abstract boolean deleteTexture(final int texId) throws DrawingException;

	/**
	 * Set projection matrix to be used with drawing functions.
	 * @param projectionMatrix specifies the projection matrix to use.
	 * @return true if the projection matrix was successfully set, otherwise false.
	 */
	public abstract boolean setProjectionMatrix(final Matrix44F projectionMatrix);
	
	/**
	 * Set model-view matrix to be used with drawing functions.
	 * @param modelViewMatrix the model-view matrix to use.
	 * @return true if the model-view matrix was successfully set, otherwise false.
	 */
	public abstract boolean setModelViewMatrix(final Matrix44F modelViewMatrix);

	/**
	 * Reset model-view matrix.
	 * @return true if successful, otherwise false.
	 */
	public abstract boolean resetModelViewMatrix();
	
	/**
	 * Reset projection matrix.
	 * @return true if successful, otherwise false.
	 */
	public abstract boolean resetProjectionMatrix();
	
	/**
	 * Set drawing properties that should be used during drawing.
	 * @param propertyName is the name of the property to set.
	 * @param value is the value to set for property named propertyName.
	 * @return true if successful, otherwise false.
	 */
	public abstract boolean setDrawingProperty(final String propertyName, final float value);
	
	/**
	 * Draw triangles by indices that connect vertices provided as list of gl triangles.
	 * @param vertices specifies the array of consecutive triplets of vertices: x, y, z
	 * @param indices specifies the indices into the vertices to be used when drawing. Should
	 * 			      be a multiple of 3 so it can form triangles.
	 * @param ambientColor specifies the profile of ambient color to use.
	 * @param tex specifies the texture to be used when drawing.
	 * @param texCoords specifies the array of consecutive (s, t) texture coordinates pairs.
	 * @param tint specifies the tint color to use when drawing.
	 * @return true if drawing was successful, otherwise false.
	 * @throws DrawingException.
	 */
	public abstract boolean drawTriangles(	final FloatBuffer vertices,
											final ShortBuffer indices,
											final Color ambientColor,
											final LoadedTexture tex,
											final FloatBuffer texCoords,
											final Color tint) throws DrawingException;
	
	/**
	 * Draw lines by indices that connect vertices.
	 * @param vertices specifies the array of consecutive triplets of vertices: x, y, z
	 * @param indices specifies the indices into the vertices to be used when drawing.
	 * @param numLines specifies the number of line vertices to draw.
	 * @param startColor specifies the color that will be used at the starting point of 
	 * 		  each line.
	 * @param endColor specifies the color that will be used at the ending point of each line.
	 * 		  If this is not given, then the gradient color profile will vary from startColor 
	 * 		  to endColor, inclusive.
	 * @return true if drawing was successful, otherwise false.
	 * @throws DrawingException.
	 */
	public abstract boolean drawLines(	final FloatBuffer vertices,
										final ShortBuffer indices,
										final int numLines,
										final Color startColor,
										final Color endColor) throws DrawingException;
	
	/**
	 * Draw points for vertices.
	 * @param vertices specifies the array of consecutive triplets of vertices: x, y, z
	 * @param indices specifies the indices into the vertices to be used when drawing.
	 * @param numPoints specifies the number of points to draw.
	 * @param startColor specifies the starting color.
	 * @param endColor specifies the ending color.
	 * @return true if drawing was successful, otherwise false.
	 * @throws DrawingException.
	 */
	public abstract boolean drawPoints(	final FloatBuffer vertices,
										final ShortBuffer indices,
										final int numPoints,
										final Color startColor,
										final Color endColor) throws DrawingException;
	
	/**
	 * Set the color to be used for drawing.
	 * @param r red (0~1).
	 * @param g green (0~1).
	 * @param b blue (0~1).
	 * @param a alpha (0~1).
	 * @return true if the parameters were successfully set, otherwise false.
	 */
	public abstract boolean setColor(float r, float g, float b, float a);
}
