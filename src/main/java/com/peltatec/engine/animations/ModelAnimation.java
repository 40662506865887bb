/*
 * Abstract base for model animations that adds no data to Animation; the copy constructor and
 * set() first run the base copy of timing, repetition type and interpolator, then their own _set
 * step, which always succeeds.
 */
package com.peltatec.engine.animations;

public abstract class ModelAnimation extends Animation {
    
    /*
    * 
    *  CONSTRUCTION
    * 
    */
    
    protected  ModelAnimation(ModelAnimation original) {
        // The base copy clones the interpolator when it is IClonable.
        super(original);
        
        if ( !_set( original ) ) {
            throw new ExceptionInInitializerError("ModelAnimation copy constructor: failed to data copy");
        }
    }
    
    protected ModelAnimation() {}
    
    /*
    *
    *  PRIVATE MEMORY MANAGEMENT: _set()
    *
    */
    protected boolean set( ModelAnimation A)
    {
        // A null argument makes the base set() return false before _set runs.
        if ( !super.set(A) ) return false;
        return _set( A );
    }

    private boolean _set(ModelAnimation original) {
       return true;
   }

    @Override
    public abstract ModelAnimation clone();
}
