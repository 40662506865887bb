/*
 * Implements the engine's DrawingTool over an OpenGL ES 1.0/1.1 GL10 context. Each setter issues
 * one GL call and then checks the GL error state through isError; it returns false if gl is null
 * or an error is reported. Linked tools share the matrix buffers and gl of the tool they link to.
 * reInitialize on a linked tool is forwarded to its link, while an unlinked tool stores the new
 * context, re-uploads the projection and modelview matrices, and then calls updateLinks. The draw
 * methods set client state and colour on every call, and the texture uploads generate a name, set
 * wrap and filter parameters, and upload the pixels.
 */
package com.peltatec.ext.opengl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.definitions.IDrawingTool;
import com.peltatec.engine.textures.LoadedTexture;
import com.peltatec.util.Color;
import com.peltatec.util.RawDataBitmap;
import com.peltatec.util.android.MemAlloc;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * This class is an implementation of the DrawingTool base class, using
 * the OpenGL ES 1.0/1.1 API
 * 
 */
public class GL10DrawingTool extends DrawingTool {

	/**
	 * the GL10 instance this DrawingTool is based upon
	 */
	protected GL10 gl;
	/**
	 * The modelview matrix is stored in this FloatBuffer object, so it can be
	 * efficiently pushed to the drawing context
	 */
	protected final FloatBuffer mvBuffer;

	/**
	 * The projection matrix is stored in this FloatBuffer object, so it can be
	 * efficiently pushed to the drawing context
	 */
	protected final FloatBuffer projBuffer;

	/**
	 * Linking constructor: the two matrix buffers are the link's own objects, so a matrix upload
	 * from either tool writes the same memory; gl is the link's context at this moment.
	 */
	protected GL10DrawingTool(GL10DrawingTool link) {
		super(link);
		mvBuffer = link.mvBuffer;
		projBuffer = link.projBuffer;
		gl = link.gl;
	}
	
	@Override
	public void updateFromLink()
	{
		super.updateFromLink();
		// Picks up the link's current gl after the base update, so a context that reInitialize
		// placed on the link reaches this tool; links of any other DrawingTool type leave gl as it
		// was.
		if(isLinkedWithAnother && link instanceof GL10DrawingTool)
		{
			gl = ((GL10DrawingTool)link).gl;
		}
	}

	/**
	 * @see DrawingTool#destroy()
	 */
	@Override
	public void destroy() {
		// After this, every method on this tool returns its failure value, because each one checks
		// gl first. An unlinked tool also clears gl on each GL10DrawingTool in linkedToThis, while
		// a linked tool clears only its own.
		gl = null;
		if (!isLinkedWithAnother) {

			int n = linkedToThis.size();
			for (int i = 0; i < n; i++) {
				DrawingTool dt = linkedToThis.get(i);
				if (dt instanceof GL10DrawingTool)
					((GL10DrawingTool) dt).gl = null;
			}
		}
	}

