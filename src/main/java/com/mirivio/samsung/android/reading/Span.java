/*
 * Builds one text span from a JSON object holding a type code and a list of rectangles, scaling
 * each rectangle through the render view and keeping only non-empty ones, with their union as
 * bounds. The kept rectangles then serve hit-testing: the distance methods give the nearest
 * rectangle's distance to a point, one with vertical distance weighted, and splitRects divides the
 * rectangles at a point into two lists by line and side. Parse failures are logged and rethrown as
 * KoboException.
 */
package com.mirivio.samsung.android.reading;

import android.graphics.Rect;
import android.util.Log;

import com.mirivio.samsung.android.KoboException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Span {

    private static final String TAG = Span.class.getSimpleName();

    private static final String TYPE_KEY = "type";
    private static final String RECTS_KEY = "rects";
    private static final String LEFT_KEY = "left";
    private static final String TOP_KEY = "top";
    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";

    /**
     * Weight on squared vertical distance in scaledDistanceTo; under the square root a vertical
     * pixel counts as ten horizontal ones.
     */
    private static final int SCALE_FACTOR = 100;

    public static enum SpanType {
        Word, Punctuation, Whitespace;
        /**
         * Codes other than 0, 1 and 2 throw KoboException.
         */
        public static SpanType fromCode(int code) {
            SpanType result;
            switch (code) {
            case 0:
                result = Word;
                break;
            case 1:
                result = Punctuation;
                break;
            case 2:
                result = Whitespace;
                break;
            default:
                throw new KoboException(code + " is not a valid SpanType");
            }
            return result;
        }
    }

    private SpanType type;
    private List<Rect> rects;
    private int index;

    /**
     * Stays null when every rectangle is empty.
     */
    private Rect bounds;

    public Span(JSONObject json, int index, TextSelectorWebView renderView) {
        try {
            this.index = index;
            type = SpanType.fromCode(json.getInt(TYPE_KEY));
            JSONArray rectsJson = json.getJSONArray(RECTS_KEY);
            rects = new ArrayList<Rect>(rectsJson.length());
            for (int i = 0; i < rectsJson.length(); i++) {
                JSONObject rectJson = rectsJson.getJSONObject(i);
                int left = rectJson.getInt(LEFT_KEY);
                int top = rectJson.getInt(TOP_KEY);
                int width = rectJson.getInt(WIDTH_KEY);
                int height = rectJson.getInt(HEIGHT_KEY);
                Rect dipRect = toRect(left, top, width, height, renderView);
                // Zero or negative-size rectangles are dropped so they neither take hits nor widen
                // the bounds.
                if (dipRect.top < dipRect.bottom && dipRect.left < dipRect.right) {
                    rects.add(dipRect);
                    if (bounds == null) {
                        bounds = new Rect(dipRect);
                    } else {
                        bounds.union(dipRect);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "couldn't parse rectangle json", e);
            throw new KoboException("Span constructor: Couldn't parse JSON", e);
        }
    }

    private long weightedDistance(int x, int y, final int weight) {
        // Distance to the nearest rectangle's centre, or 0 when a rectangle contains the point;
        // e.g. dx 30 and dy 4 give sqrt(900 + 1600) = 50 with weight 100 but 30 with weight 1.
        // With no rectangles the result is Long.MAX_VALUE.
        long minDistance = Long.MAX_VALUE;
        for (Rect rect : rects) {
            long distance;
            if (rect.contains(x, y)) {
                distance = 0;
            } else {
                distance = (long) Math.sqrt((rect.centerX() - x) * (rect.centerX() - x)
                        + weight * (long) ((rect.centerY() - y) * (rect.centerY() - y)));
            }
            minDistance = Math.min(distance, minDistance);
        }
        return minDistance;
    }

    private Rect toRect(int left, int top, int width, int height, TextSelectorWebView renderView) {
        Rect rect = new Rect();
        int x = renderView.scaleUp(left);
        int y = renderView.scaleUp(top);
        // Width and height are scaled separately and added to the scaled origin to get the right
        // and bottom edges.
        rect.set(x, y, renderView.scaleUp(width) + x, renderView.scaleUp(height) + y);
        return rect;
    }

    public int getIndex() {
        return index;
    }

    public long distanceTo(int x, int y) {
        return weightedDistance(x, y, 1);
    }

    public List<Rect> splitRects(int x, int y, boolean before) {
        List<Rect> after = new ArrayList<Rect>();
        List<Rect> before1 = new ArrayList<Rect>();

        Rect splitter = null;
        Rect aset = getBounds();
        // Clamps y inside the bounds so the split line crosses the span even for a point above or
        // below it.
        if (y <= aset.top) {
            y = aset.top + 1;
        } else if (y >= aset.bottom) {
            y = aset.bottom - 1;
        }
        for (Rect rect : rects) {
            if (rect.contains(x, y)) {
                splitter = new Rect(rect);
            } else if (rect.bottom <= y || (rect.top <= y && rect.right <= x)) {
                after.add(new Rect(rect));
            } else if (rect.top >= y || (rect.bottom >= y && rect.left >= x)) {
                before1.add(new Rect(rect));
            }
        }
        // The rectangle under the point is cut at x: its left part ends the first list and its
        // right part heads the second.
        if (splitter != null) {
            Rect part2, part1;
            part1 = new Rect(splitter);
            part1.right = x;
            part2 = new Rect(splitter);
            part2.left = x;
            after.add(part1);
            before1.add(0, part2);
        }

        return before ? before1 : after;
    }

    public long scaledDistanceTo(int x, int y) {
        return weightedDistance(x, y, SCALE_FACTOR);
    }

    public SpanType getType() {
        return type;
    }

    public List<Rect> getRects() {
        return rects;
    }

    public Rect getFirstRect() {
        // This and getLastRect need at least one kept rectangle.
        return rects.get(0);
    }

    public Rect getLastRect() {
        return rects.get(rects.size() - 1);
    }

    public Rect getBounds() {
        return bounds;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Rect rect : rects) {
            builder.append(rect.toString());
            builder.append("\n");
        }
        return builder.toString();
    }

}
