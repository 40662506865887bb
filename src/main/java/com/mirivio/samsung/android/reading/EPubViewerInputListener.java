/*
 * Turns touches, gestures, keys and seek bar drags on the reading screen into page turns, chapter
 * loads and scrubber toggles on the viewer. onTouch passes events to a GestureDetector built on
 * this object, which calls back onFling, onLongPress and onSingleTapUp. Keys arrive through onKey,
 * and scrubber drags through the three SeekBar callbacks. Every handler shares the inputLocked
 * flag and the ReadingState: showOverlay locks input while the overlay fades in, the decorator's
 * onDisappear unlocks it, and while the reading state is interrupted most handlers only show the
 * overlay. The position that hideOverlay(true) saves is the one handleTap later returns to.
 */
package com.mirivio.samsung.android.reading;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.SeekBar;

import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.ui.FadingViewDecorator;
import com.mirivio.samsung.android.ui.UIHelper;

public class EPubViewerInputListener implements GestureDetector.OnGestureListener, View.OnClickListener,
        View.OnKeyListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{

    private static final String TAG = EPubViewerInputListener.class.getSimpleName();

    /**
     * Built with this object as its listener, so the gesture callbacks below run from inside
     * onTouch's call to onTouchEvent.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    protected EPubViewerBase viewer;
    protected Rect pageBounds;
    protected EPubScrubber scrubber;
    protected ReadingState readingState;

    /**
     * While true, onTouch swallows every event and the key, tap and seek bar handlers skip most of
     * their work. It is written only through setInputLocked, which keeps the scrubber's
     * focusability in step.
     */
    private boolean inputLocked;
    protected int pendingPage;

    private View overlay;

    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;
    protected VolumeInfo volumeInfo;
    protected DisplayMetrics displayMetrics;

    public EPubViewerInputListener(EPubViewerBase ePubViewer, EPubScrubber scrubber,
                                   View overlay, DisplayMetrics metrics, Tassel tassel,
                                   VolumeInfo volumeInfo, ReadingState readingState)
    {
        this.scrubber = scrubber;
        this.readingState = readingState;
        this.overlay = overlay;
        // One decorator serves both fades. Its onDisappear override clears the input lock that
        // showOverlay sets, and then lets the default handling run.
        FadingViewDecorator listener = new FadingViewDecorator(overlay)
        {
            @Override
            public void onDisappear(boolean immediate)
            {
                setInputLocked(false);
                super.onDisappear(immediate);
            }
        };
        fadeIn = UIHelper.INSTANCE.createFadeAnimation(listener, false);
        fadeOut = UIHelper.INSTANCE.createFadeAnimation(listener, true);
        viewer = ePubViewer;
        this.volumeInfo = volumeInfo;
        this.displayMetrics = metrics;

        // The middle third of the screen at full height, in screen pixels. A width of 1080 gives
        // left 360 and right 720. Taps and long presses test raw screen coordinates against it.
        pageBounds = new Rect(metrics.widthPixels / 3, 0, metrics.widthPixels - metrics.widthPixels / 3, metrics.heightPixels);
    }

    /**
     * Returns to the position saved when the scrubber appeared, but only if the reader has moved
     * since and input is unlocked. The scrubber first gets a placeholder and a disabled thumb. In
     * the same chapter the state is restored and the viewer scrolls; otherwise the saved chapter
     * is reloaded at its saved progress and location.
     */
    private void handleTap()
    {
        if (readingState.hasPositionChanged() && !isInputLocked())
        {
            scrubber.requestPlaceholder();
            scrubber.setThumbEnabled(false);

            if (readingState.getSavedChapter() == readingState.getChapter())
            {
                readingState.restorePosition();
                scrubber.refreshState(readingState);
                viewer.scrollToPage(readingState.getSavedChapter(), readingState.getSavedPage(), readingState.getPageCount());
            }
            else
            {
                viewer.loadChapter(readingState.getSavedChapter(), readingState.getSavedProgress(), readingState.getSavedLocation(), false);
            }
        }
    }

    public Rect getPageBounds()
    {
        return pageBounds;
    }

    public void setReadingState(ReadingState state)
    {
        this.readingState = state;
    }

    /**
     * Also makes the scrubber focusable only while input is unlocked, so the two states never
     * disagree.
     */
    public void setInputLocked(boolean isInputLocked)
    {
        this.inputLocked = isInputLocked;
        this.scrubber.applyFocusable(!isInputLocked);
    }

    public boolean shouldHandle(MotionEvent event)
    {
        return true;
    }

    /**
     * Logs each reference and returns true when either event, the scrubber or the viewer is null,
     * or when the viewer has no resources or no configuration. onFling then consumes the fling
     * without acting on it.
     */
    protected boolean isFlingInvalid(MotionEvent e1, MotionEvent e2)
    {
        if (e1 == null || e2 == null || scrubber == null || viewer == null)
        {
            Log.d(TAG + "onFling(...)", "MotionEvent e1: " + e1 );
            Log.d(TAG + "onFling(...)", "MotionEvent e2: " + e2 );
            Log.d(TAG + "onFling(...)", "scrubber: " + scrubber );
            Log.d(TAG + "onFling(...)","ePubViewer: " + viewer );
            
            return true;
        }
        
        Resources resources = viewer.getResources();
        if (resources == null)
        {
            Log.d(TAG + "onFling(...)", "resources: " + resources );
            return true;
        }
        
        Configuration configuration = resources.getConfiguration();
        if (configuration == null)
        {
            Log.d(TAG + "onFling(...)", "configuration: " + configuration );
            return true;
        }
        
        
        return false;
    }

    /**
     * Fades the overlay out and the scrubber in. With clearThumb true the current position is
     * saved first, which gives handleTap the spot to return to.
     */
    protected void hideOverlay(boolean clearThumb)
    {
        if (overlay != null)
        {
            overlay.startAnimation(fadeOut);
        }

        if (clearThumb)
        {
            readingState.savePosition();
        }

        scrubber.fadeInScrubber(readingState);
    }

    public boolean isInputLocked()
    {
        return inputLocked;
    }

    /**
     * Input is locked and the overlay faded in only when an overlay view exists. The scrubber is
     * faded out and the bookmark refreshed either way.
     */
    protected void showOverlay()
    {
        if (overlay != null)
        {
            setInputLocked(true);
            overlay.startAnimation(fadeIn);
        }

        scrubber.fadeOutScrubber(readingState);

        viewer.updateBookmark();
    }

    /**
     * The viewer receives the index minus one unchanged, so on page index 0 it gets -1.
     */
    public void goToPreviousPage()
    {
        int previousPage = readingState.getPageIndex() - 1;
        viewer.goToPreviousPage(previousPage);
    }

    public void goToNextPage()
    {
        int nextPage = readingState.getPageIndex() + 1;
        viewer.goToPage(nextPage);
    }

    // OnClickListener
    @Override
    public void onClick(View v)
    {
        handleTap();
    }

    // OnGestureListener
    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning true marks the down event as handled. onTouch then returns true and the view
        // keeps receiving the move and up events that fling and tap detection need.
        return true;
    }

    /**
     * Always returns true. While interrupted, any fling only shows the overlay. Otherwise a fling
     * that FlingResult accepts either starts the page-flip animation (setTurning gets true for
     * right-to-left) or moves one page directly.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        if (isFlingInvalid(e1, e2))
        {
            // Ignore gracefully
            return true;
        }

        if (readingState.isInterrupted())
        {
            showOverlay();
        }
        else
        {
            FlingResult result = FlingResult.detect(displayMetrics, e1, e2, velocityX);
            if (result != FlingResult.notValid)
            {
                if (SettingsImpl.getInstance().isPageFlipEnabled())
                {
                    viewer.pageFlipDelegate.setTurning(result == FlingResult.rightToLeft);
                }
                else
                {
                    if (result == FlingResult.leftToRight)
                    {
                        goToPreviousPage();
                    }
                    else if (result == FlingResult.rightToLeft)
                    {
                        goToNextPage();
                    }
                }
            }
        }
        return true;
    }

    // OnKeyListener

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // The key code parameter is replaced by the event's own code before any test. Navigation
        // keys return false so the system handles them. Back and volume keys have their own
        // branches, and every other key reaches the general block at the end, which always
        // consumes it.
        keyCode = event.getKeyCode();
        boolean handled = false;
        
        // pass through to system...

        if (DeviceInfo.instance.isNavigationKey(keyCode))
        {
            return handled;
        }

        // some particular keys

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Only the down event acts. Up events and repeats are consumed, so the system never
            // sees them as a second back press.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
            {
                // ignore the rest
                return true;
            }

            if (readingState.isInterrupted())
            {
                showOverlay();

                return true;
            }

            // With no note menu open, back marks the state dirty and returns false so the system
            // handles it. The exceptions are a finishing viewer, where the key is consumed, and
            // allowed annotations, where input is locked and the tassel hidden instead.
            if (!viewer.noteMenu.isShown())
            {
                readingState.markDirty();

                if (viewer.isFinishing())
                {
                    return true;
                }

                if (viewer.isAnnotationsAllowed())
                {
                    setInputLocked(true);
                    viewer.setTassellVisible(false);
                    handled = true;
                }
                return handled;
            }

            // An open note menu is closed by back. The general block below then consumes the key,
            // and since back is not a D-pad key it turns no page.
            viewer.noteMenu.hide();
            // fall through to the general handling below
        }
        else if (!readingState.isInterrupted() && !isInputLocked()
                && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
        {
            // With the setting off, the key returns unhandled so the system changes the volume.
            // With it on, the down event turns the page (volume up goes back, volume down goes
            // forward) and other actions are consumed. While interrupted or locked, these keys
            // skip this branch and are consumed by the general block.
            if (SettingsImpl.getInstance().isTurnPagesByVolumeButtons())
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    {
                        goToPreviousPage();
                    }
                    else
                    {
                        goToNextPage();
                    }
                    return true;
                }
                else
                {
                    handled = true;
                }
            }
            return handled;
        }

        // from here on down, all input is being handled but perhaps nothing is actually done

        if (!isInputLocked())
        {
            // While interrupted, any key here only closes the scrubber by showing the overlay.
            // Otherwise only D-pad left and right turn pages, and only on their down event.
            if (readingState.isInterrupted())
            {
                showOverlay();
            }
            else if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        goToPreviousPage();
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        goToNextPage();
                        break;
                }
            }
        }

        return true;
    }

    /**
     * While interrupted, a long press only shows the overlay. In page-flip mode, a press outside
     * the central band has the web view's on-screen offset subtracted from its view coordinates
     * before findContextMenuItems runs. Inside the band, or without page flip, the event's own
     * coordinates are used.
     */
    @Override
    public void onLongPress(MotionEvent event)
    {
        if (readingState.isInterrupted())
        {
            showOverlay();
        }
        else
        {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (SettingsImpl.getInstance().getReadingSettings().isPageFlip()
                    && !pageBounds.contains((int) event.getRawX(), (int) event.getRawY()))
            {
                // convert to coordinates relative to the web view
                int[] xy = new int[2];
                viewer.webView.getLocationOnScreen(xy);
                x -= xy[0];
                y -= xy[1];
            }
            viewer.findContextMenuItems(x, y);
        }
    }

    // OnSeekBarChangeListener

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Acts only on user drags while the reading state is interrupted and input is unlocked.
        // The progress maps to a span index. A non-chapter span moves the state and scrolls the
        // loaded page. A chapter span resets to the first page, shows a percent hint and loads
        // that chapter by index.
        if (!isInputLocked() && readingState.isInterrupted())
        {
            if (fromUser)
            {
                int newIndex = readingState.findSpanIndex(progress);
                if (!readingState.isChapterSpan(newIndex))
                {
                    readingState.goToSpan(newIndex);
                    readingState.setChapter(readingState.getSpanChapter(newIndex), false);
                    scrubber.refreshState(readingState);
                    viewer.scrollToPage(readingState.getChapter(), readingState.getPageIndex(), readingState.getPageCount());
                }
                else
                {
                    readingState.goToFirstPage();
                    readingState.setChapter(readingState.getSpanChapter(newIndex), false);
                    scrubber.showPercentHint(readingState);
                    viewer.loadChapterByIndex(readingState.getSpanChapter(newIndex));
                }
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        // don't allow taps while we're still loading things up
        if (viewer.isLoadingChapter() || isInputLocked())
        {
            return true;
        }

        // While interrupted, taps in the band that runs up from the screen bottom by the
        // scrubber's measured height go unconsumed. With a height of 1920 and a 200 px scrubber,
        // any rawY above 1720 returns false.
        if (readingState.isInterrupted())
        {
            // make sure the tap is not on the scrubber
            if (event.getRawY() > (pageBounds.bottom - scrubber.getMeasuredHeight()))
            {
                // ignore anything on the scrubber or below
                return false;
            }

            // else any tap closes the scrubber
            showOverlay();
        }
        else
        {
            // Both band tests are strict. A tap exactly on left or right therefore counts as an
            // edge tap but matches neither edge test: without page flip nothing happens, and with
            // page flip setTurning receives false.
            if (event.getRawX() > pageBounds.left && event.getRawX() < pageBounds.right)
            {
                // center of the page - toggles scrubber
                if(scrubber.getVisibility() == View.VISIBLE)
                {
                    // A visible scrubber is faded out here. The else branch fades it back in and
                    // saves the position for handleTap.
                    showOverlay();
                }
                else
                {
                    hideOverlay(true);
                }
            }
            else
            {
                // Edges of the page - turn page
                if (SettingsImpl.getInstance().isPageFlipEnabled())
                {
                    // Animate like page curl
                    viewer.pageFlipDelegate.setTurning(event.getRawX() > pageBounds.right);
                }
                else
                {
                    // Go to the next/previous page
                    if(event.getRawX() < pageBounds.left)
                    {
                        goToPreviousPage();
                    }
                    else if (event.getRawX() > pageBounds.right)
                    {
                        goToNextPage();
                    }
                }
            }
        }

        return true;
    }

    /**
     * The scrubber gets focus only for the length of a drag. onStopTrackingTouch turns focus off
     * again under the same condition.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        if (!isInputLocked() && readingState.isInterrupted())
        {
            scrubber.setFocusEnabled(true);
        }
    }

    /**
     * On release, if the final progress falls in a chapter span, that chapter is loaded with
     * progress -1.0 and an empty location. onProgressChanged may already have loaded the same span
     * during the drag.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (!isInputLocked() && readingState.isInterrupted())
        {
            scrubber.setFocusEnabled(false);
            int progress = seekBar.getProgress();
            int newIndex = readingState.findSpanIndex(progress);

            if (readingState.isChapterSpan(newIndex))
            {
                // the released position lies in another chapter, so load it
                viewer.loadChapter(readingState.getSpanChapter(newIndex), -1.0, "", false);
            }
        }
    }

    // OnTouchListener

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // While locked, every touch is consumed and never reaches the gesture detector, so no
        // fling, tap or long press fires until the lock clears.
        if (isInputLocked())
        {
            return true;
        }

        return gestureDetector.onTouchEvent(event);
    }

}
