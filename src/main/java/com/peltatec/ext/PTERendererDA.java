/*
 * Drives an OpenGL page-turn effect. It builds a scene of flat page rectangles, one bending grid
 * mesh for the page being turned and shadow rectangles, and textures them from up to six page
 * bitmaps. Each frame places the mesh at a model time between startTime (0) and endTime (1).
 * Touches and doPageTurn requests move the renderer among IDLE, AUTO_RUN and MANUAL_CONTROL: auto
 * runs turn elapsed milliseconds into model time, and drags turn the finger's x into model time.
 * onSurfaceChanged picks the page type, sets the camera and sizes the objects before init sets
 * isInitialized, which gates redraws, pausing and queued page turns.
 */
package com.peltatec.ext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;

import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.definitions.IDrawingTool.DrawingException;
import com.peltatec.engine.objects.Container;
import com.peltatec.engine.objects.Scene;
import com.peltatec.engine.objects.cameras.Camera;
import com.peltatec.engine.objects.generic.Polygon;
import com.peltatec.engine.objects.primitive.Rectangle;
import com.peltatec.engine.textures.LoadedTexture;
import com.peltatec.engine.textures.TextureManager;
import com.peltatec.ext.PageDeformation.MotionDirection;
import com.peltatec.ext.android.AERenderer;
import com.peltatec.ext.util.RectGridMesh;
import com.peltatec.math.Util;
import com.peltatec.math.geom.Point3F;
import com.peltatec.math.geom.Vec3F;
import com.peltatec.util.Color;
import com.peltatec.util.RawDataBitmap;
import com.peltatec.util.RawDataBitmap.Format;
import com.samsung.graphics.GLAnimation;
import com.samsung.graphics.GLAnimation.AnimationListener;
import com.samsung.graphics.GLAnimation.AnimationListenerWithAniInfo;
import com.samsung.graphics.GLAnimationInfo;
import com.samsung.graphics.math.Vector2;
import com.samsung.graphics.math.Vector2Pool;
import com.samsung.uieffect.pte.PTERenderer.PageTurnDirection;
import com.samsung.uieffect.pte.PTERenderer.PageType;
import com.samsung.uieffect.pte.PageBitmapLoader;

import java.util.HashMap;

/**
 * Subclass of AERenderer that overrides the surface lifecycle callbacks and adds touch handling;
 * all drawing happens in onDrawFrame on the rendering thread.
 */
public class PTERendererDA extends AERenderer {

	static final boolean DEFAULT_TOUCH_CAPABILITY = true;
	/**
	 * Wall-clock seconds that onTouchDown allots for the page to catch up from its resting
	 * position to the finger before dragging begins.
	 */
	static final float DEFAULT_HOLD_PAGING_DURATION = .5f; // 0.5s
	/**
	 * Wall-clock seconds for a released page to spring back to its resting position instead of
	 * completing the turn.
	 */
	static final float DEFAULT_RELEASE_PAGING_DURATION = .5f; // 0.5s
	/**
	 * Wall-clock seconds for a complete turn, used by doPageTurn and by a release that carries the
	 * page past its breakpoint.
	 */
	static final float DEFAULT_PAGING_DURATION = 1f; // 1.0 s
	/**
	 * init falls back to this page type only while no screen orientation has been detected yet.
	 */
	static final PageType DEFAULT_PAGE_TYPE = PageType.ONE_PAGE;
	static final boolean DEFAULT_SHADOW_ENABLE = false;
	static final float DEFAULT_SHADOW_OPACITY = 0.5f;
	static final Color DEFAULT_SHADOW_COLOR = Color.BLACK;

	// tuning parameters:
	static final float SELECTION_BREAKPOINT_ONEPAGEMODE = 0.33f;
	// fraction of the page width used to place the page selection breakpoint in one-page mode

	static final float SELECTION_BREAKPOINT_TWOPAGEMODE = 0.5f;
	// fraction of the page width used to place the page selection breakpoint in two-page mode

	static final float PAGING_BREAKPOINT_TWOPAGEMODE = 0.125f;
	/**
	 * setPageType copies the matching value into autoRunBreakPoint; on release, finish compares
	 * curTime with it (mirrored to 1 - 0.125 = 0.875 when the left page moves) to decide between
	 * completing the turn and springing back.
	 */
	static final float PAGING_BREAKPOINT_ONEPAGEMODE = 0.125f;

	/**
	 * setPageBitmaps rejects shorter arrays. onDrawFrame reads a run of consecutive slots from
	 * getTextureIndicesStart: in two-page mode slots 0..3 for a left turn and 2..5 for a right
	 * turn, the middle two going to the front and back of the bending page.
	 */
	private static final int TEXTURES_NEEDED = 6;
	// number of page bitmaps/textures

	private static final int PIXELS_PER_STEP = 5; // divide mesh into 5-px size steps

	/**
	 * Supplied by setPageBitmaps; refreshTextures uploads element i into pageTextureIds[i] and
	 * also locks on this array while doing so.
	 */
	private Bitmap[] mPageBitmaps;
	/**
	 * Source rectangles in bitmap pixels, one per bitmap, turned into texture offset and scale
	 * fractions by refreshTextures; null means whole bitmaps.
	 */
	private Rect[] mPageBitmapSrcRects;
	static final boolean USE_TEXTURE_CACHE = false;
	/**
	 * Changed only through the setters below, which keep these durations positive.
	 */
	private float holdPagingDuration = DEFAULT_HOLD_PAGING_DURATION;
	private float releasePagingDuration = DEFAULT_RELEASE_PAGING_DURATION;
	private float pagingDuration = DEFAULT_PAGING_DURATION;
	private boolean hasDragControls = DEFAULT_TOUCH_CAPABILITY;

	/**
	 * <code>ApplicationMode</code> type (an enum) indicates the current user-triggered mode.
	 * Values indicate one of the <code> MANUAL_CONTROL, AUTO_RUN, IDLE</code> modes.
	 * 
	 */
	public enum ApplicationMode {
		/**
		 * Transitions between these values are made only by setMode.
		 */
		IDLE, AUTO_RUN, MANUAL_CONTROL;
	};

	/**
	 * Enumeration (enum) type <code> MovingPage </code> identifies the page that is being turned:
	 * <code>LEFT</code> for a backward turn, <code>RIGHT</code> for a forward turn.
	 * 
	 */
	public enum MovingPage {
		LEFT, RIGHT
	};

	/**
	 * Screen x in pixels: touches between the page's left edge and this value pick the left page,
	 * and touches between the mirrored point and the right edge pick the right page.
	 */
	private float pageSelectionBreakpoint;
	/**
	 * Page size in pixels, computed by resizeObjects from the renderer area and the page type.
	 */
	private float pageWidth;
	private float pageHeight;

	/**
	 * index() is the slot in the parallel staticPages and staticPagesNeeded arrays; page() returns
	 * null for an index outside 0..COUNT-1, and label() then yields a null name.
	 */
	private enum StaticPage {
		LEFT, RIGHT;

		static final int COUNT = StaticPage.values().length;

		final int index() {
			return ordinal();
		}

		static final StaticPage page(int index) {
			return (index >= 0 && index < COUNT) ? StaticPage.values()[index] : null;
		}

		static final String label(int index) {
			StaticPage page = page(index);
			return (page != null) ? page.name() : null;
		}
	}

	/**
	 * Same index and label scheme as StaticPage, for the grid-mesh slots; the single MIDDLE entry
	 * is the page that bends.
	 */
	private enum DeformablePage {
		MIDDLE;

		static final int COUNT = DeformablePage.values().length;

		final int index() {
			return ordinal();
		}

		static final DeformablePage page(int index) {
			return (index >= 0 && index < COUNT) ? DeformablePage.values()[index] : null;
		}

		static final String label(int index) {
			DeformablePage page = page(index);
			return (page != null) ? page.name() : null;
		}
	}

	/**
	 * Same index and label scheme for the shadow rectangle slots.
	 */
	private enum Shadow {
		TURN_EDGE_SHADOW,
		FREE_EDGE_SHADOW,
		FIXED_EDGE_SHADOW;
		static final int COUNT = Shadow.values().length;

		final int index() {
			return ordinal();
		}

		static final Shadow shadow(int index) {
			return (index >= 0 && index < COUNT) ? Shadow.values()[index] : null;
		}

		static final String label(int index) {
			Shadow shadow = shadow(index);
			return (shadow != null) ? shadow.name() : null;
		}
	}

	protected static final int ANIMATION_START = 0;
	protected static final int ANIMATION_END = 1;
	protected static final int FIRST_RENDERING_FINISHED = 2;

	/**
	 * onDrawFrame, onTouchEvent and cancelAnimation hold this lock, so a frame, a touch and a
	 * cancellation never interleave with each other.
	 */
	private static final Object threadSynchronizer = new Object(); // lock for multiple-threaded operation

	/**
	 * Model-time endpoints of the current run: onDrawFrame sets curTime = autoRunStartTime +
	 * absToInternalTimeFactor * elapsed seconds and clamps it at autoRunEndTime.
	 */
	private float autoRunStartTime;
	private float autoRunEndTime;
	/**
	 * The vertical deformation factor is interpolated linearly between these two as curTime moves
	 * from autoRunStartTime to autoRunEndTime.
	 */
	private float autoRunStartVerticalDistortion;
	private float autoRunEndVerticalDistortion;
	/**
	 * Wall-clock milliseconds at which the current run started; elapsed time is measured from
	 * here.
	 */
	private long autoRunStartTimeAbs;
	private TimeFlowManner autoRunManner; // to be used either auto runs or by drags
	private float autoRunBreakPoint; // this is the same for auto run or drag effects

