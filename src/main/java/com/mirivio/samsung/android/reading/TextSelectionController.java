/*
 * Turns touch events on the selection web view into a range of span indexes. A down touch
 * hit-tests handles built from the first and last spans' rects. Each later move finds the word or
 * punctuation span nearest the offset touch point and moves the grabbed end, swapping the ends
 * when they cross; any other action ends the drag. Spans and indexes come in through setSpans and
 * setSelection, and the span-finding methods throw until spans is set, which handleTouch and
 * scrollToSelection catch and log. Every event also reaches a GestureDetector, which scrolls or
 * flings the view vertically only while no handle is being dragged.
 */
package com.mirivio.samsung.android.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mirivio.samsung.android.KoboException;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for handling text selection input.
 */
public class TextSelectionController {
    private static final String TAG = TextSelectionController.class.getSimpleName();

    /**
     * Marks an unset selection end; passed as maxWidth to findNearestSpan, it turns off the width
     * preference. It has the same value, -1, as INVALID_INDEX.
     */
    private static final int UNSET_INDEX = -1;
    public static final int INVALID_INDEX = -1;

    private TextSelectorWebView webView;
    /**
     * findNearestSpan returns a span's getIndex() while other methods use indexes with spans.get,
     * so each span's index must equal its list position.
     */
    private List<Span> spans;
    /**
     * Inclusive selection ends as list positions; extendSelection keeps first at or before last
     * while a drag goes on.
     */
    private int firstSpanIndex = UNSET_INDEX;
    private int lastSpanIndex = UNSET_INDEX;
    /**
     * Last drag target in content coordinates (touch plus scroll plus drag offset), read back
     * through getTouchX and getTouchY.
     */
    private int touchX, touchY;
    /**
     * Offset from the touch to the grabbed handle's anchor, set on a down touch that hits a handle
     * and reset to 0 when the drag ends.
     */
    private int dragOffsetX, dragOffsetY;
    /**
     * True from a down touch that hits a handle until the next action that is neither down nor
     * move; while true, gesture scrolling and flinging are skipped.
     */
    private boolean dragging = false;
    private SelectionMode selectionMode = SelectionMode.None;
    private GestureDetector gestureDetector;

    public TextSelectionController(Context context, TextSelectorWebView webView) {
        gestureDetector = new GestureDetector(context, new GestureHandler());
        this.webView = webView;
    }

    /**
     * Returns the index of the word or punctuation span nearest (x, y) in content coordinates,
     * skipping spans without bounds. If maxWidth is not UNSET_INDEX, the nearest span at least
     * maxWidth wide beats the overall nearest: with maxWidth 40, a 30-wide span at distance 5
     * loses to a 50-wide one at distance 20. Throws if spans is null or no span qualifies.
     */
    private int findNearestSpan(int x, int y, int maxWidth) {
        // Starting at Long.MAX_VALUE lets the first qualifying span win both comparisons.
        long bestDist = Long.MAX_VALUE, nvDist = Long.MAX_VALUE;

        Span nearest = null, bestNarrow = null;
        if(spans == null) {
            throw new KoboException("findSpanForPoint: spans is null, have we been initialized yet?");
        }

        for(Span span: spans) {
            if(span.getBounds() == null || !(span.getType() == Span.SpanType.Word || span.getType() == Span.SpanType.Punctuation)) {
                continue;
            }

            long dist;
            // Outside a single-end drag, plain distance is used; while dragging one end,
            // scaledDistanceTo is used.
            if(selectionMode == SelectionMode.BothWords || selectionMode == SelectionMode.None) {
                dist = span.distanceTo(x, y);
            } else {
                dist = span.scaledDistanceTo(x, y);
            }

            // The strict comparison keeps the earlier span in list order when two spans are the
            // same distance away.
            if(dist < bestDist) {
                // track the nearest span overall
                nearest = span;
                bestDist = dist;
            }

            if(maxWidth != UNSET_INDEX && span.getBounds().width() >= maxWidth && dist < nvDist) {
                // a span at least maxWidth wide is preferred over the overall nearest one
                bestNarrow = span;
                nvDist = dist;
            }
        }

        if(bestNarrow != null) {
            return bestNarrow.getIndex();
        } else if(nearest != null) {
            // we'll ignore the limit otherwise and just pick the nearest
            return nearest.getIndex();
        } else {
            throw new KoboException("findSpanForPoint: spans is empty, have we been initialized yet?");
        }
    }

