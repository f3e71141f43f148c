/*
 * Contract for the drawing data of one surface type of a material: its alpha mode, its map list
 * and its material shader. getSurfaceShader picks the concrete shader for a geometry, a light
 * count and a clip plane count, and unreferenceAssets releases the textures and shader held.
 */
package com.ixledex.material;

import com.ixledex.model.GeometryData;
import com.ixledex.shader.Shader;
import com.ixledex.texture.TextureID;

/**
 * How a material is drawn for one surface type: its maps and its material shader.
 */
public interface ISurface extends Cloneable
{	ISurface clone();

	/**
	 * How the surface is blended with what is behind it.
	 */
	TextureID.AlphaMode getAlphaMode();

	MapList getMapList();

	/**
	 * The material shader, or null.
	 */
	MaterialShader getShader();

	/**
	 * The shader the material shader provides for the geometry, the number of lights and the number
	 * of clip planes; null when there is none.
	 */
	Shader getSurfaceShader(GeometryData geometry, int numLights, int numClipPlanes);

	void setShader(MaterialShader shader);

	/**
	 * Releases the textures and the shader the surface references.
	 */
	void unreferenceAssets();
}
