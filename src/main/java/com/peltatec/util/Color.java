/*
 * Stores an RGBA color as four floats that the constructors keep in the unit range, with alpha
 * starting at 1.0, and offers clamped, wrapped or raw setters that differ only in how out-of-range
 * input is treated. In-place operations such as maskWith and blendWith multiply components and
 * report a null or NaN argument by returning false without touching the color. Their "ed" variants
 * work on a clone and turn that false into a null result. Static helpers convert between unit
 * floats and 0..255 ints, and between RGB and YUV with integer fixed-point formulas.
 */
package com.peltatec.util;

import com.peltatec.math.IClonable;

public class Color extends IClonable {
    /**
     * Scale factor for float-to-int conversion: toInt truncates, so 0.5 becomes (int)127.5 = 127,
     * and the reciprocal maps 255 back to 1.0.
     */
    private final static float FLOAT_TO_INT=255.0f,
            INT_TO_FLOAT=1.0f/FLOAT_TO_INT;
    /**
     * Each constant is a single shared instance whose public setters and mask methods still work,
     * so changing one in place changes it for every user of that constant.
     */
    public final static Color RED=new Color(1.0f, 0.0f, 0.0f);
    public final static Color GREEN=new Color(0.0f, 1.0f, 0.0f);
    public final static Color BLUE=new Color(0.0f, 0.0f, 1.0f);
    public final static Color WHITE=new Color(1.0f, 1.0f, 1.0f);
    public final static Color BLACK=new Color(0.0f, 0.0f, 0.0f);
    public final static Color CYAN=new Color(0.0f, 1.0f, 1.0f);
    public final static Color YELLOW=new Color(1.0f, 1.0f, 0.0f);
    public final static Color MAGENTA=new Color(1.0f, 0.0f, 1.0f);
    /**
     * The int constructor divides by 255, so PINK's green of 192 is stored as about 0.753.
     */
    public final static Color PINK=new Color(255, 192, 203);
    public final static Color ORANGE=new Color(255, 127, 0);
    public final static Color VIOLET=new Color(127, 0, 255);
    public final static Color PURPLE=new Color(128, 0, 128);
    public final static Color BROWN=new Color(150, 75, 0);
    public final static Color GREY=new Color(128, 128, 128);
    public final static Color TRANSPARENT=new Color(0.0f, 0.0f, 0.0f, 0.0f);

    /**
     * Constructors clamp all four into 0..1, but set, setRed and the other plain setters assign
     * directly, so stored values may lie outside that range; toInt clamps them later.
     */
    private float r, g, b, a=1.0f;

    public final static Color interpolated(Color begin, Color end, float progress)
    {
        Color color=null;// on null and 'NaN' progress must return null color
        // progress is clamped inside the first argument, and Java evaluates arguments left to
        // right, so the other three already use the clamped value. Example: begin r 0.2, end r 1.0
        // and progress 1.5 give progress 1.0 and r 1.0.
        if (begin != null && end != null && !Float.isNaN(progress))
            color = new Color(begin.r + (end.r - begin.r)*(progress=clamped(progress)),
                              begin.g + (end.g - begin.g)*progress,
                              begin.b + (end.b - begin.b)*progress,
                              begin.a + (end.a - begin.a)*progress);
        return color;
    }

    
    public final float r() { return r; }
    public final float g() { return g; }
    public final float b() { return b; }
    public final float a() { return a; }
    public final int rInt() { return toInt(r); }
    public final int gInt() { return toInt(g); }
    public final int bInt() { return toInt(b); }
    public final int aInt() { return toInt(a); }
    /**
     * y, u and v first pass each component through toInt, so out-of-range stored values are
     * clamped to 0..255 before the YUV formulas run.
     */
    public final int y()  { return Y(r, g, b); }
    public final int u()  { return U(r, g, b); }
    public final int v()  { return V(r, g, b); }


    /**
     * RGB components default to 'zero', alpha defaults to '1.0'.
     * */
    public Color() { }
    /**
     * Each int passes through toFloat, which scales by 1/255 and clamps, so 300 becomes 1.0 and -5
     * becomes 0.0.
     */
    public Color(int r, int g, int b) { this( toFloat(r), toFloat(g), toFloat(b) ); }
    public Color(float r, float g, float b) { this.r=clamped(r); this.g=clamped(g); this.b=clamped(b); }
    /**
     * The three-argument constructor runs first and leaves alpha at its default of 1.0, which the
     * clamped a then replaces.
     */
    public Color(float r, float g, float b, float a) { this(r, g, b);  this.a=clamped(a); }
    /** Exception in case input 'other' is null */
    public Color(Color other) {
        // Fields start at the defaults (0, 0, 0, 1). set copies other's components unchanged,
        // without clamping, and a null other makes set return false, so the constructor throws.
        if(!this.set(other))throw new ExceptionInInitializerError("Null parameter passed in color initialization");
    }


