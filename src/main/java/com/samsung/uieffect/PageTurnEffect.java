/*
 * Plays a page-turn animation over an Activity in a full-screen overlay window and removes it
 * again. The caller builds the object with a page region, configures it through setters, then
 * calls forwardPaging or backwardPaging. That records a direction, removes any earlier overlay,
 * pins the activity to its current rotation, builds a view for the chosen type, passes it the
 * stored settings, adds it to the WindowManager and starts the animation. Animation start and end
 * come back through AnimationListenerWithAniInfo and are forwarded to the PTEListener along with
 * thread-priority changes. HidePTEView, stopPTE and configurationChanged remove the overlay and
 * put back the saved orientation; most setters take effect at the next paging call.
 */
package com.samsung.uieffect;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.peltatec.ext.PTEViewDA;
import com.samsung.graphics.GLAnimation;
import com.samsung.graphics.GLAnimationInfo;
import com.samsung.uieffect.pte.PTERenderer;
import com.samsung.uieffect.pte.PTEView;
import com.samsung.uieffect.pte.PageBitmapLoader;
import com.samsung.uieffect.pte.old.PageDefines;
import com.samsung.uieffect.pte.widget.PTEViewForClipBoard;
import com.samsung.uieffect.pte.widget.PTEViewForDaysWidget;
import com.samsung.uieffect.pte.widget.PTEViewForMemo;
import com.samsung.uieffect.pte.widget.PTEViewForMiniDiary;
import com.samsung.uieffect.pte.widget.PTEViewForMiniDiaryDA;

public class PageTurnEffect implements GLAnimation.AnimationListenerWithAniInfo {
    /*
     * Class Name
     */
    protected String TAG = "PageTurnEffect";
    
    /*
     * Variable : Activity
     */
    protected Activity mActivity;
    /**
     * Used to add and remove the overlay layout.
     */
    protected WindowManager mWindowManager;
    /**
     * Built in the constructor, so posted runnables run on the constructing thread's looper.
     */
    protected Handler mHandler;
    /**
     * Created only for the MINIDIARY_DA type, by factoryForPTEView.
     */
    protected PTEViewDA mPTEViewDA;

    /*
     * Variable : Event listener
     */
    protected GestureDetector.OnGestureListener mGestureListner;

    /*
     * Variables : property variables
     */
    protected int mX;
    protected int mY;
    /**
     * mX, mY, mWidth and mHeight are passed to the view at each show as the page region's origin
     * and size.
     */
    protected int mWidth;
    protected int mHeight;
    protected boolean mTranslucent;
    protected boolean mAntiAliasing;
    protected PTERenderer.PagingDirection mPagingDirection;
    protected Boolean mTouchInteraction;

    public static enum PageEffectType {
        DAYSWIDGET, MEMO, MINIDIARY, MINIDIARY_DA, CLIPBOARD
    };

    /**
     * Chooses the view class in factoryForPTEView; the constructor defaults it to DAYSWIDGET.
     */
    protected PageEffectType mPTEType;
    /**
     * Non-null exactly while an overlay is attached; HidePTEView uses it as the shown flag.
     */
    protected ViewGroup mLayout;

    /*
     * Variables for Animations
     */
    protected int mHoldAnimationDuration;
    protected int mReleaseAnimationDuration;
    protected int mPagingAnimationDuration;

    /**
     * The array reference is stored and passed to each newly built view.
     */
    protected Bitmap[] mPageBitmaps = null;
    protected PTEView mPTEView;

    /* Local Definitions */
    protected boolean DEBUG = false;
    protected boolean DEBUG_STARTUP_TIME = false;

    public interface PTEListener {
        public void animationStarted();

        public void animationEnded();
    }

    protected PTEListener mPTEListener;
    protected PageBitmapLoader mPageBitmapLoader;

    protected static enum PageTurnDirection {
        NONE, FORWARD, BACKWARD
    };

