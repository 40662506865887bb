package com.samsung.uieffect.pte.old;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.samsung.graphics.EGLInitializer;
import com.samsung.uieffect.pte.PageBitmapLoader;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

/**
 * Surface view that draws the page-flip effect in its own EGL context. Timer ticks arrive through
 * PageTimer.CallBack, and the renderer reaches back through PageFlipViewMediator.
 */
public class PageFlipView extends SurfaceView implements SurfaceHolder.Callback, PageTimer.CallBack, PageFlipViewMediator {
	
	private boolean mLog = false;
	
	// EGL 초기화, 해제를 위한 member variables
	private EGLInitializer mEGLInitializer;
	private Boolean mDestroyedEGL;
	
	// Member variables
	private PageFlipRenderer mPageFlipRenderer;
	private Boolean mUseTouchInteraction;
	private Boolean mFirstSurfaceChange;
	private Boolean mInvisible;
	
	// Option parameters
	private Boolean mUseAntiAliasing = false;
	private Boolean mUseTranslucentView = false;
	private AnimationListener mAnimationListener;

	// for timer
	private int mCounter;
	private PageTimer mRenderTimer;

	// draw를 위한 handle과 시간 단위 총수
	private Handler mMainHandler;
	
	// surfaceview의 현재 SurfaceHolder 저장
	private SurfaceHolder mSurfaceHolder;
	private GL10 mGL;

	// surface width, height
	private int mWidth;
	private int mHeight;
		
