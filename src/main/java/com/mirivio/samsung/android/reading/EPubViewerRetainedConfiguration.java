/*
 * A plain value holder. The constructor takes every value and the getters return them unchanged.
 * setRestored is the one mutator, so a holder can be marked restored after it has been built and
 * passed on.
 */
package com.mirivio.samsung.android.reading;

import android.content.Intent;

/**
 * Holds the reading state, chapter HTML, chapter index, restored and orientation-changed flags and
 * intent together. Only the restored flag can change after construction.
 */
public class EPubViewerRetainedConfiguration
{
    private ReadingState readingState;
    private String chapterHtml;
    private int chapterIndex;
    private boolean orientationChanged;
    private boolean restored;
    private Intent intent;
    
    public EPubViewerRetainedConfiguration(final ReadingState readingState, final String chapterHtml,
        final int chapterIndex, final boolean restored, final boolean orientationChanged, final Intent intent)
    {
        this.readingState = readingState;
        this.chapterHtml = chapterHtml;
        this.chapterIndex = chapterIndex;
        this.orientationChanged = orientationChanged;
        this.intent = intent;
        // The constructor sets the flag through setRestored, so any logic placed in that setter
        // also applies to the initial value.
        setRestored(restored);
    }

    public ReadingState getReadingState()
    {
        return readingState;
    }

    public void setRestored(final boolean restored)
    {
        this.restored = restored;
    }

    public String getChapterHtml()
    {
        return chapterHtml;
    }

    public boolean isOrientationChanged()
    {
        return orientationChanged;
    }

    public int getChapterIndex()
    {
        return chapterIndex;
    }

    public boolean isRestored()
    {
        return restored;
    }

    public Intent getIntent()
    {
        return intent;
    }
}
