/*
 * Decodes OSG.js JSON into a Model. read hands the opened stream to JsonTagParser, which drives an
 * OsgjsTagParser that collects the document into a tree. After the stream is closed, that tree is
 * turned into meshes starting at its root node, and then the settings' post-processing runs.
 */
package com.ixledex.model.reader.osgjs;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;

import collada.OsgjsTagParser;

/**
 * {@link IModelReader} decoder for the OSG.js JSON format.
 * <p>
 * Parses an osgjs document through {@link JsonTagParser} and builds a
 * {@link Model}.
 */
public class OsgjsReader implements IModelReader
{
/*----------------------------------------------------------------------------------*/

	@Override
	public final boolean isSupported( ModelReaderSettings settings )
	{
		return "osgjs".equalsIgnoreCase(settings.getFormatExtension());
	}

/*----------------------------------------------------------------------------------*/

	@Override
	public final void read( Model model, ModelReaderSettings settings ) throws IOException
	{
		Stream mStream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, mStream.getLocation());
			
		// The tag parser keeps the parsed structure, including rootNode, for use after parsing.
		OsgjsTagParser tagParser = new OsgjsTagParser(settings);
		
		InputStream stream = mStream.open();
		settings.fireStreamAccess(mStream);

		try
		{
			JsonTagParser.parse( tagParser, stream );
		}
		finally
		{
			mStream.close();
		}

		// Meshes are built only after the whole document has been parsed and the stream closed.
		tagParser.buildMesh(model,  null,  tagParser.rootNode);

		settings.postProcess(model);
	}
}
