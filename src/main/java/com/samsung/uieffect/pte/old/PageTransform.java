/*
 * Computes page-curl fold geometry on a grid centred between the page's two vertical edges: x runs
 * from minus to plus the page width, and the top corners sit at plus half the height. init fixes
 * the corner points and limits. SetBasePoint picks the grabbed corner, records its base type (0
 * left-top, 1 left-bottom, 2 right-top, 3 right-bottom) and decides whether a middle flip applies,
 * which also sets the anchor. CalPageTransformParameter then turns each touch point into rotation,
 * translation, mask and shadow values. It writes them into the shared back and next Page objects,
 * which callers read through GetBackPage and GetNextPage.
 */
package com.samsung.uieffect.pte.old;

import android.graphics.Point;
import android.util.Log;

public class PageTransform {
	/**
	 * Grabbed corner stored by SetBasePoint; other code reads it only through GetBasePoint copies.
	 */
	Point m_base = new Point();
	/**
	 * Set by CalIsNeedMiddleFlip; when true, the start, symmetry and transform calculations use
	 * the anchor's y or a reflected virtual point instead of the corner.
	 */
	boolean m_isneedmiddleflip = false;
	Point m_virtual_point = new Point();
	/**
	 * The anchor and its vertical distance from the base corner are written together by
	 * CalVirtualStartPoint and read by CalVirtualCurPoint, so a middle flip must be set up through
	 * SetBasePoint before any transform.
	 */
	Point m_anchor_point = new Point(0,0);
	int m_diff_anchor_base = 0;

	/**
	 * These corner and centre points stay null until init runs, so every geometry method needs
	 * init first.
	 */
	Point PAGE_CENTER_TOP;
	Point PAGE_CENTER_BOTTOM;
	Point PAGE_CENTER_MIDDLE;
	Point PAGE_LEFT_TOP;
	Point PAGE_LEFT_BOTTOM;
	Point PAGE_LEFT_MIDDLE;
	Point PAGE_RIGHT_TOP;
	Point PAGE_RIGHT_BOTTOM;
	Point PAGE_RIGHT_MIDDLE;
	Point PAGE_SIZE = new Point();
	Point PAGE_STENCIL_SIZE = new Point();
	Point PAGE_SHADOW1 = new Point();
	Point PAGE_SHADOW2 = new Point();
	/**
	 * init sets this from an integer division of the width by 100, so a 450-wide page gives 4.0;
	 * it is used as the mask scale and as the shadow's second scale.
	 */
	float PAGE_MASK_SHADOW_SCALE = 1.0f;

	Point PAGE_ORIGIN = new Point(0, 0);
	/**
	 * Clamp limits: the single-page diagonal length and the page width. PAGE_DIAGONAL_ANGLE holds
	 * height/width, which is compared with slopes, not angles.
	 */
	int PAGE_LIMIT_DIAGONAL;
	int PAGE_LIMIT_WIDTH;
	float PAGE_DIAGONAL_ANGLE;

	Page m_back_page;
	Page m_next_page;
	boolean m_enable_two_page = false;
	boolean mEnableCenterShadow = true;
	boolean mLog = false;
	String TAG = "PageTransform";

	/**
	 * Chooses which page dimension normalises shadow widths, and whether CalStartPagingPoint uses
	 * top or bottom corners.
	 */
	enum PagingDirection {
		HORIZONTAL,
		VERTICAL
	}

	/**
	 * Must run before any other method, because it allocates the two Page objects that later
	 * transforms overwrite in place. For 400×600: corners at x ±400 and y ±300, diagonal limit
	 * 721, diagonal slope 1.5, stencil 721 square.
	 */
	public void init(int width, int height, boolean istwopage) {
		m_back_page = new Page();
		m_next_page = new Page();

		PAGE_SIZE = new Point(width, height);
		PAGE_LIMIT_WIDTH = width;

		PAGE_LIMIT_DIAGONAL = CalDistance(new Point(0, 0),PAGE_SIZE);
		PAGE_DIAGONAL_ANGLE = (float)PAGE_SIZE.y/(float)PAGE_SIZE.x;

		PAGE_CENTER_TOP = new Point(0,(PAGE_SIZE.y/2));
		PAGE_CENTER_BOTTOM = new Point(0,-(PAGE_SIZE.y/2));
		PAGE_CENTER_MIDDLE = new Point(0,0);

		PAGE_LEFT_TOP = new Point(-(PAGE_SIZE.x), (PAGE_SIZE.y/2));
		PAGE_LEFT_BOTTOM = new Point(-(PAGE_SIZE.x), -(PAGE_SIZE.y/2));
		PAGE_LEFT_MIDDLE = new Point(-(PAGE_SIZE.x), 0);

		PAGE_RIGHT_TOP = new Point((PAGE_SIZE.x), (PAGE_SIZE.y/2));
		PAGE_RIGHT_BOTTOM = new Point((PAGE_SIZE.x), -(PAGE_SIZE.y/2));
		PAGE_RIGHT_MIDDLE = new Point((PAGE_SIZE.x), 0);

		PAGE_STENCIL_SIZE.x = (int)Math.sqrt((PAGE_SIZE.x * PAGE_SIZE.x) + (PAGE_SIZE.y * PAGE_SIZE.y));
		PAGE_STENCIL_SIZE.y = PAGE_STENCIL_SIZE.x;

		PAGE_SHADOW1.x = PageDefines.PAGE_SHADOW_WIDTH;
		PAGE_SHADOW1.y = PAGE_SIZE.y;
		PAGE_SHADOW2.x = PageDefines.PAGE_SHADOW_WIDTH;
		PAGE_SHADOW2.y = PAGE_SIZE.y;

		// Type 5 means no corner is chosen, so CalPageTransformParameter returns without touching
		// the pages until SetBasePoint runs.
		m_flip_type = 5;

		// Hardcoded
		PAGE_MASK_SHADOW_SCALE = PAGE_SIZE.x / 100;
	}

