/*
 * Shows the cover image when appearing forward. On a backward disappearance it hides the cover and
 * switches the page's tab host to the tab named by tabTag.
 */
package com.mirivio.samsung.android.ui;

import android.view.View;
import android.widget.ImageView;

import com.mirivio.samsung.android.reading.InformationPage;

public class CoverAnimationHandler implements AppearingAnimationHandler {

	private final ImageView coverView;
	private final InformationPage page;	
	/**
	 * Stays null until setTabTag runs; onDisappear passes it unchanged to setCurrentTabByTag.
	 */
	private String tabTag;

	public CoverAnimationHandler(InformationPage page, ImageView coverView) {
		this.page = page;
		this.coverView = coverView;
	}
	
	public ImageView getCoverView() {
		return coverView;
	}
	
	public void setTabTag(String tabTag) {
		this.tabTag = tabTag;
	}
		
    @Override
    public void onAppear(boolean forward) {
    	if(!forward) {
    	    return;
	    }    	
    	coverView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onDisappear(boolean forward) {
    	if(forward) {
    	    return;
	    }    	
    	coverView.setVisibility(View.INVISIBLE);
    	page.getTabHost().setCurrentTabByTag(tabTag);
    }
}
