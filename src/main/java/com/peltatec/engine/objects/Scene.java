/*
 * Owns the registry of scene elements: each registered element gets an integer id, a reference
 * count and an entry in an id map, and a fully released id is queued for reuse. A root Container,
 * registered at construction, takes each camera, container and animation passed to add or attach.
 * Container and Animatable call back into register, reference and deRegister as they gain or drop
 * members. draw sets the projection from the active camera before drawing the root, and animate
 * advances the root's subtree.
 */
package com.peltatec.engine.objects;

import com.peltatec.engine.animations.Animation;
import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.definitions.IAnimatable;
import com.peltatec.engine.definitions.IDrawable;
import com.peltatec.engine.objects.cameras.Camera;
import com.peltatec.math.Matrix44F;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Top-level abstraction of elements that provide 3D graphics and animation.
 *
 */
public class Scene implements IAnimatable, IDrawable {

    public static final String DEFAULT_SCENE_NAME_PREFIX = "New_Scene_";
    public static final String ROOT_NAME = "ROOT";
    /**
     * Name of the scene
     */
    private String sceneName;

    /**
     * Current active camera.
     */
    private Camera activeCam = null;

    /**
     * Maps an element id to how many holders share that element; the element is torn down only
     * when its count reaches zero.
     */
    private HashMap<Integer, Integer> referenceCounts =
            new HashMap<Integer, Integer>();
    private HashMap<Integer, SceneElement> elementsById =
            new HashMap<Integer, SceneElement>();

    /**
     * Ids freed by _deRegister, handed out again before any new id is made.
     */
    private ConcurrentLinkedQueue<Integer> recycledElemIds =
            new ConcurrentLinkedQueue<Integer>();

    private Container root = new Container();

    /**
     * Nothing is registered or recycled yet when a scene is built, so the root receives id 0 in
     * both constructors.
     */
    public Scene() {
        sceneName = DEFAULT_SCENE_NAME_PREFIX + String.valueOf((System.currentTimeMillis()));
        root.setName(ROOT_NAME);
        _register(root);
    }

    public Scene(final String name) {
        sceneName = new String(name);
        _register(root);
        root.setName(ROOT_NAME);
    }

    public String getSceneName() {
        return sceneName;
    }

    public boolean setSceneName(final String newSceneName) {
        boolean ret = false;

        if((null != newSceneName) && !(newSceneName.isEmpty())) {
            ret = true;
            sceneName = new String(newSceneName);
        }

        return ret;
    }

    /**
     * Reuses a queued id if there is one, otherwise the map size. Example: with ids 0, 1 and 2 in
     * use the next id is 3; once id 1 is released it is queued and the next call returns 1.
     */
    private final int genNewId() {
        final Integer newIdInst = recycledElemIds.poll();
        return (null == newIdInst) ? elementsById.size() : newIdInst.intValue();
    }

    /**
     * Judges registration by id, not by the scene field; a clone from Container.clone has its
     * scene set but no id, so it is still registered here.
     */
    private final boolean isRegistered(final SceneElement obj) {
        return (null != obj) && (SceneElement.INVALID_ID != obj.id);
    }

    /**
     * An element that already has an id is returned unchanged, and its reference count is not
     * touched.
     */
    final SceneElement register(final SceneElement obj) {
        SceneElement ret = obj;

        if(null == obj) {
            ret = null;
        } else if(!isRegistered(obj)) {
            ret = _register(obj);
        }

        return ret;
    }

    private final SceneElement _register(final SceneElement obj) {
        final int id = genNewId();
        obj.id = id;
        obj.scene = this;
        elementsById.put(new Integer(id), obj);
        // The registering holder counts as the first reference.
        referenceCounts.put(new Integer(id), new Integer(1));
        return obj;
    }

    /**
     * Returns true for any non-null element, even one that was never registered.
     */
    final boolean deRegister(final SceneElement obj) {
        boolean ret = false;

        if(null == obj) {
            ret = false;
        } else {
            if(isRegistered(obj)) {
                _deRegister(obj);
            }

            ret = true;
        }

        return ret;
    }