    public final void setRedClamped(float r) { _setRed(clamped(r)); }
    /**
     * Wrapped setters keep only the fractional part, so 1.25 is stored as 0.25 and -0.25 as 0.75.
     */
    public final void setRedWrapped(float r) { _setRed(wrapped(r)); }
    public final void setRed(float r) { _setRed(r); }
    public final void setGreenClamped(float g) { _setGreen(clamped(g)); }
    public final void setGreenWrapped(float g) { _setGreen(wrapped(g)); }
    public final void setGreen(float g) { _setGreen(g); }
    public final void setBlueClamped(float b) { _setBlue(clamped(b)); }
    public final void setBlueWrapped(float b) { _setBlue(wrapped(b)); }
    public final void setBlue(float b) { _setBlue(b); }
    public final void setAlphaClamped(float a) { _setAlpha(clamped(a)); }
    public final void setAlphaWrapped(float a) { _setAlpha(wrapped(a)); }
    public final void setAlpha(float a) { _setAlpha(a); }
    /**Provide direct assignment of 'r, g, b and a'. */
    public final void set(float r, float g, float b, float a) { _set(r, g, b, a); }
    /**
     * Parameters out of unit range are clamped to '0' or '1'
     * */
    public final void setClamped(float r, float g, float b, float a){ _set(clamped(r), clamped(g), clamped(b), clamped(a)); }
    /**
     * Parameters out of unit range are wrapped into the unit range
     * */
    public final void setWrapped(float r, float g, float b, float a){ _set(wrapped(r), wrapped(g), wrapped(b), wrapped(a)); }
    /** Returns false in case input 'color' is null */
    public final boolean set(Color color)  {
        boolean ok;
        if(color==null) ok=false;
        else{
            // Copies through the raw four-float setter, so components are taken exactly as they
            // are stored in color.
            this.set(color.r, color.g, color.b, color.a);
            ok=true;
        }
        return ok;
    }

    private final void _setRed( float r) { this.r = r; }
    private final void _setGreen( float g) { this.g = g; }
    private final void _setBlue( float b) { this.b = b; }
    private final void  _setAlpha( float a) { this.a = a; }
    private final void _set(float r, float g, float b, float a) { this.r = r;  this.g = g; this.b = b;  this.a = a; }


    public final void saturateAlpha() { a =1.0f; }
    public final void invertAlpha()   { a =1.0f-a; }

    /**
     * In case of the need for performing arithmetic on the components of the color
     * components one can use a copies of the Color components in a float array
     * */
    public final Color alphaSaturated() { return new Color(r, g, b, 1.0f); }
    public final Color alphaInverted()  { return new Color(r, g, b, 1.0f - a); }
    public final float[] alphaInvertedRGBAFloats() { return new float[] {r, g, b, 1.0f - a}; }
    public final float[] alphaSaturatedRGBAFloats(){ return new float[] {r, g, b, 1.0f}; }

    public final boolean maskWith(Color mask) {
        boolean ok;
        if (mask==null) ok=false;
        else {
            // Mask components are read as stored and are not clamped here, unlike in the float
            // overload, so a mask built with set can scale a component by more than 1.
            r *= mask.r(); g *= mask.g(); b *= mask.b(); a *= mask.a();
            ok=true;
        }
        return ok;
    }

    public final boolean maskWith (float rMask, float gMask, float bMask, float aMask) {
        boolean ok;
        // Any NaN rejects the whole mask before any component changes, so a false result leaves
        // the color untouched.
        if (Float.isNaN(rMask) || Float.isNaN(gMask) || Float.isNaN(bMask) || Float.isNaN(aMask)) ok=false;
        else {
            // Each factor is clamped first, so the mask can only darken or fade: 0.5 halves a
            // component, 2.0 acts as 1.0 and -1 acts as 0.
            float rmask=clamped(rMask);
            float gmask=clamped(gMask);
            float bmask=clamped(bMask);
            float amask=clamped(aMask);
            r *= rmask; g *= gmask; b *= bmask; a *= amask;
            ok=true;
        }

        return ok;
    }

    public final boolean maskRgbWith(Color mask){
        boolean ok;
        if (mask==null) ok=false;
        else {
            // Same as maskWith(Color), but alpha is left as it is.
            r *= mask.r(); g *= mask.g(); b *= mask.b();
            ok=true;
        }
        return ok;
    }

    public final boolean maskRgbWith (float rMask, float gMask, float bMask){
        boolean ok;
        if (Float.isNaN(rMask) || Float.isNaN(gMask) || Float.isNaN(bMask)) ok=false;
        else {
            float rmask=clamped(rMask);
            float gmask=clamped(gMask);
            float bmask=clamped(bMask);

            r *= rmask; g *= gmask; b *= bmask;

            ok=true;
        }

        return ok;
    }

