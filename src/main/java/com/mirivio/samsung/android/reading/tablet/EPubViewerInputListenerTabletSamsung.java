/*
 * Tablet gesture handling for the EPUB viewer that turns flings and taps at a chapter edge into
 * purchase or download prompts. While the reading state is not interrupted, a fling toward a
 * neighbouring chapter that is not unlocked, or a tap beside the page on that side, calls
 * showPurchasePrompt with that chapter's index. When the state is interrupted, flings and taps go
 * to the base listener, and scrolls are consumed. The overlay is neither shown nor hidden while
 * the page-flip delegate reports flipping.
 */
package com.mirivio.samsung.android.reading.tablet;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.mirivio.samsung.android.model.AccessState;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.EPubScrubber;
import com.mirivio.samsung.android.reading.EPubViewerBase;
import com.mirivio.samsung.android.reading.EPubViewerInputListener;
import com.mirivio.samsung.android.reading.FlingResult;
import com.mirivio.samsung.android.reading.ReadingState;
import com.mirivio.samsung.android.reading.Tassel;
import com.mirivio.samsung.android.ui.UIHelper;

public class EPubViewerInputListenerTabletSamsung extends EPubViewerInputListener {

    public EPubViewerInputListenerTabletSamsung(final EPubViewerBase viewer, final EPubScrubber scrubber,
            final View gestureListeningView, final DisplayMetrics displayMetrics,
            final Tassel tassel, final VolumeInfo volume, final ReadingState readingState) {
        super(viewer, scrubber, gestureListeningView, displayMetrics, tassel, volume, readingState);
    }

    /**
     * Cancels any scrubber hint first. It then shows dialog 1 when the chapter needs purchase, or
     * dialog 2 when it is free but still needs a download. Any other access state shows nothing.
     */
    private void showPurchasePrompt(final int chapterIndex) {
        if (scrubber != null) {
            scrubber.cancelHint();
        }
        final AccessState accessState = volumeInfo.getAvailability(chapterIndex);
        if (accessState == AccessState.needsPurhcase) {
            UIHelper.INSTANCE.showDialogById(viewer, 1);
        } else if (accessState == AccessState.freeButNeedsDownload) {
            UIHelper.INSTANCE.showDialogById(viewer, 2);
        }
    }
    
    @Override
    protected void hideOverlay(final boolean cancelHintPrompt) {
        // While flipping, the scrubber is not restored and the overlay stays as it is.
        if (!viewer.pageFlipDelegate.isFlipping()) {
            viewer.restoreScrubber();
            super.hideOverlay(cancelHintPrompt);
        }
    }

    @Override
    protected void showOverlay() {
        if (!viewer.pageFlipDelegate.isFlipping()) {
            super.showOverlay();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The down event is always reported as not consumed.
        return false;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        boolean handled = true;
        // The order of the checks matters: an invalid fling is consumed even when there is no
        // scrubber.
        if (isFlingInvalid(e1, e2)) {
            // the fling is consumed without further action
        } else if (scrubber == null) {
            // without a scrubber the fling is not handled
            handled = false;
        } else if (!readingState.isInterrupted()) {
            FlingResult flingResult = FlingResult.detect(displayMetrics, e1, e2, velocityX);
            // Example: on the last page of chapter 4, with chapter 5 not unlocked, a right-to-left
            // fling prompts for chapter 5.
            if (readingState.isLastPage() &&
                            volumeInfo.getAvailability(readingState.getChapter() + 1) != AccessState.unlocked &&
                            flingResult == FlingResult.rightToLeft) {
                showPurchasePrompt(readingState.getChapter() + 1);
            } else if (readingState.isFirstPage() &&
                            volumeInfo.getAvailability(readingState.getChapter() - 1) != AccessState.unlocked &&
                            flingResult == FlingResult.leftToRight){
                showPurchasePrompt(readingState.getChapter() - 1);
            } else {
                // A fling that does not cross into a chapter that is not unlocked is reported as
                // unhandled.
                handled = false;
            }
        } else {
            handled = super.onFling(e1, e2, velocityX, velocityY);
        }
        return handled;
    }

    @Override
    public boolean onScroll(MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Scrolls are consumed only while a scrubber exists and reading is interrupted.
        return scrubber != null && readingState.isInterrupted();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // on a single tap, check whether the view is painted in a state that requires a purchase and if so, prompt for purchase.
        boolean handled = false;
        if (scrubber != null) {
            // While not interrupted, only taps outside pageBounds, in raw screen coordinates, can
            // prompt; a tap inside the page returns false.
            if (!readingState.isInterrupted() &&
                            !pageBounds.contains((int) e.getRawX(), (int) e.getRawY())) {
                // A tap right of the page on the last page targets the next chapter. A tap left of
                // it on the first page targets the previous chapter.
                if (readingState.isLastPage() &&
                                volumeInfo.getAvailability(readingState.getChapter() + 1) != AccessState.unlocked &&
                                e.getRawX() > pageBounds.right) {
                    showPurchasePrompt(readingState.getChapter() + 1);
                    handled = true;
                } else if (readingState.isFirstPage() &&
                                volumeInfo.getAvailability(readingState.getChapter() - 1) != AccessState.unlocked &&
                                e.getRawX() < pageBounds.left){
                    showPurchasePrompt(readingState.getChapter() - 1);
                    handled = true;
                }
            } else {
                // When reading is interrupted, the base class handles the tap. With no scrubber,
                // every tap is unhandled.
                handled = super.onSingleTapUp(e);
            }
        }
        return handled;
    }
    
    
}
