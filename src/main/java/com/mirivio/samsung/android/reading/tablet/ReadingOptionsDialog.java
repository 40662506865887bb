/*
 * Presents tablet reading options in three tabs and edits a copy of the stored reading settings
 * until the user saves or cancels. onCreate finds the views and wires the listeners; loadSettings
 * runs only through reset, which needs those views. The listeners in this package write into
 * settingsAfter while settingsBefore keeps the loaded values. Night mode is applied to the viewer
 * at once and undone by revertNightMode on cancel, while other changes reach SettingsImpl and the
 * viewer only through saveSettings. Both settings objects, the tab and the last touched spinner
 * are carried across instance state save and restore.
 */
package com.mirivio.samsung.android.reading.tablet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.reading.FontFamily;
import com.mirivio.samsung.android.reading.FontSize;
import com.mirivio.samsung.android.reading.ReadingSettings;

/**
 * Reading options dialog for tablets; loads the current reading settings
 * and stores the changed ones
 *
 */
public class ReadingOptionsDialog extends Dialog {
	/**
	 * First Tab ordinal
	 */
	static final int TAB_FIRST = 0;
	/**
	 * Second Tab Ordinal
	 */
	static final int TAB_SECOND = 1;
	/**
	 * Third Tab Ordinal
	 */
	static final int TAB_THIRD = 2;
	/**
	 * Current selected Tab
	 */
	private int currentTab;
	/**
	 * Id of the last touched spinner, saved so its popup can be reopened
	 */
	int displayedSpinnerId = NO_SPINNER;
	/**
	 * Spinner Null Id
	 */
	static final int NO_SPINNER = -1;

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; a value is only found
	 * on restore if both use the same key.
	 */
	private static final String KEY_CURRENT_TAB_INDEX = "kobo:currentTabIndex";
	private static final String KEY_OPTIONS_BEFORE = "kobo:optionsValuesBefore";
	private static final String KEY_OPTIONS_AFTER = "kobo:optionsValuesAfter";
	private static final String KEY_PAGE_TRANSITION_INDEX = "pageTransitionIndexBeforeTwoPageViewSelected";
	private static final String KEY_DISPLAYED_SPINNER = "displayedSpinner";

	/**
	 * Settings reference before user chooses reading
	 * options
	 */
	private ReadingSettings settingsBefore;
	/**
	 * Settings reference after user chooses reading
	 * options
	 */
	ReadingSettings settingsAfter;

	/**
	 * Viewer Reference
	 */
	EPubViewerTablet viewer;
	/**
	 * Button references to display and activate
	 * tabs of reading options
	 */
	private Button firstTabButton;
	private Button secondTabButton;
	private Button thirdTabButton;
	
	private Button saveButton;
	/**
	 * ViewGroup references for tabs content
	 */
	private ViewGroup firstTabPanel;
	private ViewGroup secondTabPanel;
	private ViewGroup thirdTabPanel;

	private ToggleButton nightModeToggle;
	private SeekBar fontSizeSeekBar;
	private Spinner fontFamilySpinner;
	private Spinner viewModeSpinner;
	Spinner pageTransitionSpinner;

	/**
	 * Page transition position set aside by ViewModeSpinnerListener when view mode 1 forces
	 * position 0, and put back when another view mode is chosen.
	 */
	int pageTransitionIndex;

	/**
	 * The listeners are created with this dialog during field initialisation, before onCreate;
	 * they touch views and settings only when their events fire.
	 */
	private View.OnClickListener cancelClickListener = new CancelClickListener(this);

	private View.OnClickListener saveClickListener = new SaveClickListener(this);
	
	private DialogInterface.OnCancelListener dismissCancelListener = new DialogCancelListener(this);
	
	private View.OnClickListener firstTabListener = new com.mirivio.samsung.android.reading.tablet.FirstTabClickListener(this);

	private View.OnClickListener secondTabListener = new SecondTabClickListener(this);
	
	private View.OnClickListener thirdTabListener = new ThirdTabClickListener(this);
	
	private SeekBar.OnSeekBarChangeListener fontSizeListener = new FontSizeSeekBarListener(this);
	
	private AdapterView.OnItemSelectedListener fontFamilyListener = new FontFamilySpinnerListener(this);
	
