/*
 * Computes, for each frame, the shape of a page being peeled from its outer bottom corner toward a
 * drag point, and turns that shape into vertex data for a fixed list of PolyObjectGL render
 * objects. update picks one of two paths. The back-fold path only stretches and crops the
 * current-page quads from the target's x. The normal path runs a fixed pipeline: clamp the corner,
 * derive the fold (split) line, build the reflected flipping page and the static page rectangles,
 * cut both with the split line into polygons with UVs, optionally build shadow strips along the
 * fold, and hand each result to the object at its slot index. The stages share member fields
 * (mCorner, mSplit, mSplitLine, the page point and line arrays, the result lists), so they must
 * run in updateNormal's order, and setTextureParam must come before any update.
 */
package com.samsung.graphics.pageflipgl;

import android.util.Log;

import com.samsung.graphics.globject.PolyObjectGL;
import com.samsung.graphics.math.Line;
import com.samsung.graphics.math.Vector2;
import com.samsung.graphics.math.Vector3;
import com.samsung.graphics.math.Vector4;
import com.samsung.graphics.math.vectorpool.Vector2Pool;
import com.samsung.graphics.math.vectorpool.Vector3Pool;
import com.samsung.graphics.math.vectorpool.Vector4Pool;

import java.util.ArrayList;

/**
 * Works in page-local space with the spine at x = 0: the page spans x from 0 to mPageWidth and y
 * from -mPageHalfHeight at the top to +mPageHalfHeight at the bottom. setScaledFactors and the
 * page builders move results to screen space by adding mOffset.
 */
public class PageCalculator {
    /**
     * Smallest magnitude allowed for the y part of the split direction before normalizing, so its
     * sign can always choose the fold side.
     */
    private final float EPSILON = 0.000001f;
    /**
     * Amount trimmed from the outer edge of the left page quad in setLeftStaticPage and
     * makeRenderObjectforLeftStatic.
     */
    private final float MAGIC_NADDON = 0.25f;
    /**
     * Horizontal shift that filterEasyWay applies to the split line when it crosses the static
     * page at a spine corner.
     */
    private final float THRESHHOLD = 0.01f;
    /**
     * Slot indices. Each one picks a PolyObjectGL from the objects list given to the make and
     * generate methods, and slots 0 to 3 also index mTextureInfos. The objects list must therefore
     * hold at least eight entries.
     */
    private final int PAGE_NEXTBACK = 0;
    private final int PAGE_NEXT = 2;
    private final int PAGE_CURRENT = 1;
    private final int PAGE_CURRENT_LEFT = 3;
    private final int PAGE_SHADOW_UP = 4;
    private final int PAGE_SHADOW_DOWN = 5;
    private final int PAGE_SHADOW_UPBEHIND = 6;
    private final int PAGE_CURRENT_BG = 7;

    /************** Common Variables ****************/
    private float mScreenLength = 1800;
    /**
     * Screen position of the spine's midpoint: the static page spans mOffset.y plus or minus half
     * the page height, to the right of mOffset.x. setOffset stores the caller's vector itself, so
     * later changes to that vector move the page.
     */
    private Vector2 mOffset = new Vector2();

    private float mPageWidth = 150.0f;
    private float mPageHeight = 200.0f;

    /**
     * Derived from mPageHeight; create and setPageSize recompute it, and every vertical extent in
     * this class is measured from it.
     */
    private float mPageHalfHeight = mPageHeight * 0.5f;

    /**
     * Outer bottom corner of the page in page-local space; the peel math uses the same point as
     * (mPageWidth, mPageHalfHeight).
     */
    private Vector2 mOrigin = new Vector2();
    /**
     * Ends of the spine in page-local space. The corner is kept within mFixedRadius of
     * mSpineBottom and within mPageDiagonal of mSpineTop.
     */
    private Vector2 mSpineTop = new Vector2();
    private Vector2 mSpineBottom = new Vector2();
    /**
     * Drag point in page-local space, written by setTarget. The normal path turns it into mCorner,
     * while the back-fold path reads its x directly.
     */
    private Vector2 mTarget = new Vector2();
    private Vector2 mFollow = new Vector2();
    /**
     * Scratch points of updateBazzaraMethod: the target projected onto the page-width circle
     * around the spine bottom, and the corner projected onto the diagonal circle around the spine
     * top.
     */
    private Vector2 mRadius1 = new Vector2();
    private Vector2 mRadius2 = new Vector2();
    /**
     * Midpoint between the clamped corner and the outer bottom corner. The fold line passes
     * through it at a right angle to the segment joining those two points.
     */
    private Vector2 mBisector = new Vector2();
    private float mDx = 0.0f;
    private float mDy = 0.0f;
    private float mA2f = 0.0f;
    /**
     * Equal to the page width: the moving corner may be no further than this from the spine
     * bottom.
     */
    private float mFixedRadius = 0.0f;
    private float mPageDiagonal;
    /**
     * Clamped page-local position of the peeled corner; getRatio, getNonFilteredRatio and both
     * shadow fades are read from its x.
     */
    private Vector2 mCorner = new Vector2();
    /**
     * Point where the fold line meets the bottom page edge, never left of the spine.
     */
    private Vector2 mTangentBottom = new Vector2();
    private float mDistanceToFollow;
    private float mBisectorTanget;
    private float mBisectorAngle;
    private PageFaceGenerator mFG = new PageFaceGenerator();

    /**
     * Texture source; it stays null until setTextureParam, and setTextureInfos dereferences it.
     */
    private PageFlipRendererGL.TextureParam mTextureParam = null;

    /**
     * Screen-space copies of mCorner, mTangentBottom and mBisector, made by setScaledFactors.
     */
    private Vector2 mC = new Vector2();
    private Vector2 mT2 = new Vector2();
    private Vector2 mT0 = new Vector2();
    /**
     * Unit direction of the fold line from mT2 toward mT0; the sign of its y chooses the kept side
     * in every corner test.
     */
    private Vector2 mSplit = new Vector2();
    /**
     * Unit directions of the folded page's bottom edge (from the corner toward mT2) and of its
     * outer edge, a quarter turn away from it.
     */
    private Vector2 mBottomPageLine = new Vector2();
    private Vector2 mLeftPageLine = new Vector2();
    /**
     * Fold line extended mScreenLength each way from mT2 so it crosses every page edge.
     * filterEasyWay may shift mSplitLine, while mFrontSplitLine keeps the unshifted copy used to
     * cut the flipping page.
     */
    private Line mSplitLine = new Line();
    private Line mFrontSplitLine = new Line();

    /**
     * Corners of the flipping page, which is the full page reflected across the fold: [0] the
     * dragged outer bottom corner, [1] the spine bottom, [2] the spine top, [3] the outer top.
     * mFUVTable holds their texture coordinates and mFPageLines the four edges.
     */
    private Vector2 mFPagePoints[] = new Vector2[4];
    private ArrayList<UVInfo> mFUVInfos = new ArrayList<UVInfo>();
    private Vector2 mFUVTable[] = new Vector2[4];
    private Line mFPageLines[] = new Line[4];

    /**
     * Corners of the static right page in screen space: [0] spine top, [1] outer top, [2] outer
     * bottom, [3] spine bottom. mBUVTable holds their UVs and mBPageLines the edges.
     */
    private Vector2 mBPagePoints[] = new Vector2[4];
    private ArrayList<UVInfo> mBUVInfos = new ArrayList<UVInfo>();
    private ArrayList<UVInfo> mB2UVInfos = new ArrayList<UVInfo>();
    private Vector2 mBUVTable[] = new Vector2[4];
    private Line mBPageLines[] = new Line[4];

    /**
     * Corners and UVs of the left page, filled by setLeftStaticPage.
     */
    private Vector2 mAPagePoints[] = new Vector2[4];
    private ArrayList<UVInfo> mAUVInfos = new ArrayList<UVInfo>();
    private Vector2 mAUVTable[] = new Vector2[4];

    /**
     * Outlines of the visible part of the flipping and static pages. Entry k matches entry k of
     * mFUVInfos or mBUVInfos until the make methods append a centre entry.
     */
    private ArrayList<Vector2> mFResults = new ArrayList<Vector2>();
    private ArrayList<Vector2> mBResults = new ArrayList<Vector2>();
    private ArrayList<Vector2> mBBaseResults = new ArrayList<Vector2>();

    /**
     * Width scale of the shadow strips; setPageSize resets it to 15% of the page width.
     */
    private float mShadowLength = 40.0f;
    /**
     * Shadow fades computed in updateBazzaraMethod and multiplied into the shadow alpha in
     * generateVertexShadow.
     */
    private float mShadowRatio = 1.0f;
    private float mClippedShadowRatio = 1.0f;

    /**
     * Shadow strips, each a point list with a parallel ColorInfo list. SU and SUB lie between the
     * split line and a copy moved 1.3 shadow lengths to one side, on the flipping and the static
     * page. SD lies between the split line and a copy moved 0.4 lengths to the other side.
     */
    private ArrayList<Vector2> mSUResults = new ArrayList<Vector2>();
    private ArrayList<ColorInfo> mSUColorInfos = new ArrayList<ColorInfo>();

    private ArrayList<Vector2> mSUBResults = new ArrayList<Vector2>();
    private ArrayList<ColorInfo> mSUBColorInfos = new ArrayList<ColorInfo>();