    /**
     * Widens a rect to be at least square around its center and pads it on all sides by the touch padding.
     * 
     * @return A copy!
     */
    private Rect inflateTouchRect(Rect bounds) {
        Rect sc = new Rect(bounds);

        // A rect narrower than it is tall is widened to its height around the same center: a 10x30
        // rect centered at x=100 becomes left 85, right 115 before padding. Wider rects keep their
        // width.
        if (sc.width() < sc.height()) {
            int ca = sc.height() / 2;
            int centerX = sc.centerX();
            sc.left = centerX - ca;
            sc.right = centerX + ca;
        }
        
        int pad = getTouchPadding();
        sc.left -= pad;
        sc.top -= pad;
        sc.right = sc.right + pad;
        sc.bottom = sc.bottom + pad;

        return sc;
    }

    /**
     * Moves the dragged end to spanIndex. If the last end is dragged before the first, the ends
     * swap and the mode becomes FirstWord, so the same drag goes on as the first end: first=5,
     * last=9, dragged to 3, gives first=3, last=5. BothWords collapses the selection onto one
     * span; None changes nothing.
     */
    private void extendSelection(int spanIndex) {
        switch(selectionMode) {
        case LastWord:
            if(spanIndex < firstSpanIndex) {
                lastSpanIndex = firstSpanIndex;
                firstSpanIndex = spanIndex;
                selectionMode = SelectionMode.FirstWord;
            } else {
                lastSpanIndex = spanIndex;
            }
            break;
        case FirstWord:
            // Mirror of the case above: first=5, last=9, first end dragged to 12, gives first=9,
            // last=12 and mode LastWord.
            if(spanIndex > lastSpanIndex) {
                firstSpanIndex = lastSpanIndex;
                lastSpanIndex = spanIndex;
                selectionMode = SelectionMode.LastWord;
            } else {
                firstSpanIndex = spanIndex;
            }
            break;
        case BothWords:
            lastSpanIndex = spanIndex;
            firstSpanIndex = spanIndex;
            break;
        }
    }

    /**
     * Saves off the offset between a touch and the actual coordinates the user took hold of.  When users are dragging a
     * handle, they expect it to catch up to the moving touch point, but not jump into place... so for most drags, we
     * won't want the exact touch coordinates to be the new handle location.
     * 
     * @param mode - The SelectionMode the user dragged
     * @param x    - The x coordinate of the touch
     * @param y    - The y coordinate of the touch
     */
    private void updateDragOffset(SelectionMode mode, int x, int y) {
        Rect hitBox = null;

        // Anchors are the left edge of the first span's first rect, the right edge of the last
        // span's last rect, or the center of the first span's bounds, each at its vertical center.
        // With anchor (100,200) and touch (110,215) the offset is (-10,-15), so a move at that
        // same touch targets the anchor itself.
        switch(mode) {
        case FirstWord:
            hitBox = spans.get(firstSpanIndex).getFirstRect();
            dragOffsetX = hitBox.left - x;
            dragOffsetY = hitBox.centerY() - y;
            break;
        case LastWord:
            hitBox = spans.get(lastSpanIndex).getLastRect();
            dragOffsetX = hitBox.right - x;
            dragOffsetY = hitBox.centerY() - y;
            break;
        case BothWords:
            hitBox = spans.get(firstSpanIndex).getBounds();
            dragOffsetX = hitBox.centerX() - x;
            dragOffsetY = hitBox.centerY() - y;
            break;
        }
    }

