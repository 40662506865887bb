package com.peltatec.engine.objects.generic;

import com.peltatec.engine.animations.Animation;
import com.peltatec.engine.animations.ModelAnimation;
import com.peltatec.engine.animations.texture.TextureAnimation;
import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.objects.Container;
import com.peltatec.math.geom.ModelViewMatrix;
import com.peltatec.util.Color;
import com.peltatec.util.ModelViewState;

/**
 * Represents a 'drawable' object containing some 'drawable model'.
 *
 * The contained 'drawable model' holds the actual 'geometry' of an object,
 * while transformations (movement, rotation etc.) are applied upon the Drawable
 * object via mv (i.e. modelViewState).
 *
 * How a 'drawable/drawable model' pair is implemented is decided by the classes
 * deriving from Drawable and Drawable.Model, e.g. Mesh3d and Mesh3dModel.
 */
public abstract class Drawable extends Container {
    protected final Model model;
    protected Color edgeModeColor = new Color();
    protected boolean visible = true;
    
    public enum DrawOrder{
        PRE_ORDER, POST_ORDER
    };
    
    // Drawing mode (determines how the model will be drawn)
    public enum DrawMode{
        POINT, WIREFRAME, SMOOTH
    };
    /**
     * Pre-order draws this object before its children; post-order draws the children first.
     */
    private DrawOrder drawOrder = DrawOrder.PRE_ORDER;
    private DrawMode drawMode = DrawMode.SMOOTH; // default mode
    
    ////////////////////////////////////// Getters & setters //////////////////////////////////////
    public final void setDrawOrder(DrawOrder order){
        // A null order is ignored, so the current order stays in effect.
        if(order != null){
            drawOrder = order; // if not null
        }
    }
    
    public final DrawOrder getDrawOrder(){
        return drawOrder;
    }
    
    protected Drawable(Model model){
        if(model == null){
            // ExceptionInInitializerError is an Error, not an Exception, so a catch of Exception
            // around construction will not intercept it.
            throw new ExceptionInInitializerError("Drawable constructor: model is null.");
        }
        this.model = model;
    }
    
    public final DrawMode getDrawMode() {
        return drawMode;
    }
    public final void setDrawMode(DrawMode drawMode) {
        if(drawMode != null){ // if not null
            this.drawMode = drawMode;
        }
    }
    public final Color getEdgeModeColor() {
        return edgeModeColor.clone();
    }
    public final void setEdgeModeColor(Color edgeColor) {
        // The caller's Color object is not kept; its values are copied into the instance this
        // object holds.
        this.edgeModeColor.set(edgeColor);
    }
    public final void setEdgeModeColor(float r, float g, float b, float a) {
        this.edgeModeColor.set(r, g, b, a);
    }
    
    public final boolean isVisible() {
        return visible;
    }
    
