package com.samsung.uieffect.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.samsung.graphics.GLAnimation;

/**
 * View for a popup effect
 *
 */
public class PopupEffectView extends GLSurfaceView {
	protected boolean DEBUG = false;
	private Context mContext;
	private PopupEffectRenderer mRenderer;

	public PopupEffectView(Context context){
		super(context);
		mContext = context;
		initMembers();
	}

	public PopupEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initMembers();
	}

	/**
	 * Sets background bitmap and popup bitmap
	 * @param frontImg The frontImg is a popup image which is changed to the backImg after animation.
	 * @param backImg  The backImg is a popup image which is changed to the frontImg after animation.
	 *
	 */
	public void setBitmaps(Bitmap frontImg, Bitmap backImg){
		mRenderer.setBitmaps(frontImg, backImg);
	}

	public void setAnimationInfo(int fromX, int fromY, int toX, int toY, int duration){
		mRenderer.setAnimationInfo(fromX, fromY, toX, toY, duration);
	}

	public void setImageLoader(PopupImageLoader loader) {
		mRenderer.setImageLoader(loader);
	}

	public void setAnimationListener(GLAnimation.AnimationListenerWithAniInfo listener){
		mRenderer.setAnimationListener(listener);
	}

	private void initMembers() {
		mRenderer = new PopupEffectRenderer();
		// RGBA with 8 bits each plus a 16-bit depth buffer. The alpha channel lets the clear
		// colour's zero alpha show through, and the depth buffer backs the renderer's depth test.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// GLSurfaceView requires the config chooser to be set before setRenderer.
		setRenderer(mRenderer);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		// Logs the frame rate once the overlay's surface is gone, and only when DEBUG is set.
		if(DEBUG) Log.e("PopupEffect", "FPS : " + mRenderer.getFPS());
	}
}
