package com.peltatec.ext.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.definitions.IDrawingTool;
import com.peltatec.engine.textures.LoadedTexture;
import com.peltatec.ext.opengl.shader.Shader;
import com.peltatec.ext.opengl.shader.ShaderProgram;
import com.peltatec.math.Matrix44F;
import com.peltatec.util.Color;
import com.peltatec.util.RawDataBitmap;
import com.peltatec.util.android.MemAlloc;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static com.peltatec.ext.opengl.shader.Shader.ShaderType.FRAGMENT_SHADER;
import static com.peltatec.ext.opengl.shader.Shader.ShaderType.VERTEX_SHADER;
import static com.peltatec.ext.opengl.shader.ShaderProgram.VarDataType.FLOAT;
import static com.peltatec.ext.opengl.shader.ShaderProgram.VarDataType.MAT4;
import static com.peltatec.ext.opengl.shader.ShaderProgram.VarDataType.SAMPLER2D;
import static com.peltatec.ext.opengl.shader.ShaderProgram.VarDataType.VEC2;
import static com.peltatec.ext.opengl.shader.ShaderProgram.VarDataType.VEC4;
import static com.peltatec.ext.opengl.shader.ShaderProgram.VarType.ATTRIBUTE;
import static com.peltatec.ext.opengl.shader.ShaderProgram.VarType.UNIFORM;

/**
 *
 * class GLES20DrawingTool
 *
 *  OpenGL ES 2.0 implementation of a tool for 3D drawing. This class is not thread-safe
 *
 */

public class GLES20DrawingTool extends DrawingTool
{

	/**     default str value for uniform color fragment shader        **/
	private static final String UNIFORM_COLOR_FRAGMENT_SHADER =
			"precision mediump float; \n" +

					/* input color */
					"uniform vec4 color; \n" +

					/* final assembled fragment color */
					"void main() { \n" +

					/* set color to input color */
					"   gl_FragColor = color; \n" +

					"}";



	/**     default str value for shared basic vertex shader            **/
	private static final String BASIC_VERTEX_SHADER =

					/* input object coords */
					"attribute vec4 coords; \n" +

					/* input model-view-projection matrix */
					"uniform mat4 mvp; \n" +

					/* final assembled vertex pos */
					"void main() {\n" +

					/* set vertex pos to mvpMatrix-transformed input coords */
					"   gl_Position = mvp * coords;\n" +

					" }";



	/**     default str value for shared vertex shader                  **/
	private static final String STANDARD_VERTEX_SHADER =

					/* input object coords and texture coords */
					"attribute vec4 coords; \n" +
					"attribute vec2 texCoords; \n" +

					/* varying output texture coords */
					"varying vec2 vTexCoords; \n" +

					/* input model-view-projection matrix */
					"uniform mat4 mvp; \n" +

					/* final assembled vertex pos */
					"void main() {\n" +

					/* set vertex pos to mvpMatrix-transformed input coords */
					"   gl_Position = mvp * coords;\n" +

					/* set texture coords to vertex texture coords */
					"   vTexCoords = texCoords;\n" +

					" }";



	/**     default str value for single-texture fragment shader        **/
	public final static String TEXTURE_FRAGMENT_SHADER =
			"precision mediump float;\n" +

					/* input texture coords */
					"varying vec2 vTexCoords; \n" +

					/* input texture */
					"uniform sampler2D texture; \n" +

					/* final assembled fragment color */
					"void main() { \n" +

					/* get pixel's color value from texture */
					"   gl_FragColor = texture2D(texture, vTexCoords); \n" +

					"}";



	/**     default str value for vertically-flipped fragment shader    **/
	public final static String VERT_FLIP_FRAGMENT_SHADER =
			"precision mediump float;\n" +

					/* input texture coords */
					"varying vec2 vTexCoords; \n" +

					/* input texture */
					"uniform sampler2D texture; \n" +

					/* final assembled fragment color */
					"void main() { \n" +

					/* vertical reflection texture-coord transformation */
					"   vec2 tex = vTexCoords; \n" +
					"   tex.y = 1.0 - vTexCoords.y; \n" +

					/* get pixel's color value from texture */
					"   gl_FragColor = texture2D(texture, tex); \n" +

					"}";



	/**     default str value for horizontally-flipped fragment shader  **/
	public final static String HORZ_FLIP_FRAGMENT_SHADER =
			"precision mediump float;\n" +

					/* input texture coords */
					"varying vec2 vTexCoords; \n" +

					/* input texture */
					"uniform sampler2D texture; \n" +

					/* final assembled fragment color */
					"void main() { \n" +

					/* horizontal reflection texture-coord transformation */
					"   vec2 tex = vTexCoords; \n" +
					"   tex.x = 1.0 - vTexCoords.x; \n" +

					/* get pixel's color value from texture */
					"   gl_FragColor = texture2D(texture, tex); \n" +

					"}";



	/**     default str value for blur-effect fragment shader           **/
	public final static String BLUR_FRAGMENT_SHADER =
			"    precision mediump float;\n" +

					// This is the texture for the source image
					"    uniform sampler2D texture;\n" +
					"    varying vec2 vTexCoords;\n" +

					// effect strength
					"    uniform float progress;\n" +


					"    \n" +


					// our main blur function
					"    void main()\n" +
					"    {\n" +
					// our blur sample offsets, in the -1 to 1 range
					"        vec2 samples[12];\n" +