	/**
	 * onSurfaceChanged treats width >= height as LANDSCAPE, so a square area counts as landscape;
	 * init turns the orientation into two-page or one-page mode.
	 */
	public enum ScreenOrientation {
		LANDSCAPE() {
			@Override
			public PageType getPageType() {
				return PageType.TWO_PAGE;
			}
		},
		PORTRAIT {
			@Override
			public PageType getPageType() {
				return PageType.ONE_PAGE;
			}
		};

		abstract public PageType getPageType();
	}

	/**
	 * Every page and shadow object is a child of book, so destroyAllSceneObjects can detach them
	 * all with one removeChildren call.
	 */
	private final Scene scene;
	private final Camera cam;
	private final Container book;

	private PageType mPageType;
	/**
	 * Slots filled by createStaticPages; leftPage and rightPage are the cached entries, and
	 * leftPage stays null in one-page mode.
	 */
	private final Rectangle[] staticPages = new Rectangle[StaticPage.COUNT];
	private Rectangle leftPage = null;

	private Rectangle rightPage = null;

	/**
	 * Flags and count are filled in by setPageType; only flagged slots get an object when the
	 * scene is rebuilt.
	 */
	private final boolean[] staticPagesNeeded = new boolean[StaticPage.COUNT];
	private int staticPagesNeededCount;

	private final RectGridMesh[] deformablePages = new RectGridMesh[DeformablePage.COUNT];
	private final boolean[] deformablePagesNeeded = new boolean[DeformablePage.COUNT];
	private int deformablePagesNeededCount;

	private final Rectangle[] shadows = new Rectangle[Shadow.COUNT];
	private final boolean[] shadowsNeeded = new boolean[Shadow.COUNT];
	private int shadowsNeededCount;

	/**
	 * Holds only the three shadow gradients, kept apart from the inherited page textureManager;
	 * created in onSurfaceCreated and set to null in destroy.
	 */
	private TextureManager shadowTextureManager = null;

	/**
	 * Set when new bitmaps arrive or when textures are requested before init; onDrawFrame uploads
	 * them on the rendering thread while it stays set.
	 */
	private boolean mRequestRefreshTextures = false;

	/**
	 * The single bending page; pageDeformation is its attached animation and holds the motion
	 * direction and the vertical deformation factor.
	 */
	private RectGridMesh middlePage;

	private PageDeformation pageDeformation;

	private Rectangle fixedEdgeShadow;
	private Rectangle freeEdgeShadow;
	private Rectangle turnEdgeShadow;

	private float startTime; // begin of event in model (simulation) time
	private float curTime; // present time in model (simulation) time
	private float dur; // length of event in model (simulation) time
	private float halfDur; // i.e. dur / 2
	private float endTime; // end of event in model (simulation) time
	private float midTime; // startTime + halfDur
	private float viewLeftEdgeToTime;
	// indicates the time corresponding to the view's left edge: the middle time in one-page mode
	// and endTime in two-page mode

	private float viewRightEdgeToTime;
	// this quantity is always equal to startTime.

	private float absToInternalTimeFactor = 1f;
	// conversion factor between (mapping of) wall clock "auto run"
	// events to the internal time measurement system

	private int[] pageTextureIds = new int[TEXTURES_NEEDED];
	// texture ids of the page bitmaps in <code> textureManager </code>, -1 if not loaded.

	private final HashMap<Bitmap, Integer> bitmapTexIdCache = new HashMap<Bitmap, Integer>();
	/**
	 * -1 means not uploaded; initTextures regenerates the gradients when any one is -1, but
	 * initShadowTextures uploads only the ones still missing.
	 */
	private int leftShadowTextureId = -1, rightShadowTextureId = -1, centerShadowTextureId = -1;

	/**
	 * Null only until the constructor sets IDLE.
	 */
	private ApplicationMode appMode = null;
	/**
	 * Mode to enter once an auto run reaches its end time: MANUAL_CONTROL after the touch-down
	 * catch-up, IDLE after a full turn or release; null also leads to IDLE.
	 */
	private ApplicationMode nextAppMode;
	/**
	 * Null while no page is turning; it selects the texture window and whether the mesh is
	 * animated and drawn.
	 */
	private MovingPage movingPage = null;
	/**
	 * Null until the first onSurfaceChanged.
	 */
	private ScreenOrientation rendererAreaOrientation;

	/**
	 * Cleared on an orientation change so listeners hear about the first rendering again after the
	 * next drawn frame.
	 */
	private boolean firstRenderingDone = false;

	/**
	 * With transparency the frame is only cleared and nothing is drawn; translucent clears to
	 * transparent black and still draws the pages.
	 */
	private boolean mEnableTransparency = false;
	private boolean mEnableTranslucent = false;

	/**
	 * Set by init and cleared by destroy; refreshDisplay, requestRedraw, pausePlay, unpausePlay
	 * and queued page turns all wait for it.
	 */
	private boolean isInitialized = false;

	/**
	 * Both start false, so touches select no page and doPageTurn turns nothing until the matching
	 * direction is enabled.
	 */
	private boolean mEnableForwardPaging = false;
	private boolean mEnableBackwardPaging = false;

	private boolean isShadowEnabled = DEFAULT_SHADOW_ENABLE;
	private float shadowOpacity = DEFAULT_SHADOW_OPACITY;
	private Color shadowColor = new Color(DEFAULT_SHADOW_COLOR);
	/**
	 * Set by the public setPageRegion overloads and consumed on the next frame, where the camera
	 * frustum is recomputed.
	 */
	private boolean isPageRegionDirty = false;
	private boolean customPageRegionUsed = false;
	/**
	 * Page region in view pixels with the y offset measured from the top;
	 * setPageRegion(DrawingTool) flips it to a bottom-based y.
	 */
	private int mPageOffsetX, mPageOffsetY, mPageWidth, mPageHeight;

	/**
	 * Counts turn requests that arrived while busy or uninitialized; only the latest direction is
	 * kept in mDir, and dequeuePageTurnRequest replays one request each time the renderer reaches
	 * IDLE.
	 */
	private int numPageTurnsIgnored = 0;
	private MotionDirection mDir = null;

	/**
	 * Screen-space centres of the right and left page; both sit at the view centre in one-page
	 * mode.
	 */
	private final Point3F rhsCenter = new Point3F(), lhsCenter = new Point3F();

	/**
	 * Builds the scene graph and an idle state; pausePlay does nothing here because isInitialized
	 * is still false.
	 */
	PTERendererDA(Context context, PTEViewDA view, boolean buseGles20) throws Exception {
		super(context, view, buseGles20);
		Log.i("Nimbus PTE", "PTE version : 2012/01/16 #2");

		// -1 is the no-texture marker checked by refreshTextures and onDrawFrame.
		for (int idx = 0; idx < TEXTURES_NEEDED; ++idx) {
			pageTextureIds[idx] = -1;
		}

		this.scene = new Scene("Page sweep main scene");
		this.cam = new Camera();
		this.scene.attach(this.cam);
		this.scene.setActiveCamera(this.cam);
		this.book = new Container();
		this.scene.attach(this.book);

		initTimes();
		pausePlay();
		movingPage = null;
		appMode = ApplicationMode.IDLE;
		nextAppMode = null;
		curTime = startTime;
		autoRunManner = null;

		mPageImages = new PageImage[TEXTURES_NEEDED];
	}

	/**
	 * Model time runs from 0 to 1 with midTime 0.5; the right edge of the view maps to startTime,
	 * so a finger moving right-to-left advances the turn.
	 */
	private final void initTimes() {
		startTime = 0f;
		curTime = startTime;
		dur = 1f;
		halfDur = dur / 2f;
		endTime = startTime + dur;
		midTime = startTime + halfDur;
		viewRightEdgeToTime = startTime;
	}

	void enableDrag(boolean bDrag) {
		hasDragControls = bDrag;
	}

	boolean hasDragControl() {
		return hasDragControls;
	}

	/**
	 * Non-positive values are ignored and the previous duration is kept; each duration later
	 * divides a model-time gap to give a per-second rate.
	 */
	void setHoldPagingDuration(float holdPagingDur) {
		if (holdPagingDur > 0f) {
			holdPagingDuration = holdPagingDur;
		}

	}

	void setReleasePagingDuration(float releasePagingDur) {
		if (releasePagingDur > 0f) {
			releasePagingDuration = releasePagingDur;
		}

	}

	void setPagingDuration(float pagingDur) {
		if (pagingDur > 0f) {
			pagingDuration = pagingDur;
		}

	}

	/**
	 * Gives the first slot of the texture window for the current frame. Two-page: 0 for a left
	 * turn, 2 otherwise (including idle, where left and right take slots 2 and 3). One-page: 0 or
	 * 1, and since leftPage is null only the following slots are used, e.g. idle draws the right
	 * page from slot 2. Returns -1 when no page type is set.
	 */
	private final int getTextureIndicesStart() {
		int texStartIndex = -1;

		if (getPageType() == PageType.TWO_PAGE) {
			if (movingPage == MovingPage.LEFT) {
				texStartIndex = 0;
			} else {
				// right page of two-page mode chosen for moving
				texStartIndex = 2;
			}
		} else if (getPageType() == PageType.ONE_PAGE) {
			if (movingPage == MovingPage.LEFT) {
				texStartIndex = 0;
			} else {
				// right page of one-page mode chosen for moving
				texStartIndex = 1;
			}
		} else {
			Log.e("", "PTERendererDA.getTextureIndicesStart(): page-type is null.");
		}

		return texStartIndex;
	}

	/**
	 * Returns -1 for a null bitmap or drawing tool, otherwise the id textureManager assigns.
	 */
	private final int loadPageTexture(Bitmap bitmap, DrawingTool drawingTool) throws DrawingException {
		int texId = -1;

		if (bitmap != null && drawingTool != null) {
			texId = textureManager.addTexture(drawingTool, bitmap, true);
		}

		return texId;
	}

