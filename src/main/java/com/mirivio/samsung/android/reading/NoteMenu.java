/*
 * Sliding panel over the reader that lists a book's notes as NoteMenuItem rows and moves in and
 * out with two translate animations. setViewer must be called before setNotes and before any
 * animation finishes, because binding rows and the animation callbacks both use the viewer. show
 * and hide do nothing while an animation is running. The opened flag, which the animation
 * callbacks set and clear, gates item clicks so that a half-shown panel cannot open a highlight.
 */
package com.mirivio.samsung.android.reading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.ui.AppearingAnimationHandler;
import com.mirivio.samsung.android.ui.TranslationAnimationConfig;
import com.mirivio.samsung.android.ui.UIHelper;

import java.util.ArrayList;

public class NoteMenu extends LinearLayout {

    private EPubViewerBase viewer;
    private LayoutInflater inflater;
    private LinearLayout itemContainer;
    protected ImageView hideButton;
    protected ImageView hideAllButton;
    private TranslateAnimation showAnimation;
    private TranslateAnimation hideAnimation;
    private boolean opened;
	
	public NoteMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.as, this);
         
        FrameLayout main = (FrameLayout) findViewById(R.id.E);
        
        // Any touch on the main frame starts hiding the menu, and returning true consumes the
        // touch.
        main.setOnTouchListener(new View.OnTouchListener() {         
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hide();
                return true;
            }
        });
        
        itemContainer = (LinearLayout) findViewById(R.id.F);
        hideButton = (ImageView) findViewById(R.id.D);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        hideButton.setImageResource(DeviceUiConfig.instance.getSearchIconRes());
        ImageView hideAllOnTabletButton = (ImageView) findViewById(R.id.ci);
        hideAllOnTabletButton.setImageResource(DeviceUiConfig.instance.getBackIconRes());
        // On tablet layouts the hide-all control is the ch view; otherwise it is the ci view that
        // was just given the back icon.
        if (DeviceUiConfig.instance.isTabletLayout()) {
            hideAllButton = (ImageView) findViewById(R.id.ch);
        }
        else {
            hideAllButton = hideAllOnTabletButton;
        }
        // Reveals the overflow button on every NoteMenuItem row, skipping other children, then
        // hides itself with INVISIBLE so the layout keeps its space.
        hideAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < itemContainer.getChildCount(); i++) {
                    View child = itemContainer.getChildAt(i);
                    if (child instanceof NoteMenuItem) {
                        ((NoteMenuItem) child).showOverflowButton();
                    }
                }
                v.setVisibility(View.INVISIBLE);
            }
        });
        // Both animations use the same handler type, which acts on the isAppearing flag it
        // receives.
        showAnimation = UIHelper.INSTANCE.createTranslateAnimation(new AnimationHandler(), TranslationAnimationConfig.LONG_SHOW_FROM_RIGHT);
        hideAnimation = UIHelper.INSTANCE.createTranslateAnimation(new AnimationHandler(), TranslationAnimationConfig.LONG_HIDE_TO_BOTTOM);
	}

    private boolean isAnimating() {
        Animation anim = getAnimation();
        // The menu counts as animating while an animation is attached and has started.
        return anim != null && anim.hasStarted();
    }
	
	public void show() {
        if (!isAnimating()) {
            setVisibility(View.VISIBLE);
            startAnimation(showAnimation);
        }
	}
	
	public void setNotes(VolumeInfo volInfo, ArrayList<Highlight> notes) {
	    boolean phoneLayout = DeviceUiConfig.instance.isPhoneLayout();
	    // Phone layouts hide the hide-all control because every row shows its overflow button
	    // right away, a few lines below.
	    hideAllButton.setVisibility(phoneLayout ? View.INVISIBLE : View.VISIBLE);
        // Earlier rows are discarded, so each call replaces the list rather than adding to it.
        itemContainer.removeAllViews();
		for (final Highlight highlight : notes) {
		    NoteMenuItem item = (NoteMenuItem) inflater.inflate(R.layout.ar, null);
		    item.bindNote(viewer, volInfo, highlight);
		    item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored unless the menu is fully open and not moving. A valid
                    // click opens the highlight in the viewer and then hides the menu.
                    if (opened && !NoteMenu.this.isAnimating()) {
                        Navigator.instance.openHighlight(viewer, highlight, true);
                        NoteMenu.this.hide();
                    }
                }
            });
		    if (phoneLayout) {
		        item.showOverflowButton();
		    }
		    itemContainer.addView(item);
		}
	}
	
	public void setViewer(EPubViewerBase viewer) {
	    this.viewer = viewer;
	}
	
	/**
	 * Removes only the first row with a matching id and stops. noteId must not be null because
	 * equals is called on it, and an unknown id changes nothing.
	 */
	public void removeNote(String noteId) {
	    for (int i = 0; i < itemContainer.getChildCount(); i++) {
	        View child = itemContainer.getChildAt(i);
            if (child instanceof NoteMenuItem) {
                NoteMenuItem item = (NoteMenuItem) child;
                if (noteId.equals(item.getNoteId())) {
                    itemContainer.removeView(item);
                    return;
                }
            }
	    }
	}

    public void hide() {
        // isShown also requires every ancestor to be visible, so a menu inside a hidden parent is
        // not animated.
        if (!isAnimating() && isShown()) {
            startAnimation(hideAnimation);
        }
    }

    public boolean isEmpty() {
        return itemContainer.getChildCount() == 0;
    }

    protected boolean isOpen() {
        return opened;
    }

    class AnimationHandler implements AppearingAnimationHandler {
        @Override
        public void onDisappear(boolean isAppearing) {
            if (isAppearing) {
                opened = true;
            }
            else {
                setVisibility(View.INVISIBLE);
            }
            viewer.setInputEnabled(true);
        }

        @Override
        public void onAppear(boolean isAppearing) {
            // A false isAppearing clears opened immediately, so item clicks stop working. Viewer
            // input is locked here and re-enabled in onDisappear.
            if (!isAppearing) {
                opened = false;
            }
            viewer.inputListener.setInputLocked(true);
            setVisibility(View.VISIBLE);
        }
    }
}
