package com.mirivio.samsung.android.reading;

import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;

import java.util.Collection;
import java.util.Set;

/**
 * PageFlipSamsungDelegate reads this state from both the UI thread and the calling thread.
 */
public interface ReadingState {

	void setChapterUrl(String stringExtra);

	void advanceChapter();

	boolean isSnippetVisible();

	void setBookId(String volumeId);

	void setStartPage(int pageNumber);

	void setProgress(double progress);

	int getPageCountForChapter(int currentChapter);

    double getChapterProgress();

    double getChapterProgressAt(int chapter);

	double getProgress();

	boolean isAtChapterStart();

	/**
	 * The flip delegate passes the spine index to the bitmap manager, but reports getChapterIndex
	 * in pageReady.
	 */
	int getSpineIndex();

	int getChapterIndex();

	/**
	 * Page turns use this value plus or minus one, with no range check.
	 */
	int getPageNumber();

	void setChapter(int spineIndex, boolean allow);

	void setLocation(VolumeInfo volume, int page, int location, String chapterId);

	int getTotalPages();

	void setChapterId(String chapterId);

	String getChapterId();

	void setHighlights(Set<Highlight> setExtra);

	boolean containsHighlight(Highlight highlight);

	void addHighlights(Collection<Highlight> highlights);

	void clearHighlights();

	Set<Highlight> getHighlights();

	void setAnnotated(boolean annotated);

	void resetPosition();

	double getPageProgress(int page);

	void restoreState();

	void setReady(boolean selectHighlights);

	Set<Highlight> selectHighlights(Collection<Highlight> highlights);

	int getHighlightCount();

	boolean hasHighlights();

	String getTitle();

	boolean isLoading();

	String getContentPath();

    boolean isChapterLoaded(int spineIndex);

    int getChapterCount();

    boolean isChapterReady();

    int getLastPage();

    int getChapterStart(int chapterIndex);

    /**
     * canFlip requires this to be false and isPageFlipAllowed to be true.
     */
    boolean isTurnBlocked();

    boolean isDirty();

    String getBookTitle();

    boolean isPageFlipAllowed();

    double getScrollOffset();
}
