package com.peltatec.ext.opengl.shader;

import android.opengl.GLES20;

import com.peltatec.ext.opengl.GLES20Util;

/**
 * Shader class implementation that contains code and type (vertex or pixel) information.
 * 
 */

public final class Shader
{
	/**
	 * Shader type enumeration.
	 * 
	 */
	public static enum ShaderType
	{
		/**
		 * Type for pre-rasterization shaders
		 */
		VERTEX_SHADER
		{
			@Override
			public final int glEquivalent() { return GLES20.GL_VERTEX_SHADER; }
		},
		/**
		 * Type for pixel shaders.
		 */
		FRAGMENT_SHADER
		{
			@Override
			public final int glEquivalent() { return GLES20.GL_FRAGMENT_SHADER; }
		};

		/**
		 * Returns the equivalent GL shader type.
		 * 
		 * @return equivalent type.
		 */
		public abstract int glEquivalent();
	}

	private ShaderType shaderType;
	private String shaderCode;
	private int shaderId;

	/**
	 * Compiles the source into a new GL shader object and needs a current GLES 2.0 context. Fields
	 * are set only on success, so a failed call leaves the instance unchanged.
	 */
	private boolean _create( ShaderType _shaderType, String _shaderCode ) throws GLES20Util.GLES20Exception
	{
		boolean retVal = false;
		if( _shaderType != null && _shaderCode != null )
		do
		{
			final int shader = GLES20.glCreateShader(_shaderType.glEquivalent());
			// glCreateShader returns 0 on failure; the do/while(false) lets break jump to the
			// single return.
			if( shader == 0 ) break;
			// isGlError() throws on a GL error; the created shader object is deleted before it goes on
			try { GLES20Util.isGlError(); }
			catch( GLES20Util.GLES20Exception e )
			{
				GLES20.glDeleteShader(shader);
				throw e;
			}
			GLES20.glShaderSource(shader, _shaderCode);
			GLES20.glCompileShader(shader);

			final int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if( compiled[0] == 0 || GLES20Util.isGlError() )
			{
				GLES20.glGetShaderInfoLog(shader);
				// A shader that fails to compile is deleted so its GL handle is not kept.
				GLES20.glDeleteShader(shader);
				break;
			}
			retVal = true;
			shaderId = shader;
			shaderType = _shaderType;
			shaderCode = new String(_shaderCode);
		}
		while( false );
		return retVal;
	}

	/**
	 * Constructs an instance with the supplied shader type and code, and compiles it. Throws an {@link ExceptionInInitializerError} if that fails.
	 * 
	 * @param _shaderType
	 *            {@link ShaderType}.
	 * @param _shaderCode
	 *            to use.
	 */
	public Shader( ShaderType _shaderType, String _shaderCode )
	{
		try
		{
			// A false result throws, and a GL error is printed and then thrown as well.
			if( !_create(_shaderType, _shaderCode) ) throw new ExceptionInInitializerError("Shader constructor: failed to construct..");
		}
		catch( GLES20Util.GLES20Exception e )
		{
			e.printStackTrace();
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Gets the shader type.
	 * 
	 * @return {@link ShaderType}.
	 */
	public ShaderType getShaderType()
	{
		return this.shaderType;
	}

	/**
	 * Gets the Shader code.
	 * 
	 * @return shader code used for construction.
	 */
	public String getShaderCode()
	{
		return new String(this.shaderCode);
	}

	/**
	 * Gets the shader ID.
	 * 
	 * @return shader ID.
	 */
	public final int getShaderId()
	{
		return this.shaderId;
	}
}
