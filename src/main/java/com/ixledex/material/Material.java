/*
 * Holds the surfaces of a named material in a LinkedHashMap keyed by surface type, and a null type
 * is turned into the default type on both add and get. The map methods are synchronized, and
 * getSurfaces hands out a copy, so unreferenceAssets iterates without holding the lock. Materials
 * order by name, with null names first.
 */
package com.ixledex.material;

import com.ixledex.model.asset.AssetKey;

import java.util.LinkedHashMap;

/**
 * <font color=#AAAAAA>M A T E R I A L</font>
 * <br><br>A named material of the asset manager holding plain {@link Surface}s by surface type;
 * geometries refer to it with an {@link AssetKey}.
 */
public class Material implements IMaterial
{	private String name;
	private final LinkedHashMap<String, ISurface> surfaces;

	/**
	 * @param name the material name
	 * @param defaultSurface true to start with an empty surface of the default type
	 */
	public Material(String name, boolean defaultSurface)
	{	this.name = name;
		// A LinkedHashMap keeps the surfaces in the order first added; replacing a surface keeps
		// its place.
		this.surfaces = new LinkedHashMap<String, ISurface>();
		if (defaultSurface)
			surfaces.put(SurfaceTypes.SURFACE_DEFAULT, new Surface());
	}

	/**
	 * Adds or replaces the surface of the given type, null for the default type.
	 */
	public final synchronized void addSurface(String type, ISurface surface)
	{	if (type == null)
			type = SurfaceTypes.SURFACE_DEFAULT;
		surfaces.put(type, surface);
	}

	@Override
	public final int compareTo(IMaterial other)
	{	String otherName = other.getName();
		// Two null names compare equal, and a null name sorts before any other, for example null
		// before a.
		if (this.name == null && otherName == null)
			return 0;
		if (this.name == null)
			return -1;
		if (otherName == null)
			return 1;
		return this.name.compareTo(otherName);
	}

	/**
	 * The key naming this material in the asset manager.
	 */
	@Override
	public final AssetKey getKey()
	{	return new AssetKey(name);
	}

	@Override
	public final String getName()
	{	return name;
	}

	@Override
	public final synchronized ISurface getSurface(String type)
	{	if (type == null)
			type = SurfaceTypes.SURFACE_DEFAULT;
		return surfaces.get(type);
	}

	@Override
	public final synchronized Iterable<ISurface> getSurfaces()
	{	return new java.util.ArrayList<ISurface>(surfaces.values());
	}

	@Override
	public final void setName(String name)
	{	this.name = name;
	}

	@Override
	public String toString()
	{	return name == null ? "" : name;
	}

	/**
	 * Works on the copy from getSurfaces, so a surface added meanwhile by another thread is not
	 * released here.
	 */
	@Override
	public final void unreferenceAssets()
	{	for (ISurface surface : getSurfaces())
			surface.unreferenceAssets();
	}
}