	public void Reset() {
		m_flip_type = 5;
	}

	/**
	 * Splits left from right at half the page width, not at zero, so all x below w/2 go left; y
	 * above 0 picks the top edge, and y at or below 0 the bottom.
	 */
	public Point CalNearCornerPoint(Point point) {
		Point pt = new Point();
		if (point.x < PAGE_SIZE.x / 2) {
			pt.x = PAGE_LEFT_TOP.x;
			if (point.y > PAGE_ORIGIN.y)
				pt.y = PAGE_LEFT_TOP.y;
			else
				pt.y = PAGE_LEFT_BOTTOM.y;
		}

		else {
			pt.x = PAGE_RIGHT_TOP.x;
			if (point.y > PAGE_ORIGIN.y)
				pt.y = PAGE_RIGHT_TOP.y;
			else
				pt.y = PAGE_RIGHT_BOTTOM.y;
		}
		return pt;
	}

	/**
	 * The chosen y comes from the base type, not the touch: types 0 and 2 always give the top
	 * edge, 1 and 3 the bottom, and only other types (such as 5) give bottom for y > 0 and top
	 * otherwise. Left is chosen only for 0 ≤ x < w/2, so negative x goes right.
	 */
	public Point CalStartPoint(Point current) {
		Point pt = new Point(current);
		int base_type = GetBaseType();
		if (PAGE_ORIGIN.x <= current.x && current.x < (int)(PAGE_SIZE.x / 2.0)) {
			pt.x = PAGE_LEFT_TOP.x;
			if (current.y > PAGE_ORIGIN.y)
				if (base_type == 0
						|| base_type == 2)
					pt.y = PAGE_LEFT_TOP.y;
				else
					pt.y = PAGE_LEFT_BOTTOM.y;
			else {
				if (base_type == 1
						|| base_type == 3)
					pt.y = PAGE_LEFT_BOTTOM.y;
				else
					pt.y = PAGE_LEFT_TOP.y;
			}

		} else {
			pt.x = PAGE_RIGHT_TOP.x;
			if (current.y > PAGE_ORIGIN.y)
				if (base_type == 0
						|| base_type == 2)
					pt.y = PAGE_RIGHT_TOP.y;
				else
					pt.y = PAGE_RIGHT_BOTTOM.y;
			else {
				if (base_type == 1
						|| base_type == 3)
					pt.y = PAGE_RIGHT_BOTTOM.y;
				else
					pt.y = PAGE_RIGHT_TOP.y;
			}

		}
		// In a middle flip the start point sits at the anchor's height instead of on a corner.
		if (m_isneedmiddleflip) {
			pt.y = m_anchor_point.y;

		}
		return pt;
	}

	/**
	 * Ignores the base type: vertical paging picks a top corner and horizontal paging a bottom
	 * one, split left or right as in CalStartPoint. Both ratios are 1, so the result is the corner
	 * itself.
	 */
	public Point CalStartPagingPoint(Point current) {
		Point pt = new Point(current);
		GetBaseType();

		float xRatio = 1;
		float yRatio = 1;

		if (mPagingDirection == PagingDirection.VERTICAL) {
			if (PAGE_ORIGIN.x <= current.x
					&& current.x < (int)(PAGE_SIZE.x / 2.0)) {
				pt.x = (int)(PAGE_LEFT_TOP.x * xRatio);
				pt.y = (int)(PAGE_LEFT_TOP.y * yRatio);

			} else {
				pt.x = (int)(PAGE_RIGHT_TOP.x* xRatio);
				pt.y = (int)(PAGE_RIGHT_TOP.y* yRatio);
			}

		} else {
			if (PAGE_ORIGIN.x <= current.x
					&& current.x < (int)(PAGE_SIZE.x / 2.0)) {
				pt.x = (int)(PAGE_LEFT_BOTTOM.x* xRatio);
				pt.y = (int)(PAGE_LEFT_BOTTOM.y* yRatio);

			} else {
				pt.x = (int)(PAGE_RIGHT_BOTTOM.x* xRatio);
				pt.y = (int)(PAGE_RIGHT_BOTTOM.y* yRatio);
			}
		}
		return pt;
	}

