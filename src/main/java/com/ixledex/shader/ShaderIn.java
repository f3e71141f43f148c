/*
 * Lists the vertex attributes together with the GLSL type and precision each is declared with. The
 * constant names are the attribute names: Shader looks each one up by name() and stores its
 * location at ordinal(). Renaming or reordering the constants therefore changes both the names and
 * the array indices.
 */
package com.ixledex.shader;

/**
 * The vertex attributes a shader can read, by the name they are declared with in the shader code.
 */
public enum ShaderIn {
	/**
	 * Positions use high precision, normals, tangents and uvs medium, and colors low.
	 */
	vertex(ShaderType.vec3, ShaderPrecision.HIGHP),
	normal(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	tangent(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	uv(ShaderType.vec2, ShaderPrecision.MEDIUMP),
	color(ShaderType.vec4, ShaderPrecision.LOWP),
	/** Second set of texture coordinates. */
	uvSet2(ShaderType.vec2, ShaderPrecision.MEDIUMP),

	// Second morph frame, blended with the first one
	vertex2(ShaderType.vec3, ShaderPrecision.HIGHP),
	normal2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	tangent2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	uv2(ShaderType.vec2, ShaderPrecision.MEDIUMP),
	color2(ShaderType.vec4, ShaderPrecision.LOWP),

	// Skinning: four bone indices and their weights
	skinIDs(ShaderType.vec4, ShaderPrecision.MEDIUMP),
	/**
	 * Shader treats skinning as present only when both of these attributes are found.
	 */
	skinWeights(ShaderType.vec4, ShaderPrecision.MEDIUMP),

	// Morph targets: offsets added with their weights
	targetPos0(ShaderType.vec3, ShaderPrecision.HIGHP),
	/**
	 * There are four morph targets, each with position, normal and tangent offsets; Shader checks
	 * only targetPos0 for the Target feature.
	 */
	targetPos1(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetPos2(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetPos3(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetNrm0(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetNrm1(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetNrm2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetNrm3(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan0(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan1(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan3(ShaderType.vec3, ShaderPrecision.MEDIUMP);

	public final ShaderType type;
	public final ShaderPrecision precision;

	private ShaderIn(ShaderType type, ShaderPrecision precision) {
		this.type = type;
		this.precision = precision;
	}
}
