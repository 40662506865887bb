/*
 * Reading overlay for the EPub viewer with a seek bar and a thumb button, plus a custom Toast hint
 * showing the current span text, a page label and a percent label. Most methods take the viewer's
 * ReadingState and read from it or write its interrupted and loading flags. Fading in stops the
 * viewer updating the bookmark and fading out turns that back on. The AppearingAnimationHandler
 * callbacks switch focusability and visibility as the fade animations run, and setInputListener
 * routes seek bar and thumb events to one listener.
 */
package com.mirivio.samsung.android.reading;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.ui.AppearingAnimationHandler;
import com.mirivio.samsung.android.ui.UIHelper;

public class EPubScrubber extends FrameLayout implements AppearingAnimationHandler {

	protected EPubViewerBase viewer;
	private Toast hintToast;
	private SeekBar seekBar;
	private ImageView thumbView;
	private boolean focusEnabled = false;
	private AlphaAnimation fadeOutAnimation;
	private AlphaAnimation fadeInAnimation;
	private boolean placeholderPending;

	/**
	 * The two spacer views are set to one sixth of the screen width and 1 pixel high, so a
	 * 1080-pixel-wide screen gives 180-pixel spacers.
	 */
	private Toast createHintToast(DisplayMetrics displayMetrics) {
		LinearLayout view = (LinearLayout) ((LayoutInflater) viewer.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.z, null, true);
		// The text is empty because the custom view set next replaces the Toast's own content.
		Toast hint = Toast.makeText(viewer, "", Toast.LENGTH_LONG);
		hint.setView(view);
		View hintTop = hint.getView().findViewById(R.id.bx);
		View hintBottom = hint.getView().findViewById(R.id.bA);
		hintTop.setLayoutParams(new LinearLayout.LayoutParams(displayMetrics.widthPixels/6, 1));
		hintBottom.setLayoutParams(new LinearLayout.LayoutParams(displayMetrics.widthPixels/6, 1));
		return hint;
	}

	public EPubScrubber(EPubViewerBase viewer) {
		super(viewer);
		this.viewer = viewer;
		LinearLayout layout = (LinearLayout) ((LayoutInflater)viewer.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.y, null, true);
		// Reads viewer.displayMetrics, so the viewer must have it set before the scrubber is
		// built.
		this.hintToast = createHintToast(viewer.displayMetrics);
		this.seekBar = (SeekBar)layout.findViewById(R.id.bB);
		this.thumbView = (ImageView)layout.findViewById(R.id.bu);
		addView(layout);
		this.fadeOutAnimation = UIHelper.INSTANCE.createFadeAnimation(this, false);
		this.fadeInAnimation = UIHelper.INSTANCE.createFadeAnimation(this, true);
	}

	private String getStringById(int id) {
		return getContext().getString(id);
	}