	/**
	 * Delegates to CalStartPoint, so the start and end of a turn resolve to the same point for the
	 * same input.
	 */
	public Point CalEndPoint(Point current) {
		return CalStartPoint(current);
	}

	/**
	 * m_base must be stored first, because CalIsNeedMiddleFlip and CalVirtualStartPoint read it
	 * through GetBasePoint. For a positive width, snapping the already snapped corner returns it
	 * unchanged. The virtual point returned is discarded; only the anchor fields it sets are kept.
	 */
	void SetBasePoint(Point point) {
		m_base = CalNearCornerPoint(point);

		SetBaseType(CalBaseType(CalNearCornerPoint(m_base)));

		SetIsNeedMiddleFlip(false);
		if (CalIsNeedMiddleFlip(point)) {
			CalVirtualStartPoint(point);
		}

	}

	/**
	 * Returns a copy, so CalPageTransformParameter can move its local base without changing
	 * m_base.
	 */
	public Point GetBasePoint() {
		return new Point(m_base.x, m_base.y);
	}

	/**
	 * Pulls current onto the circle of radius limit_distance around target when it lies farther
	 * out, and returns null when it lies within the limit. Only limit_distance is cast, so the
	 * rest is truncating int math: limit 100, current (300,50), target (0,0) gives distance 304
	 * and point (98,16).
	 */
	public Point CalLimitPoint(float limit_distance, Point current, Point target) {
		int distance;
		distance = CalDistance(current, target);

		Point pt = new Point();

		if (distance > limit_distance) {
			pt.x = (int) limit_distance * (current.x - target.x) / distance + target.x;
			pt.y = (int) limit_distance * (current.y - target.y) / distance + target.y;

		} else
			pt = null;
		return pt;

	}

	// Classifies a corner point into a base type (0..3).
	int CalBaseType(Point pt) {
		// x below 0 is a left corner (0 top, 1 bottom) and x at or above 0 a right one (2 top, 3
		// bottom); y exactly 0 counts as bottom.
		if (pt.x < PAGE_ORIGIN.x) {
			if (pt.y > PAGE_ORIGIN.y) {
				return 0;
			} else
				return 1;
		} else {
			if (pt.y > PAGE_ORIGIN.y) {
				return 2;
			} else
				return 3;

		}

	}

	public void SetBaseType(int type) {
		m_flip_type = type;
	}

	public int GetBaseType() {
		return m_flip_type;
	}

