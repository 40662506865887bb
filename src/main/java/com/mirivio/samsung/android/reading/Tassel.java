/*
 * Shows and hides a home-icon image over the EPUB viewer with translate animations, locking viewer
 * input while one runs. displayTassel shows the icon, 500 ms later when page flipping is on, with
 * a finishing or plain show animation; hide plays the dismiss animation. When an animation ends
 * its handler unlocks input and clears the animating flag, and by the end callback's flag either
 * hides the image or closes the viewer, the finishing handler through Navigator. Requests made
 * while animating, or when the icon is already in the target state, only unlock input.
 */
package com.mirivio.samsung.android.reading;

import android.os.Handler;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.ui.AppearingAnimationHandler;
import com.mirivio.samsung.android.ui.TranslationAnimationConfig;
import com.mirivio.samsung.android.ui.UIHelper;

public class Tassel {
    class FinishingAnimationHandler extends AnimationHandler {
        /**
         * Same as the base handler except that an immediate end leaves through
         * Navigator.finishToMain instead of finishing the viewer.
         */
        @Override
        public void onDisappear(boolean immediate) {
            if (!immediate) {
                imageView.setVisibility(View.GONE);
            } else {
                Navigator.instance.finishToMain(viewer);
            }
            inputListener.setInputLocked(false);
            setAnimating(false);
        }
    }

    class AnimationHandler implements AppearingAnimationHandler {

        @Override
        public void onAppear(boolean animated) {
            // Input stays locked from the start of an animation until onDisappear.
            inputListener.setInputLocked(true);
            imageView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDisappear(boolean immediate) {
            // A non-immediate end only hides the icon; an immediate one closes the viewer.
            if (!immediate) {
                imageView.setVisibility(View.GONE);
            } else {
                viewer.finish();
            }
            inputListener.setInputLocked(false);
            // Clearing the flag is what lets the next show or hide start.
            setAnimating(false);
        }

    }

    private ImageView imageView;
    private TranslateAnimation fromTopAnimation;
    private TranslateAnimation fromBottomAnimation;
    private TranslateAnimation dismissAnimation;
    private EPubViewerInputListener inputListener;
    private EPubViewerBase viewer;
    private ReadingState readingState;
    /**
     * Set while an animation runs; read and written only through the synchronized accessors.
     */
    private boolean animating;

    public Tassel(ImageView imageView, EPubViewerBase viewer, EPubViewerInputListener inputListener,
            ReadingState readingState) {
        this.imageView = imageView;
        this.imageView.setImageDrawable(viewer.getResources().getDrawable(DeviceUiConfig.instance.getHomeIconRes()));

        // The two show animations share one config and differ only in their handler, hence in what
        // an immediate end does.
        fromBottomAnimation = UIHelper.INSTANCE.createTranslateAnimation(new AnimationHandler(),
                TranslationAnimationConfig.LONG_SHOW_FROM_LEFT);

        fromTopAnimation = UIHelper.INSTANCE.createTranslateAnimation(new FinishingAnimationHandler(),
                TranslationAnimationConfig.LONG_SHOW_FROM_LEFT);

        dismissAnimation = UIHelper.INSTANCE.createTranslateAnimation(new AnimationHandler(),
                TranslationAnimationConfig.LONG_HIDE_TO_TOP);
        this.viewer = viewer;
        this.inputListener = inputListener;
        this.readingState = readingState;
    }

    private void showDelayed(final boolean finishing) {
        // new Handler() posts to the calling thread's looper, so show runs on that thread after
        // 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                show(finishing);
            }
        }, 500);
    }

    private synchronized boolean isAnimating() {
        return animating;
    }

    private void show(boolean finishing) {
        if (!isAnimating() && imageView.getVisibility() == View.GONE) {
            setAnimating(true);
            readingState.markDirty();
            imageView.setVisibility(View.VISIBLE);
            if (finishing) {
                imageView.startAnimation(fromTopAnimation);
            } else {
                imageView.startAnimation(fromBottomAnimation);
            }
        } else {
            // A rejected show still unlocks input, so input is not left locked with no animation
            // to unlock it.
            inputListener.setInputLocked(false);
        }
    }

    private synchronized void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public void hide() {
        // Hides only a visible icon that is not already animating.
        if (!isAnimating() && imageView.getVisibility() == View.VISIBLE) {
            setAnimating(true);
            imageView.startAnimation(dismissAnimation);
        } else {
            inputListener.setInputLocked(false);
        }
    }

    public void setVisibility(int visibility) {
        imageView.setVisibility(visibility);
    }

    public void displayTassel(boolean finishing) {
        if (SettingsImpl.getInstance().isPageFlipEnabled()) {
            showDelayed(finishing);
        } else {
            show(finishing);
        }
    }

}