    public final boolean maskAlphaWith(Color mask){
        boolean ok;
        if (mask==null) ok=false;
        else {
            a *= mask.a();
            ok=true;
        }
        return ok;
    }

    public final boolean maskAlphaWith(float aMask){
        boolean ok;
        if (Float.isNaN(aMask)) ok = false;
        else {
            float amask=clamped(aMask);
            a *= amask;
            ok=true;
        }
        return ok;
    }

    /**
     * Scales all four components by the clamped opacity, so opacity 0.5 on (1, 0.4, 0, 1) gives
     * (0.5, 0.2, 0, 0.5). blendRgbWith and blendAlphaWith limit this to the color part or the
     * alpha.
     */
    public final boolean blendWith     (float opacity){
        boolean ok;
        if (Float.isNaN(opacity)) ok = false;
        else {
            float opa=clamped(opacity);
            r *= opa; g *= opa; b *= opa; a *= opa;
            ok=true;
        }
        return ok;
    }

    public final boolean blendRgbWith(float opacity){
        boolean ok;
        if (Float.isNaN(opacity)) ok = false;
        else {
            float opa=clamped(opacity);
            r *= opa; g *= opa; b *= opa;
            ok=true;
        }
        return ok;
    }

    public final boolean blendAlphaWith( float opacity){
        boolean ok;
        if (Float.isNaN(opacity)) ok = false;
        else {
            float opa=clamped(opacity);
            a *= opa;
            ok=true;
        }
        return ok;
    }

    /** Returns a modified copy of the color, or null if the operation fails */
    public final Color maskedWith( Color mask)
    {
        // clone goes through the clamping constructor, so the copy, and hence the result, holds
        // components clamped to 0..1 even if this color holds raw out-of-range values. This color
        // itself is never changed.
        Color ret=this.clone();
        if(!ret.maskWith(mask))
            ret=null;
        return ret;
    }

    public final Color maskedWith  (float rMask, float gMask, float bMask, float aMask)
    {
        Color ret=this.clone();
        if(!ret.maskWith(rMask, gMask, bMask, aMask))
            ret=null;
        return ret;
    }

    public final Color maskedRgbWith  (Color mask)
    {
        Color ret=this.clone();
        if(!ret.maskRgbWith(mask))
            ret=null;
        return ret;
    }

    public final Color maskedRgbWith  ( float rMask, float gMask, float bMask)
    {
        Color ret=this.clone();
        if(!ret.maskRgbWith(rMask, gMask, bMask))
            ret=null;
        return ret;
    }

    public final Color maskedAlphaWith  (Color mask)
    {
        Color ret=this.clone();
        if(!ret.maskAlphaWith(mask))
            ret=null;
        return ret;
    }

    public final Color maskedAlphaWith    (float aMask)
    {
        Color ret=this.clone();
        if(!ret.maskAlphaWith(aMask))
            ret=null;
        return ret;
    }

    public final Color blendedWith     (float opacity)
    {
        Color ret=this.clone();
        if(!ret.blendWith(opacity))
            ret=null;
        return ret;
    }
    public final Color blendedRgbWith  (float opacity)
    {
        Color ret=this.clone();
        if(!ret.blendRgbWith(opacity))
            ret=null;
        return ret;
    }

    public final Color blendedAlphaWith(float opacity)
    {
        Color ret=this.clone();
        if(!ret.blendAlphaWith(opacity))
            ret=null;
        return ret;
    }

    @Override public final Color clone() { return new Color(r, g, b, a); }
    /**
     * Alpha is not carried over, so the complement is opaque at 1.0 whatever this color's alpha
     * is. Example: (0.2, 0.5, 1.0) gives (0.8, 0.5, 0.0).
     */
    public final Color complementary()   { return new Color(1.0f-r, 1.0f-g, 1.0f-b); }
    /**
     * Int arrays go through toInt, so each entry lies in 0..255. Float arrays hold the stored
     * values unchanged, and every call builds a fresh array.
     */
    public final int[] toRgbInts()       { return new int[] {toInt(r), toInt(g), toInt(b)}; }
    public final int[] toRgbaInts()      { return new int[] {toInt(r), toInt(g), toInt(b), toInt(a)}; }
    public final float[] toRgbFloats()   { return new float[]{r, g, b};  }
    public final float[] toRgbaFloats()  { return new float[]{r, g, b, a}; }