	private void showHint(ReadingState state, String topLineText, String middleLineText, String bottomLineText) {
		((TextView) this.hintToast.getView().findViewById(R.id.bv)).setText(topLineText);

		TextView middle = (TextView) this.hintToast.getView().findViewById(R.id.by);
		// TextUtils.isEmpty treats both null and "" as empty, and the middle line is then removed
		// from the layout.
		if (TextUtils.isEmpty(middleLineText))
			middle.setVisibility(View.GONE);
		else {
			middle.setVisibility(View.VISIBLE);
			middle.setText(middleLineText);
		}

		((TextView) this.hintToast.getView().findViewById(R.id.bz)).setText(bottomLineText);
		// The texts are always updated, but the Toast is shown only while the viewer is resumed
		// and this overlay is visible; an interrupted state gets the short duration.
		if (this.viewer.isViewerResumed() && getVisibility() == View.VISIBLE) {
			this.hintToast.setDuration(state.isInterrupted() ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
			this.hintToast.show();
		}
	}

	private void updateHint(ReadingState state) {
		// The placeholder request is one-shot: the next hint shows the fixed placeholder strings,
		// then the flag is cleared.
		if (this.placeholderPending) {
			showHint(state, this.getStringById(R.string.cC), "", this.getStringById(R.string.cB));
		} else {
			showHint(state, state.getCurrentSpanText(), formatPageLabel(state), formatPercentLabel(state));
		}
		this.placeholderPending = false;
	}

	private String formatPageLabel(ReadingState state) {
		// The page index is zero-based, so index 4 of 10 pages is shown as page 5 of 10.
		return String.format(this.getStringById(R.string.ea), (state.getPageIndex() + 1), state.getPageCount());
	}

	private String formatPercentLabel(ReadingState state) {
		// The progress is rounded and suffixed with "%" before formatting, so 42.6 becomes "43%".
		return String.format(this.getStringById(R.string.eO), ((int) Math.round(state.getCurrentSpanProgress())) + "%");
	}

	public void setInputListener(EPubViewerInputListener listener) {
		this.seekBar.setOnSeekBarChangeListener(listener);
		this.thumbView.setOnClickListener(listener);
	}

	public void updateProgress(ReadingState state) {
		this.seekBar.setProgress(state.getCurrentProgressUnits());
		updateHint(state);
	}

	public void prepareScrub(ReadingState state, final EPubViewerInputListener listener) {
		// The maximum is set before any progress, so setProgress later works within the state's
		// progress units.
		this.seekBar.setMax(state.getProgressUnits());
		// While the book is loading, no hint is shown: the state is marked interrupted, loading is
		// cleared and hiding the overlay is posted to run later.
		if (state.isLoading()) {
			state.setInterrupted(true);
			state.setLoading(false);
			post(new Runnable() {
				@Override
				public void run() {
					listener.hideOverlay(false);
				}
			});
		} else {
			updateProgress(state);
		}
	}

	public void setFocusEnabled(boolean focusable) {
		this.focusEnabled = focusable;
	}

	public boolean isFocusEnabled() {
		return this.focusEnabled;
	}

	public void requestPlaceholder() {
		this.placeholderPending = true;
	}

	public void fadeOutScrubber(ReadingState state) {
		// Fading out turns bookmark updates back on and clears the interrupted flag, undoing what
		// fadeInScrubber set.
		this.viewer.setShouldUpdateBookmark(true);
		state.setInterrupted(false);
		startAnimation(this.fadeOutAnimation);
	}

	public void setThumbEnabled(final boolean enabled) {
		// Posted to the view's message queue, so the thumb changes on the UI thread after the
		// current work.
		post(new Runnable() {
			@Override
			public void run() {
				EPubScrubber.this.thumbView.setEnabled(enabled);
			}
		});
	}

	public void cancelHint() {
		if (this.hintToast != null) {
			this.hintToast.cancel();
		}
	}

	public void fadeInScrubber(ReadingState state) {
		setVisibility(View.VISIBLE);
		this.viewer.setShouldUpdateBookmark(false);
		state.setInterrupted(true);
		// The thumb is enabled only when the reading position has changed.
		setThumbEnabled(state.hasPositionChanged());
		updateProgress(state);
		startAnimation(this.fadeInAnimation);
	}

	public void applyFocusable(final boolean focusable) {
		post(new Runnable() {
			@Override
			public void run() {
				EPubScrubber.this.setFocusable(focusable);
				EPubScrubber.this.seekBar.setFocusable(focusable);
			}
		});
	}
	
	public void dismissScrubber(ReadingState state) {
		// Setting loading before the fade means the next prepareScrub takes its loading branch and
		// hides the overlay instead of updating it.
		state.setLoading(true);
		this.fadeOutScrubber(state);
	}

	@Override
	public void onAppear(boolean fading) {
		// With fading true the overlay becomes focusable and visible; with fading false the
		// viewer's annotations are restored instead.
		applyFocusable(fading);
		if (fading) {
			setVisibility(View.VISIBLE);
		} else {
			this.viewer.restoreAnnotations();
		}
	}

	public void showPercentHint(ReadingState state) {
		showHint(state, state.getCurrentSpanText(), "", formatPercentLabel(state));
	}

	@Override
	public void onDisappear(boolean fading) {
		// Focusability is the inverse of the flag, and with fading false the hint is cancelled and
		// the overlay is removed from layout.
		applyFocusable(!fading);
		if (!fading) {
			cancelHint();
			setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the progress and thumb like fadeInScrubber, but without the animation, the flag
	 * changes or the bookmark toggle.
	 */
	void refreshState(ReadingState state) {
		updateProgress(state);
		setThumbEnabled(state.hasPositionChanged());
	}

	public void triggerAction(ReadingState state) {
		// Accepts a null state and acts only when the position has changed; the hint is cancelled
		// before performClick fires the listener given to setInputListener.
		if (state != null && state.hasPositionChanged()) {
			cancelHint();
			this.thumbView.performClick();
		}
	}
}