	/**
	 * Truncates toward zero: (0,0) to (3,5) gives 5, not 5.83.
	 */
	int CalDistance(Point p1, Point p2) {
		return (int) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
				* (p1.y - p2.y));
	}

	/**
	 * Returns the base type it used, which is 2 and 3 swapped after a second virtual flip, or 4 or
	 * 5 when nothing is computed. Without a middle flip, current is the caller's own Point, so the
	 * clamps below overwrite current_in.
	 */
	int CalPageTransformParameter(Point current_in) {
		Point current = current_in;
		float temp_angle_current;

		int basetype = GetBaseType();
		Point basept = GetBasePoint();
		// In a middle flip the touch is first reflected about the anchor, and the fold is built
		// from that virtual point.
		if (m_isneedmiddleflip) {
			Point before = new Point(current.x, current.y);
			current = CalVirtualCurPoint(before, false);
			if(mLog){
				Log.d(TAG, "First Virtual point : (" + current.x + "," + current.y + ")");
			}

			// check virtual second flip
			if (before.x <= basept.x && before.x < current.x) {
				if (basetype == 3) {
					basetype = 2;
					basept.y *= -1;
				} else if (basetype == 2) {
					basetype = 3;
					basept.y *= -1;
				}
				current = CalVirtualCurPoint(before, true);
				Log.d(TAG, "-------------");

			}
			
			if(mLog){
			Log.d(TAG, "Input point : (" + before.x + "," + before.y + ") Second Virtual point : (" + current.x + "," + current.y + ")");
			Log.d(TAG, "base point : (" + basept.x + "," + basept.y + ")");
			}
		} else {
			if(mLog){
			Log.d(TAG, "Input point(NoMiidle) : (" + current.x + "," + current.y + ")");
			}
		}

		
		switch (basetype) {
		case 0:
		case 2:
			// Above the top edge, the point is held within a diagonal's length of the bottom
			// centre. A slope shallower than height/width snaps it to the nearer top corner, and a
			// vertical line gets 90, so it never snaps. For 400×600, (500,400) becomes (419,286),
			// whose slope 1.40 is below 1.5, so it snaps to the right top corner.
			if (current.y > PAGE_CENTER_TOP.y) {
				Point pt = CalLimitPoint(PAGE_LIMIT_DIAGONAL, current, PAGE_CENTER_BOTTOM);
				if (pt != null) {
					current.x = pt.x;
					current.y = pt.y;
				}
				
				if((PAGE_CENTER_BOTTOM.x - current.x)!= 0){
					temp_angle_current = (float)(PAGE_CENTER_BOTTOM.y - current.y)
						/  (PAGE_CENTER_BOTTOM.x - current.x);
				}else{
					temp_angle_current = 90;				
				}

				if (Math.abs(temp_angle_current) < PAGE_DIAGONAL_ANGLE) {
					if (current.x < PAGE_CENTER_TOP.x) {
						current.x = PAGE_LEFT_TOP.x;
						current.y = PAGE_LEFT_TOP.y;
					} else {
						current.x = PAGE_RIGHT_TOP.x;
						current.y = PAGE_RIGHT_TOP.y;
					}
				}
			} else {
				// At or below the top edge, the point is held within one page width of the top
				// centre.
				Point pt = CalLimitPoint(PAGE_LIMIT_WIDTH, current, PAGE_CENTER_TOP);				
				if (pt != null) {
					current.x = pt.x;
					current.y = pt.y;
				}

			}
			break;
		case 1:
		case 3:
			// Mirror of the top case, measured from the top centre; both centre points have x 0,
			// so the zero test guards the same division.
			if (current.y < PAGE_CENTER_BOTTOM.y) {
				Point pt = CalLimitPoint(PAGE_LIMIT_DIAGONAL, current, PAGE_CENTER_TOP);
				if (pt != null) {
					current.x = pt.x;
					current.y = pt.y;
				}
				if ((PAGE_CENTER_BOTTOM.x - current.x) != 0) {
					temp_angle_current = (float)(PAGE_CENTER_TOP.y - current.y)
							/(PAGE_CENTER_TOP.x - current.x);
				} else {
					temp_angle_current = 90;
				}

				if (Math.abs(temp_angle_current) < PAGE_DIAGONAL_ANGLE) {
					if (current.x < PAGE_CENTER_BOTTOM.x) {
						current.x = PAGE_LEFT_BOTTOM.x;
						current.y = PAGE_LEFT_BOTTOM.y;
					} else {
						current.x = PAGE_RIGHT_BOTTOM.x;
						current.y = PAGE_RIGHT_BOTTOM.y;
					}
				}
			} else {
				//현재 포인트 중심에서 L 거리 만큼제한
				Point pt = CalLimitPoint(PAGE_LIMIT_WIDTH, current, PAGE_CENTER_BOTTOM);
				if (pt != null) {
					current.x = pt.x;
					current.y = pt.y;
				}
			}
			break;
		// Non Need transform.
		case 4:
			// Types 4 and 5 leave both pages as they were.
			return 4;
		case 5:
			return 5;
		// Any other value skips clamping and the page writes below, and is returned as is.
		default:
			break;
		}

		
		// Left-corner types measure the fold from x = +w rather than from their own corner.
		if (basetype == 0
				|| basetype == 1)
			basept.x = PAGE_RIGHT_TOP.x;
		// ad is the angle of the base-to-current line in degrees. r_x is half its length divided
		// by that angle's cosine, which is where the perpendicular bisector crosses the base's
		// horizontal line, measured from the base. Base (400,300) and current (300,200) give ad
		// -45 and r_x 100, so the mask sits at x 300 and the back page turns 90.
		float dx = basept.x - current.x;
		float dy = current.y - basept.y;

		float a = dx / 2.0f;
		float b = dy / 2.0f;

		float foo = (float) Math.sqrt(dx * dx + dy * dy);
		float cr = foo / 2.0f;

		float a_x = 0;
		float ad = 0;
		float r_x = 0;
		// A purely vertical drag gives ad 0 and r_x 0, so the mask and shadow sit at the base x
		// with no rotation.
		if (dx == 0) {
			if (dy > 0)
				ad = 0;
			else
				ad = 0;
			a = 0;
			r_x = 0;
			if(mLog){
				Log.d(TAG, " dx == 0 -> return ");
			}
		} else {
			a_x = (float) Math.atan(dy / dx);
			float DEG_TO_RAD = 0.017453292f;

			ad = a_x / DEG_TO_RAD;
			r_x = cr / (float) Math.cos(a_x);

		}
		if(mLog){
			Log.d(TAG, new StringBuilder().append("ad : ").append(a_x).append(" a :").append(ad).append("r_x : ").append(r_x).toString());
			Log.d(TAG, "Current : (" + current.x + "," + current.y + ")");
		}
		
		// Shadow widths are divided by the width for horizontal paging and by the height for
		// vertical paging.
		int refPageSize = 0;
		if (mPagingDirection == PagingDirection.HORIZONTAL)
			refPageSize = PAGE_SIZE.x;
		else
			refPageSize = PAGE_SIZE.y;
		switch (basetype) {
		case 0:
		case 2:
			// The back page is placed at the touch point and turned by twice the angle, while its
			// mask and shadow turn by the angle once and sit at basept.x - r_x. The shadow copies
			// the mask values, so the mask lines must come first.
			m_back_page.rotation = -2.f * ad;
			m_back_page.translate[0] = current.x;
			m_back_page.translate[1] = current.y;
			m_back_page.translate[2] = 0.0f;
			m_back_page.origin_translate[0] = PAGE_SIZE.x / 2;
			m_back_page.origin_translate[1] = -(PAGE_SIZE.y / 2);
			m_back_page.origin_translate[2] = 0.0f;
			m_back_page.rotation_mask = -1.f * ad;
			m_back_page.translate_mask[0] = basept.x - r_x;
			m_back_page.translate_mask[1] = (PAGE_SIZE.y / 2);
			m_back_page.translate_mask[2] = 0.0f;
			m_back_page.origin_translate_mask[0] = -(PAGE_SIZE.x / 2);
			m_back_page.origin_translate_mask[1] = -(PAGE_SIZE.y / 2);
			m_back_page.origin_translate_mask[2] = 0.f;
			m_back_page.scale_translate_mask[0] = 0.f;
			m_back_page.scale_translate_mask[1] = PAGE_SIZE.y / 2;
			m_back_page.scale_translate_mask[2] = 0.f;
			m_back_page.scale_mask = PAGE_MASK_SHADOW_SCALE;
			m_back_page.rotation_shadow = m_back_page.rotation_mask;
			m_back_page.translate_shadow[0] = m_back_page.translate_mask[0];
			m_back_page.translate_shadow[1] = m_back_page.translate_mask[1];
			m_back_page.translate_shadow[2] = m_back_page.translate_mask[2];
			m_back_page.origin_translate_shadow[0] = -(PAGE_SHADOW1.x / 2);
			m_back_page.origin_translate_shadow[1] = -(PAGE_SHADOW1.y / 2);
			m_back_page.origin_translate_shadow[2] = 0.f;
			m_back_page.scale_translate_shadow[0] = 0.0f;
			m_back_page.scale_translate_shadow[1] = PAGE_SHADOW1.y / 2;
			m_back_page.scale_translate_shadow[2] = 0.0f;
			
			// With the centre shadow on, once the horizontal gap exceeds one page width the shadow
			// narrows by the excess: width 400, horizontal paging and a gap of 500 give err 100
			// and a factor of 0.75.
			if (mEnableCenterShadow) {
				int diff_x = Math.abs(basept.x - current.x);
				int err = diff_x - PAGE_SIZE.x;
				if (err > 0) {
					m_back_page.scale_shadow[0] = r_x /refPageSize * (1 - (float) err / refPageSize);
				} else
					m_back_page.scale_shadow[0] = r_x /refPageSize; 
			} else
				m_back_page.scale_shadow[0] = r_x /refPageSize;
			m_back_page.scale_shadow[1] = PAGE_MASK_SHADOW_SCALE;
			m_back_page.scale_shadow[2] = 0.f;
			m_back_page.r_x = r_x;
			
			// The next page stays still; only its mask and shadow follow the fold, reusing the
			// back page's mask position, so the back page must be filled first.
			m_next_page.rotation = 0.f;
			m_next_page.translate[0] = 0.0f;
			m_next_page.translate[1] = 0.0f;
			m_next_page.translate[2] = 0.0f;
			m_next_page.origin_translate[0] = PAGE_SIZE.x / 2;
			m_next_page.origin_translate[1] = 0.0f;
			m_next_page.origin_translate[2] = 0.0f;
			m_next_page.rotation_mask = -1.f * ad;
			m_next_page.translate_mask[0] = m_back_page.translate_mask[0];
			m_next_page.translate_mask[1] = m_back_page.translate_mask[1];
			m_next_page.translate_mask[2] = m_back_page.translate_mask[2];
			m_next_page.origin_translate_mask[0] = PAGE_SIZE.x / 2;
			m_next_page.origin_translate_mask[1] = -(PAGE_SIZE.y / 2);
			m_next_page.origin_translate_mask[2] = 0.f;
			m_next_page.scale_translate_mask[0] = 0.f;
			m_next_page.scale_translate_mask[1] = PAGE_SIZE.y / 2;
			m_next_page.scale_translate_mask[2] = 0.f;
			m_next_page.scale_mask = PAGE_MASK_SHADOW_SCALE;
			m_next_page.rotation_shadow = m_next_page.rotation_mask;
			m_next_page.translate_shadow[0] = m_next_page.translate_mask[0];
			m_next_page.translate_shadow[1] = m_next_page.translate_mask[1];
			m_next_page.translate_shadow[2] = m_next_page.translate_mask[2];
			m_next_page.origin_translate_shadow[0] = PAGE_SHADOW1.x / 2;
			m_next_page.origin_translate_shadow[1] = -(PAGE_SHADOW1.y / 2);
			m_next_page.origin_translate_shadow[2] = 0.f;
			m_next_page.scale_translate_shadow[0] = 0.0f;
			m_next_page.scale_translate_shadow[1] = PAGE_SHADOW1.y / 2;
			m_next_page.scale_translate_shadow[2] = 0.0f;
			
			if (mEnableCenterShadow) {
				int diff_x = Math.abs(basept.x - current.x);
				int err = diff_x - PAGE_SIZE.x;
				if (err > 0) {
					m_next_page.scale_shadow[0] = r_x /refPageSize * (1 - (float) err / refPageSize);
				} else
					m_next_page.scale_shadow[0] = r_x / refPageSize;
			} else
				m_next_page.scale_shadow[0] = r_x / refPageSize;
			
			m_next_page.scale_shadow[1] = PAGE_MASK_SHADOW_SCALE;
			m_next_page.scale_shadow[2] = 0.f;
			m_next_page.r_x = r_x;
			break;
		case 1:
		case 3: 
			// Bottom-corner version of the same layout, with the vertical offsets negated.
			m_back_page.rotation = -2.f * ad;
			m_back_page.translate[0] = current.x;
			m_back_page.translate[1] = current.y;
			m_back_page.translate[2] = 0.0f;
			m_back_page.origin_translate[0] = PAGE_SIZE.x / 2;
			m_back_page.origin_translate[1] = +PAGE_SIZE.y / 2;
			m_back_page.origin_translate[2] = 0.f;
			m_back_page.rotation_mask = -1.f * ad;
			m_back_page.translate_mask[0] = (basept.x - r_x);
			m_back_page.translate_mask[1] = (-PAGE_SIZE.y / 2);
			m_back_page.translate_mask[2] = 0.0f;
			m_back_page.origin_translate_mask[0] = -(PAGE_SIZE.x / 2);
			m_back_page.origin_translate_mask[1] = PAGE_SIZE.y / 2;
			m_back_page.origin_translate_mask[2] = 0.f;
			m_back_page.scale_translate_mask[0] = 0.f;
			m_back_page.scale_translate_mask[1] = -(PAGE_SIZE.y / 2);
			m_back_page.scale_translate_mask[2] = 0.f;
			m_back_page.scale_mask = PAGE_MASK_SHADOW_SCALE;
			m_back_page.rotation_shadow = m_back_page.rotation_mask;
			m_back_page.translate_shadow[0] = m_back_page.translate_mask[0];
			m_back_page.translate_shadow[1] = m_back_page.translate_mask[1];
			m_back_page.translate_shadow[2] = m_back_page.translate_mask[2];
			m_back_page.origin_translate_shadow[0] = -(PAGE_SHADOW1.x / 2);
			m_back_page.origin_translate_shadow[1] = PAGE_SHADOW1.y / 2;
			m_back_page.origin_translate_shadow[2] = 0.f;
			m_back_page.scale_translate_shadow[0] = 0.0f;
			m_back_page.scale_translate_shadow[1] = -(PAGE_SHADOW1.y / 2);
			m_back_page.scale_translate_shadow[2] = 0.0f;
			
			if (mEnableCenterShadow) {
				int diff_x = Math.abs(basept.x - current.x);
				int err = diff_x - PAGE_SIZE.x;
				if (err > 0) {
					m_back_page.scale_shadow[0] = r_x / refPageSize * (1 - (float) err / refPageSize);
				} else
					m_back_page.scale_shadow[0] = r_x / refPageSize;
			} else
				m_back_page.scale_shadow[0] = r_x / refPageSize;
			m_back_page.scale_shadow[1] = PAGE_MASK_SHADOW_SCALE;
			m_back_page.scale_shadow[2] = 0.f;
			m_back_page.r_x = r_x;
			
			
			m_next_page.rotation = 0.f;
			m_next_page.translate[0] = 0.0f;
			m_next_page.translate[1] = 0.0f;
			m_next_page.translate[2] = 0.0f;
			m_next_page.origin_translate[0] = PAGE_SIZE.x / 2;
			m_next_page.origin_translate[1] = 0.0f;
			m_next_page.origin_translate[2] = 0.0f;
			m_next_page.rotation_mask = -1.f * ad;
			m_next_page.translate_mask[0] = m_back_page.translate_mask[0];
			m_next_page.translate_mask[1] = m_back_page.translate_mask[1];
			m_next_page.translate_mask[2] = m_back_page.translate_mask[2];
			m_next_page.origin_translate_mask[0] = PAGE_SIZE.x / 2;
			m_next_page.origin_translate_mask[1] = PAGE_SIZE.y / 2;
			m_next_page.origin_translate_mask[2] = 0.f;
			m_next_page.scale_translate_mask[0] = 0.f;
			m_next_page.scale_translate_mask[1] = -(PAGE_SIZE.y / 2);
			m_next_page.scale_translate_mask[2] = 0.f;
			m_next_page.scale_mask = PAGE_MASK_SHADOW_SCALE;
			m_next_page.rotation_shadow = m_next_page.rotation_mask;
			m_next_page.translate_shadow[0] = m_next_page.translate_mask[0];
			m_next_page.translate_shadow[1] = m_next_page.translate_mask[1];
			m_next_page.translate_shadow[2] = m_next_page.translate_mask[2];
			m_next_page.origin_translate_shadow[0] = PAGE_SHADOW1.x / 2;
			m_next_page.origin_translate_shadow[1] = PAGE_SHADOW1.y / 2;
			m_next_page.origin_translate_shadow[2] = 0.f;
			m_next_page.scale_translate_shadow[0] = 0.0f;
			m_next_page.scale_translate_shadow[1] = -(PAGE_SHADOW1.y / 2);
			m_next_page.scale_translate_shadow[2] = 0.0f;
			
			if (mEnableCenterShadow) {
				int diff_x = Math.abs(basept.x - current.x);
				int err = diff_x - PAGE_SIZE.x;
				if (err > 0) {
					m_next_page.scale_shadow[0] = r_x / refPageSize * (1 - (float) err / refPageSize);
				} else
					m_next_page.scale_shadow[0] = r_x / refPageSize;
			} else
				m_next_page.scale_shadow[0] = r_x / refPageSize;
			m_next_page.scale_shadow[1] = PAGE_MASK_SHADOW_SCALE;
			m_next_page.scale_shadow[2] = 0.f;
			m_next_page.r_x = r_x;
			break;
		default:
			break;
		}
		return basetype;

	}

	/**
	 * Takes the slope of the touch as seen from the page centre, puts the anchor at the base x and
	 * at height slope × width, and stores the anchor's vertical distance from the base. For
	 * 400×600 with base (400,300), touch (300,60) gives slope 0.2, anchor (400,80) and distance
	 * 220. The touch is then offset by that distance turned through twice the slope angle.
	 */
	Point CalVirtualStartPoint(Point pt) {
		Point result = new Point(pt.x, pt.y);
		double angle;
		Point basept = GetBasePoint();
		int virtual_dx, virtual_dy;
		float slope = 0.0f;
		int dx = pt.x - PAGE_CENTER_MIDDLE.x;
		int dy = pt.y - PAGE_CENTER_MIDDLE.y;
		// A touch straight above or below the centre counts as slope 0, which puts the anchor at
		// the centre height.
		if (dx == 0)
			slope = 0;
		else
			slope =  (float)dy / (float)dx;
		
		angle = Math.atan(slope);

		m_anchor_point.x = basept.x;
		m_anchor_point.y = PAGE_CENTER_MIDDLE.y + (int) (Math.tan(angle) * (double) (PAGE_SIZE.x));

		m_diff_anchor_base = Math.abs(basept.y - m_anchor_point.y);

		virtual_dx = (int) (Math.sin(2 * angle) * (double) (m_diff_anchor_base));
		virtual_dy = (int) (Math.cos(2 * angle) * (double) (m_diff_anchor_base));

		// Bottom bases negate the vertical offset and top bases the horizontal one, which sets the
		// direction of the reflection.
		if (basept.y < PAGE_CENTER_MIDDLE.y)
			virtual_dy *= -1;
		else
			virtual_dx *= -1;

		m_virtual_point.x = pt.x + virtual_dx;
		m_virtual_point.y = pt.y + virtual_dy;

		result.x = m_virtual_point.x;
		result.y = m_virtual_point.y;
		return result;

	}

	/**
	 * Reflects a move point like CalVirtualStartPoint but takes the angle from the stored anchor.
	 * With isneedchangebasept, the distance becomes -(height - stored distance), so height 600 and
	 * distance 220 give -380; base y is also mirrored, and both offsets are negated at the end.
	 */
	Point CalVirtualCurPoint(Point pt, boolean isneedchangebasept) {
		Point result = new Point(pt.x, pt.y);
		double angle;
		float slope = 0.0f;
		Point basept = GetBasePoint();
		int diff_anchor_base = m_diff_anchor_base;
		int virtual_dx, virtual_dy;
		if (isneedchangebasept) {
			diff_anchor_base = (PAGE_SIZE.y - m_diff_anchor_base) * -1;
			basept.y *= -1;
		}

		int dx = m_anchor_point.x - pt.x;
		int dy = m_anchor_point.y - pt.y;
		// A touch at the anchor's x counts as slope 0, so the division never has a zero divisor.
		if (dx == 0)
			slope = 0;
		else
			slope = (float)dy / (float)dx;
		angle = Math.atan(slope);

		virtual_dx = (int) (Math.sin(2 * angle) * (double) (diff_anchor_base));
		virtual_dy = (int) (Math.cos(2 * angle) * (double) (diff_anchor_base));

		if (basept.y < PAGE_CENTER_MIDDLE.y)
			virtual_dy *= -1;
		else
			virtual_dx *= -1;
		if (isneedchangebasept) {
			virtual_dy *= -1;
			virtual_dx *= -1;
		}
		m_virtual_point.x = pt.x + virtual_dx;
		m_virtual_point.y = pt.y + virtual_dy;

		result.x = m_virtual_point.x;
		result.y = m_virtual_point.y;
		return result;
	}

	/**
	 * Sets the flag and returns true only when the touch is within a third of the width from the
	 * base x and |y| < h/6 (integer division). For 600×600 with base x 600, (450,50) qualifies and
	 * (450,120) does not.
	 */
	boolean CalIsNeedMiddleFlip(Point pt) {
		boolean result = true;
		Point basept = GetBasePoint();
		if (Math.abs(basept.x - pt.x) < (PAGE_SIZE.x / 3)
				&& pt.y < (PAGE_SIZE.y / 6) && pt.y > (-PAGE_SIZE.y / 6)) {
			SetIsNeedMiddleFlip(true);
		} else {
			SetIsNeedMiddleFlip(false);
			result = false;
		}
		return result;
	}

	void SetIsNeedMiddleFlip(boolean value) {
		m_isneedmiddleflip = value;
	}

	/**
	 * Returns a copy, so callers cannot move the stored anchor.
	 */
	Point GetAnchorPoint() {
		Point result = new Point(m_anchor_point.x, m_anchor_point.y);
		if (result == null)
			result = null;
		return result;
	}

	/**
	 * Gives the corner on the other side at the base corner's height: 0 gives right top, 1 right
	 * bottom, 2 left top and 3 left bottom. Any other type leaves (0,0), and a middle flip
	 * replaces y with the anchor's y.
	 */
	Point GetSymmetryPoint() {

		Point pos = new Point();
		if (m_flip_type == 0) {
			pos.x = PAGE_RIGHT_TOP.x;
			pos.y = PAGE_RIGHT_TOP.y;
		} else if (m_flip_type == 1) {
			pos.x = PAGE_RIGHT_BOTTOM.x;
			pos.y = PAGE_RIGHT_BOTTOM.y;
		} else if (m_flip_type == 2) {
			pos.x = PAGE_LEFT_TOP.x;
			pos.y = PAGE_LEFT_TOP.y;
		} else if (m_flip_type == 3) {
			pos.x = PAGE_LEFT_BOTTOM.x;
			pos.y = PAGE_LEFT_BOTTOM.y;
		}
		if (m_isneedmiddleflip) {
			pos.y = m_anchor_point.y;
		}

		return pos;

	}

	/**
	 * Returns the live Page that each CalPageTransformParameter call overwrites, not a snapshot.
	 */
	Page GetBackPage() {
		return m_back_page;
	}

	Page GetNextPage() {
		return m_next_page;
	}

	/**
	 * Values 0 to 3 name the grabbed corner (see CalBaseType). init and Reset set 5, and 4 or 5
	 * make CalPageTransformParameter return early.
	 */
	int m_flip_type = 5;

	/**
	 * Defaults to horizontal; it affects CalStartPagingPoint and the shadow normalisation in
	 * CalPageTransformParameter.
	 */
	PagingDirection mPagingDirection = PagingDirection.HORIZONTAL;

	public void setPagingDirection(PagingDirection direction) {
		mPagingDirection = direction;
	}

}
