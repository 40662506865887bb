/*
 * Common base for everything a Scene registers: it holds the owning scene, the id Scene assigns
 * and a display name. cleanUp hands the element back to its scene's deRegister while it still has
 * a scene.
 */
package com.peltatec.engine.objects;

import com.peltatec.engine.definitions.IClonable;

/**
 * Basic building block of all scene objects, for now mostly for drawing and
 * the positioning of objects.
 *
 */
public abstract class SceneElement extends IClonable {

	public static final String INVALID_NAME = "";
	public static final int INVALID_ID = -1;
	
	protected Scene scene = null;
	/**
	 * Package-private so Scene can assign and clear it; INVALID_ID means no id.
	 */
	int id = INVALID_ID;
    private String name = new String("");

    protected SceneElement() {
        super();
        name = new StringBuilder(getClass().getSimpleName()).append("_").append(System.currentTimeMillis()).toString();
    }
    
    /**
     * Checks the scene field only; Scene's own check uses the id.
     */
    protected final boolean isRegistered() {
    	return null != scene;
    }
	
	public final String getName() {
		return name;
	}

    public final void setName(final String name) {
        this.name = new String(name);
    }
    
    public final int getId() {
    	return id;
    }
    
    protected void cleanUp() {
    	if(isRegistered()) {
    		scene.deRegister(this);
    	}
    }

    @Override
    public final String toString() {
        return (new StringBuilder(name).append(": id = ").append(id).append("\n").toString());
    }

    @Override
    protected abstract SceneElement clone();
}
