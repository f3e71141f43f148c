package collada;

import com.ixledex.model.asset.AssetLibrary;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Used for transferring XmlEntry data from an asset library to a serialized byte
 * stream.
 */
public abstract class XmlEntryGroup<T>
{
	private String name;
	private final Array<XmlEntry<T>> entries;
	
	public XmlEntryGroup(String name)
	{
		this.name = name;
		this.entries = new Array<XmlEntry<T>>();
	}
	
	/**
	 * Copies the entries of the library into the group.
	 * Note that this does NOT clone the objects.
	 * @param name name of the group
	 * @param library library with the objects
	 */
	public XmlEntryGroup(String name, AssetLibrary<String, T> library)
	{
		this.name = name;
		this.entries = new Array<XmlEntry<T>>();
		// Keeps references to the library's values, so later changes to those values show in this
		// group.
		for(Map.Entry<String, T> entry : library)
		{
			this.entries.add(new XmlEntry<T>(entry.getKey(), entry.getValue()));
		}
	}
	
	public final void add(XmlEntry<T> entry)
	{
		this.entries.add(entry);
	}
	
	/**
	 * Linear search that returns the first entry whose name matches, or null when none does. A
	 * null name matches an entry whose name is null.
	 */
	public final T find(String name)
	{
		for(XmlEntry<T> entry : this.entries)
		{
			if(Objects.equals(entry.name, name))
			{
				return entry.value;
			}
		}
		return null;
	}
	
	/**
	 * Returns the live internal array, not a copy, so changes to it change the group.
	 */
	public final Array<XmlEntry<T>> getEntries()
	{
		return this.entries;
	}
	
	public final String getName()
	{
		return name;
	}
	
	/**
	 * Loads the group into a asset library.
	 * Note that this does NOT clone the objects.
	 * @param library library to load the group into
	 */
	public final void load(AssetLibrary<String, T> library)
	{
		for(XmlEntry<T> entry : this.entries)
		{
			// Entries are added in stored order, so how duplicate names end up depends on
			// AssetLibrary.add.
			library.add(entry.name, entry.value);
		}
	}
	
	public abstract void write(OutputStream out, String author) throws IOException;
	
	public final void setName(String name)
	{
		this.name = name;
	}
	
	public final void sort()
	{
		// Relies on XmlEntry's natural ordering.
		Collections.sort(this.entries);
	}
	
	@Override
	public final String toString()
	{
		return this.name;
	}
}