    /**
     * Among the handles that contain the touch, returns the mode of the one with the smallest
     * distanceTo. The strict comparison keeps the earlier handle on a tie, so rect handles, added
     * first, win ties over point handles. Returns None if no handle contains the point.
     */
    private SelectionMode hitTestHandle(int touchX, int touchY) {
        SelectionMode selected = SelectionMode.None;

        List<SelectionHandle> handles = buildHandles();
        int dist = Integer.MAX_VALUE, nextDist;
        for (SelectionHandle handle: handles) {
            if (handle.contains(touchX, touchY)) {
                nextDist = handle.distanceTo(touchX, touchY);
                if (nextDist < dist) {
                    selected = handle.getMode();
                    dist = nextDist;
                }
            }
        }

        return selected;
    }

    /**
     * Targets the viewport center in content coordinates, preferring spans at least R.dimen.ci
     * wide.
     */
    private int findCenterSpan() {
        int centerX = webView.getScrollX() + webView.getWidth() / 2;
        int centerY = webView.getScrollY() + webView.getHeight() / 2;

        int maxWidth = DeviceUiConfig.instance.getDimensionSize(R.dimen.ci);
        return findNearestSpan(centerX, centerY, maxWidth);
    }

    /**
     * @return The handles we'll try to render - both words, first word, last word, etc.
     */
    private List<SelectionHandle> buildHandles() {

        // An unset end or an index at or past the list size yields no handles, so hitTestHandle
        // then returns None.
        List<SelectionHandle> handles = new ArrayList<SelectionHandle>();
        
        // Do all indexes/spans exist yet?
        if(firstSpanIndex == UNSET_INDEX || firstSpanIndex >= spans.size() ||
                lastSpanIndex == UNSET_INDEX || lastSpanIndex >= spans.size()) {
            return handles;
        }
        
        Span firstSpan = spans.get(firstSpanIndex);
        Span lastSpan = spans.get(lastSpanIndex);
       
        // Do we have one span or many?
        if(firstSpanIndex == lastSpanIndex) {
            // A single-span selection makes every one of its rects a BothWords handle and adds a
            // handle-sized square centered under its bounds.
            for(Rect rect: firstSpan.getRects()) {
                handles.add(new RectHandle(rect, SelectionMode.BothWords));
            }
            
            Rect sb = firstSpan.getBounds();
            Rect pointHandle = new Rect();
            int boxSize = getHandleSize();
            pointHandle.top = sb.bottom + getHandleGap();
            // With bounds centerX 200 and bottom 300, size 40 and gap 10, the square is left 180,
            // top 310, right 220, bottom 350.
            pointHandle.left = sb.centerX() - (boxSize / 2);
            pointHandle.right = pointHandle.left + boxSize;
            pointHandle.bottom = pointHandle.top + boxSize;
            handles.add(new RectHandle(pointHandle, SelectionMode.BothWords));
        } else {
            // With two or more spans, the first span's rects grab the first end and the last
            // span's rects grab the last end.
            for(Rect rect: firstSpan.getRects()) {
                handles.add(new RectHandle(rect, SelectionMode.FirstWord));
            }
            
            for(Rect rect: lastSpan.getRects()) {
                handles.add(new RectHandle(rect, SelectionMode.LastWord));
            }
        }

        // Add a circle for facilitating grabbing side-by-side
        Rect fr = firstSpan.getFirstRect();
        // The point handles below are added for single-span selections too, so the first or last
        // end can be grabbed separately even when both ends are on one span.
        Rect lr = firstSpan.getLastRect();
        Rect nfr = lastSpan.getFirstRect();
        Rect nlr = lastSpan.getLastRect();
        
        handles.add(new PointHandle(fr.left, fr.centerY(), getSideHandleRadius(), SelectionMode.FirstWord));
        handles.add(new PointHandle(nlr.right, nlr.centerY(), getSideHandleRadius(), SelectionMode.LastWord));

        // Add corners
        handles.add(new PointHandle(fr.left, fr.top, getCornerHandleRadius(), SelectionMode.FirstWord));
        handles.add(new PointHandle(nlr.right, nlr.bottom, getCornerHandleRadius(), SelectionMode.LastWord));

        // Add crossing points
        handles.add(new PointHandle(lr.left, lr.bottom, getCornerHandleRadius(), SelectionMode.FirstWord));
        handles.add(new PointHandle(nfr.right, nfr.top, getCornerHandleRadius(), SelectionMode.LastWord));

        return handles;
    }

    
    /**
     * Handle sizes are read from device dimension resources on each call, so every buildHandles
     * call uses the current values.
     */
    private int getTouchPadding() {
        return DeviceUiConfig.instance.getDimensionSize(R.dimen.cg);
    }