    private ArrayList<Vector2> mSDResults = new ArrayList<Vector2>();
    private ArrayList<ColorInfo> mSDColorInfos = new ArrayList<ColorInfo>();

    /**
     * Shared output of mFG.computeOptVertices. Each make method overwrites it before passing it to
     * its object, so the returned count, not the array length, bounds the valid entries.
     */
    private Vector2 mPositionBuff[] = new Vector2[45];

    /**
     * Mode flags set by the setters. mUseBackFold picks the path in update, mUseForwardPaging and
     * the two index-switching flags pick texture slots, and mUseClipZero clamps static cuts to the
     * spine.
     */
    private boolean mUseBackFold = false;
    private boolean mUseForwardPaging = true;
    private boolean mUseTwoPageFlip = false;
    private boolean mUseShadow = false;
    private boolean mUseFlipUV = false;
    private boolean mUseClipZero = false;
    private boolean mUseFullShadow = false;
    private boolean mUseBackwardIndexSwitching = false;
    private boolean mUseForwardIndexSwitching = false;
    /**
     * Grey level used as the RGB vertex color of the flipping page; mAlpha scales the page alphas
     * and the shadow alpha in the normal path.
     */
    private float mDark = 1.0f;
    private float mAlpha = 1.0f;

    /**
     * Texture for each slot, indexed by PAGE_NEXTBACK, PAGE_CURRENT, PAGE_NEXT and
     * PAGE_CURRENT_LEFT; a null entry makes the matching object draw without a texture.
     */
    private PageFlipRendererGL.FlipTextureInfo mTextureInfos[] = new PageFlipRendererGL.FlipTextureInfo[4];

    /**
     * Pairs a vertex position with its texture coordinate; the polygon builders read the public
     * fields directly, and both filled constructors take their vectors from Vector2Pool.
     */
    public class UVInfo {
        public UVInfo() {

        }

        public UVInfo(float x, float y, float u, float v) {
            mUV = Vector2Pool.get(u, v);
            mPos = Vector2Pool.get(x, y);
        }

        public UVInfo(Vector2 pos, Vector2 uv) {
            mPos = Vector2Pool.get(pos);
            mUV = Vector2Pool.get(uv);
        }

        public Vector2 mUV;
        public Vector2 mPos;

        @Override
        public String toString() {
            return "UVInfo [mUV=" + mUV + ", mPos=" + mPos + "]";
        }
    };

    /**
     * Pairs a vertex position with an RGBA color for the shadow strips; both filled constructors
     * take their vectors from the pools.
     */
    public class ColorInfo {
        public ColorInfo() {

        }

        public ColorInfo(float x, float y, float r, float g, float b, float a) {
            mColor = Vector4Pool.get(r, g, b, a);
            mPos = Vector2Pool.get(x, y);
        }

        public ColorInfo(Vector2 pos, Vector4 color) {
            mPos = Vector2Pool.get(pos);
            mColor = Vector4Pool.get(color);
        }

        public Vector4 mColor;
        public Vector2 mPos;
    };

    /**
     * create must run here because the page point, UV and line arrays start with null entries.
     */
    public PageCalculator() {
        super();
        create();
    }

    /**
     * Half-length of every extended line. It must exceed the page's screen extent, or the split
     * line can stop short of a page edge it should cross.
     */
    public void setScreenLength(float length) {
        mScreenLength = length;
    }

    /**
     * 2 with the corner at the outer edge, 1 at the spine and 0 at the far left edge; for example,
     * width 150 and corner x 75 give 225 / 150 = 1.5.
     */
    public float getRatio() {
        return Math.abs(mCorner.x + mPageWidth) / mPageWidth;
    }

