/*
 * Turns a bitmap into a textured quad centered on the origin. The bitmap is uploaded into a GL
 * texture padded to a larger size, and the texture coordinates are scaled so only the image area
 * is sampled. Construction needs a live GL10, and loadTexture must run before the geometry setup
 * because it produces the sizes and ratios that setup uses. Each object owns an animation
 * container that applies its transforms in Draw before the base drawing. The container's start and
 * end callbacks are forwarded to an optional listener.
 */
package com.samsung.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class GLTextureObject extends GLObject implements GLAnimation.AnimationListenerWithAniInfo {
    private final int DEFAULT_Z = 0;

    private GL10 mGL;
    private int mTextureID;
    private float mTextureWidthRatio;
    private float mTextureHeightRatio;
    private int mObjWidth;
    private int mObjHeight;

    /**
     * Four corners with x, y and z each, stored counter-clockwise from bottom-left: (-w/2,-h/2),
     * (w/2,-h/2), (w/2,h/2), (-w/2,h/2). Front texture coordinates map v=1 to the bottom row; the
     * back set mirrors u.
     */
    private short[] mVertices = new short[4 * 3];
    float[] mTexCoords = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
    float[] mTexBacCoords = {1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    /**
     * Both index lists cover the same two triangles with opposite winding, which selects which
     * face of the quad is front-facing.
     */
    byte[] mVerticesFrontIndex = {0, 1, 2, 0, 2, 3};
    byte[] mVerticesBackIndex = {0, 2, 1, 0, 3, 2};
    private GLAnimationInfo.AnimationType mAnimtype;
    private GLAnimationContainer mAnimationContainer;
    private GLAnimation.AnimationListenerWithAniInfo mListener;

    /**
     * This constructor always throws, so every instance must come from the GL and bitmap
     * constructor.
     */
    public GLTextureObject() {
        super();
        throw new RuntimeException("dont use this function");
    }

    public GLTextureObject(GL10 mGL, Bitmap image, boolean isFront, boolean isRevertTexture) {
        super();
        this.mGL = mGL;
        mListener = null;
        // Geometry and texture are set up before the container exists, so nothing animates during
        // loading.
        initObject(image, isFront, isRevertTexture);
        mAnimationContainer = new GLAnimationContainer();
        mAnimationContainer.setAnimationListener(this);
    }

    public int getWidth() {
        return mObjWidth;
    }

    public int getHeight() {
        return mObjHeight;
    }

    public boolean setAnimation(GLAnimation aniamtion) {
        return mAnimationContainer.addAnimation(aniamtion);
    }

    public void setAnimationListener(GLAnimation.AnimationListenerWithAniInfo listener) {
        mListener = listener;
    }

    public void resetAnimation() {
        mAnimationContainer.stop();
        mAnimationContainer.clearAnimation();
    }

    public boolean startAnimation() {
        return mAnimationContainer.start();
    }

    public void stopAnimation() {
        mAnimationContainer.stop();
    }

    @Override
    public void Draw(GL10 gl) {
        if (mAnimationContainer.hasAnimation()) {
            // Animations are applied every frame before drawing, so the transform tracks the
            // current time.
            mAnimationContainer.applyTransformation(this);
        }
        
        // Draw my self
        super.Draw(gl);
    }

    private void initObject(Bitmap image, boolean isFront, boolean isRevertTexture) {
        loadTexture(image);
        // These locals copy the ratios set by loadTexture. If that method returned early on a null
        // GL or bitmap, they are 0. Every texture coordinate then becomes 0, and the zero width
        // and height give a degenerate quad.
        float mTextureWidthRatio = this.mTextureWidthRatio;
        float mTextureHeightRatio = this.mTextureHeightRatio;
        // Worked example: a 100-pixel-wide bitmap padded to 128 gives a ratio of 0.78125, so u = 1
        // becomes 0.78125.
        for (int i = 0; i < this.mTexCoords.length; i += 2) {
            mTexCoords[i] = mTexCoords[i] * mTextureWidthRatio;
            mTexCoords[i + 1] = mTexCoords[i + 1] * mTextureHeightRatio;
            mTexBacCoords[i] = mTexBacCoords[i] * mTextureWidthRatio;
            mTexBacCoords[i + 1] = mTexBacCoords[i + 1] * mTextureHeightRatio;
        }

        mVertices[2] = mVertices[5] = mVertices[8] = mVertices[11] = DEFAULT_Z; // z

        // quad centered on the origin
        mVertices[0] = (short)-(mObjWidth / 2);
        // Integer halving drops a pixel on odd sizes: a width of 101 gives corners at -50 and 50.
        mVertices[1] = (short)-(mObjHeight / 2);
        mVertices[3] = (short)(mObjWidth / 2);
        mVertices[4] = (short)-(mObjHeight / 2);
        mVertices[6] = (short)(mObjWidth / 2);
        mVertices[7] = (short)(mObjHeight / 2);
        mVertices[9] = (short)-(mObjWidth / 2);
        mVertices[10] = (short)(mObjHeight / 2);
        mVertices[1] = (short)-(mObjHeight / 2);
        mVertices[4] = (short)-(mObjHeight / 2);
        mVertices[7] = (short)(mObjHeight / 2);
        mVertices[10] = (short)(mObjHeight / 2);

        SetVertices(mVertices);

        if (isFront) {
            SetVertexIndex(mVerticesFrontIndex);
        } else {
            SetVertexIndex(mVerticesBackIndex);
        }

        if (!isRevertTexture) {
            SetTextureCoord(mTexCoords);
        } else {
            SetTextureCoord(mTexBacCoords);
        }
        SetTextureID(mTextureID);
    }

    /**
     * The caller's bitmap is recycled at the end, so it must not be used after construction.
     */
    private void loadTexture(Bitmap image) {
        if (mGL == null || image == null)
            return;

        int[] textures = new int[1];
        mGL.glGenTextures(1, textures, 0);

        mTextureID = textures[0];

        GL10 gl = mGL;

        int bitmapWidth = image.getWidth();
        int bitmapHeight = image.getHeight();
        int textureWidth = getNPOT(bitmapWidth);
        int textureHeight = getNPOT(bitmapHeight);

        Bitmap.Config mConfig = image.getConfig();
        // The padded bitmap keeps the source's config, and the image is drawn at its top-left
        // corner; the remaining area is unused padding.
        Bitmap bmp = Bitmap.createBitmap(textureWidth, textureHeight, mConfig);

        Canvas c = new Canvas(bmp);
        Paint paint = new Paint();

        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);

        // Nearest filtering and clamping keep samples from blending with, or wrapping into, the
        // padding.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        c.drawBitmap(image, 0, 0, paint);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        // texImage2D copies the pixels into GL, so the padded bitmap can be freed at once.
        bmp.recycle();

        int tune_value = 0;
        mTextureWidthRatio = (bitmapWidth + tune_value) / (float)textureWidth;
        mTextureHeightRatio = (bitmapHeight + tune_value) / (float)textureHeight;

        mObjWidth = image.getWidth();
        mObjHeight = image.getHeight();

        image.recycle();
    }

    /**
     * Rounds up to a fixed size: up to 32 gives 32, then 64, then 128, then 512 (for 129 to 512),
     * then 1024, and anything larger gives 2048. For example, 200 becomes 512.
     */
    private int getNPOT(int realLength) {
        int returnLength = 0;
        if (realLength <= 32) {
            returnLength = 32;
        } else if (realLength <= 64) {
            returnLength = 64;
        } else if (realLength <= 128) {
            returnLength = 128;
        } else if (realLength <= 512) {
            returnLength = 512;
        } else if (realLength <= 1024) {
            returnLength = 1024;
        } else {
            returnLength = 2048;
        }
        return returnLength;
    }

    /**
     * Container callbacks are passed through only when a listener has been set.
     */
    @Override
    public void animationEnded(GLAnimationInfo.AnimationType type) {
        if (mListener != null) {
            mListener.animationEnded(type);
        }
    }

    @Override
    public void animationStarted(GLAnimationInfo.AnimationType type) {
        if (mListener != null) {
            mListener.animationStarted(type);
        }
    }

    @Override
    public void firstRenderingFinished() {
        // GLTextureObject does not need this callback
    }

    public boolean isAnimating() {
        return mAnimationContainer.isAnimating();
    }
}