	public PageFlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMembers(context);
	}

	public PageFlipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMembers(context);
	}
	
	public PageFlipView(Context context) {
		super(context);
		initMembers(context);
	}
	
	private void initMembers(Context context) {

		// surfaceview의 대한 holder 요청
		mSurfaceHolder = this.getHolder();
		mSurfaceHolder.addCallback(this);
	    mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		
	    // pagefliprenderer 생성
	    mPageFlipRenderer = new PageFlipRenderer(context);
	    mPageFlipRenderer.setViewMediator(this);

		// 타이머 객체 생성
		mCounter = 0;
		// First tick comes after 10 ms, then one every 16 ms (1000/16 ≈ 62 ticks per second).
		// onTimer and the handler act only on ticks with this name.
		mRenderTimer = new PageTimer(PageFlipView.this, "render_timer", 10, 16);
		
		// Timer ticks come on the Timer's own thread and are relayed through this handler, so
		// draw() runs on the thread that built the view.
		mMainHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				String name = (String)msg.obj;
				// Ticks that are still queued after endTimer are dropped here, so no frame is
				// drawn once the animation has stopped.
				if(name == "render_timer" && mRenderTimer.isRunning() == true)
					draw(mGL);
			}
		};
		
		// EGL 해제를 위한 boolean 변수 초기화
		mDestroyedEGL = false;
		
		// surfaceChanged가 최초로 호출될 때 true로 초기화를 위한 변수
		mFirstSurfaceChange = true;
		
		// Surface view가 보이지 않는 상태를 나타내는 변수
		mInvisible = true;
		
		mUseTouchInteraction = true;
		
		// 애니매이션 리스너 초기화
		mAnimationListener = null;
		
		mUseAntiAliasing = false;
		mUseTranslucentView = false;
		
		// Surface view의 width, height
		mWidth = -1;
		mHeight = -1;
	}

	/////////////////////////////////
	// Initialize OpenGL surface functions
	/////////////////////////////////
	private void initEGL() {
		
		// EGLInitializer가 없으면 새로 생성
		if (mEGLInitializer == null) {
			// EGL configuration
			// R, G, B, A, depth, stencil
			int configSpec[] = {8, 8, 8, 8, 16, 4};
			// An opaque view uses RGB565 with no alpha, which matches the RGB_565 surface format
			// set in setTranslucentView. A translucent view needs 8-bit alpha.
			if (mUseTranslucentView == false) {
				// R:5, G:6, B:5, A:0 ==> configSpec = {5, 6, 5, 0, 16, 4};
				configSpec = new int [] { 5, 6, 5, 0, 16, 4 };
			}
			
	        // Check anti-aliasing
			int mSamples = 0;
	        int mSampleBuffer = 0;
	        // With anti-aliasing on, the config asks for 4 samples in one sample buffer. Both stay
	        // 0 otherwise.
	        if (mUseAntiAliasing == true) {
		        mSamples = 4;
		        mSampleBuffer = 1;
	        }
			
	        // EGL attribute list of key/value pairs, ended by EGL_NONE.
	        int list[] = {
	        		EGL10.EGL_RED_SIZE, configSpec[0],
	        		EGL10.EGL_GREEN_SIZE, configSpec[1],
	        		EGL10.EGL_BLUE_SIZE, configSpec[2],
	        		EGL10.EGL_ALPHA_SIZE, configSpec[3],
	        		EGL10.EGL_DEPTH_SIZE, configSpec[4],
	        		EGL10.EGL_STENCIL_SIZE, configSpec[5],
	        		EGL10.EGL_SAMPLES, mSamples,
	        		EGL10.EGL_SAMPLE_BUFFERS, mSampleBuffer,
	               	EGL10.EGL_NONE
	        };
						
			// Options are read only when a new initializer is built. That happens on the first
			// surface, or after destroyEGL has cleared the old one, so set options before either.
			mEGLInitializer = new EGLInitializer(this, list);
			mEGLInitializer.setAttributeInfo(configSpec[0], configSpec[1], configSpec[2], configSpec[3], configSpec[4], configSpec[5]);
		}
		
		mEGLInitializer.initEGL();
		mGL = mEGLInitializer.mGL;
	}

	//////////////////////////////////////
	// Destroy OpenGL surface
	/////////////////////////////////////
	private void destroyEGL() {

		// Can run more than once. After the first call, only the flag below is set.
		if (mEGLInitializer != null) {
			mEGLInitializer.cleanupGL();
			mEGLInitializer = null;
		}

		// This flag makes surfaceChanged build a new context and makes setPageBitmaps refuse to
		// upload.
		mDestroyedEGL = true;		
	}
	
	/////////////////////////////////////
	// Render OpenGL surface
	/////////////////////////////////////
	private void draw(GL10 gl) {		
		// Nothing is drawn while the surface is treated as hidden. That covers a 1x1 or
		// non-positive size and the time before the first valid surfaceChanged.
		if(mInvisible == false) {
			mPageFlipRenderer.onDrawFrame(gl);
			// Listeners hear about the frame only after the swap, so a page turn queued by
			// PageTurnEffect starts once a frame is on screen.
			mEGLInitializer.swapBuffers();
			mPageFlipRenderer.onSwapBufferFinished();
			if( mAnimationListener != null)
				mAnimationListener.swapBufferFinished();
		}
	}
    
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches go to the renderer only while visible and enabled. Otherwise SurfaceView's
		// default handling applies.
		if (mInvisible == false && mUseTouchInteraction == true)
			return mPageFlipRenderer.onTouchEvent(event);
		else
			return super.onTouchEvent(event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(mLog)	Log.e(PageDefines.TAG, "surfaceCreated");
		
		// The context built here is kept by the first valid surfaceChanged instead of being
		// rebuilt.
		initEGL();
		mPageFlipRenderer.onSurfaceCreated(mGL, null);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		if(mLog)	Log.e(PageDefines.TAG, "onSurfaceChanged width:" + width +", height:" + height);
		// A 1x1 or non-positive size counts as hidden, so drawing stops and the EGL context is
		// released.
		if( (width == 1 && height == 1) || width <= 0 || height <= 0 ) {
			mInvisible = true;
			destroyEGL();
		} else {
			mInvisible = false;
			
			// The timer is stopped before the context may be destroyed below, so queued ticks are
			// ignored by the handler's isRunning check.
			endAnimation();
			
			// The first valid change keeps the context from surfaceCreated. Later changes rebuild
			// it for the new surface.
			if(mFirstSurfaceChange == false)
		    	destroyEGL();
		 	else
		    	mFirstSurfaceChange = false;
			
			// Initialize EGL
		    if (mDestroyedEGL == true) {
		    	initEGL();
		    	mDestroyedEGL = false;
		    }
		    
		    mPageFlipRenderer.onSurfaceChanged(mGL, width, height);

			// One frame is drawn right away, so the surface has content before any timer tick.
			draw(mGL);
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(mLog)	Log.e(PageDefines.TAG, "surfaceDestroyed");

		// 타이머 해제
		endAnimation();
		
		// EGL 해제
		mInvisible = true;
		destroyEGL();
	}

	@Override
	public void onTimer(String name) {
		if(name == "render_timer") {
			Message toMain = mMainHandler.obtainMessage();
			toMain.obj = name;
			toMain.what = PageDefines.PAGE_ANIMATION_TIMER_ID;
			
			// A pending tick is replaced rather than stacked, so a busy UI thread holds at most
			// one queued draw.
			if(mMainHandler.hasMessages(PageDefines.PAGE_ANIMATION_TIMER_ID))
				mMainHandler.removeMessages(PageDefines.PAGE_ANIMATION_TIMER_ID);
			
			mMainHandler.sendMessage(toMain);
		}
	}
	
	@Override
	public void startAnimation() {
		mRenderTimer.startTimer();
		
		if( mAnimationListener != null)
			mAnimationListener.animationStarted();
	}
	
	@Override
	public void endAnimation() {
		mRenderTimer.endTimer();
		
		// The timer stops first. animationEnded is reported only if the renderer still says it is
		// animating.
		if( mAnimationListener != null && isAnimating() == true)
			mAnimationListener.animationEnded();
	}
	
	@Override
	public void requestRender() {
		// Draws at once on the caller's thread, apart from the timer.
		draw(mGL);
	}
	
	/**
	 * Call this method after EGL has been initialized.
	 * And page bitmaps consists of bitmap array of previous page, current page and next page.
	 * 
	 * @param   bitmaps  An array of  page bitmaps  including previous page, current page and next page.
	 * @return  nothing.
	 */
	public void setPageBitmaps(Bitmap[] bitmaps) {
		
		// While hidden, the call is ignored without a log. After the EGL is torn down, it logs and
		// returns.
		if(mInvisible == true) return;
		
		// PageFlipView의 Surface가 준비된 상태에서 PageBitmap을 세팅해도 됨
		if (mPageFlipRenderer == null || mDestroyedEGL == true) {
			
			if (mPageFlipRenderer == null)
				Log.e(PageDefines.TAG, "PageFlipRenderer instance is not initilized.");
			else if (mDestroyedEGL == true)
				Log.e(PageDefines.TAG, "EGL was destroyed, please call this function after EGL is initialized.");
			
			return;
		}
		
		mPageFlipRenderer.setPageBitmaps(mGL, bitmaps);
		
		// Swapped directly. Unlike draw(), this neither notifies the renderer's
		// onSwapBufferFinished nor the listener.
		if (mEGLInitializer != null) {
			mEGLInitializer.swapBuffers();
		}
	}
	
	/**
	 * Set PageBitmapLoader instance to PageFlipRenderer
	 * 
	 * @param[in]    loader		An PageBitmapLoader instance that can load page bitamps
	 * @return       void
	 * 
	 */
	public void setPageBitmapLoader(PageBitmapLoader loader) {
		if(mPageFlipRenderer != null) mPageFlipRenderer.setPageBitmapLoader(loader);
	}	
	
	/**
	 * Add touch area which will not be catched by surface view
	 * 
	 * @param[in]    screenMode		A screen mode that an app should register
	 * @param[in]    area		A screen area which touch event will not be not consumed
	 * @return       void
	 * 
	 */
	public void addBypassTouchArea(int screenMode, Rect area) {
		if( mPageFlipRenderer != null)	mPageFlipRenderer.addBypassTouchArea(screenMode, area);
	}
	
	/**
	 * Reset all saved bypass touch area in this application
	 * 
	 * @param   screenMode		A screen mode that an app should register
	 * @return  void
	 * 
	 */
	public void resetBypassTouchArea(int screenMode){
		if( mPageFlipRenderer != null)	mPageFlipRenderer.resetBypassTouchArea(screenMode);
	}
	
	/**
	 * Set GestureDetector.OnGestureListener instance to PageFlipRenderer
	 * 
	 * @param[in]    listener		An OnGestureListener instance
	 * @return       void
	 * 
	 */
	 public void setGestureListener(GestureDetector.OnGestureListener listener) {	
		 if( mPageFlipRenderer != null)
			 mPageFlipRenderer.setGestureListener(listener);
	 }
	
	/**
	 * Set paging direction
	 * 
	 * @param[in]    pagingDirection	A PagingDirection value that paging direction wants to be
	 * @return       void
	 */
	
	public void setPagingDirection(PagingDirection pagingDirection) {
		if(mPageFlipRenderer != null) {
			if(pagingDirection == PagingDirection.HORIZONTAL)
				mPageFlipRenderer.setPagingDirection(PageFlipRenderer.PagingDirection.HORIZONTAL);
			else
				mPageFlipRenderer.setPagingDirection(PageFlipRenderer.PagingDirection.VERTICAL);	
		}
	}

	public PagingDirection getPagingDirection() {
		PagingDirection retDirection = PagingDirection.HORIZONTAL;
		
		// Any renderer direction other than VERTICAL is reported as HORIZONTAL.
		if(mPageFlipRenderer.getPagingDirection() == PageFlipRenderer.PagingDirection.VERTICAL)
			retDirection = PagingDirection.VERTICAL;
		
		return retDirection;
	}
	
	public void setTouchInteraction(Boolean enable) {
		mUseTouchInteraction = enable;
	}

	public Boolean isAnimating() {
		Boolean ret = false;
		
		if(mPageFlipRenderer != null)
			ret = mPageFlipRenderer.isAnimating();
		
		return ret;
	}
	
	 public boolean doPageTurnAnimation(PageTurnDirection direction) {
		boolean ret = false;
		
		if(mPageFlipRenderer != null) {
			PageFlipRenderer.PageTurnDirection dir;
			if(direction == PageTurnDirection.FORWARD)
				dir =  PageFlipRenderer.PageTurnDirection.FORWARD;
			else
				dir =  PageFlipRenderer.PageTurnDirection.BACKWARD;
				 
			ret = mPageFlipRenderer.doPageTurnAnimation(dir);
		}
		
		return ret;
	}
		 
	public void setHoldAnimationDuration(int duration) {
		// These setters write static PageDefines fields, so they affect every PageFlipView in the
		// process.
		PageDefines.PAGE_HOLDING_DURATION = duration;
	}
	
	public void setReleaseAnimationDuration(int duration) {
		// One value sets both release durations.
		PageDefines.PAGE_PREV_RELEASING_DURATION = duration;
		PageDefines.PAGE_BACK_RELEASING_DURATION = duration;
	}
	
	public void setPagingAnimationDuration(int duration) {
		PageDefines.PAGE_PAGING_ANIMATION_DURATION = duration;
	}
	
	public void setUseAntiAliasing(Boolean enable) {
		mUseAntiAliasing = enable;
	}
	
	/**
	 * The surface format changes at once, but the EGL config reads this flag only when a new
	 * initializer is built.
	 */
	public void setTranslucentView(Boolean translucent) {
		mUseTranslucentView = translucent;
		if(mUseTranslucentView)
			mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		else
			mSurfaceHolder.setFormat(PixelFormat.RGB_565);
	}
	
	/**
	* Set animation listener instance to start & end animation
	* 
	* @param[in]  	listener		A listener instance that has animationStarted() & animationEnded()
	* @return       void		
	*/
	public void setAnimationListener(AnimationListener listener) {
			mAnimationListener = listener;
	}
	
	/**
	 * Horizontal or vertical paging
	 */
	public enum PagingDirection {
		HORIZONTAL, VERTICAL
	}
	
	public enum PageTurnDirection {
		FORWARD, BACKWARD
	}
	
    public interface AnimationListener {
		void animationStarted();
		void animationEnded();
		void swapBufferFinished();
	}
}