	/**
	 * @see DrawingTool#setClearColor(float, float, float, float)
	 */
	@Override
	public boolean setClearColor(float r, float g, float b, float a) {
		// result stays false when gl is null, when glGetError reports an error, or when isError
		// throws GL10Exception, which is printed and swallowed here; the other boolean setters
		// below follow the same pattern.
		boolean result = false;

		if (gl != null) {
			gl.glClearColor(r, g, b, a);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#setStencilClearValue(int)
	 */
	@Override
	public boolean setStencilClearValue(int clearStencilVal) {
		boolean result = false;

		if (gl != null) {
			gl.glClearStencil(clearStencilVal);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#setDepthClearValue(float)
	 */
	@Override
	public boolean setDepthClearValue(float clearDepthVal) {
		boolean result = false;

		if (gl != null) {
			gl.glClearDepthf(clearDepthVal);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#needs2PowerNImages()
	 */
	@Override
	public boolean needs2PowerNImages() {
		// Tells callers that image sizes must be powers of two before they are uploaded to this
		// backend.
		return true;
	}

	/**
	 * @see DrawingTool#setColor(float, float, float, float)
	 */
	@Override
	public boolean setColor(float r, float g, float b, float a) {
		boolean result = false;

		if (gl != null) {
			gl.glColor4f(r, g, b, a);

			try {
				// Calls GL10Util.isGlError directly instead of isError; the result is the same
				// because gl is known to be non-null here.
				if (!GL10Util.isGlError(gl))
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#drawTriangles(FloatBuffer, ShortBuffer, com.peltatec.util.Color, LoadedTexture, FloatBuffer, Color)
	 */
	@Override
	public boolean drawTriangles(FloatBuffer fbVertexBuffer,
			ShortBuffer sbIndexBuffer, Color color, LoadedTexture glTexture,
			FloatBuffer fbTextureBuffer, Color blendColor)
			throws GL10Util.GL10Exception {
		boolean result = false;

		// If gl, the vertices or the indices are null, nothing is done and false is returned. Each
		// GL call is followed by an error check that returns false at once, leaving whatever state
		// was set up to that point.
		if (gl != null && fbVertexBuffer != null && sbIndexBuffer != null)
			try {
				gl.glDisable(GL10.GL_LINE_SMOOTH);

				if (isError())
					return false;

				gl.glDisable(GL10.GL_POINT_SMOOTH);

				if (isError())
					return false;

				gl.glShadeModel(GL10.GL_SMOOTH);

				if (isError())
					return false;

				// Counter-clockwise triangles count as front faces and back faces are culled, so
				// the index winding order decides which triangles are visible; culling is switched
				// off again after the draw.
				gl.glFrontFace(GL10.GL_CCW);

				if (isError())
					return false;

				gl.glEnable(GL10.GL_CULL_FACE);

				if (isError())
					return false;

				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

				if (isError())
					return false;

				// Three floats per vertex, tightly packed (stride 0), read from the buffer's
				// current position.
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fbVertexBuffer);

				if (isError())
					return false;

				// Standard alpha blending: result = src*srcAlpha + dst*(1-srcAlpha). It is
				// disabled again after the draw, but only if isBlendingEnabled still returns true.
				if (isBlendingEnabled()) {
					gl.glEnable(GL10.GL_BLEND);

					if (isError())
						return false;
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

					if (isError())
						return false;
				}
				

				// The textured path needs a texture, a GL id other than -1 and texture
				// coordinates; otherwise the flat-colour path below is taken, and that path needs
				// color to be non-null.
				if (glTexture != null
						&& glTexture.getGLTextureId() != -1
						&& fbTextureBuffer != null) {
					// On the textured path the current colour is the blend colour, or opaque white
					// (1,1,1,1) when none is given.
					if(blendColor != null)
						gl.glColor4f(blendColor.r(), blendColor.g(), blendColor.b(), blendColor.a());
					else
						gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
					if (isError())
						return false;

					gl.glEnable(GL10.GL_TEXTURE_2D);
											
					if (isError())
						return false;	

					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
										
					if (isError())
						return false;

					gl.glBindTexture(GL10.GL_TEXTURE_2D,
							glTexture.getGLTextureId());
					
					if (isError())
						return false;

					// Copies the remaining coordinates [position, limit) into a new direct buffer
					// of the same length, allocated on every draw. Even n values are u and take
					// offsetX/scaleX; odd n values are v and take offsetY/scaleY. Example: with
					// offset (0.5, 0) and scale (0.5, 1), uv (1, 0.25) becomes (0.5+0.5*1,
					// 0+1*0.25) = (1.0, 0.25).
					int nLimDiff = fbTextureBuffer.limit()
							- fbTextureBuffer.position();
					FloatBuffer fbModif = MemAlloc
							.getNewDirectFloatBuffer(nLimDiff);

					// apply the texture's offset and scale to the (u, v) pairs
					int n = 0;
					for (int i = fbTextureBuffer.position(); i < fbTextureBuffer
							.limit(); i++) {
						if (n % 2 != 0)
							fbModif.put(n, glTexture.getOffsetY()
									+ (glTexture.getScaleY() * fbTextureBuffer
											.get(i)));
						else
							fbModif.put(n, glTexture.getOffsetX()
									+ (glTexture.getScaleX() * fbTextureBuffer
											.get(i)));
						n++;
					}

					// put(n, ...) is absolute, so fbModif stays at position 0 and GL reads the
					// coordinates from its start.
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fbModif);

					if (isError())
						return false;
				} else {
					if (color == null)
						return false;

					gl.glDisable(GL10.GL_TEXTURE_2D);

					if (isError())
						return false;
					
					if(blendColor == null)
						gl.glColor4f(color.r(), color.g(), color.b(), color.a());
					else {
						// With a blend colour, the flat colour is color.maskedWith(blendColor)
						// rather than color itself.
						Color finalColor = color.maskedWith(blendColor);
						gl.glColor4f(finalColor.r(), finalColor.g(), finalColor.b(), finalColor.a());
					}
					if (isError())
						return false;
				}

				// The index count is limit(), not remaining(); for example, two triangles use 6
				// indices, so limit is 6.
				gl.glDrawElements(GL10.GL_TRIANGLES, sbIndexBuffer.limit(),
						GL10.GL_UNSIGNED_SHORT, sbIndexBuffer);

				if (isError())
					return false;
				
				if (isBlendingEnabled()) {
					gl.glDisable(GL10.GL_BLEND);
                
					if (isError())
						return false;
				}

				gl.glDisable(GL10.GL_CULL_FACE);

				if (isError())
					return false;

				result = true;
			}

			catch (NullPointerException e) {
				// A NullPointerException, for example from a texture or colour accessor, is logged
				// and reported as false rather than thrown.
				result = false;
				Log.e("DrawingTool", "NullPointerException encountered");
			}

			catch (Exception e) {
				// GL10Exception goes back to the caller; any other exception is logged with its
				// message and reported as false.
				if (e instanceof GL10Util.GL10Exception)
					throw (GL10Util.GL10Exception) e;
				
				result = false;
				Log.e("DrawingTool", e.getMessage());
			}

		return result;
	}

	@Override
	protected boolean onProjectionMatrixUpdated() {
		boolean result = false;

		if (gl != null) {
			((Buffer) projBuffer).clear();
			projBuffer.put(projMatrix.getArray());
			((Buffer) projBuffer).position(0);

			if (gl != null) {
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadMatrixf(projBuffer);
			}

			result = true;
		}

		return result;
	}

	@Override
	protected boolean onModelViewMatrixUpdated() {
		boolean result = false;

		if (gl != null) {
			((Buffer) mvBuffer).clear();
			// Same steps as the projection upload, but this leaves the matrix mode at
			// GL_MODELVIEW. reInitialize calls this second, so MODELVIEW is the mode in effect
			// after a context change.
			mvBuffer.put(mvMatrix.getArray());
			((Buffer) mvBuffer).position(0);

			if (gl != null) {
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadMatrixf(mvBuffer);
			}

			result = true;
		}

		return result;
	}

	private final boolean initialize(GL10 _gl) {
		// Used only by the constructor; all the logic is in reInitialize.
		return reInitialize(_gl);
	}

	public boolean reInitialize(GL10 _gl) {
		boolean bRet = false;

		// A linked tool forwards to its link, so the context is replaced on the tool it links to.
		if (isLinkedWithAnother) {
			if (link instanceof GL10DrawingTool)
				bRet = ((GL10DrawingTool) link).reInitialize(_gl);
		} else {

			if (_gl != null) {
				// The same context gives true without uploading the matrices again. A null _gl
				// gives false and leaves gl unchanged.
				if (gl == _gl)
					bRet = true;
				else {
					gl = _gl;

					// A new context is sent both stored matrices so it starts from the tool's
					// current transforms; updateLinks runs only when both uploads succeed.
					if (onProjectionMatrixUpdated() && onModelViewMatrixUpdated())
						bRet = true;

					if (bRet)
						updateLinks();
				}
			}
		}

		return bRet;
	}

	public GL10DrawingTool(GL10 gl) {
		// Two direct buffers of 16 floats each, one 4x4 matrix apiece; linked tools share these
		// rather than allocating their own.
		mvBuffer = MemAlloc.getNewDirectFloatBuffer(16);
		projBuffer = MemAlloc.getNewDirectFloatBuffer(16);

		// A null gl makes initialize return false, which turns into ExceptionInInitializerError.
		if (!initialize(gl))
			throw new ExceptionInInitializerError(
					"GL10DrawingTool constructor: null argument!");
	}

	/**
	 * @see DrawingTool#isError()
	 */
	@Override
	public boolean isError() throws GL10Util.GL10Exception {
		// With no context, this reports no error. The catch blocks in this class show that
		// GL10Util.isGlError can throw GL10Exception.
		return (gl == null) ? false : GL10Util.isGlError(gl);
	}

	/**
	 * @see DrawingTool#deleteTexture(int)
	 */
	@Override
	public boolean deleteTexture(int textureID) throws GL10Util.GL10Exception {
		boolean result = false;

		if (gl != null) {
			// Unlike the setters, this lets a GL10Exception from isError reach the caller.
			int[] glTextureID = { textureID };
			gl.glDeleteTextures(1, glTextureID, 0);

			if (!isError())
				result = true;
		}

		return result;
	}

	/**
	 * @see DrawingTool#add2dTexture(Bitmap, boolean)
	 */
	@Override
	public int add2dTexture(Bitmap bmp, boolean genMipmaps)
			throws GL10Util.GL10Exception {
		// Returns the generated texture name on success, and -1 when gl is null or a filter or
		// upload step reports an error.
		int textureId = -1;

		if (gl != null) {
			int[] glTextureID = new int[1];
			gl.glGenTextures(1, glTextureID, 0);

			try {
			if (!isError()) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureID[0]);

				if (!isError()) {
					// Clamp to edge on both axes so that sampling near the borders does not wrap
					// around to the opposite side.
					gl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);

					if (!isError()) {
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

						if (!isError()) {
							if (genMipmaps == true) {
								// GL_GENERATE_MIPMAP exists only in ES 1.1. On a plain GL10
								// instance with genMipmaps set, only a non-mipmap min filter is set here.
								if (gl instanceof GL11) {
									// GL_GENERATE_MIPMAP is set before texImage2D so that
									// uploading level 0 builds the mipmap chain; setting it after
									// the upload would leave level 0 alone.
									gl.glTexParameterf(GL10.GL_TEXTURE_2D,
											GL10.GL_TEXTURE_MIN_FILTER,
											GL10.GL_LINEAR_MIPMAP_NEAREST);
									
									if(isError())
										return textureId;
									
									gl.glTexParameterf(GL10.GL_TEXTURE_2D,
											GL10.GL_TEXTURE_MAG_FILTER,
											GL10.GL_LINEAR);
									
									if(isError())
										return textureId;

									gl.glTexParameterf(GL10.GL_TEXTURE_2D,
											GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
									
									if(isError())
										return textureId;
								} else {
									gl.glTexParameterf(GL10.GL_TEXTURE_2D,
											GL10.GL_TEXTURE_MIN_FILTER,
											GL10.GL_LINEAR);

									if(isError())
										return textureId;
								}
							} else {
								// Without mipmaps, NEAREST is used for both minification and
								// magnification, so each texel is sampled as a single pixel with
								// no filtering.
								gl.glTexParameterf(GL10.GL_TEXTURE_2D,
										GL10.GL_TEXTURE_MIN_FILTER,
										GL10.GL_NEAREST);
								
								if(isError())
									return textureId;
								
								gl.glTexParameterf(GL10.GL_TEXTURE_2D,
										GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
								
								if(isError())
									return textureId;
							}

							// Uploads level 0 with border 0; GLUtils takes the format and type
							// from the bitmap.
							GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

							if (!isError())
								textureId = glTextureID[0];
						}
					}
				}
			}
			} catch (GL10Util.GL10Exception e) {
				// isError() throws on a GL error; the generated texture name is deleted before it goes on
				gl.glDeleteTextures(1, glTextureID, 0);
				throw e;
			}
		}

		return textureId;
	}

	@Override
	public int add2dTexture(RawDataBitmap bmp, boolean genMipmaps) throws GL10Util.GL10Exception {
		int textureId = -1;

		if (gl != null) {
			int[] glTextureID = new int[1];
			gl.glGenTextures(1, glTextureID, 0);

			try {
			if (!isError()) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureID[0]);

				if (!isError()) {
					gl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);

					if (isError())
						return -1;

					gl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

					if (isError())
						return -1;
					
					if (genMipmaps == true) {
						if (gl instanceof GL11) {
							gl.glTexParameterf(GL10.GL_TEXTURE_2D,
									GL10.GL_TEXTURE_MIN_FILTER,
									GL10.GL_LINEAR_MIPMAP_NEAREST);
							
							if(isError())
								return -1;
							
							gl.glTexParameterf(GL10.GL_TEXTURE_2D,
									GL10.GL_TEXTURE_MAG_FILTER,
									GL10.GL_LINEAR);
							
							if(isError())
								return -1;

							gl.glTexParameterf(GL10.GL_TEXTURE_2D,
									GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
							
							if(isError())
								return -1;
						} else {
							gl.glTexParameterf(GL10.GL_TEXTURE_2D,
									GL10.GL_TEXTURE_MIN_FILTER,
									GL10.GL_LINEAR);

							if(isError())
								return -1;
						}
					} else {
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MIN_FILTER,
								GL10.GL_NEAREST);
						
						if(isError())
							return -1;
						
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
						
						if(isError())
							return -1;
					}		
							
					// This RGBA default is always overwritten, because any format other than RGB
					// returns before the upload.
					int glFormat = GL10.GL_RGBA;
					
					int w = bmp.getWidth();
					int h = bmp.getHeight();
					
					int border = 0;
					int level = 0;
					int bfr = -1;
					int f = -1;
					// only RGB data is uploaded; other formats are rejected below
					switch(bmp.getFormat()) {
					case RGB: {
							glFormat = GL10.GL_RGB;
							f = GL10.GL_RGB;
							bfr = GL10.GL_UNSIGNED_BYTE;
							break;
						}
					default:
							break;
					}
					
					// -1 in f or bfr marks an unsupported format; the generated name is deleted
					// before -1 is returned.
					if(f == -1 || bfr == -1)
					{
						gl.glDeleteTextures(1, glTextureID, 0);
						return -1;
					}
					
					// With GL_RGB and GL_UNSIGNED_BYTE, internalBuffer is read as w*h*3 bytes; for
					// example, 64x64 gives 12288 bytes.
					gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, glFormat, w, h, border, f, bfr, bmp.internalBuffer());

					if (!isError())
						textureId = glTextureID[0];
				}
			}
			} catch (GL10Util.GL10Exception e) {
				// isError() throws on a GL error; the generated texture name is deleted before it goes on
				gl.glDeleteTextures(1, glTextureID, 0);
				throw e;
			}
		}

		return textureId;
	}

	/**
	 * @see DrawingTool#setViewport(int, int, int, int)
	 */
	@Override
	public boolean setViewport(int x, int y, int w, int h) {
		boolean result = false;

		if (gl != null) {
			// A pixel rectangle in window coordinates, with its origin at the lower left.
			gl.glViewport(x, y, w, h);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#enable(int)
	 */
	@Override
	public boolean enable(int cap) {
		boolean result = false;

		if (gl != null) {
			// cap is passed to GL unchecked; an invalid value shows up as a GL error, and the
			// method returns false.
			gl.glEnable(cap);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#disable(int)
	 */
	@Override
	public boolean disable(int cap) {
		boolean result = false;

		if (gl != null) {
			gl.glDisable(cap);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#setDepthMask(boolean)
	 */
	@Override
	public boolean setDepthMask(boolean depthWriteMask) {
		boolean result = false;

		if (gl != null) {
			// false stops writes to the depth buffer; depth testing itself stays as it was set.
			gl.glDepthMask(depthWriteMask);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#clearDepthBuffer()
	 */
	@Override
	public boolean clearDepthBuffer() {
		boolean result = false;

		if (gl != null) {
			// Clears to the value given to setDepthClearValue.
			gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#clearColorBuffer()
	 */
	@Override
	public boolean clearColorBuffer() {
		boolean result = false;

		if (gl != null) {
			// Clears to the colour given to setClearColor.
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#clearColorDepthBuffers()
	 */
	@Override
	public boolean clearColorDepthBuffers() {
		boolean result = false;

		if (gl != null) {
			// Clears both buffers in one glClear call.
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#clearStencilBuffer()
	 */
	@Override
	public boolean clearStencilBuffer() {
		boolean result = false;

		if (gl != null) {
			// Clears to the value given to setStencilClearValue.
			gl.glClear(GL10.GL_STENCIL_BUFFER_BIT);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @see DrawingTool#setBlendFunc(int, int)
	 */
	@Override
	public boolean setBlendFunc(int srcBlendFunc, int dstBlendFunc) {
		boolean result = false;

		if (gl != null) {
			// drawTriangles and drawLines set their own SRC_ALPHA / ONE_MINUS_SRC_ALPHA function
			// when blending is enabled, which replaces a function set here.
			gl.glBlendFunc(srcBlendFunc, dstBlendFunc);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	@Override
	public boolean setColorMask(boolean r, boolean b, boolean g, boolean a) {
		boolean result = false;

		if (gl != null) {
			gl.glColorMask(r, b, g, a);

			try {
				if (!isError())
					result = true;
			} catch (GL10Util.GL10Exception e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	@Override
	public boolean drawLines(FloatBuffer vertexBuffer, ShortBuffer indexBuffer,
			int numLines, Color color, Color blendColor) throws IDrawingTool.DrawingException {
		boolean result = false;

		// Unlike drawTriangles, this sets no culling, face or smoothing state. A null color
		// returns false after the vertex pointer and blending have already been set.
		if (gl != null && vertexBuffer != null && indexBuffer != null)
			try {

				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

				if (isError())
					return false;

				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

				if (isError())
					return false;

				float[] floatVb = new float[vertexBuffer.capacity()];

				for (int i = 0; i < floatVb.length; i++)
					floatVb[i] = vertexBuffer.get(i);

				short[] shortIb = new short[indexBuffer.capacity()];

				for (int i = 0; i < shortIb.length; i++)
					shortIb[i] = indexBuffer.get(i);

				if (isBlendingEnabled()) {
					gl.glEnable(GL10.GL_BLEND);

					if (isError())
						return false;
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

					if (isError())
						return false;
				}

				if (color != null) {
					gl.glDisable(GL10.GL_TEXTURE_2D);

					if (isError())
						return false;

					if(blendColor == null)
						gl.glColor4f(color.r(), color.g(), color.b(), color.a());
					else {
						Color finalColor = color.maskedWith(blendColor);
						gl.glColor4f(finalColor.r(), finalColor.g(), finalColor.b(), finalColor.a());
					}

					if (isError())
						return false;

					// *2 because one line has two indices
					gl.glDrawElements(GL11.GL_LINES, numLines * 2,
							GL11.GL_UNSIGNED_SHORT, indexBuffer);

					if (isError())
						return false;

					result = true;
				}
			}

			catch (NullPointerException e) {
				result = false;
				Log.e("DrawingTool", "NullPointerException encountered");
			}

			catch (Exception e) {
				if (e instanceof GL10Util.GL10Exception)
					throw (GL10Util.GL10Exception) e;
				result = false;
				Log.e("DrawingTool", e.getMessage());
			}

		return result;
	}

	@Override
	public boolean drawPoints(FloatBuffer vertexBuffer, ShortBuffer indexBuffer,
			int numPoints, Color color, Color blendColor) throws IDrawingTool.DrawingException {
		boolean result = false;

		if (gl != null && vertexBuffer != null && indexBuffer != null)
			try {
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

				if (isError())
					return false;

				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

				if (isError())
					return false;

				// Blending is switched off whatever isBlendingEnabled returns, and it stays off
				// after this call.
				gl.glDisable(GL10.GL_BLEND);

				if (isError())
					return false;

				if (color != null) {
					gl.glDisable(GL10.GL_TEXTURE_2D);

					if (isError())
						return false;

					if(blendColor == null)
						gl.glColor4f(color.r(), color.g(), color.b(), color.a());
					else {
						Color finalColor = color.maskedWith(blendColor);
						gl.glColor4f(finalColor.r(), finalColor.g(), finalColor.b(), finalColor.a());
					}

					if (isError())
						return false;

					// The point size is fixed at 5 pixels and stays in effect for later point
					// draws.
					gl.glPointSize(5f);

					// One index per point, so numPoints indices are read.
					gl.glDrawElements(GL10.GL_POINTS, numPoints * 1,
							GL10.GL_UNSIGNED_SHORT, indexBuffer);

					if (isError())
						return false;

					result = true;
				}

			}

			catch (NullPointerException e) {
				result = false;
				Log.e("DrawingTool", "NullPointerException encountered");
			}

			catch (Exception e) {
				if (e instanceof GL10Util.GL10Exception)
					throw (GL10Util.GL10Exception) e;
				result = false;
				Log.e("DrawingTool", e.getMessage());
			}

		return result;
	}

	@Override
	public boolean setDrawingProperty(String propName, float val) {
		// The property is ignored and success is reported.
		return true;
	}

	@Override
	public boolean setDrawingProgram(IDrawingTool.DrawingProgram prog) {
		return true; // do nothing for this implementation
	}

	@Override
	public boolean resetDrawingProgram() {
		return true; // do nothing for this implementation
	}

	public final GL10 getGlInstance() {
		// null after destroy or after a cleared link.
		return gl;
	}

}
