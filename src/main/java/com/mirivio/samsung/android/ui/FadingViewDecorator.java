/*
 * Shows the wrapped view on a forward appearance and sets it GONE on a backward disappearance;
 * with a null view both calls do nothing.
 */
package com.mirivio.samsung.android.ui;

import android.view.View;

public class FadingViewDecorator implements AppearingAnimationHandler {

	private View view;

	public FadingViewDecorator(View view) {
		this.view = view;
	}

    @Override
    public void onAppear(boolean forward) {
    	if(! forward || view == null) {
    		return;
    	}
    	this.view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDisappear(boolean forward) {
    	if(forward || view == null) {
    		return;
    	}
    	this.view.setVisibility(View.GONE);
    }

}
