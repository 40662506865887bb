/*
 * Implements the page flip delegate with flipping switched off. The constructor finds the top,
 * bottom and container layouts inside the viewer's root layout and raises the page layouts above
 * the container. Most callbacks do nothing, and canFlip and isFlipping always return false.
 * setBlocked only asks the viewer to reload the chapter. Subclasses reuse the protected layout
 * fields.
 */
package com.mirivio.samsung.android.reading;

import android.widget.RelativeLayout;

import com.mirivio.samsung.android.R;

public class PageFlipDisabledDelegate implements PageFlipDelegate {
    protected RelativeLayout containerLayout;
    protected RelativeLayout rootLayout;
    protected RelativeLayout topLayout;
    protected RelativeLayout bottomLayout;
    protected EPubViewerBase viewer;

    public PageFlipDisabledDelegate(EPubViewerBase viewer) {
        this.viewer = viewer;
        rootLayout = viewer.rootLayout;
        topLayout = (RelativeLayout) rootLayout.findViewById(R.id.br);
        bottomLayout = (RelativeLayout) rootLayout.findViewById(R.id.bt);
        containerLayout = (RelativeLayout) rootLayout.findViewById(R.id.bs);
        hideFlipUi();
    }

    @Override
    public void attach(EPubViewerBase viewer, EPubViewerInputListener inputListener) {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean canFlip() {
        return false;
    }

    @Override
    public void setPageInfo(int page, String chapterId, int totalPages) {
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void release() {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void hideFlipUi() {
        // Order matters: the child brought forward last draws on top, so the top layout ends above
        // the bottom layout and both cover the container.
        rootLayout.bringChildToFront(bottomLayout);
        rootLayout.bringChildToFront(topLayout);
    }

    @Override
    public void setFlipping(boolean state) {
    }

    @Override
    public void setBlocked(boolean dontAllow) {
        viewer.reloadChapterIfUnlocked();
    }

    @Override
    public void setTurning(boolean forward) {
    }

    @Override
    public void onFlipComplete() {
    }

    @Override
    public boolean isFlipping() {
        return false;
    }
}
