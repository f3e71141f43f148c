package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

/**
 * <font color=#AAAAAA>M A T E R I A L</font>
 * <br><br><span style='color:#33CC33; font-size:17px;'><b>M A T E R I A L</b></span><br>
 * A named material holding a default {@link SurfaceStandard} and further surfaces by type.
 */
public final class MaterialStandard implements IMaterial
{	private String name;
	private final SurfaceStandard 	surfaceDefault;
	private final HashMap<String,ISurface> surfaces;

	public MaterialStandard()
	{	this(null);
	}
	
	public MaterialStandard(String name)
	{	super();
		this.name = name;
		surfaceDefault=new SurfaceStandard();
		surfaces = new HashMap<String, ISurface>();
		surfaces.put(SurfaceTypes.SURFACE_DEFAULT, surfaceDefault);
	}

	/**
	 * <font color=#999999>Reads a material from stream.</font><br>
	 *
	 * @param stream the input stream
	 * @param assets the asset manager
	 * @param importMap the string table
	 * @return the material
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static final MaterialStandard read(IByteInputStream stream, AssetManager assets, String[] importMap) throws IOException
	{	int version = stream.readByte();
		String name = (version>=2) ? Model.readString(stream, importMap, true) :
								  Model.readString(stream, importMap, false);
		MaterialStandard material = new MaterialStandard(name);
		SurfaceStandard surfaceDefault = material.surfaceDefault;
		surfaceDefault.ambient.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
		surfaceDefault.diffuse.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
		
		if (version<=1)
		{	// older versions store an unused float here
			stream.readFloat();
		}
		
		surfaceDefault.emission.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
		surfaceDefault.specular.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
		surfaceDefault.setShininess( stream.readFloat());
		surfaceDefault.setTransparency(stream.readFloat());
		
		// Version 0 stores two booleans where later versions store the whole flags int.
		if(version==0)
		{	boolean b =   Model.readBoolean(stream);	surfaceDefault.setUseDiffuseAlpha(b);
			boolean r =   Model.readBoolean(stream);	surfaceDefault.setForceAlphaTest(r);
		}
		else if(version>0)
			surfaceDefault.flags = stream.readInt();
		
		// The map count is followed by that many maps, written in write in the same order.
		int i = stream.readInt();
		for (int j=0; j<i; j++)
			surfaceDefault.getMapList().put(Map.read(stream, assets, importMap));
		return material;
	}

	@Override
	public final MaterialStandard clone()
	{	MaterialStandard clone = new MaterialStandard(name);
		// Only the default surface is copied. Other surface types are not carried over.
		clone.surfaceDefault.set(surfaceDefault);
		return clone;
	}

	@Override
	public final int compareTo(IMaterial other)
	{	String otherName = other.getName();
		if (this.name==null && otherName==null)
			return 0;
		if (this.name==null)
			return -1;
		if(otherName==null)
			return 1;
		return this.name.compareTo(otherName);
	}

	@Override
	public final String getKey()
	{	return getName();
	}

	@Override
	public final String getName()
	{	return name;
	}
	
	public final ISurface getOrCreateSurface(String type)
	{	if(type==null)
			type=SurfaceTypes.SURFACE_DEFAULT;
		ISurface surface = surfaces.get(type);
		// The surface type is resolved outside the lock, and the map is checked again inside it so
		// two threads cannot both create one.
		if(surface==null&&!SurfaceTypes.SURFACE_DEFAULT.equals(type))
		{	// synchronized on the material, so different materials won't block each other
			ISurfaceType t = IxleDex.get().getSurfaceType(type);
			synchronized(this)
			{	surface = surfaces.get(type);
				if(surface==null && t!=null)
				{	surface = t.createSurface(surfaces.get(SurfaceTypes.SURFACE_DEFAULT));
					if(surface!=null)
						surfaces.put(type, surface);
		}	}	}
		return surface;
	}
	
	@Override
	public final ISurface getSurface(String type)
	{	if(type==null)
			type=SurfaceTypes.SURFACE_DEFAULT;
		return surfaces.get(type);
	}

	public final SurfaceStandard getSurfaceDefault()
	{	return surfaceDefault;
	}

	@Override
	public final Iterable<ISurface> getSurfaces()
	{	return surfaces.values();
	}
	
	public final ISurface removeSurface(String type)
	{	if(type==null)
			type=SurfaceTypes.SURFACE_DEFAULT;
		// The default surface backs surfaceDefault and is never removed.
		if(SurfaceTypes.SURFACE_DEFAULT.equals(type))
			throw new UnsupportedOperationException();
		return surfaces.remove(type);
	}

	/**
	 * <font color=#999999>Sets the name.</font><br>
	 *
	 * @param name the new name
	 */
	@Override
	public final  void setName(String name)
	{	this.name = name;
	}

	/** For debugging. */
	@Override
	public final String toString()
	{	return name==null ? "" : name;
	}

	/**
	 * <font color=#999999>Unreferences the assets of all surfaces.</font>
	 */
	@Override
	public final void unreferenceAssets()
	{	for(ISurface s : surfaces.values())
			s.unreferenceAssets();
	}

	/**
	 * <font color=#999999>Write version 2 of a material to stream.</font><br>
	 *
	 * @param stream the output stream
	 * @param stringSet the string set
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public final void write(IByteOutputStream stream, Array<String> stringSet) throws IOException
	{	stream.writeByte((byte)2);
		stream.writeInt(stringSet.indexOf(name));
		stream.writeFloat(surfaceDefault.ambient.r); stream.writeFloat(surfaceDefault.ambient.g); stream.writeFloat(surfaceDefault.ambient.b);
		stream.writeFloat(surfaceDefault.diffuse.r); stream.writeFloat(surfaceDefault.diffuse.g); stream.writeFloat(surfaceDefault.diffuse.b);
		stream.writeFloat(surfaceDefault.emission.r); stream.writeFloat(surfaceDefault.emission.g); stream.writeFloat(surfaceDefault.emission.b);
		stream.writeFloat(surfaceDefault.specular.r); stream.writeFloat(surfaceDefault.specular.g); stream.writeFloat(surfaceDefault.specular.b);
		stream.writeFloat(surfaceDefault.getShininess());
		stream.writeFloat(surfaceDefault.getTransparency());
		stream.writeInt(surfaceDefault.flags);
		
		stream.writeInt(surfaceDefault.getMapList().size());
		for (Map tex : surfaceDefault.getMapList())
			tex.write(stream, stringSet);
	}
}
