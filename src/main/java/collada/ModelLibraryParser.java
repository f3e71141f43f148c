/*
 * Reads a model library from tag-structured input and writes one back as XML or JSON. The
 * model_library tag creates the library from its name attribute. Each model tag gets its own
 * ModelRW as sub-tag parser, and at the model's end its settings are taken from that parser, given
 * the tag's name as id and added. Writing emits the same layout and stores each model's id as its
 * name attribute, so the ids survive a write and read.
 */
package collada;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.ModelRW;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;

public final class ModelLibraryParser implements ITagParser
{
	
	enum ModelLibraryTag {
		model_library, model;
		
		public final static ModelLibraryTag fromName(String name) {
			try {
				return valueOf(name);
			}catch (Throwable e) {
				return null;
			}
		}
	}

	/** model library read from xml */
	public ModelLibraryIO modelLibrary;
	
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
		return ModelLibraryTag.fromName(name);
	}

	@Override
	public final void parseTag(Enum tagEnum, ITagParser.TagAttributes attributes)
	{
		ModelLibraryTag tag = (ModelLibraryTag) tagEnum;
		switch(tag)
		{
			case model_library:
			{
				String name = attributes.getAttribValueAsString(Serializer.Attrib.name);
				modelLibrary = new ModelLibraryIO(name);
				break;
			}
			case model: 
			{
				// A new reader for each model, fetched again at the end tag through
				// getSubTagParser, keeps reader state from carrying from one model into the next.
				ModelRW modelReader = new ModelRW();
				attributes.setSubTagParser(modelReader);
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

		ModelLibraryTag tag = (ModelLibraryTag) tagEnum;
		switch(tag)
		{
			case model:
			{
				ModelReaderSettings settingsModel = ((ModelRW) attributes.getSubTagParser()).get();
				// The name attribute replaces whatever id the reader produced, and the writer
				// stores the id there.
				settingsModel.id = attributes.getAttribValueAsString(Serializer.Attrib.name);
				
				modelLibrary.add(settingsModel);
				break;
			}
		}
	}

	@Override
	public final void parseEnd()
	{
		
	}
	
	/**
	 * Also used by the material graph library writer; isXml true gives an XmlWriter and false a
	 * JsonWriter.
	 */
	public final static ITagWriter createWriter(OutputStream stream, boolean isXml) throws IOException
	{
		if(isXml)
			return new XmlWriter(stream);
		else
			return new JsonWriter(stream);
	}
	
	public final static void writeModelLibrary(OutputStream stream, boolean isXml, ModelLibraryIO modelLibraryIO) throws IOException
	{
	    // try-with-resources closes the writer even when a write throws.
	    try(ITagWriter writer = createWriter(stream, isXml))
	    {
    		writer.writeTag(ModelLibraryTag.model_library);
    		writer.writeTagAttribute(Serializer.Attrib.name, modelLibraryIO.getName());
    		
    		for(ModelReaderSettings model : modelLibraryIO.getEntries())
    		{
    			writer.writeTag(ModelLibraryTag.model);
    			writer.writeTagAttribute(Serializer.Attrib.name, model.getId());
    			ModelRW.writeModel(writer, model, modelLibraryIO.isWriteDefaultValues());
    			writer.endTag();
    		}
    	
    		writer.endTag();
	    }
	}

}
