package com.mirivio.samsung.android;

import com.mirivio.samsung.android.screens.ContentSource;

/**
 * Implemented by activities that register with ActivitiesManager to receive content-source change
 * notifications.
 */
public interface IKoboActivity {
    /**
     * redraw visible views with updated model data
     */
    void refreshView();

    /**
     * what to do when the content from the given source changes
     */
    void onContentSourceChanged(ContentSource source);

    /**
     * true if the activity is currently busy
     */
    boolean isBusy();
}
