/*
 * Implements GLSurfaceView.Renderer for a page-turn view. Callers set and read page type, page
 * region, paging and turn direction, finger position, target section and page bitmaps. Animations
 * started here advance once per frame in onDrawFrame, which may copy their position into the
 * finger position and keeps requesting frames until they stop. Each frame then clears the surface
 * to white, and no page bitmap is drawn. The first drawn frame after construction or start() is
 * reported through the listener's firstRenderingFinished.
 */
package com.samsung.uieffect.pte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.samsung.graphics.GLAnimation;
import com.samsung.graphics.GLAnimationInfo;
import com.samsung.graphics.math.Vector2;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL renderer of the other-version page-turn engine (the one PTEView drives).
 * It keeps the state PTEView sets and reads (page type and region, paging direction, finger and
 * target, animations, page bitmaps) and runs the view's animations frame by frame, but draws no
 * pages: each frame only clears the surface. The reader's page flip runs on PTERendererDA.
 */
public class PTERenderer implements GLSurfaceView.Renderer {

    public enum PageType {
        NONE, ONE_PAGE, TWO_PAGE
    }

    public enum PageTurnDirection {
        FORWARD, BACKWARD
    }

    public enum PageCornerType {
        LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
    }

    public enum PagingDirection {
        HORIZONTAL, VERTICAL
    }

    protected final Context mContext;
    protected final GLSurfaceView mView;
    protected Bitmap[] mPageBitmaps;

    private boolean mUseGLES20 = false;
    private PageType mPageType = PageType.ONE_PAGE;
    private PagingDirection mPagingDirection = PagingDirection.HORIZONTAL;
    private PageTurnDirection mPageDirection = PageTurnDirection.FORWARD;
    /**
     * Page region in view pixels, top-left offset and size; the corner positions and the mirror
     * test are computed from these.
     */
    private final Vector2 mPageOffset = new Vector2();
    private final Vector2 mPageSize = new Vector2();

    private boolean mHorizontalMirror = false;
    private final Point mFingerPos = new Point();
    /**
     * Null when no page is targeted, which is what getForcedTargeted tests.
     */
    private Point mTargetSection = null;
    private boolean mMirrorTargeted = false;
    private boolean mBindPosition = false;
    private boolean mBackwardSwitching = false;
    /**
     * True from a loader's positive answer to a page request until the next setPageBitmaps.
     */
    private boolean mIsUpdate = false;

    private GLAnimation.AnimationListenerWithAniInfo mAnimationListener;
    /**
     * Written under this object's lock by runAnimation and onDrawFrame; stopAnimationForced and
     * endAnimation clear it without the lock.
     */
    private GLAnimation mAnimation;
    private boolean mAnimationForced = false;
    /**
     * Reused on every frame and filled by applyAnimationInfo.
     */
    private final GLAnimationInfo mAnimationInfo = new GLAnimationInfo();

    private boolean mShadow = false;
    private boolean mTransparent = false;
    private boolean mTranslucent = false;
    private boolean mRenderFrontPage = true;
    private Bitmap mFullViewBitmap;
    /**
     * Count of coming frames to skip entirely.
     */
    private long mSkipRender = 0;
    private boolean mFirstFrameDrawn = false;

    public PTERenderer(Context context, GLSurfaceView view) throws Exception {
        mContext = context;
        mView = view;
    }

    public void setUseGLES20(boolean use) {
        mUseGLES20 = use;
    }

    public void setAnimationListener(GLAnimation.AnimationListenerWithAniInfo listener) {
        mAnimationListener = listener;
    }

    /**
     * Unboxes its argument, so null throws NullPointerException; the same holds for enableShadow.
     */
    public void setTranslucentBackground(Boolean translucent) {
        mTranslucent = translucent;
    }

    public void enableTransparent(boolean transparent) {
        mTransparent = transparent;
    }

    public void enableShadow(Boolean enable) {
        mShadow = enable;
    }

