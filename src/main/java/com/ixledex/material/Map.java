/*
 * Describes one texture map of a surface and manages the reference it holds on its texture. A map
 * reads and writes itself in a small versioned binary layout that stores the texture by name
 * through a string table. Reading, setting and cloning each give a map holding a texture exactly
 * one use() on it, which release() gives back. The texture name survives that release, so
 * restoreAssetReferences can take the texture again.
 */
package com.ixledex.material;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Objects;

/**
 * <font color=#AAAAAA>M A P</font>
 * <br><br>A texture map of a surface: its type (what it is used for), its texture, and how the
 * texture coordinates are tiled and offset.
 * <p>
 * The map holds one reference on its texture, given back by {@link #unreferenceAssets()}.
 */
public final class Map implements Cloneable, Comparable<Map>
{	/**
	 * What a map is used for; the ordinal is the texture unit the map is bound to.
	 */
	public enum MapType
	{	Diffuse,
		Diffuse2,
		Normal,
		Height,
		Opacity,
		Reflect,
		Refract,
		Specular,
		Emission,
		Lightmap;

		/**
		 * values() copies the array on every call; the cached array avoids that copy, which is why
		 * callers of valuesCached must not write to it.
		 */
		private static final MapType[] VALUES = values();

		/**
		 * The number of map types.
		 */
		public static int size()
		{	return VALUES.length;
		}

		/**
		 * The map types, in a shared array that must not be changed.
		 */
		public static MapType[] valuesCached()
		{	return VALUES;
		}
	}

	/**
	 * First byte of every written map; read refuses any other value.
	 */
	private static final byte VERSION = 1;

	public MapType type;
	/**
	 * Tiling starts at 1 and offset at 0, so a new map leaves texture coordinates unchanged.
	 */
	public float uTile = 1f;
	public float vTile = 1f;
	public float uOffset;
	public float vOffset;
	private Texture texture;
	/**
	 * Kept after the texture reference is given back, so the map can find its texture again.
	 */
	private String textureName;

	public Map(MapType type)
	{	this.type = type;
	}

	/**
	 * Reads a map written by {@link #write(IByteOutputStream, Array)}.
	 *
	 * @param stream the input stream
	 * @param assets the asset manager to take the texture from, can be null
	 * @param importMap the string table the texture name is an index of
	 * @return the map
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static Map read(IByteInputStream stream, AssetManager assets, String[] importMap) throws IOException
	{	int version = stream.readByte();
		if (version != VERSION)
			throw new IOException("Unsupported map version: " + version);
		int typeIndex = stream.readByte();
		// The type byte indexes MapType by ordinal, so a value out of range becomes an IOException
		// rather than an array index error.
		if (typeIndex < 0 || typeIndex >= MapType.size())
			throw new IOException("Invalid map type: " + typeIndex);
		Map map = new Map(MapType.valuesCached()[typeIndex]);
		String name = Model.readString(stream, importMap, true);
		map.uTile = stream.readFloat();
		map.vTile = stream.readFloat();
		map.uOffset = stream.readFloat();
		map.vOffset = stream.readFloat();
		map.textureName = name;
		// Without an asset manager or its texture set, only the name is kept and
		// restoreAssetReferences can take the texture later. Unlike setTexture(AssetManager,
		// String), this path does not ask the manager to read the texture.
		if (name != null && assets != null && assets.textures != null)
			map.texture = assets.textures.use(name);
		return map;
	}

	/**
	 * Copies the map; the copy takes its own reference on the texture.
	 */
	@Override
	public Map clone()
	{	Map clone = new Map(type);
		clone.uTile = uTile;
		clone.vTile = vTile;
		clone.uOffset = uOffset;
		clone.vOffset = vOffset;
		clone.textureName = textureName;
		// Both maps point to the same texture object; the extra use() gives the copy its own
		// reference, so each map releases once.
		clone.texture = texture;
		if (texture != null)
			texture.use();
		return clone;
	}

	/**
	 * Maps are ordered by type, then by texture name.
	 */
	@Override
	public int compareTo(Map other)
	{	int c = type.compareTo(other.type);
		// Tiling and offset do not take part in the order.
		return c != 0 ? c : ParserUtils.compare(textureName, other.textureName);
	}

	/**
	 * Maps are equal when they have the same type, texture name, tiling and offset.
	 */
	@Override
	public boolean equals(Object obj)
	{	if (this == obj)
			return true;
		if (obj == null || obj.getClass() != Map.class)
			return false;
		Map other = (Map) obj;
		return type == other.type && Objects.equals(textureName, other.textureName)
				&& uTile == other.uTile && vTile == other.vTile
				&& uOffset == other.uOffset && vOffset == other.vOffset;
	}

	/**
	 * The texture, or null.
	 */
	public Texture getTexture()
	{	return texture;
	}

	/**
	 * The loaded texture, or null while there is none.
	 */
	public TextureID getTextureID()
	{	Texture texture = this.texture;
		// The field is read once, so the null check and the get call see the same texture.
		return texture != null ? texture.get() : null;
	}

	/**
	 * The name of the texture, or null; it is kept after {@link #unreferenceAssets()}.
	 */
	public String getTextureName()
	{	return textureName;
	}

	@Override
	public int hashCode()
	{	return Objects.hash(type, textureName, uTile, vTile, uOffset, vOffset);
	}

	/**
	 * Takes the texture again by its name after {@link #unreferenceAssets()}; does nothing when the
	 * map has its texture or no texture name.
	 */
	public void restoreAssetReferences(AssetManager assets)
	{	if (texture == null && textureName != null)
			setTexture(assets, textureName);
	}

	/**
	 * Takes the texture of that name from the asset manager and has it read.
	 */
	public void setTexture(AssetManager assets, String name)
	{	Texture texture = assets.textures.use(name);
		setTexture0(texture);
		assets.readTexture(texture, null);
	}

	/**
	 * Sets the texture, taking a reference on it, or none with null.
	 */
	public void setTexture(Texture texture)
	{	if (texture != null)
			texture.use();
		setTexture0(texture);
	}

	/**
	 * Sets a texture whose reference is already taken, and gives back the one of the former
	 * texture.
	 */
	private void setTexture0(Texture texture)
	{	Texture old = this.texture;
		this.texture = texture;
		// Unlike unreferenceAssets, clearing with null also clears the name, so
		// restoreAssetReferences then does nothing.
		this.textureName = texture != null ? texture.name : null;
		if (old != null)
			old.release();
	}

	@Override
	public String toString()
	{	return type + ":" + textureName;
	}

	/**
	 * Gives back the reference on the texture; the texture name is kept.
	 */
	public void unreferenceAssets()
	{	Texture old = this.texture;
		// The field is cleared before the release, so a second call finds null and does nothing.
		this.texture = null;
		if (old != null)
			old.release();
	}

	/**
	 * Writes the map: version, type, index of the texture name in the string set, tiling and
	 * offset.
	 *
	 * @param stream the output stream
	 * @param stringSet the string set holding the texture name
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void write(IByteOutputStream stream, Array<String> stringSet) throws IOException
	{	stream.writeByte(VERSION);
		// The ordinal is stored, so reordering MapType changes both the texture units and the
		// meaning of written files.
		stream.writeByte((byte) type.ordinal());
		// -1 marks a map without a texture name; otherwise the name's position in stringSet is
		// written.
		stream.writeInt(textureName != null ? stringSet.indexOf(textureName) : -1);
		stream.writeFloat(uTile);
		stream.writeFloat(vTile);
		stream.writeFloat(uOffset);
		stream.writeFloat(vOffset);
	}
}
