/*
 * Tracks the reader's place in an EPUB volume and lays out a navigation track of spans, where
 * every chapter but the current one takes one span and the current chapter takes one span per
 * page. The constructor only records the chapter and asks for a layout. The first loadPage then
 * computes the metrics, builds the span array and turns the chapter's annotations from
 * ContentRepository into per-page highlight counts, so methods that read spans need a prior
 * loadPage. Positions use three scales: span starts as fractions of a 0..1 track, span progress as
 * percentages of the whole volume, and integer progress units of 100 per span. savePosition and
 * restorePosition copy chapter, page, progress and location into and out of a saved set, and
 * loadPage rescales the saved page when that chapter is re-paginated.
 */
package com.mirivio.samsung.android.reading;

import android.util.Log;

import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.ContentRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReadingStateImpl implements ReadingState {

    private static final String TAG = ReadingStateImpl.class.getSimpleName();
    /**
     * Navigation track: indices below chapterIndex are earlier chapters, the next pageCount
     * indices are the current chapter's pages, and the rest are later chapters; null until the
     * first layout.
     */
    private PageSpan[] spans;
    /**
     * Span index of the current chapter's first page, equal to chapterIndex at layout; adding a
     * page number gives that page's span index.
     */
    private int pageOffset;
    /**
     * Share of the current chapter per page, 1/pageCount; used to map a chapter-relative position
     * to a page.
     */
    private double pageFraction;
    /**
     * Width of the 0..1 track given to the current chapter's pages; the other chapters share the
     * remaining spanFraction.
     */
    private double paddingFraction;
    private double spanFraction;
    private double chapterWidth;
    private double chapterStart;
    private double pageStep;
    private double paddedStep;
    /**
     * Highlight id to the span index whose counts it raised, so removal undoes the same spans;
     * rebuilt on each layout.
     */
    private HashMap<String, Integer> annotationChapters;
    private static final int DEFAULT_STEP = 1;
    private int chapterIndex = -1;
    private int pageCount;
    private int pageIndex = 0;
    private String location = "";
    /**
     * Position within the current chapter as a 0..1 fraction, -1 until a page is set.
     */
    private double progress = -1;
    private double savedProgress = -1;
    private String highlightId = "";
    private int savedChapter = -1;
    private int savedPage = -1;
    /**
     * Page count at the last save, compared in loadPage to detect re-pagination of the saved
     * chapter.
     */
    private int lastPageCount;
    private String savedLocation = "";
    private boolean needsLayout;
    private boolean loading;
    private boolean interrupted;
    private boolean dirty;
    private Set<Highlight> annotations = new HashSet<Highlight>();

    /**
     * One entry of the navigation track: either a whole chapter or one page of the current
     * chapter.
     */
    private class PageSpan {

        private double start;
        private String text;
        private int pageInChapter;
        private int chapter;
        /**
         * Percentage of the whole volume reached at this span.
         */
        private double progress;
        /**
         * Highlights on this page plus those on either neighbouring page.
         */
        private int highlightCount;
        /**
         * Chapter spans keep pageInChapter at its default 0.
         */
        private boolean chapterSpan;
    }

    /**
     * Spans stay null until loadPage acts on the pending layout.
     */
    public ReadingStateImpl(int chapterIndex) {
        setChapter(chapterIndex, true);
    }

    /**
     * The chapter-span check is needed because chapter spans report page 0, and earlier chapters
     * come first in the array, so page 0 would otherwise match chapter 0's span.
     */
    private int findVisiblePageIndex() {
        for (int i = 0; i < spans.length; i++) {
            if (!isChapterSpan(i)) {
                if (getPageInChapter(i) == pageIndex) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int findCurrentSpanIndex() {
        for (int i = 0; i < spans.length; i++) {
            // Matching the chapter leaves out chapter spans, which carry other chapter numbers; -1
            // comes back when no page span matches, and callers index with the result directly.
            if (getSpanChapter(i) == chapterIndex) {
                if (getPageInChapter(i) == pageIndex) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Progress is the page's midpoint in the chapter, except page 0 which gives exactly 0; e.g.
     * page 3 of 10 gives 3.5 / 10 = 0.35. The count is used only here and is not stored.
     */
    private void setPageAndCount(int idx, int count) {
        this.pageIndex = idx;
        if (this.pageIndex == 0) {
            progress = 0;
        } else {
            progress = ((double) pageIndex + 0.5) / count;
        }
    }

    /**
     * One span per chapter, with the current chapter expanded into one span per page.
     */
    private void layoutSpans(ArrayList<EPubItem> items) {
        // One span per other chapter plus one per page; e.g. 5 chapters with 10 pages gives 10 + 5
        // - 1 = 14 spans. The three steps below must run in order, as each continues the running
        // progress of the one before and pageOffset must be set before pages are placed.
        int len = pageCount + items.size() - 1;
        spans = new PageSpan[len];
        // Each chapter's share of the volume in percent, e.g. 20 for five chapters.
        double itemW = 100d / items.size();
        double lastProgress = 0;
        lastProgress = layoutPrecedingChapters(items, itemW, lastProgress);
        pageOffset = chapterIndex;
        lastProgress = layoutCurrentChapterSpans(items, itemW, len, lastProgress);
        lastProgress = layoutFollowingChapters(items, itemW, len, lastProgress);
    }

    private double layoutFollowingChapters(ArrayList<EPubItem> items, double itemW, int len, double lastProgress) {
        int chapter = chapterIndex + 1;
        // First index after the current chapter's pages; i counts later chapters from 0 for their
        // start offsets.
        int span = chapterIndex + pageCount;
        for (int i = 0; span < len; i++) {
            double progress = lastProgress;
            PageSpan chapSpan = new PageSpan();
            chapSpan.chapterSpan = true;
            chapSpan.text = items.get(chapter).getTitle();
            chapSpan.chapter = chapter++;
            // Later chapters start past the current chapter's padding block; e.g. chapterStart
            // 0.4, padding 0.2 and pageStep 0.2 put chapters 3 and 4 at 0.6 and 0.8.
            chapSpan.start = chapterStart + paddingFraction + pageStep * i;
            chapSpan.progress = lastProgress;
            progress += itemW;
            lastProgress = progress;
            spans[span++] = chapSpan;
        }
        return lastProgress;
    }

    private double layoutCurrentChapterSpans(ArrayList<EPubItem> items, double itemW, int len, double lastProgress) {
        double progress;
        // Each page gets an equal part of its chapter's percentage, e.g. 20 / 10 = 2.
        double pageW = 1.0 / pageCount * itemW;
        double e = lastProgress;
        pageFraction = 1.0 / pageCount;
        int pageIndex = 0;
        for (int i = pageOffset; i <= pageOffset + pageCount - 1; i++, pageIndex++) {
            PageSpan chapSpan = new PageSpan();
            chapSpan.chapterSpan = false;
            chapSpan.text = items.get(chapterIndex).getTitle();
            chapSpan.pageInChapter = pageIndex;
            chapSpan.chapter = chapterIndex;
            // Pages sit inside the padding block from chapterStart, e.g. 0.4, 0.42 up to 0.58.
            chapSpan.start = chapterStart + pageIndex * paddedStep;
            // Only the final span of the track, the last page of the last chapter, stores its end
            // rather than its start, so it reads as 100; e.g. 98 + 2.
            if (i == len - 1) {
                chapSpan.progress = e + pageW;
            } else {
                chapSpan.progress = e;
            }
            progress = e + pageW;
            e = progress;
            spans[i] = chapSpan;
        }
        lastProgress = e;
        return lastProgress;
    }

    private double layoutPrecedingChapters(ArrayList<EPubItem> items, double itemW, double lastProgress) {
        double progress;
        double lastProgress2 = lastProgress;
        for (int i = 0; i < chapterIndex; i++) {
            PageSpan chapSpan = new PageSpan();
            chapSpan.chapterSpan = true;
            chapSpan.text = items.get(i).getTitle();
            chapSpan.chapter = i;
            // Earlier chapters are spaced by pageStep from 0, e.g. 0 and 0.2 before chapter 2.
            chapSpan.start = pageStep * i;
            chapSpan.progress = lastProgress2;
            progress = lastProgress2 + itemW;
            lastProgress2 = progress;
            spans[i] = chapSpan;
        }
        lastProgress = lastProgress2;
        return lastProgress;
    }

    private void indexAnnotations(List<Highlight> annotations) {
        for (int i = 0; i < annotations.size(); i++) {
            indexAnnotation(annotations.get(i));
        }
    }

    private double computePaddingFraction(ArrayList<EPubItem> items) {
        double paddingFraction;
        // With several chapters the padding is pageCount / 50, capped at a tenth per other chapter
        // and at 0.5; e.g. 5 chapters and 10 pages give min(0.2, 0.4) = 0.2. A single chapter
        // takes the whole track.
        if (items.size() > 1) {
            double min = Math.min((items.size() - 1.0) * 0.1, .5);
            paddingFraction = Math.min(pageCount / 50.0, min);
        } else {
            paddingFraction = 1;
        }
        return paddingFraction;
    }

    private int pageIndexForFraction(double fraction) {
        // E.g. chapter position 0.37 with 10 pages is page 3, span 2 + 3 = 5 in chapter 2; a
        // position of 1.0 lands past the last page and yields -1.
        int index = getValidIndex((int) Math.floor(fraction / pageFraction));
        return index;
    }

    /**
     * Adds or removes one highlight on the span at the index and its page neighbours.
     */
    private void adjustNeighborCounts(int idx, boolean add) {
        int amount = add ? 1 : -1;
        // Chapter spans and indices outside the array are skipped by isValidSpan, so a first or
        // last page changes only two counts.
        for (int i = idx - 1; i <= idx + 1; i++) {
            if (isValidSpan(i)) {
                spans[i].highlightCount += amount;
            }
        }
    }

    private void indexAnnotation(Highlight item) {
        if (item.isAnnotation()) {
            double chapterPos = item.getChapterProgress();
            int i = pageIndexForFraction(chapterPos);
            if (i >= 0) {
                adjustNeighborCounts(i, true);
                // The span index is kept by id so removeAnnotation subtracts from the same spans.
                annotationChapters.put(item.getId(), i);
            } else {
                Log.e(TAG, "invalid item index for annotation chapter progress.");
            }
        }

    }

    private int toProgressInt(double span) {
        // Rounds a 0..1 track position up to units; e.g. 0.42 on a 14-span track gives ceil(1400 ×
        // 0.42) = 588.
        return (int) Math.ceil(getProgressUnits() * span);
    }

    private void computeLayoutMetrics(ArrayList<EPubItem> items) {
        paddingFraction = computePaddingFraction(items);
        spanFraction = 1d - paddingFraction;
        // Casting chapterIndex makes this a floating division over the other chapters' slots; e.g.
        // chapter 2 of 5 gives 0.5. A single chapter starts at 0.
        chapterWidth = items.size() > 1 ? (double) chapterIndex / (items.size() - 1) : 0;
        // E.g. 0.5 × 0.8 = 0.4: the chapter's slot scaled into the non-padding width.
        chapterStart = chapterWidth * spanFraction;
        // Other chapters split the non-padding width, e.g. 0.8 / 4 = 0.2.
        pageStep = spanFraction / (items.size() - 1);
        // Pages split the padding width, e.g. 0.2 / 10 = 0.02.
        paddedStep = paddingFraction / pageCount;
    }

    private boolean isUnindexed(Highlight item) {
        // The id check keeps a highlight that is offered again from being counted twice.
        return item.isAnnotation() && !item.isDeleted() && !annotationChapters.containsKey(item.getId());
    }

    private int getValidIndex(final int i) {
        // Turns a page number into a span index, returning -1 unless it hits a page span.
        int index = pageOffset + i;
        if (!this.isValidSpan(index)) {
            index = -1;
        }
        return index;
    }

    private boolean isValidSpan(int i) {
        return spans != null && i >= 0 && i < spans.length && spans[i] != null && !spans[i].chapterSpan;
    }

    private int getPageInChapter(int i) {
        return spans[i].pageInChapter;
    }

    private double toProgress(int progress) {
        return (double) progress / getProgressUnits();
    }

    @Override
    public String getHighlightId() {
        return highlightId;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public int findSpanIndex(int progress) {
        double fractionProgress = toProgress(progress);
        // Finds the span whose start is at or below the position and whose successor starts above
        // it; a position at or past the last start, or matching no pair, gives the last index.
        for (int i = 0; i < spans.length - 1; i++) {
            if (fractionProgress >= spans[i].start && fractionProgress < spans[i + 1].start) {
                return i;
            }
        }
        return spans.length - 1;
    }

    @Override
    public void setProgress(double progress) {
        this.progress = progress;
    }

    @Override
    public void setChapter(int chapter, boolean needsLayout) {
        // The flag is acted on and cleared by the next loadPage.
        this.needsLayout = needsLayout;
        chapterIndex = chapter;
    }

    @Override
    public void loadPage(VolumeInfo volumeInfo, int pageCount, int pageIndex, String location) {
        this.pageCount = pageCount;
        this.setPageAndCount(pageIndex, pageCount);
        this.location = location;
        this.highlightId = "";
        // When the saved chapter is re-paginated the saved page is rescaled from saved progress,
        // e.g. 0.35 with 20 pages gives page 7; updating lastPageCount makes this run once per new
        // count.
        if (chapterIndex == savedChapter && lastPageCount != pageCount) {
            lastPageCount = pageCount;
            savedPage = (int) (pageCount * savedProgress);
        }
        if (needsLayout) {
            this.needsLayout = false;
            // Metrics must come before layoutSpans, which reads them.
            computeLayoutMetrics(volumeInfo.getKeys().getSortedKeys());
            layoutSpans(volumeInfo.getKeys().getSortedKeys());
            List<Highlight> annotations = ContentRepository.getInstance().getAnnotations(volumeInfo.getId(), getChapter());
            // Rebuilt because indices from the previous layout no longer match the new spans.
            annotationChapters = new HashMap<String, Integer>();
            indexAnnotations(annotations);
        }
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public void removeAnnotations(Collection<Highlight> hls) {
        for (Highlight hl : hls) {
            removeAnnotation(hl.getId());
        }
    }

    @Override
    public void setAnnotations(Set<Highlight> highlights) {
        if (highlights != null) {
            this.annotations = highlights;
        }
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean tryIndexAnnotation(Highlight item) {
        boolean isNewAnnotation = isUnindexed(item);
        if (isNewAnnotation) {
            indexAnnotation(item);
        }
        return isNewAnnotation;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public Set<Highlight> indexNewAnnotations(Collection<Highlight> annotations) {
        Set<Highlight> newAnnotations = new HashSet<Highlight>();
        // spans is set only by a layout, which also creates the index map, so before the first
        // loadPage nothing is indexed and the result is empty.
        if (spans != null) {
            for (Highlight item : annotations) {
                if (tryIndexAnnotation(item)) {
                    newAnnotations.add(item);
                }
            }
        }
        return newAnnotations;
    }

    @Override
    public void removeAnnotation(String id) {
        // Unknown ids change nothing.
        Integer idx = annotationChapters.remove(id);
        if (idx != null) {
            adjustNeighborCounts(idx, false);
        }
    }

    @Override
    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    @Override
    public boolean isChapterSpan(int idx) {
        return spans[idx].chapterSpan;
    }

    @Override
    public int getSavedChapter() {
        return savedChapter;
    }

    @Override
    public int getSpanChapter(int idx) {
        return spans[idx].chapter;
    }

    @Override
    public void setHighlightId(String highlightId) {
        this.highlightId = highlightId;
    }

    @Override
    public double getSpanStart(int idx) {
        return spans[idx].start;
    }

    @Override
    public int getSavedPage() {
        return savedPage;
    }

    @Override
    public double getSpanProgress(int idx) {
        return spans[idx].progress;
    }

    @Override
    public double getSavedProgress() {
        return savedProgress;
    }

    @Override
    public String getSavedLocation() {
        return savedLocation;
    }

    @Override
    public void goToSpan(int idx) {
        // Chapter spans report page 0, so this is meant for page spans.
        this.setPageAndCount(getPageInChapter(idx), pageCount);
    }

    @Override
    public int getChapter() {
        return chapterIndex;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public String getCurrentSpanText() {
        return spans[findCurrentSpanIndex()].text;
    }

    @Override
    public double getCurrentSpanProgress() {
        return spans[findCurrentSpanIndex()].progress;
    }

    @Override
    public boolean isNavigable() {
        return !interrupted && !loading;
    }

    @Override
    public boolean isFirstPage() {
        return pageIndex == 0;
    }

    @Override
    public boolean isLastPage() {
        return pageIndex == pageCount - 1;
    }

    @Override
    public void goToFirstPage() {
        this.setPageAndCount(0, pageCount);
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public int getProgressUnits() {
        // 100 units per span, so the integer scale grows with the track.
        return spans.length * 100;
    }

    @Override
    public boolean hasPositionChanged() {
        // False until a position has been saved; then true when chapter or page differs from it.
        return savedChapter != -1 && savedPage != -1 && (savedChapter != chapterIndex || savedPage != pageIndex);
    }

    @Override
    public void savePosition() {
        savedChapter = chapterIndex;
        savedPage = pageIndex;
        savedProgress = progress;
        savedLocation = location;
        // Keeping the count lets loadPage spot re-pagination and lets restorePosition bring the
        // count back.
        lastPageCount = pageCount;
    }

    @Override
    public int getCurrentProgressUnits() {
        int visiblePageIndex = findVisiblePageIndex();
        if (visiblePageIndex < 0) {
            return -1;
        } else if (visiblePageIndex == spans.length - 1) {
            return getProgressUnits();
        } else {
            return this.toProgressInt(getSpanStart(visiblePageIndex));
        }

    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isInterrupted() {
        return interrupted;
    }

    @Override
    public void restorePosition() {
        pageCount = lastPageCount;
        chapterIndex = savedChapter;
        // The progress computed here is replaced just below by the saved value.
        this.setPageAndCount(savedPage, lastPageCount);
        progress = savedProgress;
        location = savedLocation;
    }

    @Override
    public Set<Highlight> getAnnotations() {
        return annotations;
    }

    @Override
    public boolean hasActiveHighlight() {
        // The count includes highlights on the neighbouring pages.
        int pageIndex = findVisiblePageIndex();
        return spans[pageIndex].highlightCount > 0;
    }

}
