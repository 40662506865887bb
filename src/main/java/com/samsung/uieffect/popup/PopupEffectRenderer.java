/*
 * Draws a front and a back image as textured faces in an orthographic GL space sized to the
 * surface, and turns one into the other with a card-flip animation. The view sets the animation
 * info, image loader and listener before rendering starts. onSurfaceChanged stores the GL handle
 * and asks the loader to update the image. setBitmaps depends on that handle to build the textures
 * and start the scale, Y-rotation and translate animations. onDrawFrame paints both faces each
 * frame and records frame timing for getFPS.
 */
package com.samsung.uieffect.popup;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.samsung.graphics.GLAnimation;
import com.samsung.graphics.GLRotateAnimation;
import com.samsung.graphics.GLScaleAnimation;
import com.samsung.graphics.GLSinInterpolator;
import com.samsung.graphics.GLTextureObject;
import com.samsung.graphics.GLTranslateAnimation;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for a popup effect
 *
 */
public class PopupEffectRenderer implements GLSurfaceView.Renderer{
	private int mFrontWidth;
	private int mFrontHeight;
	private int mBackWidth;
	private int mBackHeight;
	private int mWidth;
	private int mHeight;
	private long mStartDrawTime;
	private long mLastDrawTime;
	private int mDrawCount;
	/**
	 * Constant true, so the frame counting in onDrawFrame and the average in getFPS always run.
	 */
	private final boolean FPS = true;
	private PopupImageLoader mImageLoader;
	private GL10 mGL;
	private Boolean mInitialized;
	private GLTextureObject mFrontFace;
	private GLTextureObject mBackFace;
	private boolean mIsAnimating;
	private GLAnimation.AnimationListenerWithAniInfo mListener;
	private int mFromX;
	private int mFromY;
	private int mToX;
	private int mToY;
	private int mDuration;

	PopupEffectRenderer(){
		mImageLoader = null;
		mGL = null;
		mInitialized = false;
		mFrontFace = null;
		mBackFace = null;
		mListener = null;
		mIsAnimating = false;
		mStartDrawTime = 0;
		mLastDrawTime = 0;
		mDrawCount = 0;
	}

	/**
	 * Sets the image loader
	 */
	public void setImageLoader(PopupImageLoader loader) {
		mImageLoader = loader;
	}

	public void setAnimationInfo(int fromX, int fromY, int toX, int toY, int duration){
		mFromX = fromX;
		mFromY = fromY;
		mToX = toX;
		mToY = toY;
		mDuration = duration;
	}

	public float getFPS(){
		float avgTime = 0, fps = 0;
		long elapsedTime = 0;

		if(FPS) {
			// Before any frame is drawn mDrawCount is zero, so the float division gives NaN. With
			// 60 frames over 1000 ms the average is about 16.7 ms, giving 60 fps.
			elapsedTime = mLastDrawTime - mStartDrawTime;
			avgTime = (float)elapsedTime / (float)mDrawCount;
			fps = 1000.0f / avgTime;
		}

		return fps;
	}

	public void setAnimationListener(GLAnimation.AnimationListenerWithAniInfo listener){
		mListener = listener;
	}

