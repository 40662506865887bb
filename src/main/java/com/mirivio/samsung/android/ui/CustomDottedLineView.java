package com.mirivio.samsung.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mirivio.samsung.android.R;

/**
 * Displays a dotted line with configurable dot and gap size and color.
 * Line supports both:
 * <ul>
 * <li>horizontal - the line consists of vertical dots and it stretches horizontally, and is usually measured in width</li>
 * <li>vertical - the line consists of horizontal dots and it stretches vertically, and is usually measured in height</li>
 * </ul>
 * Styled attributes:
 * <ul>
 *	<li>color - color of the dot, defaults to black</li>
 *	<li>gapColor - color of the gap between dots, defaults to transparent</li>
 *	<li>dash - pattern of dots and gaps, defaults to 1-1. Supports configurations like 5-20, which display a dot of width 5 followed by gap of width 20</li>
 *	<li>direction - either horizontal or vertical</li>
 * </ul>
 */
public class CustomDottedLineView extends View {

	private int dashColor;
	private int gapColor;
	private String dashPattern;
	private Orientation orientation;

	private static final String DEFAULT_PATTERN = "1-1";
	/**
	 * Declaration order matters: the direction attribute's integer indexes values(), so 0 is
	 * HORIZONTAL and 1 is VERTICAL.
	 */
	private enum Orientation {
		HORIZONTAL,
		VERTICAL
	}

	public CustomDottedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.a);

		// dashPattern - look for pattern, if not present use default instead
		dashPattern = typedArray.getString(3);
		if (dashPattern == null) {
			dashPattern = DEFAULT_PATTERN;
		}

		// orientation - default is horizontal
		orientation = Orientation.values()[typedArray.getInt(2, 0)];

		// dash and gap colors
		dashColor = typedArray.getColor(0, Color.BLACK);
		gapColor = typedArray.getColor(1, Color.TRANSPARENT);
		typedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();

		// Get the size of dot and gap
		String[] pattern = dashPattern.split("-");
		// The pattern must hold two integers separated by '-'; "5-20" gives dash 5 and gap 20, and
		// a pattern with no second number throws here.
		int dash = Integer.valueOf(pattern[0]);
		int gap = Integer.valueOf(pattern[1]);

		// Create two paints for dash and gap, and set their respective colors
		Paint dashPaint = new Paint();
		dashPaint.setColor(dashColor);
		Paint gapPaint = new Paint();
		gapPaint.setColor(gapColor);

		if (orientation == Orientation.HORIZONTAL) {
			// Only the horizontal case honors padding; the vertical case starts at the top edge.
			int startW = getPaddingLeft();
			int endW = w - getPaddingRight();

			// Paint consecutively dash and gap squares, while there's still space
			while (startW + dash + gap <= endW) {
				// Each step draws a full dash and a full gap only while the whole pair fits before endW;
				// the remainder is painted, clipped to endW, after the loop.
				canvas.drawRect(startW, 0, startW + dash, h, dashPaint);
				canvas.drawRect(startW + dash, 0, startW + dash + gap, h, gapPaint);

				// dash + gap must be positive, or this loop never advances.
				startW += dash + gap;
			}

			// Paint remaining dahs and gap
			// If not enough space for dash, paint as much as possible of dash and no gap. If not full dahs
			// is painted but there is space left for gap, fit as much gap as possible
			canvas.drawRect(startW, 0, startW + Math.min(dash, endW - startW), h, dashPaint);
			if (endW - (startW + dash) > 0) {
				canvas.drawRect(startW + dash, 0, startW + dash + Math.min(gap, endW - (startW + dash)), h, gapPaint);
			}
		} else {
			int startH = 0;

			while (startH < h) {
				canvas.drawRect(0, startH, w, startH + dash, dashPaint);
				canvas.drawRect(0, startH + dash, w, startH + dash + gap, gapPaint);

				startH += dash + gap;
			}

			// Paint remaining dahs and gap
			// If not enough space for dash, paint as much as possible of dash and no gap. If not full dahs
			// is painted but there is space left for gap, fit as much gap as possible
			canvas.drawRect(0, startH, w, startH + Math.min(dash, h -startH), dashPaint);
			if (h - (startH + dash) > 0) {
				canvas.drawRect(0, startH + dash, w, startH + dash + Math.min(gap, h - (startH + dash)), gapPaint);
			}
		}
		
	}

}
