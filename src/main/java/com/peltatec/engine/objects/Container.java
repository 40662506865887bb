/*
 * Groups Spatial children under one node of a scene tree and carries an opacity that is combined
 * down the tree into a per-node blend color. addChild needs this container to have a scene. It
 * either shares the child through a scene reference or registers a clone, then points the child's
 * parent back here. animate updates this node before its children and passes its model-view state
 * down; draw visits only children that are Containers. removeChild, removeChildren and cleanUp
 * release each child's scene reference.
 */
package com.peltatec.engine.objects;

import com.peltatec.engine.animations.Animation;
import com.peltatec.engine.animations.ModelAnimation;
import com.peltatec.engine.animations.texture.Blend;
import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.definitions.IDrawable;
import com.peltatec.util.Color;
import com.peltatec.util.ModelViewState;

import java.util.ArrayList;
import java.util.Collection;

public class Container extends Spatial implements IDrawable {

    /**
     * Holds the exact instances returned by addChild; the same child may appear more than once if
     * it was referenced repeatedly.
     */
    protected final ArrayList<Spatial> children =
            new ArrayList<Spatial>();

    protected Color opacityColor = Color.WHITE.clone();
    /**
     * Recomputed in prepareForAnimate from the parent's blend color and this node's opacity, and
     * changed further by Blend animations.
     */
    protected Color blendColor = Color.WHITE.clone();

    /**
     * Returns the stored instance, a new registered copy for CLONE, or null when this container
     * has no scene, an argument is null, the clone fails or the type is HYBRID.
     */
    public final Spatial addChild(final Spatial child, final Scene.AttachmentType atchType) {
        Spatial ret = null;

        if(null != child && null != atchType && isRegistered()) {
            switch (atchType) {
                case CLONE:
                    ret = child.clone();
                    ret = (null == ret) ? null : (Spatial)scene.register(ret);
                    break;
                case REFERENCE:
                    ret = (Spatial)scene.reference(child);
                    break;
                case HYBRID:
                default:
                    break;
            }

            if(null != ret) {
                if(!children.add(ret)) {
                    ret = null;
                } else {
                    ret.parent = this;
                }
            }
        }

        return ret;
    }

    public final Spatial attachChild(final Spatial child) {
        return addChild(child, Scene.AttachmentType.REFERENCE);
    }

    /**
     * Each element is added as a clone; any non-null collection yields true even if single adds
     * fail, and an empty one changes nothing.
     */
    public final boolean addChildren(final Collection<Container> ch) {
        boolean ret = false;

        if(null != ch) {
            if(0 == ch.size()) {
                ret = true;
            } else {
                final int origSize = children.size();
                final int incr = ch.size();
                children.ensureCapacity(origSize + incr);

                for(final Container child : ch) {
                    addChild(child, Scene.AttachmentType.CLONE);
                }

                ret = true;

                children.trimToSize();
            }
        }

        return ret;
    }

    public final boolean removeChild(final Spatial child) {
        boolean ret = false;

        // Only the first matching entry is removed; cleanUp then releases the reference that entry
        // held, and the parent link is cleared.
        if(children.remove(child)) {
            child.cleanUp();
            child.parent = null;
            ret = true;
        }

        return ret;
    }

    public final Spatial getChild(final int idx) {
        return children.get(idx);
    }

    public final int getNumChildren() {
        return ((null == children) ? 0 : children.size());
    }

    public final boolean animateChildren(final float time) {
        return animateChildren(time, null);
    }