	public void onDrawFrame(GL10 gl) {
		if(FPS){
			mDrawCount++;
			// The start time is taken only on the first frame, so elapsed time covers the whole
			// run.
			if(mDrawCount == 1){
				mStartDrawTime = System.currentTimeMillis();
			}
		}

		// The depth buffer must be cleared too because onSurfaceCreated enables depth testing.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Nothing is drawn until setBitmaps has created both faces. The back face is drawn first.
		if(mFrontFace != null && mBackFace != null) {
			mBackFace.Draw(gl);
			mFrontFace.Draw(gl);
		}

		if(FPS){
			mLastDrawTime = System.currentTimeMillis();
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mGL = gl;
		gl.glViewport(0, 0, width, height);
		mWidth = width;
		mHeight = height;

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Puts the origin at the bottom-left with y pointing up. The -1000 to 1000 depth range
		// holds the z values 0 and 100 used by the translations.
		gl.glOrthof(0, mWidth, 0, mHeight, -1000, 1000);

		if(mImageLoader != null) {
			// Lets the owner supply bitmaps once a GL handle and the surface size are known.
			mImageLoader.updatePopupImage();
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		// Alpha 0 keeps uncovered areas see-through on the view's translucent surface.
		gl.glClearColor(0, 0, 0, 0);
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * Sets background bitmap and popup bitmap
	 * @param frontImg The frontImg is a popup image which is changed to the backImg after animation.
	 * @param backImg  The backImg is a popup image which is changed to the frontImg after animation.
	 *
	 */
	public void setBitmaps(Bitmap frontImg, Bitmap backImg){
		// Uses the GL handle stored by onSurfaceChanged, so this must run after the surface
		// exists.
		mFrontFace = new GLTextureObject(mGL, frontImg, true, false);
		mBackFace  = new GLTextureObject(mGL, backImg, false, true);

		mFrontWidth  = mFrontFace .getWidth();
		mFrontHeight = mFrontFace .getHeight();

		mBackWidth  = mBackFace.getWidth();
		mBackHeight = mBackFace.getHeight();

		setAnimation();
	}

	private void setAnimation() {
		final GLSinInterpolator interpolator = new GLSinInterpolator();
		GLScaleAnimation fontScale, backScale;
		GLTranslateAnimation translateForFront, translateForBack;
		GLRotateAnimation rotateAnimation;

		float fromScaleForFront = 1f;
		// The two scales keep both faces the same on-screen width. With front width 100 and back
		// width 400, front goes 1 to 4 and back goes 0.25 to 1. At any shared progress t both
		// widths equal 100 + 300t.
		float toScaleForFront = (float)mBackWidth / (float)mFrontWidth;

		float fromScaleForBack = (float)mFrontWidth / (float)mBackWidth;
		float toScaleForBack = 1f;

		fontScale = new GLScaleAnimation(
				fromScaleForFront, fromScaleForFront, 1f,
				toScaleForFront, toScaleForFront, 1f,
				mDuration
				);

		backScale = new GLScaleAnimation(
				fromScaleForBack, fromScaleForBack, 1f,
				toScaleForBack, toScaleForBack, 1f,
				mDuration
				);

		fontScale.setInterpolator(interpolator);
		backScale.setInterpolator(interpolator);
		mFrontFace.setAnimation(fontScale);
		mBackFace.setAnimation(backScale);

		float fromAngle = 0f;
		float toAngle = 180f;

		// One rotation object is shared by both faces, so they turn together from 0 to 180 degrees
		// about Y.
		rotateAnimation = new GLRotateAnimation(fromAngle, toAngle, GLRotateAnimation.Axis.Y, mDuration);
		rotateAnimation.setInterpolator(interpolator);
		mFrontFace.setAnimation(rotateAnimation);
		mBackFace.setAnimation(rotateAnimation);

		float fromX = mFromX;
		// Flips y from top-down view coordinates into the bottom-up ortho space. With height 800,
		// fromY 100 becomes 700.
		float fromY = mHeight - mFromY;
		float fromZ = 100f;
		float toX = mToX;
		float toY = mHeight - mToY;
		float toZ = 0f;

		// Front moves from z 100 to 0 while back moves from 0 to 100, so the two swap depth order
		// during the flip.
		translateForFront = new GLTranslateAnimation(fromX, fromY, fromZ, toX, toY, toZ, mDuration);
		fromZ = 0f;
		toZ = 100f;

		translateForBack = new GLTranslateAnimation(fromX, fromY, fromZ, toX, toY, toZ, mDuration);
		translateForFront.setInterpolator(interpolator);
		translateForBack.setInterpolator(interpolator);
		mFrontFace.setAnimation(translateForFront);
		mBackFace.setAnimation(translateForBack);

		mFrontFace.startAnimation();
		mBackFace.startAnimation();
		mIsAnimating = true;
		// Only the back face reports to the listener, so animation events come from its animation.
		mBackFace.setAnimationListener(mListener);
	}
}
