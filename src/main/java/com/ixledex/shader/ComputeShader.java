/*
 * Compute shader built from one source string, with work-group counts for dispatching it. load
 * unloads any previous program and then compiles, links, discovers uniforms, validates and sends
 * uniform values, returning false at the first failure. run dispatches the stored counts.
 */
package com.ixledex.shader;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;

public class ComputeShader extends AbstractShader {
	
	private String code;
	private int numGroupX;
	private int numGroupY;
	private int numGroupZ;
	
	public ComputeShader(String name, String code)
	{
		super(name);
		this.code = code;
		// Defaults to a single work group in each dimension.
		setWorkGroup(1, 1, 1);
	}
	
	public final String getCode()
	{
		return code;
	}
	
	public int getNumGroupX()
	{
		return numGroupX;
	}
	
	public int getNumGroupY()
	{
		return numGroupY;
	}
	
	public int getNumGroupZ()
	{
		return numGroupZ;
	}
	
	public boolean load(IGLApi renderer)
	{
		IGL gl = renderer.getGL();
		if (!gl.isSupported(GLApiExt.shaderCompute)) return false;
		
		unload(renderer);
		if (code != null)
		{
			int shader = createAndLoadShader(gl, IGL.GL_COMPUTE_SHADER, code);
			if (shader == 0) return false;
			
			createAndLinkProgram(gl, new int[]{shader});
			if (getProgram() == 0) return false;
			
			bind(gl);
			boolean needsValidate = initStateAndSamplers(gl);
			unbind(gl);
			
			validateProgram(gl);
			if (getProgram() == 0) return false;
			
			bind(gl);
			// initStateAndSamplers runs a second time, after validation, only when its first call
			// returned false.
			if (!needsValidate)
			{
				initStateAndSamplers(gl);
			}
			sendUniforms(gl);
			unbind(gl);
			return true;
		}
		return false;
	}
	
	/**
	 * Dispatch uses whatever program is current, so bind must be called before run.
	 */
	public final void run(IGL gl)
	{
		gl.glDispatchCompute(numGroupX, numGroupY, numGroupZ);
	}
	
	public void setCode(String code)
	{
		// The new source takes effect only on the next load.
		this.code = code;
	}
	
	public final void setWorkGroup(int numGroupX, int numGroupY, int numGroupZ)
	{
		this.numGroupX = numGroupX;
		this.numGroupY = numGroupY;
		this.numGroupZ = numGroupZ;
	}
}
