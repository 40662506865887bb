/*
 * Shows one highlight as a row in the note menu. bindNote records the highlight id, sets the row's
 * text and wires the overflow icon to open the viewer's context menu in share mode. It also stores
 * the cK and fM tags that LibraryInformationPage.onCreateContextMenu reads. showOverflowButton
 * later reveals that icon and routes taps on two other child views to it.
 */
package com.mirivio.samsung.android.reading;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.device.DeviceUiConfig;

/**
 * A custom view that lays out the various elements of a highlight item in the note menu.
 *
 */
public class NoteMenuItem extends RelativeLayout {
    
    private String noteId;

    public NoteMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void showOverflowButton() {
        final View overflowButton = findViewById(R.id.fI);
        // A row whose layout has no fI view is left unchanged.
        if (overflowButton != null) {
            overflowButton.setVisibility(View.VISIBLE);

            View.OnClickListener overflowListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forwards the tap, so both child views behave like a tap on the overflow
                    // icon.
                    overflowButton.performClick(); 
                }
            };

            findViewById(R.id.gD).setOnClickListener(overflowListener);
            findViewById(R.id.gE).setOnClickListener(overflowListener);
        }
    }
    
    public void bindNote(final EPubViewerBase viewer, VolumeInfo volInfo, Highlight highlight) {
        noteId = highlight.getId();
        TextView content = (TextView) findViewById(R.id.cO);
        content.setText(highlight.getHighlightTextSingleLine());
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUiConfig.instance.getCoverWidth());
        ImageView overflowIcon = (ImageView) findViewById(R.id.fI);
        overflowIcon.setImageResource(DeviceUiConfig.instance.getBackIconRes());

        overflowIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The share flag is set on the row itself before the context menu is opened for
                // the icon.
                NoteMenuItem.this.setTag(R.id.fM,true);
                viewer.openContextMenu(view);
            }
        });
        setTag(R.id.cK, highlight.getId());
        // Rows start with the share flag false, so a long press gives the normal menu. Registering
        // the row lets the viewer build a context menu for it.
        setTag(R.id.fM, false);
        viewer.registerForContextMenu(this);
    }
    
    public String getNoteId() {
        return noteId;
    }
}
