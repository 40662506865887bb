/*
 * Scrubber for tablets that works with the viewer's page-flip delegate. Before the scrubber fades
 * in, the flip UI is hidden. When the scrubber disappears, flipping is turned back on only if the
 * user did not trigger the dismissal and page flip is enabled in the reading settings.
 */
package com.mirivio.samsung.android.reading.tablet;

import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.reading.EPubScrubber;
import com.mirivio.samsung.android.reading.EPubViewerBase;
import com.mirivio.samsung.android.reading.ReadingState;

public class EPubScrubberTabletSamsung extends EPubScrubber {

    public EPubScrubberTabletSamsung(final EPubViewerBase viewer) {
        super(viewer);
    }
    
    /**
     * True only for a dismissal the user did not trigger while the page-flip setting is on.
     */
    private boolean isScrubbingAllowed(final boolean userTriggered) {
        // Check settings to see if user disabled scrubbing.
        return !userTriggered && SettingsImpl.getInstance().getReadingSettings().isPageFlip();
    }
   
    @Override
    public void fadeInScrubber(ReadingState readingState) {
        viewer.pageFlipDelegate.hideFlipUi();
        super.fadeInScrubber(readingState);        
    }    

    @Override
    public void onDisappear(final boolean userTriggered) {
        // The base disappearance runs first; only afterwards may flipping be switched back on.
        super.onDisappear(userTriggered);
        if (isScrubbingAllowed(userTriggered)) {
            viewer.pageFlipDelegate.setFlipping(true);
        }        
    }
}
