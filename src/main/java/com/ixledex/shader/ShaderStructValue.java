package com.ixledex.shader;

import com.ixledex.opengl.IGL;

public interface ShaderStructValue {
	
	/**
	 * Send all the shader struct members to the GPU.
	 * @param gl Graphics library
	 */
	void send(IGL gl);
	
	/**
	 * Notification that the owning uniform was reset, so member locations must be looked up again.
	 */
	void reset();
	
	/**
	 * Looks up the locations of the shader struct members.
	 * Note that 'uni.getValue() == this'.
	 * @param gl Graphics library
	 * @param uni ShaderUniform
	 * @param program Program ID
	 */
	void syncLocation(IGL gl, ShaderUniform<?> uni, int program);
}
