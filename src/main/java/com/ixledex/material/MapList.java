/*
 * Stores at most one map per type in an array indexed by the type's ordinal, so get, put and
 * remove are direct slot accesses and iteration follows the order of the type constants. Empty
 * slots are null, and size, isEmpty and the iterator skip them. Removing and clearing only drop
 * references, while set and unreferenceAssets release textures. A map taken out with remove or
 * clear therefore still holds its texture until the caller releases it.
 */
package com.ixledex.material;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The maps of a surface, at most one per {@link Map.MapType}, iterated in the order of the types.
 */
public final class MapList implements Iterable<Map>
{	private final Map[] maps = new Map[Map.MapType.size()];

	/**
	 * Removes all the maps, without releasing their textures.
	 */
	public final void clear()
	{	Arrays.fill(maps, null);
	}

	@Override
	public boolean equals(Object obj)
	{	if (this == obj)
			return true;
		if (!(obj instanceof MapList))
			return false;
		// Compares slot by slot with each map's equals, so two lists are equal only when the same
		// types hold equal maps.
		return Arrays.equals(maps, ((MapList) obj).maps);
	}

	/**
	 * The map of the given type, or null.
	 */
	public final Map get(Map.MapType type)
	{	return maps[type.ordinal()];
	}

	/**
	 * True when there is a map of the given type whose texture is loaded.
	 */
	public final boolean hasActiveMap(Map.MapType type)
	{	Map map = maps[type.ordinal()];
		// A map whose texture ID is null counts as not active, though it is in the list.
		return map != null && map.getTextureID() != null;
	}

	@Override
	public int hashCode()
	{	return Arrays.hashCode(maps);
	}

	public final boolean isEmpty()
	{	return size() == 0;
	}

	/**
	 * Iterates the maps; its remove() drops the map last returned, without releasing its texture.
	 */
	@Override
	public final Iterator<Map> iterator()
	{	return new Iterator<Map>()
		{	private int next = find(0);
			private int last = -1;

			private int find(int from)
			{	while (from < maps.length && maps[from] == null)
					from++;
				return from;
			}

			@Override
			public boolean hasNext()
			{	return next < maps.length;
			}

			@Override
			public Map next()
			{	if (next >= maps.length)
					throw new NoSuchElementException();
				Map map = maps[next];
				last = next;
				// Looks ahead to the next filled slot now, so hasNext needs only one comparison;
				// with slots 1 and 4 filled, next goes 1, 4, then maps.length.
				next = find(next + 1);
				return map;
			}

			@Override
			public void remove()
			{	if (last < 0)
					throw new IllegalStateException();
				maps[last] = null;
				// Resetting last makes a second remove without a call to next throw
				// IllegalStateException, as Iterator requires.
				last = -1;
			}
		};
	}

	/**
	 * Sets the map of its type, replacing the former one, which is returned.
	 */
	public final Map put(Map map)
	{	int index = map.type.ordinal();
		// The slot comes from the map's own type, so a map can't be stored under another type; a
		// null map throws NullPointerException here.
		Map old = maps[index];
		maps[index] = map;
		return old;
	}

	/**
	 * Removes the map of the given type, without releasing its texture.
	 *
	 * @return the removed map, or null
	 */
	public final Map remove(Map.MapType type)
	{	int index = type.ordinal();
		Map old = maps[index];
		maps[index] = null;
		return old;
	}

	/**
	 * Replaces the maps with copies of the maps of another list, see {@link Map#clone()}; the textures
	 * of the replaced maps are released.
	 */
	public final void set(MapList other)
	{	if (other == this)
			return;
		// Returning earlier for the same list keeps each map from being cloned and then released
		// in place. Each slot is cloned first and its former map released after, so a slot empty
		// in the other list ends empty here.
		for (int i = 0; i < maps.length; i++)
		{	Map old = maps[i];
			Map map = other.maps[i];
			maps[i] = map != null ? map.clone() : null;
			if (old != null)
				old.unreferenceAssets();
		}
	}

	public final int size()
	{	int size = 0;
		for (Map map : maps)
			if (map != null)
				size++;
		return size;
	}

	@Override
	public String toString()
	{	StringBuilder builder = new StringBuilder("[");
		// Iterates through this list, so empty slots are skipped; a length above 1 means something
		// follows the opening bracket, so a separator is needed: two maps give [a, b].
		for (Map map : this)
		{	if (builder.length() > 1)
				builder.append(", ");
			builder.append(map);
		}
		return builder.append(']').toString();
	}

	/**
	 * Releases the textures of all the maps.
	 */
	public final void unreferenceAssets()
	{	for (Map map : maps)
			if (map != null)
				map.unreferenceAssets();
	}
}
