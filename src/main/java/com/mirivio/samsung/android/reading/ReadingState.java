/*
 * Declares the reading position contract: chapter, page index and page count, progress as a double
 * or in units, spans addressed by index, highlight annotations, methods to save and restore a
 * position, and loading, interrupted and dirty flags. It carries no behaviour of its own.
 */
package com.mirivio.samsung.android.reading;

import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;

import java.util.Collection;
import java.util.Set;

public interface ReadingState {

    String getHighlightId();

    double getProgress();

    int findSpanIndex(int progress);

    void setProgress(double progress);

    void setChapter(int chapter, boolean needsLayout);

    void loadPage(VolumeInfo volumeInfo, int pageCount, int pageIndex, String location);

    void setLocation(String location);

    void removeAnnotations(Collection<Highlight> hls);

    void setAnnotations(Set<Highlight> highlights);

    void setLoading(boolean loading);

    boolean tryIndexAnnotation(Highlight item);

    String getLocation();

    Set<Highlight> indexNewAnnotations(Collection<Highlight> annotations);

    void removeAnnotation(String id);

    void setInterrupted(boolean interrupted);

    boolean isChapterSpan(int idx);

    int getSavedChapter();

    int getSpanChapter(int idx);

    void setHighlightId(String highlightId);

    double getSpanStart(int idx);

    int getSavedPage();

    double getSpanProgress(int idx);

    double getSavedProgress();

    String getSavedLocation();

    void goToSpan(int idx);

    int getChapter();

    int getPageCount();

    int getPageIndex();

    String getCurrentSpanText();

    double getCurrentSpanProgress();

    /**
     * The page flip delegate skips flipping and bitmap capture while this is false.
     */
    boolean isNavigable();

    boolean isFirstPage();

    boolean isLastPage();

    void goToFirstPage();

    void markDirty();

    /**
     * The page flip delegate's canFlip returns false while this is true.
     */
    boolean isDirty();

    int getProgressUnits();

    boolean hasPositionChanged();

    void savePosition();

    int getCurrentProgressUnits();

    boolean isLoading();

    boolean isInterrupted();

    void restorePosition();

    Set<Highlight> getAnnotations();

    boolean hasActiveHighlight();
}
