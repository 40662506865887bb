/*
 * Tablet version of the note editor. It picks its own layout, colours the editor for night or day
 * mode, and lets the base class size the panes only when the device is not in landscape or when
 * the layout contains the R.id.ek view.
 */
package com.mirivio.samsung.android.reading.tablet;

import android.content.res.Configuration;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.reading.AddNoteActivity;

public class AddNoteActivityTablet extends AddNoteActivity {

    /**
     * Example: in landscape without R.id.ek this returns false, and pane sizing is skipped.
     */
    private boolean shouldSetPaneHeights() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ||
               findViewById(R.id.ek) != null;
    }

    @Override
    protected void setPaneHeights(final int noteEditorHeight, final int maxHeight) {
        // When this is false, the pane heights stay as the layout defines them.
        if(shouldSetPaneHeights()) {
            super.setPaneHeights(noteEditorHeight, maxHeight);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.c;
    }

    @Override
    protected void applyEditorColors() {
        findViewById(R.id.be).setBackgroundResource(nightMode ? R.drawable.aQ : R.drawable.aP);
        noteText.setBackgroundResource(nightMode ? R.drawable.x : R.drawable.y);
        noteText.setTextColor(getResources().getColor(nightMode ? R.color.b : R.color.a));
    }
}