	/**
	 * Flips settingsAfter.nightMode on each click and applies it to the viewer right away.
	 */
	private View.OnClickListener nightModeToggleListener = new TwoPageToggleListener(this);
	
	private AdapterView.OnItemSelectedListener pageTransitionListener = new PageTransitionSpinnerListener(this);
	
	private AdapterView.OnItemSelectedListener viewModeListener = new ViewModeSpinnerListener(this);

	/**
	 * The viewer serves as the dialog's context and receives the night mode, page flip and error
	 * calls.
	 */
	public ReadingOptionsDialog(EPubViewerTablet viewer) {
		super(viewer, R.style.G);
		this.viewer = viewer;
	}
	
	/**
	 * Show the specified reading options tab
	 */
	final void showTab(final int tabIndex) {
		// For 0, 1 or 2 exactly one tab button is selected and one panel shown; any other index
		// deselects and hides all three, yet is still kept in currentTab.
		currentTab = tabIndex;
		firstTabButton.setSelected(tabIndex == TAB_FIRST);
		secondTabButton.setSelected(tabIndex == TAB_SECOND);
		thirdTabButton.setSelected(tabIndex == TAB_THIRD);
		firstTabPanel.setVisibility(tabIndex == TAB_FIRST ? View.VISIBLE : View.GONE);
		secondTabPanel.setVisibility(tabIndex == TAB_SECOND ? View.VISIBLE : View.GONE);
		thirdTabPanel.setVisibility(tabIndex == TAB_THIRD ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * With five FontSize values, progress 4 gives values()[4]'s size, while progress 5 or -1 gives
	 * NORMAL's size.
	 */
	final int fontSizeFromIndex(final int progress) {
		return progress >= 0 && progress < FontSize.values().length ? FontSize.values()[progress].getSizeValue() : FontSize.NORMAL.getSizeValue();
	}
	private void setupFontControls() {
		fontSizeSeekBar = (SeekBar) this.findViewById(R.id.co);
		// Each bar position from 0 to this max is a FontSize ordinal, which loadSettings and
		// fontSizeFromIndex both rely on.
		fontSizeSeekBar.setMax(FontSize.values().length - 1);
		fontSizeSeekBar.setOnSeekBarChangeListener(fontSizeListener);
		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
				R.layout.o, FontFamily.getDisplayNames());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fontFamilySpinner = (Spinner) this.findViewById(R.id.cv);
		fontFamilySpinner.setAdapter(adapter);
		fontFamilySpinner.setOnItemSelectedListener(fontFamilyListener);
		// Records this spinner's id when it is touched, so a restored dialog can reopen its popup.
		fontFamilySpinner.setOnTouchListener(new SpinnerTouchListener(R.id.cv));
	}
	
	private void setupNightModeControls() {
		nightModeToggle = (ToggleButton)findViewById(R.id.ee);
		nightModeToggle.setOnClickListener(nightModeToggleListener);
		// When isNotPartnerAffiliate() is false, the second tab button (R.id.bh) and R.id.fq are
		// hidden.
		if (!DeviceInfo.instance.isNotPartnerAffiliate()) {
			findViewById(R.id.bh).setVisibility(View.GONE);
			findViewById(R.id.fq).setVisibility(View.GONE);
		}
	}
	
	private void setupViewModeControls() {
		final ArrayAdapter<CharSequence> pageTransitionAdapter = ArrayAdapter.createFromResource(getContext(),
				R.array.o, R.layout.o);
		pageTransitionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pageTransitionSpinner = (Spinner) this.findViewById(R.id.eV);
		pageTransitionSpinner.setAdapter(pageTransitionAdapter);
		pageTransitionSpinner.setOnItemSelectedListener(pageTransitionListener);
		// The spinner refuses touches while the pending landscape layout is 1, the same case in
		// which ViewModeSpinnerListener forces it to position 0.
		pageTransitionSpinner.setOnTouchListener(new PageTransitionTouchListener(this, R.id.eV));
		// Outside isPartnerAffiliateDevice the spinner and R.id.eW are hidden, but its selection is
		// still loaded and tracked.
		if (!DeviceInfo.instance.isPartnerAffiliateDevice()) {
			findViewById(R.id.eW).setVisibility(View.GONE);
			pageTransitionSpinner.setVisibility(View.GONE);
		}

		// This spinner's position is stored as landscapeLayout, and loadSettings selects it by
		// that number.
		final ArrayAdapter<CharSequence> viewModeAdapter = ArrayAdapter.createFromResource(getContext(),
				R.array.g, R.layout.o);
		viewModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		viewModeSpinner = (Spinner)findViewById(R.id.dv);
		viewModeSpinner.setAdapter(viewModeAdapter);
		viewModeSpinner.setOnItemSelectedListener(viewModeListener);
		viewModeSpinner.setOnTouchListener(new SpinnerTouchListener(R.id.dv));
	}

	private void loadSettings() {
		// settingsAfter is a separate copy that the listeners edit. settingsBefore keeps the
		// loaded values so saveSettings and revertNightMode can compare against it.
		settingsBefore = SettingsImpl.getInstance().getReadingSettings();
		settingsAfter = new ReadingSettings(settingsBefore);

		// The stored font size is mapped back to its FontSize to place the bar at that ordinal.
		fontSizeSeekBar.setProgress(FontSize.fromValue(
				settingsBefore.fontSize).ordinal());
		fontFamilySpinner.setSelection(settingsBefore.fontFamily.ordinal());
		nightModeToggle.setChecked(settingsBefore.nightMode);
		pageTransitionSpinner.setSelection(settingsBefore.pageTransition);
		// Seeded from the spinner's actual position after selecting, so a later switch of view
		// mode away from 1 restores it.
		pageTransitionIndex = pageTransitionSpinner.getSelectedItemPosition();
        viewModeSpinner.setSelection(settingsBefore.landscapeLayout);
	}

	/**
	 * Writes the changed settings back to the reading settings and applies
	 * them to the viewer
	 */
	final void saveSettings() {
		// When ReadingSettings.equals finds no change, nothing is written and the page flip
		// delegate is not called.
		if (!settingsBefore.equals(settingsAfter)) {
			try {
				SettingsImpl.getInstance().setFontFamily(settingsAfter.fontFamily);
				SettingsImpl.getInstance().setFontSize(settingsAfter.fontSize);
				SettingsImpl.getInstance().setLandscapeLayout(settingsAfter.landscapeLayout);
				// Two-page mode is passed on only on isPartnerAffiliateDevice devices.
				boolean mode = DeviceInfo.instance.isPartnerAffiliateDevice() && settingsAfter.isPageFlip();
				// needsReload compares the edited settings with the loaded ones and decides
				// whether the delegate gets setBlocked or setEnabled with the same mode.
				if (settingsAfter.needsReload(settingsBefore)) {
					viewer.pageFlipDelegate.setBlocked(mode);	
				} else {
					viewer.pageFlipDelegate.setEnabled(mode);
				}
			}
			catch (Exception e) {
				// Any exception from the writes or the delegate is shown through the viewer and
				// not rethrown; SaveClickListener still dismisses the dialog afterwards.
				viewer.showError(e);
			}
		}
	}
	
	/**
	 * Restores the loaded night mode on the viewer only when the toggle changed it; settingsAfter
	 * keeps the edited value.
	 */
	final void revertNightMode() {
		if (settingsAfter.nightMode != settingsBefore.nightMode) {
			viewer.setNightMode(settingsBefore.nightMode);
		}
	}

	/**
	 * onCreate sets the initial enabled state from viewer.isLoadingChapter; these two methods let
	 * callers change it later.
	 */
	public void disableSaveButton() {
		saveButton.setEnabled(false);
	}
	
	public void enableSaveButton() {
		saveButton.setEnabled(true);
	}

	/**
	 * Must follow onCreate, since both steps use views found there; it also throws away unsaved
	 * edits by copying the stored settings again.
	 */
	public void reset() {
		showTab(TAB_FIRST);
		loadSettings();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every findViewById below needs the content view in place first.
		setContentView(R.layout.aA);

        DeviceUiConfig.instance.dimWindow(getWindow());

        findViewById(R.id.eo).setOnClickListener(cancelClickListener);
		saveButton = (Button)findViewById(R.id.ep);
		saveButton.setOnClickListener(saveClickListener);
		// Saving starts disabled while the viewer is loading a chapter.
		saveButton.setEnabled(!viewer.isLoadingChapter());
		firstTabButton = (Button)findViewById(R.id.cx);
		firstTabButton.setOnClickListener(firstTabListener);
		secondTabButton = (Button)findViewById(R.id.bh);
		secondTabButton.setOnClickListener(secondTabListener);
		thirdTabButton = (Button)findViewById(R.id.fl);
		thirdTabButton.setOnClickListener(thirdTabListener);

		firstTabPanel = (ViewGroup)findViewById(R.id.cw);
		secondTabPanel = (ViewGroup)findViewById(R.id.bg);
		thirdTabPanel = (ViewGroup)findViewById(R.id.fk);

		// These run after the tab buttons are bound, and setupNightModeControls may then hide the
		// second tab button bound above.
		setupFontControls();
		setupNightModeControls();
		setupViewModeControls();

		// Cancelling the dialog, not just the Cancel button, goes through revertNightMode, so
		// night mode is undone without saving.
		setOnCancelListener(dismissCancelListener);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved snapshots replace the fields directly, so restored edits survive without
		// loadSettings running again.
		settingsBefore = (ReadingSettings)savedInstanceState.getSerializable(KEY_OPTIONS_BEFORE);
		settingsAfter = (ReadingSettings)savedInstanceState.getSerializable(KEY_OPTIONS_AFTER);
		pageTransitionIndex = (Integer)savedInstanceState.getSerializable(KEY_PAGE_TRANSITION_INDEX);
		// Restores the visible tab through showTab, so buttons and panels match it.
		showTab(savedInstanceState.getInt(KEY_CURRENT_TAB_INDEX));

		displayedSpinnerId = savedInstanceState.getInt(KEY_DISPLAYED_SPINNER, NO_SPINNER);
		// A spinner touched before the save and not closed by a selection since then is reopened
		// with a simulated click; an id with no view is skipped.
		if (displayedSpinnerId != NO_SPINNER) {
			final View spinner = findViewById(displayedSpinnerId);
			if (spinner != null) {
				spinner.performClick();
			}
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		// The superclass bundle is extended, so the base dialog's own state stays alongside these
		// keys.
		final Bundle savedInstanceState = super.onSaveInstanceState();
		
		savedInstanceState.putInt(KEY_CURRENT_TAB_INDEX, currentTab);
		savedInstanceState.putSerializable(KEY_OPTIONS_BEFORE, settingsBefore);
		savedInstanceState.putSerializable(KEY_OPTIONS_AFTER, settingsAfter);
		// Stored boxed as an Integer, matching the Integer cast used on restore.
		savedInstanceState.putSerializable(KEY_PAGE_TRANSITION_INDEX, pageTransitionIndex);
		savedInstanceState.putInt(KEY_DISPLAYED_SPINNER, displayedSpinnerId);

		return savedInstanceState;
	}

	@Override
	protected void onStop() {
		// move the spinners (and the label between them) to the end of their panels
		firstTabPanel.removeView(fontFamilySpinner);
		firstTabPanel.addView(fontFamilySpinner);
		thirdTabPanel.removeView(pageTransitionSpinner);
		thirdTabPanel.addView(pageTransitionSpinner);	
		// The R.id.dw view is moved between the two spinners, so the third panel ends with the
		// page transition spinner, that view, then the view mode spinner.
		final View view = findViewById(R.id.dw);
		thirdTabPanel.removeView(view);
		thirdTabPanel.addView(view);
		thirdTabPanel.removeView(viewModeSpinner);
		thirdTabPanel.addView(viewModeSpinner);
		super.onStop();
	}
	
	/**
	 * Base touch listener for the dialog's spinners: it records which spinner was touched for
	 * onSaveInstanceState and returns false so the spinner still handles the touch and opens.
	 */
	class SpinnerTouchListener implements View.OnTouchListener {
		private int spinnerId;
		
		SpinnerTouchListener(final int spinnerId) {
			this.spinnerId = spinnerId;
		}
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// Each touch event overwrites the id; the spinners' item listeners reset it to
			// NO_SPINNER once a choice is made or nothing is selected.
			ReadingOptionsDialog.this.displayedSpinnerId = spinnerId;
			return false;
		}
	}
}
