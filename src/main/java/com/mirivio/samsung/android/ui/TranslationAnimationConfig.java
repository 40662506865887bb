package com.mirivio.samsung.android.ui;

/**
 * Immutable translation settings: whether the view is shown or hidden, the length in milliseconds,
 * and start and end offsets.
 */
public class TranslationAnimationConfig {

    /**
     * SHORT_ show configs start at an offset and end at 0,0; LONG_ show configs and all hide configs
     * start at 0,0 and end at an offset, so the two show families move in opposite senses relative to the resting position.
     */
    public final static TranslationAnimationConfig SHORT_SHOW_FROM_RIGHT = new TranslationAnimationConfig(true, 250, 1, 0, 0, 0);
    public final static TranslationAnimationConfig SHORT_HIDE_TO_BOTTOM = new TranslationAnimationConfig(false, 250, 0, 0, 0, 1);
    public final static TranslationAnimationConfig LONG_SHOW_FROM_LEFT = new TranslationAnimationConfig(true, 750, 0, 0, -1, 0);
    public final static TranslationAnimationConfig LONG_HIDE_TO_TOP = new TranslationAnimationConfig(false, 750, 0, 0, 0, -1);
    public final static TranslationAnimationConfig LONG_SHOW_FROM_RIGHT = new TranslationAnimationConfig(true, 750, 0, 0, 1, 0);
    public final static TranslationAnimationConfig LONG_HIDE_TO_BOTTOM = new TranslationAnimationConfig(false, 750, 0, 0, 0, 1);

    private boolean showing;
    private int durationMillis;
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    /**
     * Private, so the constants above are the only instances.
     */
    private TranslationAnimationConfig(boolean showing, int animationDuration, float startX, float startY, float endX, float endY) {
        this.showing = showing;
        this.durationMillis = animationDuration;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public boolean isShowing() {
        return showing;
    }

    public int getDurationMillis() {
        return durationMillis;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

}
