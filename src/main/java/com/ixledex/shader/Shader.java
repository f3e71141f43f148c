/*
 * Holds the vertex and fragment sources of a program and builds it through the base class. load
 * compiles both stages and links them. It then records the location of every ShaderIn attribute by
 * its enum name and sets up state and samplers. Finally it validates the program and sends the
 * uniforms. isActive reads the recorded locations and uniforms, so its answers hold only after a
 * successful load.
 */
package com.ixledex.shader;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;

import java.util.Arrays;

/**
 * A GLSL program made of a vertex and a fragment shader, with the locations of its vertex
 * attributes.
 */
public class Shader extends AbstractShader {

	private String vertexCode;
	private String fragmentCode;
	/**
	 * Indexed by ShaderIn ordinal; each entry is -1 until load finds the attribute.
	 */
	private final int[] attributeLocations = new int[ShaderIn.values().length];

	public Shader(String name, String vertexCode, String fragmentCode) {
		super(name);
		this.vertexCode = vertexCode;
		this.fragmentCode = fragmentCode;
		Arrays.fill(attributeLocations, -1);
	}

	/**
	 * Compiles the stages of the program.
	 *
	 * @return the shader ids, vertex first and fragment last, or null when a stage fails; then none
	 *         is left behind.
	 */
	int[] createShaderIds(IGL gl) {
		if (vertexCode == null || fragmentCode == null) return null;
		int vertexShaderId = createAndLoadShader(gl, IGL.GL_VERTEX_SHADER, vertexCode);
		if (vertexShaderId == 0) return null;
		int fragmentShaderId = createAndLoadShader(gl, IGL.GL_FRAGMENT_SHADER, fragmentCode);
		if (fragmentShaderId == 0) {
			// The vertex shader is deleted here, so a failed fragment compile leaves no shader
			// behind.
			gl.glDeleteShader(vertexShaderId);
			return null;
		}
		return new int[] {vertexShaderId, fragmentShaderId};
	}

	/**
	 * Location of the vertex attribute, -1 when the program does not read it or is not loaded.
	 */
	public final int getAttributeLocation(ShaderIn input) {
		return attributeLocations[input.ordinal()];
	}

	public final String getFragmentCode() {
		return fragmentCode;
	}

	public final String getVertexCode() {
		return vertexCode;
	}

	/**
	 * Tells whether the loaded program has the feature.
	 */
	public final boolean isActive(ShaderCaps caps) {
		switch (caps) {
			case Skin:
				// Skinning needs both the bone index attribute and the weight attribute.
				return getAttributeLocation(ShaderIn.skinIDs) >= 0 && getAttributeLocation(ShaderIn.skinWeights) >= 0;
			case Target:
				// Only the first morph target position is checked.
				return getAttributeLocation(ShaderIn.targetPos0) >= 0;
			case OpacityMap:
				return getUniform(ShaderUniform.BuiltIn.opacityMap) != null;
			default:
				return false;
		}
	}

	/**
	 * Compiles and links the program; any previous program is unloaded first.
	 *
	 * @return false if shaders are unsupported, a source is missing, or any compile, link or
	 *         validate step fails.
	 */
	public boolean load(IGLApi glApi) {
		IGL gl = glApi.getGL();
		if (!gl.isSupported(GLApiExt.shader)) return false;

		unload(glApi);
		// Cleared before the build, so a failure at any step below leaves no stale attribute
		// locations.
		Arrays.fill(attributeLocations, -1);
		int[] shaderIds = createShaderIds(gl);
		if (shaderIds == null) return false;

		createAndLinkProgram(gl, shaderIds);
		int program = getProgram();
		// A link failure shows as program 0.
		if (program == 0) return false;
		for (ShaderIn input : ShaderIn.values()) {
			// Looked up by the enum constant's name, so the shader code must declare its
			// attributes with exactly these names.
			attributeLocations[input.ordinal()] = gl.glGetAttribLocation(program, input.name());
		}

		bind(gl);
		// Uniform setup runs while bound because sampler units are assigned with glUniform.
		boolean needsValidate = initStateAndSamplers(gl);
		unbind(gl);

		// Validation runs unbound, after the samplers have their units; a failure shows as program
		// 0, so the locations are cleared again.
		validateProgram(gl);
		if (getProgram() == 0) {
			Arrays.fill(attributeLocations, -1);
			return false;
		}

		bind(gl);
		// initStateAndSamplers runs a second time only when its first call returned false; the
		// uniforms are then sent with the program still bound.
		if (!needsValidate) {
			initStateAndSamplers(gl);
		}
		sendUniforms(gl);
		unbind(gl);
		return true;
	}

	public final void setFragmentCode(String fragmentCode) {
		this.fragmentCode = fragmentCode;
	}

	public final void setVertexCode(String vertexCode) {
		this.vertexCode = vertexCode;
	}
}