    private int getSideHandleRadius() {
        return DeviceUiConfig.instance.getDimensionSize(R.dimen.ce);
    }

    private int getCornerHandleRadius() {
        return DeviceUiConfig.instance.getDimensionSize(R.dimen.cf);
    }

    private int getHandleSize() {
        return DeviceUiConfig.instance.getDimensionSize(R.dimen.cd);
    }

    private int getHandleGap() {
        return DeviceUiConfig.instance.getDimensionSize(R.dimen.cc);
    }


    /**
     * Tracks whether the user is merely selecting the first or last word, or both at the same time.
     */
    private static enum SelectionMode {
        FirstWord, LastWord, BothWords, None
    }

    /* Touch handles are the collision areas where the user can catch the selection.  Start, end or both.
     * They can have different shapes; the implementations (PointHandle, RectHandle) will draw the forms.
     * The SelectionMode is used for determining which handle gets grabbed if there are overlapping.
     */
    private static interface SelectionHandle {
        SelectionMode getMode();

        void draw(Canvas canvas, Paint activePaint);

        boolean contains(int x, int y);

        /**
         * Used only to choose among handles that already contain the touch point.
         */
        int distanceTo(int x, int y);
    }

    /**
     * Rectangular handle; its bounds are inflated by inflateTouchRect.
     */
    private class RectHandle implements SelectionHandle {
        /**
         * Holds the padded, at-least-square copy from inflateTouchRect, so the touch area is
         * larger than the span's own rect.
         */
        private Rect bounds;
        private SelectionMode mode;

        public RectHandle(Rect bounds, SelectionMode mode) {
            this.bounds = inflateTouchRect(bounds);
            this.mode = mode;
        }

        @Override
        public SelectionMode getMode() {
            return mode;
        }

        @Override
        public void draw(Canvas canvas, Paint activePaint) {
            canvas.drawRect(bounds, activePaint);
        }

        @Override
        public boolean contains(int x, int y) {
            return bounds.contains(x, y);
        }

        @Override
        public int distanceTo(int x, int y) {
            // distance to the center of the rect
            int cx = bounds.centerX(), cy = bounds.centerY();
            // Euclidean distance truncated to int: offsets of 3 and 4 give 5.
            return (int) Math.sqrt((cx - x) * (cx - x) + (cy - y) * (cy - y));
        }
    }

    private class PointHandle implements SelectionHandle {
        private int radius;
        private int centerX, centerY;
        private SelectionMode mode;

        public PointHandle(int x, int y, int radius, SelectionMode mode) {
            this.centerX = x;
            this.centerY = y;
            this.radius = radius;
            this.mode = mode;
        }

        @Override
        public SelectionMode getMode() {
            return mode;
        }

        @Override
        public void draw(Canvas canvas, Paint activePaint) {
            canvas.drawCircle(centerX, centerY, radius, activePaint);
        }

        @Override
        public boolean contains(int x, int y) {
            // Inclusive of the radius after truncation, so a point 10.9 away counts as inside a
            // radius of 10.
            return distanceTo(x,y) <= radius;
        }

        @Override
        public int distanceTo(int x, int y) {
            return (int) Math.sqrt((centerX - x) * (centerX - x) + (centerY - y) * (centerY - y));
        }
    }