    // some helper masks
    public enum BooleanMask
    {
        /**
         * Each constant returns a fresh four-element array of r, g, b, a flags, so a caller may
         * alter it without affecting later calls. The _NO_ALPHA constants have false at index 3
         * and the _ALPHA ones have true.
         */
        BLACK_NO_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{false, false, false, false}; } },

        RED_NO_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{true, false, false, false}; } },
        BLUE_NO_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{false, false, true, false}; } },
        GREEN_NO_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{false, true, false, false}; } },
        YELLOW_NO_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{true, true, false, false}; } },
        CYAN_NO_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{false, true, true, false}; } },
        MAGENTA_NO_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{true, false, true, false}; } },
        WHITE_NO_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{true, true, true, false}; } },

        BLACK_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{false, false, false, true}; } },
        RED_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{true, false, false, true}; } },
        BLUE_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{false, false, true, true}; } },
        GREEN_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{false, true, false, true}; } },
        YELLOW_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{true, true, false, true}; } },
        CYAN_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{false, true, true, true}; } },
        MAGENTA_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{true, false, true, true}; } },
        WHITE_ALPHA{@Override public boolean[] mask()
        { return new boolean[]{true, true, true, true}; } },
        ;public abstract boolean[] mask();
    }




    public final static float clamped(float val)
    {
        // NaN fails both comparisons and is returned unchanged.
        if (val > 1.0f)  val = 1.0f; else if (val < 0.0f) val = 0.0f;
        return val;
    }
    public final static float wrapped(float val)
    {
        // Values above 1 keep their fractional part, so 1.25 becomes 0.25 and 2.0 becomes 0.0.
        // Negative values are shifted up by one after the remainder, so -0.25 becomes 0.75. Values
        // from 0 to 1, including exactly 1.0, pass unchanged.
        if (val > 1.0f)
            val %= 1.0f;
        else if (val < 0.0f)
            val = 1.0f + val % 1.0f;
        return val;
    }

    protected final static int clamped(int val)
    {
        if (val > 255) val = 255; else if (val < 0) val = 0;
        return val;
    }
    protected final static int wrapped(int val)
    {
        // Uses modulus 255, so 256 becomes 1 and 510 becomes 0, while -10 becomes 255 + (-10) =
        // 245.
        if (val > 255) val %= 255;
        else if (val < 0)
            val = 255 + val % 255;
        return val;
    }


    // integer versions of color values - helps creating a pixel
    public final static int toInt(float val) { return clamped((int) (FLOAT_TO_INT*val)); }
    /**
     * Example: 128 times 1/255 is about 0.502. The result is clamped, so ints above 255 give 1.0.
     */
    public final static float toFloat(int val) { return clamped(INT_TO_FLOAT*val); }

    //YUV conversions
    public final static int Y(int R, int G, int B) {
        // Coefficients are scaled by 256, and adding 128 rounds before the shift by 8. White (255,
        // 255, 255) gives 56228 >> 8 = 219, plus 16 = 235, and black gives 16, so inputs in 0..255
        // yield Y in 16..235.
        return  ((( 66 * R + 129 * G +  25 * B + 128) >> 8) +  16);
    }
    public final static int U(int R, int G, int B) {
        // The U and V coefficients each sum to zero, so any grey input gives exactly 128. For
        // white, 0*255 + 128 shifts to 0, and 128 is then added.
        return  (((-38 * R -  74 * G + 112 * B + 128) >> 8) + 128);
    }
    public final static int V(int R, int G, int B) {
        return  (((112 * R -  94 * G -  18 * B + 128) >> 8) + 128);
    }

    /**
     * Float overloads convert each component with toInt, which clamps, before applying the integer
     * formula.
     */
    public final static int Y(float R, float G, float B)
    { return Y(toInt(R), toInt(G), toInt(B)); }
    public final static int U(float R, float G, float B)
    { return U(toInt(R), toInt(G), toInt(B)); }
    public final static int V(float R, float G, float B)
    { return V(toInt(R), toInt(G), toInt(B)); }
    public final static int R(int Y, int U, int V)
    {
        // C, D and E remove the 16 and 128 offsets. The sum is scaled by 256, rounded like Y and
        // then clamped to 0..255. Example: Y 235 with U and V at 128 gives C 219, and (298*219 +
        // 128) >> 8 = 255.
        int C = Y - 16,
            D = U - 128,
            E = V - 128;
        return clamped(( 298 * C          + 409 * E + 128) >> 8);
    }
    public final static int G( int Y, int U, int V)
    {
        int C = Y - 16,
            D = U - 128,
            E = V - 128;
        return clamped((298 * C - 100 * D - 208 * E + 128) >> 8);
    }
    public final static int B( int Y, int U, int V)
    {
        int C = Y - 16,
            D = U - 128,
            E = V - 128;
        return clamped((298 * C + 516 * D           + 128) >> 8);
    }













    @Override public String toString() {
        return "{r="+ r +", g="+ g +", b="+ b +", a="+ a +"}";
    }
}
