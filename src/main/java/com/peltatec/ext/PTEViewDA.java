package com.peltatec.ext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.samsung.graphics.GLAnimation;
import com.samsung.graphics.GLAnimationInfo;
import com.samsung.graphics.math.Vector2;
import com.samsung.uieffect.pte.PTERenderer;
import com.samsung.uieffect.pte.PTEView;
import com.samsung.uieffect.pte.PageBitmapLoader;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * GLSurfaceView that hosts a PTERendererDA. It passes touches to the renderer and the gesture
 * detector, and forwards its own gesture callbacks to an optional external listener.
 */
public class PTEViewDA extends GLSurfaceView implements GestureDetector.OnGestureListener{
    protected PageBitmapLoader mPageBitmapLoader = null;
    protected boolean mUseTouchInteraction = false;
    protected final PTERendererDA mRenderer;
    protected final GestureDetector mGestureDetector;
    protected Vector2 mPageOffset = new Vector2( 0, 0 );
    protected Vector2 mPageSize = new Vector2( 0, 0 );
    
    private boolean mTranslucent = false;
    protected PTEView.TouchListener mTouchListener = null;
    public static final String LOG_TAG = "PTEViewDA";
    public static final boolean DEBUG = false;
    private boolean debug = false;
    private String logTag = LOG_TAG;
    private SurfaceHolder mCurrentSurfHolder;
    
    /**
     * setUseTranslucent installs the config chooser before setRenderer. GLSurfaceView rejects
     * setEGLConfigChooser once a renderer is set.
     */
    public PTEViewDA(Context context, boolean useGles20) {
        super(context);
        setUseTranslucent( true, useGles20 );
        
        try{
            mRenderer = new PTERendererDA( context, this, useGles20 );
            setRenderer( mRenderer );
        }
        catch(Throwable e){
            // Any failure is rethrown as ExceptionInInitializerError carrying only the message, so
            // no instance exists with an unassigned final field.
            throw new ExceptionInInitializerError( "PTEViewDA constructor: Failed in creating/setting renderer. " + e.getMessage() );
        }
       
        try{
            mGestureDetector = new GestureDetector( this);
        }
        catch(Throwable e){
            throw new ExceptionInInitializerError("PTEViewDA constructor: Failed in creating/setting gesture-detector. " + e.getMessage() );
        }        
    }

