/*
 * Shows a page-turn animation in its own window over an activity, at a fixed position and size.
 * Each forwardPaging or backwardPaging call records a direction, builds a fresh FrameLayout
 * holding a PageFlipView, applies the settings stored here, pins the screen orientation and adds
 * the layout through the WindowManager. When the view reports its first buffer swap, the recorded
 * direction starts one page-turn animation. stopPTE posts HidePTEWindow, which restores the
 * orientation and removes the window. Animation start and end events from the view are passed on
 * to the optional PTEListener.
 */
package com.samsung.uieffect.pte.old;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.samsung.uieffect.pte.PageBitmapLoader;

public class PageTurnEffect implements PageFlipView.AnimationListener {
	// 애니매이션 시작 및 종료 상태
	private final int ANIMATION_STARTED = 1;
	private final int ANIMATION_ENDED = 2;
	
	/**
	 * Turn waiting to be started on the next buffer swap; swapBufferFinished consumes it and sets
	 * it back to NONE.
	 */
	private PageTurnDirection mPageTurnDirection = PageTurnDirection.NONE;
	private Activity mActivity;
    private WindowManager mWindowManager;
    private Handler mHandler;
    private HidePTEWindow mHidePTEWindow;
    private FrameLayout mFrameLayout;
    private PageFlipView mPageFlipView;
    
    
    private PageBitmapLoader mPageBitmapLoader;
    private PTEListener mPTEListener;
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;
    private boolean mTranslucent;
    private boolean mAntiAliasing;
    
    private PageFlipView.PagingDirection mPagingDirection;
    private GestureDetector.OnGestureListener mGestureListner;
    private Boolean mTouchInteraction;
    private int mHoldAnimationDuration;
    private int mReleaseAnimationDuration;
    private int mPagingAnimationDuration;
    
    /**
     * Orientation the activity requested before the window was shown; -1 until the first show, and
     * restored by HidePTEWindow.
     */
    private int mOrgOrientation;

    
    public PageTurnEffect(Activity activity, PageBitmapLoader loader, final PTEListener pteListener, int x, int y, int width, int height, boolean translucent, boolean antiAliasing) throws Exception
    {
    	if (activity == null) 
    		throw new Exception("activity is null.");
    	
    	if (loader == null)
    		throw new Exception("loader is null.");
    	
		// Width and height must be at least 3: for example, width 2 throws while width 3 passes.
		if (x < 0 || y < 0 || width <= 2 || height <= 2)
			throw new Exception("some parameters for position are invalid value.");

		mActivity = activity;
		mWindowManager = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
		// Bound to the looper of the constructing thread, so posted hides run there after the
		// current message finishes.
		mHandler = new Handler();
		mHidePTEWindow = new HidePTEWindow();
		mFrameLayout = null;
		mPageFlipView = null;
    	
    	mPageBitmapLoader = loader;
    	mPTEListener = pteListener;
    	mX = x;
    	mY = y;
    	mWidth = width;
    	mHeight = height;
    	mTranslucent = translucent;
    	mAntiAliasing = antiAliasing;
    	
    	// mTranslucent and mAntiAliasing are always disabled.
    	mTranslucent = false;
    	mAntiAliasing = false;
    	
    	// set default values.
    	mPagingDirection = PageFlipView.PagingDirection.HORIZONTAL;
    	mGestureListner = null;
    	// Unlike a bare PageFlipView, touch is off unless setTouchInteraction enables it.
    	mTouchInteraction = false;
    	// Copies the global defaults now; ShowPTEView writes these values back into those globals
    	// on every show.
    	mHoldAnimationDuration = PageDefines.PAGE_HOLDING_DURATION;
    	mReleaseAnimationDuration = PageDefines.PAGE_BACK_RELEASING_DURATION;
    	mPagingAnimationDuration = PageDefines.PAGE_PAGING_ANIMATION_DURATION;
    	
    	mOrgOrientation = -1;
	}
	
	public void forwardPaging() {
		mPageTurnDirection = PageTurnDirection.FORWARD;
		ShowPTEView();
	}
	
	public void backwardPaging() {
		mPageTurnDirection = PageTurnDirection.BACKWARD;
		ShowPTEView();
	}
	
	public void stopPTE() {
		HidePTEView();
	}
	
	/**
	 * Any configuration change hides the window instead of relaying it out, so the next paging
	 * call rebuilds it for the new orientation.
	 */
	public void configurationChanged(Configuration newConfig) {
    	stopPTE();
	}
	
	public void setPageBitmaps(Bitmap[] bitmaps) {
		// This call needs the view created by forwardPaging or backwardPaging. mPageFlipView is
		// null before the first show and after a hide.
		mPageFlipView.setPageBitmaps(bitmaps);
	}
	
	/**
	 * Applied at once if a view is showing, and kept so the next view built by ShowPTEView gets it
	 * too.
	 */
	public void setGestureListener(GestureDetector.OnGestureListener listener) {
		mGestureListner = listener;
		if (mPageFlipView != null)
			mPageFlipView.setGestureListener(listener);
	}
	
	public void setPagingDirection(PagingDirection pagingDirection) {
		
		PageFlipView.PagingDirection dir = PageFlipView.PagingDirection.HORIZONTAL;
		if (pagingDirection == PagingDirection.VERTICAL)
			dir = PageFlipView.PagingDirection.VERTICAL;
		
		// Only stored: a view already showing keeps its direction until the next paging call
		// rebuilds it.
		mPagingDirection = dir;
	}
	