    /**
     * Pending direction read by ShowPTEView and reset to NONE once the animation has been
     * requested.
     */
    protected PageTurnDirection mPageTurnDirection;

    /**
     * Orientation requested before the overlay was shown, restored on hide; -1
     * (SCREEN_ORIENTATION_UNSPECIFIED) until the first show.
     */
    protected int mOrgOrientation;

    /**
     * Rejects a null activity or a width or height of 2 or less with a plain Exception; nothing is
     * shown until a paging call.
     */
    public PageTurnEffect(Activity activity, PTEListener pteListener, int x, int y,
            int width, int height, boolean translucent, boolean antialiasing)
            throws Exception {
        /* Check arguments */
        if (activity == null) {
            throw new Exception("activity is null.");
        }
        if (width <= 2 || height <= 2) {
            throw new Exception("some parameters for position are invalid value.");
        }

        mActivity = activity;
        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        mHandler = new Handler();

        // A Runnable that does the same removal as HidePTEView, keyed on mPTEView instead of
        // mLayout.
        mHidePTEWindow = new HidePTEWindow();
        mLayout = null;
        mPTEView = null;
        mPTEViewDA = null;
        mPTEListener = pteListener;
        mPageBitmapLoader = null;
        mPageTurnDirection = PageTurnDirection.NONE;
        mPTEType = PageEffectType.DAYSWIDGET; 

        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mTranslucent = translucent;
        mAntiAliasing = antialiasing;;
        mPagingDirection = PTERenderer.PagingDirection.HORIZONTAL;
        mGestureListner = null;
        mTouchInteraction = false;
        mHoldAnimationDuration = PageDefines.PAGE_HOLDING_DURATION;
        mReleaseAnimationDuration = PageDefines.PAGE_BACK_RELEASING_DURATION;
        mPagingAnimationDuration = PageDefines.PAGE_PAGING_ANIMATION_DURATION;

        mOrgOrientation = -1;
    }

    public void forwardPaging() {
        mPageTurnDirection = PageTurnDirection.FORWARD;
        ShowPTEView();

        // If PTE Type is Clipboard, set skip frame count
        if(mPTEView != null && mPTEType == PageEffectType.CLIPBOARD) {
            // Set after ShowPTEView, so it applies to the view just created for this call.
            mPTEView.setSkipFrameCount(0);
        }

    }

    public void backwardPaging() {
        mPageTurnDirection = PageTurnDirection.BACKWARD;
        ShowPTEView();

        // If PTE Type is Clipboard, set skip frame count
        if(mPTEView != null && mPTEType == PageEffectType.CLIPBOARD) {
            mPTEView.setSkipFrameCount(5);
        }
    }

    public void stopPTE()
    {
        HidePTEView();
    }

    public void configurationChanged(Configuration newConfig) {
        // Any configuration change removes the overlay instead of laying it out again.
        stopPTE();
    }

