/*
 * Draws a polygon object through OpenGL ES 2.0 with one of three static shader programs. The first
 * tints a texture by vertex color, the second draws flat color with premultiplied alpha, and the
 * third blurs, grays and clamps the texture and mixes it with the plain texture by a ratio.
 * createShaders sets up all three once for every instance, and must run before any render call,
 * since each render method reads program and attribute handles from them. Each render method picks
 * a program from the object's texture state and sets blending. It then binds the texture and the
 * vertex, color and UV buffers, uploads the world-view-projection matrix and texture scale, draws
 * the vertices as triangles, and then disables blending and re-enables face culling.
 */
package com.samsung.graphics.globject;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public class PolyObjectGL20 extends PolyObjectGL {
    /**
     * World-view-projection matrix uploaded as uMVPMatrix. The constructor sets it to identity, so
     * an object drawn before setWVPMatrix uses its vertex positions unchanged as clip coordinates.
     */
    private float [] mWVPM = new float [16];
    /**
     * The shaders read only the sign of each component: a negative x or y mirrors that texture
     * axis, so (-1, 1) maps u 0.2 to 0.8. The default (0, 0) mirrors neither axis.
     */
    private float [] mTextureScale = new float[2];
    /**
     * Weight of the grayed, blurred color in the back-page shader: 1.0 shows only the gray
     * version, 0.0 only the plain texture.
     */
    private float mBlendRatio = 1.0f;
    /**
     * Only controls logging in checkGlError; a GL error throws whether or not this is set.
     */
    static boolean DEBUG = false;
    public PolyObjectGL20(){
        Matrix.setIdentityM(mWVPM, 0);
    }
    public float getBlendRatio(){
        return mBlendRatio;
    }
    public void setBlendRatio(float ratio){
        mBlendRatio = ratio;
    }
    /**
     * Returns the internal array itself, so writes into it change what the next render uploads.
     */
    public float[] getWVPMatrix (){
        return mWVPM;
    }
    /**
     * Copies the first 16 values into the existing array, so later changes to m do not affect this
     * object; an array shorter than 16 throws ArrayIndexOutOfBoundsException.
     */
    public void setWVPMatrix(float[] m){
        for (int k =0; k < 16; k++){
            mWVPM[k] = m[k];
        }
    }
    /**
     * Returns the internal two-element array, not a copy.
     */
    public float[] getTextureScale( ){
        return mTextureScale;
    }
    public void setTextureScale(float x, float y){
        mTextureScale[0]=x;mTextureScale[1]=y;
    }
    /**
     * Reads only p[0] and p[1].
     */
    public void setTextureScale(float[] p){
        mTextureScale[0]=p[0];mTextureScale[1]=p[1];
    }
    /**
     * Passes texture coordinates through, replaced by 1 minus the coordinate on each axis whose
     * uTextureScale component is negative. Positions arrive as two floats, so GL fills z with 0
     * and w with 1 before the matrix multiply.
     */
    private static final String mNormalVertexShader =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform vec2 uTextureScale;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aColor;\n" +
                    "attribute vec2 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "varying vec4 vColor;\n" +
                    "void main() {\n" +
                    "  gl_Position = uMVPMatrix * aPosition;\n" +
                    "  vTextureCoord = aTextureCoord;\n" +
                    "  if (uTextureScale.x < 0.0){\n" +
                    "     vTextureCoord.x = 1.0 - aTextureCoord.x;\n" +
                    "  }\n" +
                    "  if (uTextureScale.y < 0.0){\n" +
                    "     vTextureCoord.y = 1.0 - aTextureCoord.y;\n" +
                    "  }\n" +
                    "  vColor = aColor;\n" +
                    "}\n";

    /**
     * Multiplies the sampled texel by the interpolated vertex color, so a vertex color of
     * (1,1,1,1) leaves the texture unchanged.
     */
    private static final String mNormalFragmentShader =
            "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "varying vec4 vColor;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(sTexture, vTextureCoord)*vColor;\n" +
                    "}\n";
    private static final String mColorVertexShader =
            "uniform mat4 uMVPMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aColor;\n" +
                    "varying vec4 vColor;\n" +
                    "void main() {\n" +
                    "  gl_Position = uMVPMatrix * aPosition;\n" +
                    "  vColor = aColor;\n" +
                    "}\n";

    /**
     * Outputs rgb premultiplied by alpha: a vertex color (1, 0.5, 0, 0.5) becomes (0.5, 0.25, 0,
     * 0.5).
     */
    private static final String mColorFragmentShader =
            "precision mediump float;\n" +
                    "varying vec4 vColor;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = vec4(vColor.rgb * vColor.a,vColor.a);\n" +
                    "}\n";


    /**
     * Same as the textured vertex shader, plus it forwards the uRatio uniform to the fragment
     * stage as fRatio.
     */
    private static final String mBackPageVertexShader =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform vec2 uTextureScale;\n" +
                    "uniform float uRatio;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aColor;\n" +
                    "attribute vec2 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "varying vec4 vColor;\n" +
                    "varying float fRatio;\n"+
                    "void main() {\n" +
                    "  gl_Position = uMVPMatrix * aPosition;\n" +
                    "  vTextureCoord = aTextureCoord;\n" +
                    "  if (uTextureScale.x < 0.0){\n" +
                    "     vTextureCoord.x = 1.0 - aTextureCoord.x;\n" +
                    "  }\n" +
                    "  if (uTextureScale.y < 0.0){\n" +
                    "     vTextureCoord.y = 1.0 - aTextureCoord.y;\n" +
                    "  }\n" +
                    "  fRatio = uRatio;\n"+
                    "  vColor = aColor;\n" +
                    "}\n";

    /**
     * Averages four samples offset diagonally by 0.001, converts to gray by the mean of r, g and
     * b, and clamps each color channel to 0.25..0.85. It then mixes the result with the unfiltered
     * texel by fRatio and tints by vertex color. For a blurred mean of 0.1, an original red of 0.8
     * and fRatio 0.5, red becomes 0.25*0.5 + 0.8*0.5 = 0.525. Alpha is the blurred alpha mixed
     * with the original alpha, and is not clamped.
     */
    private static final String mBackPageFragmentShader =
            "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "varying vec4 vColor;\n" +
                    "varying float fRatio;\n"+
                    "uniform sampler2D sTexture;\n" +
                    "void main() {\n" +
                    "\tvec2 offset = vec2(0.001,0.001);\n" +
                    "  \tvec4 texColor = texture2D(sTexture, vTextureCoord+offset);\n" +
                    "\toffset = vec2(-0.001,-0.001);\ttexColor += texture2D(sTexture, vTextureCoord+offset);\n" +
                    "\toffset = vec2(-0.001,0.001);\n" +
                    "\ttexColor += texture2D(sTexture, vTextureCoord+offset);\n" +
                    "\toffset = vec2(0.001,-0.001);\n" +
                    "\ttexColor += texture2D(sTexture, vTextureCoord+offset);\n" +
                    "\ttexColor = texColor * 0.25;\n"+
                    "  \tvec4 orgColor = texture2D(sTexture, vTextureCoord);\n"+
                    "  float avergeColor = (texColor.r + texColor.g + texColor.b)/3.0;\n"+
                    "  texColor.r = avergeColor;\n"+
                    "  texColor.g = avergeColor;\n"+
                    "  texColor.b = avergeColor;\n"+
                    "  float nRatio = 1.0 - fRatio;\n"+
                    "  if (texColor.r < 0.25 )texColor.r = 0.25;\n"+
                    "  if (texColor.g < 0.25 )texColor.g = 0.25;\n"+
                    "  if (texColor.b < 0.25 )texColor.b = 0.25;\n"+
                    "  if (texColor.r > 0.85 )texColor.r = 0.85;\n"+
                    "  if (texColor.g > 0.85 )texColor.g = 0.85;\n"+
                    "  if (texColor.b > 0.85 )texColor.b = 0.85;\n"+
                    "  gl_FragColor = (texColor*fRatio + orgColor*nRatio)*vColor;\n"+
                    "}\n";


    /**
     * These three programs are static, so every instance shares them and createShaders affects all
     * objects at once.
     */
    static private ShaderGL20 mNormalShader = new ShaderGL20();
    static private ShaderGL20 mColorShader = new ShaderGL20();
    static private ShaderGL20 mBackPageShader = new ShaderGL20();

    // Builds the shader programs shared by all instances.
    public static void createShaders() {

        // Sources and flags are set on each program before createShader is called on it.
        mNormalShader.setVertexShader(mNormalVertexShader);
        mNormalShader.setFragmentShader(mNormalFragmentShader);
        mNormalShader.setUsingFlags(false, true, true);
        mNormalShader.createShader();

        mBackPageShader.setVertexShader(mBackPageVertexShader);
        mBackPageShader.setFragmentShader(mBackPageFragmentShader);
        // Only the back-page program calls setUsingBlend, and renderObjectBackPageShader is the
        // only method that sets a uniform through getBlendRatioHandle.
        mBackPageShader.setUsingBlend();
        mBackPageShader.setUsingFlags(false, true, true);
        mBackPageShader.createShader();

        mColorShader.setVertexShader(mColorVertexShader);
        mColorShader.setFragmentShader(mColorFragmentShader);
        // The color program's shaders have no texture coordinate attribute or sampler, and it is
        // the only one created with a false last flag.
        mColorShader.setUsingFlags(false, true, false);
        mColorShader.createShader();

    }

    /**
     * Draws with the caller's program, falling back to the color program when specShader is null.
     * The texture branch is chosen from this object's texture state, not from the program, so a
     * program passed here needs the handles that branch uses.
     */
    public void renderObjectSpecifyShader(GL10 gl, ShaderGL20 specShader) {
        ShaderGL20 shader = specShader;
        if (null == shader)
            shader = mColorShader;

        // The program is made current first because the glUniform calls below apply to the current
        // program.
        GLES20.glUseProgram(shader.getProgram());
        checkGlError("glUseProgram");

        // In this method both additive flags select ONE, ONE; otherwise blending uses standard
        // alpha with SRC_ALPHA, ONE_MINUS_SRC_ALPHA.
        if (mUseBlend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            if (mUseAddOneBlend) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            } else if (mUseAddOneOneBlend) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Culling is off while drawing, so triangles of either winding are drawn; it is switched
        // back on at the end.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // A texture ID of 0 counts as no texture, so the sampler, UV buffer and scale are set up
        // only when the ID is nonzero and mUseTexture is true.
        if (mTextureID != 0 && mUseTexture) {
            // Bind the texture to unit 0 for the sampler
            GLES20.glUniform1i(shader.getSamplerHandle(), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);

            // Copy the texture vertex buffer object to our shader
            GLES20.glVertexAttribPointer(shader.getUVHandle(), 2, GLES20.GL_FLOAT, false, 0, mUVB);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(shader.getUVHandle());
            checkGlError("glEnableVertexAttribArray maTextureHandle");
            // Uploads the two-component scale as a vec2; the shader only checks the sign of each
            // component.
            GLES20.glUniform2fv(shader.getTextureTransformHandle(), 1, mTextureScale, 0);
            checkGlError("glUniformMatrix4fv TextureTransformHandle");
        } else {
            // Unbinds any texture left bound by an earlier draw.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        // With zero vertices nothing is uploaded or drawn, but the blend and cull state are still
        // reset below.
        if (0 < mVerticesCount) {
            // Copy the vertex buffer object to our shader
            GLES20.glVertexAttribPointer(shader.getPositionHandle(), 2, GLES20.GL_FLOAT, false, 0, mVB);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(shader.getPositionHandle());
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            // Copy the color vertex buffer object to our shader
            GLES20.glVertexAttribPointer(shader.getColorHandle(), 4, GLES20.GL_FLOAT, false, 0, mCB);
            checkGlError("glVertexAttribPointer maColor");
            GLES20.glEnableVertexAttribArray(shader.getColorHandle());
            checkGlError("glEnableVertexAttribArray maColorHandle");

            // Transpose is false, so mWVPM must be in the column-major layout that
            // android.opengl.Matrix produces.
            GLES20.glUniformMatrix4fv(shader.getWorldViewProjectionHandle(), 1, false, mWVPM, 0);
            checkGlError("glUniformMatrix4fv WorldViewProjectionHandle");

            // Draws mVerticesCount vertices as separate triangles, so 6 vertices make 2 triangles;
            // a count that is not a multiple of 3 leaves the extra vertices undrawn.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mVerticesCount);

        }
        // Runs whether or not anything was drawn, leaving blending disabled and culling enabled
        // for the next caller.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

    }

    /**
     * Uses the back-page program only when a texture is present; otherwise it falls back to the
     * color program, and no blend ratio is uploaded.
     */
    public void renderObjectBackPageShader(GL10 gl) {
        ShaderGL20 shader = mBackPageShader;
        if (mTextureID==0 || !mUseTexture)
            shader = mColorShader;

        GLES20.glUseProgram(shader.getProgram());
        checkGlError("glUseProgram");

        if (mUseBlend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            if (mUseAddOneBlend) {
                // SRC_ALPHA, ONE adds the source scaled by its alpha; ONE, ONE below adds it
                // unscaled.
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            } else if (mUseAddOneOneBlend) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        if (mTextureID != 0 && mUseTexture) {
            // Bind the texture to unit 0 for the sampler
            GLES20.glUniform1i(shader.getSamplerHandle(), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);

            // Copy the texture vertex buffer object to our shader
            GLES20.glVertexAttribPointer(shader.getUVHandle(), 2, GLES20.GL_FLOAT, false, 0, mUVB);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(shader.getUVHandle());
            checkGlError("glEnableVertexAttribArray maTextureHandle");
            GLES20.glUniform2fv(shader.getTextureTransformHandle(), 1, mTextureScale, 0);
            checkGlError("glUniformMatrix4fv TextureTransformHandle");
            // Uploads mBlendRatio as uRatio, which the back-page fragment shader uses as the gray
            // mix weight.
            GLES20.glUniform1f(shader.getBlendRatioHandle(), mBlendRatio);
            checkGlError("glUniformMatrix4fv BlendRatioHandle");
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        if (0 < mVerticesCount) {
            // Copy the vertex buffer object to our shader
            GLES20.glVertexAttribPointer(shader.getPositionHandle(), 2, GLES20.GL_FLOAT, false, 0, mVB);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(shader.getPositionHandle());
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            // Copy the color vertex buffer object to our shader
            GLES20.glVertexAttribPointer(shader.getColorHandle(), 4, GLES20.GL_FLOAT, false, 0, mCB);
            checkGlError("glVertexAttribPointer maColor");
            GLES20.glEnableVertexAttribArray(shader.getColorHandle());
            checkGlError("glEnableVertexAttribArray maColorHandle");

            GLES20.glUniformMatrix4fv(shader.getWorldViewProjectionHandle(), 1, false, mWVPM, 0);
            checkGlError("glUniformMatrix4fv WorldViewProjectionHandle");

            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mVerticesCount);

        }
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

    }

    // Renders this PolyObject with the texture or color shader.
    @Override
    public void renderObject(GL10 gl) {

        ShaderGL20 shader;
        // The textured program needs both a nonzero texture ID and mUseTexture; if either is
        // missing, the color program is used.
        if (mTextureID!=0 && mUseTexture)
            shader = mNormalShader;
        else
            shader = mColorShader;
        GLES20.glUseProgram(shader.getProgram());
        checkGlError("glUseProgram");
        if (mUseBlend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            if (mUseAddOneBlend) {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            } else if (mUseAddOneOneBlend) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        } else{
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        if (mTextureID != 0 && mUseTexture) {
            // Bind the texture to unit 0 for the sampler
            GLES20.glUniform1i(shader.getSamplerHandle(), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);

            // Copy the texture vertex buffer object to our shader
            GLES20.glVertexAttribPointer(shader.getUVHandle(), 2, GLES20.GL_FLOAT, false, 0, mUVB);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(shader.getUVHandle());
            checkGlError("glEnableVertexAttribArray maTextureHandle");
            GLES20.glUniform2fv(shader.getTextureTransformHandle(), 1, mTextureScale, 0);
            checkGlError("glUniformMatrix4fv TextureTransformHandle");
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0 );
        }
        if (0 < mVerticesCount) {
            // Copy the vertex buffer object to our shader
            GLES20.glVertexAttribPointer(shader.getPositionHandle(), 2, GLES20.GL_FLOAT, false, 0, mVB);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(shader.getPositionHandle());
            checkGlError("glEnableVertexAttribArray maPositionHandle");

            // Copy the color vertex buffer object to our shader
            GLES20.glVertexAttribPointer(shader.getColorHandle(), 4, GLES20.GL_FLOAT, false, 0, mCB);
            checkGlError("glVertexAttribPointer maColor");
            GLES20.glEnableVertexAttribArray(shader.getColorHandle());
            checkGlError("glEnableVertexAttribArray maColorHandle");

            GLES20.glUniformMatrix4fv(shader.getWorldViewProjectionHandle(), 1, false, mWVPM, 0);
            checkGlError("glUniformMatrix4fv WorldViewProjectionHandle");

            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mVerticesCount);

        }
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

    }

    /**
     * Throws on the first pending GL error, so the loop body runs at most once; DEBUG only adds a
     * log line before the throw.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            if (DEBUG) {
                Log.e("PolyObjectGL20", op + ": glError " + error);
            }
            throw new RuntimeException(op + ": glError " + error);
        }
    }


}
