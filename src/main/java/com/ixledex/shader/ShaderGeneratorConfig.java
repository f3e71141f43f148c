/*
 * Plain mutable settings for the shader generator: a lighting mode, limits on lights and clip
 * planes, and one switch per texture map and per vertex animation feature. The fields are public
 * and not checked here, so each value is used as set.
 */
package com.ixledex.shader;

import com.ixledex.light.LightAttenuationFunction;

/**
 * What the {@link ShaderGenerator} puts in the shaders it generates. By default every map is used,
 * with per pixel lighting of up to {@link ShaderUniform.BuiltIn#MAX_NUM_LIGHTS} lights.
 */
public final class ShaderGeneratorConfig {

	/**
	 * How lights are computed.
	 */
	public enum LightingAlgo {
		/** No lighting. */
		None,
		/** Lighting computed per vertex and interpolated. */
		PerVertex,
		/** Lighting computed per pixel. */
		PerPixel,
		/** Per pixel lighting in a few flat bands. */
		ToonShading
	}

	/**
	 * Color of a surface that receives light when there is no lighting.
	 */
	public enum NoLightingColorSource {
		White,
		Black,
		MaterialAmbiant,
		MaterialDiffuse,
		MaterialSpecular,
		MaterialEmission
	}

	/**
	 * Starts at the maximum number of built-in light uniforms.
	 */
	public int maxNumLights = ShaderUniform.BuiltIn.MAX_NUM_LIGHTS;
	public LightingAlgo lightingAlgo = LightingAlgo.PerPixel;
	public LightAttenuationFunction lightAttenuationFunction = LightAttenuationFunction.exponential;
	public NoLightingColorSource noLightingColorSource = NoLightingColorSource.MaterialDiffuse;
	/**
	 * Zero by default, unlike the map and animation switches, which all start on.
	 */
	public int maxNumClipPlanes = 0;

	public boolean diffuseMapping = true;
	public boolean diffuse2Mapping = true;
	public boolean opacityMapping = true;
	public boolean normalMapping = true;
	/** Normal maps hold object space normals rather than tangent space ones. */
	public boolean objectSpaceNormapMap = false;
	/** Parallax mapping with the height map. */
	public boolean parallaxMapping = true;
	public boolean reflection = true;
	public boolean refraction = true;
	public boolean specularMapping = true;
	public boolean emissionMapping = true;
	public boolean lightmap = true;
	/** Alpha test for surfaces without material that ask for it. */
	public boolean alphaTestNoMaterial = true;

	/**
	 * Blending between two morph frames, as read through the vertex2 to color2 attributes of
	 * ShaderIn.
	 */
	public boolean morphingEnabled = true;
	public boolean morphTargetsEnabled = true;
	/**
	 * Shader reports skinning only when the program reads both skinIDs and skinWeights.
	 */
	public boolean skinningEnabled = true;

	/** Simpler and faster code, at the cost of quality. */
	public boolean fast = false;
}
