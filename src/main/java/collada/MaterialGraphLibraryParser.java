/*
 * Reads a material graph library from tag-structured input and writes one back out as XML or JSON.
 * On reading, the materialGraphs tag creates the library from its name attribute. Each
 * materialGraph tag gives the single shared MaterialGraphRW a fresh MaterialGraph and hands it the
 * graph's sub-tags, and at that tag's end the result is added to the library under its name. The
 * materialGraphs tag must come first, because later graphs are added to the library it creates.
 */
package collada;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.serialize.MaterialGraphLibraryIO;
import com.ixledex.serialize.MaterialGraphRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class MaterialGraphLibraryParser implements ITagParser
{
	
	/**
	 * The same constants name the tags on reading and are passed to the writer, so each constant's
	 * spelling is the tag text in both directions.
	 */
	enum MaterialGraphTag {
		materialGraphs, materialGraph;
		
		/**
		 * valueOf throws for a null or unknown name, and catching it turns any such tag into null
		 * instead of an exception.
		 */
		public final static MaterialGraphTag fromName(String name) {
			try {
				return valueOf(name);
			}catch (Throwable e) {
				return null;
			}
		}
	}

	/** materialGraph library read from xml */
	public MaterialGraphLibraryIO materialGraphLibrary;
	
	private final MaterialGraphRW materialGraphReader = new MaterialGraphRW();
	
	@Override
	public final Class[] getAttributeClasses()
	{
		return new Class[]{
				Serializer.Attrib.class 
		};
	}

	@Override
	public final Enum getTag(String name)
	{
		return MaterialGraphTag.fromName(name);
	}

	@Override
	public final void parseTag(Enum tagEnum, ITagParser.TagAttributes attributes)
	{
		MaterialGraphTag tag = (MaterialGraphTag) tagEnum;
		switch(tag)
		{
		case materialGraphs:
		{
			String name = attributes.getAttribValueAsString(Serializer.Attrib.name);
			materialGraphLibrary = new MaterialGraphLibraryIO(name);
			break;
		}
		case materialGraph: 
		{
			// A fresh graph is needed before each materialGraph tag because the same reader object
			// serves every graph in the library; without it, graphs would share state.
			materialGraphReader.materialGraph = new MaterialGraph();
			attributes.setSubTagParser(materialGraphReader);
			break;
		}

		}
	}


	@Override
	public final void parseTagContains(Enum tag, ITagParser.TagContains contains)
	{

	}

	@Override
	public final void parseTagEnd(Enum tagEnum, ITagParser.TagAttributes attributes)
	{

		MaterialGraphTag tag = (MaterialGraphTag) tagEnum;
		switch(tag)
		{
			case materialGraph:
			{
				String name = attributes.getAttribValueAsString(Serializer.Attrib.name);
				// The entry is keyed by the tag's name attribute and holds the graph the reader
				// built since the matching start tag.
				XmlEntry<MaterialGraph> entry = new XmlEntry<MaterialGraph>(name, materialGraphReader.get());
				materialGraphLibrary.add(entry);
				break;
			}
		}
	}

	@Override
	public final void parseEnd()
	{
		
	}
	
	public final static void writeMaterialGraphLibrary(OutputStream stream, boolean isXml, MaterialGraphLibraryIO materialGraphLibraryIO) throws IOException
	{
	    try(ITagWriter writer = ModelLibraryParser.createWriter(stream, isXml))
	    {
    		// A single node map and a single MaterialGraphRW serve every graph written in this
    		// call, so each write call receives the same map.
    		HashMap<GraphNode, Integer> nodeMap = new HashMap<>();
    	    MaterialGraphRW materialGraphReader = new MaterialGraphRW();
    		
    		writer.writeTag(MaterialGraphTag.materialGraphs);
    		writer.writeTagAttribute(Serializer.Attrib.name, materialGraphLibraryIO.getName());
    		
    		for(XmlEntry<MaterialGraph> entry : materialGraphLibraryIO.getEntries())
    		{
    			MaterialGraph materialGraph = entry.value;
    			
    			writer.writeTag(MaterialGraphTag.materialGraph);
    			// The name attribute written here is what parseTagEnd reads back as the entry's
    			// key.
    			writer.writeTagAttribute(Serializer.Attrib.name, entry.name);
    			
    			materialGraphReader.write(writer, materialGraph, nodeMap, materialGraphLibraryIO.isWriteDefaultValues());
    			
    			writer.endTag();
    		}
    	
    		writer.endTag();
	    }
	}

}
