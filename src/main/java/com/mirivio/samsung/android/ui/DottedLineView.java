/*
 * ImageView that ignores its own image and draws one row of a bitmap tile repeated across its
 * width, centred in both directions. onMeasure lets ImageView measure first and then replaces the
 * size: a bounded width spec gives the spec size, and height defaults to the tile height.
 */
package com.mirivio.samsung.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mirivio.samsung.android.R;

public class DottedLineView extends ImageView {
    /**
     * Loaded once in the constructor; measuring and drawing read its bitmap for the tile width and
     * height.
     */
    private BitmapDrawable tileDrawable;
    
    public DottedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        Resources resources = context.getResources();
        tileDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.ek);
    }
    
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            // UNSPECIFIED only: the width ImageView measured in super.onMeasure is capped at one
            // tile width.
            int tileWidth = tileDrawable.getBitmap().getWidth();
            result = super.getMeasuredWidth(); 
            result = Math.min(tileWidth, result);
        }
        
        return result;
    }
    
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            Bitmap tile = tileDrawable.getBitmap();
            result = tile.getHeight();
            // AT_MOST caps the tile height at the available size; e.g. a 6px tile under AT_MOST 4
            // gives 4.
            if(specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        
        return result;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        
        Bitmap tile = tileDrawable.getBitmap();
        int tileWidth = tile.getWidth();
        // Centres the run of whole tiles; e.g. width 100 and tile 30 leave 10 spare pixels, so
        // xOffset is 5 and tiles start at 5, 35 and 65.
        float xOffset = (width%tileWidth)/2.0F;
        float yOffset = (height - tile.getHeight())/2.0F;
        
        // The condition admits only tiles that end within the width, so a partial tile is never
        // drawn.
        for(int x = 0; x + xOffset + tileWidth <= width; x += tileWidth) {
            canvas.drawBitmap(tile, x + xOffset, yOffset, null);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure must run first, because measureWidth reads getMeasuredWidth in the
        // unspecified case.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
}
