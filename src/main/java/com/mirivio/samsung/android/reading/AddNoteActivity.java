/*
 * Lets the user write or edit the note for a highlight received in the "HIGHLIGHT_INTENT_PARAM"
 * extra. The highlighted passage is shown in a styled web view in the top pane, above a text
 * editor in the bottom pane, and two drag handles let the user resize the panes. onCreate reads
 * night mode and the highlight first, then wires the buttons, the passage view, the editor, the
 * editor colours and the default split, in that order, because each step uses fields set by an
 * earlier one. Saving returns the updated highlight in the result intent, and stores it through
 * the repository only for add-note requests.
 */
package com.mirivio.samsung.android.reading;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.KoboActivity;
import com.mirivio.samsung.android.ui.StyledTextWebView;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AnalyticsTracker;

public class AddNoteActivity extends KoboActivity {
	public static final int REQUEST_EDIT_NOTE = 0x02c7; // 711
	public static final int REQUEST_ADD_NOTE = 0x02c8; // 712

	public static final String EXTRA_REFRESH_UPON_SAVING = "REFRESH_UPON_SAVING";

	private Highlight highlight;
	protected RelativeLayout bottomPane;
	protected RelativeLayout topPane;
	protected EditText noteText;
	private View saveButton;
	protected boolean nightMode;

	protected StyledTextWebView styledTextView;

	@Override
	public void finish() {
		super.finish();
		// Finishing skips the transition through UIHelper, and this also covers the cancel and
		// save paths, which both call finish().
		UIHelper.INSTANCE.skipTransition(this);
	}

