/*
 * Keeps an element's animations in a list ordered by start time and ties each one to the owning
 * scene's reference counts. Animations enter through addAnimation, which needs this element to
 * have a scene and the subclass's acceptsAnimation to agree. The animation then either takes a
 * scene reference or is registered as a clone before insertion. removeAnimation, removeAnimations
 * and cleanUp release those references again.
 */
package com.peltatec.engine.objects;

import com.peltatec.engine.animations.Animation;
import com.peltatec.engine.definitions.IAnimatable;

import java.util.ArrayList;

/**
 * Class to provide animation related to objects.
 *
 */
public abstract class Animatable extends SceneElement implements IAnimatable {

    /**
     * Ordered by non-decreasing start time; animations with equal start times stay in the order
     * they were added.
     */
    protected final ArrayList<Animation> animations = new ArrayList<Animation>();

    protected Animatable() {
        super();
    }

    /**
     * Scans from the end for the last animation starting at or before animStartTime and returns
     * the slot after it. NaN gives -1, an empty list 0, negative infinity 0 and positive infinity
     * the list size. Example: starts [1, 3, 5] with new start 3 give 2, after the existing 3; new
     * start 0 matches nothing and gives 0.
     */
    private final int insertionIndex(final float animStartTime) {
        int ret = -1;

        if(!Float.isNaN(animStartTime)) {
            final int numElems = animations.size();

            if(0 == numElems) {
                ret = 0;
            } else {
                if(!Float.isInfinite(animStartTime)) {
                    ret = 0;
                    for(int i = numElems - 1; i >= 0; i--) {
                        if(animations.get(i).getStartTime() <= animStartTime) {
                            ret = i + 1;
                            break;
                        }
                    }
                } else if(Float.NEGATIVE_INFINITY == animStartTime) {
                    ret = 0;
                } else {
                    ret = numElems;
                }
            }
        }

        return ret;
    }

    /**
     * A negative index, from a NaN start time, rejects the animation; an index equal to the size
     * appends it.
     */
    private final boolean insertAnimationInStartTimeOrder(final Animation anim) {
        final int idx = insertionIndex(anim.getStartTime());
        boolean ret = false;

        if(idx >= 0) {
            final int endIdx = animations.size();

            if(idx < endIdx) {
                ret = true;
                animations.add(idx, anim);
            } else {
                ret = animations.add(anim);
            }
        }

        return ret;
    }

    protected abstract boolean acceptsAnimation(final Animation anim);

    /**
     * Returns the instance actually stored, which for CLONE is a new registered copy rather than
     * anim; HYBRID and any rejected input return null and leave the list unchanged.
     */
    public Animation addAnimation(final Animation anim, final Scene.AttachmentType atchType) {
        Animation ret = null;

        if(null != anim && null != atchType &&
                isRegistered() && acceptsAnimation(anim)) {
            switch(atchType) {
                case REFERENCE: {
                    // Sharing the instance raises its scene reference count by one, or registers
                    // it with count 1 if it had no id.
                    ret = (Animation)scene.reference(anim);
                    break;
                }
                case CLONE:
                    ret = (Animation)scene.register(anim.clone());
                    break;
                case HYBRID:
                default:
                    break;
            }

            if(null != ret) {
                if(!insertAnimationInStartTimeOrder(ret)) {
                    //if we failed to add the animation to our list, then we should
                    //de-register the animation.
                    ret.cleanUp();
                    ret = null;
                }
            }
        }

        return ret;
    }

    public Animation attachAnimation(final Animation anim) {
        return addAnimation(anim, Scene.AttachmentType.REFERENCE);
    }

    /**
     * Scene.deRegister returns true for any non-null element, so the list removal follows; it
     * drops one reference and tears the animation down only when the count reaches zero.
     */
    private final boolean _removeAnimation(final Animation anim) {
        return scene.deRegister(anim) && animations.remove(anim);
    }

    private final boolean _removeAnimation(final int idx) {
        boolean ret = false;

        if(scene.deRegister(animations.get(idx))) {
            animations.remove(idx);
            ret = true;
        }

        return ret;
    }

    public final boolean removeAnimation(final Animation anim) {
        return ((null != anim) && (animations.contains(anim)))
                ? _removeAnimation(anim) : false;
    }

    public final boolean removeAnimation(final int idx) {
        return ((idx < 0) || (idx >= animations.size()))
                ? false : _removeAnimation(idx);
    }

    @Override
    protected abstract Animatable clone();

    /**
     * Replaces this list with registered clones of src's animations in start-time order; clones
     * are added only when this element already has a scene, and the result is true either way.
     */
    protected final boolean cloneAnimationsOf(final Animatable src) {
        animations.clear();
        final int cnt = src.animations.size();

        if(0 != cnt) {
            animations.ensureCapacity(cnt);

            for(int i = 0; i < cnt; i++) {
                addAnimation(src.animations.get(i), Scene.AttachmentType.CLONE);
            }
        }

        return true;
    }

    /**
     * Each cleanUp gives back the reference taken when that animation was added, before the list
     * is emptied.
     */
    public final void removeAnimations() {
        for(final Animation anim : animations) {
            anim.cleanUp();
        }
        animations.clear();
    }

    @Override
    protected void cleanUp() {
        // Animations are released first; super.cleanUp then deregisters this element, and if that
        // was its last reference Scene calls cleanUp again, which now finds an empty list.
        removeAnimations();
        super.cleanUp();
    }

    /**
     * Be sure to call this in the children if some of the children's data
     * can change after the animation.
     */
    @Override
    public abstract boolean animate(final float time);

    public final Animation getAnim(int idx) {
        return animations.get(idx);
    }

    public final int getAnimCount() {
        return animations.size();
    }
}
