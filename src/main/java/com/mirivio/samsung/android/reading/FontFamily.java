/*
 * Lists the reader's font families, each with a localized name, a key such as "serif" and a
 * Typeface, and keeps arrays of names and keys indexed by ordinal for settings lists. Names are
 * first read from resources when the constants are built. getDisplayNames re-reads them whenever
 * ContentRepository reports a language change against the stored code.
 */
package com.mirivio.samsung.android.reading;

import android.graphics.Typeface;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceUiConfig;

public enum FontFamily
{
    SERIF(R.string.bI, "serif", Typeface.SERIF),
    SANS_SERIF(DeviceUiConfig.instance.getAffiliateTextRes(), "sans-serif", Typeface.SANS_SERIF);

    private int resId;
    private String displayName;
    private String key;
    private Typeface typeface;

    /**
     * Filled by the static block once the constants exist. getDisplayNames returns this same
     * array, so a refresh changes it in place for every caller holding it.
     */
    private static String[] displayNames = new String[FontFamily.values().length];
    /**
     * Holds each constant's key, such as "serif", at its ordinal.
     */
    private static final String[] typefaceNames = new String[FontFamily.values().length];
    /**
     * The language code the names were last loaded for. The static block sets it, and
     * getDisplayNames updates it after each refresh.
     */
    private static String savedFamily;

    static
    {
        for (FontFamily value : FontFamily.values())
        {
            displayNames[value.ordinal()] = value.displayName;
            typefaceNames[value.ordinal()] = String.valueOf(value.key);
        }

        savedFamily = ContentRepository.getInstance().getLanguageCode();
    }
    
    FontFamily(int resId, String key, Typeface typeface)
    {
        this.resId = resId;
        this.displayName = Application.getAppContext().getResources().getString(resId);
        this.key = key;
        this.typeface = typeface;
    }

    /**
     * An ordinal that matches no constant returns SERIF.
     */
    public static FontFamily fromOrdinal(int ordinal)
    {
        for (FontFamily family : FontFamily.values())
        {
            if (family.ordinal() == ordinal)
            {
                return family;
            }
        }
        return getDefault();
    }

    /**
     * Unknown or null keys fall back to SERIF, because no key equals them.
     */
    public static FontFamily fromKey(String key)
    {
        for (FontFamily family : FontFamily.values())
        {
            if (family.getKey().equals(key))
            {
                return family;
            }
        }
        return getDefault();
    }

    public static String[] getDisplayNames()
    {
        if (ContentRepository.getInstance().updateLanguage(savedFamily))
        {
            savedFamily = ContentRepository.getInstance().getLanguageCode();
            for (FontFamily value : FontFamily.values())
            {
                displayNames[value.ordinal()] = value.getDisplayName();
            }
        }
        return displayNames;
    }

    public static String[] getTypefaceNames()
    {
        return typefaceNames;
    }

    public static FontFamily getDefault()
    {
        return SERIF;
    }

    public String getDisplayName()
    {
        displayName = Application.getAppContext().getResources().getString(resId);
        return displayName;
    }

    public String getKey()
    {
        return key;
    }
    
    public Typeface getTypeface()
    {
        return typeface;
    }
}
