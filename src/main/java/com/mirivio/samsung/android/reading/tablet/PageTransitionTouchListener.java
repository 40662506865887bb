/*
 * Blocks touches on the page transition spinner while the pending landscape layout is 1, showing a
 * message when the finger lifts; otherwise it defers to SpinnerTouchListener, which records the
 * spinner's id for state restore.
 */
package com.mirivio.samsung.android.reading.tablet;

import android.view.MotionEvent;
import android.view.View;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.ui.UIHelper;

class PageTransitionTouchListener extends ReadingOptionsDialog.SpinnerTouchListener {
    
	final ReadingOptionsDialog dialog;

	PageTransitionTouchListener(final ReadingOptionsDialog dialog, final int spinnerId) {
		// SpinnerTouchListener is an inner class of ReadingOptionsDialog, so its constructor needs
		// an enclosing dialog given with dialog.super.
		dialog.super(spinnerId);
		this.dialog = dialog;
	}

	@Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (dialog.settingsAfter.landscapeLayout == 1) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                UIHelper.INSTANCE.showMessageResource(dialog.viewer, R.string.eE);
            }
            // Returning true consumes every event of the gesture, so the spinner never opens its
            // popup.
            return true;
        } else {
            return super.onTouch(v, event);
        }
    }
}
