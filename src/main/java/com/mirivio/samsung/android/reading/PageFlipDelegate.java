/*
 * Operations the reader's page-flip component provides: it is attached to an EPubViewerBase and
 * its input listener, given page information, enabled, blocked or set flipping, and released. The
 * interface declares methods only and has no behavior of its own.
 */
package com.mirivio.samsung.android.reading;

public interface PageFlipDelegate {

	public abstract void reset();

	public abstract void setPageInfo(int start, String chapterName, int pageCount);

	public abstract void attach(EPubViewerBase viewer, EPubViewerInputListener inputListener);

	public abstract void setEnabled(boolean enabled);

	public abstract void hideFlipUi();

	public abstract void setFlipping(boolean isFlipping);
	
	public abstract boolean isFlipping();
	
	public abstract void setBlocked(boolean isBlocked);

	public abstract void release();

	public abstract void setTurning(boolean turning);

	public abstract void onFlipComplete();

	public abstract boolean canFlip();
	
	public abstract void onAttached();

}
