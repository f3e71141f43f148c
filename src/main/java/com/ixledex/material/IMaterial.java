/*
 * Contract for a named material that can be compared and cloned. Geometry refers to it by key, it
 * hands out its surfaces by surface type, and it releases the assets those surfaces hold.
 */
package com.ixledex.material;

/**
 * A material: named, holding one surface per surface type (see {@link SurfaceTypes}).
 */
public interface IMaterial extends Comparable<IMaterial>, Cloneable
{	/**
	 * Key a geometry refers to this material with.
	 */
	Object getKey();

	String getName();

	/**
	 * The surface of the given type, null for the default type; null when there is none.
	 */
	ISurface getSurface(String type);

	Iterable<ISurface> getSurfaces();

	void setName(String name);

	/**
	 * Releases the textures and shaders the surfaces reference.
	 */
	void unreferenceAssets();
}