    /**
     * Use for selecting PTEViewDA Component from xml
     * @param context
     * @param attrs
     */
    public PTEViewDA(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    /**
     * Use for selecting PTEViewDA Component from xml
     * @param context
     * @param attrs
     */
    public PTEViewDA(Context context, AttributeSet attrs, boolean useGles20 ) {
        super(context, attrs );
        // This constructor never calls setUseTranslucent, so mTranslucent stays false and
        // surfaceChanged applies RGB_565.
        setEGLConfigChooser(8,8,8,8, 16, 0);
        
        try{
            mRenderer = new PTERendererDA( context, this, useGles20 );
            setRenderer( mRenderer );
        }
        catch(Throwable e){
            throw new ExceptionInInitializerError( "PTEViewDA constructor: Failed in creating/setting renderer. " + e.getMessage() );
        }
       
        try{
            mGestureDetector = new GestureDetector( this);
        }
        catch(Throwable e){
            throw new ExceptionInInitializerError("PTEViewDA constructor: Failed in creating/setting gesture-detector. " + e.getMessage() );
        }        
    }
    
    /**
     * Must run before setRenderer. In the constructor mCurrentSurfHolder is still null, so the
     * format is applied later in surfaceChanged.
     */
    protected void setUseTranslucent( boolean translucent, boolean bUseGL20 )
    {
        mTranslucent = translucent;
        if( mTranslucent )
        {
            if(bUseGL20){
                setEGLConfigChooser( new SafeConfigChooser(8, 8, 8, 8, SafeConfigChooser.EGL_2X ) );
            }
            else{
                setEGLConfigChooser( new SafeConfigChooser(8, 8, 8, 8, SafeConfigChooser.EGL_1X ) );
            }
            if( mCurrentSurfHolder != null ){
                mCurrentSurfHolder.setFormat( PixelFormat.TRANSLUCENT );
            }
        } else {
        // RGB_565
            if( mCurrentSurfHolder != null ){
                mCurrentSurfHolder.setFormat( PixelFormat.RGB_565 );
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Without drag control the event is ignored but still reported as consumed.
        if( mRenderer.hasDragControl() ){
        	if( mTouchListener != null && mTouchListener.onTouchEvent(e) )
        	{
                // A listener that consumes the event stops it here, before the gesture detector
                // and the renderer see it.
                return false;
        	}
            if( mUseTouchInteraction ){
                mGestureDetector.onTouchEvent( e );
            }
            mRenderer.onTouchEvent( e );
        }
        return true;
    }

    /**
     * Set the region on device screen, where file to be drawn.
     *
     * @param offsetX  Distance between top-left corners of the regions projections to the x-axis: Device_Screen_region_x - File_Region_x
     * @param offsetY  Distance between top-left corners of the regions projections to the y-axis: Device_Screen_region_y - File_Region_y
     * @param sizeX    Region size along the x-axis in pixels.
     * @param sizeY    Region size along the y-axis in pixels.
     */
    public void setPageRegion(float offsetX, float offsetY, float sizeX, float sizeY) {
        mRenderer.setPageRegion(offsetX, offsetY, sizeX, sizeY);
    }
    
    /**
     * Set page shadow during page-deformation.
     * 
     * @param bEnableShadow If true, there will be a shadow falling from the paper.
     *            This slows down the performance a little.
     */
    public void enableShadow(boolean bEnableShadow) {
        mRenderer.enableShadow(bEnableShadow);
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        mRenderer.destroy();
        super.surfaceDestroyed( holder );
    }

    /**
     * Gets the Page Turn Renderer of this view.
     * 
     * @return PageTurnRenderer of This View.
     */
     public PTERendererDA getRenderer() {
        return mRenderer;
    }
     
    /**
    * Set current and neighboring page bitmaps to PTEView.
    * 
    *  bitmaps should contain 3 or 4 elements based on One or Two page PageType respectively.
    *  
    *  setPageType or setPageBitmaps should be called before render() as render() is private 
    *  library function and user should keep calling requestRender().
    *  
    *  One page Type:
    *  [0] -- Top page bitmap.
    *  [1] -- Right page bitmap.
    *  [2] -- Current page bitmap.
    *  [3] -- Left page bitmap.
    *  
    *  Two Page Type:
    *  [0] -- Top page bitmap.
    *  [1] -- Left page bitmap.
    *  [2] -- Right page bitmap.
    *
    *  @param bitmaps
    */
   public void setPageBitmaps(Bitmap[] bitmaps) {
       // Precondition: bitmaps is non-null and indices 1 and count minus offset are in range.
       // Backward paging depends on bitmaps[1]; forward paging depends on bitmaps[count - 3] in
       // one-page mode and bitmaps[count - 2] otherwise. For example, 4 bitmaps in one-page mode
       // give index 1.
       int count = bitmaps.length;
       int offset = 0;
       if( mRenderer.getPageType() == PTERenderer.PageType.ONE_PAGE)
       {
           offset = 3;
       }else{
           offset = 2;
       }
       boolean mEnableBackwardPaging = bitmaps[1] != null ? true : false;
       boolean mEnableForwardPaging = bitmaps[(count - offset)] != null ? true : false;
       if( debug ){
           Log.i(logTag, "setPageBitmaps Before");
       }
       // The bitmaps are handed over before the paging flags are set, and the redraw is requested
       // last.
       mRenderer.setPageBitmaps( bitmaps);
       mRenderer.setForwardEnabling(mEnableForwardPaging);
       mRenderer.setBackwardEnabling(mEnableBackwardPaging);
       if( debug ){
           Log.e(logTag, "setPageBitmaps After");
       }
       requestRender();
   }
    
    /**
     * Set current and neighboring page bitmaps to the PTEView for animation.
     * 
     *  bitmaps should contain 3 or 4 elements based on one or two page type respectively and 
     *  bitmapSrcRects should contain same number of entries as bitmaps.
     *  
     *  SetPageType or setPageBitmaps should be called before render() as render() is private 
     *  library function and user should keep calling requestRender().
     *  
     *  If you use the second setPageBitmaps() method, then the first one does not need to be
     *  called.
     *  
     *  One page Type:
     *  [0] -- Top page bitmap.
     *  [1] -- Right page bitmap.
     *  [2] -- Current page bitmap.
     *  [3] -- Left page bitmap.
     *  
     *  Two Page Type:
     *  [0] -- Top page bitmap.
     *  [1] -- Left page bitmap.
     *  [2] -- Right page bitmap.
     *   
     * @param bitmaps
     * @param bitmapSrcRects
     */
    public void setPageBitmaps(Bitmap[] bitmaps, Rect[] bitmapSrcRects){
        // A null bitmaps array only logs. Null rects fall back to the single-array overload. Too
        // few rects only log, and nothing is set.
        if( bitmaps == null ){
            Log.e(logTag, "Bitmaps passed is null.");
        } else{
            int count = bitmaps.length;
            if( bitmapSrcRects == null ){
                Log.e(logTag, "bitmapSrcRects passed is null. Calling setPageBitmaps(Bitmap[] bitmaps)...");
                setPageBitmaps( bitmaps );
            }else{
                if( bitmapSrcRects.length >= bitmaps.length ){
                    for (int i = 0;i < count; ++i){
                        if(bitmaps[i] != null && bitmapSrcRects[i] != null ){
                            // A rect that is inverted, negative or outside its bitmap is reset in
                            // place to the full bitmap, which alters the caller's array. Pairs
                            // with a null entry are skipped.
                            if( bitmapSrcRects[i].left < 0 || bitmapSrcRects[i].top < 0 
                                    || bitmapSrcRects[i].left > bitmapSrcRects[i].right 
                                    || bitmapSrcRects[i].top > bitmapSrcRects[i].bottom
                                    || bitmapSrcRects[i].right > bitmaps[i].getWidth()
                                    || bitmapSrcRects[i].bottom > bitmaps[i].getHeight()){
                                Log.e(logTag, "SrcRects Exceeds the Bitmap Dimensions Setting them to Default");
                                bitmapSrcRects[i].set( 0,  0, bitmaps[i].getWidth(), bitmaps[i].getHeight());
                            }
                        }
                    }
                    
                    int offset = 0;
                    if( mRenderer.getPageType() == PTERenderer.PageType.ONE_PAGE)
                    {
                        offset = 3;
                    }else{
                        offset = 2;
                    }
                    
                    // Same index rule as setPageBitmaps(Bitmap[]).
                    boolean mEnableBackwardPaging = bitmaps[1] != null ? true : false;
                    boolean mEnableForwardPaging = bitmaps[(count - offset)] != null ? true : false; 
                    if( debug ){
                        Log.i(logTag, "setPageBitmaps Before");
                    }
                    mRenderer.setPageBitmaps( bitmaps, bitmapSrcRects);
                    mRenderer.setForwardEnabling(mEnableForwardPaging);
                    mRenderer.setBackwardEnabling(mEnableBackwardPaging);
                    if( debug ){
                        Log.e(logTag, "setPageBitmaps After");
                    }
                    requestRender();
                }
                else
                Log.e(logTag, "bitmapSrcRects doesn't have enough entries.");
            }
        }
    }
    
    
    SurfaceHolder getSurfHolderFromView() {
        return mCurrentSurfHolder;
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	// The format is reapplied on every surface change, before GLSurfaceView handles the
    	// change.
    	if( mTranslucent ){
            holder.setFormat( PixelFormat.TRANSLUCENT);
        }else{
            holder.setFormat( PixelFormat.RGB_565 );
        }
        super.surfaceChanged(holder, format, w, h);
        // Kept so a later setUseTranslucent call can change the format of the live surface.
        mCurrentSurfHolder = holder;
        
        if (mRenderer != null )
        {
        	// Resets the stored page region to the full w by h surface.
        	surfaceChangedJob( holder, format,  w, h );
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        if( mPageBitmapLoader == null ){
            if( debug )
            Log.e(logTag, "In surfaceCreated: mPageBitmapLoader is null");
        }else{
            // Each new surface triggers updatePage on the loader, if one has been set.
            mPageBitmapLoader.updatePage();
        }
    }

    public void onPause() {
        Log.v("KK", "ViewDA::onPause");
        // The animation is cancelled before GLSurfaceView pauses, and the renderer is destroyed
        // after it.
        mRenderer.cancelAnimation();
        super.onPause();
        mRenderer.destroy();
        
    }
    
    public void onResume() {
        Log.v("KK", "ViewDA::onResume");
        super.onResume();
    }

    /**
     * Set if use touch event to page move.
     * 
     * @param bUseTouchInteraction
     */
    public void setUseTouchInteraction( boolean bUseTouchInteraction ) {
        mUseTouchInteraction = bUseTouchInteraction;
    }

    /**
     * Set if drag event to page move that can be used if the renderer has drag controls.
     * 
     * @param bUseDragAnimation
     */
    public void setUseDragAnimation( boolean bUseDragAnimation ) {
        mRenderer.enableDrag( bUseDragAnimation );
    }

    /**
     * @param duration  Set time of page turn in milliseconds. 
     */
    public void setPagingDuration(int duration) {
        // Milliseconds become seconds as a float, e.g. 500 becomes 0.5f. Dividing by 1000.0f
        // avoids integer truncation.
        mRenderer.setPagingDuration( duration / 1000.0f );
    }
    
    /**
     * @param duration  Set time of page hold in milliseconds. 
     */
    public void setHoldPaging(int duration) {
        if(mRenderer != null ){
            mRenderer.setHoldPagingDuration(duration / 1000.0f);
        }
    }
  
    /**
     * @param duration  Set time of page release in milliseconds. 
     */
    public void setReleasePaging(int duration) {
        if(mRenderer != null ){
            mRenderer.setReleasePagingDuration(duration / 1000.0f);
        }
    }
    
    /**
     * @param pageBitmapLoader which is used to get access
     * to loading of current and neighboring pages
     */
    public void setPageBitmapLoader(PageBitmapLoader pageBitmapLoader) {
        // A null loader is ignored, and the previous loader stays in place.
        if( pageBitmapLoader == null ){
            if( debug )
            Log.e(logTag, "In setPageBitmapLoader: pageBitmapLoader is null");
        }else{
            mPageBitmapLoader = pageBitmapLoader;
            mRenderer.setPageBitmapLoader( pageBitmapLoader );
        }
    }
    
     /**
      * Only paging animations move the loader. A forward turn of the right page advances it and a
      * backward turn of the left page goes back. Every other combination leaves it where it is.
      */
     void animationEnded(GLAnimationInfo.AnimationType type) {
        if (type == GLAnimationInfo.AnimationType.PAGING_ANIM) {
            if( mPageBitmapLoader != null ){
                PTERenderer.PageTurnDirection dir = mRenderer.getPageDirection(); 
                PTERendererDA.MovingPage page = mRenderer.getMovingPage(); 
                if (dir == PTERenderer.PageTurnDirection.FORWARD
                        && page == PTERendererDA.MovingPage.RIGHT) {
                    mPageBitmapLoader.toNextPage();
                }
                else if (dir == PTERenderer.PageTurnDirection.BACKWARD
                        && page == PTERendererDA.MovingPage.LEFT) {
                    mPageBitmapLoader.toPrevPage();
                }
            }else{
                if ( debug )
                Log.e(logTag, "No bitmap-loader found to load more images in animationEnded()");
            }
        }
    }
    
    void animationStarted(GLAnimationInfo.AnimationType type) {
        // TODO: Implement a listener for animation starting.
    }

    void firstRenderingFinished() {
        // TODO: Implement a listener for rendering of first frame.
    }

 
    /**
     * Set the Page TYPE.
     * One or two page.
     * 
     * @param type
     */
    public void setPageType(PTERenderer.PageType type) {
        mRenderer.setPageType( type );
    }
    
    public PTERenderer.PageType getPageType() {
        return mRenderer.getPageType();
    }
    
    /**
     * Make page turning animation.
     * 
     * @param dir
     */
    public boolean doPageTurnAnimation(PTERenderer.PageTurnDirection dir) {
    
        // Returns false only for a null direction. Any non-FORWARD value maps to LEFT_TO_RIGHT, so
        // tmpDir is never null here.
        boolean turned = false;
        if (dir != null) {
            PageDeformation.MotionDirection tmpDir = null;
            if (dir == PTERenderer.PageTurnDirection.FORWARD) {
                tmpDir = PageDeformation.MotionDirection.RIGHT_TO_LEFT;
            } else {
                tmpDir = PageDeformation.MotionDirection.LEFT_TO_RIGHT;
            }

            // Do page turn animation.
            if (tmpDir != null) {
                mRenderer.doPageTurn( tmpDir );
                turned = true;
            }
        }
    
        return turned;
    }

    protected GestureDetector.OnGestureListener mGestureListener = null;
    
    /**
     * Set Gesture Listener to External APP
     * @param gestureListener
     */
    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        mGestureListener = gestureListener;
    }
    
    public boolean onDown(MotionEvent e) {
        // Not forwarded to mGestureListener.
        return false;
    }

    //method to enable/disable background color in PageTurn view
    public void enableTranslucent(boolean translucency)
    {
    	mRenderer.setTranslucentBackground(translucency);
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if( mGestureListener != null ){
            return mGestureListener.onFling(e1, e2, velocityX, velocityY);
        }
        else{
          return false;
        }
    }

    public void onLongPress(MotionEvent e) {
        if( mGestureListener != null )
        mGestureListener.onLongPress(e);
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if( mGestureListener != null )
        {
            // The listener's return value is discarded, and this method always returns false.
            mGestureListener.onScroll(e1, e2, distanceX, distanceY);
        }
        return false;
    }

    public void onShowPress(MotionEvent e) {
        if( mGestureListener != null )
        mGestureListener.onShowPress(e);
    }

    public boolean onSingleTapUp(MotionEvent e) {
        if( mGestureListener != null ){
            return mGestureListener.onSingleTapUp(e);
        }
        else{
            return false;
        }
    }
    
    public final GestureDetector getGestureDetector() {
        return mGestureDetector;
    }
    
    /**
     * Set the touch listener. TouchListener can consume the touch event and stop page camera controlls.
     */
    public void setTouchListener(PTEView.TouchListener listener) {
    	mTouchListener = listener;
    }
    
    /**
     * Set the given animation listener to the page turn renderer.
     */
    public void setAnimationListenerWithInfo(GLAnimation.AnimationListenerWithAniInfo listener) {
        mRenderer.setAnimationListenerWithInfo(listener);
    }
    
    /**
     * Set the given animation listener to the page turn renderer.
     */
    public void setAnimationListener(GLAnimation.AnimationListener listener) {
        mRenderer.setAnimationListener(listener);     
    }
    
    /**
     * Enables the Debug Logs.
     * 
     * @param enable
     */
    public void enableDebugLogs( boolean enable ){
        this.debug = enable;
    }
    
    /**
     * Returns true if debug logs are enabled, false otherwise.
     * 
     * @return Returns the debug mode states.
     */
    public boolean areDebugLogsEnabled() {
        return this.debug;
    }
    public void setLogTag(String logTag){
        if( logTag != null && !logTag.isEmpty()) {
            // A null or empty tag keeps the current one.
            this.logTag = new String(logTag);
        }
    }
    
    public String getLogTag(){
        return logTag;
    }
    

    /**
     * Resets the page region to the whole surface after its size changed.
     */
    protected void surfaceChangedJob( SurfaceHolder holder, int format, int w, int h )
    {
    	// Only the stored region fields change here. The renderer is not called.
    	mPageOffset.x = 0;
   	    mPageOffset.y = 0;
   	    mPageSize.x   = w;
   	    mPageSize.y   = h;
    }
    
    public void setPageRegion( Point offset, Point pageSize )
    {
    	if( mRenderer != null )
    	{
    		// The same two Vector2 objects are overwritten and passed to the renderer on every
    		// call.
    		mPageOffset.x = offset.x;
			mPageOffset.y = offset.y;
			mPageSize.x   = pageSize.x;
			mPageSize.y   = pageSize.y;
    		
			mRenderer.setPageRegion( mPageOffset, mPageSize );
    	}
    }
    public void enableTransparent( boolean toggleTransparency )
    {
    	if( mRenderer != null ){
    		mRenderer.enableTransparency( toggleTransparency );
    	}
    }
    public void setForwardEnabling(boolean forwardEnabled)
    {
    	if( mRenderer != null ){
    		mRenderer.setForwardEnabling( forwardEnabled );
    	}
    }
    
    public void setBackwardEnabling(boolean backwardEnabled)
    {
    	if( mRenderer != null ){
    		mRenderer.setBackwardEnabling( backwardEnabled );
    	}
    }
    /**
     * Chooses an EGL config with the requested colour sizes and GLES version, lowering the depth
     * size until a match is found.
     */
    public class SafeConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
    	private final String TAG = "SafeConfigChooser"; 
        public static final int EGL_1X = 1;
        public static final int EGL_2X = 2;
    	
        /**
         * Renderable-type bits for GLES 1.x and 2.0, which EGL10 does not define.
         */
        private static final int EGL_OPENGL_ES_BIT 	= 1;
    	private static final int EGL_OPENGL_ES2_BIT = 4;
    	    	
    	//Red, Green, Blue, Alpha precision bits.
    	private int mRed = 5;
    	private int mGreen = 6;
    	private int mBlue = 5;
    	private int mAlpha = 0;
    	
        private int mEGLVersion = EGL_1X;

    	
        public SafeConfigChooser( int red, int green, int blue, int alpha, int eglVersion  ) {
    		mRed = red;
    		mGreen = green;
    		mBlue = blue;
    		mAlpha = alpha;
    		mEGLVersion = eglVersion;
    	}
		
		
    	private void logConfig(EGL10 egl, EGLDisplay display, EGLConfig config){
    	}
    	
    	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        	
	        EGLConfig properconfig = null;
	        // At most 20 matching configs are read per attempt.
	        EGLConfig[] configs = new EGLConfig[20];
	        int[] result = new int[1];
    		// Depth sizes tried in order: 24, 20, 16, 12 and 8. The loop stops once the depth
    		// reaches 4, and null is returned if nothing matched.
    		int depthbit = 24;//prefer 24
	        
	        	//default use es 1.0
	    		        	
	        	int numOfBit = EGL_OPENGL_ES_BIT;
	        	// Any version other than EGL_1X requests GLES 2.0.
	        	if( mEGLVersion != EGL_1X )
	            	numOfBit = EGL_OPENGL_ES2_BIT;//get a attempt for es 2.0    			
	        	
	        	while(true)
	        	{  
	        		if( depthbit  <= 4 )break;
					
					int[] attr = new int[] {
			    			EGL10.EGL_RED_SIZE, mRed,
			    			EGL10.EGL_GREEN_SIZE, mGreen,
			    			EGL10.EGL_BLUE_SIZE, mBlue, 
			    			EGL10.EGL_ALPHA_SIZE, mAlpha,
			    			EGL10.EGL_DEPTH_SIZE, depthbit,
			    			EGL10.EGL_RENDERABLE_TYPE, numOfBit, //es 1.0 or es2.0
			    			EGL10.EGL_NONE 
			    		};
					    
					egl.eglChooseConfig(display, attr, configs, configs.length,  result);//try get properconfig
						  					
					for( int i = 0; i < result[0]; i++ )
					{
						logConfig(egl, display, configs[i]);
					}
					
					if( result[0] > 0 )
				  	{       
						// The last config in the returned list is chosen.
						properconfig = configs[result[0] - 1];
						logConfig(egl, display, properconfig);
						break;
				  	}    
					
					depthbit -= 4;//decrease 4 bits per loop					
	        	}//end of loop    			 				        			        		
	        	
	        	return properconfig;
        }	       	        	
    }	   
}