					// scale offsets by effect progress
					"        float f = progress * .2;\n" +
					"        samples[0]  = vTexCoords + f * vec2(-0.326212, -0.405805);\n" +
					"        samples[1]  = vTexCoords + f * vec2(-0.840144, -0.073580);\n" +
					"        samples[2]  = vTexCoords + f * vec2(-0.695914,  0.457137);\n" +
					"        samples[3]  = vTexCoords + f * vec2(-0.203345,  0.620716);\n" +
					"        samples[4]  = vTexCoords + f * vec2(0.962340, -0.194983);\n" +
					"        samples[5]  = vTexCoords + f * vec2(0.473434, -0.480026);\n" +
					"        samples[6]  = vTexCoords + f * vec2(0.519456,  0.767022);\n" +
					"        samples[7]  = vTexCoords + f * vec2(0.185461, -0.893124);\n" +
					"        samples[8]  = vTexCoords + f * vec2(0.507431,  0.064425);\n" +
					"        samples[9]  = vTexCoords + f * vec2(0.896420,  0.412458);\n" +
					"        samples[10]  = vTexCoords + f * vec2(-0.321940, -0.932615);\n" +
					"        samples[11]  = vTexCoords + f * vec2(-0.791559, -0.597705);\n" +
					"        \n" +

					// set our initial value, remember that we include the original color, we need that too
					"        vec4 sample = texture2D(texture, vTexCoords);\n" +
					"        vec4 avg = sample;\n" +
					"        vec4 col;\n" +
					// go through our blur samples and tally them up
					"        for (int i = 0; i < 12; i++)\n" +
					"        {\n" +
					"          vec2 tC=samples[i];//     min(vec2(0.999,0.999),max(vec2(0.001,0.001),samples[i]));\n" +
					"          col=texture2D(texture,tC );\n" +
					"          avg += col;\n" +
					"        }\n" +

					// divide the total by the number of samples, which is 13 because we add the original in there as well
					"        avg /= 13.0;\n" +

					// output it!
					"       gl_FragColor = avg;\n" +
					"    }\n";



	/**     default str value for blend-effect fragment shader          **/
	public final static String BLEND_FRAGMENT_SHADER =
			"precision mediump float;\n" +

					/* input texture coords */
					"varying vec2 vTexCoords; \n" +

					/* input texture */
					"uniform sampler2D texture; \n" +

					/* alpha value to apply */
					"uniform float progress; \n" +

					/* final assembled fragment color */
					"void main() { \n" +

					/* get pixel's color value from texture and replace its alpha */
					"   vec4 texColor = texture2D(texture, vTexCoords); \n" +
					"   texColor.a = progress; \n" +
					"   gl_FragColor = texColor; \n" +

					"}";



	/**** inner-class object for holding shaders for programs usage ****/
	public enum GlslProgram
	{
		/**
		 * Each constant reads the tool's field at call time, so it returns null while that program
		 * is not built.
		 */
		UNIFORM_COLOR_PROGRAM{
			@Override
			public ShaderProgram program(GLES20DrawingTool dt) {return dt.uniformColorProg;}
		},
		TEXTURE_PROGRAM{
			@Override
			public ShaderProgram program(GLES20DrawingTool dt) {return dt.textureProg;}
		},
		VERT_FLIP_PROGRAM{
			@Override
			public ShaderProgram program(GLES20DrawingTool dt) {return dt.vertFlipProg;}
		},
		HORZ_FLIP_PROGRAM{
			@Override
			public ShaderProgram program(GLES20DrawingTool dt) {return dt.horzFlipProg;}
		},
		BLUR{
			@Override
			public ShaderProgram program(GLES20DrawingTool dt) {return dt.blurProg;}
		},
		BLEND{
			@Override
			public ShaderProgram program(GLES20DrawingTool dt) {return dt.blendProg;}
		};

		/**             function that returns program of this object        **/
		public abstract ShaderProgram program(GLES20DrawingTool dt);
	}




	/**     default static reference to DrawingTool instance            **/
	private static GLES20DrawingTool staticInstance = null;

	/**     'true' if the shaders had been initialized successfully     **/
	protected boolean areShadersInitialized = false;

	/**     float array of Model-View-Projection matrix             **/
	protected float[] mvpMatrixArr = Matrix44F.IDENTITY_MATRIX.getArray();

	/**     default program for drawing primitives with fixed color         **/
	protected ShaderProgram uniformColorProg = null;

	/**     default program for drawing texture                             **/
	protected ShaderProgram textureProg = null;

	/**     default program for drawing vertically flipped texture          **/
	protected ShaderProgram vertFlipProg = null;

	/**     default program for drawing horizontally flipped texture        **/
	protected ShaderProgram horzFlipProg = null;

	/**     default program for drawing blurred texture        				**/
	protected ShaderProgram blurProg = null;
	/**     default program for drawing blended texture        **/
	protected ShaderProgram blendProg = null;
	/**     reference to currently chosen drawing program                   **/
	protected ShaderProgram curProg = null;



	/**         returns static reference to DrawingTool instance
	 * 			if it was instantiated, if not - creates new one. The first instantiation immediately follows shaders creation and compiling   **/
	public static GLES20DrawingTool getInstance()
	{
		// The first call runs the constructor, which compiles shaders through GLES20, so it needs
		// a current ES 2.0 context on the calling thread. There is no synchronization.
		if (staticInstance == null)
		{
			staticInstance = new GLES20DrawingTool();
		}
		return staticInstance;
	}