	// deletes every page texture currently held in the texture manager.
	private final boolean removeUnnecessaryTextures(Bitmap[] relevantBitmaps, DrawingTool drawingTool)
			throws DrawingException {
		// Every slot goes back to -1 so refreshTextures refills the table from scratch; the method
		// returns true whenever no DrawingException is thrown.
		for (int i = 0; i < pageTextureIds.length; ++i) {
			if (pageTextureIds[i] != -1) {
				// this texture is present, for deletion
				textureManager.deleteTexture(drawingTool, pageTextureIds[i]);
				pageTextureIds[i] = -1;
			}
		}

		return true;
	}

	/**
	 * Runs on the rendering thread, from onDrawFrame or initTextures. Deletes every page texture,
	 * then uploads each non-null bitmap into the slot of the same index and, when source
	 * rectangles were given, narrows the texture to that rectangle.
	 */
	private final void refreshTextures(DrawingTool dt) {
		// no bitmaps supplied yet: nothing to lock or load
		if (mPageBitmaps == null) {
			return;
		}
		// The bitmap array itself is the lock held while textures are replaced.
		synchronized (mPageBitmaps) {
			if (mPageBitmaps != null) {
				try {
					removeUnnecessaryTextures(mPageBitmaps, dt);

					// Bounded by both lengths, so bitmaps beyond the sixth are never uploaded.
					for (int i = 0; i < mPageBitmaps.length && i < pageTextureIds.length; ++i) {
						if (mPageBitmaps[i] != null) {
							pageTextureIds[i] = loadPageTexture(mPageBitmaps[i], dt);
							if (pageTextureIds[i] == -1) {
								Log.e("", "Failed to load a texture based on given bitmap.");
							} else {
								if (mPageBitmapSrcRects != null) {
									LoadedTexture loadTex = textureManager.getTexture(pageTextureIds[i]);

									float texWidth = loadTex.getWidthPixels();
									float texHeight = loadTex.getHeightPixels();
									float texOffX = 0.0f;
									float texOffY = 0.0f;
									float texWpx = 0.0f;
									float texHpx = 0.0f;

									if (mPageBitmapSrcRects[i] != null) {
										// Despite the names, these are fractions of the texture
										// size: a rectangle (0, 0, 480, 800) in a 512 x 1024
										// texture gives offset (0, 0) and scale (0.9375, 0.78125).
										texOffX = (float) mPageBitmapSrcRects[i].left / texWidth;
										texOffY = (float) mPageBitmapSrcRects[i].top / texHeight;
										texWpx = ((float) mPageBitmapSrcRects[i].right / texWidth) - texOffX;
										texHpx = ((float) mPageBitmapSrcRects[i].bottom / texHeight) - texOffY;

										loadTex.setOffsetX(texOffX);
										loadTex.setOffsetY(texOffY);
										loadTex.setScaleX(texWpx);
										loadTex.setScaleY(texHpx);
									}

								}
							}
						} else {
							// No image
							pageTextureIds[i] = -1;
						}

					}

					// The request flag is cleared only when no exception was thrown; a load that
					// returns -1 is not retried.
					mRequestRefreshTextures = false;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("", "Failure in refreshTexture: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Builds three 64 x 16 RGBA gradients in memory and uploads them to shadowTextureManager.
	 * Every texel is gray 25 in RGB; only alpha varies along the row, and each row of a bitmap is
	 * identical.
	 */
	private final void initShadowTextures(DrawingTool drawingTool) {
		Format bmpFormat = Format.RGBA;
		int tS = 64; // texels per row
		int nT = 16; // number of rows
		int bytesPerPixel = bmpFormat.bytesPerPixel();
		int tSO = tS * bytesPerPixel;
		byte[] msh = new byte[tSO * nT];
		byte[] lsh = new byte[tSO];
		byte[] rsh = new byte[tSO];
		byte[] csh = new byte[tSO];

		int o = 0;
		double maxExposure = 180d;
		final byte shadowGray = 25;

		// one row per shadow kind: constant gray color, alpha varying across the row
		for (int i = 0; i < tS; ++i) {
			float xx = i / (float) tS;
			// Centre gradient: a bump that is 0 at the left end and peaks at 180 at the middle (xx
			// = 0.5 gives e^0 * 180 * 4 * 0.25); at xx = 0.25 it is about 81.
			byte valc = (byte) (int) (Math.exp(-2d * Math.abs(xx - 0.5d)) * maxExposure * 4d * xx * (1f - xx));
			// Left gradient rises along a half sine from 0 at xx = 0 through 90 at the middle
			// toward 180; the right gradient is its mirror, 180 minus this value. Values above 127
			// wrap to negative Java bytes but keep the intended unsigned bit pattern.
			byte vall = (byte) (int) ((0.5f + 0.5f * Util.sin((float) Math.PI * (xx - 0.5f))) * maxExposure);
			byte valr = (byte) (int) (maxExposure - vall);

			rsh[o] = shadowGray;
			lsh[o] = shadowGray;
			csh[o] = shadowGray;
			++o;
			rsh[o] = shadowGray;
			lsh[o] = shadowGray;
			csh[o] = shadowGray;
			++o;
			rsh[o] = shadowGray;
			lsh[o] = shadowGray;
			csh[o] = shadowGray;
			++o;
			rsh[o] = valr;
			lsh[o] = vall;
			csh[o] = valc;
			++o;
		}

		// each bitmap is filled in turn from the same buffer
		for (int j = 0; j < nT; ++j) {
			System.arraycopy(lsh, 0, msh, j * tSO, tSO);
		}
		RawDataBitmap leftShadowBitmap = new RawDataBitmap(msh, bmpFormat, tS, nT);
		for (int j = 0; j < nT; ++j) {
			System.arraycopy(rsh, 0, msh, j * tSO, tSO);
		}
		RawDataBitmap rightShadowBitmap = new RawDataBitmap(msh, bmpFormat, tS, nT);
		for (int j = 0; j < nT; ++j) {
			System.arraycopy(csh, 0, msh, j * tSO, tSO);
		}
		RawDataBitmap centerShadowBitmap = new RawDataBitmap(msh, bmpFormat, tS, nT);

		// Replaces the default opacity of 0.5 and pushes the new value onto any shadow rectangles
		// that already exist; renderShadows also reads it.
		setShadowOpacity(0.6f);
		try {
			// Only ids still at -1 are uploaded, so a second call after a partial failure adds
			// just the missing textures.
			if (leftShadowTextureId == -1) {
				leftShadowTextureId = shadowTextureManager.addTexture(drawingTool, leftShadowBitmap, true);

			}

			if (centerShadowTextureId == -1) {
				centerShadowTextureId = shadowTextureManager.addTexture(drawingTool, centerShadowBitmap, true);
			}

			if (rightShadowTextureId == -1) {
				rightShadowTextureId = shadowTextureManager.addTexture(drawingTool, rightShadowBitmap, true);
			}
		} catch (DrawingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Before init the upload is only flagged so it happens on the first frame; afterwards textures
	 * are reloaded immediately.
	 */
	private final void initTextures(DrawingTool dt) {
		if (leftShadowTextureId == -1 || rightShadowTextureId == -1 || centerShadowTextureId == -1) {
			initShadowTextures(dt);
		}

		if (!isInitialized) {
			mRequestRefreshTextures = true;
		} else {

			refreshTextures(dt);
		}
	}

	/**
	 * The 100 x 1 mesh is a placeholder; resizeObjects replaces it with one row and one column per
	 * five pixels of page width.
	 */
	private final void createAllSceneObjects() {
		createStaticPages();
		createDeformablePages(100, 1);
		createShadows();
	}

	/**
	 * Detaches everything from book and nulls all cached references, so createAllSceneObjects can
	 * rebuild purely from the needed flags.
	 */
	private final void destroyAllSceneObjects() {
		book.removeChildren();
		resetStaticPages();
		resetDeformablePages();
		resetShadows();
	}

	/**
	 * Slots whose flag is false keep their previous value, which is null after
	 * destroyAllSceneObjects; back faces are off because flat pages are only seen from the front.
	 */
	private final void createStaticPages() {
		if (staticPagesNeededCount > 0) {
			for (int index = 0; index < StaticPage.COUNT; ++index) {
				if (staticPagesNeeded[index]) {
					staticPages[index] = new Rectangle();
					staticPages[index].makeBackFaceDrawn(false);
					staticPages[index].setName(StaticPage.label(index));

					book.attachChild(staticPages[index]);
				}
			}
		}

		leftPage = staticPages[StaticPage.LEFT.index()];
		rightPage = staticPages[StaticPage.RIGHT.index()];
	}

	/**
	 * The previous mesh is detached first, because resizeObjects calls this on every surface
	 * change. All flagged slots share one unit mesh model, and the new mesh gets a fresh
	 * PageDeformation timed over startTime..endTime.
	 */
	private final void createDeformablePages(int rows, int cols) {
		book.removeChild(middlePage);

		if (deformablePagesNeededCount > 0) {
			RectGridMesh.UnitRectMeshModel model = new RectGridMesh.UnitRectMeshModel(rows, cols);
			for (int index = 0; index < DeformablePage.COUNT; ++index) {
				if (deformablePagesNeeded[index]) {
					deformablePages[index] = new RectGridMesh(model);
					deformablePages[index].setName(DeformablePage.label(index));

					book.attachChild(deformablePages[index]);
				}
			}
		}

		middlePage = deformablePages[DeformablePage.MIDDLE.index()];

		if (middlePage != null) {
			pageDeformation = (PageDeformation) middlePage.attachAnimation(new PageDeformation());

			if (pageDeformation != null) {
				pageDeformation.setTiming(startTime, endTime);
			}
		}
	}

	/**
	 * Each new shadow starts with the current shadowColor and shadowOpacity; later opacity changes
	 * go through setShadowOpacity().
	 */
	private final void createShadows() {
		if (shadowsNeededCount > 0) {
			for (int index = 0; index < Shadow.COUNT; ++index) {
				if (shadowsNeeded[index]) {
					shadows[index] = new Rectangle();
					shadows[index].makeBackFaceDrawn(false);
					shadows[index].setName(Shadow.label(index));
					book.attachChild(shadows[index]);

					shadows[index].setAllFaceColor(shadowColor);
					shadows[index].setOpacity(shadowOpacity);
				}
			}
		}

		fixedEdgeShadow = shadows[Shadow.FIXED_EDGE_SHADOW.index()];
		freeEdgeShadow = shadows[Shadow.FREE_EDGE_SHADOW.index()];
		turnEdgeShadow = shadows[Shadow.TURN_EDGE_SHADOW.index()];
	}

	/**
	 * Nulls the slots and cached page references; the objects themselves were already detached
	 * from book by the caller.
	 */
	private final void resetStaticPages() {
		for (int index = 0; index < StaticPage.COUNT; ++index) {
			staticPages[index] = null;
		}

		leftPage = null;
		rightPage = null;
	}

	private final void resetDeformablePages() {
		for (int index = 0; index < DeformablePage.COUNT; ++index) {
			deformablePages[index] = null;
		}

		middlePage = null;
		pageDeformation = null;
	}

	private final void resetShadows() {
		for (int index = 0; index < Shadow.COUNT; ++index) {
			shadows[index] = null;
		}

		fixedEdgeShadow = null;
		freeEdgeShadow = null;
		turnEdgeShadow = null;
	}

	/**
	 * A new shadow texture manager is made for each surface; depth testing starts enabled and
	 * onDrawFrame switches it per layer.
	 */
	@Override
	protected void onSurfaceCreated(DrawingTool drawingTool) {
		shadowTextureManager = new TextureManager();
		drawingTool.setClearColor(Color.TRANSPARENT);
		drawingTool.enable(GLES20.GL_DEPTH_TEST);
		drawingTool.clearColorDepthBuffers();

		reset();
	}

	/**
	 * Enters IDLE only when the base reset succeeds.
	 */
	@Override
	protected boolean reset() {
		if (!super.reset()) {
			return false;
		}

		setMode(ApplicationMode.IDLE);
		return true;
	}

	/**
	 * Lays out pages for the current type and returns false when none is set. E.g. 1280 x 720
	 * two-page: centres (320, 360) and (960, 360), pageWidth 640, 128 mesh columns. 720 x 1280
	 * one-page: both centres (360, 640), pageWidth 720, 144 columns.
	 */
	private final boolean resizeObjects() {
		boolean resized = false;

		if (mPageType != null) {
			float rendererAreaWidth = width();
			float rendererAreaHeight = height();

			float centerX = rendererAreaWidth * 0.5f;
			float centerY = rendererAreaHeight * .5f;
			switch (mPageType) {
			case TWO_PAGE: {
				float halfWidth = centerX * 0.5f;

				rhsCenter.set(centerX + halfWidth, centerY, 0f);
				lhsCenter.set(centerX - halfWidth, centerY, 0f);
				pageWidth = centerX;
			}
				break;
			case ONE_PAGE: {
				rhsCenter.set(centerX, centerY, 0f);
				lhsCenter.set(centerX, centerY, 0f);
				pageWidth = rendererAreaWidth;
			}
				break;
			default:
				return resized;
			}
			pageHeight = rendererAreaHeight;

			createDeformablePages(1, (int) (pageWidth / PIXELS_PER_STEP));
			// recreate the mesh with one column per PIXELS_PER_STEP pixels of page width

			Vec3F originalScale = middlePage.getScale();
			middlePage.setScale(originalScale.vx(), originalScale.vy(), pageWidth);

			// Keeps the current pageDeformation as the rebuilt mesh's animation.
			middlePage.removeAnimations();
			middlePage.attachAnimation(pageDeformation);

			if (leftPage != null) {
				leftPage.setWidthHeight(pageWidth, pageHeight);

				leftPage.setPosition(lhsCenter);
			}

			if (rightPage != null) {
				rightPage.setWidthHeight(pageWidth, pageHeight);
				rightPage.setPosition(rhsCenter);
			}

			if (middlePage != null) {
				middlePage.setWidthHeight(pageWidth, pageHeight);
				// The mesh rests over the right-hand page position; the turn itself is shaped by
				// pageDeformation.
				middlePage.setPosition(rhsCenter);
			}

			if (freeEdgeShadow != null) {
				freeEdgeShadow.setWidthHeight(pageWidth, pageHeight);
				freeEdgeShadow.setPosition(rhsCenter);
			}

			if (fixedEdgeShadow != null) {
				fixedEdgeShadow.setWidthHeight(pageWidth, pageHeight);
				// This rectangle is moved, resized and retextured again for each shadow strip in
				// renderShadows.
				fixedEdgeShadow.setPosition(lhsCenter);
			}

			if (turnEdgeShadow != null) {

				turnEdgeShadow.setWidthHeight(pageWidth, pageHeight);
				turnEdgeShadow.setPosition(lhsCenter);
			}

			resized = true;
		}

		return resized;
	}

	/**
	 * The order matters: page type, then camera, then sizes, then isInitialized, which must be
	 * true before a queued turn is replayed and before requestRedraw has any effect.
	 */
	private final boolean init(DrawingTool drawingTool) {
		boolean initiated = true;
		if (mPageType == null) {

			if (rendererAreaOrientation != null) {
				setPageType(rendererAreaOrientation.getPageType());
			} else if (DEFAULT_PAGE_TYPE != null) {
				setPageType(DEFAULT_PAGE_TYPE);
			} else {
				return false;
			}
		}

		setPageRegion(drawingTool);
		resizeObjects();

		isInitialized = initiated;

		dequeuePageTurnRequest();

		requestRedraw();

		return initiated;
	}

	@Override
	protected final void onSurfaceChanged(DrawingTool drawingTool) {
		// The loader refreshes its pages first so the texture upload that follows uses the current
		// bitmaps.
		if (mPageBitmapLoader != null) {
			mPageBitmapLoader.updatePage();
		}
		// We have new textureIds, so we need to update the texture manager for correct
		// textures
		initTextures(drawingTool);

		// Ties count as landscape.
		ScreenOrientation newOrientation = (width() >= height()) ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT;

		if (rendererAreaOrientation != newOrientation) {
			// Orientation changed
			rendererAreaOrientation = newOrientation;
			// A rotation cancels any turn in progress and re-arms the first-rendering
			// notification.
			setMode(ApplicationMode.IDLE);
			firstRenderingDone = false;
		}

		if (mPageType != null) {
			switch (mPageType) {
			case ONE_PAGE:
				// E.g. page offset 0 and width 720 in one-page mode give a breakpoint at 237.6 px;
				// the right-hand breakpoint then sits at 720 - 237.6 = 482.4 px.
				pageSelectionBreakpoint = mPageOffsetX + mPageWidth * SELECTION_BREAKPOINT_ONEPAGEMODE;
				break;
			case TWO_PAGE:
				pageSelectionBreakpoint = mPageOffsetX + mPageWidth * SELECTION_BREAKPOINT_TWOPAGEMODE;
				break;
			default:
				return;
			}
		}

		init(drawingTool);

		// Camera and book are evaluated at time 0 after the viewport and projection changed.
		cam.animate(0f);

		scene.updateViewProjection(drawingTool);

		book.animate(0f);

	}

	/**
	 * Returns the direction of the current automatic page run, or null if there is none.
	 */
	final PageTurnDirection getPageDirection() {
		PageTurnDirection dir = (autoRunManner == TimeFlowManner.FORWARD) ? PageTurnDirection.FORWARD : ((autoRunManner == TimeFlowManner.BACKWARD) ? PageTurnDirection.BACKWARD
				: null);
		return dir;
	}

	final MovingPage getMovingPage() {
		return movingPage;
	}

	/**
	 * The whole frame runs under threadSynchronizer: pending page-region and texture changes are
	 * applied, the buffers cleared, curTime advanced during an auto run, pages textured from the
	 * current window, and finally the mode switched when the run ends.
	 */
	@Override
	protected final void onDrawFrame(DrawingTool dt) {
		synchronized (threadSynchronizer) {

			if (isPageRegionDirty) {
				setPageRegion(dt);
			}

			if (mRequestRefreshTextures) {
				refreshTextures(dt);
			}

			// Transparent mode clears and returns without drawing any page; translucent mode only
			// changes the clear colour and falls through to draw.
			if (mEnableTransparency || mEnableTranslucent) {
				if (mEnableTranslucent) {
					Color clear = new Color(0.0f, 0.0f, 0.0f, 0.0f);
					dt.setClearColor(clear);
				}

				dt.clearColorDepthBuffers();
				if (mEnableTransparency) {
					return;
				}
			}

			dt.clearColorDepthBuffers();

			boolean leftDraw = true, rightDraw = true;

			Rectangle rectLeft = null;
			Rectangle rectRight = null;
			RectGridMesh rectMiddle = null;

			// the texture index advances past each page that takes a texture
			int texIndex = getTextureIndicesStart();
			// -1 only when no page type is set, in which case the frame stays cleared.
			if (texIndex != -1) {

				if (appMode == ApplicationMode.AUTO_RUN) {
					long curTimeAbs = System.currentTimeMillis();
					// E.g. 250 ms after the start of a full forward turn with a factor of 1 per
					// second, curTime = 0 + 1 * 0.25 = 0.25.
					float relTime = (float) ((curTimeAbs - autoRunStartTimeAbs) / 1000d);

					curTime = autoRunStartTime + absToInternalTimeFactor * relTime;

					// Frame timing can overshoot, so curTime is clamped to the end in the run's
					// direction.
					if ((autoRunManner == TimeFlowManner.FORWARD && curTime > autoRunEndTime)
							|| (autoRunManner == TimeFlowManner.BACKWARD && curTime < autoRunEndTime)) {
						curTime = autoRunEndTime;
					}

					float interpDur = autoRunEndTime - autoRunStartTime;
					// E.g. running from time 0 to 0.5 with distortion 0 to 0.3, at curTime 0.25
					// the factor is 0.15.
					float vertical = autoRunStartVerticalDistortion + (autoRunEndVerticalDistortion - autoRunStartVerticalDistortion) * (curTime - autoRunStartTime) / interpDur;
					pageDeformation.setVerticalDeformationFactor(vertical);
				}


				// In one-page mode leftPage is null, so the start slot is skipped but still
				// counted by the increments below.
				if (leftPage != null) {
					rectLeft = leftPage;
					rectLeft.makeFrontFaceDrawn(true);
					rectLeft.makeBackFaceDrawn(false);

					rectLeft.setFaceTexture(Polygon.Face.FRONT, textureManager, pageTextureIds[texIndex]);

					if (pageTextureIds[texIndex] == -1) {
						leftDraw = false;
					}
				}

				if (movingPage != null) {
					rectMiddle = middlePage;

					rectMiddle.makeFrontFaceDrawn(true);

					// The bending page's front uses the next slot; in two-page mode its back face
					// takes the slot after that, the reverse side of the turning sheet.
					rectMiddle.setFaceTexture(RectGridMesh.Face.FRONT, textureManager, pageTextureIds[++texIndex]);

					rectMiddle.makeBackFaceDrawn(true);

					switch (mPageType) {

					case TWO_PAGE:
						rectMiddle.setFaceTexture(RectGridMesh.Face.BACK, textureManager, pageTextureIds[++texIndex]);
						break;
					case ONE_PAGE:
						break;
					}
				}

				if (rightPage != null) {
					rectRight = rightPage;

					rectRight.makeFrontFaceDrawn(true);

					rectRight.makeBackFaceDrawn(false);

					// The right page always takes the slot after those used so far, so an idle
					// two-page frame draws slots 2 and 3.
					rectRight.setFaceTexture(Polygon.Face.FRONT, textureManager, pageTextureIds[++texIndex]);

					// no need to draw a page without a valid texture
					if (pageTextureIds[texIndex] == -1) {
						rightDraw = false;
					}
				}

				if (rectMiddle != null && movingPage != null) {

					// The deformation is evaluated at curTime before the mesh is drawn.
					rectMiddle.animate(curTime);
				}

				// Flat pages are drawn without depth testing, right before left; depth testing is
				// switched on only for the bent mesh, so its surface occludes itself correctly,
				// and off again for the shadows.
				dt.disable(GLES20.GL_DEPTH_TEST);

				if (rectRight != null && rightDraw) {
					rectRight.drawSelf(dt);
				}

				if (rectLeft != null && leftDraw) {
					rectLeft.drawSelf(dt);
				}

				dt.enable(GLES20.GL_DEPTH_TEST);

				if (rectMiddle != null && movingPage != null) {
					rectMiddle.drawSelf(dt);
				}

				dt.disable(GLES20.GL_DEPTH_TEST);
				if (isShadowEnabled) {
					renderShadows(dt, leftDraw, rightDraw);
				}

				// The first-rendering notice is sent after the first frame that gets past the
				// texture-window check.
				if (!firstRenderingDone) {
					firstRenderingDone = true;
					notifyFirstRenderingFinished();
				}

				if (appMode == ApplicationMode.AUTO_RUN) {
					// On completion the mode moves to nextAppMode or IDLE; entering IDLE clears
					// movingPage and resets curTime to startTime.
					if (autoRunManner.isOver(curTime, autoRunEndTime)) {
						curTime = autoRunEndTime;
						if (nextAppMode == null) {
							setMode(ApplicationMode.IDLE);
						} else {
							setMode(nextAppMode);
						}

						nextAppMode = null;
					}
				}
			}
		}
	}

	/**
	 * Model x runs from -0.5 to 0.5 across one page. One-page: -0.5 maps to 0 and 0.5 to the full
	 * width. Two-page: the page spans the right half, so with width 1280, x = 0 maps to 640 + 640
	 * * 0.5 = 960.
	 */
	private final float modelXToScreenX(float x) {
		if (mPageType == PageType.ONE_PAGE) {
			return width() * (x + 0.5f);
		} else if (mPageType == PageType.TWO_PAGE) {
			return width() * 0.5f + width() * (0.5f) * (x + 0.5f);
		}
		return 0f;
	}

	/**
	 * Draws shadows only while a page is turning and the deformation reports it is on the
	 * cylinder. One rectangle, fixedEdgeShadow, is reused: for each strip it is moved, resized to
	 * full height, given the gradient matching the strip's alignment, and drawn.
	 */
	private final void renderShadows(DrawingTool drawingTool, boolean leftPageVisible, boolean rightPageVisible) {
		if (movingPage != null && this.pageDeformation.isOnCylinder()) {
			ShadowCalculator shadowCalculator = ShadowCalculator.getInstance();
			ShadowCalculator.ShadowRect[] shadowRects = shadowCalculator.getShadowRects(this.pageDeformation);

			this.fixedEdgeShadow.setOpacity(shadowOpacity);

			if (shadowRects != null) {
				for (int i = 0; i < shadowRects.length; ++i) {
					if (shadowRects[i] != null) {
						float shadowRectModelX1 = shadowRects[i].getLeft();
						float shadowRectModelX2 = shadowRects[i].getRight();
						if (shadowRectModelX2 <= shadowRectModelX1) {
							// unnecessary to draw a shadow rectangle whose right edge is just
							// at, or on the left of, the left edge.
							continue;
						}
						if (!leftPageVisible && shadowRectModelX1 < -0.5f) {
							// skip drawing
							continue;
						}
						if (!rightPageVisible && shadowRectModelX2 > -0.5f) {
							// skip drawing
							continue;
						}
						// Each alignment selects its gradient; a strip with any other alignment,
						// or whose gradient is not uploaded, is skipped.
						int shadowTexId = -1;
						switch (shadowRects[i].getAlignment()) {
						case LEFT_SHADOW:
							shadowTexId = leftShadowTextureId;
							break;
						case RIGHT_SHADOW:
							shadowTexId = rightShadowTextureId;
							break;
						case CENTRAL_SHADOW:
							shadowTexId = centerShadowTextureId;
							break;
						default:
							continue;
						}
						if (shadowTexId == -1) {
							// skip drawing
							continue;
						}
						float shadowRectX1 = modelXToScreenX(shadowRectModelX1);
						float shadowRectX2 = modelXToScreenX(shadowRectModelX2);
						// Strips are clipped to the screen: model edges that map to -40 and 100
						// become 0 and 100, giving a rectangle 100 px wide centred at 50.
						if (shadowRectX1 > width() || shadowRectX2 < 0f) {
							// entire shadow region is off screen, so skip drawing
							continue;
						} else if (shadowRectX2 > width()) {
							shadowRectX2 = width();
						}
						if (shadowRectX1 < 0f) {
							shadowRectX1 = 0f;
						}

						fixedEdgeShadow.setPosition((shadowRectX1 + shadowRectX2) / 2f, height() / 2f, 0);
						fixedEdgeShadow.setWidthHeight(shadowRectX2 - shadowRectX1, height());

						// Textures come from shadowTextureManager, not from the page texture
						// manager.
						this.fixedEdgeShadow.setAllFaceTexture(shadowTextureManager, shadowTexId);

						this.fixedEdgeShadow.animate(0f);
						this.fixedEdgeShadow.draw(drawingTool);
					}
				}
			}
		}
	}

	@Override
	protected void onSurfaceDestroyed() {

		destroy();
	}

	/**
	 * Each call consumes one queued request and replays the latest direction; it runs from init
	 * and on every entry to IDLE, so queued turns play back to back.
	 */
	private final void dequeuePageTurnRequest() {
		if (isInitialized && appMode == ApplicationMode.IDLE && numPageTurnsIgnored > 0) {
			--numPageTurnsIgnored;
			finish(mDir);
		}
	}

	/**
	 * Does nothing for null or for the current mode. MANUAL_CONTROL reports the end of an auto run
	 * and then the start of a drag; AUTO_RUN stamps the wall-clock start and resumes play; IDLE
	 * stops play and clears the turning page, pending mode and run direction.
	 */
	private final void setMode(ApplicationMode newMode) {
		if (newMode != null) {
			synchronized (appMode) {
				ApplicationMode prevMode = appMode;

				if (prevMode != newMode) {
					switch (newMode) {
					case MANUAL_CONTROL:
						pausePlay();
						if (prevMode == ApplicationMode.AUTO_RUN) {
							notifyEndAnimation();
						}
						refreshDisplay();
						mAnimType = GLAnimationInfo.AnimationType.DRAG_ANIM;
						notifyStartAnimation();
						appMode = ApplicationMode.MANUAL_CONTROL;
						break;
					case AUTO_RUN:
						if (prevMode == ApplicationMode.MANUAL_CONTROL) {
							notifyEndAnimation();
						}

						appMode = ApplicationMode.AUTO_RUN;
						autoRunStartTimeAbs = System.currentTimeMillis();
						unpausePlay();
						break;
					case IDLE:
						pausePlay();
						if (prevMode == ApplicationMode.AUTO_RUN) {
							notifyEndAnimation();
						}

						movingPage = null;

						appMode = ApplicationMode.IDLE;
						if (!firstRenderingDone) {
							refreshDisplay();
						}

						nextAppMode = null;
						curTime = startTime;
						autoRunManner = null;

						// Runs last so a queued turn starts from a fully reset idle state.
						dequeuePageTurnRequest();
						break;
					}
					Log.i("KK", "SetMode New = " + newMode.name() + "  prevMode = " + prevMode + "  mAnimType = " + mAnimType);
				}
			}

		}
	}

	/**
	 * One can query a lot of things with this routine, e.g. whether any page turn is under execution.
	 * 
	 * @return <code>ApplicationMode</code> describing the application's level of dynamism (paging)
	 */
	public final ApplicationMode getApplicationMode() {
		return appMode;
	}

	/**
	 * Linear map from screen x to model time. One-page: the left edge is 0.5 and the right edge 0,
	 * so x = 360 of 720 gives 0.25. Two-page: the left edge is 1, so the screen centre gives 0.5.
	 */
	private final float viewXToTime(float x) {
		return viewLeftEdgeToTime + (viewRightEdgeToTime - viewLeftEdgeToTime) * x / width();
	}

	/**
	 * Ignored while a turn or drag is in progress. With a 720 px page at offset 0 in one-page
	 * mode, a touch at 100 picks the left page (needs backward paging), at 600 the right page
	 * (needs forward paging), and at 400 nothing.
	 */
	private final boolean onTouchDown(float touchX, float touchY) {
		boolean onTouch = false;

		if (appMode != ApplicationMode.MANUAL_CONTROL && appMode != ApplicationMode.AUTO_RUN) {
			final float leftBreakPoint = pageSelectionBreakpoint;
			final float rightBreakPoint = mPageOffsetX + mPageWidth - (pageSelectionBreakpoint - mPageOffsetX);
			final float pageEndX = mPageOffsetX + mPageWidth;

			boolean toLeftOfLeftBreakPoint = mPageOffsetX <= touchX && touchX <= leftBreakPoint;
			boolean toRightOfRightBreakPoint = !toLeftOfLeftBreakPoint && rightBreakPoint <= touchX
					&& touchX <= pageEndX;

			if (movingPage == null) {
				// no page turn in progress: pick the page from the touch position

				if (!(toLeftOfLeftBreakPoint || toRightOfRightBreakPoint) || (toLeftOfLeftBreakPoint && !mEnableBackwardPaging)
						|| (!toLeftOfLeftBreakPoint && !mEnableForwardPaging)) {
					return onTouch;
				}

				movingPage = toLeftOfLeftBreakPoint ? MovingPage.LEFT : MovingPage.RIGHT;
			}
			if (movingPage == MovingPage.LEFT) {
				pageDeformation.setPageMotionDirection(PageDeformation.MotionDirection.LEFT_TO_RIGHT);
				// The left page starts from endTime and the right page from startTime, its flat
				// resting position.
				curTime = endTime;
			} else if (movingPage == MovingPage.RIGHT) {
				pageDeformation.setPageMotionDirection(PageDeformation.MotionDirection.RIGHT_TO_LEFT);
				curTime = startTime;
			}

			float runToTime = viewXToTime(touchX);
			// Screen y becomes a factor of 0.5 at the top, 0 at mid-height and -0.5 at the bottom.
			float yDistortion = 0.5f - (touchY / height());

			float timeGapToCover = runToTime - curTime;
			// When the finger is already at the page's resting time the drag starts at once.
			if (timeGapToCover == 0f) {
				mAnimType = GLAnimationInfo.AnimationType.DRAG_ANIM;
				setMode(ApplicationMode.MANUAL_CONTROL);
				pageDeformation.setVerticalDeformationFactor(yDistortion);
			} else {
				if (holdPagingDuration == 0f) {
					curTime = runToTime;
					mAnimType = GLAnimationInfo.AnimationType.DRAG_ANIM;
					setMode(ApplicationMode.MANUAL_CONTROL);
					pageDeformation.setVerticalDeformationFactor(autoRunStartVerticalDistortion);
					pageDeformation.setVerticalDeformationFactor(yDistortion);
				} else {
					// Otherwise the page animates to the finger over holdPagingDuration and then
					// switches to MANUAL_CONTROL. E.g. one-page, right page, touch at x = 600 of
					// 720: target 0.5 - 0.5 * 600 / 720 = 0.0833, rate 0.0833 / 0.5 = 0.167 per
					// second, FORWARD.
					autoRunStartTime = curTime;
					autoRunEndTime = runToTime;
					autoRunStartVerticalDistortion = 0f;
					autoRunEndVerticalDistortion = yDistortion;
					absToInternalTimeFactor = timeGapToCover / holdPagingDuration;
					autoRunManner = ((timeGapToCover > 0f) ? TimeFlowManner.FORWARD : TimeFlowManner.BACKWARD);
					autoRunStartTimeAbs = System.currentTimeMillis();
					nextAppMode = ApplicationMode.MANUAL_CONTROL;

					// The holding start is announced before the switch to AUTO_RUN; coming from
					// IDLE, setMode sends no end notice.
					mAnimType = GLAnimationInfo.AnimationType.HOLDING_ANIM;
					pageDeformation.setVerticalDeformationFactor(autoRunStartVerticalDistortion);
					notifyStartAnimation();
					setMode(ApplicationMode.AUTO_RUN);
				}
			}

			onTouch = true;
		}

		return onTouch;
	}

	/**
	 * While dragging, time follows x directly and the vertical factor follows y; outside
	 * MANUAL_CONTROL moves are not consumed.
	 */
	private final boolean onTouchMove(float x, float y) {
		boolean onTouch = false;
		if (appMode == ApplicationMode.MANUAL_CONTROL) {
			curTime = viewXToTime(x);

			float modelCoords = 0.5f - (y / height());
			pageDeformation.setVerticalDeformationFactor(modelCoords);

			refreshDisplay();
			onTouch = true;
		}
		return onTouch;
	}

	/**
	 * The finger's y becomes the starting vertical factor of the release run; finish then decides
	 * whether the page completes or springs back. This also applies when the finger lifts during
	 * the holding catch-up.
	 */
	private final boolean onTouchUp(float x, float y) {
		boolean onTouch = false;
		if (appMode != ApplicationMode.IDLE) {
			autoRunStartVerticalDistortion = (0.5f) - y / height();
			finish(null);
			onTouch = true;
		}

		return onTouch;
	}

	/**
	 * Only the primary down, up and move actions are handled; any other action, including
	 * secondary-pointer ones, returns false.
	 */
	public boolean onTouchEvent(final MotionEvent event) {
		boolean onTouch = false;
		if (hasDragControls) {
			synchronized (threadSynchronizer) {
				final int action = event.getAction();

				float x = event.getX();
				float y = event.getY();

				switch (action) {

				case MotionEvent.ACTION_DOWN: {
					onTouch = onTouchDown(x, y);
					break;
				}
				case MotionEvent.ACTION_UP: {
					onTouch = onTouchUp(x, y);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					onTouch = onTouchMove(x, y);
					break;
				}
				}
			}
		}
		return onTouch;
	}

	/**
	 * Starts an automatic page turn in the given direction, or queues it while the renderer is busy or
	 * not yet initialized.
	 * 
	 * @param dir
	 *        direction of the page motion.
	 */
	void doPageTurn(PageDeformation.MotionDirection dir) {
		if (dir != null) {
			// While busy or not yet initialized the request is counted but only its direction
			// kept, so three requests made during one turn later replay three turns, all in the
			// last requested direction.
			if (appMode != ApplicationMode.IDLE || !isInitialized) {
				++numPageTurnsIgnored;
				mDir = dir;
			} else {
				finish(dir);
			}

		}

	}

	/**
	 * With a direction, starts an automatic full turn; with null, settles a page the user has
	 * released.
	 */
	private final void finish(MotionDirection dir) {
		if (dir != null) {
			autoRunStartVerticalDistortion = autoRunEndVerticalDistortion = 0f;
			boolean forward = (dir == PageDeformation.MotionDirection.RIGHT_TO_LEFT);
			// Returns early when the requested direction is disabled: forward needs forward
			// paging, backward needs backward paging.
			if (!(mEnableForwardPaging || !forward) || !(mEnableBackwardPaging || forward)) {
				return;
			}

			// A forward turn runs model time from 0 to 1, a backward turn from 1 to 0.
			if (forward) {
				// right turn
				autoRunEndTime = endTime;
				autoRunStartTime = startTime;
			} else {
				// left turn
				autoRunEndTime = startTime;
				autoRunStartTime = endTime;
			}

			// When no page is chosen yet, a forward turn moves the right page and a backward turn
			// the left page.
			if (movingPage == null) {
				movingPage = forward ? MovingPage.RIGHT : MovingPage.LEFT;
			}

			if (movingPage == MovingPage.LEFT) {
				pageDeformation.setPageMotionDirection(PageDeformation.MotionDirection.LEFT_TO_RIGHT);
				curTime = endTime;
			} else if (movingPage == MovingPage.RIGHT) {
				pageDeformation.setPageMotionDirection(PageDeformation.MotionDirection.RIGHT_TO_LEFT);
				curTime = startTime;
			}

			autoRunManner = (forward ? TimeFlowManner.FORWARD : TimeFlowManner.BACKWARD);
			// E.g. with pagingDuration 1 s the rate is 1 per second forward and -1 backward.
			absToInternalTimeFactor = (autoRunEndTime - autoRunStartTime) / pagingDuration;

			nextAppMode = ApplicationMode.IDLE;
			setMode(ApplicationMode.AUTO_RUN);

			// setMode does not announce a start for AUTO_RUN, so the type is set and announced
			// here afterwards.
			mAnimType = GLAnimationInfo.AnimationType.PAGING_ANIM;
			notifyStartAnimation();

		} else if (appMode != ApplicationMode.IDLE) {
			// Covers a release during dragging and one during the holding catch-up; a plain
			// automatic turn is left to run to its end.
			if (appMode == ApplicationMode.MANUAL_CONTROL || (appMode == ApplicationMode.AUTO_RUN && nextAppMode == ApplicationMode.MANUAL_CONTROL)) {
				if (appMode != ApplicationMode.MANUAL_CONTROL) {
					// A release during the catch-up jumps the page straight to the finger's target
					// time before deciding.
					curTime = autoRunEndTime;
				}
				autoRunStartTime = curTime;
				autoRunEndVerticalDistortion = 0f;
				pageDeformation.setVerticalDeformationFactor(autoRunStartVerticalDistortion);

				// E.g. right page in one-page mode, breakpoint 0.125: curTime 0.2 completes the
				// turn over pagingDuration, while 0.1 springs back to 0 over
				// releasePagingDuration. For the left page the breakpoint is 0.875: 0.9 returns to
				// rest at 1, while 0.8 completes the turn toward 0.
				float pageBreakPoint = autoRunBreakPoint;
				if (movingPage == MovingPage.LEFT) {
					pageBreakPoint = 1f - pageBreakPoint;
				}

				boolean forward = (curTime >= pageBreakPoint);
				float trasitionDur;
				if (movingPage == MovingPage.LEFT) {
					if (!forward) {
						trasitionDur = pagingDuration;
					} else {
						trasitionDur = releasePagingDuration;
					}
				} else {
					if (!forward) {
						trasitionDur = releasePagingDuration;
					} else {
						trasitionDur = pagingDuration;
					}
				}

				if (!forward) {
					autoRunManner = TimeFlowManner.BACKWARD;
					autoRunEndTime = startTime;
				} else {
					autoRunManner = TimeFlowManner.FORWARD;
					autoRunEndTime = endTime;
				}

				// E.g. from curTime 0.2 forward over 1 s the rate is (1 - 0.2) / 1 = 0.8 per
				// second.
				absToInternalTimeFactor = (autoRunEndTime - autoRunStartTime) / trasitionDur;
				// Stamped here because setMode does nothing when the mode is already AUTO_RUN, as
				// it is after a catch-up.
				autoRunStartTimeAbs = System.currentTimeMillis();
				nextAppMode = ApplicationMode.IDLE;

				// Ends the holding animation explicitly; leaving a drag, setMode reports the
				// drag's end itself.
				if (appMode == ApplicationMode.AUTO_RUN) {
					notifyEndAnimation();
				}

				setMode(ApplicationMode.AUTO_RUN);
				// The type is changed only after setMode, so the end notice above carries the
				// previous type and the start notice below the new one.
				if (movingPage == MovingPage.LEFT) {
					if (!forward) {
						mAnimType = GLAnimationInfo.AnimationType.PAGING_ANIM;
					} else {
						mAnimType = GLAnimationInfo.AnimationType.RELEASE_ANIM;
					}

				} else {
					if (!forward) {
						mAnimType = GLAnimationInfo.AnimationType.RELEASE_ANIM;

					} else {
						mAnimType = GLAnimationInfo.AnimationType.PAGING_ANIM;
					}

				}
				notifyStartAnimation();
			}
		}

	}

	/**
	 * Deletes page and shadow textures and marks every id -1 so the next surface uploads again;
	 * clearing isInitialized makes redraw and pause calls no-ops until init runs again.
	 */
	@Override
	protected void destroy() {

		if (this.textureManager != null) {
			try {
				if (textureManager != null) {
					textureManager.deleteAllTextures(getDrawingTool());
				}
				if (bitmapTexIdCache != null) {
					bitmapTexIdCache.clear();
				}
				if (pageTextureIds != null) {
					for (int i = 0; i < pageTextureIds.length; ++i) {
						pageTextureIds[i] = -1;
					}
				}
				if (shadowTextureManager != null) {
					shadowTextureManager.deleteAllTextures(getDrawingTool());
				}
				leftShadowTextureId = -1;
				rightShadowTextureId = -1;
				centerShadowTextureId = -1;

				shadowTextureManager = null;
			} catch (DrawingException e) {
				e.printStackTrace();
			}

		}

		isInitialized = false;

		super.destroy();

	}

	/**
	 * The type sent with every start and end notice; callers set it just before notifying.
	 */
	private GLAnimationInfo.AnimationType mAnimType = GLAnimationInfo.AnimationType.NONE;
	/**
	 * Asked to refresh its pages at each surface change.
	 */
	private PageBitmapLoader mPageBitmapLoader = null;

	void setAnimationListenerWithInfo(AnimationListenerWithAniInfo listener) {
		mAnimationListenerWithInfo = listener;
	}

	void setAnimationListener(AnimationListener listener) {
		mAnimationListener = listener;
	}

	// call this only if you know for sure that pageBitmaps contains 6 images
	private final void _setPageBitmaps(Bitmap[] pageBitmaps) {
		// Clearing the source rectangles makes refreshTextures map whole bitmaps.
		mPageBitmapSrcRects = null;
		mPageBitmaps = pageBitmaps;
		mRequestRefreshTextures = true;
	}

	/**
	 * A bitmap with its texture id; the update flag is set by a new bitmap and cleared when an id
	 * is recorded.
	 */
	private class PageImage {
		private int mTextureId = -1;
		private Bitmap mPageBitmap = null;
		private boolean mNeedUpdateTexture = false;

		public Bitmap getPageBitmap() {
			return mPageBitmap;
		}

		public int getTextureId() {
			return mTextureId;
		}

		public boolean isNeedUpdateTexture() {
			return mNeedUpdateTexture;
		}

		public void setNewBitmap(Bitmap pageBitmap) {
			mPageBitmap = pageBitmap;
			mNeedUpdateTexture = true;
		}

		public void setTextureId(int textureId) {
			mTextureId = textureId;
			mNeedUpdateTexture = false;
		}
	}

	private final PageImage[] mPageImages;

	/**
	 * Accepts indices 0..5 and logs anything else; a slot is created on first use while holding
	 * the array's lock.
	 */
	public void setPageBitmap(int index, Bitmap pageBitmap) {
		if (index >= 0 && index <= (mPageImages.length - 1)) {
			synchronized (mPageImages) {
				if (mPageImages[index] == null) {
					mPageImages[index] = new PageImage();
				}
				mPageImages[index].setNewBitmap(pageBitmap);
			}

		} else {
			Log.e("", "index is out of range : " + index);
		}
	}

	public void setPageImage(int prev, int image) {
	}

	/**
	 * Needs at least six bitmaps; longer arrays are accepted, but only the first six are uploaded.
	 */
	@Deprecated
	public void setPageBitmaps(Bitmap[] pageBitmaps) {
		if (pageBitmaps == null) {
			Log.e("", "PTERendererDA.setPageBitmaps: bitmaps passed is null.");
		} else if (pageBitmaps.length < TEXTURES_NEEDED) {
			Log.e("", "PTERendererDA.setPageBitmaps: too few bitmaps! Min needed is " + TEXTURES_NEEDED);
		} else {
			_setPageBitmaps(pageBitmaps);
		}
	}

	/**
	 * Sets the page bitmaps together with their source regions: bitmapSrcRects[i] applies to
	 * pageBitmaps[i].
	 * 
	 * @param pageBitmaps
	 *        Bitmap[] containing the relevant images
	 * @param bitmapSrcRects
	 *        source regions inside the bitmaps. If null, the bitmaps are set without source regions.
	 */
	public void setPageBitmaps(Bitmap[] pageBitmaps, Rect[] bitmapSrcRects) {
		if (bitmapSrcRects == null) {
			// ignore srcRects and set pageBitmaps.
			setPageBitmaps(pageBitmaps);
		} else if (pageBitmaps == null) {
			Log.e("", "PTERendererDA.setPageBitmaps: bitmaps is null.");
		} else if (pageBitmaps.length < TEXTURES_NEEDED || bitmapSrcRects.length != pageBitmaps.length) {
			Log.e("", "PTERendererDA.setPageBitmaps: too few bitmaps or improper bitmapSrcRects! Min bitmaps needed is "
					+ TEXTURES_NEEDED + " bitmapSrcRects should be as many bitmaps in number");
		} else {
			mPageBitmaps = pageBitmaps;
			mRequestRefreshTextures = true;
			mPageBitmapSrcRects = bitmapSrcRects;
		}

	}

	void startAnimation(GLAnimation anim) {
	}

	void stopAnimationForced() {
	}

	void startAnimationForced(GLAnimation anim) {

	}

	void endAnimation() {
	}

	/**
	 * Returns true at once for the current type. A new type tears down and rebuilds the scene
	 * objects: one-page mode has only the right static page, both modes have all three shadows and
	 * the middle mesh. Objects are sized later by resizeObjects; e.g. width 1280 in two-page mode
	 * sets the selection breakpoint to 640.
	 */
	final boolean setPageType(PageType type) {
		boolean pageTypeSet = false;

		if (type == null || (type != PageType.ONE_PAGE && type != PageType.TWO_PAGE)) {
			// invalid parameter passed for newPageType;
			return pageTypeSet; // i.e. return false;
		}

		if (type == mPageType) {
			pageTypeSet = true;
		} else {
			mPageType = type;

			destroyAllSceneObjects();

			final boolean onePage, twoPage;

			onePage = (mPageType == PageType.ONE_PAGE);
			twoPage = (mPageType == PageType.TWO_PAGE);

			if (onePage) {
				autoRunBreakPoint = PAGING_BREAKPOINT_ONEPAGEMODE;
				// In one-page mode the left screen edge is midTime (0.5); in two-page mode it is
				// endTime (1).
				viewLeftEdgeToTime = midTime;
			} else if (twoPage) {
				autoRunBreakPoint = PAGING_BREAKPOINT_TWOPAGEMODE;
				viewLeftEdgeToTime = endTime;
			} else {
				// illegal page type: return false
				return pageTypeSet;
			}

			if (onePage) {
				staticPagesNeeded[StaticPage.LEFT.index()] = false;
				staticPagesNeeded[StaticPage.RIGHT.index()] = true;
				staticPagesNeededCount = 1;

				shadowsNeededCount = 0; // reset.
				shadowsNeeded[Shadow.TURN_EDGE_SHADOW.index()] = true;
				++shadowsNeededCount;
				shadowsNeeded[Shadow.FIXED_EDGE_SHADOW.index()] = true;
				++shadowsNeededCount;
				shadowsNeeded[Shadow.FREE_EDGE_SHADOW.index()] = true;
				++shadowsNeededCount;
			} else {
				staticPagesNeeded[StaticPage.LEFT.index()] = true;
				staticPagesNeeded[StaticPage.RIGHT.index()] = true;
				staticPagesNeededCount = 2;

				shadowsNeededCount = 0; // reset.
				shadowsNeeded[Shadow.TURN_EDGE_SHADOW.index()] = true;
				++shadowsNeededCount;
				shadowsNeeded[Shadow.FIXED_EDGE_SHADOW.index()] = true;
				++shadowsNeededCount;
				shadowsNeeded[Shadow.FREE_EDGE_SHADOW.index()] = true;
				++shadowsNeededCount;
			}

			deformablePagesNeeded[DeformablePage.MIDDLE.index()] = true;
			deformablePagesNeededCount = 1;

			// now actually reconstruct grid mesh.
			createAllSceneObjects();

			if (width() != 0) {
				float rendererAreaWidth = width();
				switch (mPageType) {
				case ONE_PAGE:
					pageSelectionBreakpoint = rendererAreaWidth * SELECTION_BREAKPOINT_ONEPAGEMODE;
					break;
				case TWO_PAGE:
					pageSelectionBreakpoint = rendererAreaWidth * SELECTION_BREAKPOINT_TWOPAGEMODE;
					break;
				default:
					return pageTypeSet;
				}

			}

			pageTypeSet = true;
		}

		return pageTypeSet;
	}

	public final PageType getPageType() {
		return mPageType;
	}

	void setPageBitmapLoader(PageBitmapLoader pageBitmapLoader) {
		mPageBitmapLoader = pageBitmapLoader;

	}

	void setForwardEnabling(boolean enabled) {
		mEnableForwardPaging = enabled;
	}

	void setBackwardEnabling(boolean enabled) {
		mEnableBackwardPaging = enabled;
	}

	public final ScreenOrientation getRendererAreaOrientation() {
		return rendererAreaOrientation;
	}

	public final void enableShadow(boolean enable) {
		isShadowEnabled = enable;
	}

	public final boolean isShadowEnabled() {
		return isShadowEnabled;
	}

	/**
	 * Applies shadowOpacity to every shadow rectangle that currently exists.
	 */
	private final void setShadowOpacity() {
		for (int i = 0; i < shadows.length; ++i) {
			if (shadows[i] != null) {
				shadows[i].setOpacity(shadowOpacity);

			}
		}
	}

	private boolean setShadowOpacity(float opacity) {
		boolean success = true;
		// Values outside 0..1 are rejected, and so is NaN, because both comparisons are false for
		// it.
		if (!(opacity >= 0f && opacity <= 1f)) {
			success = false;
		} else {
			shadowOpacity = opacity;
			setShadowOpacity();
		}
		return success;
	}

	public float getShadowOpacity() {
		return shadowOpacity;
	}

	public float rendererAreaWidth() {

		return width();
	}

	public float rendererAreaHeight() {
		return height();
	}

	/**
	 * Without a custom region the frustum is symmetric, a quarter of the width and height either
	 * side at a near plane one screen width away, with the camera at twice that distance. A custom
	 * region is applied only once per change; otherwise the method returns and leaves the camera
	 * as it is.
	 */
	private final void setPageRegion(DrawingTool drawingTool) {

		synchronized (scene) {
			float wby2 = rendererAreaWidth() / 2.0f;
			float hby2 = rendererAreaHeight() / 2.0f;
			float l = -0.5f * wby2;
			float r = -l;
			float b = -0.5f * hby2;
			float t = -b;

			if (customPageRegionUsed) {
				if (isPageRegionDirty) {
					float pgx = mPageOffsetX;
					// Converts the top-based offset to a bottom-based one: height 720, offset 100
					// and page height 400 give 220.
					float pgy = rendererAreaHeight() - mPageOffsetY - mPageHeight;
					float pgW = mPageWidth;
					float pgH = mPageHeight;

					// Get the center of the custom page
					float cpgx = pgx + pgW / 2.0f;
					float cpgy = pgy + pgH / 2.0f;
					// Skews the frustum around the custom page centre: width 1280, page 0..640
					// wide (centre 320) turn l = -320 and r = 320 into -320 and 320 * 960 / 320 =
					// 960.
					l = l * (cpgx / (pgW / 2.0f));
					r = r * ((rendererAreaWidth() - cpgx) / (pgW / 2.0f));
					b = b * (cpgy / (pgH / 2.0f));
					t = t * ((rendererAreaHeight() - cpgy) / (pgH / 2.0f));

					isPageRegionDirty = false;
				} else {
					return;
				}
			}

			float n = rendererAreaWidth(); // near plane distance
			// The far plane is ten times the near distance.
			float f = (10.0f * n);
			float t1 = 2 * n; // camera Z position

			cam.setCamPosition(width() / 2, height() / 2, t1);

			cam.setFrustum(l, r, b, t, n, f);
			cam.animate(0f);

			scene.updateViewProjection(drawingTool);

		}

	}

	/**
	 * Float values are truncated toward zero.
	 */
	public boolean setPageRegion(float offsetX, float offsetY, float width, float height) {
		return setPageRegion((int) offsetX, (int) offsetY, (int) width, (int) height);
	}

	/**
	 * Rejects a non-positive size; otherwise stores the region and marks it dirty, so the next
	 * frame recomputes the camera. Offsets are not checked.
	 */
	public boolean setPageRegion(int offsetX, int offsetY, int width, int height) {
		boolean success = true;

		if (width <= 0 || height <= 0) {
			success = false;
		} else {

			synchronized (scene) {
				mPageOffsetX = offsetX;
				mPageOffsetY = offsetY;
				mPageWidth = width;
				mPageHeight = height;

				isPageRegionDirty = true;
				customPageRegionUsed = true;
			}
		}

		return success;
	}

	public boolean setPageRegion(Vector2 offset, Vector2 size) {
		return setPageRegion((int) offset.x, (int) offset.y, (int) size.x, (int) size.y);
	}

	public Vector2 getPageSize() {
		return Vector2Pool.get(mPageWidth, mPageHeight);
	}

	public Vector2 getPageOffset() {
		return Vector2Pool.get(mPageOffsetX, mPageOffsetY);
	}

	void enableTransparency(boolean enable) {
		mEnableTransparency = enable;
	}

	public void setTranslucentBackground(boolean translucent) {
		mEnableTranslucent = translucent;
	}

	private AnimationListenerWithAniInfo mAnimationListenerWithInfo = null;
	private AnimationListener mAnimationListener = null;

	/**
	 * Notifies the holding view first, then the plain listener, then the listener that takes the
	 * animation type.
	 */
	private final void handleStartAnimation(GLAnimationInfo.AnimationType animType) {
		getHoldingView().animationStarted(animType);

		if (mAnimationListener != null) {
			mAnimationListener.animationStarted();
		}

		if (mAnimationListenerWithInfo != null) {
			mAnimationListenerWithInfo.animationStarted(animType);
		}
	}

	private final void handleEndAnimation(GLAnimationInfo.AnimationType animType) {
		getHoldingView().animationEnded(animType);

		if (mAnimationListener != null) {
			mAnimationListener.animationEnded();
		}

		if (mAnimationListenerWithInfo != null) {
			mAnimationListenerWithInfo.animationEnded(animType);
		}
	}

	/**
	 * Notifies the holding view and both listeners, in the same order as the start and end
	 * notices.
	 */
	private final void handleFirstRendering() {
		firstRenderingDone = true;
		getHoldingView().firstRenderingFinished();
		if (mAnimationListener != null) {
			mAnimationListener.firstRenderingFinished();
		}

		if (mAnimationListenerWithInfo != null) {
			mAnimationListenerWithInfo.firstRenderingFinished();
		}
	}

	private final void notifyEndAnimation() {
		handleEndAnimation(mAnimType);
	}

	private final void notifyStartAnimation() {
		handleStartAnimation(mAnimType);
	}

	private final void notifyFirstRenderingFinished() {
		handleFirstRendering();
	}

	/**
	 * Builds one entry per bitmap with its texture id, and returns an empty string when no bitmaps
	 * are set.
	 */
	public String bitmapStack() {
		String msg = new String();

		for (int i = 0; mPageBitmaps != null && i < mPageBitmaps.length; ++i) {
			msg += " Index : " + i + " Bitmap[] : " + mPageBitmaps[i] + " pageTextureIds[] : "
					+ pageTextureIds[i];

		}

		return msg;
	}

	/**
	 * Returns to IDLE with the page back at startTime. A drag's end is reported here as
	 * RELEASE_ANIM, an auto run's end by setMode. Entering IDLE can start a queued turn. The
	 * result is always true.
	 */
	public boolean cancelAnimation() {
		synchronized (threadSynchronizer) {
			if (appMode != ApplicationMode.IDLE) {
				curTime = startTime;
				mAnimType = GLAnimationInfo.AnimationType.RELEASE_ANIM;

				nextAppMode = null;

				if (appMode == ApplicationMode.MANUAL_CONTROL) {
					notifyEndAnimation();
				}

				setMode(ApplicationMode.IDLE);
			}
		}

		return true;
	}

	/**
	 * This and the three overrides below act only after init; before that they return false or do
	 * nothing.
	 */
	@Override
	protected boolean refreshDisplay() {
		return isInitialized ? super.refreshDisplay() : false;
	}

	@Override
	public void requestRedraw() {
		if (isInitialized) {
			super.requestRedraw();
		}
	}

	@Override
	protected boolean pausePlay() {
		return isInitialized ? super.pausePlay() : false;
	}

	@Override
	protected boolean unpausePlay() {
		return isInitialized ? super.unpausePlay() : false;
	}

}
