/*
 * Two navigation targets whose names come from string resources chosen by DeviceUiConfig, so the
 * names depend on the current locale and the device UI config.
 */
package com.mirivio.samsung.android.util;

import android.content.Context;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.device.DeviceUiConfig;

public enum NavigationTarget {

    Cover,
    TabOrTOC;

    /**
     * Matches against those localized names and returns null when none match, including for a null
     * name.
     */
    public static NavigationTarget fromName(String name) {       
        if (Cover.getDisplayName().equals(name)) {
            return Cover;
        }
        else if (TabOrTOC.getDisplayName().equals(name)) {
            return TabOrTOC;
        }
        return null;
    }
    
    public String getDisplayName() {
        int coverResource = -1;
        switch (this) {            
            case Cover:
                coverResource = DeviceUiConfig.instance.getErrorTextRes();
                break;
            case TabOrTOC:
                coverResource = DeviceUiConfig.instance.getTabTitleRes();
                break;
        }    
        Context appContext = Application.getAppContext();
        return appContext.getString(coverResource);
    }
}
