package com.peltatec.ext.opengl.shader;

import android.opengl.GLES20;

import com.peltatec.ext.opengl.GLES20Util;

import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * GLSL Shader program class implementation that links one vertex and one fragment {@link Shader} and keeps track of registered
 * attribute and uniform variables.
 * 
 */
public final class ShaderProgram
{
	/**
	 * Together these require exactly one vertex and one fragment shader per program.
	 */
	public static final int MIN_SHADERS = 2;
	public static final int MAX_SHADERS = 2;
	public static final int MIN_VERTEX_SHADERS = 1;
	public static final int MAX_VERTEX_SHADERS = 1;
	public static final int MIN_PIXEL_SHADERS = 1;
	public static final int MAX_PIXEL_SHADERS = 1;
	/**
	 * glCreateProgram returns 0 on failure, and location queries return -1 for names the program
	 * does not have.
	 */
	public static final int INVALID_PROG_ID = 0;
	public static final int INVALID_LOC = -1;

	/**
	 * ShaderProgram Variable type.
	 * 
	 */
	public static enum VarType
	{
		/**
		 * Variable is of 'attribute' type.
		 */
		ATTRIBUTE
		{
			@Override
			protected int glVarLocation( int prog, String name ) { return GLES20.glGetAttribLocation(prog, name); }

			@Override
			public String glslTag() { return "attribute"; }

			@Override
			protected boolean addVariable( ShaderProgram lp, String name, VarDataType vdt ) throws GLES20Util.GLES20Exception
			{
				return lp.addAttributeVariable(name, vdt);
			}
		},
		/**
		 * Variable is of 'uniform' type.
		 */
		UNIFORM
		{
			@Override
			protected int glVarLocation( int prog, String name ) { return GLES20.glGetUniformLocation(prog, name); }

			@Override
			public String glslTag() { return "uniform"; }

			@Override
			protected boolean addVariable( ShaderProgram lp, String name, VarDataType vdt ) throws GLES20Util.GLES20Exception
			{
				return lp.addUniformVariable(name, vdt);
			}
		},
		/**
		 * Variable is of 'varying' type.
		 */
		VARYING {
			@Override
			protected int glVarLocation( int prog, String name ) { return -1; }

			@Override
			public String glslTag() { return "varying"; }

			@Override
			protected boolean addVariable( ShaderProgram lp, String name, VarDataType vdt ) throws GLES20Util.GLES20Exception
			{
				return false;
			}
		};

		protected abstract int glVarLocation( int prog, String name );

		protected abstract boolean addVariable( ShaderProgram lp, String name, VarDataType vdt ) throws GLES20Util.GLES20Exception;

		/**
		 * Returns a corresponding 'glsl' tag that can be included as element of a GLSL Shader program.
		 * 
		 * @return corresponding tag for GLSL Shader program inclusion.
		 */
		public abstract String glslTag();

		/**
		 * Gets the location.
		 * 
		 * @param prog handle of shader programme objekt
		 * @param varName of shader variable
		 * @return integer location.
		 */
		protected final int getLoc( int prog, String varName )
		{
			// A zero program or a null name yields 0 without querying GL.
			return prog==0 || varName==null ? 0 : glVarLocation(prog, varName);
		}
	}

