/*
 * Lists the five font sizes, each pairing a localized name with a device-specific size from
 * DeviceInfo. It keeps string arrays of names and sizes, indexed by ordinal, for settings lists.
 * getDisplayNames reloads the names when ContentRepository reports a language change against
 * savedSize.
 */
package com.mirivio.samsung.android.reading;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceInfo;

public enum FontSize
{
    SMALLEST(R.string.bS, DeviceInfo.instance.getFontSizeSmall()),
    SMALLER(R.string.bR, DeviceInfo.instance.getFontSizeMedium()),
    NORMAL(R.string.bQ, DeviceInfo.instance.getFontSizeLarge()),
    LARGER(R.string.bO, DeviceInfo.instance.getFontSizeXLarge()),
    LARGEST(R.string.bP, DeviceInfo.instance.getFontSizeHuge());

    private int resId;
    private String displayName;
    private int sizeValue;

    private static String[] displayNames = new String[FontSize.values().length];
    private static final String[] sizeValues = new String[FontSize.values().length];
    /**
     * Static initializers run in textual order, so this is set before the static block below fills
     * the arrays. It holds the language code the names were loaded for.
     */
    private static String savedSize = ContentRepository.getInstance().getLanguageCode();

    static
    {
        for (FontSize value : FontSize.values())
        {
            displayNames[value.ordinal()] = value.displayName;
            sizeValues[value.ordinal()] = String.valueOf(value.sizeValue);
        }
    }
    
    FontSize(int resId, int sizeValue)
    {
        this.resId = resId;

        this.displayName = Application.getAppContext().getResources().getString(resId);
        this.sizeValue = sizeValue;
    }

    /**
     * Returns the first constant in declaration order whose device size equals value, so if two
     * constants share a size the earlier one wins. An unmatched value gives NORMAL.
     */
    public static FontSize fromValue(int value)
    {
        for (int i = 0; i < FontSize.values().length; i++)
        {
            if (FontSize.values()[i].getSizeValue() == value)
            {
                return FontSize.values()[i];
            }
        }
        return NORMAL;
    }

    public static String[] getDisplayNames()
    {
        if (ContentRepository.getInstance().updateLanguage(savedSize))
        {
            savedSize = ContentRepository.getInstance().getLanguageCode();
            for (FontSize value : FontSize.values())
            {
                displayNames[value.ordinal()] = value.getDisplayName();
            }

        }
        return displayNames;
    }

    public static String[] getSizeValues()
    {
        return sizeValues;
    }

    public String getDisplayName()
    {
        displayName = Application.getAppContext().getResources().getString(resId);
        return displayName;
    }

    public int getSizeValue()
    {
        return sizeValue;
    }
}
