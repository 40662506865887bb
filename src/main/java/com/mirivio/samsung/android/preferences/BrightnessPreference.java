/*
 * Shows a dialog preference that lets the user pick a screen brightness level or automatic
 * brightness, and reports the choice to a listener when the dialog closes. Levels start at 30: the
 * seek bar's progress of 0 to 225 is shifted up by 30 and clamped to SettingsImpl.MAX_BRIGHTNESS,
 * and moving the bar previews the level on the dialog's own window. When the system brightness
 * mode is automatic and the device is not a partner affiliate, the dialog shows a not-supported
 * message instead of the controls, and the summary shows a fixed string. Nothing is persisted
 * here; saving is left to the listener.
 */
package com.mirivio.samsung.android.preferences;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceUiConfig;

public class BrightnessPreference extends DialogPreference implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	public interface OnBrightnessChangeListener {
		void onBrightnessChanged(int newBrightness);
	}

	private OnBrightnessChangeListener brightnessListener;
	private SeekBar brightnessSeekBar;
	private CheckBox autoBrightnessBox;

	public BrightnessPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(false);
		setTitle(R.string.T);
		// The summary is computed at construction from the stored level or the system setting, and
		// again after each dialog close.
		updateSummary();
		setDialogTitle(R.string.T);
		setDialogLayoutResource(R.layout.i);
	}

	/**
	 * Updates the seekBar to reflect the given state. This updates the enabled
	 * state as well as the progress.
	 * 
	 * @param brightnessLevel
	 *            the level of the brightness seekBar, negative for automatic
	 *            brightness
	 */
	private void updateSeekBar(int brightnessLevel) {
		// Does nothing before the dialog view is bound, since the seek bar is only assigned in
		// onBindDialogView.
		if (brightnessSeekBar != null) {
			int displayedBrightness = brightnessLevel;
			// a negative level means automatic brightness; show the system level
			if (brightnessLevel < 0) {
				brightnessSeekBar.setEnabled(DeviceUiConfig.instance.isPartnerAffiliateDevice());
				displayedBrightness = getSystemBrightness();
			} else {
				brightnessSeekBar.setEnabled(true);
			}
			// Converts a level to progress: a system brightness of 0 clamps to 30 and gives
			// progress 0, and level 200 gives progress 170.
			brightnessSeekBar.setProgress(clampBrightness(displayedBrightness) - 30);
		}
	}

	/**
	 * Returns UNSET_BRIGHTNESS when the controls were never bound. This includes the case where
	 * onBindDialogView returned early because brightness cannot be adjusted, since
	 * autoBrightnessBox is never assigned then.
	 */
	private int getSelectedBrightness() {
		if (brightnessSeekBar == null || autoBrightnessBox == null) {
			return SettingsImpl.UNSET_BRIGHTNESS;
		}
		// -1 stands for automatic brightness
		if (autoBrightnessBox.isChecked()) {
			return SettingsImpl.UNSET_BRIGHTNESS;
		}
		// else return the progress +30 because 30 is the minimum value for
		// brightness
		return clampBrightness(brightnessSeekBar.getProgress() + 30);
	}

	private int clampBrightness(int brightness) {
		// Keeps levels between 30 and SettingsImpl.MAX_BRIGHTNESS; for example, 10 becomes 30.
		return Math.min(SettingsImpl.MAX_BRIGHTNESS, Math.max(30, brightness));
	}

	private float brightnessToFraction(int brightnessLevel) {
		// Maps the 0 to 255 scale onto the window's 0 to 1 scale: 128 gives about 0.502.
		return brightnessLevel / 255.0f;
	}

	private boolean canAdjustBrightness() {
		if (DeviceUiConfig.instance.isPartnerAffiliateDevice()) {
			return true;
		}

		ContentResolver resolver = getContext().getContentResolver();
		// A missing mode setting is read as manual, so on non-partner devices only an explicit
		// automatic mode blocks adjustment.
		int modeVal = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		return modeVal != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	private int getSystemBrightness() {
		// Falls back to 0 when the setting is missing; callers clamp that value to 30.
		return Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	/**
	 * Changes only this dialog's window brightness, as a preview, and does nothing when the dialog
	 * or its window is gone.
	 */
	private void applyWindowBrightness(int brightnessLevel) {
		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}
		Window window = dialog.getWindow();
		if (window == null) {
			return;
		}
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.screenBrightness = brightnessToFraction(brightnessLevel);
		window.setAttributes(lp);
	}

	/**
	 * Returns the brightness summary as a percentage to display in the
	 * preference summary pane.
	 */
	private String getBrightnessSummary() {
		if (!canAdjustBrightness()) {
			return getContext().getString(R.string.hD);
		}

		int brightness = SettingsImpl.getInstance().getBrightnessLevel();
		if (brightness == SettingsImpl.UNSET_BRIGHTNESS) {
			brightness = getSystemBrightness();
		}
		// Gives a percentage of the 255 scale, passed as a float to the format string: level 128
		// gives about 50.2.
		float val = brightness / 255.0f * 100;
		return getContext().getString(R.string.S, val);
	}

	public void updateSummary() {
		setSummary(getBrightnessSummary());
	}

	public void setBrightnessChangeListener(OnBrightnessChangeListener listener) {
		this.brightnessListener = listener;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		ViewGroup autoBrightnessContainer = (ViewGroup) view.findViewById(R.id.gQ);
		brightnessSeekBar = (SeekBar) view.findViewById(R.id.ac);
		TextView notSupportedText = (TextView) view.findViewById(R.id.gP);

		final boolean canAdjust = canAdjustBrightness();
		autoBrightnessContainer.setVisibility(canAdjust ? View.VISIBLE : View.GONE);
		brightnessSeekBar.setVisibility(canAdjust ? View.VISIBLE : View.GONE);
		notSupportedText.setVisibility(canAdjust ? View.GONE : View.VISIBLE);
		if (!canAdjust) {
			return;
		}

		// a stored level of -1 means automatic brightness
		int brightnessLevel = SettingsImpl.getInstance().getBrightnessLevel();
		final boolean isAutoMode = (brightnessLevel == SettingsImpl.UNSET_BRIGHTNESS);
		autoBrightnessBox = (CheckBox) view.findViewById(R.id.gO);
		if (DeviceUiConfig.instance.isPartnerAffiliateDevice()) {
			// On partner affiliate devices the auto-brightness row is set to GONE, and the check
			// box gets neither its stored state nor a listener.
			AppUtils.setChildVisibility(view, R.id.gQ, View.GONE);
		} else {
			autoBrightnessBox.setChecked(isAutoMode);
			autoBrightnessBox.setOnCheckedChangeListener(this);

			autoBrightnessContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					autoBrightnessBox.toggle();
				}
			});
		}
		// The max must be set before updateSeekBar: 225 plus the offset of 30 covers levels up to
		// 255, and the default max of 100 would cut off higher progress values.
		brightnessSeekBar.setMax(225);
		updateSeekBar(brightnessLevel);
		// Registered after the initial progress is set, so opening the dialog does not trigger a
		// brightness preview on the window.
		brightnessSeekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int brightness;
		// Checking the box shows the system level on the seek bar, which stays enabled only on
		// partner affiliate devices; unchecking it starts manual editing from the current system
		// level.
		if (isChecked) {
			brightness = SettingsImpl.UNSET_BRIGHTNESS;
		} else {
			brightness = getSystemBrightness();
		}
		updateSeekBar(brightness);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled dialog re-sends the stored level, so the listener is called on every close,
		// not only on confirmation.
		int newBrightness = positiveResult ? getSelectedBrightness() : SettingsImpl.getInstance().getBrightnessLevel();
		if (brightnessListener != null) {
			brightnessListener.onBrightnessChanged(newBrightness);
		}
		updateSummary();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Previews on every progress change, whether it comes from the user or from updateSeekBar
		// once the listener is set.
		applyWindowBrightness(clampBrightness(progress + 30));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
