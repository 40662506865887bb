/*
 * Web view for an EPUB chapter that draws a text selection over the rendered page and sends every
 * touch to a TextSelectionController, which holds the selected span range. onDraw reads the
 * controller's span rectangles, merges touching ones into highlight blocks and places the start,
 * end and caret handles. autoScrollOnTouch scrolls when a drag nears the top or bottom edge and
 * replays the touch after a delay. Selection indexes are saved to and restored from a Bundle, and
 * reportSelectionOffsets passes them to the page's JavaScript, which is why the constructor
 * enables JavaScript.
 */
package com.mirivio.samsung.android.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.ui.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class TextSelectorWebView extends EPubWebView {

    /**
     * Bundle keys for the first and last selected span index. restoreSelectionState reads them
     * back with -1 as the default.
     */
    private static final String START_WORD_KEY = "TEXT_SELECTOR_SAVE_STATE_START_WORD";
    private static final String END_WORD_KEY = "TEXT_SELECTOR_SAVE_STATE_END_WORD";
    private TextSelectionController selectionController;
    private boolean touchInProgress = false;
    private Drawable startHandle, endHandle, caretHandle;

    public TextSelectorWebView(Context context, VolumeInfo volume) {
        super(context, volume);
        getSettings().setJavaScriptEnabled(true);
        selectionController = new TextSelectionController(context, this);
        startHandle = DeviceUiConfig.instance.getDrawable(R.drawable.fH);
        endHandle = DeviceUiConfig.instance.getDrawable(R.drawable.fG);
        caretHandle = DeviceUiConfig.instance.getDrawable(R.drawable.fF);
    }

    /**
     * Two rectangles count as touching only when they share a row (equal top and bottom) and their
     * horizontal ranges meet, or share a column (equal left and right) and their vertical ranges
     * meet. Example: (left 0, top 10, right 50, bottom 20) and (50, 10, 80, 20) touch because 50
     * >= 50, while (0, 10, 50, 20) and (50, 12, 80, 20) do not because their tops differ.
     */
    private boolean rectsOverlap(Rect a, Rect b) {
        // Overlap on the x-axis
        if (a.top == b.top && a.bottom == b.bottom)
            return a.left < b.right && a.right >= b.left || b.left < a.right && b.right >= a.left;

        // Overlap on the y-axis
        if (a.left == b.left && a.right == b.right)
            return a.top < b.bottom && a.bottom >= b.top || b.top < a.bottom && b.bottom >= a.top;

        // Not aligned on either axis
        return false;
    }

    /**
     * Height of the band along the top and bottom edges inside which a drag makes
     * autoScrollOnTouch scroll.
     */
    private int getHandleOffset() {
        return DeviceUiConfig.instance.getDimensionSize(R.dimen.ch);
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    /**
     * Builds a javascript: URL so that the call runs inside the loaded page.
     */
    protected void reportSelectionOffsets(int selectedItemId) {
        loadUrl("javascript:reportSelectionOffsets(" + selectionController.getFirstSpanIndex() + "," + selectionController.getLastSpanIndex() + ","
                + selectedItemId + ")");
    }

    public void scrollToOffsets(int x, int y) {
        scrollToClamped(scaleUp(x), scaleUp(y));
    }

    public void saveSelectionState(Bundle bundle) {
        bundle.putInt(START_WORD_KEY, selectionController.getFirstSpanIndex());
        bundle.putInt(END_WORD_KEY, selectionController.getLastSpanIndex());
    }

    /**
     * Scrolls by how far the touch has entered the edge band, capped so that scrollY stays within
     * 0..maxScroll. Example: with handleOffset 40, height 800 and scrollY 100, a touch at y 10
     * gives dy = max(10 - 40, -100) = -30. A touch at y 790 with maxScroll 2000 gives dy = min(790
     * - 760, 1900) = 30.
     */
    protected void autoScrollOnTouch(MotionEvent touch) {
        int y = (int) touch.getY();
        int handleOffset = getHandleOffset();
        int scrollY = getScrollY();
        int verticalScrollRange = getVerticalScrollRange();
        int h = getHeight();
        int maxScroll = verticalScrollRange - h;
        // Clamps y to the view so that a finger dragged outside it scrolls no faster than one at
        // the edge.
        y = Math.min(Math.max(y, 0), h);

        int dy = 0;
        if (y < handleOffset && scrollY > 0) {
            dy = Math.max(y - handleOffset, -1 * scrollY);
            scrollBy(0, dy);
        }
        else if (y > (h - handleOffset) && scrollY < maxScroll) {
            dy = Math.min(y - (h - handleOffset), maxScroll - scrollY);
            scrollBy(0, dy);
        }
        // After a scroll, a copy of the touch is replayed 100 ms later. The replay is skipped if a
        // real touch arrived in the meantime (onTouchEvent sets touchInProgress) or if the scroll
        // position moved again. touchInProgress is cleared here so that this check sees only
        // touches from that window.
        if (dy != 0) {
            touchInProgress = false;
            final int finalY = getScrollY();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!touchInProgress && getScrollY() == finalY) {
                        // HACK: re-send the touch so the selection keeps
                        // growing automatically as long as the touch
                        // stays on the border.
                        MotionEvent event = MotionEvent.obtain(touch.getDownTime(), touch.getEventTime() + 100, touch.getAction(), touch.getX(), touch.getY(),
                                touch.getPressure(), touch.getSize(), touch.getMetaState(), touch.getXPrecision(), touch.getYPrecision(), touch.getDeviceId(),
                                touch.getEdgeFlags());
                        // The copy's event time is moved forward by the same 100 ms as the delay,
                        // while its coordinates stay those of the original touch.
                        onTouchEvent(event);
                    }
                }}, 100);
        }
    }

    protected void setSpans(ArrayList<Span> spans) {
        selectionController.setSpans(spans);
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }

    /**
     * Clamps each coordinate to 0..(range - viewport size), and the lower bound wins when the
     * content is smaller than the view. Example: a horizontal range of 500 with a width of 600
     * gives min(-100, x) and then max(0, ...) = 0.
     */
    public void scrollToClamped(int x, int y) {
        scrollTo(Math.max(0, Math.min(getHorizontalScrollRange() - getWidth(), x)), Math.max(0, Math.min(getVerticalScrollRange() - getHeight(), y)));
    }

    /**
     * A null state leaves the current selection unchanged. Missing keys give -1, which onDraw
     * treats as no selection because it needs a first index of at least 0.
     */
    public void restoreSelectionState(Bundle state) {
        if (state != null) {
            int startWordIndex = state.getInt(START_WORD_KEY, -1);
            int endWordIndex = state.getInt(END_WORD_KEY, -1);
            selectionController.setSelection(startWordIndex, endWordIndex);
        }
    }

    protected void scrollToSelection() {
        selectionController.scrollToSelection();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The page is drawn first, then the highlight fill, then the handles, so the handles sit
        // above the fill.
        super.onDraw(canvas);
        Paint highlightPaint = new Paint();

        if (SettingsImpl.getInstance().isNightMode())
            highlightPaint.setColor(DeviceUiConfig.instance.getColor(R.color.av));
        else
            highlightPaint.setColor(DeviceUiConfig.instance.getColor(R.color.as));
        highlightPaint.setStyle(Paint.Style.FILL);

        int m = selectionController.getFirstSpanIndex(), n = selectionController.getLastSpanIndex();
        int tx = 0, ty = 0;
        tx = selectionController.getTouchX();
        ty = selectionController.getTouchY();
        int selectedItem = selectionController.getSingleSelectedIndex();
        Rect aggregate = null, start = null, end = null;
        List<Span> spans = selectionController.getSpans();

        // The highlight and the start and end handles are drawn only when 0 <= m <= n < span
        // count. The caret check further down does its own bounds test.
        if (spans != null && m >= 0 && m <= n && n < spans.size()) {
            for (int i = m; i <= n; i++) {
                Span span = spans.get(i);
                // The span the touch falls in (getSingleSelectedIndex) is split at the touch
                // point. The last argument tells splitRects whether that span is also the first
                // selected one.
                for (Rect rect: i == selectedItem ? span.splitRects(tx, ty, selectedItem == m): span.getRects()) {
                    // start keeps the first non-empty rectangle and end the last one. Zero-width
                    // or zero-height rectangles still join the highlight but never receive a
                    // handle.
                    if (start == null && rect.bottom > rect.top && rect.right > rect.left)
                        start = rect;
                    if (rect.bottom > rect.top && rect.right > rect.left)
                        end= rect;
                    // Rectangles merge into the running block while they touch it on the same row
                    // or column. A rectangle that does not touch flushes the block to the canvas
                    // and starts a new one, so a run of adjacent rectangles becomes one filled
                    // rectangle.
                    if (aggregate == null) {
                        aggregate = new Rect(rect);
                    } else {
                        if (rectsOverlap(aggregate, rect)) {
                            aggregate.union(rect);
                        } else {
                            canvas.drawRect(aggregate, highlightPaint);
                            aggregate = new Rect(rect);
                        }
                    }
                }
            }
        } else {
            start = end = null;
        }
        // Flushes the last block, which the loop itself never draws.
        if (aggregate != null)
            canvas.drawRect(aggregate, highlightPaint);

        // The start handle is centred on the top-left corner of the first rectangle, and the end
        // handle on the bottom-right corner of the last.
        if (start != null)
            UIHelper.INSTANCE.drawDrawable(canvas, startHandle, UIHelper.Location.Center, start.left, start.top);
        if (end != null)
            UIHelper.INSTANCE.drawDrawable(canvas, endHandle, UIHelper.Location.Center, end.right, end.bottom);

        // A selection of a single span also gets a caret handle, anchored by its top at the bottom
        // centre of that span's bounds.
        if (m == n && spans != null && m >= 0 && m < spans.size()) {
            Rect r = spans.get(m).getBounds();
            UIHelper.INSTANCE.drawDrawable(canvas, caretHandle, UIHelper.Location.Top, r.centerX(), r.bottom);
        }
    }

    /**
     * Every touch is claimed and passed to the controller. Setting touchInProgress first is what
     * cancels a pending replay from autoScrollOnTouch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchInProgress = true;
        selectionController.handleTouch(event);
        return true;
    }
}
