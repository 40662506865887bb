/*
 * Turns touch input on a GLSurfaceView into page-turn animations drawn by a PTERenderer. Touch
 * down, move and up (in drag mode), plus flings and taps (through a GestureDetector), go to
 * whichever inner PTEState object is current. Idle can start a hold or a full turn, a hold becomes
 * a drag on movement, and lifting either snaps the page back or finishes the turn. The renderer
 * reports animation start and end through callbacks that are posted to AnimationHandler, which
 * lets the current state react and then notifies the registered listeners. Finishing a forward or
 * backward turn asks the PageBitmapLoader to change page and leaves a pending request that blocks
 * touch until setPageBitmaps is called.
 */
package com.samsung.uieffect.pte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.peltatec.ext.android.AERenderer;
import com.samsung.graphics.GLAnimation;
import com.samsung.graphics.GLAnimationInfo;
import com.samsung.graphics.GLEllipseAnimation;
import com.samsung.graphics.GLSinInterpolator;
import com.samsung.graphics.GLTranslateAnimation;
import com.samsung.graphics.math.Vector2;
import com.samsung.uieffect.pte.PTERenderer.PageCornerType;
import com.samsung.uieffect.pte.PTERenderer.PageTurnDirection;
import com.samsung.uieffect.pte.PTERenderer.PageType;
import com.samsung.uieffect.pte.PTERenderer.PagingDirection;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A class to implement paging using PTE
 *
 */

