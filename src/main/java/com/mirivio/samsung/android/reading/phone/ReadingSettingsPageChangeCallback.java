/*
 * Lets a preview tell the settings page to close its progress dialog.
 */
package com.mirivio.samsung.android.reading.phone;

public interface ReadingSettingsPageChangeCallback {

    void dismissProgressDialog();

}