    /**
     * Stops at the first child whose animate fails, so later children are not advanced to this
     * time; null entries are skipped.
     */
    private final boolean animateChildren(final float time,
            final ModelViewState parentMatrix) {
        boolean ret = true;

        final int numAnims = children.size();
        for(int i = 0; i < numAnims; i++) {
            final Spatial currAnim = children.get(i);
            if((null != currAnim) && !currAnim.animate(time, parentMatrix)) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Advances only this node through Spatial's animate and leaves the children untouched.
     */
    public boolean animateSelf(final float time) {
        return super.animate(time);
    }

    /**
     * Short-circuits: when this node's own step fails, no child is animated, and children receive
     * mv only after this node has updated it.
     */
    @Override
    public final boolean animate(final float time) {
        //Make sure that we also calculate our model-view matrix based upon
        //our model matrix, the model-view of our parent (none in this case), and
        //our own transformation history.
        return super.animate(time) && animateChildren(time, mv);
    }

    @Override
    protected boolean animate(final float time, final ModelViewState parentMatrix) {
        //Make sure that we also calculate our model-view matrix based upon
        //our model matrix, the model-view of our parent, and our own
        //transformation history.
        return super.animate(time, parentMatrix) && animateChildren(time, mv);
    }

    /**
     * Only Container children are drawn, so other Spatial kinds are skipped; the first failing
     * draw ends the pass with false.
     */
    public final boolean drawChildren(final DrawingTool drawParams) {
        boolean ret = true;

        final int numChildren = children.size();
        for(int i = 0; i < numChildren; i++) {
            final Spatial child = children.get(i);
            if((null != child) && (child instanceof Container)) {
                if(!((Container)child).draw(drawParams)) {
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public boolean draw(final DrawingTool drawParams) {
        return drawChildren(drawParams);
    }

    /**
     * Children and animations are copied as clones through addChild and addAnimation, which copy
     * only when the new container has a scene, so it takes this container's scene first. Opacity
     * starts again from white.
     */
    @Override
    protected Container clone() {
        Container ret = new Container();
        ret.scene = scene;
        ret.cloneChildrenOf(this);
        ret.cloneAnimationsOf(this);
        return ret;
    }

    /**
     * Empties this list and adds a registered clone of each child of src; the result is false only
     * for a null src.
     */
    private final boolean cloneChildrenOf(final Container src) {
        boolean ret = false;

        if(null != src) {
            children.clear();

            final int cnt = src.children.size();
            if(0 != cnt) {
                children.ensureCapacity(cnt);

                for(int i = 0; i < cnt; i++) {
                    addChild(src.children.get(i), Scene.AttachmentType.CLONE);
                }
            }
            ret = true;
        }

        return ret;
    }

    public final void removeChildren() {
        for(final Spatial child : children) {
            child.cleanUp();
        }
        children.clear();
    }

    @Override
    public void cleanUp() {
        removeChildren();
        super.cleanUp();
    }

    @Override
    protected boolean acceptsAnimation(final Animation anim) {
        return super.acceptsAnimation(anim) || (anim instanceof Blend);
    }

    @Override
    protected boolean animate(final ModelAnimation anim, final float time) {
        return (null != anim) && (super.animate(anim, time) ||
                ((anim instanceof Blend) && ((Blend)anim).animate(time, blendColor)));
    }

    @Override
    protected boolean prepareForAnimate(final ModelViewState parentMV) {
        // Compounds opacity down the tree: blendColor becomes the parent's blend color masked with
        // this node's opacity, or just the opacity at a node without a parent.
        return super.prepareForAnimate(parentMV) && ((null != parent)
                ? blendColor.set(parent.blendColor.maskedWith(opacityColor))
                : blendColor.set(opacityColor));
    }

    public boolean setOpacity(final Color c) {
        return opacityColor.set(c);
    }

    /**
     * NaN in any component rejects the call; otherwise the components are clamped and alpha is
     * fixed at 1.
     */
    public boolean setOpacity(final float r, final float g, final float b) {
        boolean ret = false;

        if(!(Float.isNaN(r) || Float.isNaN(g) || Float.isNaN(b))) {
            ret = true;
            opacityColor.setClamped(r, g, b, 1f);
        }

        return ret;
    }

    public boolean setOpacity(final float r, final float g, final float b, final float a) {
        boolean ret = false;

        if(!(Float.isNaN(r) || Float.isNaN(g) || Float.isNaN(b) || Float.isNaN(a))) {
            ret = true;
            opacityColor.setClamped(r, g, b, a);
        }

        return ret;
    }

    /**
     * Sets all four channels, alpha included, to the same clamped value; NaN is rejected.
     */
    public boolean setOpacity(final float opacity) {
        boolean ret = false;

        if(!Float.isNaN(opacity)) {
            ret = true;
            final float opa = Color.clamped(opacity);
            opacityColor.set(opa, opa, opa, opa);
        }

        return ret;
    }

    public Color getOpacity() {
        return opacityColor.clone();
    }
}
