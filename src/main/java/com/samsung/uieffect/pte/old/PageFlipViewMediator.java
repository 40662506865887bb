/*
 * Lets a renderer start or stop its view's frame timer or request one redraw.
 */
package com.samsung.uieffect.pte.old;

public interface PageFlipViewMediator {
	void startAnimation();
	void endAnimation();
	void requestRender();
}