	public void setTouchInteraction(Boolean enable) {
		mTouchInteraction = enable;
	}
	
	public void setHoldAnimationDuration(int duration) {
		mHoldAnimationDuration = duration;
	}
	
	public void setReleaseAnimationDuration(int duration) {
		mReleaseAnimationDuration = duration;
	}
	
	public void setPagingAnimationDuration(int duration) {
		mPagingAnimationDuration = duration;
	}
	
	
	// #################### Animation Listener Interface ####################
	@Override
	public void animationStarted() {
        if ( mPTEListener != null )
        	mPTEListener.animationStarted();
	}
	
	@Override
	public void animationEnded() {
        if ( mPTEListener != null )
        	mPTEListener.animationEnded();
	}	
	
	@Override
	public void swapBufferFinished() {
		
		// PageFlipView calls this after every swap, including each timer-driven frame; resetting
		// to NONE below makes only the first swap after a paging call start an animation.
		if (mPageTurnDirection == PageTurnDirection.NONE) 
			return;
		
		if (mPageTurnDirection == PageTurnDirection.FORWARD)
			mPageFlipView.doPageTurnAnimation(PageFlipView.PageTurnDirection.FORWARD);
		else if (mPageTurnDirection == PageTurnDirection.BACKWARD)
			mPageFlipView.doPageTurnAnimation(PageFlipView.PageTurnDirection.BACKWARD);
		
		mPageTurnDirection = PageTurnDirection.NONE;
	}
	
	
	// #################### Private functions ####################
    private void ShowPTEView() {
		mActivity.getWindowManager().getDefaultDisplay().getOrientation();
		
		// Drops a pending posted hide so it cannot later remove the new window, then hides any
		// window still open so two windows never stack.
		mHandler.removeCallbacks(mHidePTEWindow);
		mHidePTEWindow.run();
		// Read after the hide above restores the earlier orientation, so repeated shows keep the
		// orientation from before the first one.
		mOrgOrientation = mActivity.getRequestedOrientation();
		int currentOrientation = getCurrentOrientation();
		mActivity.setRequestedOrientation(currentOrientation);
		
		mFrameLayout = new FrameLayout(mActivity);
		mPageFlipView = new PageFlipView(mActivity);
    	mPageFlipView.setPageBitmapLoader(mPageBitmapLoader);
    	mPageFlipView.setAnimationListener(this);
    	mPageFlipView.setUseAntiAliasing(mAntiAliasing);
    	mPageFlipView.setTranslucentView(mTranslucent);
    	mPageFlipView.setPagingDirection(mPagingDirection);
    	mPageFlipView.setGestureListener(mGestureListner);
    	mPageFlipView.setTouchInteraction(mTouchInteraction);
    	// These setters write PageDefines static fields, so the durations are shared by every
    	// PageFlipView in the process.
    	mPageFlipView.setHoldAnimationDuration(mHoldAnimationDuration);
    	mPageFlipView.setReleaseAnimationDuration(mReleaseAnimationDuration);
    	mPageFlipView.setPagingAnimationDuration(mPagingAnimationDuration);
		mFrameLayout.addView(mPageFlipView);
		
		WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams();
    	layoutParam.x = mX;
    	layoutParam.y = mY;
    	layoutParam.width = mWidth;
    	layoutParam.height = mHeight;
 
		mWindowManager.addView(mFrameLayout, layoutParam);		
		Log.e("Calendar", "ShowPTEView");
    }
    
    private void HidePTEView() {
    	// A zero delay still defers the removal to a later message on mHandler, so a forwardPaging
    	// call made before then cancels it.
    	mHandler.postDelayed(mHidePTEWindow, 0);
    }
    
    private void sendPTEMessage(int msgID) {
    	Message msg = new Message();
    	msg.what = msgID;
		if(mHandler.hasMessages(msgID))
			mHandler.removeMessages(msgID);
		mHandler.sendMessage(msg);
    }
    
    private int getCurrentOrientation() {
    	// Maps display rotation to a requested orientation so the window keeps the current one:
    	// for example, ROTATION_90 gives 0 (landscape) and unknown values fall back to portrait.
    	int currentOrientation = 1; // Portrait
    	
    	switch (mActivity.getWindowManager().getDefaultDisplay().getOrientation()) {    		
		case Surface.ROTATION_90:
			currentOrientation = 0; // landscape
			break;
		
		case Surface.ROTATION_180:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; // reverse portrait
			break;
		
		case Surface.ROTATION_270:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; // reverse landscape
			break;
		
		case Surface.ROTATION_0:
		default: 
			// portrait
			currentOrientation = 1; // portrait
			break;
		}
    	
    	return currentOrientation;
    }
    
    
	// #################### Enums ####################
    /**
	 * Paging direction enums. It's can be used to set paging direction.
	 */
	public enum PagingDirection {
		HORIZONTAL, VERTICAL
	}
    
	private enum PageTurnDirection {
		NONE, FORWARD, BACKWARD
	}
	
	
	// #################### Inner classes ####################
	public interface PTEListener {
		void animationStarted();		
		void animationEnded();		
	}
	
	private class HidePTEWindow implements Runnable {
		@Override
		public void run() {
			// A null view means nothing is shown, which makes repeated hides, or a hide before any
			// show, do nothing.
			if (mPageFlipView != null) {
				mActivity.setRequestedOrientation(mOrgOrientation);
				mWindowManager.removeView(mFrameLayout);
				mFrameLayout = null;
				mPageFlipView = null;
				Log.e("Calendar", "HidePTEView");
			}
		}
	}
}