    public void setPageBitmaps(Bitmap[] pageBitmaps) {
        this.mPageBitmaps = pageBitmaps;
    }

    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        mGestureListner = gestureListener;
        // Also pushed to views already shown, unlike the other setters, which wait for the next
        // show.
        if (mPTEView != null) {
            mPTEView.setGestureListener(gestureListener);
        }
        if (mPTEViewDA != null) {
            mPTEViewDA.setGestureListener(gestureListener); 
        }
    }

    public void setPagingDirection(PTERenderer.PagingDirection pagingDirection) {
        mPagingDirection = pagingDirection;
    }

    public void setTouchInteraction(Boolean useInteraction) {
        this.mTouchInteraction = useInteraction;
    }

    public void setHoldAnimationDuration(int millisec) {
        mHoldAnimationDuration = millisec;
    }

    public void setReleaseAnimationDuration(int millisec) {
        mReleaseAnimationDuration = millisec;
    }

    public void setPagingAnimationDuration(int millisec) {
        mPagingAnimationDuration = millisec;
    }

    public void setPTEType(PageEffectType type) {
        this.mPTEType = type;
    }

    public PTEView getView() {
        return mPTEView;
    }

    public PTEViewDA getViewDA() {
        return mPTEViewDA;
    }

    /* AnimationListenerWithAniInfo */
    @Override
    public void animationStarted(GLAnimationInfo.AnimationType aniType) {
        // After 100 ms on mHandler's thread, lowers that thread's priority and notifies the
        // listener; with no listener, neither happens.
        Log.i("Time", "animationStarted()");

        if (DEBUG_STARTUP_TIME) {
            Debug.stopMethodTracing();
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPTEListener != null) {
                	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    mPTEListener.animationStarted();
                }
            }
        }, 100);
    }

    @Override
    public void animationEnded(GLAnimationInfo.AnimationType aniType) {
        // For the DA view, only the end of the paging animation is reported; other animation types
        // only restore the thread priority.
        if (mPTEViewDA != null) { 
            if (aniType == GLAnimationInfo.AnimationType.PAGING_ANIM) {
                if (mPTEListener != null) {
                    mPTEListener.animationEnded();
                }
            }
            // The DA renderer reports from its GL thread, so the priority is restored on mHandler's
            // thread, where animationStarted lowered it, and after that lowering's 100 ms delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                }
            }, 100);
        } else if (mPTEListener != null) {
            mPTEListener.animationEnded();
    		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        }
    }

    @Override
    public void firstRenderingFinished() {
    }

    /**
     * Restores orientation and detaches the layout only if a non-DA view exists.
     */
    private class HidePTEWindow implements Runnable {
        @Override
        public void run() {
            if (mPTEView != null) {
                mActivity.setRequestedOrientation(mOrgOrientation);
                mWindowManager.removeView(mLayout);
                mLayout = null;
                mPTEView = null;
              
                if (DEBUG) {
                    Log.e("Calendar", "HidePTEView");
                }
            }
        }
    }

    protected HidePTEWindow mHidePTEWindow;

    private void ShowPTEView() {
        Log.i("Time", "ShowPTEView()");

        if (DEBUG_STARTUP_TIME) {
            Debug.startMethodTracing("PTEStartup");
        }

        // Remove an overlay still shown from an earlier paging call.
        HidePTEView();

        // Saved before the override below so HidePTEView can put it back.
        mOrgOrientation = mActivity.getRequestedOrientation();

        // The reverse orientations returned by getCurrentOrientation exist from API level 9.
        if (Build.VERSION.SDK_INT >= 9) {
            int orientation = getCurrentOrientation();
            mActivity.setRequestedOrientation(orientation);
        }

        // A new FrameLayout per show holds whichever view the factory created.
        mLayout = new FrameLayout(mActivity);

        // create PTEView
        // In case of 3D model effect, mPTEViewDA will be created.
        factoryForPTEView();

        if (mPTEView != null) {
            mPTEView.setPageBitmapLoader(mPageBitmapLoader);
            mPTEView.setAnimationListenerWithInfo(this);
            mPTEView.setPagingDirection(mPagingDirection);
            mPTEView.setUseDragAnimation(true);
            mPTEView.setGestureListener(mGestureListner);
            mPTEView.setUseTouchInteraction(mTouchInteraction);
            mPTEView.setPagingDuration(mPagingAnimationDuration);

            // The second Point carries width and height, not a corner.
            mPTEView.setPageRegion(new Point(mX, mY), new Point(mWidth, mHeight));
            mPTEView.setPageBitmaps(mPageBitmaps);
            mLayout.addView(mPTEView);
        }

        // The DA view receives bitmaps, region and duration here, but no paging direction, touch
        // or drag setting.
        if (mPTEViewDA != null) {
            mPTEViewDA.setPageBitmapLoader(mPageBitmapLoader);
            mPTEViewDA.setAnimationListenerWithInfo(this);
            // Replaces the 10000 ms duration set in factoryForPTEView with the configured value.
            mPTEViewDA.setPagingDuration(mPagingAnimationDuration);
            mPTEViewDA.setPageRegion(new Point(mX, mY), new Point(mWidth, mHeight));
            mPTEViewDA.setPageBitmaps(mPageBitmaps);
            mLayout.addView(mPTEViewDA);
        }

        // The window fills the screen at the origin; the page region inside it is handled by the
        // view.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // The layout is attached before the animation is requested, so the view is in a window
        // when it starts.
        mWindowManager.addView(mLayout, layoutParams);

        if (DEBUG) {
            Log.e("Calendar", "ShowPTEView");
        }

        // paging
        if (mPageTurnDirection != PageTurnDirection.NONE) {
            if (mPageTurnDirection == PageTurnDirection.FORWARD) {
                if (mPTEView != null)
                    mPTEView.doPageTurnAnimation(PTERenderer.PageTurnDirection.FORWARD);
                if (mPTEViewDA != null)
                    mPTEViewDA.doPageTurnAnimation(PTERenderer.PageTurnDirection.FORWARD);
            } else if (mPageTurnDirection == PageTurnDirection.BACKWARD) {
                if (mPTEView != null)
                    mPTEView.doPageTurnAnimation(PTERenderer.PageTurnDirection.BACKWARD);
                if (mPTEViewDA != null)
                    mPTEViewDA.doPageTurnAnimation(PTERenderer.PageTurnDirection.BACKWARD);
            }
            // Resetting makes each paging request run once.
            mPageTurnDirection = PageTurnDirection.NONE;
        }
    }

    /**
     * Does nothing if no overlay is shown; otherwise restores the orientation, detaches the layout
     * and drops the view references.
     */
    public void HidePTEView() {
        if (mLayout == null) {
            return;
        }
        mActivity.setRequestedOrientation(mOrgOrientation);
        mWindowManager.removeView(mLayout);
        mLayout = null;
        mPTEView = null;

        Log.v("KK", "closePTE");
    }

    /**
     * create PTE view
     **/
    private void factoryForPTEView() {
        // Non-DA types build a PTEView with the translucency setting.
        if (mPTEType == PageEffectType.DAYSWIDGET) {
            mPTEView = new PTEViewForDaysWidget(mActivity, mTranslucent, true);

        } else if (mPTEType == PageEffectType.MEMO) {
            mPTEView = new PTEViewForMemo(mActivity, mTranslucent, true);

        } else if (mPTEType == PageEffectType.MINIDIARY) {
            mPTEView = new PTEViewForMiniDiary(mActivity, mTranslucent, true);

        } else if (mPTEType == PageEffectType.CLIPBOARD) {
            mPTEView = new PTEViewForClipBoard(mActivity, mTranslucent, true);
            
        } else if (mPTEType == PageEffectType.MINIDIARY_DA) {
            // With mPTEView null, the non-DA setup in ShowPTEView is skipped.
            mPTEView = null;
            mPTEViewDA = new PTEViewForMiniDiaryDA(mActivity);
            mPTEViewDA.enableTranslucent(mTranslucent); 
            mPTEViewDA.enableShadow(true);
            mPTEViewDA.setPageType(PTERenderer.PageType.ONE_PAGE);

            mPTEViewDA.setPagingDuration(10000);
        }
    }
    
    /**
     * Maps display rotation to a fixed orientation, e.g. ROTATION_90 to LANDSCAPE; an unlisted
     * value yields PORTRAIT.
     */
    private int getCurrentOrientation() {
        int displayRotation = mActivity.getWindowManager()
                .getDefaultDisplay().getOrientation();

        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        switch (displayRotation) {
        case Surface.ROTATION_0:
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;

        case Surface.ROTATION_90:
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;

        case Surface.ROTATION_180:
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;

        case Surface.ROTATION_270:
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            break;
        }

        return orientation;
    }
}
