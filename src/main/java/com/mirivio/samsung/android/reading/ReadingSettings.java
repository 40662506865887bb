/*
 * Holds a reader's display preferences as public fields and decides which changes force the book
 * to be laid out again. Page transition is stored as an int derived from a boolean. The landscape
 * layout is read through the current orientation. equals and hashCode cover the same eight fields,
 * so settings compare as values.
 */
package com.mirivio.samsung.android.reading;

import android.content.res.Configuration;

import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.ui.UIHelper;

import java.io.Serializable;

public class ReadingSettings implements Serializable {
    private static final long serialVersionUID = 6589792035662353828L;

    /**
     * The constructor produces only these two values, and isPageFlip tests for FLIP.
     */
    public static final int PAGE_TRANSITION_NONE = 0;
    public static final int PAGE_TRANSITION_FLIP = 1;

    public static final int LAYOUT_DEFAULT = 1;
    public static final int LAYOUT_ALTERNATE = 0;

    public int fontSize;
    public FontFamily fontFamily;
    public boolean nightMode;
    public int orientationType;
    public int pageTransition;
    public int landscapeLayout;
    public boolean turnPagesByVolumeButtons;
    public int brightnessLevel;

    public ReadingSettings(int fontSize, FontFamily fontFamily, boolean nightMode,
                           int orientationType, boolean isPageflip, int landscapeLayout,
                           boolean turnPagesByVolumeButtons, int brightnessLevel) {
        this.fontSize = fontSize;
        this.fontFamily = fontFamily;
        this.nightMode = nightMode;
        this.orientationType = orientationType;
        this.pageTransition = isPageflip ? PAGE_TRANSITION_FLIP : PAGE_TRANSITION_NONE;
        this.landscapeLayout = landscapeLayout;
        this.turnPagesByVolumeButtons = turnPagesByVolumeButtons;
        this.brightnessLevel = brightnessLevel;
    }

    public ReadingSettings(ReadingSettings settings) {
        this(settings.fontSize, settings.fontFamily, settings.nightMode,
                settings.orientationType, settings.pageTransition == PAGE_TRANSITION_FLIP,
                settings.landscapeLayout, settings.turnPagesByVolumeButtons, settings.brightnessLevel);
    }

    /**
     * Returns the landscape layout, or 0 while in portrait orientation.
     */
    public int getEffectiveLandscapeLayout() {
        // Portrait always yields 0, the same value as LAYOUT_ALTERNATE, whatever landscapeLayout
        // holds.
        return UIHelper.INSTANCE.getOrientation() == Configuration.ORIENTATION_PORTRAIT ?
                0 : this.landscapeLayout;
    }

    /**
     * Font size or family changes always require a reload. A landscape layout change does only
     * while in landscape, and a page flip change only on partner affiliate phones. Example: two
     * settings differing only in landscapeLayout return false in portrait and true in landscape.
     * Night mode, brightness, orientation type and volume-button turning never require one.
     */
    public boolean needsReload(ReadingSettings other) {
        // Font families are compared by reference, as in equals.
        boolean needsReload = fontSize != other.fontSize||
                fontFamily != other.fontFamily;
        needsReload = needsReload || (landscapeLayout != other.landscapeLayout
                && UIHelper.INSTANCE.getOrientation() == Configuration.ORIENTATION_LANDSCAPE);
        if (DeviceInfo.instance.isPartnerAffiliatePhone()) {
            needsReload = needsReload || other.isPageFlip() != isPageFlip();
        }
        return needsReload;
    }

    public boolean isPageFlip() {
        return pageTransition == PAGE_TRANSITION_FLIP;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReadingSettings) {
            ReadingSettings other = (ReadingSettings) obj;
            // All eight fields must match; fontFamily uses ==, which agrees with hashCode, since
            // the same reference hashes the same way.
            return other.fontSize == fontSize &&
                    other.fontFamily == fontFamily &&
                    other.nightMode == nightMode &&
                    other.orientationType == orientationType &&
                    other.pageTransition == pageTransition &&
                    other.landscapeLayout == landscapeLayout &&
                    other.turnPagesByVolumeButtons == turnPagesByVolumeButtons &&
                    other.brightnessLevel == brightnessLevel;
        }
        // For null or anything other than a ReadingSettings, this is Object identity, so the
        // result is false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Combines the equals fields with a multiplier of 31, wrapping on int overflow. With
        // brightnessLevel 5 and every other field zero, false or null, the hash is 5.
        int result = fontSize;
        result = 31 * result + (fontFamily != null ? fontFamily.hashCode() : 0);
        result = 31 * result + (nightMode ? 1 : 0);
        result = 31 * result + orientationType;
        result = 31 * result + pageTransition;
        result = 31 * result + landscapeLayout;
        result = 31 * result + (turnPagesByVolumeButtons ? 1 : 0);
        result = 31 * result + brightnessLevel;
        return result;
    }

    @Override
    public String toString() {
        return " fontSize: " + fontSize + "\n" +
                " fontFamily: " + fontFamily + "\n" +
                " isNightModeOn: " + nightMode + "\n" +
                " orientationType: " + orientationType + "\n" +
                " pageTransition: " + pageTransition + "\n" +
                " landscapeLayout: " + landscapeLayout + "\n" +
                " turnPagesByVolumeButtons: " + turnPagesByVolumeButtons + "\n" +
                " brightnessLevel: " + brightnessLevel;
    }
}