	/**
	 * Data type corresponding to the variable's data type in a GLSL system. For example, FLOAT correspones to a 'float' type, VEC3 to 'vec3', etc..
	 * 
	 */
	public static enum VarDataType
	{
		/**
		 * Code equivalent of a {@link FloatBuffer} object with 1 entry.
		 */
		FLOAT
		{
			@Override
			public final String glslTag() { return "float"; }

			@Override
			public int size() { return 1; }

			@Override
			protected void glUniformVec( int loc, float[] val ) { GLES20.glUniform1f(loc, val[0]); }

			@Override
			protected void glUniformVec( int loc, FloatBuffer val ) throws GLES20Util.GLES20Exception { GLES20.glUniform1fv(loc, 1, val); }
		},
		/**
		 * Code equivalent of a {@link FloatBuffer} object with 2 entries.
		 */
		VEC2
		{
			@Override
			public final String glslTag() { return "vec2"; }

			@Override
			public int size() { return 2; }

			@Override
			protected void glUniformVec( int loc, float[] val ) { GLES20.glUniform2f(loc, val[0], val[1]); }

			@Override
			protected void glUniformVec( int loc, FloatBuffer val ) throws GLES20Util.GLES20Exception { GLES20.glUniform2fv(loc, 1, val); }
			
		},
		/**
		 * Code equivalent of a {@link FloatBuffer} object with 3 entries.
		 */
		VEC3
		{
			@Override
			public final String glslTag() { return "vec3"; }

			@Override
			public int size() { return 3; }

			@Override
			protected void glUniformVec( int loc, float[] val ) { GLES20.glUniform3f(loc, val[0], val[1], val[2]); }

			@Override
			protected void glUniformVec( int loc, FloatBuffer val ) throws GLES20Util.GLES20Exception { GLES20.glUniform3fv(loc, 1, val); }
		},
		/**
		 * Code equivalent of a {@link FloatBuffer} object with 4 entries.
		 */
		VEC4
		{
			@Override
			public final String glslTag() { return "vec4"; }

			@Override
			public int size() { return 4; }

			@Override
			protected void glUniformVec( int loc, float[] val ) { GLES20.glUniform4f(loc, val[0], val[1], val[2], val[3]); }

			@Override
			protected void glUniformVec( int loc, FloatBuffer val ) throws GLES20Util.GLES20Exception { GLES20.glUniform4fv(loc, 1, val); }
		},
		/**
		 * Code equivalent of a 4x4 matrix (16-element {@link FloatBuffer}) object.
		 */
		MAT4
		{
			@Override
			public final String glslTag() { return "mat4"; }

			@Override
			public int size() { return 16; }

			@Override
			protected void glUniformVec( int loc, float[] val ) throws GLES20Util.GLES20Exception { GLES20.glUniformMatrix4fv(loc, 1, false, val, 0); }

			@Override
			protected void glUniformVec( int loc, FloatBuffer val ) throws GLES20Util.GLES20Exception { GLES20.glUniformMatrix4fv(loc, 1, false, val); }
		},
		/**
		 * Code equivalent of a 2D sampler for textures, reachable via the {@code vec4 texture2D(sampler2D, vec2)} method in GLSL.
		 */
		SAMPLER2D
		{
			@Override
			public final String glslTag() { return "sampler2D"; }

			// Samplers are set through setUniformTextureUnit. A size of 0 lets any array pass the
			// length check, while the setters below do nothing.
			@Override
			public int size() { return 0; }

			@Override
			protected void glUniformVec( int loc, float[] val ) throws GLES20Util.GLES20Exception { }

			@Override
			protected void glUniformVec( int loc, FloatBuffer val ) throws GLES20Util.GLES20Exception { }
		};

		/**
		 * @return corresponding tag for GLSL Shader program inclusion.
		 */
		public abstract String glslTag();

		public abstract int size();

		protected abstract void glUniformVec( int loc, float[] val ) throws GLES20Util.GLES20Exception;

		protected abstract void glUniformVec( int loc, FloatBuffer val ) throws GLES20Util.GLES20Exception;

		/**
		 * Only the first size() elements are used; for example, a float[4] given for VEC3 sends
		 * the first three. A shorter array returns false without calling GL. The value goes to the
		 * program currently in use.
		 */
		protected boolean setUniformVal( int loc, float[] val ) throws GLES20Util.GLES20Exception
		{
			boolean retVal = false;
			if( val != null && val.length >= size() )
			{
				glUniformVec(loc, val);
				retVal = !GLES20Util.isGlError();
			}
			return retVal;
		}

		protected boolean setUniformVal( int loc, FloatBuffer val ) throws GLES20Util.GLES20Exception
		{
			boolean retVal = false;
			if( val != null && val.limit() >= size() )
			{
				glUniformVec(loc, val);
				retVal = !GLES20Util.isGlError();
			}
			return retVal;
		}
		
	}

	public static class Attribute extends Variable
	{
		private Attribute( VarDataType _dataType, String name )
		{
			super(_dataType, VarType.ATTRIBUTE, name);
		}

		@Override
		public String toString()
		{
			return "Attribute \"" + this.getName() + "\", " + this.dataType + ", loc = " + " " + this.loc;
		}
	}

	public static class Uniform extends Variable
	{
		private Uniform( VarDataType _dataType, String name )
		{
			super(_dataType, VarType.UNIFORM, name);
		}

		@Override
		public String toString()
		{
			return "Uniform \"" + this.getName() + "\", " + this.dataType + ", loc = " + " " + this.loc;
		}
	}

	public static class Variable
	{
		private final VarType type;
		protected final VarDataType dataType;
		private final String name;

		/**
		 * Stays 0 until addUniformVariable or addAttributeVariable stores the queried location.
		 */
		protected int loc = 0;

		private Variable( VarDataType _dataType, VarType _type, String _name )
		{
			this.dataType = _dataType;
			this.type = _type;
			this.name = new String(_name);
		}

		public String getName() { return this.name; }

		public VarType getType() { return this.type; }
	}

	private String progName = new String();

	private int glProgramId;

