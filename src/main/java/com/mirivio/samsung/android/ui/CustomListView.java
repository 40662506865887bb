/*
 * ListView whose state restore does not propagate exceptions. If restoring the given state throws,
 * it restores a state saved from itself instead.
 */
package com.mirivio.samsung.android.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ListView;

public class CustomListView extends ListView {

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
		// Only the first restore is guarded; an exception from the fallback call still reaches the
		// caller.
		try {
			super.onRestoreInstanceState(state);
		} catch (Exception e) {
			// The saved state could not be restored; fall back to the current state
			super.onRestoreInstanceState(onSaveInstanceState());
		}
    }
}