    public final void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }
    
    /**
     * Tries the base animation first; if that fails and the given animation is a
     * TextureAnimation, the texture animation is advanced.
     * @param anim The animation to perform. 
     * @param time Time passed since last anim update. 
     * @return True if animation was performed, false otherwise.
     */
    @Override
    protected boolean animate(ModelAnimation anim, float time){
        // Null is rejected before the base class sees it.
        if(anim == null){
            return false; // nothing to animate
        }
        // The base class handles the animation first. A TextureAnimation is run only when the base
        // class does not perform it.
        if(super.animate(anim, time)){
            return true;
        }
        if(anim instanceof TextureAnimation){
            if(((TextureAnimation)anim).animate(time)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Prepares the model and engine for drawing. 
     * @param drawParams Drawing tool to prepare for use. 
     * @return True on success, false otherwise.
     */
    protected boolean prepareBeforeDraw(DrawingTool drawParams){
        // Stays false unless the transform and the matrix upload both succeed.
        boolean flag = false;
        // let texture animations prepare the drawing tool
        int nAnims = getAnimCount();
        // Texture animations set up the drawing tool before the matrix is set. The first one that
        // fails aborts the draw before the matrix is touched.
        for(int i=0;i<nAnims;i++){
            Animation anim = getAnim(i);
            if(anim instanceof TextureAnimation){ // for texture animations
                if(((TextureAnimation)anim).prepareForDraw(drawParams) == false){
                    return false; // if at least one is not ok, return fail
                }
            }
        }

        // apply modelView matrix changes
        ModelViewState preDrawState = mv.clone(); 
        if(preDrawState != null){
            // preDrawTransform changes only preDrawState, which is taken from mv. The matrix given
            // to the tool is that state's matrix with its scale applied.
            if(preDrawTransform(preDrawState)){
                if(drawParams.setModelViewMatrix(ModelViewMatrix.getScaledMatrix(
                        preDrawState.getMatrix(), preDrawState.getScale()))){
                    flag = true;
                }
            }
        }
        return flag;
    }
    
    /**
     * Draws itself using its model. 
     * @param drawParams The drawing tool to use. 
     * @return True on success, false otherwise.
     */
    protected boolean drawImpl(DrawingTool drawParams){
        // pick 'draw' method based on DrawMode and call
        return (drawMode == DrawMode.POINT ? drawPointMode(drawParams)
            : drawMode == DrawMode.WIREFRAME ? drawLineMode(drawParams) 
            : drawMode == DrawMode.SMOOTH ? drawSurfaceMode(drawParams) : false);
    }
    
    /**
     * Draws self using the associated model; does nothing if invisible. 
     * @param drawParams The drawing tool to use. 
     * @return True on success or when invisible, false otherwise. 
     */
    public final boolean drawSelf(DrawingTool drawParams){
        // not visible? do nothing and return.
        if(isVisible() == false){
            // Returning true keeps draw()'s && chain going, so an invisible parent still draws its
            // children.
            return true; // not visible, successfully done nothing.
        }
        //else.. (visible..)
        return (prepareBeforeDraw(drawParams) && drawImpl(drawParams)
                && drawParams.resetDrawingProgram());
    }
    
    /**
     * Draws self and children in the order given by the draw order.
     * @param drawParams The drawing tool to use.
     * @return True on success, false otherwise.
     */
    @Override
    public final boolean draw(DrawingTool drawParams){
        boolean flag = true;
        switch(drawOrder){
            case PRE_ORDER:
            {
                // With && short-circuiting, the children are skipped if drawing self fails.
                if(drawSelf(drawParams) && drawChildren(drawParams)){
                    ;
                }else{
                    flag = false;
                }
            }
            break;
            
            case POST_ORDER:
            {
                // Self is drawn only if every child drew successfully.
                if(drawChildren(drawParams) && drawSelf(drawParams)){
                    ;
                }else{
                    flag = false;
                }
            }
            break;

            // This branch cannot be reached with the current enum values, because drawOrder starts
            // as PRE_ORDER and its setter rejects null.
            default: // if draw order out of range.. DO NOTHING
                flag = false;
                break;
        }
        return flag;
    }
    
    @Override
    protected boolean acceptsAnimation(Animation anim){
        // Whatever the base class accepts is accepted first. TextureAnimations are then routed to
        // the animate() override in this class.
        if(super.acceptsAnimation(anim)){
            return true;
        }else{
            return (anim instanceof TextureAnimation); // additionally accept texture animations
        }
    }
    
    
    
    // Implemented by derived classes: the transformation applied before drawing
    // and the drawing of each DrawMode.
    protected abstract boolean preDrawTransform(ModelViewState preDrawMvState);
    /**
     * drawImpl() calls exactly one of these hooks, chosen by drawMode.
     */
    protected abstract boolean drawPointMode(DrawingTool drawParams);
    protected abstract boolean drawLineMode(DrawingTool drawParams);
    protected abstract boolean drawSurfaceMode(DrawingTool drawParams);
    
    /**
     * Base of the models holding the geometry of Drawable objects.
     */
    public abstract static class Model{
        /**
         * Internal vertex buffers are always xyz, 3 floats per vertex, whatever the input mode.
         */
        public static final int COORD_PER_VERTEX = 3; 
        public static final int COORD_PER_TEX = 2;

        public static final int VERTEX_PER_TRIANGLE = 3;
        public static final int INDICES_PER_TRIANGLE = 3;
        public static final int INDICES_PER_LINE = 2;
        public static final int INDICES_PER_POINT = 1;

        /**
         * Set by a subclass's init(), which uses it so that init work runs only once.
         */
        protected boolean isInitialized = false;
    }
}