	/**     destroys static instance, if it was ever instantiated                    **/
	public static void destroyInstance()
	{
		if (staticInstance != null)
		{
			// Clearing the reference after destroy() makes the next getInstance() build a new tool
			// and new shaders.
			staticInstance.destroy();
			staticInstance = null;
		}
	}



	private final boolean initialize() throws GLES20Util.GLES20Exception
	{
		return reInitialize();
	}



	/**         sets DrawingTool's state after e.g. destroyShaders()    **/
	public boolean reInitialize() throws GLES20Util.GLES20Exception
	{
		// Shaders are built first and then mvp is recomputed. Because of short-circuiting, a
		// shader failure skips both matrix updates.
		return (initializeBaseShaders()
				&& onProjectionMatrixUpdated()
				&& onModelViewMatrixUpdated());
	}



	/**         DrawingTool constructor                 **/
	protected GLES20DrawingTool()
	{
		try
		{
			// A false result is raised as ExceptionInInitializerError, while a GLES20Exception is
			// only printed, and the constructor then completes.
			if (!initialize())
			{
				throw new ExceptionInInitializerError("GLES20DrawingTool constructor: failure in initialize() method!");
			}
		}
		catch(GLES20Util.GLES20Exception e)
		{
			e.printStackTrace();
			System.out.println("GLES20DrawingTool constructor: failure in initialize() method!");
		}
	}


    /**     deletes the shader programs      **/
    public void destroyShaders()
    {
		// The flag makes repeated calls no-ops. All six programs are deleted here,
		// uniformColorProg included.
		if(areShadersInitialized) {
			GLES20.glDeleteProgram(uniformColorProg.getGLProgramID());
			uniformColorProg = null;
			GLES20.glDeleteProgram(textureProg.getGLProgramID());
			textureProg = null;
			GLES20.glDeleteProgram(vertFlipProg.getGLProgramID());
			vertFlipProg = null;
			GLES20.glDeleteProgram(horzFlipProg.getGLProgramID());
			horzFlipProg = null;
			GLES20.glDeleteProgram(blurProg.getGLProgramID());
			blurProg = null;
			GLES20.glDeleteProgram(blendProg.getGLProgramID());
			blendProg = null;
			areShadersInitialized = false;
		}

    }



	/**         performs finalization tasks - delete the drawing tool   **/
	@Override
	public void destroy()
	{
		destroyShaders();
	}



	/**     inits default shaders; called from the constructor through initialize().
	 *      Returns value indicating whether initialization was successful or not   **/
	private final boolean initializeBaseShaders() throws GLES20Util.GLES20Exception
   {
	   // areShadersInitialized becomes true only after all six programs build. Any early false
	   // leaves it false, so the next reInitialize() rebuilds every program from the start.
	   if (!areShadersInitialized)
	   {
		   Shader basicVertexShader = new Shader(VERTEX_SHADER, BASIC_VERTEX_SHADER);

		   // set uniform color program
		   Shader uniformColorFragmentShader = new Shader(FRAGMENT_SHADER, UNIFORM_COLOR_FRAGMENT_SHADER);
		   uniformColorProg = new ShaderProgram(new Shader[]{basicVertexShader, uniformColorFragmentShader});

		   // Variable names must match the identifiers in the GLSL strings exactly, and each
		   // program declares every input its shaders use.
		   if (uniformColorProg == null || !uniformColorProg.addVariable("color", UNIFORM, VEC4)
				 || !uniformColorProg.addVariable("coords", ATTRIBUTE, VEC4) || !uniformColorProg.addVariable("mvp", UNIFORM, MAT4))
		   {
			   return false;
		   }

		   uniformColorProg.setProgName("UniformColorProg");



		   // set texture program
		   Shader stdVertexShader = new Shader(VERTEX_SHADER, STANDARD_VERTEX_SHADER);
		   // stdVertexShader is shared by the five texture-based programs. Only uniformColorProg
		   // uses the basic vertex shader, which has no texCoords.
		   Shader textureFragmentShader = new Shader(FRAGMENT_SHADER, TEXTURE_FRAGMENT_SHADER);

		   textureProg = new ShaderProgram(new Shader[]{stdVertexShader, textureFragmentShader});

		   if (textureProg == null || !textureProg.addVariable("coords", ATTRIBUTE, VEC4) || !textureProg.addVariable("mvp", UNIFORM, MAT4)
				 || !textureProg.addVariable("texture", UNIFORM, SAMPLER2D) || !textureProg.addVariable("texCoords", ATTRIBUTE, VEC2))
		   {
			   return false;
		   }

		   textureProg.setProgName("TextureProg");



		   // set vertical-flip program
		   Shader vertFlipFragmentShader = new Shader(FRAGMENT_SHADER, VERT_FLIP_FRAGMENT_SHADER);
		   vertFlipProg = new ShaderProgram(new Shader[]{stdVertexShader, vertFlipFragmentShader});

		   if (vertFlipProg == null || !vertFlipProg.addVariable("coords", ATTRIBUTE, VEC4) || !vertFlipProg.addVariable("mvp", UNIFORM, MAT4)
				 || !vertFlipProg.addVariable("texture", UNIFORM, SAMPLER2D) || !vertFlipProg.addVariable("texCoords", ATTRIBUTE, VEC2))
		   {
			   return false;
		   }

			vertFlipProg.setProgName("VertFlipProg");



		   // set horizontal-flip program
		   Shader horzFlipFragmentShader = new Shader(FRAGMENT_SHADER, HORZ_FLIP_FRAGMENT_SHADER);
		   horzFlipProg = new ShaderProgram(new Shader[]{stdVertexShader, horzFlipFragmentShader});

		   if (horzFlipProg == null || !horzFlipProg.addVariable("coords", ATTRIBUTE, VEC4) || !horzFlipProg.addVariable("mvp", UNIFORM, MAT4)
				 || !horzFlipProg.addVariable("texture", UNIFORM, SAMPLER2D) || !horzFlipProg.addVariable("texCoords", ATTRIBUTE, VEC2))
		   {
			   return false;
		   }

			horzFlipProg.setProgName("HorzFlipProg");

		   Shader blurFragmentShader = new Shader(FRAGMENT_SHADER, BLUR_FRAGMENT_SHADER);
			blurProg  = new ShaderProgram(new Shader[]{stdVertexShader, blurFragmentShader});
			// The blur shader averages the centre texel with 12 offset samples (13 in total).
			// Offsets are scaled by progress * 0.2, so progress 1.0 shifts samples by up to about
			// 0.19 in texture space, and progress 0 returns the unblurred color.
			if (blurProg == null || !blurProg.addVariable("coords", ATTRIBUTE, VEC4) || !blurProg.addVariable("mvp", UNIFORM, MAT4)
					|| !blurProg.addVariable("texture", UNIFORM, SAMPLER2D) || !blurProg.addVariable("texCoords", ATTRIBUTE, VEC2)
					|| !blurProg.addVariable("progress", UNIFORM, FLOAT))
			{
				return false;
			}
			blurProg.setProgName("BlurProg");


			Shader blendFragmentShader = new Shader(FRAGMENT_SHADER, BLEND_FRAGMENT_SHADER);
			blendProg  = new ShaderProgram(new Shader[]{stdVertexShader, blendFragmentShader});
			// The blend shader replaces texture alpha with "progress". That alpha only takes
			// effect when blending is enabled and no blending color is passed, because only then
			// is SRC_ALPHA used as the blend factor.
			if (blendProg == null || !blendProg.addVariable("coords", ATTRIBUTE, VEC4) || !blendProg.addVariable("mvp", UNIFORM, MAT4)
					|| !blendProg.addVariable("texture", UNIFORM, SAMPLER2D) || !blendProg.addVariable("texCoords", ATTRIBUTE, VEC2)
					|| !blendProg.addVariable("progress", UNIFORM, FLOAT))
			{
				return false;
			}
			blendProg.setProgName("BlendProgram");

		   areShadersInitialized = true;
	   }
	   return true;
   }

	
	
