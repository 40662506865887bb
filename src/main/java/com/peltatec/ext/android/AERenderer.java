package com.peltatec.ext.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.definitions.IDrawingTool;
import com.peltatec.engine.textures.TextureInfo;
import com.peltatec.engine.textures.TextureManager;
import com.peltatec.ext.PTEViewDA;
import com.peltatec.ext.opengl.GL10DrawingTool;
import com.peltatec.ext.util.CustomGles20DrawingTool;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base renderer that manages the drawing tool and textures for a GL view.
 */
public abstract class AERenderer implements GLSurfaceView.Renderer {

	// GL20 or GL10 flag
	protected final boolean useGles20;
	private final PTEViewDA mHoldingView;

	private int surfaceWidthPixels = 0;
	private int surfaceHeightPixels = 0;
	private float surfaceAspect = 0;

	protected final TextureManager textureManager;
	private DrawingTool drawingTool;

	protected boolean reset() {
		return true;
	}

	/**
	 * Return view
	 */
	protected final PTEViewDA getHoldingView() {
		return mHoldingView;
	}

	/**
	 * Constructor.
	 */
	protected AERenderer(final Context context, PTEViewDA view, boolean buseGles20) throws Exception {
		// set up global ref to gles20_flag
		useGles20 = buseGles20;
		// should never happen,
		if (view == null) {
			throw new ExceptionInInitializerError("AERenderer constructor: view is null..");
		}
		// hold view ref
		mHoldingView = view;
		// set EGL client version of the view
		init();
		// set up texture manager
		textureManager = new TextureManager();
	}

	protected int width() {
		return surfaceWidthPixels;
	}

	protected int height() {
		return surfaceHeightPixels;
	}

	protected float aspectRatio() {
		return surfaceAspect;
	}

	// abstract methods - implemented by clients
	/**
	 * Called back to initialize surface. Note that openGl context may be recreated by OS, without necessarily causing
	 * surface to change. For this reason these resources should be regenerated here in the event of surface being
	 * destroyed.
	 */
	protected abstract void onSurfaceCreated(DrawingTool v);

	/**
	 * Called in particular when device is rotated.
	 */
	protected abstract void onSurfaceChanged(DrawingTool v);

	/**
	 * For implementing clients to cleanup non-drawing objects, such as data streams.
	 */
	protected abstract void onSurfaceDestroyed();

	/**
	 * Central drawing method Draw's current frame.
	 */
	protected abstract void onDrawFrame(DrawingTool v);

	// GL drawing methods
	protected final TextureManager getTextureManager() {
		return textureManager;
	}

	/**
	 * This runs from the constructor because GLSurfaceView accepts the client version only before
	 * a renderer is set on the view.
	 */
	private void init() {
		if (useGles20) {
			mHoldingView.setEGLContextClientVersion(2);
		} else {
			mHoldingView.setEGLContextClientVersion(1);
		}
	}

	protected final TextureInfo getTextureInfo(int _id) {
		return textureManager.getTextureInfo(_id);
	}

	/**
	 * This needs a drawing tool, so it must only be called once onSurfaceCreated has run. A load
	 * failure ends the whole process.
	 */
	protected final int addTexture(final Bitmap _bitmap) {
		int id = -1;

		try {
			id = textureManager.addTexture(drawingTool, _bitmap, true);
		} catch (com.peltatec.engine.definitions.IDrawingTool.DrawingException e) {
			e.printStackTrace();
			System.out.println("failed to load texture..");
			System.exit(1);
		}

		return id;
	}

	
	protected DrawingTool createDrawingTool(GL10 _gl) {
		// With GLES 2.0 this returns a shared instance, while GL10 gets a new tool bound to the
		// given context.
		return useGles20 ? CustomGles20DrawingTool.getCustomInstance() : new GL10DrawingTool(_gl);
	}

	/**
	 * Textures belong to the old GL context, so they are deleted through the old tool before that
	 * tool is destroyed and replaced. The manager is then empty and clients reload textures in
	 * onSurfaceCreated.
	 */
	private void onGlContextRecreated(GL10 _gl, EGLConfig _config) {
		/*
		 * Delete all textures and release the old drawing tool before creating a new one.
		 */
		if (drawingTool != null) {
			// delete all textures, as they will be reloaded again
											
			if (textureManager != null) {
				try {
					textureManager.deleteAllTextures(drawingTool);
				} catch (IDrawingTool.DrawingException e) {
					e.printStackTrace();
				}
			}

			drawingTool.destroy();
			drawingTool = null;
		}
		
		drawingTool = createDrawingTool(_gl);
	}

	@Override
	public final void onSurfaceCreated(GL10 _gl, EGLConfig _config) {

		onGlContextRecreated(_gl, _config);

		drawingTool.disable(GL10.GL_DITHER);

		// call client code
		onSurfaceCreated(drawingTool);
	}

	@Override
	public void onSurfaceChanged(GL10 _gl, int _width, int _height) {

		// Sizes are clamped to at least 1 so the aspect division never divides by zero; a 0x800
		// surface is stored as 1x800 with aspect 0.00125. The viewport below still receives the
		// raw values.
		surfaceWidthPixels = _width < 1 ? 1 : _width;
		surfaceHeightPixels = _height < 1 ? 1 : _height;
		surfaceAspect = (float) surfaceWidthPixels / surfaceHeightPixels;

		// The size is recorded even before a tool exists, so width(), height() and aspectRatio()
		// are ready when the surface is later created.
		if (drawingTool != null) {
			drawingTool.setViewport(0, 0, _width, _height);
			onSurfaceChanged(drawingTool);
		}
	}

	@Override
	public void onDrawFrame(GL10 _gl) {
		// Frames are skipped until onSurfaceCreated has built the tool.
		if (drawingTool != null) {
			onDrawFrame(drawingTool);
		}
	}

	/**
	 * Releases textures and the drawing tool.
	 */
	protected void destroy() {

		// clean up textures
		try {
			if (textureManager != null) {
				textureManager.deleteAllTextures(drawingTool);
			}
		} catch (IDrawingTool.DrawingException e) {
			e.printStackTrace();
			System.out.println("AESurfaceView.surfaceDestroyed: Failure in disposing textures..");
		}

		// The shared GLES 2.0 instance is released here, before the renderer drops its own
		// reference.
		if (useGles20) {
			CustomGles20DrawingTool.destroyInstance();
		}

		if (drawingTool != null) {
			drawingTool.destroy();
			drawingTool = null;
		}
	}

	/**
	 * Refresh display
	 */
	protected boolean refreshDisplay() {
		boolean success = false;
		if (getHoldingView() != null) {
			getHoldingView().requestRender();
			success = true;
		}
		return success;
	}

	public void requestRedraw() {
		refreshDisplay();
	}

	/**
	 * Pause GL play back by rendering only on request.
	 */
	protected boolean pausePlay() {
		boolean success = false;
		if (getHoldingView() != null) {
			// In this mode a frame is drawn only after requestRender, as refreshDisplay does.
			getHoldingView().setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			success = true;
		}
		return success;
	}

	/**
	 * Restart continuous rendering
	 */
	protected boolean unpausePlay() {
		boolean success = true;
		if (getHoldingView() != null) {
			getHoldingView().setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		} else {
			success = false;
		}
		return success;
	}

	protected final DrawingTool getDrawingTool() {
		return drawingTool;
	}
}
