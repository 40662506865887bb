package com.peltatec.engine.animations;

import com.peltatec.engine.objects.SceneElement;
import com.peltatec.math.IClonable;
import com.peltatec.math.interpolators.real.IRealInterpolator;

/**
 * Base for timed animations. It maps a time to a fraction through an optional interpolator and the
 * repetition type.
 */
public abstract class Animation extends SceneElement
{
    /*
    * 
    *  TYPES
    * 
    */  
    public static enum RepetitionType {
        /*
         * A: Animations which will render until the end time is reached and then yield no value.
         */
        TEMPORARY, 
    
        /*
         * B: Animations which will stand at the final value once the end time is passed.
         */
        PERSISTENT,
        
        /*
         * C: Animations whose global 0<->1 interval is repeated over and over, changing continuously according to interpolator.
         */
        REPETITIVE,
        
        /*
         * D: Animations that yield successive cycles (e.g. tangent).
         */
        CUMULATIVE,
    
        /*
         * E: Ping-pong animation. It undergoes the interpolator from default to endFraction, then goes backward to default;
         */
        OSCILLATING,
    
        /*
         * F: This repetitionType applies the interpolator function outside the [startTime, endTime] range.
         */
        EXTENDED,
    };
    
    /*
     * 
     *  FIELDS
     * 
     */
    private RepetitionType    repetitionType    = RepetitionType.PERSISTENT;
    /**
     * With the default 0 to 0 timing, getFraction gives NaN before time 0 and 1 from time 0 on.
     */
    private float            startTime        = 0f;
    private float            endTime            = 0f;
    private IRealInterpolator interpolator    = null;
    
    //==========================================================
    
    /*
    * 
    *  CONSTRUCTION
    * 
    */
    
    protected Animation() {};
    /**
     * Equal times are allowed. Reversed times throw ExceptionInInitializerError, an Error rather
     * than an Exception.
     */
    protected Animation( float startTime, float endTime ) {
        
        if ( endTime < startTime ) {
            throw new ExceptionInInitializerError("Animation constructor: endTime < startTime");
        }
        this.startTime = startTime;
        this.endTime = endTime;
    }
    /**
     * Calls private _set directly, so no subclass override of set runs during construction. A null
     * original throws NullPointerException.
     */
    protected  Animation(Animation original) {
        if ( !_set(original) ) {
            throw new ExceptionInInitializerError("Animation copy constructor: failed in copying Animation base data.");
        }
    }
    
    //==========================================================
    
    /*
     * 
     *  QUERYING
     * 
     */
     
    public final RepetitionType getRepetitionType() { return repetitionType; }
    /**
     * null is rejected and the previous type is kept.
     */
    public final boolean  setRepetitionType( RepetitionType rt) {
        
        if ( rt == null ) return false;
        repetitionType = rt;
        return true;
    }
    
    public final float getStartTime() { return startTime; }
    public final float getEndTime() { return endTime; }
    /**
     * These setters do not check the order of the times; only setTiming and the constructor
     * enforce end >= start.
     */
    public final void  setStartTime( float startTime_) { startTime = startTime_; }
    public final void  setEndTime( float endTime_ ) { endTime = endTime_; }
    
    public IRealInterpolator getInterpolator() { return interpolator; }
    
    //==========================================================
    
    /*
    * 
    *  MODIFYING
    * 
    */
    
    public final boolean setTiming(float argBeginTime, float argEndTime)
    {
        // A rejected pair leaves both times unchanged.
        if ( argEndTime < argBeginTime ) return false;
        
        startTime = argBeginTime;
        endTime = argEndTime;
        
        return true;
    }
    public final boolean    setInterpolator(IRealInterpolator intrpl)
    {
        //
        // Interpolator is cloned when it implements IClonable, so the Animation
        // always gets its own interpolator. Otherwise it is referenced.
        //
        
        if ( intrpl != null )
        {
            if ( intrpl instanceof IClonable )
                interpolator = (IRealInterpolator) ((IClonable)intrpl).clone();
            else
                interpolator = intrpl;
        }
        else
            interpolator = null;
        
        return true;
    }
    
    //==========================================================
    
    /*
    * 
    *  PRIVATE MEMORY MANAGEMENT: _set()
    * 
    */
    protected boolean set(Animation A) {
        
        // A null argument returns false and changes nothing.
        if ( A == null ) return false;
        return _set(A);
    }
    
  //============================================
    
  private boolean    _set( Animation rhs )
    {
      startTime        = rhs.startTime;
      endTime        = rhs.endTime;
      repetitionType = rhs.repetitionType;
      // The interpolator goes through setInterpolator, so the copy clones it when it implements
      // IClonable.
      return setInterpolator( rhs.interpolator );
    }
    
    //==========================================================
    
    
    /*
    * 
    *  ANIMATION: getFraction()
    * 
    */
    protected final float getFraction( float time )
    {
        float f = 0;

        // Before the start, every repetition type yields NaN, so callers must check for NaN.
        if ( time < startTime ) { return Float.NaN; }
        else if ( startTime == endTime )
        {
            // A zero-length animation gives 1 from the start on, and the interpolator is not
            // applied.
            f = 1;
        }
        else
        {
            // For example, start 2, end 6 and time 5 give f = 0.75.
            f = ( time - startTime ) / ( endTime - startTime );

            // Within the range, every repetition type uses the same interpolated fraction. At
            // exactly endTime, f is 1.
            if ( f <= 1 )
            {
                if ( interpolator != null )
                    f = interpolator.interpolate( f );
            }
            else
            {
                switch ( repetitionType )
                {
                    case PERSISTENT :
                        f = 1;                   
                        break;

                    case REPETITIVE :
                        // For example, f = 2.3 becomes 0.3, and f = 2.0 becomes 0.
                        f -= (int)f; //i.e. mod( f, 1 ) -- if interpolation is needed perform it on the fractional value
                        if ( interpolator != null ) f = interpolator.interpolate( f );
                        break;

                    case CUMULATIVE :
                        int nCycles = (int)f;
                        // For example, f = 2.3 gives 2 + interpolate(0.3). Without an
                        // interpolator, f keeps growing linearly.
                        if ( interpolator != null ) f = nCycles + interpolator.interpolate( f - nCycles ); // i.e. nCycles( magnitude )+ mod( f, 1 )( direction )
                        break;

                    case OSCILLATING :
                        // For example, f = 3.4 becomes 1.4, which is mirrored to 0.6. Even whole
                        // cycles return to 0.
                        f = f % 2.f;
                        if ( f > 1 )
                        {
                            if ( interpolator != null )
                                f = interpolator.interpolate( 2 - f );                     
                            else
                                f = 2 - f;
                        }
                        else if ( interpolator != null )
                            f = interpolator.interpolate( f );                                   
                        break;

                    case TEMPORARY :
                        f = Float.NaN;
                        break;

                    case EXTENDED :
                        // The interpolator receives values above 1 here. Without one, f grows
                        // linearly past 1.
                        if ( interpolator != null ) f = interpolator.interpolate( f );
                        break;                  

                    default :
                        f = Float.NaN;
                }
            }
        }

        return f;
    }
    
    @Override
    public void cleanUp() {        
        super.cleanUp();
    }
    
    @Override
    public abstract Animation clone();
}
