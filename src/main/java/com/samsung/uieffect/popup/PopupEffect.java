package com.samsung.uieffect.popup;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.samsung.graphics.GLAnimation;
import com.samsung.graphics.GLAnimationInfo;

/**
 * A class to play the pop-up effect
 *
 */
public class PopupEffect  implements GLAnimation.AnimationListenerWithAniInfo {
	private Activity mActivity;
	private int mDuration;
	private int mFromX;
	private int mFromY;
	private int mToX;
	private int mToY;
	private int mOrgOrientation;
	private boolean mIsAnimating;
	private AnimationListener mListener;
	private WindowManager mWindowManager;
	private FrameLayout  mFrameLayout;
	private HidePopupWindow mHidePopupWindow;
	private Handler mHandler;
	private PopupEffectView mPopupEffectView;
	private PopupImageLoader mLoader;

	/**
	 * Animation Listener
	 */
	public interface AnimationListener {
		    /**
			 * Notifies the start of the animation.
			 */
			void animationStarted();

			/**
			 * Notifies the end of the animation.
			 */
			void animationEnded();
	}

	/**
	 * Restores the saved orientation and removes the overlay window. The null check makes a second
	 * posting do nothing, since both stop() and animationEnded() may post this.
	 */
	private class HidePopupWindow implements Runnable {
		public void run() {
			if(mPopupEffectView != null) {
				mActivity.setRequestedOrientation(mOrgOrientation);
				mWindowManager.removeView(mFrameLayout);
				mFrameLayout = null;
				mPopupEffectView = null;
				mIsAnimating = false;
			}
		}
	}

	/**
	 * Locks the screen to its current rotation for the length of the animation. ROTATION_0 and any
	 * other value fall back to portrait.
	 */
	private int getCurrentOrientation() {
		int orientation;

		switch (mActivity.getWindowManager().getDefaultDisplay().getOrientation()) {
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
		}

		return orientation;
	}

	/**
	 * Constructor which requires an activity and the @PopupImageLoader.
	 * If either @activity or @loader is null, an exception is thrown.
	 * @param activity The activity to be animated
	 * @param loader The @PopupImageLoader to load an image by using texture on OpenGL.
	 */
	public PopupEffect(Activity activity, PopupImageLoader loader) throws Exception{
		if(activity == null) {
			throw new Exception("activity is null.");
		}

		if(loader == null){
			throw new Exception("loader is null.");
		}

		mActivity = activity;
		mLoader = loader;

		mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);

		mFrameLayout = null;
		mPopupEffectView = null;
		mListener = null;
		mHidePopupWindow = new HidePopupWindow();
		mHandler = new Handler();
		mIsAnimating = false;
	}

	/**
	 * Sets animation listener
	 * @param listener The listener to listen animation events
	 */
	public void setAnimationListener(AnimationListener listener)
	{
		mListener = listener;
	}

	/**
	 * Start an animation
	 */
	public void start(){
		int requestedOrientation;

		// mIsAnimating becomes true only when the renderer reports the start, not in this method.
		if(mIsAnimating == false) {

			mHandler.removeCallbacks(mHidePopupWindow);
			mHidePopupWindow.run();

			// Saved so HidePopupWindow can restore it afterwards.
			mOrgOrientation = mActivity.getRequestedOrientation();
			requestedOrientation = getCurrentOrientation();

			mActivity.setRequestedOrientation(requestedOrientation);

			mFrameLayout = new FrameLayout(mActivity);

			mPopupEffectView = new PopupEffectView(mActivity);
			// The values from setAnimationInfo are copied into the new view here. Calling
			// setAnimationInfo later has no effect on this run.
			mPopupEffectView.setAnimationInfo(mFromX, mFromY, mToX, mToY, mDuration);
			mPopupEffectView.setAnimationListener(this);
			mPopupEffectView.setImageLoader(mLoader);

			mFrameLayout.addView(mPopupEffectView);

			WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams();
			layoutParam.x = 0;
			layoutParam.y = 0;
			layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;

			// The overlay covers the whole window. Because the view is translucent, the activity
			// stays visible behind the faces.
			mWindowManager.addView(mFrameLayout, layoutParam);
		}
	}

	/**
	 * Stop an animation
	 */
	public void stop() {
		if(true == mIsAnimating) {
			// Removal is posted to the handler rather than run here. It takes effect only while
			// the renderer reports an animation in progress.
			mHandler.postDelayed(mHidePopupWindow, 0);
		}
	}

	/**
	 * Sets background bitmap and popup bitmap
	 * @param frontImg The frontImg is a popup image which is changed to the backImg after animation.
	 * @param backImg  The backImg is a popup image which is changed to the frontImg after animation.
	 *
	 */
	public void setBitmaps(Bitmap frontImg, Bitmap backImg){
		// mPopupEffectView exists only between start() and the overlay being hidden; calling this
		// outside that span fails on null.
		mPopupEffectView.setBitmaps(frontImg, backImg);
	}

	/**
	 * Sets animation infomation
	 */
	public void setAnimationInfo(int fromX, int fromY, int toX, int toY, int duration){
		mFromX = fromX;
		mFromY = fromY;
		mToX = toX;
		mToY = toY;
		mDuration = duration;
	}

	public void firstRenderingFinished() {}

	public void animationEnded(GLAnimationInfo.AnimationType type) {
		mIsAnimating = false;

		if(mListener != null) {
			mListener.animationEnded();
		}
		// The listener has already been told that the animation ended. The overlay is removed 100
		// ms later.
		mHandler.postDelayed(mHidePopupWindow, 100);
	}

	public void animationStarted(GLAnimationInfo.AnimationType type) {
		mIsAnimating = true;

		if(mListener != null){
			mListener.animationStarted();
		}
	}
}
