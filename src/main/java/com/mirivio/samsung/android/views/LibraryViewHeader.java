/*
 * Inflates a caller-chosen header layout into itself and, when that layout has the clickable
 * child, forwards taps to the owning library screen's tab selection, with the direction fixed at
 * construction.
 */
package com.mirivio.samsung.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.screens.LibraryBase;

public class LibraryViewHeader extends RelativeLayout {
    protected final LibraryBase library;
    protected final boolean forward;
    
    public LibraryViewHeader( LibraryBase library, boolean forward, int resourceId ) {
        super( library.getApplicationContext() );
        this.library = library;
        this.forward = forward;
        LayoutInflater inflater = (LayoutInflater) library.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(resourceId, this);

        // The child is optional, so layouts without it get no click handling.
        View clickable = findViewById(R.id.dC);
        if( clickable != null ) {
            clickable.setOnClickListener(new OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    // The flag given at construction is passed unchanged on every tap.
                    LibraryViewHeader.this.library.selectTab(LibraryViewHeader.this.forward);
                }
            });
        }
    }
}
