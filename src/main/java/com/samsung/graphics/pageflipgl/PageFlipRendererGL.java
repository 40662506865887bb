/*
 * Draws a page-turn effect with OpenGL ES, through either the fixed-function GL10/GL11 path or a
 * GLES20 shader path chosen in initialize. Callers fill the nested TextureParam, UpdateParam and
 * InitParam objects. updateFrame then turns the touch target into a section-adjusted point and
 * hands it, with flags and page geometry, to a PageCalculator along with the eight PolyObjectGL
 * render objects. renderFrame draws those objects with the routine that matches the current
 * RENDER_TYPE, wrapped by mirror setup and an optional off-screen blur pass. The steps share state
 * through fields: the projection, view, world and WVP matrices, mTextureScale, the target section,
 * and a ring of five off-screen framebuffer/texture pairs. initialize must run before any update
 * or render, because it creates the render objects and the off-screen targets.
 */
package com.samsung.graphics.pageflipgl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.samsung.graphics.debug.DebugDraw20;
import com.samsung.graphics.globject.PolyObjectGL;
import com.samsung.graphics.globject.PolyObjectGL20;
import com.samsung.graphics.globject.ShaderGL20;
import com.samsung.graphics.math.Vector2;
import com.samsung.graphics.math.vectorpool.Vector2Pool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class PageFlipRendererGL {
    /**
     * Used only in updateForcedTarget, where it is subtracted so the middle-section target lands a
     * hair short of bottomstop + deltay.
     */
    private final float EPSILON = 0.000003f;

    /**
     * Section codes produced by getTargetSection(x, y): 0 for the top third of the page, 1 for the
     * middle band, 2 for the bottom third.
     */
    public static final int TARGET_UPCONER = 0;
    public static final int TARGET_MIDDLE = 1;
    public static final int TARGET_DOWNCONER = 2;
    
    /**
     * Indices into mRenderObjects; PAGE_COUNT sets how many objects initialize creates, so every
     * index below it is valid after initialize.
     */
    private final int PAGE_NEXTBACK 		= 0;
    private final int PAGE_NEXT 			= 2;
    private final int PAGE_CURRENT 			= 1;
    private final int PAGE_CURRENT_LEFT		= 3;
    private final int PAGE_SHADOW_UP		= 4;
    private final int PAGE_SHADOW_DOWN		= 5;
    private final int PAGE_SHADOW_UPBEHIND	= 6;
    private final int PAGE_CURRENT_BG		= 7;
    private final int PAGE_COUNT			= 8;

	/**
	 * Target point after section and mirror adjustment; updateFrame passes it to
	 * PageCalculator.setTarget.
	 */
	private Vector2 mSectionBasis	= new Vector2();
	/**
	 * Starts at 2 (TARGET_DOWNCONER), so the bottom corner is assumed until a target is
	 * classified.
	 */
	private int mTargetSection		= 2; // TARGET_TYPE

	// RTT
	int mMaxTextureID = 5;
	int mOff_frameID[] = new int[mMaxTextureID];
	int mOff_textureID[] = new int[mMaxTextureID];
	/**
	 * Slot of the ring that beginRTT binds next; getRTTID advances it, wrapping 4 back to 0.
	 */
	int mOffSwapIdx = 0;
	/**
	 * Set only when the bound framebuffer reports complete; endRTT restores state and getRTTID
	 * returns a texture only while it is true.
	 */
	boolean mFrameBufferSuccess = false;
	/**
	 * beginRTT and beginRTT20 always store 0 here, so ending a pass rebinds the default
	 * framebuffer.
	 */
	int mSavedFrameBufferID[] = new int[1];
	/**
	 * Filled by glGetIntegerv in beginRTT; only entries [2] and [3] (width and height) are used
	 * when restoring.
	 */
	int mSavedViewport[] = new int[4];
	/**
	 * Off-screen size; replaced by the w and h given to initializeRTT or initializeRTT20.
	 */
	int mOffWidth = 1024;
	int mOffHeight = 512;
	
	private RENDER_TYPE mRenderType = RENDER_TYPE.RT_FLIPUP2D;

	public PageCalculator mPageCalculator = new PageCalculator();
	
	// render info
	private ArrayList<PolyObjectGL> mRenderObjects = new ArrayList<PolyObjectGL>();
	
	// Page view params
	private TextureParam mTextureParam 	= new TextureParam();	
	private UpdateParam mUpdateParam 	= new UpdateParam();
	private InitParam mInitParam 		= new InitParam();
	
	// Page status
	private boolean mIsHorizonalMirror = false;
	
	// Page Render Processing
	private boolean mFilteredTarget		= false;
	/**
	 * When true, updateTargetSection returns at once and updateForcedTarget applies the stored
	 * mTargetSection to the new target instead.
	 */
	private boolean mForcedTarget		= false;
	/**
	 * Turns on the off-screen pass that renderFrame wraps around drawing.
	 */
	boolean mUsePostProcess				= false;
	/**
	 * When false, the flip page, its back and their shadows are skipped in the flip, flip-up and
	 * back-fold routines.
	 */
	private boolean mIsRenderFlipPage	= true;

	// ripup mode
	private float mRipRot = 0.0f;
	private float mRipPlus_rot = 0.0f;
	private float mRipPlus_movx = 0.0f;
	private float mRipPlus_movy = 0.0f;
	/**
	 * Quad for the background page in rip-up mode; the GL20 variant is used on the GLES20 path.
	 */
	private PolyObjectGL mRipBackObject = new PolyObjectGL();
	private PolyObjectGL20 mRipBackObject20 = new PolyObjectGL20();

	// for RTT
	private GL11ExtensionPack mGL11 = null;
	private GL11 mGL = null;
	/**
	 * Guards deletion so releaseRTT and releaseRTT20 delete the ids only after they were
	 * generated.
	 */
	private boolean mFrameBufferInitialized = false;
	private boolean mUseGLES20 = false;
	
	/**
	 * Scratch matrices rebuilt by each render routine; mRenderWVP is the final projection × view ×
	 * world handed to GLES20 objects.
	 */
	float mRenderWVP[] = new float[16];
	float mRenderTransMat[] = new float[16];
	float mRenderScaleMat[] = new float[16];
	float mRenderRotateMat[] = new float[16];
	
	/**
	 * mProjection is replaced by beginRTT20 and endRTT20 as well as by setProjectionMatrix; mView
	 * and mWorld are reset to identity by beginMirrorProcess on the GLES20 path each frame.
	 */
	float mProjection[] = new float[16];
	float mView[] = new float[16];
	float mWorld[] = new float[16];
		
	/**
	 * Per-axis sign pair passed to PolyObjectGL20 objects; beginMirrorProcess and
	 * renderFlipUp2DMode set each component to 1 or -1.
	 */
	float mTextureScale[] = new float[2];
	/**
	 * One-shot requests that updateRequestWork applies to the calculator and then clears.
	 */
	boolean mRequestForward = false;
	boolean mRequestBackward = false;
	
	/**
	 * Blur shader for the post-process pass, built in initialize only on the GLES20 path.
	 */
	ShaderGL20 mPostProcessShader = new ShaderGL20();
	/**
	 * Transforms by uMVPMatrix and mirrors the texture coordinate on any axis whose uTextureScale
	 * component is negative; with scale (1, -1), v = 0.2 becomes 0.8.
	 */
	private static final String mPostVertexShader = "" +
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
	 * Averages four samples taken ±0.0005 away along both diagonals, a small box blur, and
	 * multiplies the result by the vertex colour.
	 */
	private static final String mPostFragmentShader = "" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec4 vColor;\n" +
			"uniform sampler2D sTexture;\n" +
			"void main() {\n" +
			"\tvec2 offset = vec2(0.0005,0.0005);\n" +
			"  \tvec4 texColor = texture2D(sTexture, vTextureCoord+offset);\n" +
			"\toffset = vec2(-0.0005,-0.0005);" +
			"\ttexColor += texture2D(sTexture, vTextureCoord+offset);\n" +
			"\toffset = vec2(-0.0005,0.0005);\n" +
			"\ttexColor += texture2D(sTexture, vTextureCoord+offset);\n" +
			"\toffset = vec2(0.0005,-0.0005);\n" +
			"\ttexColor += texture2D(sTexture, vTextureCoord+offset);\n" +
			"\ttexColor = texColor * 0.25;\n" +
			"  \tgl_FragColor = texColor*vColor;\n" +
			"}\n";

	/**
	 * Describes one source texture: GL id, page type, size, offset and scale, kept in pooled
	 * vectors.
	 */
	public class FlipTextureInfo {
        private int mTextureID 				= -1;
        private TYPE mTextureType 			= TYPE.TEX_NONE_PAGE;
        /**
         * Taken from Vector2Pool; the constructors fill them through copy().
         */
        private Vector2 mTextureSize 		= Vector2Pool.get();
        private Vector2 mTextureOffset 		= Vector2Pool.get();
        private Vector2 mTextureScale 		= Vector2Pool.get(1,1);
        
        /**
         * This form leaves the scale at its initial (1, 1).
         */
        public FlipTextureInfo(int id, TYPE type, Vector2 v, Vector2 offset) {
            mTextureID = id;
            mTextureType = type;
            mTextureSize.copy(v);
            mTextureOffset.copy(offset);
        }
        public FlipTextureInfo(int id, TYPE type, Vector2 v, Vector2 offset, Vector2 scale) {
            mTextureID = id;
            mTextureType = type;
            mTextureSize.copy(v);
            mTextureOffset.copy(offset);
            mTextureScale.copy(scale);
        }
        public int getTextureID() {
            return mTextureID;
        }
        public Vector2 getTextureScale() {
            return mTextureScale;
        }
        public Vector2 getTextureSize() {
            return mTextureSize;
        }
        public Vector2 getTextureOffset() {
            return mTextureOffset;
        }
        public TYPE getType() {
            return mTextureType;
        }
	}
	
	/**
	 * TEX_NONE_PAGE is the type a FlipTextureInfo reports before a real one is given.
	 */
	public enum TYPE {
        TEX_ONE_PAGE,
        TEX_TWO_PAGE,
        TEX_THREE_PAGE,
        TEX_FOUR_PAGE,
        TEX_FIVE_PAGE,
        TEX_SIX_PAGE,
        TEX_NONE_PAGE
	}

	/**
	 * renderFrame draws only for RT_FLIP2D, RT_RIPUP2D, RT_FLIPUP2D and RT_BACKFOLD; for the other
	 * values it runs just the mirror and post-process steps.
	 */
	public enum RENDER_TYPE {
	    RT_FLIP2D,
	    RT_FLIP3D,
	    RT_RIPUP2D,
	    RT_RIPUP3D,
	    RT_FLIPUP2D,
	    RT_BACKFOLD
	}
	/**
	 * All GL setup waits for initialize, since a GL context is needed.
	 */
	public PageFlipRendererGL() {

	}
	
	/**
	 * Generates a texture name, binds it, decodes the raw resource idx into a Bitmap, uploads it
	 * as level 0, and sets repeat wrapping, linear filtering and GL_REPLACE mode. The stream is
	 * closed in finally even if decoding throws, and errors from close are ignored.
	 */
	public int CreateTexture(GL10 gl, Context context, int idx) {
		// Create a texture object and bind it.
		int[] texID = new int[1];
        gl.glGenTextures(1, texID, 0);
		int textureID = texID[0];		
		// 텍스춰를 생성
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		// Load bitmap
		InputStream is = context.getResources().openRawResource(idx);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Ignore.
			}
		}
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl.glTexParameterx( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT );
		gl.glTexParameterx( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT );
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		// GL_REPLACE makes the texture colour replace the fragment colour on the fixed-function
		// path.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		
		// The pixels already live in GL after texImage2D, so the Java bitmap memory can be freed.
		bitmap.recycle();
		
		return textureID;
	}

	public boolean getUseGLES20() {
		return mUseGLES20;
	}
	
	/**
	 * Rebuilds the eight render objects and then sets up the chosen API: shaders for GLES20, or
	 * fixed state plus the GL11 casts for GL10. It ends by freeing earlier off-screen targets and
	 * creating new ones, sized from the InitParam page size under GLES20, so the page size must be
	 * set before calling it in that mode; GL10 always gets 1024×1024.
	 */
	public void initialize(GL10 gl, boolean useGL20) {
		// Clearing first lets repeated calls replace the objects instead of appending past
		// PAGE_COUNT.
		mRenderObjects.clear();
		for (int n=0;n<PAGE_COUNT;n++) {
		    PolyObjectGL rdobj;
			if (useGL20)
				rdobj = new PolyObjectGL20();
			else
				rdobj = new PolyObjectGL();
			mRenderObjects.add(rdobj);
		}
		
		if (useGL20) {
			PolyObjectGL20.createShaders();
			DebugDraw20.createShaders();
			DebugDraw20.initialize();
			mPostProcessShader.setVertexShader(mPostVertexShader);
			mPostProcessShader.setFragmentShader(mPostFragmentShader);
			mPostProcessShader.setUsingFlags(false, true, true); // using texture scale
			mPostProcessShader.createShader();
		} else {
			gl.glDisable(GL10.GL_DITHER);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_FASTEST);
			gl.glClearColor(1,1,1,1);
			gl.glDisable(GL10.GL_CULL_FACE);
			gl.glEnable(GL11.GL_TEXTURE_2D);
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glClearDepthf(1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			// These casts need a context that implements GL11 and the framebuffer extension pack;
			// otherwise a ClassCastException is thrown here.
			mGL11 = (GL11ExtensionPack) gl;
	        mGL = (GL11) gl;
		}

		// Set before releaseRTT, so the release and the new allocation both take the branch of the
		// API just chosen.
		mUseGLES20 = useGL20;
		releaseRTT(gl);
		if (useGL20) {
			// The cast truncates fractional sizes, e.g. 480.7 becomes 480.
			initializeRTT((int)mInitParam.mSize.x, (int)mInitParam.mSize.y);
		} else {
			initializeRTT(1024, 1024);
		}
	}

	/**
	 * Draws one textured quad of width × height at the offset, with texture coordinates spanning 0
	 * to (u, v). On GLES20 view and world are reset, so the WVP is just mProjection; the fixed
	 * path draws with whatever GL matrices are current.
	 */
	public void renderSome(GL10 gl, int id, float offset_x, float offset_y, float width, float height, float u, float v) {
	    Vector2 Offset = Vector2Pool.get(offset_x, offset_y);
	    Vector2 Size = Vector2Pool.get(width, height);
	    Vector2 TexOffset = Vector2Pool.get();
	    Vector2 TextSize = Vector2Pool.get(u,v);
	    	
		if (getUseGLES20()) {
			Matrix.setIdentityM(mRenderWVP, 0);
			Matrix.setIdentityM(mView, 0);
			Matrix.setIdentityM(mWorld, 0);
			Matrix.multiplyMM(mRenderWVP, 0, mView, 0, mWorld, 0); // now update to mRenderWVP
			Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, mRenderWVP, 0); // now update to mRenderWVP
			mOffObject20.setWVPMatrix(mRenderWVP);
			mOffObject20.generateQuadVertices(Offset, Size, TexOffset, TextSize);
			mOffObject20.setTextureID(id);
			mOffObject20.renderObject(gl);
		} else {
			mOffObject.generateQuadVertices(Offset, Size, TexOffset, TextSize);
			mOffObject.setTextureID(id);
			mOffObject.renderObject(gl);			
		}
	}

	/**
	 * GLES20-only counterpart of renderSome that draws through the blur shader; the texture scale
	 * (1, -1) makes the shader flip v. It draws nothing on the GL10 path.
	 */
	public void renderPostProcess(GL10 gl, int id, float offset_x, float offset_y, float width, float height, float u, float v) {
		if (getUseGLES20()) {
			Vector2 Offset = Vector2Pool.get(offset_x, offset_y);
			Vector2 Size = Vector2Pool.get(width, height);
			Vector2 TexOffset = Vector2Pool.get();
			Vector2 TextSize = Vector2Pool.get(u,v);
			Matrix.setIdentityM(mRenderWVP, 0);
			Matrix.setIdentityM(mView, 0);
			Matrix.setIdentityM(mWorld, 0);
			Matrix.multiplyMM(mRenderWVP, 0, mView, 0, mWorld, 0); // now update to mRenderWVP
			Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, mRenderWVP, 0); // now update to mRenderWVP
			mOffObject20.setWVPMatrix(mRenderWVP);
			mOffObject20.setTextureScale(1,-1);
			mOffObject20.generateQuadVertices(Offset, Size, TexOffset, TextSize);
			mOffObject20.setTextureID(id);
			mOffObject20.renderObjectSpecifyShader(gl,  mPostProcessShader);
		}
	}
	
	/**
	 * Shared quad objects for renderSome and renderPostProcess.
	 */
	private PolyObjectGL mOffObject = new PolyObjectGL();
	private PolyObjectGL20 mOffObject20 = new PolyObjectGL20();
	// renderToTexture 시작
	public void releaseRTT(GL10 gl) {
		mOffSwapIdx = 0;

		if (mFrameBufferSuccess) {
			endRTT(gl);
			mFrameBufferSuccess = false;
		}
		if (getUseGLES20()) {
			releaseRTT20();
		} else  {
			if (mFrameBufferInitialized == true) {
				mGL11.glDeleteFramebuffersOES(mMaxTextureID, mOff_frameID, 0);
				mGL.glDeleteTextures(mMaxTextureID, mOff_textureID, 0);
				mFrameBufferInitialized = false;
			}
		}
	}
	
	/**
	 * Generates five framebuffers and five RGBA textures of w × h with repeat wrapping and linear
	 * filtering, leaving texture 0 bound. Each texture is attached to its framebuffer later, in
	 * beginRTT.
	 */
	public void initializeRTT(int w, int h) {
		if (getUseGLES20() == false) {
			mOffWidth = w;
			mOffHeight = h;
			mGL11.glGenFramebuffersOES(mMaxTextureID, mOff_frameID, 0);
			mGL.glGenTextures(mMaxTextureID, mOff_textureID, 0);
			for (int n =0; n<mMaxTextureID;n++) {
				mGL.glBindTexture(GL10.GL_TEXTURE_2D, mOff_textureID[n]);
		
				mGL.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
				mGL.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
				mGL.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
				mGL.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		
		        // Passing null allocates storage without uploading pixels.
		        mGL.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		        mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			}
			mFrameBufferInitialized = true;
		} else {
			initializeRTT20(w,h);
		}
	}

	/**
	 * Binds the current ring framebuffer and attaches its texture as colour attachment 0. Only
	 * when the status is complete does it set the viewport to the off-screen size, load a y-up
	 * ortho projection, clear to opaque black and set mFrameBufferSuccess. Each GL step is
	 * followed by checkGlError, which throws on any pending error.
	 */
	public void beginRTT(GL10 gl) {
		if (getUseGLES20()) {
			beginRTT20(gl);
		} else {
			mGL.glEnable(GL10.GL_TEXTURE_2D);
		    checkGlError("GL_TEXTURE_2D");
			mGL.glGetIntegerv(GL10.GL_VIEWPORT, mSavedViewport, 0);
			checkGlError("GL_VIEWPORT");
		    mSavedFrameBufferID[0] = 0;
	        checkGlError("GL_FRAMEBUFFER_BINDING_OES");
	        mGL11.glBindFramebufferOES( GL11ExtensionPack.GL_FRAMEBUFFER_OES,  mOff_frameID[mOffSwapIdx]);
	        checkGlError("glBindFramebufferOES");
	        mGL11.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D,  mOff_textureID[mOffSwapIdx], 0);
	        checkGlError("glFramebufferTexture2DOES");
	        
		    int status =  mGL11.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
		    checkGlError("GL_FRAMEBUFFER_OES");
		    
		    // Cleared before the status test, so an incomplete framebuffer leaves endRTT and
		    // getRTTID with nothing to restore or return.
		    mFrameBufferSuccess = false;
		    if (status == GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
		    	gl.glViewport(0, 0, mOffWidth, mOffHeight);
		        gl.glMatrixMode(GL10.GL_PROJECTION);
		        gl.glLoadIdentity();
		        // Ortho from 0 to width and 0 to height puts y = 0 at the bottom of the off-screen
		        // image.
		        gl.glOrthof(0.0f, mOffWidth, 0.0f, mOffHeight, -10.0f, 10.0f);
		        gl.glMatrixMode(GL10.GL_MODELVIEW);
			    checkGlError("GL_MODELVIEW");
		        gl.glLoadIdentity();
		        mFrameBufferSuccess = true;
		        gl.glClearColor(0,0,0,1);
		        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			    checkGlError("GL_COLOR_BUFFER_BIT");
		    }
		}
	}

	/**
	 * Rebinds framebuffer 0, restores the saved width and height with the origin at (0, 0), and
	 * reloads a projection whose y = 0 is at the top. Texturing is disabled whether or not the
	 * pass succeeded.
	 */
	public void endRTT(GL10 gl)
	{
		if (getUseGLES20()) {
			endRTT20(gl);		
		} else {
			if (mFrameBufferSuccess) {
				mGL11.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,  mSavedFrameBufferID[0]);
				mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				gl.glViewport(0, 0, mSavedViewport[2], mSavedViewport[3]);
		        gl.glMatrixMode(GL10.GL_PROJECTION);
		        gl.glLoadIdentity();
		        // Passing bottom = height and top = 0 makes y grow downward on screen, the
		        // opposite of beginRTT's projection.
		        gl.glOrthof(0.0f, mSavedViewport[2], mSavedViewport[3], 0.0f, -10.0f, 10.0f);
			}
			mGL.glDisable(GL10.GL_TEXTURE_2D);
		}
	}
	
	/**
	 * GLES20 counterpart of the deletion in releaseRTT, run only after initializeRTT20.
	 */
	public void releaseRTT20() {
		if (mFrameBufferInitialized == true) {
			GLES20.glDeleteFramebuffers(mMaxTextureID, mOff_frameID, 0);
			checkGlError("glDeleteFramebuffers ES20");
			GLES20.glDeleteTextures(mMaxTextureID, mOff_textureID, 0);
			checkGlError("glDeleteTextures ES20");
			mFrameBufferInitialized = false;
		}
	}
	
	/**
	 * Same allocation as initializeRTT but with clamp-to-edge wrapping, so samples that fall just
	 * outside the texture, like the blur shader's ±0.0005 offsets, read the edge texel instead of
	 * the opposite side.
	 */
	public void initializeRTT20(int w, int h) {
		mOffWidth = w;
		mOffHeight = h;
		GLES20.glGenFramebuffers(mMaxTextureID, mOff_frameID, 0);
		checkGlError("glGenFramebuffers ES20");
		GLES20.glGenTextures(mMaxTextureID, mOff_textureID, 0);
		for (int n =0; n<mMaxTextureID;n++) {
			GLES20.glBindTexture(GL10.GL_TEXTURE_2D, mOff_textureID[n]);
	
			GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
			GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
	
	        GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
	        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		}
		mFrameBufferInitialized = true;
	}

	/**
	 * GLES20 form of beginRTT: the projection goes into mProjection through Matrix.orthoM, mView
	 * is reset, and the clear is transparent black plus depth.
	 */
	public void beginRTT20(GL10 gl) {
	    
		GLES20.glGetIntegerv(GL10.GL_VIEWPORT, mSavedViewport, 0);	
		checkGlError("GL_VIEWPORT");		
	    mSavedFrameBufferID[0] = 0;
        checkGlError("GL_FRAMEBUFFER_BINDING_OES");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,  mOff_frameID[mOffSwapIdx]);
        checkGlError("glBindFramebuffer GLES20");
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GL10.GL_TEXTURE_2D,  mOff_textureID[mOffSwapIdx], 0);
        checkGlError("glFramebufferTexture2D GLES20");
        
	    int status =  GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
	    checkGlError("GL_FRAMEBUFFER_GLES20");
	    
	    mFrameBufferSuccess = false;
	    if (status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
	    	GLES20.glViewport(0, 0, mOffWidth, mOffHeight);
	    	Matrix.orthoM(mProjection, 0, 0.0f, mOffWidth, 0.0f, mOffHeight, -10.0f, 10.0f);
	    	Matrix.setIdentityM(mView, 0);
	        mFrameBufferSuccess = true;
	        GLES20.glClearColor(0,0,0,0);
	        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		    checkGlError("GL_COLOR_BUFFER_BIT");
	    }
	}

	/**
	 * Restores framebuffer 0 and the saved viewport size, and rebuilds mProjection as a y-up ortho
	 * of that size; it does nothing if the pass never became complete.
	 */
	public void endRTT20(GL10 gl) {
		if (mFrameBufferSuccess) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,  mSavedFrameBufferID[0]);
		    checkGlError("glBindFramebuffer ES20");
			GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			GLES20.glViewport(0, 0, mSavedViewport[2], mSavedViewport[3]);
	    	Matrix.orthoM(mProjection, 0, 0.0f, mSavedViewport[2], 0.0f, mSavedViewport[3], -10.0f, 10.0f);
	    	Matrix.setIdentityM(mView, 0);
		}
	}

	///////////////////////
	
	public int getOffWidth() {
		return mOffWidth;
	}

	public int getOffHeight() {
		return mOffHeight;
	}

	/**
	 * Returns the texture of the slot just rendered and moves to the next slot, e.g. at slot 4 it
	 * returns mOff_textureID[4] and the next pass uses slot 0. It returns 0 and leaves the slot
	 * unchanged when the last begin failed. Call it once per pass, after ending and before the
	 * next begin.
	 */
	public int getRTTID() {
		int id = 0;
		if (mFrameBufferSuccess) {
			id = mOff_textureID[mOffSwapIdx];	
			mOffSwapIdx = mOffSwapIdx + 1;
			mOffSwapIdx = mOffSwapIdx % mMaxTextureID;
    	}
		return id;
	}

	/**
	 * Mirroring is reported only when InitParam enables it, whatever the stored flag says.
	 */
	public boolean getPageMirror() {
	    if (mInitParam.mMirrorUse == false) return false;
	    return mIsHorizonalMirror;
	}
	public void setPageAlpha(float v) {
		mPageCalculator.setAlpha(v);
	}
	
	public void setPostProcess(boolean v) {
		mUsePostProcess = v;
	}
	
	public void setBackwardSwitching(boolean v) {
		mPageCalculator.setBackwardIndexSwitching(v);
	}
	public void setForwardSwitching(boolean v) {
		mPageCalculator.setForwardIndexSwitching(v);
	}
	
	public void setRenderFlipPage(boolean v) {
		mIsRenderFlipPage = v;
	}
	
	/**
	 * Copies 16 floats; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void setViewMatrix(float view[]) {
		for (int n=0;n<16;n++) mView[n] = view[n];
	}
	
	public void setWorldMatrix(float world[]) {
		for (int n=0;n<16;n++) mWorld[n] = world[n];
	}

	public void setProjectionMatrix(float proj[]) {
		for (int n=0;n<16;n++) mProjection[n] = proj[n];
	}

	public void setTextureScale(float u, float v) {
		mTextureScale[0] = u;
		mTextureScale[1] = v;
	}
	
	public boolean getForwardPage() {
		return mPageCalculator.getForwardPage();
	}
	

	/**
	 * Draws the page turned over across its full height, rotated about the z axis. The ratio is
	 * mapped and clamped to [0, 1] as filteredratio. Above 0.8 it pushes the turned page sideways,
	 * and the rotation grows from -90° by up to 45°. With bAttach true, the attached branches are
	 * the ones taken. Drawing order: optional background, current page, behind shadow, turned
	 * page, then the shadows.
	 */
	public void renderRipUp2DMode(GL10 gl) {
        // render turn over a page on both top and bottom.
		boolean bAttach = true;
		
		// 0.0 ~ 1.0 (0) ~ (0.5) ~ (1.0)
		float calcratio = 1.0f - mPageCalculator.getRatio() * 0.5f;
		float filteredratio = calcratio;
		
		// 어느 정도 중인가 
		if (filteredratio < 0) filteredratio = 0;
		else if (filteredratio > 1) filteredratio = 1;
		float clipratio = 0.8f;
		// Past 0.8 the push grows linearly, e.g. 0.9 with page size (400, 600) gives mRipPlus_movx
		// = -60 and mRipPlus_movy = -40. Width and height swap roles because the page is drawn
		// turned by 90°.
		if (filteredratio > clipratio) {
			if (bAttach) {
				mRipPlus_movx = -(filteredratio - clipratio) * mInitParam.mSize.y;
				mRipPlus_movy = -(filteredratio - clipratio) * mInitParam.mSize.x;							
			} else {
				mRipPlus_movx = (filteredratio - clipratio) * mInitParam.mSize.y;
				mRipPlus_movy = (filteredratio - clipratio) * mInitParam.mSize.x;
			}
		} else {
			mRipPlus_movx = 0;
			mRipPlus_movy = 0;
		}
			
		if (getUseGLES20()) {
			Matrix.setIdentityM(mView, 0);
			Matrix.setIdentityM(mWorld, 0);
			Matrix.setIdentityM(mRenderWVP, 0);
			Matrix.setIdentityM(mRenderTransMat, 0);
			Matrix.setIdentityM(mRenderScaleMat, 0);
			Matrix.setIdentityM(mRenderRotateMat, 0);
		}
		
		// The background quad is drawn unrotated at the page offset, with width and height swapped
		// (size.y × size.x).
		if (mInitParam.mBehindPage) {
	        int textureID = mRenderObjects.get(PAGE_CURRENT_BG).getTextureID();
	    	if (getUseGLES20()) {
	       		Matrix.setIdentityM(mRenderTransMat, 0);
				Matrix.translateM(mRenderTransMat, 0, mInitParam.mOffset.x, mInitParam.mOffset.y, 0 );
				Matrix.multiplyMM(mRenderWVP, 0, mView, 0, mRenderTransMat, 0);
				Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, mRenderWVP, 0);
				
	    		Vector2 TextOffset = Vector2Pool.get();
	    		Vector2 TextSize = Vector2Pool.get(1.0f,1.0f);	    		
	    		mRipBackObject20.generateQuadVertices(Vector2Pool.get(0, 0), 
		    			Vector2Pool.get(mInitParam.mSize.y, mInitParam.mSize.x), 
		    			TextOffset, TextSize);
	    		mRipBackObject20.setTextureScale(1,1);
	    		mRipBackObject20.setWVPMatrix(mRenderWVP);
				mRipBackObject20.setTextureID(textureID);
				mRipBackObject20.renderObject(gl);
			} else {	    	
		    	gl.glPushMatrix();
		    	gl.glTranslatef(mInitParam.mOffset.x, mInitParam.mOffset.y, 0);
		    	gl.glPushMatrix();
		    	gl.glScalef(1, 1, 1);
	    		Vector2 TextOffset = Vector2Pool.get();
	    		Vector2 TextSize = Vector2Pool.get(1.0f,1.0f);	    		
		    	mRipBackObject.generateQuadVertices(Vector2Pool.get(0, 0), 
		    			Vector2Pool.get(mInitParam.mSize.y, mInitParam.mSize.x), 
		    			TextOffset, TextSize);
		    	mRipBackObject.setTextureID(textureID);
				mRipBackObject.renderObject(gl);
				gl.glPopMatrix();
				gl.glPopMatrix();
			}
		}
      
      	// 턴오버 되는 부분을 렌더
		if (getUseGLES20()) {
			Matrix.setIdentityM(mView, 0);
			Matrix.setIdentityM(mWorld, 0);
			Matrix.setIdentityM(mRenderWVP, 0);
			Matrix.setIdentityM(mRenderTransMat, 0);
			Matrix.setIdentityM(mRenderScaleMat, 0);
			Matrix.setIdentityM(mRenderRotateMat, 0);
		}
      	
      	if (getUseGLES20()) {
      		// filteredratio 0.7 gives mRipPlus_rot 31.5 and mRipRot -121.5 degrees.
      		mRipPlus_rot = 45 * filteredratio;
      		if (bAttach) mRipRot = -90 - mRipPlus_rot;
      		else mRipRot = 90 + mRipPlus_rot;

      		// rotate
      		Matrix.setIdentityM(mRenderRotateMat, 0);
			Matrix.rotateM(mRenderRotateMat, 0, mRipRot, 0, 0, 1);

			// scale
			if (bAttach) {
				Matrix.setIdentityM(mRenderScaleMat, 0);
				Matrix.scaleM(mRenderScaleMat, 0, -1, 1, 0);
			} else {
				Matrix.setIdentityM(mRenderScaleMat, 0);
				Matrix.scaleM(mRenderScaleMat, 0, 1, -1, 0);
			}

			// trans
			if (bAttach) {
				Matrix.setIdentityM(mRenderTransMat, 0);
				Matrix.translateM(mRenderTransMat, 0, -mInitParam.mOffset.x, -mInitParam.mOffset.y, 0);
			} else {
				Matrix.setIdentityM(mRenderTransMat, 0);
				Matrix.translateM(mRenderTransMat, 0, -mInitParam.mOffset.x, -mInitParam.mOffset.y - mInitParam.mSize.y, 0);
			}
			// Each multiply puts the new matrix on the left, so a vertex gets the transforms in
			// call order: shift by -offset, mirror x, rotate, then the final translate below.
			Matrix.multiplyMM(mWorld, 0, mRenderTransMat, 0, mWorld, 0); // now update to mWorld
			Matrix.multiplyMM(mWorld, 0, mRenderScaleMat, 0, mWorld, 0); // now update to mWorld
			Matrix.multiplyMM(mWorld, 0, mRenderRotateMat, 0, mWorld, 0); // now update to mWorld
			
			// With attach, movx = mRipPlus_movy and movy = -0.25 × mRipPlus_movx; for
			// filteredratio 0.9 and size (400, 600) this is movx -40 and movy 15, so the page
			// moves to (offset.x - 40, offset.y - 15).
			float movx = mInitParam.mSize.y + mRipPlus_movy * 1.000f;
			float movy = mRipPlus_movx * 0.25f;
			if (bAttach) {
				movy = -movy;
				movx = mRipPlus_movy * 1.0f;
			}
			Matrix.setIdentityM(mRenderTransMat, 0);
			Matrix.translateM(mRenderTransMat, 0, mInitParam.mOffset.x + movx, mInitParam.mOffset.y - movy, 0);
			Matrix.multiplyMM(mWorld, 0, mRenderTransMat, 0, mWorld, 0); // now update to mWorld

			Matrix.multiplyMM(mRenderWVP, 0, mView, 0, mWorld, 0); // now update to mRenderWVP
			Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, mRenderWVP, 0); // now update to mRenderWVP
      	} else {	      	
      		// glTranslatef and friends multiply on the right, so these calls run in the reverse
      		// order of the GLES20 chain to build the same transform; the two pushes are popped at
      		// the end of the method.
      		gl.glPushMatrix();
      		float movx = mInitParam.mSize.y + mRipPlus_movy * 1.000f;
      		float movy = mRipPlus_movx * 0.25f;
      		if (bAttach) {
      			movy = -movy;
      			movx = mRipPlus_movy * 1.0f;
      		}
      		gl.glTranslatef(mInitParam.mOffset.x + movx, mInitParam.mOffset.y - movy, 0);
      		gl.glPushMatrix();
      		mRipPlus_rot = 45 * filteredratio;
      		if (bAttach) mRipRot = -90 - mRipPlus_rot;
      		else mRipRot = 90 + mRipPlus_rot;
      		gl.glRotatef(mRipRot, 0, 0, 1);
      		if (bAttach) {
      			gl.glScalef(-1, 1, 0);
      		} else {
      			gl.glScalef(1, -1, 0);
      		}
      		if (bAttach) {
      			gl.glTranslatef(-mInitParam.mOffset.x, -mInitParam.mOffset.y, 0);
      		} else {
      			gl.glTranslatef(-mInitParam.mOffset.x, -mInitParam.mOffset.y - mInitParam.mSize.y, 0);
      		}
      	}
		PolyObjectGL RenderObject = mRenderObjects.get(PAGE_CURRENT); 
	    // The current page object is given the turned page's texture before drawing, so both quads
	    // show the same image.
	    if (bAttach) RenderObject.setTextureID(mRenderObjects.get(PAGE_NEXTBACK).getTextureID());
	    if (getUseGLES20()) {
			PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject;
			obj20.setWVPMatrix(mRenderWVP);
			obj20.setTextureScale(mTextureScale);
		}
		RenderObject.renderObject(gl);

		// 후면 페이지 음영
		if (mInitParam.mShadowUse && mInitParam.getBehindShadow()) {
			PolyObjectGL RenderObject_B = mRenderObjects.get(PAGE_SHADOW_UPBEHIND);
			RenderObject_B.setUseAddOneBlend(false);
			if (getUseGLES20()) {
				PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject_B;
				obj20.setWVPMatrix(mRenderWVP);
				obj20.setTextureScale(mTextureScale);
			}
			RenderObject_B.renderObject(gl);
		}

		// 가장상단(턴오버되는 페이지) 렌더
		PolyObjectGL RenderObject2 = mRenderObjects.get(PAGE_NEXTBACK); 
		if (bAttach) RenderObject2.setTextureID(mRenderObjects.get(PAGE_NEXTBACK).getTextureID());
		if (getUseGLES20()) {
	        PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject2;
	        obj20.setWVPMatrix(mRenderWVP);
	        obj20.setTextureScale(mTextureScale);
	    }
		RenderObject2.renderObject(gl);
			

		// 음영 부분을 이곳에서 렌더
		
		// blend + 1 (sub blend)
		if (mInitParam.mShadowUse) {
			PolyObjectGL RenderObject3 = mRenderObjects.get(PAGE_SHADOW_UP); 
			// The upper shadow uses the add-one blend and the lower one does not; both are set on
			// every call because the objects are shared with other modes.
			RenderObject3.setUseAddOneBlend(true);
			if (getUseGLES20()) {
				PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject3;
				obj20.setWVPMatrix(mRenderWVP);
				obj20.setTextureScale(mTextureScale);
			}
			RenderObject3.renderObject(gl);
			
			PolyObjectGL RenderObject4 = mRenderObjects.get(PAGE_SHADOW_DOWN); 
			RenderObject4.setUseAddOneBlend(false);
			if (getUseGLES20()) {
				PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject4;
				obj20.setWVPMatrix(mRenderWVP);
				obj20.setTextureScale(mTextureScale);
			}
			RenderObject4.renderObject(gl);
		}

		// Pops the two matrices pushed on the fixed-function path; GLES20 keeps its transforms in
		// arrays and needs no pop.
		if (getUseGLES20() == false) {
		gl.glPopMatrix();
		gl.glPopMatrix();
		}	
	}

	public int getTargetSection() {
	    return mTargetSection;
	}
	public void setFilteredTarget(boolean value) {
	    mFilteredTarget = value;
	}
	
	/**
	 * Locks the section and turns on filtering, so updateTargetSection stops reclassifying until
	 * releaseTargetSection is called.
	 */
	public void setTargetSection(int target) {
		mForcedTarget = true;
		mTargetSection = target;
		mFilteredTarget = true;
	 }
	 
	public void setTargetSection(float x, float y) {
		mForcedTarget = true;
		mTargetSection = getTargetSection(x,y);
		mFilteredTarget = true;
	}
	
	// 강제로 타겟 섹션을 적용한다. 이벤트나 애니메이션 적용시 사용하도록 한다.
	public void setEnableForcedTarget() {
		mForcedTarget = true;
		mFilteredTarget = true;
	}
	
    public boolean getForceTargeted() {
        return mForcedTarget;
    }
	
	/**
	 * Releases only the lock; mFilteredTarget stays as it was.
	 */
	public void releaseTargetSection() {
		mForcedTarget = false;
	}
	
	/**
	 * Classifies by y alone against page thirds, e.g. offset.y 0 and height 600: y 150 gives 0, y
	 * 300 gives 1, y 500 gives 2. Only a NaN y, which fails every test, returns the stored
	 * section.
	 */
	public int getTargetSection(float x, float y) {
		Vector2 target = Vector2Pool.get(x,y);
		Vector2 offset = mInitParam.mOffset;
		Vector2 size = mInitParam.mSize;
		float upper_ratio = 0.33f;
		float down_ratio = 0.33f;
		int targetSection = mTargetSection;

		if (target.y < offset.y + size.y * upper_ratio) {
			targetSection = 0;
		} 
		else if (target.y < offset.y + size.y * (1.0f - down_ratio)) {
			targetSection = 1;
		} 
		else if (target.y >= offset.y + size.y * (1.0f - down_ratio)) {
			targetSection = 2;
		}
		return targetSection;
	}
	
	/**
	 * Applies the locked section to the current target with the same rules as updateTargetSection,
	 * except that the middle band has no right-edge cutoff and subtracts EPSILON. In rotate-90
	 * modes or without filtering, the raw target is used.
	 */
	public void updateForcedTarget() {
		if (!mForcedTarget) return;
		
		if (isRotate90Mode() == false && mFilteredTarget) {
			Vector2 targetRaw = Vector2Pool.get(mUpdateParam.getTarget());
			Vector2 target = targetRaw;
			Vector2 offset = mInitParam.mOffset;
			Vector2 size = mInitParam.mSize;
			float ybasis = offset.y + size.y * 0.5f;
			if (mTargetSection == TARGET_UPCONER) {
				// mirror case
				mSectionBasis.copy(target);
				// Reflects y about the page's horizontal mid-line: offset.y 0, height 600, y 100
				// becomes 500. A top-corner drag is thus computed as a bottom-corner drag, and the
				// render routines flip the result vertically.
				mSectionBasis.y = ybasis - target.y + ybasis;
			} else if (mTargetSection == TARGET_MIDDLE) {
				// The target goes to the bottom edge plus a damped share of its distance from the
				// mid-line that shrinks toward zero at the page's right side: height 600, width
				// 400, x 100 and y 350 give deltay 50 × 0.4 × 0.75 = 15, so target.y ≈ 615.
				float deltay = (target.y - ybasis) * 0.4f * (1.0f - target.x / size.x);
				float bottomstop = offset.y + size.y;
				target.y = bottomstop + deltay - EPSILON;
				target.x = targetRaw.x;
				mSectionBasis.copy(target);
			} else if (mTargetSection == TARGET_DOWNCONER) {
			    // normal case
				mSectionBasis.copy(target);
			}
		} else {
			mSectionBasis.copy(mUpdateParam.getTarget());
		}
	}
	
	/**
	 * Classifies the current target into a section and derives mSectionBasis from it; it is
	 * skipped while a section is forced, and in rotate-90 modes or without filtering the raw
	 * target passes through.
	 */
	public void updateTargetSection() {
		if (mForcedTarget) return;
		
		if (isRotate90Mode() == false && mFilteredTarget) {
			Vector2 targetRaw = Vector2Pool.get(mUpdateParam.getTarget());
			Vector2 target = targetRaw;
			Vector2 offset = mInitParam.mOffset;
			Vector2 size = mInitParam.mSize;
			float upper_ratio = 0.33f;
			float down_ratio = 0.33f;
		
			// 타겟 섹션을 결정 한다.
			float ybasis = offset.y + size.y * 0.5f; 
			if (target.y < offset.y + size.y * upper_ratio) {
				// mirror case
				mTargetSection = TARGET_UPCONER;
				mSectionBasis.copy(target);
				mSectionBasis.y = ybasis - target.y + ybasis;
			} else if (target.y < offset.y + size.y * (1.0f - down_ratio)) {
				mTargetSection = TARGET_MIDDLE;
				float deltay = (target.y - ybasis) * 0.4f * (1.0f - target.x / size.x);
				// In the rightmost 20% of the width the offset is dropped, so the target sits
				// exactly on the bottom edge; the test uses size.x alone, not offset.x.
				if (target.x > size.x - size.x * 0.2f) deltay = 0;
				float bottomstop = offset.y + size.y;
				target.y = bottomstop + deltay;
				target.x = targetRaw.x;
				mSectionBasis.copy(target);
			} else if (target.y >= offset.y + size.y * (1.0f - down_ratio)) {
			    // normal case
				mTargetSection = TARGET_DOWNCONER;
				mSectionBasis.copy(target);
			}
		} else {
			mSectionBasis.copy(mUpdateParam.getTarget());
		}
	}
	
	/**
	 * When mirroring is on and two pages are flipped, reflects the basis x about the page centre
	 * using the raw target x: offset.x 0 and width 800 turn x 600 into 200. It runs after the
	 * section step and overwrites that step's x.
	 */
	private void updateMirrorProcess() {
	    if (mInitParam.mMirrorUse == false) return;
	    
	    // Without two-page flip, mirroring is always disabled.
		if (mInitParam.getTwoFlip() == false) {
			mIsHorizonalMirror = false;
			return;
		}

		Vector2 targetRaw = Vector2Pool.get(mUpdateParam.getTarget());
		Vector2 target = targetRaw;
		Vector2 offset = mInitParam.mOffset;
		Vector2 size = mInitParam.mSize;

		float xbasis = offset.x + size.x * 0.5f;
		if (mIsHorizonalMirror) {
			mSectionBasis.x = xbasis - target.x + xbasis;
		}
	}

    /**
     * Sets texture flips for the frame: a vertical flip for the top section, whose target was
     * reflected, and a horizontal flip when mirrored. GLES20 records these in mTextureScale and
     * resets view and world, which replaces values given to setViewMatrix or setWorldMatrix. The
     * fixed path uses the texture matrix, and when mirrored maps modelview x to pageWidth - x,
     * e.g. 100 becomes 700 for width 800.
     */
    private void beginMirrorProcess(GL10 gl) {
        boolean vmirror = false;
        if (mTargetSection == TARGET_UPCONER) {
            vmirror = true;
        }

        if (mIsHorizonalMirror == false) {
            if (getUseGLES20()) {
                setTextureScale(1, 1);
                if (vmirror) {
                    setTextureScale(1, -1);
                }
                Matrix.setIdentityM(mView, 0);
                Matrix.setIdentityM(mWorld, 0);
            } else {
                gl.glMatrixMode(GL11.GL_TEXTURE);
                gl.glLoadIdentity();
                if (vmirror) {
                    gl.glScalef(1, -1, 1);
                }
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
            }
        } else {
            if (getUseGLES20()) {
                if (vmirror) {
                    setTextureScale(-1, -1);
                } else {
                    setTextureScale(-1, 1);
                }
                Matrix.setIdentityM(mView, 0);
                Matrix.setIdentityM(mWorld, 0);
            } else {
                gl.glMatrixMode(GL11.GL_TEXTURE);
                gl.glLoadIdentity();
                if (vmirror) {
                    gl.glScalef(-1, -1, 1);
                } else {
                    gl.glScalef(-1, 1, 1);
                }
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
                float pageWidth = mInitParam.getPageSize().x;
                gl.glTranslatef(pageWidth, 0, 0);
                gl.glScalef(-1, 1, 1);
            }
        }
    }
    
    /**
     * Undoes the setup only after a horizontal mirror; otherwise the state beginMirrorProcess set
     * remains until the next frame's begin replaces it.
     */
    private void endMirrorProcess(GL10 gl) {
        if (mIsHorizonalMirror) {
            if (getUseGLES20()) {
                setTextureScale(1, 1);
                Matrix.setIdentityM(mView, 0);
                Matrix.setIdentityM(mWorld, 0);
            } else {
                gl.glMatrixMode(GL11.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
            }
        }
    }
	    
	/**
	 * Draws the back-fold mode with the same transform setup as renderDefault2DFlipMode: vertical
	 * flip for the top section, horizontal flip when mirrored, then the background, the flip page
	 * and its shadows.
	 */
	public void renderBackFold(GL10 gl) {
        boolean vmirror = false;
        if (mTargetSection == TARGET_UPCONER) {
            vmirror = true;
        }

        // this render the mirror flipping.
        if (getUseGLES20()) {
            Matrix.setIdentityM(mRenderWVP, 0);
            Matrix.setIdentityM(mRenderTransMat, 0);
            Matrix.setIdentityM(mRenderScaleMat, 0);
            Matrix.setIdentityM(mRenderRotateMat, 0);
        }
        
        if (vmirror) {
            if (getUseGLES20()) {
                // scale
                Matrix.scaleM(mRenderScaleMat, 0, 1, -1, 1);
                // translateM adds to mRenderTransMat, which is not reset between this call and the
                // one after the scale. The second multiply therefore applies the sum of both
                // offsets, (size.x / 2, size.y / 2).
                Matrix.translateM(mRenderTransMat, 0, -mInitParam.mOffset.x - mInitParam.mSize.x  * 0.5f, -mInitParam.mOffset.y - mInitParam.mSize.y  * 0.5f, 0);
                Matrix.multiplyMM(mWorld, 0, mRenderTransMat, 0, mWorld, 0); // now update to mWorld
                Matrix.multiplyMM(mWorld, 0, mRenderScaleMat, 0, mWorld, 0); // now update to mWorld
                
                Matrix.translateM(mRenderTransMat, 0, mInitParam.mOffset.x + mInitParam.mSize.x , mInitParam.mOffset.y + mInitParam.mSize.y, 0);
                Matrix.multiplyMM(mWorld, 0, mRenderTransMat, 0, mWorld, 0); // now update to mWorld                
            } else {
                gl.glPushMatrix();
                // Scales y by -1 about the page centre (offset + size / 2), undone by the two pops
                // at the end.
                gl.glTranslatef(mInitParam.mOffset.x + mInitParam.mSize.x  * 0.5f, mInitParam.mOffset.y + mInitParam.mSize.y  * 0.5f, 0);
                gl.glPushMatrix();
                gl.glScalef(1, -1.0f, 1);
                gl.glTranslatef(-mInitParam.mOffset.x - mInitParam.mSize.x  * 0.5f, -mInitParam.mOffset.y - mInitParam.mSize.y  * 0.5f, 0);
            }
        }

        if (getUseGLES20()) {
            // With no vertical flip the matrices start from identity, so this gives x' = pageWidth
            // - x. In the vmirror case scale and translate still hold the values set above, and
            // these calls compose onto them.
            if (mIsHorizonalMirror) {
                float pageWidth = mInitParam.getPageSize().x;
                float pageHeight = mInitParam.getPageSize().y;
                if (vmirror == false) {
                    Matrix.scaleM(mRenderScaleMat, 0, -1, 1, 1);
                    Matrix.translateM(mRenderTransMat, 0, pageWidth, 0, 0);
                } else {
                    Matrix.scaleM(mRenderScaleMat, 0, -1, -1, 1);
                    Matrix.translateM(mRenderTransMat, 0, pageWidth*0.5f, -pageHeight * 0.5f, 0);
                }
                Matrix.multiplyMM(mWorld, 0, mRenderScaleMat, 0, mWorld, 0); // now update to mWorld
                Matrix.multiplyMM(mWorld, 0, mRenderTransMat, 0, mWorld, 0); // now update to mWorld
            }
            Matrix.multiplyMM(mRenderWVP, 0, mView, 0, mWorld, 0); // now update to mRenderWVP
            Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, mRenderWVP, 0); // now update to mRenderWVP
        }

        if (mInitParam.mBehindPage) {
            PolyObjectGL RenderObject2 = mRenderObjects.get(PAGE_CURRENT_BG); 
            if (getUseGLES20()) {
                PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject2;
                obj20.setWVPMatrix(mRenderWVP);
                obj20.setTextureScale(mTextureScale);
            }
            RenderObject2.renderObject(gl);
        }
        
        if (mIsRenderFlipPage) {
            PolyObjectGL RenderObject3 = mRenderObjects.get(PAGE_CURRENT); 
            if (getUseGLES20()) {
                PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject3;
                obj20.setWVPMatrix(mRenderWVP);
                obj20.setTextureScale(mTextureScale);
            }
            RenderObject3.renderObject(gl);
            
            // Here the behind shadow needs both the shadow flag and the behind-shadow flag, and
            // the lower shadow is drawn only inside this block.
            if (mInitParam.mShadowUse && mInitParam.getBehindShadow()) {
                PolyObjectGL RenderObject = mRenderObjects.get(PAGE_SHADOW_UPBEHIND);
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject.renderObject(gl);
              
                PolyObjectGL RenderObject4 = mRenderObjects.get(PAGE_SHADOW_DOWN); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject4;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject4.renderObject(gl);
            }
        }
        
        if (vmirror) {
            if (getUseGLES20() == false) {
                gl.glPopMatrix();
                gl.glPopMatrix();
            }
        }     
	}
	
    //////////////////////  2d flip up
    public void renderFlipUp2DMode(GL10 gl) {
        mPageCalculator.setPageClipMode(true);
        
        if (getUseGLES20()) {
            setTextureScale(-1, 1);
            Matrix.setIdentityM(mView, 0);
            Matrix.setIdentityM(mWorld, 0);
        } else {
            gl.glMatrixMode(GL11.GL_TEXTURE);
            gl.glLoadIdentity();
            gl.glScalef(-1, 1, 1);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
        }

        if (getUseGLES20()) {
            Matrix.setIdentityM(mRenderWVP, 0);
            Matrix.setIdentityM(mRenderTransMat, 0);
            Matrix.setIdentityM(mRenderScaleMat, 0);
            Matrix.setIdentityM(mRenderRotateMat, 0);
        }
        
        if (getUseGLES20()) {
            Matrix.setIdentityM(mRenderRotateMat, 0);
            Matrix.rotateM(mRenderRotateMat, 0, 90, 0, 0, 1);
            Matrix.setIdentityM(mRenderTransMat, 0);
            // Moves the page's bottom-left corner (offset.x, offset.y + height) to the origin,
            // rotates 90° counter-clockwise, then moves back by offset; a corner at (offset.x + w,
            // offset.y + h) ends at (offset.x, offset.y + w).
            Matrix.translateM(mRenderTransMat, 0, -mInitParam.mOffset.x, -mInitParam.mOffset.y - mInitParam.mSize.y, 0);
            Matrix.multiplyMM(mWorld, 0, mRenderTransMat, 0, mWorld, 0); // now update to mWorld
            Matrix.multiplyMM(mWorld, 0, mRenderRotateMat, 0, mWorld, 0); // now update to mWorld
            
            Matrix.setIdentityM(mRenderTransMat, 0);
            Matrix.translateM(mRenderTransMat, 0, mInitParam.mOffset.x, mInitParam.mOffset.y, 0);
            Matrix.multiplyMM(mWorld, 0, mRenderTransMat, 0, mWorld, 0); // now update to mWorld
            
            Matrix.multiplyMM(mRenderWVP, 0, mView, 0, mWorld, 0); // now update to mRenderWVP
            Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, mRenderWVP, 0); // now update to mRenderWVP
            
        } else {
	        // Same transform built in reverse call order for the fixed pipeline; popped after the
	        // shadows.
	        gl.glPushMatrix();
	        gl.glTranslatef(mInitParam.mOffset.x, mInitParam.mOffset.y, 0);
	        gl.glPushMatrix();
	        gl.glRotatef(90, 0, 0, 1);
	        gl.glTranslatef(-mInitParam.mOffset.x, -mInitParam.mOffset.y - mInitParam.mSize.y, 0);
        }

        if (mInitParam.mTwopageflip) {
            PolyObjectGL RenderObject = mRenderObjects.get(PAGE_CURRENT_LEFT); 
            if (getUseGLES20()) {
                PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject;
                obj20.setWVPMatrix(mRenderWVP);
                obj20.setTextureScale(mTextureScale);
            }
            RenderObject.renderObject(gl);

            if (mInitParam.mBehindPage) {
                PolyObjectGL RenderObject_TB = mRenderObjects.get(PAGE_CURRENT_BG); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject_TB;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject_TB.renderObject(gl);
            }
            
            if (mIsRenderFlipPage) {
                PolyObjectGL RenderObject2 = mRenderObjects.get(PAGE_CURRENT); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject2;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject2.renderObject(gl);
                    
                // In two-page mode the behind shadow needs only the shadow flag; the single-page
                // branch also requires getBehindShadow.
                if (mInitParam.mShadowUse) {
                    PolyObjectGL RenderObject3 = mRenderObjects.get(PAGE_SHADOW_UPBEHIND);
                    RenderObject3.setUseAddOneBlend(false);
                    if (getUseGLES20()) {
                        PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject3;
                        obj20.setWVPMatrix(mRenderWVP);
                        obj20.setTextureScale(mTextureScale);
                    }
                    RenderObject3.renderObject(gl);
                }

                PolyObjectGL RenderObject4 = mRenderObjects.get(PAGE_NEXTBACK); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject4;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject4.renderObject(gl);
            }
        } else {

            if (mInitParam.mBehindPage) {
                PolyObjectGL RenderObject_TB = mRenderObjects.get(PAGE_CURRENT_BG); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject_TB;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject_TB.renderObject(gl);
            }
            
            if (mIsRenderFlipPage) {
                // 기본 페이지 뒷면을 그리기 위해. 
                PolyObjectGL RenderObject2 = mRenderObjects.get(PAGE_CURRENT); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject2;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject2.renderObject(gl);
                
                if (mInitParam.mShadowUse && mInitParam.getBehindShadow()) {
                    PolyObjectGL RenderObject5 = mRenderObjects.get(PAGE_SHADOW_UPBEHIND);
                    RenderObject5.setUseAddOneBlend(false);
                    if (getUseGLES20()) {
                        PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject5;
                        obj20.setWVPMatrix(mRenderWVP);
                        obj20.setTextureScale(mTextureScale);
                    }
                    RenderObject5.renderObject(gl);
                }
                
                PolyObjectGL RenderObject3 = mRenderObjects.get(PAGE_NEXTBACK); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject3;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject3.renderObject(gl);
            }
        }           

        // Unlike the default flip mode, these shadows are drawn even when the flip page itself is
        // skipped.
        if (mInitParam.mShadowUse) {
            PolyObjectGL RenderObject_B = mRenderObjects.get(PAGE_SHADOW_UP); 
            RenderObject_B.setUseAddOneBlend(true);
            if (getUseGLES20()) {
                PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject_B;
                obj20.setWVPMatrix(mRenderWVP);
                obj20.setTextureScale(mTextureScale);
            }
            RenderObject_B.renderObject(gl);
            
            PolyObjectGL RenderObject_T = mRenderObjects.get(PAGE_SHADOW_DOWN); 
            RenderObject_T.setUseAddOneBlend(false);
            if (getUseGLES20()) {
                PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject_T;
                obj20.setWVPMatrix(mRenderWVP);
                obj20.setTextureScale(mTextureScale);
            }
            RenderObject_T.renderObject(gl);
        }
        if (getUseGLES20() == false)
        {
	        gl.glPopMatrix();
	        gl.glPopMatrix();
        }
    }

    /**
     * Draws the standard 2D flip: a vertical flip about the page centre for the top section, a
     * horizontal flip when mirrored, then the left page, background, flip page, back and shadows.
     * In two-page mode with mirroring, textures are swapped first so the mirrored geometry shows
     * the right pages.
     */
    public void renderDefault2DFlipMode(GL10 gl) {
        // mirror mode의 경우 좌우반전이 되어야 하므로
        // twopage flip 되는 부분과 되지 않는 부분을 구분해야 한다. 물론 두개가 될 수도 있고.
        boolean vmirror = false;
        if (mTargetSection == TARGET_UPCONER) {
            vmirror = true;
        }

        // this render the mirror flipping.
        if (getUseGLES20()) {
            Matrix.setIdentityM(mRenderWVP, 0);
            Matrix.setIdentityM(mRenderTransMat, 0);
            Matrix.setIdentityM(mRenderScaleMat, 0);
            Matrix.setIdentityM(mRenderRotateMat, 0);
        }
        
        if (vmirror) {
            if (getUseGLES20()) {
                // scale
                Matrix.scaleM(mRenderScaleMat, 0, 1, -1, 1);
                // As in renderBackFold, the second translateM adds to the first, so the final
                // multiply applies (size.x / 2, size.y / 2).
                Matrix.translateM(mRenderTransMat, 0, -mInitParam.mOffset.x - mInitParam.mSize.x  * 0.5f, -mInitParam.mOffset.y - mInitParam.mSize.y  * 0.5f, 0);
                Matrix.multiplyMM(mWorld, 0, mRenderTransMat, 0, mWorld, 0); // now update to mWorld
                Matrix.multiplyMM(mWorld, 0, mRenderScaleMat, 0, mWorld, 0); // now update to mWorld
                
                Matrix.translateM(mRenderTransMat, 0, mInitParam.mOffset.x + mInitParam.mSize.x , mInitParam.mOffset.y + mInitParam.mSize.y, 0);
                Matrix.multiplyMM(mWorld, 0, mRenderTransMat, 0, mWorld, 0); // now update to mWorld                
            } else {
                gl.glPushMatrix();
                gl.glTranslatef(mInitParam.mOffset.x + mInitParam.mSize.x  * 0.5f, mInitParam.mOffset.y + mInitParam.mSize.y  * 0.5f, 0);
                gl.glPushMatrix();
                gl.glScalef(1, -1.0f, 1);
                gl.glTranslatef(-mInitParam.mOffset.x - mInitParam.mSize.x  * 0.5f, -mInitParam.mOffset.y - mInitParam.mSize.y  * 0.5f, 0);
            }
        }

        if (getUseGLES20()) {
            if (mIsHorizonalMirror) {
                float pageWidth = mInitParam.getPageSize().x;
                float pageHeight = mInitParam.getPageSize().y;
                if (vmirror == false) {
                    Matrix.scaleM(mRenderScaleMat, 0, -1, 1, 1);
                    Matrix.translateM(mRenderTransMat, 0, pageWidth, 0, 0);
                } else {
                    Matrix.scaleM(mRenderScaleMat, 0, -1, -1, 1);
                    Matrix.translateM(mRenderTransMat, 0, pageWidth*0.5f, -pageHeight * 0.5f, 0);
                }
                Matrix.multiplyMM(mWorld, 0, mRenderScaleMat, 0, mWorld, 0); // now update to mWorld
                Matrix.multiplyMM(mWorld, 0, mRenderTransMat, 0, mWorld, 0); // now update to mWorld
            }
            Matrix.multiplyMM(mRenderWVP, 0, mView, 0, mWorld, 0); // now update to mRenderWVP
            Matrix.multiplyMM(mRenderWVP, 0, mProjection, 0, mRenderWVP, 0); // now update to mRenderWVP
        }
        ////
        if (mInitParam.mTwopageflip) {
            // The swap changes the objects' own texture IDs, so it holds until something assigns
            // their textures again.
            swapMirrorPage(PAGE_CURRENT_LEFT, PAGE_CURRENT_BG);
            PolyObjectGL RenderObject = mRenderObjects.get(PAGE_CURRENT_LEFT); 
            if (getUseGLES20()) {
                PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject;
                obj20.setWVPMatrix(mRenderWVP);
                obj20.setTextureScale(mTextureScale);
            }
            RenderObject.renderObject(gl);

            if (mInitParam.mBehindPage) {
                PolyObjectGL RenderObject_TB = mRenderObjects.get(PAGE_CURRENT_BG); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject_TB;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject_TB.renderObject(gl);
            }
            
            if (mIsRenderFlipPage) {
                swapMirrorPage(PAGE_CURRENT,PAGE_NEXTBACK);
                PolyObjectGL RenderObject2 = mRenderObjects.get(PAGE_CURRENT); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject2;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject2.renderObject(gl);

                if (mInitParam.mShadowUse) {
                    PolyObjectGL RenderObject3 = mRenderObjects.get(PAGE_SHADOW_UPBEHIND);
                    RenderObject3.setUseAddOneBlend(false);
                    if (getUseGLES20()) {
                        PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject3;
                        obj20.setWVPMatrix(mRenderWVP);
                        obj20.setTextureScale(mTextureScale);
                    }
                    RenderObject3.renderObject(gl);
                }
                
                PolyObjectGL RenderObject4 = mRenderObjects.get(PAGE_NEXTBACK); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject4;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                    
                    if (mInitParam.mBackPageShader) {
                        // The blend ratio is half the calculator ratio, e.g. ratio 1.2 gives 0.6.
                        float u = mPageCalculator.getRatio() * 0.5f;
                        obj20.setBlendRatio(u);
                        obj20.renderObjectBackPageShader(gl);
                    } else {
                        RenderObject4.renderObject(gl);
                    }
                } else {
                    RenderObject4.renderObject(gl);
                }
            }
        } else {

            if (mInitParam.mBehindPage) {
                PolyObjectGL RenderObject_TB = mRenderObjects.get(PAGE_CURRENT_BG); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject_TB;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject_TB.renderObject(gl);
            }
            
            if (mIsRenderFlipPage) {
                // 기본 페이지 뒷면을 그리기 위해. 
                PolyObjectGL RenderObject2 = mRenderObjects.get(PAGE_CURRENT); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject2;
                    obj20.setWVPMatrix(mRenderWVP);
                    obj20.setTextureScale(mTextureScale);
                }
                RenderObject2.renderObject(gl);
                
                if (mInitParam.mShadowUse && mInitParam.getBehindShadow()) {
                    PolyObjectGL RenderObject5 = mRenderObjects.get(PAGE_SHADOW_UPBEHIND);
                    RenderObject5.setUseAddOneBlend(false);
                    if (getUseGLES20()) {
                        PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject5;
                        obj20.setWVPMatrix(mRenderWVP);
                        obj20.setTextureScale(mTextureScale);
                    }
                    RenderObject5.renderObject(gl);
                }
                
                PolyObjectGL RenderObject3 = mRenderObjects.get(PAGE_NEXTBACK); 
                if (getUseGLES20()) {
                    PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject3;
                    obj20.setWVPMatrix(mRenderWVP);
                    // In single-page mode the back is drawn with its x texture scale negated
                    // relative to the front, and the back-page shader runs without a new blend
                    // ratio.
                    obj20.setTextureScale(-mTextureScale[0], mTextureScale[1]);
                    
                    if (mInitParam.mBackPageShader) {
                        obj20.renderObjectBackPageShader(gl);
                    } else {
                        RenderObject3.renderObject(gl);
                    }
                } else {
                    RenderObject3.renderObject(gl);
                }
            }
        }           

        // The shadows appear only when the flip page is drawn.
        if (mInitParam.mShadowUse && mIsRenderFlipPage) {
            PolyObjectGL RenderObject_B = mRenderObjects.get(PAGE_SHADOW_UP); 
            RenderObject_B.setUseAddOneBlend(true);
            if (getUseGLES20()) {
                PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject_B;
                obj20.setWVPMatrix(mRenderWVP);
                obj20.setTextureScale(mTextureScale);
            }
            RenderObject_B.renderObject(gl);
            
            PolyObjectGL RenderObject_T = mRenderObjects.get(PAGE_SHADOW_DOWN); 
            RenderObject_T.setUseAddOneBlend(false);
            if (getUseGLES20()) {
                PolyObjectGL20 obj20 = (PolyObjectGL20) RenderObject_T;
                obj20.setWVPMatrix(mRenderWVP);
                obj20.setTextureScale(mTextureScale);
            }
            RenderObject_T.renderObject(gl);
        }
        
        if (vmirror) {
            if (getUseGLES20() == false) {
                gl.glPopMatrix();
                gl.glPopMatrix();
            }
        }     
    }
	
	// 현재 셋 레벨의 설정 파라메터에 의해서 결정 되는 rotate 90 모드 여부 
	public boolean isRotate90Mode() {
		// The rip-up and flip-up types draw rotated by 90°; this turns off section filtering in
		// the target updates and sets the calculator's UV flip.
		if (mRenderType == RENDER_TYPE.RT_RIPUP2D ||
			mRenderType == RENDER_TYPE.RT_RIPUP3D ||
			mRenderType == RENDER_TYPE.RT_FLIPUP2D) { // 추가시 이곳에서
			return true;
		}
		return false;
	}
	    
    // 좌우 flip 되었는지 여부 
    public boolean isMirroMode() {
    	return mIsHorizonalMirror;
	}
    
    // swaps the textures of two pages in mirror mode
    private void swapMirrorPage(int page1, int page2) {
        if (isMirroMode()) {
            PolyObjectGL RenderObject_1 = mRenderObjects.get(page1); 
            PolyObjectGL RenderObject_2 = mRenderObjects.get(page2); 
            int texIndex1 = RenderObject_1.getTextureID();
            int texIndex2 = RenderObject_2.getTextureID();
            RenderObject_1.setTextureID(texIndex2);
            RenderObject_2.setTextureID(texIndex1);
        }
    }

    /**
     * Sends the frame's drawing to the next ring framebuffer; beginRTT20 also replaces mProjection
     * with the off-screen ortho.
     */
    public void beginPostProcess(GL10 gl) {
        if (mUsePostProcess) {
            beginRTT(gl);
            checkGlError("Scene_beginRTT");
        }
    }
    
    /**
     * Ends the off-screen pass, takes its texture and draws it over the page rectangle through the
     * blur shader. Under GL10 renderPostProcess draws nothing, and if the pass failed getRTTID
     * hands over texture 0.
     */
    public void endPostProcess(GL10 gl) {
        if (mUsePostProcess) {
            endRTT(gl);
            checkGlError("Scene_endRTT");
            InitParam init = getInitParam();
            Vector2 offset = init.getPageOffset();
            Vector2 size = init.getPageSize();
            int textureID = getRTTID();
            renderPostProcess(gl,  textureID, offset.x, offset.y, size.x, size.y, 1.0f, 1.0f);
            checkGlError("Scene_renderSome");
        }
    }
    
    /**
     * The off-screen pass opens first so the mirror setup and drawing happen inside it with its
     * projection, and closes last so the blurred result is drawn after the mirror state is undone.
     */
    public void renderFrame(GL10 gl) {
        beginPostProcess(gl);

        beginMirrorProcess(gl);

        if (mRenderType == RENDER_TYPE.RT_FLIP2D) {
            renderDefault2DFlipMode(gl);
        }
        else if (mRenderType == RENDER_TYPE.RT_RIPUP2D) {
            renderRipUp2DMode(gl);
        }
        else if (mRenderType == RENDER_TYPE.RT_FLIPUP2D) {
            renderFlipUp2DMode(gl);
        }
        else if (mRenderType == RENDER_TYPE.RT_BACKFOLD) {
            renderBackFold(gl);
        }

        endMirrorProcess(gl);
        
        endPostProcess(gl);
    }

	// contains object 사이즈 보정, 사이즈가 절반 일 때.
    public void filterOffsetNSize() {
		// offset filtering, size filtering
		Vector2 Offset = Vector2Pool.get(mInitParam.mOffset);
		Vector2 Size = Vector2Pool.get(mInitParam.mSize);
		Offset.y += Size.y * 0.5f;
		if (mInitParam.mTwopageflip) {
			Offset.x += Size.x * 0.5f;
			Size.x *= 0.5f;
		}
        mPageCalculator.setOffset(Offset);
        mPageCalculator.setPageSize(Size.x, Size.y);
    }

    /**
     * Copies InitParam flags into the calculator and render objects once per frame.
     */
    private void updateFlags() {
        //////// flags
        if (mInitParam.mDarkFlipPage) {
            // Darkening is sin(π × ratio / 2) × 0.17, so ratio 1 gives flipDark 0.83 and ratios 0
            // and 2 give 1.0.
            double PIdouble = Math.PI * (mPageCalculator.getRatio() * 0.5f);
            float baseOffset1 = 0.17f;
            float realoffset = (float) Math.sin(PIdouble) * baseOffset1;
            mPageCalculator.setFlipDark(1.0f - realoffset);
        }

        if (mInitParam.mAlphaFlipPage) {
            // Alpha is half the ratio, e.g. 0.4 for ratio 0.8, and blending is switched on for the
            // four page objects it affects.
            mPageCalculator.setAlpha(mPageCalculator.getRatio() * 0.5f);
            mRenderObjects.get(PAGE_CURRENT_LEFT).setUseBlend(true);
            mRenderObjects.get(PAGE_CURRENT).setUseBlend(true);
            mRenderObjects.get(PAGE_NEXTBACK).setUseBlend(true);
            mRenderObjects.get(PAGE_CURRENT_BG).setUseBlend(true);
        } else {
            mRenderObjects.get(PAGE_CURRENT_LEFT).setUseBlend(false);
            mRenderObjects.get(PAGE_CURRENT).setUseBlend(false);
            mRenderObjects.get(PAGE_NEXTBACK).setUseBlend(false);
            mRenderObjects.get(PAGE_CURRENT_BG).setUseBlend(false);
        }

        mPageCalculator.setFullShadow(mInitParam.mFullShadow);
        mPageCalculator.setShadow(mInitParam.mShadowUse);
        mPageCalculator.setTwoPageFlip(mInitParam.mTwopageflip);

        // Back-fold is only switched on here.
        if (mRenderType == RENDER_TYPE.RT_BACKFOLD) {
            mPageCalculator.setBackFold(true);
        }
        
        // UV Flip
        boolean rotate90Mode = isRotate90Mode();
        mPageCalculator.setUVFlip(rotate90Mode);
        
        // screen limit
        mPageCalculator.setScreenLength(mInitParam.getPageSize().getLength() + 100.0f);
    }

    /**
     * Order matters: pending requests and flags come first, then section classification, then
     * forcing. The mirror step must follow them because it overwrites the x they set, and
     * offset/size filtering precedes update so the calculator sees the final geometry.
     */
    public void updateFrame() {
        mPageCalculator.setTextureParam(mTextureParam);

        updateRequestWork();

        updateFlags();

        // 2. contacts
        updateTargetSection();
        updateForcedTarget();
        
        // 3. mirror process
        updateMirrorProcess();

        filterOffsetNSize();
        // pagecalculator에게 정보 전달
        mPageCalculator.setTarget(mSectionBasis);
        mPageCalculator.update(mRenderObjects);
    }
    
    public void updateRequestWork() {
        // If both requests are pending, backward is applied second and wins, leaving the forward
        // page false.
        if (mRequestForward) {
            mPageCalculator.setForwardPage(true);
            mRequestForward = false;
        }
        if (mRequestBackward) {
            mPageCalculator.setForwardPage(false);
            mRequestBackward = false;
        }
    }

    ////////////////////////////  set paramters for update or initialize ////////////////////////////
    
    // switch bakcward
    public void setPageMirror(boolean value) {
        if (mInitParam.mMirrorUse == false) return;
        
        mIsHorizonalMirror = value;
        mRequestForward = !value;
        mRequestBackward = value;        
    }  
    public void setRipUpAttach(boolean value) {
        mRequestForward = !value;
        mRequestBackward = value;
    }

    public void setForwardPage(boolean value) {
        mRequestForward = value;
        mRequestBackward = !value;
    }

    public TextureParam getTextureParam() {
        return mTextureParam;
    }
    
    public UpdateParam getUpdateParam() {
        return mUpdateParam;
    }
    
    public InitParam getInitParam() {
        return mInitParam;
    }
    
    /**
     * Stores the caller's object itself, so later changes the caller makes to it are seen on the
     * next frame.
     */
    public void setTextureParam(TextureParam param) {
        mTextureParam = param;
    }
    
    public void setUpdateParam(UpdateParam param) {
        mUpdateParam = param;
    }
    
    public void setInitParam(InitParam param) {
        mInitParam = param;
    }
    
    public void setRenderType(RENDER_TYPE type) {
        mRenderType = type;
    }
    public RENDER_TYPE getRenderType() {
        return mRenderType;
    }
    
	/**
	 * Ordered list of source textures; duplicates are allowed, and getTexture returns the first
	 * entry of a type, or null when there is none.
	 */
	public class TextureParam {
		private ArrayList<FlipTextureInfo> mTexInfo = new ArrayList<FlipTextureInfo>();
		
		public int size() {
			return mTexInfo.size();
		}
		
		public void reset() {
		    mTexInfo.clear();
		}
		
		// offset은 스크린 좌표
		public void addTexture(int texid, TYPE type, Vector2 offset, Vector2 size) {
			// FlipTextureInfo takes size before offset, hence the swapped argument order here.
			mTexInfo.add(new FlipTextureInfo(texid, type, size, offset));
		}
		public void addTexture(int texid, TYPE type, Vector2 offset, Vector2 size, Vector2 scale) {
			mTexInfo.add(new FlipTextureInfo(texid, type, size, offset, scale));
		}
		public FlipTextureInfo getTexture(TYPE type) {
			for (int n=0; n<mTexInfo.size(); n++) {
				if (mTexInfo.get(n).mTextureType == type) return mTexInfo.get(n);
			}
			return null;
		}
	}
	
    public class UpdateParam {
        private Vector2 mTargetPos            = new Vector2();
        private Vector2 mInterpolateTarget     = new Vector2();
        private float mInterpolateSpeed = 0.15f;
        private boolean mIsFreeTargetMode = false;
        
        public Vector2 getTarget() {
            return mTargetPos;
        }
        public Vector2 getFreeTarget() {
            return mInterpolateTarget;
        }
        
        public float getLerpSpeed() {
            return mInterpolateSpeed;
        }
        
        public boolean getFreeTargetMode() {
            return mIsFreeTargetMode;
        }
        
        // position
        public void setTarget(Vector2 target) {
            // Setting a direct target leaves free (interpolating) mode.
            mTargetPos.copy(target);
            mIsFreeTargetMode = false;
        }

        // free target position ( lerp mode )
        public void setFreeTarget(Vector2 target, float lerpSpeed) {
            // Keeps the caller's vector by reference, so moving that vector later moves the
            // interpolation goal.
            mInterpolateTarget = target;
            mInterpolateSpeed = lerpSpeed;
            mIsFreeTargetMode = true;
        }

        /**
         * Moves the target a fraction mInterpolateSpeed toward an adjusted goal each call, doing
         * nothing outside free mode. A goal near or above the page top is pushed down by 0.8 or
         * 0.95 of the height, then capped at 0.47–0.50 of the height by a sine of the horizontal
         * distance.
         */
        public void updateFreeTarget(InitParam param) {
            if (!mIsFreeTargetMode) return;
            
            Vector2 TargetF = new Vector2(mInterpolateTarget);

            float limitline = param.mOffset.y + param.mSize.y * 0.25f;
            float limitlinetop = param.mOffset.y - param.mSize.y * 0.25f;
            if (mInterpolateTarget.y < limitline &&
                mInterpolateTarget.y > limitlinetop) {
                // 이 사이에 있다면 0.8 추가
                float mTourParam = 0.8f;
                // Example with offset (0, 0) and size (400, 600): a goal y of 100 lies between
                // -150 and 150, so it becomes 100 + 480 = 580.
                TargetF.y += param.mSize.y * mTourParam;
            } else if (mInterpolateTarget.y < limitlinetop) {
                // 이 곳에 있다면 0.95 추가
                float mTourParam = 0.95f;
                TargetF.y += param.mSize.y * mTourParam;
            }
            
            // cfMagicFlipNumber 구하자. 
            float fwidth = param.mTwopageflip ? param.mSize.x * 2.0f : param.mSize.x;
            float fcenter = param.mTwopageflip ? (param.mOffset.x - param.mSize.x) : (param.mOffset.x);
            // 센터와 차이 구해야지.
            float fdistance = param.mTwopageflip ? (TargetF.x - fcenter) : (TargetF.x - fcenter);
            // Continuing the example, x 200 gives sin(π × 200 / 400) = 1, so the addon is 0 and
            // the cap is 0.47 × 600 = 282; from (0, 0) at speed 0.15 the target moves to (30,
            // 42.3).
            float cfMagicFlipAddon = 1.0f - (float) Math.sin(fdistance / fwidth * (float) Math.PI);
            float cfMagicFlipNumber = 0.47f + 0.03f * cfMagicFlipAddon;
            
            if (TargetF.y > param.mOffset.y + param.mSize.y * cfMagicFlipNumber) {
                TargetF.y = param.mOffset.y + param.mSize.y * cfMagicFlipNumber;
            }
            
            mTargetPos.x += (TargetF.x - mTargetPos.x) * mInterpolateSpeed;
            mTargetPos.y += (TargetF.y - mTargetPos.y) * mInterpolateSpeed;
        }
        
        /**
         * The setter called last decides the clone's mode flag, so the order follows the source's
         * mode; the clone shares the interpolation goal vector.
         */
        public UpdateParam clone() {
            UpdateParam result = new UpdateParam();   
            if (mIsFreeTargetMode == false) {
                result.setFreeTarget(mInterpolateTarget, mInterpolateSpeed);
                result.setTarget(mTargetPos);
            } else {
                result.setTarget(mTargetPos);
                result.setFreeTarget(mInterpolateTarget, mInterpolateSpeed);
            }
            return result;
        }
    }

    /**
     * Page setup read by the renderer and the calculator; the background page is on by default and
     * every other option is off.
     */
    public class InitParam {
        private boolean mShadowUse      = false;
        private boolean mFullShadow     = false;
        private boolean mBehindShadow     = false;
        private boolean mTwopageflip    = false;
        private boolean mDarkFlipPage   = false;
        private boolean mAlphaFlipPage  = false;
        private boolean mBackPageShader  = false;
        private boolean mBehindPage     = true;
        private boolean mMirrorUse      = false;
        private Vector2 mOffset         = new Vector2();
        private Vector2 mSize           = new Vector2();
        
        public Vector2 getPageOffset() {
            return mOffset;
        }
        
        public Vector2 getPageSize() {
            return mSize;
        }
        
        public boolean getUseShadow() {
            return mShadowUse;
        }
        
        public boolean getTwoFlip() {
            return mTwopageflip;
        }
        
        public boolean getUseDarkFlip() {
            return mDarkFlipPage;
        }
        
        public boolean getUseMirror() {
            return mMirrorUse;
        }
        
        public boolean getFullShadow() {
            return mFullShadow;
        }
        public boolean getBehindShadow() {
            return mBehindShadow;
        }
        
        public boolean getBehindPage() {
            return mBehindPage;
        }
        public boolean getUseAlphaFlip() {
            return mAlphaFlipPage;
        }
        public boolean getUseBackPageShader() {
            return mBackPageShader;
        }
        public void setUseBackPageShader(boolean value) {
            mBackPageShader = value;
        }
        
        public void setUseMirror(boolean value) {
            mMirrorUse = value;
        }
        
        public void setUseShadow(boolean value) {
            mShadowUse = value;
        }
        
        public void setBehindShadow(boolean value) {
            mBehindShadow = value;
        }
        
        public void setBehindPage(boolean value) {
            mBehindPage = value;
        }

        public void setTwoFlip(boolean value) {
            mTwopageflip = value;
        }
        
        public void setUseDarkFlip(boolean value) {
            mDarkFlipPage = value;
        }
        
        public void setUseAlphaFlip(boolean value) {
            mAlphaFlipPage = value;
        }
        
        public void setPageSize(Vector2 size) {
            mSize.copy(size);
        }

        public void setPageOffset(Vector2 offset) {
            mOffset.copy(offset);
        }
        
        public void setFullShadow(boolean value) {
            mFullShadow = value;
        }
        
        // 쉬운 지정.
        public void setPageSize(float x, float y) {
            mSize.x = x;
            mSize.y = y;
        }
        
        public void setPageOffset(float x, float y) {
            mOffset.x = x;
            mOffset.y = y;
        }
        
        /**
         * Only offset, size, two-page and shadow settings are copied; every other flag in the
         * clone keeps its default.
         */
        public InitParam clone() {
            InitParam result = new InitParam();   
            result.setPageOffset(mOffset);
            result.setPageSize(mSize);
            result.setTwoFlip(mTwopageflip);
            result.setUseShadow(mShadowUse);
            return result;
        }
    }
    
    /**
     * Drops references to the render objects and parameter objects.
     */
    @Override
    public void finalize() {
        mRenderObjects.clear();
        mPageCalculator = null;
        mTextureParam = null;
        mUpdateParam = null;
        mInitParam = null;
    }

	/**
	 * Reads the GLES20 error flag even on the GL10 path, logs any error and throws
	 * RuntimeException, so an error left by any earlier GL call surfaces at the first check after
	 * it.
	 */
	protected static void checkGlError(String op) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			Log.e("RendererGL", op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}
}