public class PTEView
        extends GLSurfaceView
        implements  GestureDetector.OnGestureListener,
                    GLAnimation.AnimationListenerWithAniInfo
{
    
    protected static String TAG = "PTEView";
    
    /**
     * Kind of animation this view last started. Hold and release kinds are excluded from the busy
     * check in isAnimating, so touch input keeps flowing while they run.
     */
    public enum PageAnimationType
    {
        PAGE_NO_ANIMATION,
        PAGE_HOLDING_ANIMATION,
        PAGE_PREV_PAGING_ANIMATION,
        PAGE_NEXT_PAGING_ANIMATION,
        PAGE_RELEASE_PAGING_ANIMATION,
        PAGE_FINGER_GRIP_ANIMATION,
    };
    /**
     * Passed to the info listener on every start and end message; nothing in this class reassigns
     * it after the NONE initializer.
     */
    private GLAnimationInfo.AnimationType mAnimtype = GLAnimationInfo.AnimationType.NONE;

    /**
     * Behaviour for one step of the paging gesture. The view forwards each touch, tap, fling,
     * page-turn request and animation start or end to whichever instance mState holds, and that
     * state decides whether to start an animation and which state comes next through setPTEState.
     */
    abstract class PTEState
    {
        abstract boolean onDoingPageTurnAnimation(PageTurnDirection dir);
        abstract boolean onSingleTap(MotionEvent e);
        abstract void onTouchDown(MotionEvent e);
        abstract void onTouchMove(MotionEvent e);
        abstract void onTouchUp(MotionEvent e);
        abstract boolean onFling(MotionEvent e1, MotionEvent e2,
        float velocityX, float velocityY);
        abstract void onAnimationStart();
        abstract void onAnimationEnded();
    }

    /**
     * Resting state. It is the only state that acts on flings, taps and doPageTurnAnimation calls,
     * and the only one whose touch-down can begin a hold; it stays current until one of those
     * starts an animation.
     */
    class IdlePaging extends PTEState
    {
        /**
         * Sends the finger to the renderer first, then, with drag animation on, starts a hold when
         * the touch lands in a half of the view whose paging direction is enabled.
         */
        protected void doTouchDownWork()
        {
            mRenderer.setFingerPos(mFingerPos.x, mFingerPos.y);

            boolean goAniLeftSide = false;
            boolean goAniRightSide = false;

            if (mUseDragAnimation)
            {
                // Both halves share the midpoint. With a width of 1080 both bounds are 540, so x
                // in [540, 1080) counts as right and x in (0, 540] counts as left; x = 540
                // satisfies both, and x = 0 satisfies neither.
                float leftSideMaxPos = getWidth() / 2.0F;
                float rightSideMinPos = getWidth() - leftSideMaxPos;

                if (rightSideMinPos <= mFingerPos.x
                    && mFingerPos.x < getWidth())
                {
                    goAniRightSide = true;
                }

                if (leftSideMaxPos >= mFingerPos.x
                    && mFingerPos.x > 0)
                {
                    goAniLeftSide = true;
                }

                // Forward holds need only forward paging enabled; the backward hold below also
                // needs two-page layout.
                if (mEnableForwardPaging && goAniRightSide)
                {
                    setPTEState(mHoldState);
                    mRenderer.setHorizonalMirror(false);
                    mRenderer.setPageDirection(PageTurnDirection.FORWARD);
                    runHoldPagingAnimation();
                }

                // This test runs after the forward one, so a touch at exactly the midpoint that
                // passes both tests ends with mirror on and backward direction, the last values
                // written, and the hold animation is started twice.
                if (mEnableBackwardPaging && goAniLeftSide &&
                    mRenderer.getPageType() == PageType.TWO_PAGE)
                {
                    setPTEState(mHoldState);
                    mRenderer.setHorizonalMirror(true);
                    mRenderer.setPageDirection(PageTurnDirection.BACKWARD);
                    runHoldPagingAnimation();
                }
            }
        }

        @Override
        public void onTouchDown(MotionEvent e)
        {
            doTouchDownWork();
        }

        @Override
        public void onTouchMove(MotionEvent e)
        {
            // DO NOTHING
        }

        @Override
        public void onTouchUp(MotionEvent e)
        {
            // DO NOTHING
        }

        /**
         * Moves to the forward or backward state only when goPagingAnimation actually started an
         * animation. If paging in that direction is disabled, the view stays idle and false goes
         * back to doPageTurnAnimation's caller.
         */
        @Override
        public boolean onDoingPageTurnAnimation(PageTurnDirection dir)
        {
            boolean runflag = false;

            if (goPagingAnimation(dir))
            {
                if (dir == PageTurnDirection.BACKWARD)
                {
                    setPTEState(mBackwardState);
                }
                else
                {
                    setPTEState(mForwardState);
                }

                runflag = true;
            }

            return runflag;
        }

        /**
         * Picks the direction from the velocity sign along the renderer's paging axis. A positive
         * x velocity on a horizontal axis, or a positive y velocity on any other axis, turns
         * backward; zero or negative turns forward. For example, velocityX = -1200 on a horizontal
         * axis gives FORWARD.
         */
        protected void doFlingWork(float velocityX, float velocityY)
        {
            PageTurnDirection pageTurnDir;
            PagingDirection pagingDir = mRenderer.getPagingDirection();

            if (pagingDir == PagingDirection.HORIZONTAL)
            {
                if (velocityX > 0.0F)
                {
                    pageTurnDir = PageTurnDirection.BACKWARD;
                }
                else
                {
                    pageTurnDir = PageTurnDirection.FORWARD;
                }
            }
            else
            {
                if (velocityY > 0.0F)
                {
                    pageTurnDir = PageTurnDirection.BACKWARD;
                }
                else
                {
                    pageTurnDir = PageTurnDirection.FORWARD;
                }
            }
            
            // Any running animation is cut off before mirror and direction change, so the new turn
            // starts from a stopped renderer.
            mRenderer.stopAnimationForced();
            
            if (pageTurnDir == PageTurnDirection.FORWARD)
            {    
                mRenderer.setHorizonalMirror(false);
                mRenderer.setPageDirection(PageTurnDirection.FORWARD);
            }
            else
            {
                mRenderer.setHorizonalMirror(true);
                mRenderer.setPageDirection(PageTurnDirection.BACKWARD);
            }
            
            // Goes back through the current state, which is still idle here, so the request
            // reaches onDoingPageTurnAnimation above.
            doPageTurnAnimation(pageTurnDir);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY)
        {   
            doFlingWork(velocityX, velocityY);
            return true;
        }

        /**
         * A tap turns the page by side of the view. With a width of 1081, integer division makes
         * sidelimit 540, so x >= 540 turns forward and x < 540 turns backward. Nothing happens
         * when drag animation is off.
         */
        protected void doTapUpWork()
        {
            if (mUseDragAnimation)
            {
                float sidelimit = getWidth() / 2;

                mRenderer.stopAnimationForced();

                if (mFingerPos.x >= sidelimit)
                {
                    mRenderer.setHorizonalMirror(false);
                    mRenderer.setPageDirection(PageTurnDirection.FORWARD);
                    doPageTurnAnimation(PageTurnDirection.FORWARD);
                }
                else
                {
                    mRenderer.setHorizonalMirror(true);
                    mRenderer.setPageDirection(PageTurnDirection.BACKWARD);
                    doPageTurnAnimation(PageTurnDirection.BACKWARD);
                }
            }
        }

        /**
         * Reports the tap as handled every time, even when drag animation is off and nothing was
         * done.
         */
        @Override
        public boolean onSingleTap(MotionEvent e)
        {
            doTapUpWork();

            return true;
        }

        @Override
        public void onAnimationStart()
        {
            //do nothing...
        }

        @Override
        public void onAnimationEnded()
        {
            //do nothing...
        }
        
        @Override
        public String toString()
        {
            return "IdlePaging";
        }
    }

    /**
     * Current while a forward paging animation runs. All input is ignored; only the animation end
     * does work.
     */
    class ForwardPaging extends PTEState
    {

        @Override
        public boolean onDoingPageTurnAnimation(PageTurnDirection dir)
        {
            return false;
        }

        @Override
        public void onTouchDown(MotionEvent e)
        {
            // DO NOTHING
        }

        @Override
        public void onTouchMove(MotionEvent e)
        {
            // DO NOTHING
        }

        @Override
        public void onTouchUp(MotionEvent e)
        {
            // DO NOTHING
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            // DO NOTHING
            return false;
        }

        @Override
        public boolean onSingleTap(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onAnimationStart()
        {
            //do nothing...
        }

        /**
         * Marks a next-page request before asking the loader, so checkPageImageReady keeps touch
         * input blocked until setPageBitmaps resets it. With no loader the renderer is given
         * false. The state then returns to idle.
         */
        @Override
        public void onAnimationEnded()
        {
            mRequestPageType = RequestPageType.REQUEST_NEXT_PAGE;
            Boolean result = false;

            if (mPageBitmapLoader != null)
            {
                result = mPageBitmapLoader.toNextPage();
            }

            mRenderer.setResultForRequestNextPage(result);

            // The target section and bound position are only set up on drag paths, so they are
            // released only when drag animation is on.
            if (mUseDragAnimation)
            {
                mRenderer.releaseTargetSection();
                mRenderer.setBindPositionEnable(false);
            }

            setPTEState(mIdleState);
        }
        
        @Override
        public String toString()
        {
            return "ForwardPaging";
        }
    }

    /**
     * Mirror of ForwardPaging for a backward turn; only the animation end does work.
     */
    class BackwardPaging extends PTEState
    {

        @Override
        public boolean onDoingPageTurnAnimation(PageTurnDirection dir)
        {
            return false;
        }

        @Override
        public void onTouchDown(MotionEvent e)
        {
            // DO NOTHING
        }

        @Override
        public void onTouchMove(MotionEvent e)
        {
            // DO NOTHING
        }

        @Override
        public void onTouchUp(MotionEvent e)
        {
            // DO NOTHING
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            // DO NOTHING
            return false;
        }

        @Override
        public boolean onSingleTap(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onAnimationStart()
        {
            //do nothing
        }

        /**
         * Same sequence as the forward end, but with a previous-page request and toPrevPage. Touch
         * stays blocked until new bitmaps arrive.
         */
        @Override
        public void onAnimationEnded()
        {
            mRequestPageType = RequestPageType.REQUEST_PREV_PAGE;
            Boolean result = false;

            if (mPageBitmapLoader != null)
            {
                result = mPageBitmapLoader.toPrevPage();
            }

            mRenderer.setResultForRequestPrevPage(result);

            if (mUseDragAnimation)
            {
                mRenderer.releaseTargetSection();
                mRenderer.setBindPositionEnable(false);
            }

            setPTEState(mIdleState);
        }
        
        @Override
        public String toString()
        {
            return "BackwardPaging";
        }
    }

    /**
     * Entered on touch-down while the short hold animation curls the corner toward the finger. A
     * move switches to dragging; lifting or tapping on the side the hold started from either
     * releases the page or completes the turn.
     */
    class HoldPaging extends PTEState
    {
        @Override
        public void onTouchDown(MotionEvent e)
        {
            // DO NOTHING
        }

        /**
         * Any movement hands the gesture to DragPaging and pushes the new finger position to the
         * renderer at once, so the first move is not lost.
         */
        @Override
        public void onTouchMove(MotionEvent e)
        {
            setPTEState(mDragState);
            mRenderer.setFingerPos(mFingerPos.x, mFingerPos.y);
        }

        /**
         * Releases the page only when the lift stays on the held side and the renderer still
         * reports a forced target. For a mirrored hold that side is x <= half width; otherwise it
         * is x >= half width. In any other case the state is left as it is.
         */
        @Override
        public void onTouchUp(MotionEvent e)
        {
            float sidelimit = getWidth() / 2;
            boolean isMirror = mRenderer.getMirrorTargeted();
            
            if (isMirror)
            {
                if (mUseDragAnimation && mFingerPos.x <= sidelimit &&
                    mRenderer.getForcedTargeted())
                {
                    setPTEState(mReleaseState);
                    runReleasePagingAnimation();
                }
            }
            else
            {
                if (mUseDragAnimation && mFingerPos.x >= sidelimit &&
                    mRenderer.getForcedTargeted())
                {
                    setPTEState(mReleaseState);
                    runReleasePagingAnimation();
                }
            }
        }

        @Override
        public boolean onDoingPageTurnAnimation(PageTurnDirection dir)
        {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY)
        {
            return false;
        }

        /**
         * A tap that ends on the held side completes the turn in that direction instead of
         * releasing, stopping the running hold animation first. Returns false in every case.
         */
        @Override
        public boolean onSingleTap(MotionEvent e)
        {
            float sidelimit = getWidth() / 2;
            boolean isMirror = mRenderer.getMirrorTargeted();

            if (isMirror)
            {
                if (mUseDragAnimation && mFingerPos.x <= sidelimit)
                {
                    mRenderer.stopAnimationForced();
                    setPTEState(mBackwardState);
                    goPagingAnimation(PageTurnDirection.BACKWARD);
                }
            }
            else
            {
                if (mUseDragAnimation && mFingerPos.x >= sidelimit)
                {
                    mRenderer.stopAnimationForced();
                    setPTEState(mForwardState);
                    goPagingAnimation(PageTurnDirection.FORWARD);
                }
            }

            return false;
        }

        @Override
        public void onAnimationStart()
        {
            //do nothing...
        }

        @Override
        public void onAnimationEnded()
        {
            //do nothing...
        }
        
        @Override
        public String toString()
        {
            return "HoldPaging";
        }
    }

    /**
     * Follows the finger while it moves after a hold; lifting decides between snapping the page
     * back and finishing the turn.
     */
    class DragPaging extends PTEState
    {

        @Override
        public boolean onDoingPageTurnAnimation(PageTurnDirection dir)
        {
            return false;
        }

        @Override
        public void onTouchDown(MotionEvent e)
        {
            // DO NOTHING
        }

        /**
         * Each move only updates the renderer's finger position; the finger drives the curl
         * directly, without an animation.
         */
        @Override
        public void onTouchMove(MotionEvent e)
        {
            mRenderer.setFingerPos(mFingerPos.x, mFingerPos.y);
        }

        /**
         * With a forced target, the lift point decides. For a non-mirrored drag, x > width/2 snaps
         * back with the release animation and x <= width/2 finishes a forward turn. For a mirrored
         * drag, x < width/2 snaps back and anything else finishes backward. For example, width
         * 1080, non-mirrored, lift at x = 300 gives a forward turn. Without a forced target
         * nothing changes.
         */
        @Override
        public void onTouchUp(MotionEvent e)
        {
            if (mRenderer.getForcedTargeted()) {
                int width = getWidth();
                boolean isMirror = mRenderer.getMirrorTargeted();
                if (!isMirror) 
                {
                    if (mFingerPos.x > width / 2) {
                        setPTEState(mReleaseState);
                        runReleasePagingAnimation();
                    } else {
                        mRenderer.stopAnimationForced();
                        setPTEState(mForwardState);
                        goPagingAnimation(PageTurnDirection.FORWARD);
                    }
                } else {
                    if (mFingerPos.x < width / 2) {
                        setPTEState(mReleaseState);
                        runReleasePagingAnimation();
                    } else {
                       mRenderer.stopAnimationForced();
                       setPTEState(mBackwardState);
                       goPagingAnimation(PageTurnDirection.BACKWARD);
                    }
                }
            }            
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY)
        {
            return false;
        }

        @Override
        public boolean onSingleTap(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onAnimationStart()
        {
            //do nothing...
        }

        @Override
        public void onAnimationEnded()
        {
            //do nothing...
        }
        
        @Override
        public String toString()
        {
            return "DragPaging";
        }
    }

    /**
     * Current while the page slides back to its corner after a hold or drag; ignores all input.
     */
    class ReleasePaging extends PTEState
    {

        @Override
        public boolean onDoingPageTurnAnimation(PageTurnDirection dir)
        {
            return false;
        }

        @Override
        public void onTouchDown(MotionEvent e)
        {
            // DO NOTHING
        }

        @Override
        public void onTouchMove(MotionEvent e)
        {
            // DO NOTHING
        }

        @Override
        public void onTouchUp(MotionEvent e)
        {
            // DO NOTHING;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY)
        {
            return false;
        }

        @Override
        public boolean onSingleTap(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onAnimationStart()
        {
            //DO NOTHING
        }

        /**
         * Clears the drag target and returns to idle only when drag animation is on; release
         * animations are only started on drag paths.
         */
        @Override
        public void onAnimationEnded()
        {
            if (mUseDragAnimation)
            {
                mRenderer.releaseTargetSection();
                mRenderer.setBindPositionEnable(false);

                setPTEState(mIdleState);
            }
        }
        
        @Override
        public String toString()
        {
            return "ReleasePaging";
        }
    }

    /**
     * One instance of each state lives as long as the view and is reused, so setPTEState compares
     * states by identity.
     */
    private final IdlePaging mIdleState = new IdlePaging();
    private final ForwardPaging mForwardState = new ForwardPaging();
    private final BackwardPaging mBackwardState = new BackwardPaging();
    private final HoldPaging mHoldState = new HoldPaging();
    private final ReleasePaging mReleaseState = new ReleasePaging();
    private final DragPaging mDragState = new DragPaging();
    /**
     * Current state, starting idle. It is read and replaced both from touch handling and from
     * AnimationHandler messages.
     */
    private PTEState mState = mIdleState;

    /**
     * Pending page change. Any value other than REQUEST_NOTHING blocks touch input through
     * checkPageImageReady. The end of a forward or backward turn sets it, and setPageBitmaps
     * clears it.
     */
    public enum RequestPageType
    {
        REQUEST_NOTHING,
        REQUEST_PREV_PAGE,
        REQUEST_NEXT_PAGE,
        REQUEST_UPDATE,
    };
    
    /**
     * Receives each touch event before this view does. Returning true makes onTouchEvent skip all
     * of its own handling.
     */
    public interface TouchListener
    {
        public boolean onTouchEvent(MotionEvent event);
    }
    
    /**
     * Switches for debug logging of touch events and state changes.
     */
    protected final Boolean DEBUG = false;
    protected final Boolean DEBUG_STATE = false;
    /**
     * Message codes for AnimationHandler; the renderer callbacks post these instead of acting
     * directly.
     */
    protected final int ANIMATION_START = 0;
    protected final int ANIMATION_END = 1;
    protected final int FIRST_RENDERING_FINISHED = 2;

    /**
     * Default durations handed to the paging, hold and release animations.
     */
    protected final int DEFAULT_DURATION = 1000;
    protected final int DEFAULT_HOLD_DURATION = 100;
    protected final int DEFAULT_RELEASE_DURATION = 300;
    
    protected Context mContext = null;

    protected boolean mUseGLES20 = false;
    protected int mPagingDuration = DEFAULT_DURATION;
    protected int mHoldPagingDuration = DEFAULT_HOLD_DURATION;
    protected int mReleasePagingDuration = DEFAULT_RELEASE_DURATION;

    /**
     * Set from the array given to setPageBitmaps. A disabled direction makes goPagingAnimation
     * refuse that turn and stops touch-down from starting a hold on that side.
     */
    protected Boolean mEnableBackwardPaging = false;
    protected Boolean mEnableForwardPaging = false;
    protected Boolean mTouchDowned = false;
    
    protected Boolean mUseTranslucentView = false;
    /**
     * When false, touch events go to GLSurfaceView's own handler, bypassing the down/move/up state
     * machine, and idle taps do nothing.
     */
    protected Boolean mUseDragAnimation = false;
    /**
     * Only when true are touch events fed to the gesture detector, so the fling and tap callbacks
     * depend on it.
     */
    protected Boolean mUseTouchInteraction = false;
    protected Boolean mUsePTERenderer   = true;
    
    /**
     * Sine interpolator shared by both paging path types.
     */
    protected GLSinInterpolator mInterpolator;
    
    protected SurfaceHolder     mSurfaceHolder = null;
    protected AnimationHandler  mAnimationHandler;
    protected GLAnimation       mAnimation;
    protected PageAnimationType mAnimationType;
    protected PageAnimationType mPrevAnimationType;
    protected RequestPageType   mRequestPageType;
    
    /**
     * Supplies page changes when a turn ends and a refresh on surface change. It may be null:
     * turns then report false to the renderer and updatePageBitmaps returns false.
     */
    protected PageBitmapLoader  mPageBitmapLoader = null; 
    protected PTERenderer       mRenderer = null;

    protected GestureDetector mGestureDetector = null;

    protected GestureDetector.OnGestureListener mGestureListener = null;
    protected TouchListener mTouchListener = null;
    protected GLAnimation.AnimationListenerWithAniInfo mAnimationListenerWithInfo = null;
    protected GLAnimation.AnimationListener mAnimationListener = null;

    /**
     * Page region buffers, created in init and reused by setPageRegion and surfaceChangedJob.
     */
    protected Vector2 mPageOffset;
    protected Vector2 mPageSize;    
    /**
     * mFingerPos is the live finger, replaced by a new Point on each touch event and by renderer
     * corners in goPagingAnimation. mSavedFingerPos keeps the touch-down point used to pick the
     * target section and the release corner. mTargetPos is where a paging animation ends.
     */
    protected Point mFingerPos = new Point();
    protected Point mSavedFingerPos = new Point();
    protected Point mTargetPos = new Point();

    /**
     * True until the first FIRST_RENDERING_FINISHED message is handled; it only gates log output.
     */
    private boolean mFirstSurfaceCreate = true;   
    
    /**
     * The EGL client version is chosen before init, because GLSurfaceView needs it set before a
     * renderer is installed.
     */
    public PTEView(Context context, AttributeSet attr, boolean useGLES20)
    {
        super(context, attr);
         
        mUseGLES20 = useGLES20;
        if (mUseGLES20) {
            setEGLContextClientVersion(2);
        } else {
            setEGLContextClientVersion(1);
        }
        
        this.init(context);
    }
    
    /**
     * Translucency is stored before init, so initRenderer selects the RGBA8888 config chooser and
     * a translucent surface format.
     */
    public PTEView(Context context, Boolean translucent, boolean useGLES20)
    {
        super(context);
        
        mUseGLES20 = useGLES20;
        if (mUseGLES20) {
            setEGLContextClientVersion(2);
        } else {
            setEGLContextClientVersion(1);
        }
        
        mUseTranslucentView = translucent;
        this.init(context);
    }

    public PTEView(Context context, boolean useGLES20)
    {
        super(context);
        
        mUseGLES20 = useGLES20;
        if (mUseGLES20) {
            setEGLContextClientVersion(2);
        } else {
            setEGLContextClientVersion(1);
        }
        
        this.init(context);
    }
    
    /**
     * With usePTERenderer false, mRenderer stays null unless a subclass sets one through
     * setRenderer; the null-guarded methods then do nothing, and onTouchEvent refuses input.
     */
    public PTEView(Context context, boolean useGLES20, boolean usePTERenderer)
    {
        super(context);
        
        mUseGLES20 = useGLES20;
        if (mUseGLES20) {
            setEGLContextClientVersion(2);
        } else {
            setEGLContextClientVersion(1);
        }
        
        mUsePTERenderer = usePTERenderer;
        this.init(context);
    }
    
    /**
     * init runs inside the constructor, so calling this on a built view does not change whether a
     * renderer was created.
     */
    public void setUsePTERenderer(Boolean bUse) {
        mUsePTERenderer = bUse;
    }
    
    /**
     * Logs only until the first rendering has finished; a NoSuchMethodError from the logging call
     * is caught and logged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        super.surfaceCreated(holder);
        
        try {
            if (mFirstSurfaceCreate) {
                Log.i("SurfaceFlinger", "surfaceCreated()");
            }
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "setSurfaceFlag error :" + e);
        }
    }
    
    /**
     * Passes the skip count to the renderer; ignored when no renderer exists.
     */
    public void setSkipFrameCount(long skip) {
        if (mRenderer != null) {
            mRenderer.setSkipRender(skip);
        }
    }
    
    public void setUseDragAnimation(Boolean enable)
    {
        mUseDragAnimation = enable;
    }

    public void setUseTouchInteraction(Boolean enable)
    {
        mUseTouchInteraction = enable;
    }

    public void setAnimationListenerWithInfo(GLAnimation.AnimationListenerWithAniInfo listener)
    {
        mAnimationListenerWithInfo = listener;
    }    
    
    public void setAnimationListener(GLAnimation.AnimationListener listener)
    {
        mAnimationListener = listener;
    }
    
    public void setPageBitmapLoader(PageBitmapLoader pageBitmapLoader)
    {
        mPageBitmapLoader = pageBitmapLoader;
    }

    public void setGestureListener(GestureDetector.OnGestureListener listener)
    {
        mGestureListener = listener;
    }

    public void setTouchListener(TouchListener listener)
    {
        mTouchListener = listener;
    }
    
    /**
     * Expects at least two entries. A non-null index 1 enables backward paging and a non-null
     * index length-2 enables forward paging; with four bitmaps entries 1 and 2 are checked, and
     * with two, entry 1 enables backward and entry 0 forward. Handing the bitmaps over also clears
     * any pending page request, which lets touch input through again.
     */
    public void setPageBitmaps(Bitmap bitmaps[])
    {
        if (mRenderer != null)
        {
            int count = bitmaps.length;
            
            if (bitmaps[1] != null)
            {
                mEnableBackwardPaging = true;
            }
            else
            {
                mEnableBackwardPaging = false;
            }

            if (bitmaps[count - 2] != null)
            {
                mEnableForwardPaging = true;
            }
            else
            {
                mEnableForwardPaging = false;
            }

            if (DEBUG)
            {
                Log.e(TAG, "setPageBitmaps Before");
            }

            mRenderer.setPageBitmaps(bitmaps);
            
            if (mRequestPageType != RequestPageType.REQUEST_NOTHING)
            {
                mRequestPageType = RequestPageType.REQUEST_NOTHING;
            }

            if (DEBUG)
            {
                Log.e(TAG, "setPageBitmaps After");
            }
        }
    }

    public void setPagingDuration(int duration)
    {
       mPagingDuration = duration;
    }    

    public void setHoldPaging(int duration)
    {
        mHoldPagingDuration = duration;
    }
    
    public void setReleasePaging(int duration)
    {
        mReleasePagingDuration = duration;
    }
    
    /**
     * Copies offset and size into the reused Vector2 fields before handing them to the renderer.
     * surfaceChangedJob overwrites this region with the full surface on every surface change.
     */
    public void setPageRegion(Point offset, Point pageSize)
    {
        if (mRenderer != null)
        {
            mPageOffset.x = offset.x;
            mPageOffset.y = offset.y;
            mPageSize.x = pageSize.x;
            mPageSize.y = pageSize.y;
            mRenderer.setPageRegion(mPageOffset, mPageSize);
        }
    }

    /**
     * Requests a frame, since the view renders only when dirty.
     */
    public void enableTransparent(boolean transparent)
    {
        if (mRenderer != null)
        {
            mRenderer.enableTransparent(transparent);
            requestRender();
        }
    }
    
    public void setPageType(PageType type)
    {
        if (mRenderer != null)
        {
            mRenderer.setPageType(type);
        }
    }
    
    /**
     * Reports NONE when no renderer exists.
     */
    public PageType getPageType()
    {
        if (mRenderer != null)
        {
            return mRenderer.getPageType();
        }
        return PageType.NONE;
    }
    
    public boolean getUseGLES20()
    {
        return mUseGLES20;
    }  
    
    public void setRenderFrontPage(boolean value)
    {
        if (mRenderer != null)
        {
            mRenderer.setRenderFrontPage(value);
        }
    }    
    
    public void releaseFullViewTexture()
    {
        if (mRenderer != null)
        {
            mRenderer.releaseFullViewTexture();
        }
    }
    
    public void setFullViewTexture(View view, Bitmap bmp)
    {
        if (mRenderer != null)
        {
            mRenderer.setFullViewTextureNow(view,bmp);
        }
    }
    
    public void setFullViewTexture(View view)
    {
        if (mRenderer != null)
        {
            mRenderer.setFullViewTextureNow(view);
        }
    }    
    
    public void setPagingDirection(PagingDirection pagingDirection)
    {
        if (mRenderer != null)
        {    
            mRenderer.setPagingDirection(pagingDirection);
        }
    }
    
    /**
     * Returns null when no renderer exists.
     */
    public PagingDirection getPagingDirection()
    {
        if (mRenderer != null)
        {    
            return mRenderer.getPagingDirection();
        }
        
        return null;
    }
    
    public void enableShadow(Boolean enable) {
        if (mRenderer != null)
        {
            mRenderer.enableShadow(enable);            
        }
    }   
    
    /**
     * Timestamps for the timing log helpers below, in milliseconds from System.currentTimeMillis.
     */
    long recordstart = 0;
    long recordend = 0;
    long recordresult = 0;
    public void recordT()
    {
        recordstart = System.currentTimeMillis();
        Log.i("TIME","START :" + recordstart);
    }
    
    public void stoprecord()
    {
        recordend = System.currentTimeMillis();
        Log.i("TIME","END :" + recordend);
    }
    
    /**
     * Logs the time since the last recordT, and overwrites the end mark that stoprecord set.
     */
    public void printrecord(String str)
    {
        recordend = System.currentTimeMillis();
        recordresult = recordend - recordstart; 
        Log.i("TIME","RESULT(" + str + ") :" + recordresult);
    }
    
    /**
     * Public entry for turning a page. Only the idle state acts on it, so calls during a hold, a
     * drag or a running turn return false.
     */
    public boolean doPageTurnAnimation(PageTurnDirection dir)
    {
        return mState.onDoingPageTurnAnimation(dir);
    }

    /**
     * Sets the renderer's direction, then, if that direction is enabled, chooses start and end
     * points and runs a paging animation. Without a forced target, the turn sweeps between bottom
     * corners (backward from left-bottom to right-bottom, forward the reverse), and mFingerPos is
     * replaced by the start corner. With a forced target, it starts from the current finger and
     * ends at the corner found for the touch-down point. Returns whether an animation was started.
     */
    protected boolean goPagingAnimation(PageTurnDirection dir)
    {
        Boolean goAnimation = false;
        PageAnimationType ani_type = PageAnimationType.PAGE_NO_ANIMATION;

        // The direction is written even when paging that way is disabled and no animation follows.
        mRenderer.setPageDirection(dir);

        if (dir == PageTurnDirection.BACKWARD)
        {
            if (mEnableBackwardPaging)
            {
                ani_type = PageAnimationType.PAGE_PREV_PAGING_ANIMATION;

                if (!mRenderer.getForcedTargeted())
                {
                    mFingerPos = mRenderer.getPageCornerPosition(PageCornerType.LEFT_BOTTOM);
                    mTargetPos = mRenderer.getPageCornerPosition(PageCornerType.RIGHT_BOTTOM);
                }
                else
                {
                    // Backward passes isleft false, so the end lies on a right-hand corner;
                    // forward passes true and ends on the left.
                    mTargetPos = getBaseTargetPosition(mSavedFingerPos, false);
                }

                goAnimation = true;
            }
        }
        else
        {
            if (mEnableForwardPaging)
            {
                ani_type = PageAnimationType.PAGE_NEXT_PAGING_ANIMATION;

                if (!mRenderer.getForcedTargeted())
                {
                    mFingerPos = mRenderer.getPageCornerPosition(PageCornerType.RIGHT_BOTTOM);
                    mTargetPos = mRenderer.getPageCornerPosition(PageCornerType.LEFT_BOTTOM);
                }
                else
                {
                    mTargetPos = getBaseTargetPosition(mSavedFingerPos, true);
                }

                goAnimation = true;
            }
        }

        if (goAnimation)
        {
            this.runPagingAnimation(ani_type);
        }

        return goAnimation;
    }

    /**
     * Touch is processed only when a renderer exists, no paging animation is running (hold and
     * release animations do not count), no page request is pending, and the renderer is not
     * mid-update.
     */
    private boolean getCanUseTouchEvent()
    {
        return (mRenderer != null
                && !isAnimating()
                && checkPageImageReady()
                && !mRenderer.getIsUpdate());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;

        // The touch listener sees every event first. If it consumes the event, this view does
        // nothing and returns false.
        if (((mTouchListener == null)
                || (!mTouchListener.onTouchEvent(event)))
                && getCanUseTouchEvent())
        {
            if (mUseTouchInteraction)
            {
                // The detector also gets events in drag mode, so flings and single taps still
                // reach the state machine through onFling and onSingleTapUp.
                mGestureDetector.onTouchEvent(event);
            }

            if (!mUseDragAnimation)
            {
                result = super.onTouchEvent(event);
            }
            else
            {
                // Coordinates are truncated to whole pixels.
                Point pos = new Point((int) event.getX(), (int) event.getY());
    
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    {
                        // On down, both fields point to the same Point object. Later events assign
                        // fresh Points to mFingerPos, leaving mSavedFingerPos at the touch-down
                        // location.
                        mFingerPos = pos;
                        mSavedFingerPos = pos;
                        onTouchDown(event);
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                    {
                        mFingerPos = pos;
                        onTouchMove(event);
                        break;
                    }
                case MotionEvent.ACTION_UP:
                    {
                        mFingerPos = pos;
                        onTouchUp(event);
                    }
                }

                // Drag mode claims every accepted event, including actions such as cancel that
                // reach no state.
                result = true;
            }
        }

        return result;
    }
    
    /**
     * Every surface change resets the paging direction to horizontal, overriding any earlier
     * setPagingDirection call.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        super.surfaceChanged(holder, format, w, h);
        
        if (mRenderer != null)
        {
            surfaceChangedJob(holder, format, w, h);
            //Default value of the paging direction is horizontal
            setPagingDirection(PagingDirection.HORIZONTAL);
        }        
    }
    
    /**
     * Makes the page region cover the whole surface from the origin; for example, a 1080x1920
     * surface gives offset (0, 0) and size (1080, 1920). It then requests a frame and asks the
     * loader to refresh the pages.
     */
    protected void surfaceChangedJob(SurfaceHolder holder, int format, int w, int h)
    {
        if (DEBUG)
        {
            Log.i(TAG, "surfaceChanged of PTEView is called start");
        }

        mPageOffset.x = 0;
        mPageOffset.y = 0;
        mPageSize.x = w;
        mPageSize.y = h;
        mRenderer.setPageRegion(mPageOffset.x, mPageOffset.y,
                mPageSize.x, mPageSize.y);
        mRenderer.requestRender();
        updatePageBitmaps();

        if (DEBUG)
        {
            Log.i(TAG, "surfaceChanged of PTEView is called end");
        }
    }

    /**
     * Ends any running animation and shuts the renderer down after GLSurfaceView has paused;
     * onResume restarts the renderer after GLSurfaceView resumes.
     */
    @Override
    public void onPause()
    {
        super.onPause();
                
        if (mRenderer != null) {
            mRenderer.endAnimation();
        }
        
        if (mRenderer != null) {
            mRenderer.shutdown();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        if (mRenderer != null) {
            mRenderer.start();
        }
    }        

    /**
     * The gesture callbacks defer to the external listener whenever one is set.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {
        return mGestureListener != null ? mGestureListener.onDown(e) : false;
    }

    /**
     * A set gesture listener takes over flings completely, so the state machine never sees them.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY)
    {
        return mGestureListener != null
                ? mGestureListener.onFling(e1, e2, velocityX, velocityY)
                : mState.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        if (mGestureListener != null)
        {
            mGestureListener.onLongPress(e);
        }
    }

    /**
     * Returns false whatever the listener returns.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY)
    {
        if (mGestureListener != null)
        {
            mGestureListener.onScroll(e1, e2, distanceX, distanceY);
        }
        
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        if (mGestureListener != null)
        {
            mGestureListener.onShowPress(e);
        }
    }

    /**
     * As with onFling, a set gesture listener replaces state handling of taps.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return mGestureListener != null
                ? mGestureListener.onSingleTapUp(e)
                : mState.onSingleTap(e);
    }

    /**
     * Renderer callbacks only post a message. The work runs later on the thread that owns
     * mAnimationHandler.
     */
    @Override
    public void animationEnded(GLAnimationInfo.AnimationType animType) {
        mAnimationHandler.sendEmptyMessage(ANIMATION_END);
    }

    @Override
    public void animationStarted(GLAnimationInfo.AnimationType animType) {
        mAnimationHandler.sendEmptyMessage(ANIMATION_START);
    }
    
    /**
     * Posted with a 10 ms delay.
     */
    @Override
    public void firstRenderingFinished() {
        mAnimationHandler.sendEmptyMessageDelayed(FIRST_RENDERING_FINISHED, 10);
    }
    
    /**
     * Created in init with the no-argument Handler constructor, so it runs on the looper of the
     * thread that built the view. On a start message, the current state reacts before the
     * listeners are told. On an end message, the state moves on first, then the finished animation
     * type is recorded and the current one cleared before the listeners are notified.
     */
    protected class AnimationHandler extends Handler
    {   
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == ANIMATION_START) {

                processBeforeAnimationStarted();
                if (mAnimationListenerWithInfo != null) {
                    mAnimationListenerWithInfo.animationStarted(mAnimtype);
                }
                if (mAnimationListener != null) {
                    mAnimationListener.animationStarted();
                }
            } else if (msg.what == ANIMATION_END) {
                processAfterAnimationEnded();

                // Keeps the type of the animation that just ended after mAnimationType is cleared.
                mPrevAnimationType = mAnimationType;
                mAnimationType = PageAnimationType.PAGE_NO_ANIMATION;
                
                if (mAnimationListenerWithInfo != null) {
                    mAnimationListenerWithInfo.animationEnded(mAnimtype);
                }
                if (mAnimationListener != null) {
                    mAnimationListener.animationEnded();
                }
            } else if (msg.what == FIRST_RENDERING_FINISHED) {
                
                try {
                    // Clearing the flag here stops surfaceCreated from logging on later surface
                    // recreations.
                    if (mFirstSurfaceCreate) {
                        Log.i("SurfaceFlinger", "FIRST_RENDERING_FINISHED");
                        mFirstSurfaceCreate = false;
                    }
                } catch (NoSuchMethodError e) {
                    Log.e(TAG, "setSurfaceFlag error :" + e);
                }
                
                if (mAnimationListenerWithInfo != null) {
                    mAnimationListenerWithInfo.firstRenderingFinished();
                }
                if (mAnimationListener != null) {
                    mAnimationListener.firstRenderingFinished();
                }
            }
            
            super.handleMessage(msg);
        }        
    }
    
    /**
     * Creates the helpers used by touch and animation handling, and the vectors that
     * surfaceChangedJob writes into, then builds the renderer only when mUsePTERenderer is set.
     * The gesture detector gets this view as its listener.
     */
    private void init(Context context)
    {
        mSurfaceHolder = getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

        mGestureDetector = new GestureDetector(this);
        mAnimationHandler = new AnimationHandler();
        mAnimationType = PageAnimationType.PAGE_NO_ANIMATION;
        mPrevAnimationType = mAnimationType;
        mRequestPageType = RequestPageType.REQUEST_NOTHING;

        mPageOffset = new Vector2();
        mPageSize = new Vector2();
        this.mContext = context;
        mInterpolator = new GLSinInterpolator();
        
        if (mUsePTERenderer) {
            initRenderer(context);
        }
    }
    
    /**
     * Keeps an existing renderer: if mRenderer is already set, the argument is ignored, and the
     * stored renderer is configured and installed. The GLES flag is applied again before
     * GLSurfaceView receives the renderer.
     */
    protected void setRenderer(PTERenderer renderer)
    {
        if (mRenderer == null) {
            mRenderer = renderer;
        } 
        
        if (mUseGLES20) {
            mRenderer.setUseGLES20(true);
        } else {
            mRenderer.setUseGLES20(false);
        } 
        
        super.setRenderer(mRenderer);
    }

    /**
     * Installs a renderer of another type directly without touching mRenderer, so the null-guarded
     * PTE methods do nothing unless mRenderer is set elsewhere.
     */
    protected void setRenderer(AERenderer renderer)
    {
        super.setRenderer(renderer);
    }
    
    public PTERenderer getRenderer()
    {
        return mRenderer;
    }
    
    /**
     * Factory hook for subclasses. If it throws, initRenderer prints the stack trace and mRenderer
     * stays null.
     */
    protected PTERenderer createPTERenderer(Context context) throws Throwable
    {
        PTERenderer ptenderer = new PTERenderer(context, this);
        
        if (mUseGLES20) {
            ptenderer.setUseGLES20(true);
        } else {
            ptenderer.setUseGLES20(false);
        }
        
        return ptenderer;
    }
    
    /**
     * Hook called at the end of initRenderer, after the renderer is installed.
     */
    protected void setRendererConfiguration() {
        // DO NOTHING
    }
    
    /**
     * The config chooser and surface format are set through setUseTranslucent before setRenderer,
     * because GLSurfaceView accepts a config chooser only before a renderer is installed.
     * RENDERMODE_WHEN_DIRTY draws frames only on requestRender or surface changes.
     */
    protected void initRenderer(Context context)
    {
        if (mRenderer == null)
        {
            try
            {
                mRenderer = createPTERenderer(context);
                mRenderer.setAnimationListener(this);
                
                setUseTranslucent(mUseTranslucentView);
                
                setRenderer(mRenderer);
                
                mRenderer.setTranslucentBackground(mUseTranslucentView);
                
                setRendererConfiguration();
            } catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
    
    /**
     * Translucent views ask for 8 bits per channel including alpha, with the matching GLES
     * renderable type and a TRANSLUCENT surface. Opaque views keep the default chooser and use a
     * 16-bit RGB_565 surface.
     */
    protected void setUseTranslucent(Boolean translucent) {
        if (translucent) {
            if (getUseGLES20()) {
                this.setEGLConfigChooser(new SafeConfigChooser(8, 8, 8, 8, SafeConfigChooser.EGL_2X));
            } else {
                this.setEGLConfigChooser(new SafeConfigChooser(8, 8, 8, 8, SafeConfigChooser.EGL_1X));
            }
            mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        } else {
            mSurfaceHolder.setFormat(PixelFormat.RGB_565);
        } 
    }
    
    /**
     * False when no loader is set.
     */
    protected boolean updatePageBitmaps()
    {        
        return (mPageBitmapLoader != null) ?
                mPageBitmapLoader.updatePage() : false;
    }
    
    /**
     * Ready means no page request is waiting for setPageBitmaps.
     */
    protected boolean checkPageImageReady()
    {
        return mRequestPageType == RequestPageType.REQUEST_NOTHING;
    }

    /**
     * Splits the view height into bands. A y below 33% of the height maps to a top corner and any
     * other y to a bottom corner; isLeft selects the left corner. For example, with height 1920, y
     * < 633.6 gives LEFT_TOP or RIGHT_TOP, and y = 1000 or 1500 gives a bottom corner.
     */
    protected PageCornerType getBaseType(Point pt, boolean isLeft)
    {
        PageCornerType backsection = null;
        PageCornerType frontsection = null;
        float top_ratio = 0.33F;
        float bottom_ratio = 0.66F;
        float ftheight = getHeight() * top_ratio;
        float fbheight = getHeight() * bottom_ratio;

        if (pt.y < ftheight)
        {
            frontsection = PageCornerType.RIGHT_TOP;
            backsection = PageCornerType.LEFT_TOP;
        }
        else
        {
            if (pt.y > fbheight)
            {
                frontsection = PageCornerType.RIGHT_BOTTOM;
                backsection = PageCornerType.LEFT_BOTTOM;
            }
            else
            {
                frontsection = PageCornerType.RIGHT_BOTTOM;
                backsection = PageCornerType.LEFT_BOTTOM;
            }
        }
        
        if (isLeft)
        {
            return backsection;
        }
        else
        {
            return frontsection;
        }
    }
    
    /**
     * Returns the renderer's corner on the side set by isleft (false for right, true for left), at
     * the height band of pt. The top third gives the top corner, the band above 66% gives the
     * bottom corner, and the middle band gives the bottom corner with y moved to half the view
     * height. For example, with height 1920, pt.y = 1000 lies between 633.6 and 1267.2, so the
     * result keeps the corner's x and gets y = 960.
     */
    protected Point getBaseTargetPosition(Point pt, boolean isleft)
    {
        PageCornerType basetype = null;
        Point backsection = null;
        Point frontsection = null;
        float top_ratio = 0.33F;
        float bottom_ratio = 0.66F;

        if (!isleft) {
            basetype = PageCornerType.RIGHT_BOTTOM;
            frontsection = mRenderer.getPageCornerPosition(basetype);
            backsection = frontsection; 
        } else {
            basetype = PageCornerType.LEFT_BOTTOM;
            backsection = mRenderer.getPageCornerPosition(basetype);
            frontsection = backsection;
        }
        
        float ftheight = getHeight() * top_ratio;
        float fbheight = getHeight() * bottom_ratio;

        if (pt.y < ftheight)
        {
            if (!isleft) {
                basetype = PageCornerType.RIGHT_TOP;
                frontsection = mRenderer.getPageCornerPosition(basetype);
                backsection = frontsection;
            } else {
                basetype = PageCornerType.LEFT_TOP;
                backsection = mRenderer.getPageCornerPosition(basetype);
                frontsection = backsection;
            }
        }
        else
        {
            if (pt.y > fbheight)
            {
                if (!isleft) {
                    basetype = PageCornerType.RIGHT_BOTTOM;
                    frontsection = mRenderer.getPageCornerPosition(basetype);
                    backsection = frontsection;
                } else {
                    basetype = PageCornerType.LEFT_BOTTOM;
                    backsection = mRenderer.getPageCornerPosition(basetype);
                    frontsection = backsection;
                }
            }
            else
            {
                frontsection.y = (int)(getHeight() * 0.5F);
            }
        }
        
        return frontsection;
    }

    /**
     * Same banding as getBaseTargetPosition, but the side comes from the renderer's mirror test
     * for pt: a point that needs mirror processing maps to a left corner, any other to a right
     * one. It is the start of a hold and the end of a release, so the page curls from, and returns
     * to, the corner chosen for the touch.
     */
    protected Point getBasePosition(Point pt)
    {
        PageCornerType basetype = null;
        Point backsection = null;
        Point frontsection = null;
        float top_ratio = 0.33F;
        float bottom_ratio = 0.66F;

        boolean isNeedMirrorProcess = mRenderer.getNeedMirrorProcess(pt.x, pt.y);
        if (isNeedMirrorProcess)
        {
            basetype = PageCornerType.LEFT_BOTTOM;
            backsection = mRenderer.getPageCornerPosition(basetype);
            frontsection = backsection;
        }
        else
        {
            basetype = PageCornerType.RIGHT_BOTTOM;
            frontsection = mRenderer.getPageCornerPosition(basetype);
            backsection = frontsection; 
        }

        float ftheight = getHeight() * top_ratio;
        float fbheight = getHeight() * bottom_ratio;

        if (pt.y < ftheight)
        {
            if (isNeedMirrorProcess)
            {
                basetype = PageCornerType.LEFT_TOP;
                backsection = mRenderer.getPageCornerPosition(basetype);
                frontsection = backsection;
            }
            else
            {
                basetype = PageCornerType.RIGHT_TOP;
                frontsection = mRenderer.getPageCornerPosition(basetype);
                backsection = frontsection; 
            }
        }
        else
        {
            if (pt.y > fbheight)
            {
                if (isNeedMirrorProcess)
                {
                    basetype = PageCornerType.LEFT_BOTTOM;
                    backsection = mRenderer.getPageCornerPosition(basetype);
                    frontsection = backsection;
                }
                else
                {
                    basetype = PageCornerType.RIGHT_BOTTOM;
                    frontsection = mRenderer.getPageCornerPosition(basetype);
                    backsection = frontsection; 
                }
            }
            else
            {
                frontsection.y = (int) (getHeight() * 0.5F);
            }
        }
        
        return frontsection;
    }

    /**
     * Moves the bound position from where the finger lifted back to the base corner for the
     * touch-down point, over mReleasePagingDuration, with no interpolator. The release type keeps
     * isAnimating false, so touches are still accepted while it runs.
     */
    private void runReleasePagingAnimation()
    {
        Point sPos = null;
        Point ePos = null;

        sPos = new Point(mFingerPos.x,mFingerPos.y);
        // The target section is keyed to the saved touch-down point, matching the one chosen when
        // the hold started.
        mRenderer.setTargetSection(mSavedFingerPos.x, mSavedFingerPos.y);
        ePos = getBasePosition(mSavedFingerPos);

        int animation_rate = mReleasePagingDuration;
        
        mAnimation = new GLTranslateAnimation(sPos.x, sPos.y, 0.0F,
                ePos.x, ePos.y, 0.0F, animation_rate);
        
        mRenderer.setBackwardSwitching(false);
        mRenderer.setBindPositionEnable(true);
        mRenderer.startAnimationForced(mAnimation);
        mAnimation.setInterpolator(null);
        mAnimationType = PageAnimationType.PAGE_RELEASE_PAGING_ANIMATION;
  
        if (DEBUG)
        {
            Log.i("PAGE", "runPageReleaseAnimation");
        }
    }

    /**
     * Curls the page from its base corner to the finger over mHoldPagingDuration. For example, a
     * touch at (900, 1500) on a non-mirrored side of a 1920-high view starts at the right-bottom
     * corner and ends at (900, 1500). The hold type keeps isAnimating false, so it does not block
     * touch.
     */
    private void runHoldPagingAnimation()
    {
        Point sPos = null;
        Point ePos = null;
        sPos = getBasePosition(mFingerPos);

        mRenderer.setTargetSection(mFingerPos.x, mFingerPos.y);

        ePos = new Point(mFingerPos.x,mFingerPos.y);
        
        int animation_rate = mHoldPagingDuration;
        
        mAnimation = new GLTranslateAnimation(sPos.x, sPos.y, 0.0F,
               ePos.x, ePos.y, 0.0F, animation_rate);
        
        mRenderer.setBackwardSwitching(false);
        mRenderer.setBindPositionEnable(true);
        mRenderer.startAnimationForced(mAnimation);
        mAnimation.setInterpolator(null);
        mAnimationType = PageAnimationType.PAGE_HOLDING_ANIMATION;
        
        if (DEBUG)
        {
            Log.i("PAGE", "runPageHoldingAnimation");
        }
    }

    /**
     * False while the latest type is hold or release, letting touch events through during those
     * animations; each end message resets the type to PAGE_NO_ANIMATION.
     */
    protected boolean getNeedToCheckAnimation()
    {
        return mAnimationType != PageAnimationType.PAGE_RELEASE_PAGING_ANIMATION
                && mAnimationType != PageAnimationType.PAGE_HOLDING_ANIMATION;
    }
    
    /**
     * Accepts only the previous- and next-page types; any other type does nothing. It uses a
     * straight path when dragging with a forced target, so the page finishes from where the finger
     * lifted, and a low elliptical arc from mFingerPos to mTargetPos otherwise. Both paths use the
     * shared sine interpolator and mPagingDuration. The recorded type is one that isAnimating
     * checks, so touch is blocked until the animation ends.
     */
    protected void runPagingAnimation(PageAnimationType animationType)
    {
        if (animationType != PageAnimationType.PAGE_PREV_PAGING_ANIMATION && 
                animationType != PageAnimationType.PAGE_NEXT_PAGING_ANIMATION)
        {
            if (DEBUG)
            {
                Log.e(TAG, "Wrong animation type is entered at RunPageAnimation");
            }
        }
        else
        {
            int animation_rate = mPagingDuration;
            Point sPos = new Point(mFingerPos);
            Point ePos = new Point(mTargetPos);

            boolean islinearAnimation = false;
    
            if (mUseDragAnimation)
            {
                if (mRenderer.getForcedTargeted())
                {
                    // The target section is selected again from the touch-down point before the
                    // straight run.
                    mRenderer.setTargetSection(mSavedFingerPos.x, mSavedFingerPos.y);
                    islinearAnimation = true;
                }
            }
    
            if (!islinearAnimation)
            {
                GLEllipseAnimation.TrajectoryType trajectoryType =
                    GLEllipseAnimation.TrajectoryType.ECLLIPSE_LOW;

                mAnimation = new GLEllipseAnimation(sPos.x, sPos.y,
                        ePos.x, ePos.y, trajectoryType, animation_rate);
                
                mAnimation.setInterpolator(mInterpolator);

                if (DEBUG)
                {
                    Log.i("PAGE", "Run Animation with ELLIPSE Path");
                }
            }
            else
            {
                mAnimation = new GLTranslateAnimation(sPos.x, sPos.y, 0.0F,
                      ePos.x, ePos.y, 0.0F, animation_rate);
                
                mAnimation.setInterpolator(mInterpolator);

                if (DEBUG)
                {
                    Log.i("PAGE", "Run Animation with LINEAR Path");
                }
            }
    
            mRenderer.setBackwardSwitching(false);
            mRenderer.setBindPositionEnable(true);
            mRenderer.startAnimation(mAnimation);
            mAnimationType = animationType;
        }
    }

    /**
     * Bridges AnimationHandler messages to the current state.
     */
    protected void processBeforeAnimationStarted() {
        mState.onAnimationStart();
    }
    
    protected void processAfterAnimationEnded()
    {
        mState.onAnimationEnded();
    }
    
    /**
     * Asks the renderer only while a paging animation type is recorded.
     */
    protected boolean isAnimating()
    {
        boolean result = false;

        if (getNeedToCheckAnimation())
        {
            result = mRenderer.isAnimating();
        }

        return result;
    }
    
    /**
     * The decoded touch actions are passed straight to the current state.
     */
    protected void onTouchDown(MotionEvent event)
    {
        if (DEBUG)
        {
            Log.e(TAG, "onTouchDown");
        }

        mState.onTouchDown(event);
    }

    protected void onTouchUp(MotionEvent event)
    {
        if (DEBUG)
        {
            Log.e(TAG, "onTouchUp");
        }
        
        mState.onTouchUp(event);
    }

    protected void onTouchMove(MotionEvent event)
    {
        if (DEBUG)
        {
            Log.e(TAG, "onTouchMove");
        }
        
        mState.onTouchMove(event);
    }
    
    /**
     * Swaps the current state at once. There are no enter or exit hooks, so callers do any setup a
     * state needs around this call.
     */
    private void setPTEState(PTEState state)
    {
        if (DEBUG_STATE)
        {
            Log.i(TAG, mState + " => " + state);
        }

        if (mState != state)
        {
            mState = state;
        }
    }
    
    public PTEState getPTEState () {
        return mState;
    }
    
    /**
     * EGL config chooser that asks for the given channel sizes and the GLES renderable type,
     * lowering the depth-buffer requirement until some config matches.
     */
    public class SafeConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
        private final String TAG = "SafeConfigChooser";
        /**
         * Debug logging is on in this chooser, so every candidate config is logged.
         */
        private final boolean DEBUG = true;

        private int mRed = 5;
        private int mGreen = 6;
        private int mBlue = 5;
        private int mAlpha = 0;
        private int mEGLVersion = EGL_1X;
        
        /**
         * EGL_1X and EGL_2X select the GLES version. The private values are the EGL
         * renderable-type bits for GLES 1 (1) and GLES 2 (4).
         */
        public static final int EGL_1X = 1;
        public static final int EGL_2X = 2;
        private static final int EGL_OPENGL_ES2_BIT = 4;
        private static final int EGL_OPENGL_ES_BIT = 1;

        public SafeConfigChooser(int red, int green, int blue, int alpha, int eglVersion) {
            mRed = red;
            mGreen = green;
            mBlue = blue;
            mAlpha = alpha;
            mEGLVersion = eglVersion;           
        }
        
        /**
         * Logs one config's RGBA, depth and stencil sizes; any attribute whose query fails is
         * logged as 0.
         */
        private void logConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
        {
            int value[] = new int[1];
            int r, g, b, a, d, s;

            r = 0; g = 0; b = 0; a = 0; d = 0; s = 0;
            
            if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value))
                r = value[0];
            
            if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value))
                g = value[0];
            
            if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value))
                b = value[0];
            
            if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value))
                a = value[0];
            
            if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value))
                d = value[0];
            
            if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, value))
                s = value[0];
                
            Log.i(TAG,"   R"+r+"G"+g+"B"+b+"A"+a+"D"+d+"S"+s);
        }
        
        /**
         * Tries depth sizes 24, 20, 16, 12 and 8 in that order and stops at the first that
         * matches; eglChooseConfig treats the sizes as minimums. If nothing matches down to 8,
         * null is returned.
         */
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay d)
        {
            EGLConfig properconfig = null, configs[] = new EGLConfig[20];
            int result[] = new int[1];
            int depthbit = 24;
            boolean searchflag = true;
            // EGL_RENDERABLE_TYPE value for the requested GLES version.
            int DRAWREGION = 1;

            if (mEGLVersion == EGL_1X) {
                DRAWREGION = EGL_OPENGL_ES_BIT;
            } else {
                DRAWREGION = EGL_OPENGL_ES2_BIT;
            }
            
            // Retry with a smaller depth buffer until a matching config is found
            while ((depthbit > 4) && (searchflag)) 
            {
                if(DEBUG)Log.i(TAG,"Searching with Depth=" + depthbit + "bits.");
                        egl.eglChooseConfig(d,
                            new int[] {
                                EGL10.EGL_RED_SIZE, mRed,
                                EGL10.EGL_GREEN_SIZE, mGreen,
                                EGL10.EGL_BLUE_SIZE, mBlue,
                                EGL10.EGL_ALPHA_SIZE,mAlpha,
                                EGL10.EGL_DEPTH_SIZE,depthbit,
                                EGL10.EGL_RENDERABLE_TYPE, DRAWREGION,
                                EGL10.EGL_NONE },
                                configs,
                                configs.length,
                                result);

                        if (DEBUG)
                        {
                            for(int i=0; i<result[0]; i++) {
                                Log.i(TAG,"   Candidate N"+Integer.toString(i+1)+":");
                                logConfig(egl,d,configs[i]);
                                Log.i(TAG,"   ---------------------------------------");
                            }
                        }

                        if (result[0] > 0) {
                            searchflag = false;
                            // The last of up to 20 returned configs is used; for example, with 3
                            // matches that is configs[2].
                            properconfig = configs[result[0]-1];
                            if (DEBUG)
                            {
                                Log.i(TAG,"Result Config:");
                                logConfig(egl,d,properconfig);
                            }
                        }
                        else {
                            depthbit=depthbit-4;
                        }
            }
            
            return properconfig;
        }
    }
}