    public void setRenderFrontPage(boolean value) {
        mRenderFrontPage = value;
    }

    public void setSkipRender(long skip) {
        mSkipRender = skip;
    }

    public void setPageType(PageType type) {
        mPageType = type;
    }

    public PageType getPageType() {
        return mPageType;
    }

    public void setPagingDirection(PagingDirection dir) {
        mPagingDirection = dir;
    }

    public PagingDirection getPagingDirection() {
        return mPagingDirection;
    }

    public void setPageDirection(PageTurnDirection dir) {
        mPageDirection = dir;
    }

    public void setHorizonalMirror(boolean mirror) {
        mHorizontalMirror = mirror;
    }

    public void setPageRegion(Vector2 offset, Vector2 size) {
        setPageRegion(offset.x, offset.y, size.x, size.y);
    }

    public void setPageRegion(float offsetX, float offsetY, float width, float height) {
        mPageOffset.x = offsetX;
        mPageOffset.y = offsetY;
        mPageSize.x = width;
        mPageSize.y = height;
    }

    /**
     * A new Point on each call, in view pixels, at a corner of the page region.
     */
    public Point getPageCornerPosition(PageCornerType type) {
        // Example: offset (10, 20) and size (300, 400) give (310, 420) for RIGHT_BOTTOM and (10,
        // 20) for LEFT_TOP; the int cast truncates fractional positions.
        boolean left = type == PageCornerType.LEFT_TOP || type == PageCornerType.LEFT_BOTTOM;
        boolean top = type == PageCornerType.LEFT_TOP || type == PageCornerType.RIGHT_TOP;
        return new Point((int) (left ? mPageOffset.x : mPageOffset.x + mPageSize.x),
                (int) (top ? mPageOffset.y : mPageOffset.y + mPageSize.y));
    }

    /**
     * A point on the left half of the page region turns its page mirrored (backward).
     */
    public boolean getNeedMirrorProcess(int x, int y) {
        // Example: offset x 10 and width 300 put the midline at 160, so x 159 mirrors and x 160
        // does not; y is not used.
        return x < mPageOffset.x + mPageSize.x / 2;
    }

    public void setFingerPos(int x, int y) {
        // When bind position is on, the next animation frame overwrites this value.
        mFingerPos.set(x, y);
        requestRender();
    }

    /**
     * Holds the page at the given point; the page stays targeted, and mirrored as it was when
     * targeted, until releaseTargetSection.
     */
    public void setTargetSection(int x, int y) {
        mTargetSection = new Point(x, y);
        // The mirror flag is captured now, so a later setHorizonalMirror does not change
        // getMirrorTargeted until the target is released.
        mMirrorTargeted = mHorizontalMirror;
    }

    public void releaseTargetSection() {
        mTargetSection = null;
        mMirrorTargeted = false;
    }

    public boolean getForcedTargeted() {
        return mTargetSection != null;
    }

    public boolean getMirrorTargeted() {
        return mMirrorTargeted;
    }

    /**
     * While enabled, each animation frame moves the finger position.
     */
    public void setBindPositionEnable(boolean enable) {
        mBindPosition = enable;
    }

    public void setBackwardSwitching(boolean switching) {
        mBackwardSwitching = switching;
    }

    /**
     * A loader that turned the page is about to hand over new bitmaps: the pages count as updating
     * until setPageBitmaps.
     */
    public void setResultForRequestNextPage(Boolean result) {
        // A null result counts as false.
        mIsUpdate = result != null && result;
    }

    public void setResultForRequestPrevPage(Boolean result) {
        mIsUpdate = result != null && result;
    }

    public boolean getIsUpdate() {
        return mIsUpdate;
    }

    public void setPageBitmaps(Bitmap[] bitmaps) {
        mPageBitmaps = bitmaps;
        mIsUpdate = false;
        requestRender();
    }

