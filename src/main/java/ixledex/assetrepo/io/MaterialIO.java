/*
 * Saves and loads a material's per-platform build options as a tagged JSON or XML file. write
 * emits a materialAsset root tag named by the id and one platformOptions tag per map entry. Each
 * of those holds either a single copyOfPlatform reference or the graph name, textured maps and
 * alpha mode. read feeds the file to MaterialR, whose parseTag calls fill a fresh MaterialOptions
 * as tags arrive, tracking the current platform in buildOptions. Its root end tag wraps the result
 * and the name into a MaterialIO. The repository's save-JSON flag chooses suffix, writer and
 * parser.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.material.MaterialBuildOptions;
import ixledex.assetrepo.material.MaterialOptions;
import ixledex.tool.io.FileUtils;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.texture.TextureID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class MaterialIO
{	
	public static final String JSON_EXT = "materialasset.json";
	public static final String XML_EXT = "materialasset.xml";
	
	public final String id;
	
	public final MaterialOptions options;
	
	public MaterialIO(String id, MaterialOptions options)
	{
		this.id = id;
		
		this.options = options;
	}
	
	
	private static Stream getStream(AssetRepository assetRepository, String materialName)
	{
		Stream stream = new Stream(assetRepository.getJsonDir().getPath(), materialName + "." + (assetRepository.isSaveJson() ? JSON_EXT : XML_EXT));
		return stream;
	}
	
	
	public static void delete(AssetRepository assetRepository, String materialName)
	{
		Stream stream = getStream(assetRepository, materialName);
		FileUtils.delete(stream);
	}

	
	/**
	 * Returns the Stream it wrote to; the writer and output stream are already closed by the time
	 * the caller receives it.
	 */
	public final Stream write(AssetRepository assetRepository) throws IOException
	{
		// create
		Stream stream = getStream(assetRepository, id);
		
		try(OutputStream os = stream.openOut())
		{
			// create writer
			ITagWriter tw;
			if(assetRepository.isSaveJson())
				tw = new JsonWriter(os);
			else
				tw = new XmlWriter(os);
			
			try(tw)
			{
				// root tag
				tw.writeTag(Tag.materialAsset);
				tw.writeTagAttribute(AssetRepositoryIO.Attrib.name, id);
				
				// write build options
				for(Map.Entry<String, MaterialBuildOptions> entryBO : options.platformOptions.entrySet())
					writeBuildOptions(tw, entryBO.getKey(), entryBO.getValue());
							
				// end root tag
				tw.endTag();
				
				return stream;
			}
		}
	}
	
	
	private static void writeBuildOptions(ITagWriter tw, String buildName, MaterialBuildOptions bo) throws IOException
	{
		tw.writeTag(Tag.platformOptions);
		tw.writeTagAttribute(AssetRepositoryIO.Attrib.name, buildName);
		
		// A platform that copies another writes only that reference. Its own graph, maps and alpha
		// mode are not saved, and after reading they hold whatever a new MaterialBuildOptions
		// starts with.
		if(bo.copyOfPlatform != null)
		{
			tw.writeTag(Tag.copyOfPlatform);
			tw.writeTagAttribute(AssetRepositoryIO.Attrib.name, bo.copyOfPlatform);
			tw.endTag();
		}
		else
		{
			if(bo.materialGraph != null)
			{
				tw.writeTag(Tag.materialGraph);
				tw.writeTagAttribute(AssetRepositoryIO.Attrib.name, bo.materialGraph);
				tw.endTag();
			}

			for(com.ixledex.material.Map map : bo.maps)
			{
				writeMap(tw, map);
			}
			
			tw.writeTag(Tag.alphaMode);
			// Enum constants are stored by name and parsed back with valueOf, so renaming a
			// constant makes earlier files throw on load.
			tw.writeTagAttribute(AssetRepositoryIO.Attrib.value, bo.alphaMode.name());
			tw.endTag();
		}
			
		tw.endTag();
	}
	
	
	private static void writeMap(ITagWriter tw, com.ixledex.material.Map map) throws IOException
	{
		String textureName = map.getTextureName();
		
		// Maps without a texture name are left out, so they are absent after reading.
		if(textureName != null)
		{
			tw.writeTag(Tag.map);
			tw.writeTagAttribute(AssetRepositoryIO.Attrib.name, textureName);
			tw.writeTagAttribute(AssetRepositoryIO.Attrib.type, map.type.name());
			tw.endTag();
		}
	}
	
	
	public static MaterialIO read(AssetRepository assetRepository, String materialName) throws IOException
	{
		Stream stream = getStream(assetRepository, materialName);
		
		// read
		MaterialR reader = new MaterialR(assetRepository);
		
		try
		{
			if(assetRepository.isSaveJson())
			{
				InputStream is = stream.open();
				JsonTagParser.parse(reader, is);
			}
			else
			{					
				InputStream is = stream.open();
				XmlTagParser.parse(reader, is);
			}			
		}
		finally
		{
			stream.close();
		}
		
		// Null when the file never closed a materialAsset tag.
		return reader.get();
	}
	
	
	private enum Tag
	{
		materialAsset,
		platformOptions,			
		copyOfPlatform,
		materialGraph,		
		map,
		alphaMode;

		/**
		 * Unknown names yield null because the exception from valueOf is caught.
		 */
		static Tag findTag(String name)
		{
			try
			{
				return valueOf(name);
			}
			catch(Throwable t)
			{
				return null;
			}
		}
	}
	
	private static final class MaterialR implements ITagParser<Tag, AssetRepositoryIO.Attrib>
	{
		private final AssetRepository repo;
		
		private MaterialIO materialIo;		
		private MaterialOptions options;		
		private MaterialBuildOptions buildOptions;
		
		MaterialR(AssetRepository repo)
		{
			this.repo = repo;
		}
			
		@Override
		public Tag getTag(String tagName)
		{
			return Tag.findTag(tagName);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public <T extends Enum<T>> Class<T>[] getAttributeClasses()
		{
			return new Class[] { AssetRepositoryIO.Attrib.class };
		}
		
		@Override
		public void parseTag(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> tagAttributes)
		{
			switch(tag)
			{
				case materialAsset:

					// Starts a fresh MaterialOptions that later tags write into. A materialAsset
					// start must come first, or the platformOptions case dereferences null.
					materialIo = null;
					options = new MaterialOptions();
					buildOptions = null;
					break;
					
				case platformOptions:
				{
					String platform = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);

					// Becomes the target of the nested copyOfPlatform, materialGraph, map and
					// alphaMode tags until the next platformOptions tag replaces it.
					buildOptions = new MaterialBuildOptions();

					options.platformOptions.put(platform, buildOptions);
					break;
				}
				// This case and the ones after it need an enclosing platformOptions tag; with
				// buildOptions still null they throw NullPointerException.
				case copyOfPlatform:
					buildOptions.copyOfPlatform = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name); 			
					break;

				case materialGraph:										
					buildOptions.materialGraph = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);				
					break;
					
				case map:
				{
					String textureName = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
					// The map type is restored by enum name, and the texture is then bound by name
					// through the repository's asset manager.
					com.ixledex.material.Map.MapType mapType = com.ixledex.material.Map.MapType.valueOf(tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.type));

					com.ixledex.material.Map map = new com.ixledex.material.Map(mapType);				
					map.setTexture(repo.getAssetManager(), textureName);					
					buildOptions.maps.put(map);
					break;
				}
				case alphaMode:
					buildOptions.alphaMode = TextureID.AlphaMode.valueOf(tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.value));
					break;
				
			}
		}
		
		@Override
		public void parseTagContains(Tag tag, TagContains<Tag, AssetRepositoryIO.Attrib> tagContains)
		{
		
		}
		
		@Override
		public void parseTagEnd(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> tagAttributes)
		{
			switch(tag)
			{
				case materialAsset:
				{
					// The name attribute from the root start tag is read at its end tag, where the
					// options filled so far are wrapped.
					String name = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);				
									
					materialIo = new MaterialIO(name, options);
					break;
				}				
			}
		}
		
		MaterialIO get()
		{
			return materialIo;
		}
		
		
		@Override
		public void parseEnd()
		{
		
		}

	}

}