	/**     sets color to be used by clear() function                      **/
	@Override
	public boolean setClearColor(float r, float g, float b, float a)
	{
		GLES20.glClearColor(r, g, b, a);
		try {
			return !GLES20Util.isGlError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**     sets depth value used to clear the depth buffer             **/
	@Override
	public boolean setDepthClearValue(float clearDepthVal)
	{
		GLES20.glClearDepthf(clearDepthVal);
		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**     sets stencil value used to clear the stencil buffer         **/
	@Override
	public boolean setStencilClearValue(int clearStencilVal)
	{
		GLES20.glClearStencil(clearStencilVal);
		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}



	/**     not supported by this drawing tool; always returns false   **/
	@Override
	public boolean setColor(float r, float g, float b, float a)
	{
		// Color is supplied per draw call instead, through the color arguments of the draw
		// methods.
		return false;
	}

	
	
	/**     draws triangles with vertices set by vertexBuffer and vertex indices by indexBuffer. If texture coordinates are set by texCoordBuffer, you can set loadedTexture
	 in order to get it drawn on triangled surface; also you can pass a color that will be uniformly applied to whole surface.
	 * If neither texture coordinates nor color are set and no drawing program is chosen, returns false **/
	@Override
	public boolean drawTriangles(FloatBuffer vertexBuffer, ShortBuffer indexBuffer, Color color, LoadedTexture loadedTexture, FloatBuffer texCoordBuffer, Color blendingColor) throws GLES20Util.GLES20Exception
	{
	   //check parameters for validity; if any of required ones (vertex/index buffer) is null - return immediately
	   if (vertexBuffer == null || indexBuffer == null)
	   {
		   return false;
	   }
	   boolean result = true;

		try
	   {

		   // declare and initialize program working reference
		   ShaderProgram progToUse = curProg;


		   //check texture parameters for validity
		   boolean canUseTexture = (texCoordBuffer != null);
		   int id = -1;
		   // A loaded texture whose GL id is -1 turns texture use off, and so does passing neither
		   // a texture nor a coordinate buffer. If only one of them is given, canUseTexture ends up
		   // true, so the texture program can still be picked and texture binding is skipped further down.
		   if (loadedTexture != null && canUseTexture) {
		   	id = loadedTexture.getGLTextureId();
		   	if(id == -1) canUseTexture = false;
		   } else {
		   	// with only one of texture or coordinates, the texture program is still allowed
		   	canUseTexture = (loadedTexture != null || texCoordBuffer != null);
		   }
		   //check color parameter for validity
		   boolean canUseColor = (color != null);

		   //choose appropriate rendering program based on which data are provided by user
		   if(progToUse != uniformColorProg && progToUse != textureProg)
		   {
			   // This branch covers a null curProg and the flip, blur and blend programs. With
			   // usable texture data, a chosen custom program is kept and a null one falls back to
			   // textureProg. Without texture data, uniformColorProg is used only when a color is
			   // given.
			   if(!canUseTexture) {
				   if(!canUseColor) {
					   // if neither texture nor base color are provided - return false, because it's impossible to draw
					   return false;
				   } else {
					   // if there are no texture data, but base color is provided - draw using only color
					   progToUse = uniformColorProg;
				   }
			   } else if(progToUse == null) {
				   // otherwise, if any texture is provided or nothing is set - draw using this texture or without any texture
				   progToUse = textureProg;
			   }
			   // perform a glUseProgram() call, since drawPoints() or drawLines() may have left another program active
			   if(progToUse != null)
			   {
				   // curProg itself is never changed here, so a fallback program picked for one
				   // call does not carry over to the next. glUseProgram is issued on every call.
				   GLES20.glUseProgram(progToUse.getGLProgramID());
				   if(isError()) {
					   return false;
				   }
			   }
		   }
		   else
		   {
			   // if the list of data doesn't match list of data used by currently set rendering program - return false, because it's impossible to draw
			   if(!(progToUse == uniformColorProg && canUseColor) && !(progToUse == textureProg && canUseTexture))
				   return false;
			   // When uniformColorProg or textureProg was chosen explicitly, the supplied data
			   // must match it; there is no fallback. glUseProgram is issued every time on this
			   // path.
			   GLES20.glUseProgram(progToUse.getGLProgramID());
			   if(isError()) {
				   return false;
			   }
		   }

		   // if blending mode is enabled - enable it; if custom blending color is set - like, using opacity - use it
		   if(isBlendingEnabled())
		   {
			   // Blending is switched on for this draw only and switched off again after
			   // glDrawElements. With a blending color, each channel mixes as c * src + (1 - c) *
			   // dst; for example, a constant of 0.5 gives an even mix of the new and existing
			   // pixels.
			   GLES20.glEnable(GLES20.GL_BLEND);
			   if(isError()) {
				   return false; }
			   if(blendingColor != null) {
				   GLES20.glBlendColor(blendingColor.r(), blendingColor.g(), blendingColor.b(), blendingColor.a());
				   if(isError()) {
					   return false; }
				   GLES20.glBlendFunc(GLES20.GL_CONSTANT_COLOR, GLES20.GL_ONE_MINUS_CONSTANT_COLOR);
			   } else {
				   // Without a blending color, the fragment's own alpha drives the mix: a source
				   // alpha of 0.25 gives 0.25 * src + 0.75 * dst.
				   GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			   }
			   if(isError()) {
				   return false; }
		   }

		   // set counter-clock-sequence vertices and indices
		   GLES20.glFrontFace(GLES20.GL_CCW);
		   if(isError()) {
			   return false; }
		   // Front faces are counter-clockwise, so triangles wound clockwise on screen are culled.
		   // Culling is switched off again after the draw, so other drawing is not affected.
		   GLES20.glEnable(GLES20.GL_CULL_FACE);
		   if(isError()) {
			   return false;
		   }



		   // set shader attributes

		   // set coordinates attribute
		   if(!progToUse.setAttributeBuffer("coords", vertexBuffer, 3)) {
			   // Three floats are read per vertex although the shader declares coords as vec4. GL
			   // fills the missing w component with 1.0, which the mvp multiplication needs for
			   // translation to apply.
			   return false;
		   }

		   // set model-view-projection matrix uniform value
		   if(!progToUse.setUniformVecValue("mvp", mvpMatrixArr)) {
			   return false;
		   }


		   if(progToUse == uniformColorProg) {
			   // if program that is going to be used is based on uniform-color algorithm - set uniform color value
			   if(color != null && progToUse.setUniformVecValue("color", color.toRgbaFloats())) {
				   // DO NOTHING, keep this
			   }
			   else {
				   return false;
			   }


		   } else {
			   // otherwise - set texture-related values
			   // set active texture slot to 0 again
			   GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

			   if(isError()) {
				   return false;
			   }

			   // If the texture or its coordinates are missing, the texCoords attribute and the
			   // texture binding are left as they were before this call.
			   if(loadedTexture != null && texCoordBuffer != null)
			   {
				   // bind texture to our fragment shader
				   GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);

				   if(isError()) {
					   return false;
				   }

				   // recalculate texture coordinates
				   FloatBuffer recalculatedBuf = MemAlloc.getNewDirectFloatBuffer(texCoordBuffer.limit() - texCoordBuffer.position());

				   // Texture coordinates are interleaved (s, t) pairs, so an even j is an s value
				   // and an odd j is a t value. Each is mapped into the region the loaded texture
				   // occupies; for example, with offsetX 0.25 and scaleX 0.5, an input s of 1.0
				   // becomes 0.25 + 0.5 * 1.0 = 0.75.
				   for (int i = texCoordBuffer.position(), j = 0; i < texCoordBuffer.limit(); i++, j++)
				   {
					   if (j % 2 != 0)
					   {
						   recalculatedBuf.put(j, loadedTexture.getOffsetY() + loadedTexture.getScaleY() * texCoordBuffer.get(i));
					   }
					   else
					   {
						   recalculatedBuf.put(j, loadedTexture.getOffsetX() + loadedTexture.getScaleX() * texCoordBuffer.get(i));
					   }
				   }


				   // The recalculated buffer holds two floats per vertex, matching the vec2
				   // texCoords attribute. Unit GL_TEXTURE0 is then given to the "texture" sampler,
				   // the same unit made active above.
				   if(!progToUse.setAttributeBuffer("texCoords", recalculatedBuf, 2)) {
					   return false;
				   }
			   }
			   // set texture unit #0 (i.e. GL_TEXTURE0) usage
			   if(!progToUse.setUniformTextureUnit("texture", GLES20.GL_TEXTURE0)) {
				   return false;
			   }

		   }
		   // draw triangled surface determined by vertices to GL_TRIANGLES
		   GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		   if(isError()) {
			   return false; }


		   // disable culling after drawing
		   GLES20.glDisable(GLES20.GL_CULL_FACE);
	       if(isError()) {
			   return false; }

		   if(isBlendingEnabled())
		   {
			   GLES20.glDisable(GLES20.GL_BLEND);
			   if(isError()) {
				   return false; }
		   }

	   }
	   catch (NullPointerException e)
	   {
		   Log.e("DrawingTool", "NullPointerException encountered");
		   result = false;
	   }
	   catch(Exception e)
	   {
		   // GL failures reported as GLES20Exception propagate to the caller; other exceptions are
		   // only logged.
		   if(e instanceof GLES20Util.GLES20Exception) throw (GLES20Util.GLES20Exception) e;
		   else {
			   Log.e("DrawingTool", e.getMessage());
			   result = false;
		   }
	   }

	    return result;
	}



	/**     draws points with vertices set by vertexBuffer and vertex indices by indexBuffer, using the given color uniformly  **/
	@Override
	public boolean drawPoints(FloatBuffer vertexBuffer, ShortBuffer indexBuffer, int numPoints, Color color, Color blendColor) throws DrawingException
	{
		//check parameters for validity; if any of required ones (vertex/index buffer) is null - return immediately
		if (vertexBuffer == null || indexBuffer == null)
		{
			return false;
		}
		boolean result = true;

		// numPoints is the number of indices read from indexBuffer, one per point.
		try
		{
			// declare and initialize program working reference
			ShaderProgram progToUse = curProg;


			//check color parameter for validity
			boolean canUseColor = (color != null);

			//choose appropriate rendering program based on which data are provided by user
			if(canUseColor)
			{
				// Points and lines always draw with uniformColorProg, whatever curProg is, and
				// curProg stays unchanged. A null color returns false before any GL call.
				progToUse = uniformColorProg;

				// also check if we are switching to another rendering program; if so - perform a glUseProgram() call
				if(progToUse != curProg)
				{
					GLES20.glUseProgram(progToUse.getGLProgramID());
					if(isError()) {
						return false;
					}
				}
			}
			else
			{
				return false;
			}

			// if blending mode is enabled - enable it; if custom blending color is set - like, using opacity - use it
			if(isBlendingEnabled())
			{
				GLES20.glEnable(GLES20.GL_BLEND);
				if(isError()) {
					return false; }
				if(blendColor != null) {
					GLES20.glBlendColor(blendColor.r(), blendColor.g(), blendColor.b(), blendColor.a());
					if(isError()) {
						return false; }
					GLES20.glBlendFunc(GLES20.GL_CONSTANT_COLOR, GLES20.GL_ONE_MINUS_CONSTANT_COLOR);
				} else {
					GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				}
				if(isError()) {
					return false; }
			}


			// set shader attributes

			// set coordinates attribute
			if(!progToUse.setAttributeBuffer("coords", vertexBuffer, 3)) {
				return false;
			}

			// set model-view-projection matrix uniform value
			if(!progToUse.setUniformVecValue("mvp", mvpMatrixArr)) {
				return false;
			}

			if(color != null && progToUse.setUniformVecValue("color", color.toRgbaFloats())) {
				// DO NOTHING, keep this
			}
			else {
				return false;
			}



			// draw points determined by vertices as GL_POINTS
			GLES20.glDrawElements(GLES20.GL_POINTS, numPoints, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

			if(isError()) {
				return false; }



			if(isBlendingEnabled())
			{
				GLES20.glDisable(GLES20.GL_BLEND);
				if(isError()) {
					return false; }
			}

		}
		catch (NullPointerException e)
		{
			Log.e("DrawingTool", "NullPointerException encountered");
			result = false;
		}
		catch(Exception e)
		{
			if(e instanceof GLES20Util.GLES20Exception) throw (GLES20Util.GLES20Exception) e;
			else {
				Log.e("DrawingTool", e.getMessage());
				result = false;
			}
		}

		return result;
	}

	/**     draws lines with vertices set by vertexBuffer and vertex indices by indexBuffer, using the given color uniformly  **/
	@Override
	public boolean drawLines(FloatBuffer vertexBuffer, ShortBuffer indexBuffer, int numLines, Color color, Color blendColor) throws DrawingException
	{
		//check parameters for validity; if any of required ones (vertex/index buffer) is null - return immediately
		if (vertexBuffer == null || indexBuffer == null)
		{
			return false;
		}
		boolean result = true;

		// Each segment takes two indices, so numLines * 2 indices are read; 3 lines read indices 0
		// to 5.
		try
		{
			// declare and initialize program working reference
			ShaderProgram progToUse = curProg;


			//check color parameter for validity
			boolean canUseColor = (color != null);

			//choose appropriate rendering program based on which data are provided by user
			if(canUseColor)
			{
				progToUse = uniformColorProg;

				// also check if we are switching to another rendering program; if so - perform a glUseProgram() call
				if(progToUse != curProg)
				{
					GLES20.glUseProgram(progToUse.getGLProgramID());
					if(isError()) {
						return false;
					}
				}
			}
			else
			{
				return false;
			}

			// if blending mode is enabled - enable it; if custom blending color is set - like, using opacity - use it
			if(isBlendingEnabled())
			{
				GLES20.glEnable(GLES20.GL_BLEND);
				if(isError()) {
					return false; }
				if(blendColor != null) {
					GLES20.glBlendColor(blendColor.r(), blendColor.g(), blendColor.b(), blendColor.a());
					if(isError()) {
						return false; }
					GLES20.glBlendFunc(GLES20.GL_CONSTANT_COLOR, GLES20.GL_ONE_MINUS_CONSTANT_COLOR);
				} else {
					GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				}
				if(isError()) {
					return false; }
			}


			// set shader attributes

			// set coordinates attribute
			if(!progToUse.setAttributeBuffer("coords", vertexBuffer, 3)) {
				return false;
			}

			// set model-view-projection matrix uniform value
			if(!progToUse.setUniformVecValue("mvp", mvpMatrixArr)) {
				return false;
			}

			if(color != null && progToUse.setUniformVecValue("color", color.toRgbaFloats())) {
				// DO NOTHING, keep this
			}
			else {
				return false;
			}



			// draw line surface determined by vertices to GL_LINES
			GLES20.glDrawElements(GLES20.GL_LINES, numLines * 2, GLES20.GL_UNSIGNED_SHORT, indexBuffer );

			if(isError()) {
				return false; }


			if(isBlendingEnabled())
			{
				GLES20.glDisable(GLES20.GL_BLEND);
				if(isError()) {
					return false; }
			}

		}
		catch (NullPointerException e)
		{
			Log.e("DrawingTool", "NullPointerException encountered");
			result = false;
		}
		catch(Exception e)
		{
			if(e instanceof GLES20Util.GLES20Exception) throw (GLES20Util.GLES20Exception) e;
			else {
				Log.e("DrawingTool", e.getMessage());
				result = false;
			}
		}

		return result;
	}



	/**     checks if any OpenGLES error has been set. Returns 'true' if any error has been set **/
	@Override
	public boolean isError() throws GLES20Util.GLES20Exception
	{
		return GLES20Util.isGlError();
	}


	
	/**     destroys the texture defined with this texture id              **/
	@Override
	public boolean deleteTexture(int textureID) throws GLES20Util.GLES20Exception
	{
		// The GL delete API takes an array, so the single id is wrapped in one.
		int[] glTextureID = {textureID};
		GLES20.glDeleteTextures(1, glTextureID, 0);
		return !isError();
	}

	
	
	
	/**     adds 2D texture with default parameters (linear filtering, clamp-to-edge wrapping), by loading it from bitmap, and reserves texture handle;
	 If unsuccessful, returns -1 **/
	@Override
	public int add2dTexture(Bitmap bmp, boolean generateMipmaps) throws DrawingException
	{
		int[] glTextureID = new int[1];
		if(isError()) return -1;
		if(isError()) return -1;
		// Textures are created on unit 0, the same unit drawTriangles activates before binding.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenTextures(1, glTextureID, 0);
		if(isError() || glTextureID[0] == -1){
			return -1;
		}

		try {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTextureID[0]);
		if(isError()) return -1;
		// A GL_LINEAR minification filter needs no mipmap levels, so the single level uploaded
		// below is enough for the texture to sample.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		if(isError()) return -1;
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		if(isError()) return -1;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		if(isError()) return -1;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		if(isError()) return -1;

		// GLUtils derives the pixel format and type from the bitmap itself.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		if(isError()) return -1;
		} catch(GLES20Util.GLES20Exception e) {
			// isError() throws on a GL error; the generated texture name is deleted before it goes on
			GLES20.glDeleteTextures(1, glTextureID, 0);
			throw e;
		}
		return glTextureID[0];
	}
	
	
	
	
	/**     adds 2D texture with default parameters (linear filtering, clamp-to-edge wrapping), by loading it from raw RGB or RGBA data, and reserves texture handle;
	 If unsuccessful, returns -1    **/
	@Override
	public int add2dTexture(RawDataBitmap bmp, boolean generateMipmaps) throws DrawingException
	{
		int[] glTextureID = new int[1];
		// A null format returns before any texture name is generated, so there is nothing to
		// delete.
		if(bmp.getFormat() == null)
		{
			return -1;
		}
		if(isError()) return -1;
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenTextures(1, glTextureID, 0);
		if(isError()) return -1;
		if(glTextureID[0] == -1){
			return -1;
		}

		try {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTextureID[0]);
		if(isError()) return -1;
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		if(isError()) return -1;
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		if(isError()) return -1;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		if(isError()) return -1;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		if(isError()) return -1;

		int format = -1;
		int params = -1;
		int internalFormat = GLES20.GL_RGBA;
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		// Formats other than RGB and RGBA leave format at -1. In that case the texture name
		// generated above is deleted and -1 is returned.
		switch (bmp.getFormat())
		{
			case RGB:
				format = GLES20.GL_RGB;
				internalFormat = GLES20.GL_RGB;
				params = GLES20.GL_UNSIGNED_BYTE;
				break;

			case RGBA:
				format = GLES20.GL_RGBA;
				internalFormat = GLES20.GL_RGBA;
				params = GLES20.GL_UNSIGNED_BYTE;
				break;
		}

		if (format != -1 && params != -1)
		{
			// The default unpack alignment of 4 applies. Each row of raw data is expected to start
			// on a 4-byte boundary, so an RGB row of width 5 (15 bytes) is read as 16 bytes.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, bmpWidth, bmpHeight, 0, format, params, bmp.internalBuffer());
			if(isError()) return -1;
			if(isError()) return -1;
			return glTextureID[0];

		}
		else
		{
			GLES20.glDeleteTextures(1, glTextureID, 0);
			return -1;
		}
		} catch(GLES20Util.GLES20Exception e) {
			// isError() throws on a GL error; the generated texture name is deleted before it goes on
			GLES20.glDeleteTextures(1, glTextureID, 0);
			throw e;
		}





	}
	/**     sets viewport to specified location and size                **/
	@Override
	public boolean setViewport(int x, int y, int width, int height)
	{
		GLES20.glViewport(x, y, width, height);

		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}



	/**     enables the glCap flag              **/
	@Override
	public boolean enable(int glCap)
	{
		GLES20.glEnable(glCap);
		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**     disables the glCap flag          **/
	@Override
	public boolean disable(int glCap)
	{
		GLES20.glDisable(glCap);

		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**     clears frame buffer                         **/
	@Override
	public boolean clearColorBuffer()
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**     clears depth buffer                         **/
	@Override
	public boolean clearDepthBuffer()
	{
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**     clears color buffer AND depth buffer        **/
	@Override
	public boolean clearColorDepthBuffers()
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**     clears stencil buffer                       **/
	@Override
	public boolean clearStencilBuffer()
	{
		GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**            add custom flows for your subclasses here when model-view matrix is updated                   **/
	@Override
	protected boolean onModelViewMatrixUpdated()
	{
		// Both matrix callbacks compute the same product, so an update to either matrix refreshes
		// the mvp array that the draw calls upload.
		mvpMatrixArr = Matrix44F.getProduct(mvMatrix, projMatrix).getArray();
		return true;
	}



	/**         add custom flows for your subclasses here when projection matrix is updated                      **/
	@Override
	protected boolean onProjectionMatrixUpdated()
	{
		mvpMatrixArr = Matrix44F.getProduct(mvMatrix, projMatrix).getArray();
		return true;
	}


	/**     sets current drawing program to the chosen one and activates it.
	 * Returns false if no program was chosen or if a GL error was reported   **/
	@Override
	public boolean setDrawingProgram(DrawingProgram program)
	{
		if(program == null) return false;
		GlslProgram glslprog = null;

		boolean success = false;

		// determine chosen program type
		switch (program)
		{
			case UNIFORM_COLOR_PROGRAM:
				glslprog = GlslProgram.UNIFORM_COLOR_PROGRAM;
				break;
			case TEXTURE_PROGRAM:
				glslprog = GlslProgram.TEXTURE_PROGRAM;
				break;
			case VERTICAL_FLIP:
				glslprog = GlslProgram.VERT_FLIP_PROGRAM;
				break;
			case HORIZONTAL_FLIP:
				glslprog = GlslProgram.HORZ_FLIP_PROGRAM;
				break;
			case BLUR:
				glslprog = GlslProgram.BLUR;
				break;
			case BLEND:
				glslprog = GlslProgram.BLEND;
				break;

		}

		if(glslprog != null)
		{
			// curProg is assigned before the GL call, so it stays the chosen program even when a
			// GL error makes this method return false.
			curProg = glslprog.program(this);
			GLES20.glUseProgram(curProg.getGLProgramID());
			try {
				if(isError())
				{
					return false;
				}
			} catch (GLES20Util.GLES20Exception e) {
				e.printStackTrace();
				return false;
			}
			success = true;
		}


		return success;
	}
	@Override
	public boolean setDrawingProperty(String name, float value)
	{
		// Values such as "progress" for the blur and blend programs reach only curProg, so a
		// program must be chosen with setDrawingProgram() first. After resetDrawingProgram() this
		// returns false.
		return curProg == null ? false: curProg.setVariableValue(name, value);
	}


	/**     resets current program to default state **/
	@Override
	public boolean resetDrawingProgram()
	{
		// With no program chosen, drawTriangles picks one for each call from the data it is given.
		curProg = null;
		return true;
	}


	/**     returns value indicating if texture images must have power-of-two dimensions; not required here **/
	@Override
	public boolean needs2PowerNImages() {
		return false;
	}

	@Override
	public boolean setColorMask(boolean redMask, boolean greenMask, boolean blueMask, boolean alphaMask) {
		GLES20.glColorMask(redMask, greenMask, blueMask, alphaMask);
		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean setDepthMask(boolean depthWriteMask) {
		GLES20.glDepthMask(depthWriteMask);
		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean setBlendFunc(int srcBlendFunc, int dstBlendFunc) {
		GLES20.glBlendFunc(srcBlendFunc, dstBlendFunc);
		try {
			return !isError();
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