    public void setFullViewTextureNow(View view, Bitmap bmp) {
        // Draws on the caller's thread; a Canvas needs a mutable bitmap and throws for an
        // immutable one.
        view.draw(new Canvas(bmp));
        mFullViewBitmap = bmp;
        requestRender();
    }

    public void setFullViewTextureNow(View view) {
        // Bitmap.createBitmap throws when the view's width or height is 0, so the view must
        // already be laid out.
        setFullViewTextureNow(view,
                Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
    }

    public void releaseFullViewTexture() {
        mFullViewBitmap = null;
    }

    public void startAnimation(GLAnimation animation) {
        runAnimation(animation, false);
    }

    /**
     * Hold and release animations: stopAnimationForced ends them without a report.
     */
    public void startAnimationForced(GLAnimation animation) {
        runAnimation(animation, true);
    }

    private void runAnimation(GLAnimation animation, boolean forced) {
        animation.setAnimationListener(mAnimationListener);
        // If start() returns false the animation is not kept, and any animation already running
        // stays current.
        if (animation.start()) {
            // The lock pairs with onDrawFrame's check, so the frame that finishes an older
            // animation cannot clear this new one.
            synchronized (this) {
                mAnimation = animation;
                mAnimationForced = forced;
            }
            requestRender();
        }
    }

    public void stopAnimationForced() {
        // Only an animation started as forced is stopped; a normal one keeps running, and no end
        // is reported.
        if (mAnimation != null && mAnimationForced) {
            mAnimation.stop();
            mAnimation = null;
        }
    }

    /**
     * Ends any running animation and reports its end, as a finished one does.
     */
    public void endAnimation() {
        if (mAnimation != null) {
            mAnimation.stop();
            mAnimation = null;
            if (mAnimationListener != null) {
                // The end is reported with type NONE, whatever the animation was.
                mAnimationListener.animationEnded(GLAnimationInfo.AnimationType.NONE);
            }
        }
    }

    public boolean isAnimating() {
        return mAnimation != null;
    }

    public void requestRender() {
        mView.requestRender();
    }

    public void start() {
        // The next drawn frame calls firstRenderingFinished again.
        mFirstFrameDrawn = false;
        requestRender();
    }

    public void shutdown() {
        // Only the full-view bitmap is dropped; the page bitmaps and any animation stay.
        mFullViewBitmap = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The flag chooses between the static GLES20 calls and the GL10 object the view passes;
        // either way the viewport covers the whole surface.
        if (mUseGLES20) {
            GLES20.glViewport(0, 0, width, height);
        } else {
            gl.glViewport(0, 0, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A skipped frame returns before the animation advances and before the clear, and requests
        // no new frame, so the count only drains as other calls request rendering.
        if (mSkipRender > 0) {
            mSkipRender--;
            return;
        }
        // Read once into a local, so an animation replaced during this frame does not change what
        // this frame works on.
        GLAnimation animation = mAnimation;
        if (animation != null) {
            animation.applyAnimationInfo(mAnimationInfo);
            if (mBindPosition) {
                mFingerPos.set((int) mAnimationInfo.mX, (int) mAnimationInfo.mY);
            }
            // While the animation runs, each frame requests the next one, so it keeps playing even
            // when the view renders only on request.
            if (animation.isAnimating()) {
                requestRender();
            } else {
                synchronized (this) {
                    // Cleared only if still the same animation, so one started meanwhile survives.
                    if (mAnimation == animation) {
                        mAnimation = null;
                    }
                }
            }
        }
        // Alpha 0 when translucent or transparent, otherwise 1.
        float alpha = (mTranslucent || mTransparent) ? 0f : 1f;
        if (mUseGLES20) {
            GLES20.glClearColor(1f, 1f, 1f, alpha);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else {
            gl.glClearColor(1f, 1f, 1f, alpha);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }
        // Reported once per start, on the first frame that is not skipped.
        if (!mFirstFrameDrawn) {
            mFirstFrameDrawn = true;
            if (mAnimationListener != null) {
                mAnimationListener.firstRenderingFinished();
            }
        }
    }
}
