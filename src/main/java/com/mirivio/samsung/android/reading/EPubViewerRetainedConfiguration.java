package com.mirivio.samsung.android.reading;

import android.content.Intent;

/**
 * Holds the reading state, book path, position, restored and orientation-changed flags and
 * intent together. Only the restored flag can change after construction.
 */
public class EPubViewerRetainedConfiguration
{
    private ReadingState readingState;
    private String bookPath;
    private int position;
    private boolean orientationChanged;
    private boolean restored;
    private Intent intent;
    
    public EPubViewerRetainedConfiguration(final ReadingState readingState, final String bookPath,
        final int position, final boolean restored, final boolean orientationChanged, final Intent intent)
    {
        this.readingState = readingState;
        this.bookPath = bookPath;
        this.position = position;
        this.orientationChanged = orientationChanged;
        this.intent = intent;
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

    public String getBookPath()
    {
        return bookPath;
    }

    public boolean isOrientationChanged()
    {
        return orientationChanged;
    }

    public int getPosition()
    {
        return position;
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