    private final void _deRegister(final SceneElement obj) {
        final int id = obj.id;
        int numRef = referenceCounts.get(new Integer(id)).intValue();
        numRef--;

        referenceCounts.remove(new Integer(id));

        // Example: an element referenced twice has count 2; the first release leaves 1 and keeps
        // it, the second reaches 0 and removes it.
        if(numRef > 0) {
            referenceCounts.put(new Integer(id), new Integer(numRef));
        } else {
            elementsById.remove(new Integer(id));
            recycledElemIds.add(new Integer(id));
            // scene and id are cleared before cleanUp, so SceneElement.cleanUp sees the element as
            // unregistered and does not call deRegister again.
            obj.scene = null;
            obj.id = SceneElement.INVALID_ID;
            obj.cleanUp(); //Make sure that we let go of any additional resources.
        }
    }

    /**
     * Adds one holder to a registered element; an unregistered one is registered with count 1
     * instead, and obj itself is returned either way.
     */
    final SceneElement reference(final SceneElement obj) {
        if(isRegistered(obj)) {
            final int id = obj.id;
            final int numRef = referenceCounts.get(new Integer(id)).intValue() + 1;

            referenceCounts.remove(new Integer(id));
            referenceCounts.put(new Integer(id), new Integer(numRef));
        } else {
            register(obj);
        }

        return obj;
    }

    public final SceneElement add(final SceneElement obj, final AttachmentType atchType) {
        SceneElement ret = null;

        if(null == obj) {
            ret = null;
        } else {
            // Dispatches by type to the root; any type other than Camera, Animation or Container
            // returns null without touching the root.
            if(obj instanceof Camera) {
                ret = root.addChild((Camera) obj, atchType);
            } else if(obj instanceof Animation) {
                ret = root.addAnimation((Animation) obj, atchType);
            } else if(obj instanceof Container) {
                ret = root.addChild((Container) obj, atchType);
            } else {
                return null;
            }

            if(null != ret) {
                ret.scene = this;
            }
        }

        return ret;
    }

    public final SceneElement attach(final SceneElement obj) {
        return add(obj, AttachmentType.REFERENCE);
    }

    public final boolean remove(final SceneElement obj) {
        boolean ret = false;

        if(null != obj) {
            if(obj instanceof Camera) {
                ret = root.removeChild((Camera) obj);
            } else if(obj instanceof Animation) {
                ret = root.removeAnimation((Animation) obj);
            } else if(obj instanceof Container) {
                ret = root.removeChild((Container) obj);
            } else {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Empties the root's children and animations but keeps the root registered.
     */
    public final void removeAll() {
        activeCam = null;

        if(null != root) {
            root.removeChildren();
            root.removeAnimations();
        }
    }

    /**
     * Releasing the root's single reference tears it down; the root and the registry maps are then
     * set to null.
     */
    public final void destroy() {
        removeAll();
        if(null != root) {
            _deRegister(root);
        }

        root = null;
        referenceCounts = null;
        elementsById = null;
        recycledElemIds = null;
    }

    /**
     * Starts from a new Matrix44F, multiplies the camera's view matrix on the right and its
     * projection on the left, then hands the product to drawParams. Without an active camera the
     * new matrix is passed as it is. A NullPointerException inside is printed and yields true.
     */
    public boolean updateViewProjection(DrawingTool drawParams) {
        boolean ret = false;
        try {
            Matrix44F viewProjectionmatrix;
            viewProjectionmatrix = new Matrix44F();
            if(null != activeCam) {
                viewProjectionmatrix.multiplyFromRight(activeCam.getViewMatrix());
                if(null != activeCam) {
                    viewProjectionmatrix.multiplyFromLeft(activeCam.projectionMatrix());
                }
            }

            ret = drawParams.setProjectionMatrix(viewProjectionmatrix);
        } catch(NullPointerException e) {
            System.out.println("NullPointerException encountered!!");
            ret = true;
        }
        return ret;
    }

    public void setActiveCamera(final Camera cam) {
        activeCam = cam;
    }

    /**
     * Returns true whatever root.draw reports, and also after a caught NullPointerException.
     */
    @Override
    public boolean draw(DrawingTool drawParams) {
        try {
            if(null == activeCam) {
                root.draw(drawParams);
            } else {
                updateViewProjection(drawParams);
                root.draw(drawParams);
            }
        } catch(NullPointerException e) {
            System.out.println("NullPointerException encountered!!");
        }

        return true;
    }

    @Override
    public boolean animate(float time) {
        return root.animate(time);
    }

    @Override
    public String toString() {
        return ("Scene: " + sceneName);
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * REFERENCE shares the given instance and raises its count, and CLONE registers a copy; the
     * add methods of Container and Animatable handle HYBRID in no case and return null for it.
     */
    public static enum AttachmentType {
        REFERENCE,
        CLONE,
        HYBRID,
    }
}
