/*
 * Screen orientation choices, each pairing a label resource with an ActivityInfo orientation
 * constant. A static block fills two parallel arrays indexed by ordinal, one with labels and one
 * with the string forms of the values. getLabels rebuilds the labels when ContentRepository
 * reports a language change.
 */
package com.mirivio.samsung.android.reading;

import android.content.pm.ActivityInfo;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;

public enum OrientationType {
    AUTOMATIC(R.string.dT, ActivityInfo.SCREEN_ORIENTATION_SENSOR),
    PORTRAIT(R.string.dV, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(R.string.dU, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    private int labelResId;
    private String label;
    private int value;
    private static String preferenceKey;
    /**
     * These initializers run after the enum constants exist, so values() can be called here; the
     * static block below then fills both arrays.
     */
    private static final  String[] labels = new String[values().length];
    private static final  String[] values = new String[values().length];

    OrientationType(int resId, int value) {
        this.labelResId = resId;
        this.label = Application.getAppContext().getResources().getString(resId);
        this.value = value;
    }

    public String getLabel() {
        // The resource is read again on every call so the label follows the current locale, and
        // the cached label field is updated too.
        label = Application.getAppContext().getResources().getString(labelResId);
        return label;
    }

    public int getValue() {
        return value;
    }

    public static OrientationType fromValue(int value) {
        for (int i = 0; i < OrientationType.values().length; i++) {
            if (OrientationType.values()[i].getValue() == value) {
                return OrientationType.values()[i];
            }
        }
        // Unknown values fall back to AUTOMATIC instead of failing.
        return AUTOMATIC;
    }

    static {
       OrientationType[] types = values();
        for (OrientationType type : types) {
            labels[type.ordinal()] = type.label;
            values[type.ordinal()] = String.valueOf(type.value);
        }
    }

    public static String[] getLabels() {
        // Labels are reloaded when ContentRepository reports the stored key expired, and the current
        // user id is then stored as the new key. Each call returns the same array.
        if (ContentRepository.getInstance().updateLanguage(preferenceKey)) {
            // The current language code becomes the stored key; preferenceKey is null until the
            // first time this branch runs.
            preferenceKey = ContentRepository.getInstance().getLanguageCode();
            for (OrientationType type : values()) {
                labels[type.ordinal()] = type.getLabel();
            }
        }
        return labels;
    }

    public static String[] getValues() {
        // Both getters return the shared arrays themselves, so a change made by one caller is seen
        // by every later caller.
        return values;
    }

    public static int getAutomaticValue() {
        return  AUTOMATIC.value;
    }
}