    /**
     * Moves the view only vertically, whatever the horizontal motion; returning true consumes each
     * gesture.
     */
    private class GestureHandler implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            webView.flingScroll(0,0);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // no op
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!dragging) {
                // distanceY is positive when the finger moves up, so adding it scrolls the content
                // along with the finger.
                webView.scrollToClamped(0, webView.getScrollY() + (int) distanceY);
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // no op
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!dragging) {
                // Fling velocity is positive for a downward finger motion while scroll position
                // grows downward, hence the negation.
                webView.flingScroll(0, -(int) velocityY);
            }

            return true;
        }
    }

    public int getFirstSpanIndex() {
        return firstSpanIndex;
    }

    /**
     * Sets both ends without checks; buildHandles treats out-of-range values as no selection, and
     * scrollToSelection replaces them with the center span.
     */
    public void setSelection(int start, int last) {
        this.firstSpanIndex = start;
        this.lastSpanIndex = last;
    }

    public void setSpans(List<Span> spans) {
        this.spans = spans;
    }

    /**
     * Adds the scroll position to the touch so all work is in content coordinates. After the
     * switch, every event goes to the gesture detector; errors are logged and swallowed, and true
     * is always returned so the view keeps receiving the whole touch sequence.
     */
    public boolean handleTouch(MotionEvent e) {
        try {
            int touchX = webView.getScrollX() + (int) e.getX();
            int touchY = webView.getScrollY() + (int) e.getY();

            switch(e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                SelectionMode mode = hitTestHandle(touchX, touchY);
                if(mode != SelectionMode.None) {
                    dragging = true;
                    selectionMode = mode;
                    updateDragOffset(selectionMode, touchX, touchY);

                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(dragging) {
                    webView.autoScrollOnTouch(e);

                    // UNSET_INDEX turns off the width preference, and the drag mode set on the
                    // down touch makes findNearestSpan use scaledDistanceTo.
                    int spanIndex = findNearestSpan(touchX + dragOffsetX, touchY + dragOffsetY, UNSET_INDEX);
                    this.touchX = touchX + dragOffsetX;
                    this.touchY = touchY + dragOffsetY;

                    extendSelection(spanIndex);
                    webView.invalidate();
                }
                break;
            default:
                // Up, cancel and every other action end the drag and redraw without handles being
                // held.
                dragOffsetX = dragOffsetY = 0;
                dragging = false;
                selectionMode = SelectionMode.None;
                webView.invalidate();

                break;
            }
            gestureDetector.onTouchEvent(e);
        } catch(Exception ex) {
            Log.e(TAG, "Text selection error", ex);
        }
        return true;
    }

    public int getLastSpanIndex() {
        return lastSpanIndex;
    }

    public int getTouchX() {
        return touchX;
    }

    public int getTouchY() {
        return touchY;
    }

    /**
     * Returns the end being dragged, or INVALID_INDEX when both ends are on one span or no single
     * end is dragged (BothWords or None).
     */
    public int getSingleSelectedIndex() {
        if(firstSpanIndex == lastSpanIndex) {
            return INVALID_INDEX;
        }

        switch(selectionMode) {
        case FirstWord:
            return firstSpanIndex;
        case LastWord:
            return lastSpanIndex;
        default:
            return INVALID_INDEX;
        }
    }

    public List<Span> getSpans() {
        return spans;
    }

    public void scrollToSelection() {
        try {
            // Negative, reversed or out-of-range indexes fall back to the span nearest the
            // viewport center; a null spans list throws here and is caught below.
            if (firstSpanIndex < 0 || firstSpanIndex > lastSpanIndex || lastSpanIndex >= spans.size()) {
                // if no valid selection exists, just select something near the center
                // to make sure we scroll properly.
                firstSpanIndex = lastSpanIndex = findCenterSpan();
            }

            // union the two rects together and center the viewport there.
            Rect selRect = new Rect(spans.get(firstSpanIndex).getBounds());
            selRect.union(spans.get(lastSpanIndex).getBounds());
            // With a union centerY of 1500 and a view height of 800, scrollY becomes 1100, placing
            // the selection mid-screen; horizontal scroll is reset to 0.
            int newScrollY = selRect.centerY() - (webView.getHeight() / 2);

            webView.scrollToClamped(0, newScrollY);
        } catch(Exception e) {
            Log.e(TAG, "Text selection error", e);
        }
    }
}