    /**
     * Signed corner x in page widths: 1 at the outer edge, 0 at the spine, -1 at the far left.
     */
    public float getNonFilteredRatio() {
        return (mCorner.x) / mPageWidth;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public float getClippedShadowRatio() {
        return mClippedShadowRatio;
    }

    /**
     * Derives the spine ends, radii, diagonal and a default target from the current page size, and
     * allocates the four-entry arrays. Calling it again replaces those entries, and unlike
     * setPageSize it leaves mShadowLength unchanged.
     */
    public void create() {
        mPageHalfHeight = mPageHeight * 0.5f;
        mOrigin.x = mPageWidth;
        mOrigin.y = mPageHeight / 2.0f;
        mSpineBottom.x = 0.0f;
        mSpineBottom.y = mPageHalfHeight;
        mSpineTop.x = 0.0f;
        mSpineTop.y = -mPageHalfHeight;
        mFixedRadius = mPageWidth;
        mPageDiagonal = (float) Math.sqrt(mPageWidth * mPageWidth +
                mPageHeight * mPageHeight);
        // With mOffset still zero here, the default target sits one unit inside the outer bottom
        // corner.
        mTarget.x = mOffset.x + mPageWidth - 1.0f;
        mTarget.y = mOffset.x + mPageHalfHeight - 1.0f;

        for (int i = 0; i < 4; i++) {
            mFPagePoints[i] = new Vector2();
            mFUVTable[i] = new Vector2();
            mFPageLines[i] = new Line();

            mBPagePoints[i] = new Vector2();
            mBUVTable[i] = new Vector2();
            mBPageLines[i] = new Line();

            mAPagePoints[i] = new Vector2();
            mAUVTable[i] = new Vector2();
        }
    }

    public void setFullShadow(boolean fullshadow) {
        mUseFullShadow = fullshadow;
    }

    public void setTwoPageFlip(boolean two) {
        mUseTwoPageFlip = two;
    }

    public void setShadow(boolean shadow) {
        mUseShadow = shadow;
    }

    public void setBackFold(boolean backfold) {
        mUseBackFold = backfold;
    }

    public void setOffset(Vector2 offset) {
        mOffset = offset;
    }

    public void setUVFlip(boolean val) {
        mUseFlipUV = val;
    }

    public void setFlipDark(float val) {
        mDark = val;
    }

    public void setPageClipMode(boolean clip) {
        mUseClipZero = clip;
    }

    /**
     * Converts a screen point to page-local space and keeps x 0.05 inside both outer edges. y is
     * not limited here; updateBazzaraMethod clamps the corner later. For example, width 150,
     * offset x 100 and p.x 300 give 200, which is stored as 149.95.
     */
    public void setTarget(Vector2 p) {
        mTarget.x = p.x - mOffset.x;
        mTarget.y = p.y - mOffset.y;

        if (mTarget.x > mPageWidth - 0.05f) {
            mTarget.x = mPageWidth - 0.05f;
        } else if (mTarget.x < -mPageWidth + 0.05f) {
            mTarget.x = -mPageWidth + 0.05f;
        }
    }

    /**
     * Recomputes every size-derived field. It leaves mOffset and the arrays alone, so it can be
     * called between frames.
     */
    public void setPageSize(float width, float height) {
        mPageHeight = height;
        mPageWidth = width;
        mPageHalfHeight = mPageHeight * 0.5f;
        mOrigin.x = mPageWidth;
        mOrigin.y = mPageHeight * 0.5f;
        mSpineBottom.x = 0.0f;
        mSpineBottom.y = mPageHalfHeight;
        mSpineTop.x = 0.0f;
        mSpineTop.y = -mPageHalfHeight;
        mFixedRadius = mPageWidth;
        mPageDiagonal = (float) Math.sqrt(mPageWidth * mPageWidth +
                mPageHeight * mPageHeight);
        mShadowLength = mPageWidth * 0.15f;
    }

    /**
     * Turns mTarget into a reachable corner and a fold through it, in page-local space. The corner
     * is pulled onto a page-width circle around the spine bottom when it is further away than
     * that, then onto a diagonal circle around the spine top. Example with a 150 by 200 page:
     * target (100, 50) is 111.8 from (0, 100) and 180.3 from (0, -100), so the corner stays (100,
     * 50), the bisector is (125, 75) and the fold meets the bottom edge at x 100.
     */
    public void updateBazzaraMethod() {
        // Calculate the current angle (A1)
        // between the fixed corner of the page and the touch point
        mFollow.x = mTarget.x;
        mFollow.y = mTarget.y;

        mDx = mFollow.x;
        mDy = mSpineBottom.y - mFollow.y;

        // dy is measured upward from the spine bottom, so the angle grows as the target rises
        // above the bottom edge.
        mA2f = (float) Math.atan2(mDy, mDx);

        // Point on the folding radius in the direction of the touch point
        mRadius1.x = (float) Math.cos(mA2f) * mFixedRadius;
        mRadius1.y = mSpineBottom.y
                - (float) Math.sin(mA2f) * mFixedRadius;

        mDistanceToFollow = (float) Math.sqrt(
                (mSpineBottom.y - mFollow.y) * (mSpineBottom.y - mFollow.y) +
                        (mFollow.x * mFollow.x));
        float distToRadius1 = (float) Math.sqrt(
                (mSpineBottom.y - mRadius1.y) * (mSpineBottom.y - mRadius1.y) +
                        (mRadius1.x * mRadius1.x));

        // distToRadius1 equals mFixedRadius up to rounding, so a target within reach is kept and a
        // farther one is clamped. For example, target (100, -100) is 223.6 away, so the corner
        // becomes (67.1, -34.2).
        if (distToRadius1 < mDistanceToFollow) {
            mCorner.x = mRadius1.x;
            mCorner.y = mRadius1.y;
        } else {
            mCorner.x = mFollow.x;
            mCorner.y = mFollow.y;
        }

        // Find the angle (A1) between the horizon and
        // the vector between the corner of the page and the touch point
        mDx = mSpineTop.x - mCorner.x;
        mDy = mCorner.y + mPageHalfHeight;
        mDistanceToFollow = (float) Math.sqrt(mDx * mDx + mDy * mDy);
        mA2f = (float) Math.atan2(mDy, mDx);

        // The angle (A2) between touch point-> folding radius intersection
        mRadius2.x = -(float) Math.cos(mA2f) * mPageDiagonal;
        mRadius2.y = mSpineTop.y
                + (float) Math.sin(mA2f) * mPageDiagonal;

        // If the distance between the corner and the top of the spine
        // is greater than the diagonal of the page,
        // the corner is clamped to the diagonal radius.
        if (mDistanceToFollow > mPageDiagonal) {
            mCorner.x = mRadius2.x;
            mCorner.y = mRadius2.y;

        }

        // Middle point between the bottom corner of the page and the touch point
        mBisector.x = mCorner.x + ((mPageWidth - mCorner.x) * 0.5f);
        mBisector.y = mCorner.y + ((mPageHalfHeight - mCorner.y) * 0.5f);

        // Angle between the bottom line of the page and
        // the middle point between the touch point and
        // the bottom corner of the page
        mBisectorAngle = (float) Math.atan2(mPageHalfHeight - mBisector.y,
                mPageWidth - mBisector.x);

        // Check the vertical line between top-bottom of the page
        // and the midpoint between the touch point and the page bottom corner
        mBisectorTanget = mBisector.x - (float) Math.tan(mBisectorAngle)
                * (mPageHalfHeight - mBisector.y);

        // Pinned to the spine when the crossing falls to its left, so mT2 stays on the page's
        // bottom edge.
        if (mBisectorTanget < 0) {
            mBisectorTanget = 0;
        }

        // Hypotenuse tangent point with bottom
        mTangentBottom.x = mBisectorTanget;
        mTangentBottom.y = mPageHalfHeight;

        // mShadowRatio only drops below 1 in the last tenth before the far left edge. With width
        // 150, corner x -142.5 gives 1 - 7.5 / 15 = 0.5, and -150 gives 0.
        if (mUseShadow) {
            float ratior = Math.abs(mCorner.x + mPageWidth * 0.9f)
                    / (mPageWidth * 0.1f);
            mClippedShadowRatio = mShadowRatio = 1.0f - ratior;

            if (mCorner.x > (-mPageWidth + mPageWidth * 0.1f)) {
                mShadowRatio = 1.0f;
            }

            // mClippedShadowRatio is 0 beyond 0.9 widths, ramps to 1 at 0.7 widths, then stays 1
            // until the left-edge fade. Corner x 120 of 150 gives (30 - 15) / 30 = 0.5.
            if (mCorner.x > (mPageWidth * 0.9f)) {
                mClippedShadowRatio = 0.0f;
            } else if (mCorner.x > (mPageWidth * 0.7f)) {
                float temp = ((mPageWidth - mCorner.x) - mPageWidth * 0.1f);
                mClippedShadowRatio = temp / (mPageWidth * 0.2f);
            } else if (mCorner.x > (-mPageWidth + mPageWidth * 0.1f)) {
                mClippedShadowRatio = 1.0f;
            }
        }
    }

    /**
     * Moves the fold into screen space and derives the directions the cuts use: mSplit along the
     * fold, the folded bottom edge from the corner to mT2, and the folded outer edge. In the
     * example with offset zero, mT0 - mT2 = (25, -25) gives mSplit (0.707, -0.707) and
     * mBottomPageLine (0, 1).
     */
    public void setScaledFactors() {
        mC.copy(mOffset.x + mCorner.x, mOffset.y + mCorner.y);
        mT2.copy(mOffset.x + mTangentBottom.x, mOffset.y + mTangentBottom.y);
        mT0.copy(mOffset.x + mBisector.x, mOffset.y + mBisector.y);

        Vector2 vTemp = Vector2Pool.get();
        vTemp.x = mT0.x - mT2.x;
        vTemp.y = mT0.y - mT2.y;

        // Keep the y component away from zero
        if (vTemp.y > -EPSILON && vTemp.y < EPSILON) {
            // A zero y would make both mSplit.y > 0 and mSplit.y < 0 false, and the corner tests
            // in the generate methods would then keep no corners.
            vTemp.y = EPSILON;
        }

        mSplit.copy(vTemp);
        mSplit.normalize();
        mBottomPageLine.x = mT2.x - mC.x;
        mBottomPageLine.y = mT2.y - mC.y;
        mBottomPageLine.normalize();
        // getXZCrossNormal turns (x, y) into (-y, x), and negating gives (y, -x). So (0, 1)
        // becomes (1, 0), pointing from the corner toward the reflected outer top corner.
        getXZCrossNormal(mBottomPageLine, mLeftPageLine);
        mLeftPageLine.x *= -1.0f;
        mLeftPageLine.y *= -1.0f;

        // Splitline is a vertical line of side three(common line of the folding page)
        // connecting the top with the bottom.
        mSplitLine.a.x = mT2.x + mSplit.x * mScreenLength;
        mSplitLine.a.y = mT2.y + mSplit.y * mScreenLength;

        mSplitLine.b.x = mT2.x - mSplit.x * mScreenLength;
        mSplitLine.b.y = mT2.y - mSplit.y * mScreenLength;

        // mFrontSplitLine keeps this position because filterEasyWay may later shift mSplitLine,
        // for the static page and shadows only.
        mFrontSplitLine.a.copy(mSplitLine.a);
        mFrontSplitLine.b.copy(mSplitLine.b);
    }

    /**
     * Builds the reflected page from mC: one page width along mBottomPageLine and one page height
     * along mLeftPageLine. Corner (100, 50) with directions (0, 1) and (1, 0) on a 150 by 200 page
     * gives (100, 50), (100, 200), (300, 200) and (300, 50). These are the mirror images across x
     * + y = 200 of the outer bottom, spine bottom, spine top and outer top corners.
     */
    public void setFrontFlippingPage() {
        mFPagePoints[0].copy(mC);
        mFPagePoints[1].x = mC.x + mBottomPageLine.x * mPageWidth;
        mFPagePoints[1].y = mC.y + mBottomPageLine.y * mPageWidth;
        mFPagePoints[2].x = mFPagePoints[1].x + mLeftPageLine.x * mPageHeight;
        mFPagePoints[2].y = mFPagePoints[1].y + mLeftPageLine.y * mPageHeight;
        mFPagePoints[3].x = mC.x + mLeftPageLine.x * mPageHeight;
        mFPagePoints[3].y = mC.y + mLeftPageLine.y * mPageHeight;

        // u runs from 0 at the outer edge to 1 at the spine, the reverse of the static page's u at
        // the same page corners.
        mFUVTable[0].copy(0.0f, 1.0f);
        mFUVTable[1].copy(1.0f, 1.0f);
        mFUVTable[2].copy(1.0f, 0.0f);
        mFUVTable[3].copy(0.0f, 0.0f);

        // Edges: [0] bottom, [1] spine, [2] outer, [3] top. generateVertexUVFrontFlipPage relies
        // on this order when it picks which UV component an edge crossing fixes.
        mFPageLines[0].copy(mFPagePoints[0], mFPagePoints[1]);
        mFPageLines[1].copy(mFPagePoints[2], mFPagePoints[1]);
        mFPageLines[2].copy(mFPagePoints[0], mFPagePoints[3]);
        mFPageLines[3].copy(mFPagePoints[2], mFPagePoints[3]);
    }

    /**
     * Axis-aligned page rectangle right of mOffset, with edges [0] top, [1] outer, [2] spine and
     * [3] bottom; generateVertexUVFrontStaticPage relies on this order.
     */
    public void setFrontStaticPage() {
        mBPagePoints[0].x = mOffset.x + 0.0f;
        mBPagePoints[0].y = mOffset.y - mPageHalfHeight;
        mBPagePoints[1].x = mOffset.x + mPageWidth;
        mBPagePoints[1].y = mOffset.y - mPageHalfHeight;
        mBPagePoints[2].x = mOffset.x + mPageWidth;
        mBPagePoints[2].y = mOffset.y + mPageHalfHeight;
        mBPagePoints[3].x = mOffset.x + 0.0f;
        mBPagePoints[3].y = mOffset.y + mPageHalfHeight;

        mBUVTable[0].copy(0.0f, 0.0f);
        mBUVTable[1].copy(1.0f, 0.0f);
        mBUVTable[2].copy(1.0f, 1.0f);
        mBUVTable[3].copy(0.0f, 1.0f);

        mBPageLines[0].copy(mBPagePoints[0], mBPagePoints[1]);
        mBPageLines[1].copy(mBPagePoints[2], mBPagePoints[1]);
        mBPageLines[2].copy(mBPagePoints[0], mBPagePoints[3]);
        mBPageLines[3].copy(mBPagePoints[2], mBPagePoints[3]);
    }

    /**
     * Rectangle mirrored to the left of the spine, 0.25 narrower at its outer edge.
     */
    public void setLeftStaticPage() {
        mAUVInfos.clear();

        // Left page
        mAPagePoints[0].x = mOffset.x - mPageWidth + MAGIC_NADDON;
        mAPagePoints[0].y = mOffset.y - mPageHalfHeight;
        mAPagePoints[1].x = mOffset.x;
        mAPagePoints[1].y = mOffset.y - mPageHalfHeight;
        mAPagePoints[2].x = mOffset.x;
        mAPagePoints[2].y = mOffset.y + mPageHalfHeight;
        mAPagePoints[3].x = mOffset.x - mPageWidth + MAGIC_NADDON;
        mAPagePoints[3].y = mOffset.y + mPageHalfHeight;

        mAUVTable[0].copy(0.0f, 0.0f);
        mAUVTable[1].copy(1.0f, 0.0f);
        mAUVTable[2].copy(1.0f, 1.0f);
        mAUVTable[3].copy(0.0f, 1.0f);
    }

    /**
     * Re-picks the texture slots at once, so mTextureParam must already be set.
     */
    public void setForwardPage(boolean flag) {
        mUseForwardPaging = flag;
        setTextureInfos();

    }

    public void setBackwardIndexSwitching(boolean flag) {
        mUseBackwardIndexSwitching = flag;
    }

    public void setForwardIndexSwitching(boolean flag) {
        mUseForwardIndexSwitching = flag;
    }

    public boolean getForwardPage() {
        return mUseForwardPaging;
    }

    /**
     * Maps the texture source's pages onto the slots for the current direction and mode. With
     * two-page flip, backward paging without index switching takes pages one to four, and every
     * other case takes pages three to six. Without it, the same case takes pages one to three, the
     * others three to five, and the left slot is cleared. An empty source leaves the previous
     * slots in place.
     */
    public void setTextureInfos() {
        if (mTextureParam.size() == 0) {
            return;
        }
        if (mUseTwoPageFlip) {
            if (mUseForwardPaging) {
                if (mUseForwardIndexSwitching) {
                    mTextureInfos[PAGE_CURRENT_LEFT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_THREE_PAGE);
                    mTextureInfos[PAGE_CURRENT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FOUR_PAGE);
                    mTextureInfos[PAGE_NEXTBACK] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FIVE_PAGE);
                    mTextureInfos[PAGE_NEXT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_SIX_PAGE);

                } else {

                    mTextureInfos[PAGE_CURRENT_LEFT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_THREE_PAGE);
                    mTextureInfos[PAGE_CURRENT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FOUR_PAGE);
                    mTextureInfos[PAGE_NEXTBACK] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FIVE_PAGE);
                    mTextureInfos[PAGE_NEXT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_SIX_PAGE);
                }
            } else {
                if (mUseBackwardIndexSwitching) {
                    mTextureInfos[PAGE_CURRENT_LEFT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_THREE_PAGE);
                    mTextureInfos[PAGE_CURRENT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FOUR_PAGE);
                    mTextureInfos[PAGE_NEXTBACK] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FIVE_PAGE);
                    mTextureInfos[PAGE_NEXT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_SIX_PAGE);
                } else {

                    mTextureInfos[PAGE_CURRENT_LEFT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_ONE_PAGE);
                    mTextureInfos[PAGE_CURRENT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_TWO_PAGE);
                    mTextureInfos[PAGE_NEXTBACK] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_THREE_PAGE);
                    mTextureInfos[PAGE_NEXT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FOUR_PAGE);
                }
            }
        } else {
            if (mUseForwardPaging) {
                mTextureInfos[PAGE_CURRENT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_THREE_PAGE);
                mTextureInfos[PAGE_NEXTBACK] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FOUR_PAGE);
                mTextureInfos[PAGE_NEXT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FIVE_PAGE);
                mTextureInfos[PAGE_CURRENT_LEFT] = null;
            } else {
                if (mUseBackwardIndexSwitching) {
                    mTextureInfos[PAGE_CURRENT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_THREE_PAGE);
                    mTextureInfos[PAGE_NEXTBACK] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FOUR_PAGE);
                    mTextureInfos[PAGE_NEXT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_FIVE_PAGE);
                } else {
                    mTextureInfos[PAGE_CURRENT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_ONE_PAGE);
                    mTextureInfos[PAGE_NEXTBACK] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_TWO_PAGE);
                    mTextureInfos[PAGE_NEXT] = mTextureParam.getTexture(PageFlipRendererGL.TYPE.TEX_THREE_PAGE);
                }
                mTextureInfos[PAGE_CURRENT_LEFT] = null;
            }
        }
    }

    /**
     * Builds the three shadow strips along the fold as point lists with matching colors. Points on
     * the split line get grey at alpha `color`, and points at the offset lines get zero or
     * Vector4Pool.get(0.0f) colors. It reads the flipping and static page points and lines, so the
     * set page methods must run first.
     */
    public void generateVertexShadow() {
        boolean isleft = false;

        if (mSplit.y > 0.0f)
            isleft = true;
        else
            isleft = false;

        mSUResults.clear();
        mSUColorInfos.clear();
        mSDResults.clear();
        mSDColorInfos.clear();
        mSUBResults.clear();
        mSUBColorInfos.clear();

        Vector2 splitCross = Vector2Pool.get();
        getXZCrossNormal(mSplit, splitCross);

        // Flipping when mSplit.y > 0 makes splitCross the same vector for either direction of
        // mSplit along a given fold. For example, (0.707, -0.707) and (-0.707, 0.707) both give
        // (0.707, 0.707).
        if (isleft) {
            splitCross.x *= -1;
            splitCross.y *= -1;
        }

        Line vUpperSpitLine = new Line(Vector2Pool.get(mSplitLine.a),
                Vector2Pool.get(mSplitLine.b), false);

        Line vDownSpitLine = new Line(Vector2Pool.get(mSplitLine.a),
                Vector2Pool.get(mSplitLine.b), false);

        vUpperSpitLine.a.x -= splitCross.x * mShadowLength * 1.3f;
        vUpperSpitLine.a.y -= splitCross.y * mShadowLength * 1.3f;
        vUpperSpitLine.b.x -= splitCross.x * mShadowLength * 1.3f;
        vUpperSpitLine.b.y -= splitCross.y * mShadowLength * 1.3f;


        vDownSpitLine.a.x += splitCross.x * mShadowLength * 0.4f;
        vDownSpitLine.a.y += splitCross.y * mShadowLength * 0.4f;
        vDownSpitLine.b.x += splitCross.x * mShadowLength * 0.4f;
        vDownSpitLine.b.y += splitCross.y * mShadowLength * 0.4f;

        // Line along the flipping page's outer edge, stretched by mScreenLength times its own
        // length each way. The upper line meets it as PARALLEL when that edge runs parallel to the
        // fold.
        Vector2 newlinev = Vector2Pool.get();
        newlinev.x = (mFPageLines[2].a.x - mFPageLines[2].b.x)
                * mScreenLength;
        newlinev.y = (mFPageLines[2].a.y - mFPageLines[2].b.y)
                * mScreenLength;

        Line newline = new Line(Vector2Pool.get(), Vector2Pool.get(), false);
        newline.a.x = mFPageLines[2].a.x + newlinev.x;
        newline.a.y = mFPageLines[2].a.y + newlinev.y;
        newline.b.x = mFPageLines[2].b.x - newlinev.x;
        newline.b.y = mFPageLines[2].b.y - newlinev.y;

        float fbottomdistance = Vector2.getDistance(mFPagePoints[0],
                mBPagePoints[2]);
        float ftopdistance = Vector2.getDistance(mFPagePoints[3],
                mBPagePoints[1]);

        Vector2 tempresult = Vector2Pool.get();
        Line.RESULT r = vUpperSpitLine.IntersectLine(newline, tempresult);

        // Alpha at the fold: 0.75 scaled by both shadow fades and mAlpha. With the corner at x 120
        // of 150, that is 0.75 * 1 * 0.5 * 1 = 0.375.
        float color = 0.75f * mShadowRatio * getClippedShadowRatio()
                * mAlpha;

        // Full-shadow mode skips all clipping: each strip is the quad between the split line and
        // one offset line, and the line endpoint objects themselves go into the result lists.
        if (mUseFullShadow) {
            // Up Shadow
            mSUResults.add(vUpperSpitLine.a);
            mSUColorInfos.add(new ColorInfo(vUpperSpitLine.a,
                    Vector4Pool.get(0.0f)));

            mSUResults.add(vUpperSpitLine.b);
            mSUColorInfos.add(new ColorInfo(vUpperSpitLine.b,
                    Vector4Pool.get(0.0f)));

            mSUResults.add(mSplitLine.a);
            mSUColorInfos.add(new ColorInfo(mSplitLine.a, Vector4Pool.get(
                    0.4f, 0.4f, 0.4f, color)));

            mSUResults.add(mSplitLine.b);
            mSUColorInfos.add(new ColorInfo(mSplitLine.b, Vector4Pool.get(
                    0.4f, 0.4f, 0.4f, color)));

            // Up Behind Shadow
            mSUBResults.add(vUpperSpitLine.a);
            mSUBColorInfos.add(new ColorInfo(vUpperSpitLine.a,
                    Vector4Pool.get(0.0f)));

            mSUBResults.add(vUpperSpitLine.b);
            mSUBColorInfos.add(new ColorInfo(vUpperSpitLine.b,
                    Vector4Pool.get(0.0f)));

            mSUBResults.add(mSplitLine.a);
            mSUBColorInfos.add(new ColorInfo(mSplitLine.a, Vector4Pool.get(
                    0.4f, 0.4f, 0.4f, color)));

            mSUBResults.add(mSplitLine.b);
            mSUBColorInfos.add(new ColorInfo(mSplitLine.b, Vector4Pool.get(
                    0.4f, 0.4f, 0.4f, color)));

            // Down Shadow
            mSDResults.add(vDownSpitLine.a);
            mSDColorInfos.add(new ColorInfo(vDownSpitLine.a, Vector4Pool
                    .get(0.0f, 0.0f, 0.0f, 0.0f)));

            mSDResults.add(vDownSpitLine.b);
            mSDColorInfos.add(new ColorInfo(vDownSpitLine.b, Vector4Pool.get(
                    0.0f, 0.0f, 0.0f, 0.0f)));

            mSDResults.add(mSplitLine.a);
            mSDColorInfos.add(new ColorInfo(mSplitLine.a, Vector4Pool.get(
                    0.1f, 0.1f, 0.1f, color)));

            mSDResults.add(mSplitLine.b);
            mSDColorInfos.add(new ColorInfo(mSplitLine.b, Vector4Pool.get(
                    0.1f, 0.1f, 0.1f, color)));

        } else {
            // Case of a fold parallel to the flipped outer edge with both flipped outer corners
            // still within two shadow lengths of the static outer corners. The strips are built
            // from the split line's crossings with the static edges plus those corners, and the
            // method returns early.
            if (r == Line.RESULT.PARALLEL && fbottomdistance < mShadowLength * 2
                    && ftopdistance < mShadowLength * 2) {
                Vector2 result = Vector2Pool.get();

                for (int i = 0; i < 4; i++) {
                    if (mSplitLine.IntersectLine(mBPageLines[i], result) == Line.RESULT.INTERESECT) {
                        mSUResults.add(Vector2Pool.get(result));
                        mSDResults.add(Vector2Pool.get(result));
                        mSUBResults.add(Vector2Pool.get(result));

                        mSUColorInfos.add(new ColorInfo(result, Vector4Pool.get(
                                0.4f, 0.4f, 0.4f, color)));
                        mSUBColorInfos.add(new ColorInfo(result, Vector4Pool
                                .get(0.4f, 0.4f, 0.4f, color)));
                        mSDColorInfos.add(new ColorInfo(result, Vector4Pool.get(
                                0.1f, 0.1f, 0.1f, color)));

                    }
                }

                // The flap's outer corners close both up strips and the static outer corners close
                // the down strip; these points are colored with Vector4Pool.get().
                mSUResults.add(mFPagePoints[0]);
                mSUColorInfos.add(new ColorInfo(mFPagePoints[0], Vector4Pool
                        .get()));

                mSUResults.add(mFPagePoints[3]);
                mSUColorInfos.add(new ColorInfo(mFPagePoints[3], Vector4Pool
                        .get()));


                mSUBResults.add(mFPagePoints[0]);
                mSUBColorInfos.add(new ColorInfo(mFPagePoints[0], Vector4Pool
                        .get()));
                mSUBResults.add(mFPagePoints[3]);
                mSUBColorInfos.add(new ColorInfo(mFPagePoints[3], Vector4Pool
                        .get()));

                mSDResults.add(mBPagePoints[2]);
                mSDColorInfos.add(new ColorInfo(mBPagePoints[2], Vector4Pool
                        .get()));

                mSDResults.add(mBPagePoints[1]);
                mSDColorInfos.add(new ColorInfo(mBPagePoints[1], Vector4Pool
                        .get()));

                return;
            }

            // General case. For each index i, add the split line's crossing with static edge i,
            // then corner i of each page when it lies between the split line and an offset line,
            // then that offset line's crossing with edge i. Each strip thus collects its outline
            // from the page edges it overlaps.
            Vector2 posA = Vector2Pool.get();
            Vector2 posB = Vector2Pool.get();

            Vector2 FrontPoint[] = mFPagePoints;
            Vector2 BackPoint[] = mBPagePoints;

            for (int i = 0; i < 4; i++) {
                Vector2 result = Vector2Pool.get();

                if (mSplitLine.IntersectLine(mBPageLines[i], result) == Line.RESULT.INTERESECT) {
                    mSUResults.add(Vector2Pool.get(result));
                    mSUBResults.add(Vector2Pool.get(result));
                    mSDResults.add(Vector2Pool.get(result));

                    mSUColorInfos.add(new ColorInfo(result, Vector4Pool.get(
                            0.4f, 0.4f, 0.4f, color)));
                    mSUBColorInfos.add(new ColorInfo(result, Vector4Pool.get(
                            0.4f, 0.4f, 0.4f, color)));
                    mSDColorInfos.add(new ColorInfo(result, Vector4Pool.get(
                            0.1f, 0.1f, 0.1f, color)));
                }

                // up front
                posA.x = vUpperSpitLine.a.x - FrontPoint[i].x;
                posA.y = vUpperSpitLine.a.y - FrontPoint[i].y;
                posB.x = mSplitLine.a.x - FrontPoint[i].x;
                posB.y = mSplitLine.a.y - FrontPoint[i].y;

                // A corner lies between the two parallel lines when it is on opposite sides of
                // them, tested against their a endpoints. Flap corner 1, the reflected spine
                // bottom, is excluded from the up strip.
                if (!getPositionIsLeftSide(mSplit, posA)
                        && getPositionIsLeftSide(mSplit, posB) && i != 1) {
                    mSUResults.add(FrontPoint[i]);
                    mSUColorInfos.add(new ColorInfo(FrontPoint[i], Vector4Pool
                            .get(0.0f, 0.0f, 0.0f, 0.0f)));
                }

                // down front
                posA.x = vDownSpitLine.a.x - BackPoint[i].x;
                posA.y = vDownSpitLine.a.y - BackPoint[i].y;
                posB.x = mSplitLine.a.x - BackPoint[i].x;
                posB.y = mSplitLine.a.y - BackPoint[i].y;

                if (getPositionIsLeftSide(mSplit, posA)
                        && !getPositionIsLeftSide(mSplit, posB)) {
                    mSDResults.add(BackPoint[i]);
                    mSDColorInfos.add(new ColorInfo(BackPoint[i], Vector4Pool
                            .get(0.0f, 0.0f, 0.0f, 0.0f)));

                }

                // Up Behind Shadow
                // A-> < 0 B-> >= 0
                posA.x = vUpperSpitLine.a.x - BackPoint[i].x;
                posA.y = vUpperSpitLine.a.y - BackPoint[i].y;
                posB.x = mSplitLine.a.x - BackPoint[i].x;
                posB.y = mSplitLine.a.y - BackPoint[i].y;

                if (!getPositionIsLeftSide(mSplit, posA)
                        && getPositionIsLeftSide(mSplit, posB)) {
                    mSUBResults.add(BackPoint[i]);
                    mSUBColorInfos.add(new ColorInfo(BackPoint[i], Vector4Pool
                            .get(0.0f, 0.0f, 0.0f, 0.0f)));
                }

                // result is reused as scratch; each accepted point is passed through
                // Vector2Pool.get(result) before the next intersection writes into result again.
                Line.RESULT curResult = vUpperSpitLine.IntersectLine(
                        mFPageLines[i], result);

                if (curResult == Line.RESULT.INTERESECT) {
                    mSUResults.add(Vector2Pool.get(result));
                    mSUColorInfos.add(new ColorInfo(result, Vector4Pool
                            .get(0.0f)));
                }

                curResult = vUpperSpitLine.IntersectLine(mBPageLines[i],
                        result);

                if (curResult == Line.RESULT.INTERESECT) {
                    mSUBResults.add(Vector2Pool.get(result));
                    mSUBColorInfos
                            .add(new ColorInfo(result, Vector4Pool.get(0.0f)));
                }

                curResult = vDownSpitLine.IntersectLine(mBPageLines[i],
                        result);

                if (curResult == Line.RESULT.INTERESECT) {
                    mSDResults.add(Vector2Pool.get(result));
                    mSDColorInfos
                            .add(new ColorInfo(result, Vector4Pool.get(0.0f)));

                }
            }
        }
    }

    /**
     * Crossing (x, 0, y) with the up axis gives (-y, 0, x), so this tests whether v2.x * pt.y -
     * v2.y * pt.x is positive. For example, v2 (1, 0) and pt (0, 1) give 1, which is true; points
     * exactly on the line give false.
     */
    public Boolean getPositionIsLeftSide(Vector2 v2, Vector2 pt) {
        Vector3 v = Vector3Pool.get(v2.x, 0, v2.y);
        Vector3 up = Vector3Pool.get(0.0f, 1.0f, 0.0f);
        Vector3 nv = Vector3Pool.get();
        Vector3.getCross(v, up, nv);

        Vector2 nv2d = Vector2Pool.get(nv.x, nv.z);
        float d = pt.getDot(nv2d);
        return d > 0 ? true : false;
    }

    /**
     * Writes the unit vector (-v1.y, v1.x), a quarter turn of v1, into result.
     */
    public void getXZCrossNormal(Vector2 v1, Vector2 result) {
        Vector3 v = Vector3Pool.get(v1.x, 0, v1.y);
        Vector3 up = Vector3Pool.get(0.0f, 1.0f, 0.0f);
        Vector3 nv = Vector3Pool.get();
        Vector3.getCross(v, up, nv);

        result.x = nv.x;
        result.y = nv.z;
        result.normalize();
    }

    /**
     * Returns Vector2Pool.get of whichever endpoint of line lies on the requested side of
     * direction v as seen from base, checking a before b, and of a when neither qualifies. The UV
     * builders measure edge crossings from this end.
     */
    public Vector2 getVectorBasedSidePoint(Line line, Vector2 base, Vector2 v,
            boolean isleftside) {
        Vector2 testv = Vector2Pool.get();
        testv.x = v.x;
        testv.y = v.y;

        Vector2 filteredA = Vector2Pool.get();
        Vector2 filteredB = Vector2Pool.get();

        filteredA.x = line.a.x - base.x;
        filteredA.y = line.a.y - base.y;
        filteredB.x = line.b.x - base.x;
        filteredB.y = line.b.y - base.y;

        boolean checksideA = getPositionIsLeftSide(testv, filteredA);
        boolean checksideB = getPositionIsLeftSide(testv, filteredB);

        return isleftside ? ((checksideA) ? (Vector2Pool.get(line.a))
                : ((checksideB) ? (Vector2Pool.get(line.b))
                : Vector2Pool.get(line.a)))
                : ((!checksideA) ? (Vector2Pool.get(line.a)) : ((!checksideB) ? (Vector2Pool
                .get(line.b)) : Vector2Pool.get(line.a)));
    }

    /**
     * Cuts the flipping page with mFrontSplitLine and walks the four edges in order. For each edge
     * i it adds the crossing with edge i, then corner i when that corner is on the kept side, to
     * mFResults, with UVs in mFUVInfos. A crossing's free UV component is its distance from the
     * chosen edge end over the page width or height; 45 units along the 150-wide bottom edge gives
     * u 0.3.
     */
    public void generateVertexUVFrontFlipPage() {
        boolean isleft = false;
        boolean checked = false;

        if (mSplit.y > 0.0f) {
            isleft = true;
        } else {
            isleft = false;
        }
        Vector2 result = Vector2Pool.get();

        ArrayList<Vector2> results = new ArrayList<Vector2>();

        mFUVInfos.clear();
        mFResults.clear();

        for (int i = 0; i < 4; i++) {
            if (mFrontSplitLine.IntersectLine(mFPageLines[i], result) == Line.RESULT.INTERESECT) {

                // A crossing within 0.05 of an earlier one, as at a corner shared by two edges, is
                // skipped so the outline has no repeated point.
                if (!results.isEmpty()) {
                    int simcount = 0;

                    for (int k = 0; k < results.size(); k++) {
                        if (Vector2.getDistanceSqr(results.get(k), result) < (0.05f * 0.05f)) {
                            simcount++;
                        }
                    }

                    if (simcount == 0) {
                        results.add(Vector2Pool.get(result));
                        checked = false;
                    } else {
                        checked = true;
                    }
                } else {
                    results.add(Vector2Pool.get(result));
                }

                if (!checked) {
                    float fdist = Vector2.getDistance(getVectorBasedSidePoint(
                            mFPageLines[i], result, mSplit, isleft), result);

                    float divW = fdist / mPageWidth;
                    float divH = fdist / mPageHeight;

                    // Each edge fixes one UV component at its constant value from mFUVTable and
                    // interpolates the other: bottom v = 1, spine u = 1, outer u = 0 with v
                    // counted down from 1, top v = 0.
                    if (i == 0) {
                        mFUVInfos.add(new UVInfo(result, Vector2Pool.get(
                                divW, 1.0f)));
                    } else if (i == 1) {
                        mFUVInfos.add(new UVInfo(result, Vector2Pool.get(1.0f,
                                divH)));
                    } else if (i == 2) {
                        mFUVInfos.add(new UVInfo(result, Vector2Pool.get(0.0f,
                                1.0f - divH)));
                    } else if (i == 3) {
                        mFUVInfos.add(new UVInfo(result, Vector2Pool.get(divW,
                                0.0f)));
                    }
                    mFResults.add(Vector2Pool.get(result));
                }
            }

            Vector2 vS = Vector2Pool.get();
            vS.x = mT2.x - mFPagePoints[i].x;
            vS.y = mT2.y - mFPagePoints[i].y;

            boolean isLeftSide = getPositionIsLeftSide(mSplit, vS);
            // The kept side depends on the sign of mSplit.y, so it is the same for either
            // direction of mSplit. With mSplit (0.707, -0.707) and mT2 (100, 100), corner (100,
            // 50) gives vS (0, 50) and a cross of 35.4, so it is kept.
            if ((mSplit.y < 0.0f && isLeftSide)
                    || (mSplit.y > 0.0f && !isLeftSide)) {
                mFResults.add(Vector2Pool.get(mFPagePoints[i]));
                mFUVInfos.add(new UVInfo(mFPagePoints[i], mFUVTable[i]));
            }
        }

        results.clear();
    }

    /**
     * The same cut for the static page using mSplitLine, filling mBResults and mBUVInfos. It keeps
     * corners on the same side of the fold as the flipping page; in the running example these are
     * both spine corners and the outer top corner.
     */
    public void generateVertexUVFrontStaticPage() {
        boolean isleft = false;

        if (mSplit.y > 0.0f) {
            isleft = true;
        } else {
            isleft = false;
        }

        mBResults.clear();
        mBBaseResults.clear();
        mBUVInfos.clear();
        mB2UVInfos.clear();

        Vector2 result = Vector2Pool.get();

        for (int i = 0; i < 4; i++) {
            if (mSplitLine.IntersectLine(mBPageLines[i], result) == Line.RESULT.INTERESECT) {
                // In clip mode, a crossing left of the spine is moved onto the spine before its UV
                // is measured.
                if (mUseClipZero) {
                    if (result.x < mOffset.x) {
                        result.x = mOffset.x;
                    }
                }

                float fdist = Vector2.getDistance(getVectorBasedSidePoint(
                        mBPageLines[i], result, mSplit, isleft), result);

                float divW = fdist / mPageWidth;
                float divH = fdist / mPageHeight;

                if (i == 3) {
                    mBUVInfos.add(new UVInfo(result, Vector2Pool
                            .get(divW, 1.0f)));
                } else if (i == 1) {
                    mBUVInfos.add(new UVInfo(result, Vector2Pool
                            .get(1.0f, divH)));
                } else if (i == 2) {
                    float fv = 1.0f - divH;

                    if (fv < 0) {
                        fv = 0;
                    } else if (fv > 1) {
                        fv = 1.0f;
                    }

                    mBUVInfos
                            .add(new UVInfo(result, Vector2Pool.get(0.0f, fv)));

                } else if (i == 0) {
                    mBUVInfos.add(new UVInfo(result, Vector2Pool
                            .get(divW, 0.0f)));
                }

                mBResults.add(Vector2Pool.get(result));
            }

            Vector2 vS = Vector2Pool.get();
            vS.x = mT2.x - mBPagePoints[i].x;
            vS.y = mT2.y - mBPagePoints[i].y;
            boolean isLeftSide = getPositionIsLeftSide(mSplit, vS);

            if ((mSplit.y < 0.0f && isLeftSide)
                    || (mSplit.y > 0.0f && !isLeftSide)) {
                mBResults.add(mBPagePoints[i]);
                mBUVInfos.add(new UVInfo(mBPagePoints[i], mBUVTable[i]));
            }
        }
    }

    /**
     * Appends a centre vertex whose UV is the average of the outline's UVs. It then passes
     * mFG.computeOptVertices positions, the UVs and an mDark grey at mAlpha to object
     * PAGE_NEXTBACK, textured from the same slot. When the outline is empty or getMidPoint returns
     * false, the object keeps its previous vertices.
     */
    public void makeRenderObjectforFrontFlip(ArrayList<PolyObjectGL> objects) {
        if (!mFResults.isEmpty()) {
            Vector2 mid = Vector2Pool.get();

            if (mFG.getMidPoint(mFResults, mFResults.size(), mid)) {
                int infocount = mFUVInfos.size();

                Vector2 miduv = Vector2Pool.get();

                for (int i = 0; i < infocount; i++) {
                    UVInfo info = mFUVInfos.get(i);
                    miduv.x = miduv.x + info.mUV.x;
                    miduv.y = miduv.y + info.mUV.y;
                }

                // infocount is taken before the centre entry is added, so the average covers only
                // the outline. For example, UVs (0, 1), (0.3, 1) and (0, 0.5) average to (0.1,
                // 0.83).
                miduv.x /= infocount;
                miduv.y /= infocount;

                mFUVInfos.add(new UVInfo(mid, miduv));

                boolean noTexture = false;

                PageFlipRendererGL.FlipTextureInfo textureInfo = mTextureInfos[PAGE_NEXTBACK];
                Vector2 uvOffset = Vector2Pool.get();
                Vector2 uvSize = Vector2Pool.get(1.0f, 1.0f);

                int TextureID = -1;

                if (textureInfo != null) {
                    uvOffset.copy(textureInfo.getTextureOffset());
                    uvSize.copy(textureInfo.getTextureSize());
                    // The texture size is multiplied by its scale before use; the offset is used
                    // unscaled.
                    uvSize.x *= textureInfo.getTextureScale().x;
                    uvSize.y *= textureInfo.getTextureScale().y;
                    TextureID = textureInfo.getTextureID();
                } else {
                    noTexture = true;
                }

                int count = mFG.computeOptVertices(mFResults,
                        mFResults.size(), mPositionBuff);

                PolyObjectGL FrontObject = objects.get(PAGE_NEXTBACK);

                FrontObject.generateVertices(mPositionBuff, count, mFUVInfos,
                        uvOffset, uvSize, Vector4Pool.get(mDark, mDark, mDark,
                                mAlpha), mUseFlipUV);

                FrontObject.setTextureID(TextureID);

                if (noTexture) {
                    FrontObject.setUseTexture(false);
                } else {
                    FrontObject.setUseTexture(true);
                }
            }
        }
    }

    /**
     * Same steps as makeRenderObjectforFrontFlip for the visible part of the static page: textured
     * from slot PAGE_CURRENT into object PAGE_CURRENT, passing mAlpha alone instead of a color.
     */
    public void makeRenderObjectforFrontStatic(
            ArrayList<PolyObjectGL> objects) {
        if (!mBResults.isEmpty()) {
            Vector2 mid = Vector2Pool.get();

            if (mFG.getMidPoint(mBResults, mBResults.size(), mid)) {
                Vector2 miduv = Vector2Pool.get();
                int infocount = mBUVInfos.size();

                for (int i = 0; i < infocount; i++) {
                    UVInfo info = mBUVInfos.get(i);
                    miduv.x = miduv.x + info.mUV.x;
                    miduv.y = miduv.y + info.mUV.y;
                }

                miduv.x /= infocount;
                miduv.y /= infocount;
                mBUVInfos.add(new UVInfo(mid, miduv));

                boolean noTexture = false;

                PageFlipRendererGL.FlipTextureInfo textureInfo = mTextureInfos[PAGE_CURRENT];
                Vector2 uvOffset = Vector2Pool.get();
                Vector2 uvSize = Vector2Pool.get(1.0f, 1.0f);
                int TextureID = -1;

                if (textureInfo != null) {
                    uvOffset.copy(textureInfo.getTextureOffset());
                    uvSize.copy(textureInfo.getTextureSize());
                    TextureID = textureInfo.getTextureID();
                    uvSize.x *= textureInfo.getTextureScale().x;
                    uvSize.y *= textureInfo.getTextureScale().y;
                } else {
                    noTexture = true;
                }

                int count = mFG.computeOptVertices(mBResults,
                        mBResults.size(), mPositionBuff);

                PolyObjectGL BackTopObject = objects.get(PAGE_CURRENT);

                BackTopObject.generateVertices(mPositionBuff, count,
                        mBUVInfos, uvOffset, uvSize, mAlpha, mUseFlipUV);

                BackTopObject.setTextureID(TextureID);

                if (noTexture) {
                    BackTopObject.setUseTexture(false);
                } else {
                    BackTopObject.setUseTexture(true);
                }
            }
        }
    }

    /**
     * Pulls negative x to 0 in the first count entries; count must not exceed the array length.
     */
    public void clippingPositions(Vector2[] positions, int count) {
        for (int i = 0; i < count; i++) {
            if (positions[i].x < 0) {
                positions[i].x = 0;
            }
        }
    }

    /**
     * Needs at least three points to enclose an area. It appends a centre vertex colored with the
     * average of the strip's colors and passes the outline to object PAGE_SHADOW_UP.
     */
    public void makeRenderObjectforUpperShadow(
            ArrayList<PolyObjectGL> objects) {
        int resultCount = mSUResults.size();

        if (resultCount > 2) {
            Vector2 mid = Vector2Pool.get();

            if (mFG.getMidPoint(mSUResults, resultCount, mid)) {
                Vector4 midColor = Vector4Pool.get();
                int infocount = mSUColorInfos.size();

                for (int i = 0; i < infocount; i++) {
                    ColorInfo info = mSUColorInfos.get(i);
                    midColor.x += info.mColor.x;
                    midColor.y += info.mColor.y;
                    midColor.z += info.mColor.z;
                    midColor.w += info.mColor.w;
                }

                midColor.x /= (float) infocount;
                midColor.y /= (float) infocount;
                midColor.z /= (float) infocount;
                midColor.w /= (float) infocount;

                mSUColorInfos.add(new ColorInfo(mid, midColor));

                int count = mFG.computeOptVertices(mSUResults, resultCount,
                        mPositionBuff);

                PolyObjectGL ShadowUpObject = objects.get(PAGE_SHADOW_UP);

                ShadowUpObject.generateColorVertices(mPositionBuff, count,
                        mSUColorInfos);
            }
        }
    }

    /**
     * Same steps as makeRenderObjectforUpperShadow for the SUB strip, into object
     * PAGE_SHADOW_UPBEHIND.
     */
    public void makeRenderObjectforUpperBehindShadow(
            ArrayList<PolyObjectGL> objects) {
        int resultCount = mSUBResults.size();

        if (resultCount > 2) {
            Vector2 mid = Vector2Pool.get();

            if (mFG.getMidPoint(mSUBResults, resultCount, mid)) {
                Vector4 midColor = Vector4Pool.get();
                int infocount = mSUBColorInfos.size();

                for (int i = 0; i < mSUBColorInfos.size(); i++) {
                    ColorInfo info = mSUBColorInfos.get(i);
                    midColor.x += info.mColor.x;
                    midColor.y += info.mColor.y;
                    midColor.z += info.mColor.z;
                    midColor.w += info.mColor.w;
                }

                midColor.x /= (float) infocount;
                midColor.y /= (float) infocount;
                midColor.z /= (float) infocount;
                midColor.w /= (float) infocount;

                mSUBColorInfos.add(new ColorInfo(mid, midColor));

                int count = mFG.computeOptVertices(mSUBResults, resultCount,
                        mPositionBuff);

                PolyObjectGL ShadowUpObject = objects.get(PAGE_SHADOW_UPBEHIND);

                ShadowUpObject.generateColorVertices(mPositionBuff, count,
                        mSUBColorInfos);
            }
        }
    }

    /**
     * Same steps as makeRenderObjectforUpperShadow for the SD strip, into object PAGE_SHADOW_DOWN.
     */
    public void makeRenderObjectforDownShadow(
            ArrayList<PolyObjectGL> objects) {
        int resultCount = mSDResults.size();

        if (resultCount > 2) {
            Vector2 mid = Vector2Pool.get();

            if (mFG.getMidPoint(mSDResults, resultCount, mid)) {
                Vector4 midColor = Vector4Pool.get();
                int infocount = mSDColorInfos.size();

                for (int i = 0; i < mSDColorInfos.size(); i++) {
                    ColorInfo info = mSDColorInfos.get(i);
                    midColor.x += info.mColor.x;
                    midColor.y += info.mColor.y;
                    midColor.z += info.mColor.z;
                    midColor.w += info.mColor.w;
                }

                midColor.x /= (float) infocount;
                midColor.y /= (float) infocount;
                midColor.z /= (float) infocount;
                midColor.w /= (float) infocount;

                mSDColorInfos.add(new ColorInfo(mid, midColor));

                int count = mFG.computeOptVertices(mSDResults, resultCount,
                        mPositionBuff);

                PolyObjectGL ShadowDownObject = objects.get(PAGE_SHADOW_DOWN);

                ShadowDownObject.generateColorVertices(mPositionBuff, count,
                        mSDColorInfos);
            }
        }
    }

    /**
     * Full page rectangle right of the spine, written to object PAGE_CURRENT_BG with the texture
     * in slot 2 (PAGE_NEXT).
     */
    public void makeRenderObjectforRightStatic(
            ArrayList<PolyObjectGL> objects) {
        PolyObjectGL BackLeftObject = objects.get(PAGE_CURRENT_BG);

        boolean noTexture = false;

        PageFlipRendererGL.FlipTextureInfo textureInfo = mTextureInfos[2];
        Vector2 uvOffset = Vector2Pool.get();
        Vector2 uvSize = Vector2Pool.get(1.0f, 1.0f);
        int TextureID = -1;

        if (textureInfo != null) {
            uvOffset.copy(textureInfo.getTextureOffset());
            uvSize.copy(textureInfo.getTextureSize());
            TextureID = textureInfo.getTextureID();
            uvSize.x *= textureInfo.getTextureScale().x;
            uvSize.y *= textureInfo.getTextureScale().y;
        } else {
            noTexture = true;
        }

        BackLeftObject.generateQuadVertices(Vector2Pool.get(mOffset.x,
                mOffset.y - mPageHalfHeight), Vector2Pool.get(mPageWidth,
                mPageHeight), uvOffset, uvSize, mUseFlipUV);

        BackLeftObject.setTextureID(TextureID);

        if (noTexture) {
            BackLeftObject.setUseTexture(false);
        } else {
            BackLeftObject.setUseTexture(true);
        }
    }

    /**
     * Left page quad, 0.25 narrower at its outer edge, written to object PAGE_CURRENT_LEFT with
     * the texture in slot 3; updateNormal only calls it in two-page mode.
     */
    public void makeRenderObjectforLeftStatic(
            ArrayList<PolyObjectGL> objects) {
        PolyObjectGL BackLeftObject = objects.get(PAGE_CURRENT_LEFT);

        boolean noTexture = false;

        PageFlipRendererGL.FlipTextureInfo textureInfo = mTextureInfos[3];
        Vector2 uvOffset = Vector2Pool.get();
        Vector2 uvSize = Vector2Pool.get(1.0f, 1.0f);
        int TextureID = -1;

        if (textureInfo != null) {
            uvOffset.copy(textureInfo.getTextureOffset());
            uvSize.copy(textureInfo.getTextureSize());
            TextureID = textureInfo.getTextureID();
            uvSize.x *= textureInfo.getTextureScale().x;
            uvSize.y *= textureInfo.getTextureScale().y;
        } else {
            noTexture = true;
        }

        BackLeftObject.generateQuadVertices(Vector2Pool.get(mOffset.x
                - mPageWidth + MAGIC_NADDON,
                mOffset.y - mPageHalfHeight), Vector2Pool.get(mPageWidth
                - MAGIC_NADDON, mPageHeight), uvOffset, uvSize, mUseFlipUV);

        BackLeftObject.setTextureID(TextureID);

        if (noTexture) {
            BackLeftObject.setUseTexture(false);
        } else {
            BackLeftObject.setUseTexture(true);
        }
    }

    /**
     * If mSplitLine crosses a static edge within 0.01 of a spine corner (squared distance under
     * 0.0001), both of its ends move right by THRESHHOLD. mFrontSplitLine is not moved, so only
     * the static page and shadow cuts see the shift.
     */
    public void filterEasyWay() {
        boolean checkedline = false;
        Vector2 result = Vector2Pool.get();

        for (int i = 0; i < 4; i++) {
            if (mSplitLine.IntersectLine(mBPageLines[i], result) == Line.RESULT.INTERESECT) {
                if (Vector2.getDistanceSqr(result, mBPagePoints[0]) < 0.0001f) {
                    checkedline = true;
                }

                if (Vector2.getDistanceSqr(result, mBPagePoints[3]) < 0.0001f) {
                    checkedline = true;
                }

            }
        }

        // Nudge the split line off a page corner
        if (checkedline) {
            mSplitLine.a.x += THRESHHOLD;
            mSplitLine.b.x += THRESHHOLD;
        }
    }

    public void setTextureParam(PageFlipRendererGL.TextureParam texparam) {
        mTextureParam = texparam;
    }

    /**
     * Back-fold frame: skips the corner and fold math and builds everything from mTarget alone. It
     * uses objects PAGE_CURRENT_BG, PAGE_CURRENT, PAGE_SHADOW_UPBEHIND, PAGE_SHADOW_DOWN and
     * PAGE_CURRENT_LEFT.
     */
    public void updateBackFold(ArrayList<PolyObjectGL> objects) {
        setTextureInfos();
        PolyObjectGL behindPage = objects.get(PAGE_CURRENT_BG);
        generateBFCurrentBackGroundPage(behindPage);

        PolyObjectGL currentPage = objects.get(PAGE_CURRENT);
        PolyObjectGL currentPageShadow = objects.get(PAGE_SHADOW_UPBEHIND);
        PolyObjectGL currentPageShadowBack = objects.get(PAGE_SHADOW_DOWN);
        PolyObjectGL currentRightPage = objects.get(PAGE_CURRENT_LEFT);
        generateBFCurrentPage(currentPageShadow, currentPageShadowBack, currentPage, currentRightPage);
    }

    /**
     * Full page quad at the spine textured from slot 2, the same as makeRenderObjectforRightStatic
     * but for any object passed in.
     */
    public void generateBFCurrentBackGroundPage(PolyObjectGL object) {
        boolean noTexture = false;

        PageFlipRendererGL.FlipTextureInfo textureInfo = mTextureInfos[2];
        Vector2 uvOffset = Vector2Pool.get();
        Vector2 uvSize = Vector2Pool.get(1.0f, 1.0f);
        int TextureID = -1;

        if (textureInfo != null) {
            uvOffset.copy(textureInfo.getTextureOffset());
            uvSize.copy(textureInfo.getTextureSize());
            TextureID = textureInfo.getTextureID();
            uvSize.x *= textureInfo.getTextureScale().x;
            uvSize.y *= textureInfo.getTextureScale().y;
        } else {
            noTexture = true;
        }

        Vector2 offset = Vector2Pool.get(mOffset.x, mOffset.y
                - mPageHalfHeight);
        Vector2 size = Vector2Pool.get(mPageWidth, mPageHeight);
        object.generateQuadVertices(offset, size, uvOffset, uvSize,
                mUseFlipUV);

        object.setTextureID(TextureID);
        object.setUseTexture(!noTexture);
    }

    /**
     * Shrinks the current page toward the spine as mTarget.x moves left; ratio is 0 with the
     * target at the outer edge and 1 at the spine. The quad runs from movDist left of the spine to
     * the target's x, grows by vt in height, and shows the texture from u = uvGap onward. With
     * width 150 and target x 75: ratio 0.5, uvGap 0.5, sinRatio 0.707, vt 25, hvt 6.25, movDist
     * 25, so the quad is 100 by height + 25.
     */
    public void generateBFCurrentPage(PolyObjectGL shadow, PolyObjectGL shadowBack, PolyObjectGL object, PolyObjectGL object2) {
        boolean noTexture = false;

        PageFlipRendererGL.FlipTextureInfo textureInfo = mTextureInfos[1];
        Vector2 uvOffset = Vector2Pool.get();
        Vector2 uvSize = Vector2Pool.get(1.0f, 1.0f);
        int TextureID = -1;

        if (textureInfo != null) {
            uvOffset.copy(textureInfo.getTextureOffset());
            uvSize.copy(textureInfo.getTextureSize());
            TextureID = textureInfo.getTextureID();
            uvSize.x *= textureInfo.getTextureScale().x;
            uvSize.y *= textureInfo.getTextureScale().y;
        } else {
            noTexture = true;
        }

        float xStartRatio = 0.5f;
        float ratio = (1.0f - (mTarget.x / mPageWidth));
        float f = xStartRatio * ratio;
        float xGap = (mPageWidth - mTarget.x);

        float uvGap = xGap / mPageWidth;
        // sinRatio is 0 at ratio 0, 1 at ratio 1 and 0 again at ratio 2, so vt, hvt and movDist
        // are all zero for a flat page.
        float sinRatio = (float) Math.sin((1.0f - 0.5f * ratio) * 3.141592f);


        float vt = 50 * sinRatio * sinRatio;
        float hvt = 0.5f * vt * sinRatio * sinRatio;

        float movDist = 50 * ratio;

        uvOffset.x += uvGap;
        uvSize.x -= uvGap;

        Vector2 offset = new Vector2(mOffset.x, mOffset.y
                - mPageHalfHeight);
        Vector2 size = new Vector2(mPageWidth - xGap, mPageHeight);

        // Grey quad over the page's left part, ratio times (70% of the visible width plus movDist)
        // wide, drawn with add-one blending and no texture.
        shadow.generateColorQuadVertices(new Vector2(offset.x - movDist, offset.y - hvt), new Vector2(((size.x * 0.7f) + movDist) * ratio, size.y + vt), new Vector4(0.3f, 0.3f, 0.3f, 1.0f), 1.0f, 0.0f);
        shadow.setUseAddOneBlend(true);
        shadow.setUseTexture(false);

        // The back shadow starts at the target's x and only appears once ratio passes 0.2. For
        // example, ratio 0.5 with a visible width of 75 gives a width of 75 * 0.3 = 22.5.
        float filteredRatio = ratio - 0.2f;

        if (filteredRatio < 0) {
            filteredRatio = 0;
        }

        shadowBack.generateColorQuadVertices(new Vector2(mOffset.x + mTarget.x, offset.y), new Vector2(((size.x * 1.0f) * filteredRatio), size.y), new Vector4(0.5f, 0.5f, 0.5f, 1.0f), 1.0f, 0.0f);
        shadow.setUseBlend(true);
        Log.e("SAGallery", "ratio" + ratio);
        
        shadowBack.setUseTexture(false);

        object.generateQuadVertices(new Vector2(offset.x - movDist, offset.y - hvt), new Vector2((size.x) + movDist, size.y + vt), uvOffset, uvSize,
                mUseFlipUV);

        object.setTextureID(TextureID);
        object.setUseTexture(!noTexture);
    }

    /**
     * Per-frame entry point; mUseBackFold picks the path.
     */
    public void update(ArrayList<PolyObjectGL> objects) {
        if (mUseBackFold) {
            updateBackFold(objects);
        } else {
            updateNormal(objects);
        }
    }

    /**
     * Order matters. The fold must exist before the pages are built, setFrontStaticPage must
     * precede filterEasyWay and generateVertexShadow because both read the static page lines, and
     * the generate methods must fill the point lists before the make methods read them.
     */
    public void updateNormal(ArrayList<PolyObjectGL> objects) {
        updateBazzaraMethod();
        setScaledFactors();
        setTextureInfos();
        setFrontFlippingPage();
        setFrontStaticPage();
        setLeftStaticPage();
        filterEasyWay();

        if (mUseShadow) {
            generateVertexShadow();
        }

        generateVertexUVFrontFlipPage();
        generateVertexUVFrontStaticPage();

        makeRenderObjectforFrontFlip(objects);
        makeRenderObjectforFrontStatic(objects);

        if (mUseTwoPageFlip) {
            makeRenderObjectforLeftStatic(objects);
        }

        if (mUseShadow) {
            makeRenderObjectforUpperShadow(objects);
            makeRenderObjectforDownShadow(objects);
            makeRenderObjectforUpperBehindShadow(objects);
        }

        // The background page is rebuilt every frame, after the cut pages and the shadows.
        makeRenderObjectforRightStatic(objects);
    }
}