	private void setupButtons() {
		if (highlight.isAnnotation()) {
			((TextView) this.findViewById(R.id.t)).setText(R.string.bp);
		}
		this.saveButton = findViewById(R.id.s);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read before setAnnotation(true) below, so the annotate event is reported only
				// when a plain highlight first becomes a note, not when an existing note is
				// edited.
				boolean shouldReportAnnotate = !AddNoteActivity.this.highlight.isAnnotation();
				AddNoteActivity.this.highlight.setHighlightText(noteText.getText().toString());
				AddNoteActivity.this.highlight.setAnnotation(true);
				// The launching intent is reused as the result, so the caller gets its original
				// extras back (request code, refresh flag) along with the updated highlight.
				Intent data = getIntent();
				data.putExtra("HIGHLIGHT_INTENT_PARAM", AddNoteActivity.this.highlight);
				setResult(RESULT_OK, data);
				// For edit requests the highlight is only handed back in the result, and nothing
				// is saved here.
				if (isAddNoteRequest()) {
					repository.saveHighlight(highlight);
					if (data.getBooleanExtra(EXTRA_REFRESH_UPON_SAVING, false)) {
						ActivitiesManager.instance.notifyActivities(LibraryInformationPage.class, ContentSource.FROM_LOCAL);
					}
					if (shouldReportAnnotate) {
						AnalyticsTracker.getInstance().reportAnnotateBook();
					}
				}
				finish();
			}
		});
		findViewById(R.id.q).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setupNoteEditor() {
		noteText = (EditText)findViewById(R.id.r);
		noteText.setText(highlight.getHighlightText());
		noteText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Save stays disabled while the editor is empty, so an empty note cannot be saved.
				saveButton.setEnabled(s.length() > 0);
			}
		});
		// Needed because setText above ran before the watcher was attached, so the watcher never
		// saw the starting text.
		saveButton.setEnabled(noteText.getText().length() > 0);


		topPane = (RelativeLayout)findViewById(R.id.cR);
		bottomPane = (RelativeLayout)findViewById(R.id.el);
		ImageView topDragHandle = (ImageView)findViewById(R.id.ek);
		ImageView bottomDragHandle = (ImageView)findViewById(R.id.ej);
		// Dragging is enabled only when the layout has both handles; otherwise the split stays at
		// the default weights.
		if ((topDragHandle != null) && (bottomDragHandle != null)) {
			final View.OnTouchListener dragListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The touch Y is relative to the handle, so it works as a delta that moves the
					// split: with top 300 and bottom 500 and Y = 40, the new sizes are 340 and
					// 460. A move that would leave either pane at or below the small margin is
					// ignored.
					float dragX = event.getY();
					int topHeight = topPane.getHeight() + (int)dragX;
					int bottomHeight = bottomPane.getHeight() - (int)dragX;

					int minimumSize = DeviceUiConfig.instance.getMarginSmall();
					if ((topHeight > minimumSize) && (bottomHeight > minimumSize)) {
						setPaneHeights(bottomHeight, topHeight);
					}
					// Consumes every event, so the handle keeps getting the move events of the
					// gesture.
					return true;
				}
			};
			topDragHandle.setOnTouchListener(dragListener);
			bottomDragHandle.setOnTouchListener(dragListener);
		}
		noteText.requestFocus();
	}

	private void applyTextStyle() {
		String highlightText = highlight.getStartingText();
		int backgroundColor = getResources().getColor(DeviceUiConfig.instance.getBackgroundColor(nightMode));
		String textColor = DeviceUiConfig.instance.getLabelText(nightMode);
		String highlightedTextColor = DeviceUiConfig.instance.getSecondaryLabelText(nightMode);

		TextView highlightLabel = (TextView)findViewById(R.id.fF);
		highlightLabel.setBackgroundColor(backgroundColor);
		highlightLabel.setTypeface(settings.getFontFamily().getTypeface(), Typeface.ITALIC);

		styledTextView = (StyledTextWebView)findViewById(R.id.u);
		styledTextView.setVerticalScrollBarEnabled(true);
		styledTextView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		styledTextView.setBackgroundColor(backgroundColor);
		styledTextView.setTextColor(textColor);
		styledTextView.setSecondaryTextColor(highlightedTextColor);
		styledTextView.loadHtml(highlightText);
	}

	private void resetPaneSplit() {
		// The first resource value is the bottom weight and the second is the top weight, matching
		// setPaneHeights' parameter order.
		setPaneHeights(DeviceUiConfig.instance.getIntegerValue(R.integer.b), DeviceUiConfig.instance.getIntegerValue(R.integer.a));
	}

	/**
	 * Each pane gets height 0 plus a weight, so LinearLayout splits the space by the ratio of the
	 * two values; the pixel heights from a drag therefore act as weights.
	 */
	protected void setPaneHeights(int bottomHeight, int topHeight) {
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, bottomHeight);
		bottomPane.setLayoutParams(linearParams);
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, topHeight);
		topPane.setLayoutParams(linearParams);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A configuration change discards any dragged split and restores the default weights.
		resetPaneSplit();
	}

	protected boolean isAddNoteRequest() {
		// A missing request code reads as -1, so the activity is then treated as an edit.
		return getIntent().getIntExtra(EXTRA_REQUEST_CODE, -1) == REQUEST_ADD_NOTE;
	}
	
	@Override
	protected boolean usesWakeLock() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isAddNoteRequest()) {
			// The soft keyboard is kept hidden when the screen opens for a new note.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		setContentView(getLayoutId());

		// Must be read before applyTextStyle and applyEditorColors, which both pick colours from
		// it.
		nightMode = settings.isNightMode();

		Intent i = getIntent();
		// The highlight must be present, because every setup step below dereferences it.
		highlight = (Highlight) i.getSerializableExtra("HIGHLIGHT_INTENT_PARAM");

		// setupButtons must run before setupNoteEditor, whose watcher and initial enable state use
		// saveButton.
		setupButtons();
		applyTextStyle();
		setupNoteEditor();
		applyEditorColors();
		// Runs last, because topPane and bottomPane are only assigned in setupNoteEditor.
		resetPaneSplit();
	}

	/**
	 * Subclasses can override the layout and the editor colours, but the layout must still contain
	 * every view id looked up here.
	 */
	protected int getLayoutId() {
		return R.layout.b;
	}

	protected void applyEditorColors() {
		noteText.setBackgroundResource(nightMode? R.drawable.x : R.drawable.w);
		noteText.setTextColor(getResources().getColor(nightMode ? R.color.b : R.color.a));
	}
}
