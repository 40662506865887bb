/*
 * Drives the animated page flip. It places a flip view in the container layout, feeds it
 * drawing-cache screenshots of the bottom page layout, and reorders the root layout's children to
 * show either the flip view or the plain page. Turns take adjacent bitmaps from a bitmaps manager
 * and then move the input listener. setPageInfo captures pages into that manager and, in its final
 * branch, restores the bookmark, annotations and controls. Much of the work is posted to the UI
 * thread, which shares the manager, the flipping flag and the stored page flip setting.
 */
package com.mirivio.samsung.android.reading;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.reading.tablet.EPubViewerInputListenerTabletSamsung;
import com.samsung.graphics.GLAnimation;
import com.samsung.uieffect.pte.PTERenderer;
import com.samsung.uieffect.pte.PageBitmapLoader;

public class PageFlipSamsungDelegate extends PageFlipDisabledDelegate implements GLAnimation.AnimationListener,
        PageBitmapLoader {
    private ReadingState readingState;
    private EPubScrubber scrubber;
    private PageFlipBitmapsManager bitmapsManager;
    private EPubViewerInputListener inputListener;
    private VolumeInfo volume;
    private KoboPageFlipView pageFlipView;
    /**
     * Set true when a turn finds bitmaps or setFlipping runs its main path, and false at the end
     * of setPageInfo's final branch; isFlipping reports it.
     */
    private boolean flipping = false;
    /**
     * Created on the constructing thread and used only for the 500 ms delay that hides the content
     * frame.
     */
    private Handler handler;

    public PageFlipSamsungDelegate(EPubViewerBase viewer) {
        // The parent constructor already calls hideFlipUi, which dispatches to this class's
        // override; that override uses only the layouts set by the parent, because readingState
        // and the other fields here are still null at that point.
        super(viewer);
        readingState = viewer.readingState;
        scrubber = viewer.scrubber;
        volume = viewer.volume;
        handler = new Handler();

        // create an image of the page and pass to bitmap manager
        bottomLayout.setDrawingCacheEnabled(true);
        // The drawing cache must be on for takeScreenshot to read the bottom layout's bitmap; the
        // cache is drawn over white.
        bottomLayout.setDrawingCacheBackgroundColor(Color.WHITE);
        // The flip view loads bitmaps through this object and reports animation start and end back
        // to it.
        pageFlipView = new KoboPageFlipView(viewer);
        pageFlipView.setPageBitmapLoader(this);
        pageFlipView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        pageFlipView.setAnimationListener(this);
        containerLayout.addView(pageFlipView);

        // The initial stacking follows the stored setting: the plain page is on top when flip is
        // off, and the flip view is on top when it is on.
        if (!SettingsImpl.getInstance().getReadingSettings().isPageFlip()) {
            hideFlipUi();
        } else {
            bringFlipToFront();
        }
    }

    @Override
    public void attach(EPubViewerBase viewer, EPubViewerInputListener inputListener) {
        // Stored for turnPage and setPageInfo, so attach has to run before any page turn.
        this.inputListener = inputListener;
        // page navigation
        bottomLayout.setOnClickListener(inputListener);
        bottomLayout.setOnTouchListener(inputListener);

        // page flip
        if (pageFlipView != null) {
            // Gestures over the flip view go to a separate tablet listener, while the bottom
            // layout keeps the listener passed in.
            pageFlipView.setGestureListener(new EPubViewerInputListenerTabletSamsung(viewer,
                    scrubber, viewer.overlayLayout, viewer.displayMetrics, viewer.tassel, volume,
                    readingState));
            pageFlipView.setPageBounds(inputListener.getPageBounds());
        }
    }

    /**
     * Example: from page index 4, toNextPage asks for page 5. If the manager holds a valid page 5,
     * the flip view gets its adjacent bitmaps and flipping is set. Otherwise the view gets blank
     * bitmaps sized to the bottom layout. In both cases the listener then moves one page.
     */
    private Boolean turnPage(final int page, final boolean toNextPage) {
        // Computed on the calling thread and returned at once, so the result reflects the manager
        // before the posted UI work runs.
        final boolean hasBitmaps = bitmapsManager != null && bitmapsManager.isValidPage(page);

        viewer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasBitmaps) {
                    flipping = true;
                    bitmapsManager.setCurrentPage(page);
                    pageFlipView.setPageBitmaps(bitmapsManager.getAdjacentBitmaps(page,
                            readingState.getChapter(), volume));
                } else {
                    pageFlipView.setPageBitmaps(PageFlipBitmapsManager.createBlankBitmaps(
                            bottomLayout.getWidth(), bottomLayout.getHeight()));
                }
                if (toNextPage) {
                    inputListener.goToNextPage();
                } else {
                    inputListener.goToPreviousPage();
                }
            }
        });

        return hasBitmaps;
    }

    /**
     * Stores the page flip setting and applies it.
     */
    private void applyFlipState(boolean enabled, int chapter, String chapterId, int pageCount) {
        // The setting is written first, so later canFlip calls see the new value.
        SettingsImpl.getInstance().setPageFlip(enabled);

        if (enabled) {
            // Enabling replaces the bitmaps manager and recaptures through setFlipping(true).
            // Disabling raises the plain page and tells the viewer the page is ready without any
            // flip setup.
            bitmapsManager = new PageFlipBitmapsManager(chapter, pageCount, bottomLayout.getWidth(),
                    bottomLayout.getHeight());
            setFlipping(true);
        } else {
            hideFlipUi();
            viewer.readingCallbacks.pageReady(chapter, chapterId, pageCount);
        }
    }

    /**
     * Reads the bottom layout's drawing cache and stores it under the pageCount argument. On a
     * null cache or an OutOfMemoryError, it shows a toast, switches flip off through
     * applyFlipState and returns false, and callers then stop their current step.
     */
    private boolean takeScreenshot(int chapter, String chapterId, int pageCount) {
        try {
            Bitmap screenshot = bottomLayout.getDrawingCache();
            if (screenshot != null) {
                bitmapsManager.storeBitmap(screenshot, pageCount);
                return true;
            } else {
                Log.e("PageFlip", "takeScreenshot - drawingCache is null - turning off page flip");
            }
        } catch (OutOfMemoryError ex) {
            Log.e("PageFlip", "Error getting screenshots for page flip - turning off page flip",
                    ex);
        }

        Toast.makeText(viewer, viewer.getString(R.string.ec), Toast.LENGTH_LONG).show();
        applyFlipState(false, chapter, chapterId, pageCount);
        return false;
    }

    private boolean captureForPage(final int page) {
        // The capture is stored under page, the third argument of takeScreenshot.
        return takeScreenshot(readingState.getPageCount(), readingState.getLocation(), page);
    }

    @Override
    public Boolean toNextPage() {
        // Asks for the page index one past the current one; the result says whether flip bitmaps
        // existed for it.
        return turnPage(readingState.getPageIndex() + 1, true);
    }

    @Override
    public Boolean toPrevPage() {
        // Mirror of toNextPage, one page index back.
        return turnPage(readingState.getPageIndex() - 1, false);
    }

    @Override
    public Boolean updatePage() {
        // Without a manager or scrubber, the view gets three empty slots instead of page bitmaps;
        // the method returns true in both cases.
        if (bitmapsManager != null && scrubber != null) {
            pageFlipView.setPageBitmaps(bitmapsManager.getAdjacentBitmaps(
                    readingState.getPageIndex(), readingState.getChapter(), volume));
        } else {
            pageFlipView.setPageBitmaps(new Bitmap[3]);
        }
        return true;
    }

    @Override
    public void firstRenderingFinished() {
    }

    @Override
    public void setPageInfo(final int page, final String chapterId, final int totalPages) {
        try {
            // Created lazily on the first page report. release sets it back to null, which is why
            // the posted runnable checks it again.
            if (bitmapsManager == null) {
                bitmapsManager = new PageFlipBitmapsManager(page, totalPages,
                        bottomLayout.getWidth(), bottomLayout.getHeight());
            }

            viewer.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A pending intent takes priority: the bookmark is saved and the highlight
                        // result applied once, then the intent is cleared so later calls reach the
                        // capture branches.
                        if (viewer.pendingIntent != null) {
                            viewer.saveBookmark(page, chapterId, totalPages);
                            viewer.applyHighlightResult(viewer.pendingIntent);
                            viewer.pendingIntent = null;
                        } else if (bitmapsManager != null
                                && bitmapsManager.hasPendingPages()
                                && readingState.isNavigable()) {
                            // While pages are pending, the current page is refreshed and captured
                            // only when the manager needs a load. Then the page-ready script for
                            // the next pending page is loaded into the web view.
                            if (bitmapsManager.needsLoad(totalPages)) {
                                viewer.refreshPage(readingState.getChapter(), totalPages, page);
                                // A failed capture has already turned page flip off, so the rest
                                // of this step is skipped.
                                if (!takeScreenshot(page, chapterId, totalPages)) {
                                    return;
                                }
                            }

                            int nextPage = bitmapsManager.nextPendingPage();

                            viewer.updateProgressLabels(readingState.getChapter(), nextPage,
                                    page);
                            if (viewer.webView != null) {
                                viewer.webView.loadUrl(viewer.buildPageReadyJs(nextPage, chapterId));
                            }
                        } else if (bitmapsManager != null) {
                            // Runs once no pages are pending. It captures the page, saves the
                            // bookmark, prepares the scrubber, shows flip content with bitmaps
                            // around totalPages, unlocks controls and clears the flipping flag.
                            viewer.refreshPage(readingState.getChapter(), totalPages, page);
                            if (!takeScreenshot(page, chapterId, totalPages)) {
                                return;
                            }

                            viewer.saveBookmark(page, chapterId, totalPages);
                            scrubber.prepareScrub(readingState, inputListener);
                            pageFlipView.setPageContentVisible(true);
                            viewer.restoreAnnotations();
                            pageFlipView.setPageBitmaps(bitmapsManager.getAdjacentBitmaps(
                                    totalPages, readingState.getChapter(), volume));
                            viewer.unlockControls();
                            flipping = false;
                            viewer.tassel.hide();
                            // After 500 ms the content frame is hidden; the inner runOnUiThread
                            // keeps that view change on the UI thread whatever looper the handler
                            // uses.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewer.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            viewer.contentFrame.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }, 500);
                        }
                    } catch (Exception e) {
                        // Errors thrown inside the posted runnable never reach the outer catch, so
                        // each level reports to showError itself.
                        viewer.showError(e);
                    }
                }
            });
        } catch (Exception e) {
            viewer.showError(e);
        }
    }

    @Override
    public void release() {
        // release drops the manager so setPageInfo builds a new one, while reset only recycles
        // bitmaps and keeps it.
        if (bitmapsManager != null) {
            bitmapsManager.recycleAll();
            bitmapsManager = null;
        }
        if (pageFlipView != null) {
            pageFlipView.setPageContentVisible(false);
        }
    }

    @Override
    public void reset() {
        if (bitmapsManager != null) {
            bitmapsManager.recycleAll();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        applyFlipState(enabled, readingState.getPageCount(), readingState.getLocation(),
                readingState.getPageIndex());
    }

    @Override
    public void animationEnded() {
    }

    @Override
    public void animationStarted() {
    }

    @Override
    public void hideFlipUi() {
        // Same stacking as the parent, plus an invalidate so the bottom layout redraws after
        // moving above the flip view.
        rootLayout.bringChildToFront(bottomLayout);
        rootLayout.bringChildToFront(topLayout);
        bottomLayout.invalidate();
    }

    @Override
    public void setFlipping(boolean state) {
        // Does nothing without a manager or while the reading state is not navigable. Both
        // branches recycle all bitmaps and reset the current page first.
        if (bitmapsManager != null && readingState.isNavigable()) {
            flipping = true;

            bitmapsManager.recycleAll();
            bitmapsManager.setCurrentPage(readingState.getPageIndex());

            // If we are setting page flip
            if (state) {
                bottomLayout.invalidate();

                // On a successful capture, the flip view gets the current page's bitmaps, and
                // after 200 ms it is raised and the page reported ready. On failure,
                // takeScreenshot has already switched flip off.
                if (captureForPage(readingState.getPageIndex())) {
                    bitmapsManager.applyPageBitmaps(readingState.getPageIndex(), pageFlipView,
                            readingState.getChapter(), volume);

                    pageFlipView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bringFlipToFront();
                            viewer.readingCallbacks.pageReady(readingState.getPageCount(),
                                    readingState.getLocation(),
                                    readingState.getPageIndex());
                        }
                    }, 200);
                }
            } else {
                viewer.readingCallbacks.pageReady(readingState.getPageCount(),
                        readingState.getLocation(), readingState.getPageIndex());
            }
        }
    }

    @Override
    public void setBlocked(boolean dontAllow) {
        // The stored page flip setting takes the value of dontAllow. True re-adds and raises the
        // flip view, and false raises the plain page; the chapter reload request follows in both
        // cases.
        SettingsImpl.getInstance().setPageFlip(dontAllow);
        if (dontAllow) {
            onAttached();
            bringFlipToFront();
        } else {
            hideFlipUi();
        }

        viewer.reloadChapterIfUnlocked();
    }

    @Override
    public boolean isFlipping() {
        return flipping;
    }

    @Override
    public void onAttached() {
        // Re-add the page flip view to its container
        containerLayout.removeAllViews();
        // Removing first avoids adding a view that still has a parent, which Android rejects with
        // an exception, and leaves the flip view as the container's only child.
        containerLayout.addView(pageFlipView);
    }

    // Show the page flip view, keeping the top layout above it
    public void bringFlipToFront() {
        // The last child brought forward draws on top, so the top layout stays above the flip
        // view.
        rootLayout.bringChildToFront(containerLayout);
        rootLayout.bringChildToFront(topLayout);
    }

    @Override
    public void setTurning(boolean forward) {
        pageFlipView.doPageTurnAnimation(forward ? PTERenderer.PageTurnDirection.FORWARD
                : PTERenderer.PageTurnDirection.BACKWARD);
    }

    @Override
    public void onFlipComplete() {
        // When canFlip returns true, it has already posted setFlipping(false), which reports
        // readiness. So the page is reported ready here only when flipping is unavailable.
        if (!canFlip()) {
            viewer.readingCallbacks.pageReady(readingState.getPageCount(),
                    readingState.getLocation(), readingState.getPageIndex());
        }
    }

    @Override
    public boolean canFlip() {
        // Flip page only if page flip is enabled in settings and by readingState
        if (readingState.isDirty()
                || !SettingsImpl.getInstance().getReadingSettings().isPageFlip()
                || !readingState.isNavigable()) {
            return false;
        }
        // Side effect: a true result also posts setFlipping(false) to the UI thread, which
        // recycles bitmaps and reports the page ready.
        viewer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PageFlipSamsungDelegate.this.setFlipping(false);
            }
        });
        return true;
    }
}