	private final HashMap<String, Attribute> attribs = new HashMap<String, Attribute>();
	private final HashMap<String, Uniform> uniforms = new HashMap<String, Uniform>();

	/**
	 * Performs the linking and program creation step for GLSL program. Throws an {@link ExceptionInInitializerError} upon unacceptably wrong configuration
	 * of {@link Shader} array.
	 * 
	 * @param _shaders
	 *            to link.
	 */
	public ShaderProgram( Shader[] _shaders )
	{
		try
		{
			if( !createProgram(_shaders) ) throw new ExceptionInInitializerError("ShaderProgram constructor: improper array..");
		}
		catch( GLES20Util.GLES20Exception e )
		{
			e.printStackTrace();
			throw new ExceptionInInitializerError(e);
		}
	}

	// Checks the shader counts, then links the shaders to a GLSL program.
	private boolean createProgram( Shader[] _shaders ) throws GLES20Util.GLES20Exception
	{
		boolean retVal = false;
		// A null array throws here directly. Length 1 passes this test but fails the per-type
		// counts below.
		if( _shaders == null || _shaders.length < 1 || _shaders.length > MAX_SHADERS )
		{
			throw new ExceptionInInitializerError("ShaderProgram constructor: ");
		}
		// check if the shader array satisfies the required number of vertex/pixel shaders
		int nVertexShaders = 0, nFragShaders = 0;
		for( final Shader s : _shaders )
		{
			switch( s.getShaderType() )
			{
				case VERTEX_SHADER:
					++nVertexShaders;
					break;
				case FRAGMENT_SHADER:
					++nFragShaders;
					break;
				default:
					break;
			}
		}
		// Returns false, so the constructor throws. Each shader's id is attached as is, so every
		// shader must already be compiled.
		if( nVertexShaders < MIN_VERTEX_SHADERS || nVertexShaders > MAX_VERTEX_SHADERS || nFragShaders < MIN_PIXEL_SHADERS || nFragShaders > MAX_PIXEL_SHADERS )
		{
			return retVal;
		}

		do
		{
			final int prog = GLES20.glCreateProgram();
			if( prog == 0 ) break;
			// isGlError() throws on a GL error; the created program is deleted before it goes on
			try
			{
				GLES20Util.isGlError();
				for( final Shader s : _shaders ) // attach each shader object
				{
					GLES20.glAttachShader(prog, s.getShaderId());
					GLES20Util.isGlError();
				}
			}
			catch( GLES20Util.GLES20Exception e )
			{
				GLES20.glDeleteProgram(prog);
				throw e;
			}
			GLES20.glLinkProgram(prog);
			final int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linkStatus, 0);
			// A failed link deletes the program and leaves glProgramId at 0.
			if( linkStatus[0] != GLES20.GL_TRUE )
			{
				GLES20.glGetProgramInfoLog(prog);
				GLES20.glDeleteProgram(prog);
				break;
			}
			this.glProgramId = prog;
			retVal = true;
		}
		while( false );
		return retVal;
	}

	/**
	 * Gets the OpenGL programme ID of this object.
	 * 
	 * @return OpenGL programme ID of this object
	 */
	public int getGLProgramID()
	{
		return this.glProgramId;
	}

	/**
	 *
	 * @param _name of variable
	 * @param type variable type, uniform or attribute
	 * @param dataType gives the variable's data type
	 * @return true if ok
	 * @throws GLES20Util.GLES20Exception, some anomaly
	 */
	public boolean addVariable( String _name, VarType type, VarDataType dataType ) throws GLES20Util.GLES20Exception
	{
		// Dispatches on type: ATTRIBUTE and UNIFORM register the variable, while VARYING always
		// returns false.
		if( _name == null || dataType == null || type == null ) return false;
		return type.addVariable(this, _name, dataType);
	}

	protected boolean addUniformVariable( String _name, VarDataType dataType ) throws GLES20Util.GLES20Exception
	{
		boolean retVal = false;
		if( _name != null && dataType != null )
		do
		{
			final int loc = GLES20.glGetUniformLocation(this.glProgramId, _name);
			// Names that are unknown or not active in the linked program give -1 and are not
			// registered, so call this only after a successful link.
			if( loc < 0 || GLES20Util.isGlError() ) break;
			final Uniform unif = new Uniform(dataType, _name);
			unif.loc = loc;
			// Registering the same name again replaces the earlier entry.
			this.uniforms.put(_name, unif);
			retVal = true;
		}
		while( false );
		return retVal;
	}
	
	public boolean setVariableValue( String varName, float val )
	{
		boolean res = false;
		try {
			// Wraps the checked exception: a GL error prints its trace and returns false.
			res = setUniformFloatValue( varName, val );
		} catch (GLES20Util.GLES20Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	protected boolean addAttributeVariable( String _name, VarDataType dataType ) throws GLES20Util.GLES20Exception
	{
		boolean retVal = false;
		if( _name != null && dataType != null )
		do
		{
			final int loc = GLES20.glGetAttribLocation(this.glProgramId, _name);
			if( loc < 0 || GLES20Util.isGlError() ) break;
			final Attribute attrib = new Attribute(dataType, _name);
			attrib.loc = loc;
			this.attribs.put(_name, attrib);
			retVal = true;
		}
		while( false );
		return retVal;
	}
	
	public void setProgName( String _progName )
	{
		if( _progName != null ) this.progName = new String(_progName);
	}


	/**
	 *  Sets a Uniform FLOAT value 'name'
	 *  @param name tag of Uniform attribute
	 *  @param value to insert
	 *  @return true if success
	 */
	public boolean setUniformFloatValue( String name, final float value ) throws GLES20Util.GLES20Exception
	{
		boolean retVal = false;
		// NaN is rejected before touching GL. glUniform1f applies to the program currently in use,
		// so glUseProgram must have selected this program first.
		if( name == null || Float.isNaN(value) ) return false;
		do
		{
			final Uniform unif = this.uniforms.get(name);
			if( unif==null ) break;
			final int loc = unif.loc;
			GLES20.glUniform1f(loc, value);
			if( GLES20Util.isGlError() ) break;
			retVal = true;
		}
		while( false );
		return retVal;
	}

	/**
	 * Sets a Uniform VECn/MATx value 'name' with data stored in a float[] array
	 * @param name tag of {@link Uniform}
	 * @param value to insert
	 * @return true if value inserted
	 */
	public boolean setUniformVecValue( String name, float[] value ) throws GLES20Util.GLES20Exception
	{
		boolean retVal = false;
		if( name == null || value == null ) return false;

		do
		{
			final Uniform unif = this.uniforms.get(name);
			if( unif==null ) break;
			final int loc = unif.loc;
			final int nCoords = unif.dataType.size();
			// Length validation and the choice of glUniform call follow the data type recorded
			// when the uniform was added.
			retVal = unif.dataType.setUniformVal(loc, value);
		}
		while( false );
		return retVal;
	}

	/**
	 * Sets a Uniform texture referenced by 'name' with environment from a unit
	 * @param name texture stored in uniform
	 * @param unit to set texture
	 * @return true if success
	 */
	public boolean setUniformTextureUnit( String name, int unit ) throws GLES20Util.GLES20Exception
	{
		boolean retVal = false;
		if( name == null ) return false;

		do
		{
			final Uniform unif = this.uniforms.get(name);
			if( unif==null ) break;
			final int loc = unif.loc;
			// unit is a texture enum such as GL_TEXTURE0 + n, but a sampler uniform takes the
			// index n; for example, GL_TEXTURE0 + 2 is stored as 2.
			GLES20.glUniform1i(loc, unit - GLES20.GL_TEXTURE0);
			if( GLES20Util.isGlError() ) break;
			retVal = true;
		}
		while( false );
		return retVal;
	}

	// the component count may not exceed the size of the attribute's data type:
	public boolean setAttributeBuffer( String name, FloatBuffer attribPointer, int nVertices ) throws GLES20Util.GLES20Exception
	{
		boolean retVal = false;
		if( name == null || attribPointer == null ) return false;
		do
		{
			final Attribute attrib = this.attribs.get(name);
			if( attrib==null ) break;
			final int loc = attrib.loc;
			final int nCoords = attrib.dataType.size();
			// nVertices is passed as the component count per vertex, so it may be 1 to size(); for
			// example, a VEC3 attribute accepts 1, 2 or 3. A zero or negative value passes here
			// and makes the GL error check below throw.
			if( nVertices > nCoords ) break;
			// Stride 0 means tightly packed floats. GL reads from the buffer's current position,
			// so that position should be at the first component.
			GLES20.glVertexAttribPointer(loc, nVertices, GLES20.GL_FLOAT, false, 0, attribPointer);
			if( GLES20Util.isGlError() ) break;
			// The array is enabled only after the pointer call succeeds, so a failed pointer call
			// does not enable it here.
			GLES20.glEnableVertexAttribArray(loc);
			if( GLES20Util.isGlError() ) break;
			retVal = true;
		}
		while( false );
		return retVal;
	}

	@Override
	public String toString()
	{
		return "\nProgramID = " + this.glProgramId + ", progName=" + this.progName +
				",\n attributes = " + this.attribs +
				",\n uniforms = " + this.uniforms +
				"]";
	}
}
