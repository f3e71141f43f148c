package com.ixledex.material;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;

/**
 * A surface type: makes the surfaces of its type from the default surface of a material, and their
 * shaders.
 */
public interface ISurfaceType
{	/**
	 * Generates the material shader for a surface of this type made from the given standard surface.
	 */
	MaterialShader createShader(AssetManager assets, ShaderGenerator shaderGenerator, SurfaceStandard surface);

	/**
	 * Makes a surface of this type from a reference surface, or an empty one when it is null.
	 */
	Surface createSurface(ISurface reference);
}
