/*
 * Loads DXF drawings into a shape. The reader is chosen by file extension. read first fills a
 * 256-entry colour palette from a tab-separated resource, then parses the input stream into a
 * DxfImporter document, and finally builds the shape and hands it to the settings'
 * post-processing. The slice count is written into a static DxfImporter field, so its value is
 * shared by every importer.
 */
package com.ixledex.shape.reader.dxf;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.Color4b;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.reader.IShapeReader;
import com.ixledex.shape.reader.ShapeReaderSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import collada.DxfImporter;

public final class DxfReader implements IShapeReader
{
	public DxfReader() {}

	@Override
	public final boolean isSupported(ShapeReaderSettings settings)
	{
		// The constant is on the left, so a null extension yields false instead of throwing.
		return "dxf".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final IShapeRepresentation<?> read(ShapeReaderSettings settings) throws IOException
	{
		var stream = settings.stream;
		settings.fireStreamAccess(stream);

		final var documentRoot = new DxfImporter();
		DxfImporter.defaultSegments = settings.circleSlices;

		var autoCadColorIndexTable = new Stream("/com/ixledex/shape/reader/dxf/autoCadColorIndexTable.txt");
		try
		{
			var bufferedReader = new BufferedReader(new InputStreamReader(autoCadColorIndexTable.open()));
			// Each line not starting with # is red, green and blue from 0 to 255 separated by
			// tabs, and it fills the next slot; for example 255 128 0 becomes 1.0, about 0.502 and
			// 0.0, with alpha 1.
			var palette = new Color4b[256];

			String line;
			int i = 0;
			while((line = bufferedReader.readLine()) != null)
			{
				if(!line.startsWith("#"))
				{
					var color = line.split("\t");
					palette[i] = new Color4b().set(ParserUtils.parseInt(color[0]) / 255f, ParserUtils.parseInt(color[1]) / 255f, ParserUtils.parseInt(color[2]) / 255f, 1.0f);
					i++;
				}
			}

			documentRoot.palette = palette;
		}
		finally
		{
			// Runs even if reading the table throws, so the resource stream is always released.
			autoCadColorIndexTable.close();
		}

		try(var streamInput = stream.open())
		{
			documentRoot.document = new DxfImporter.DocumentRoot();
			documentRoot.document.read(new DxfImporter.DxfStreamReader(streamInput));
		}
		finally
		{
			// The try-with-resources closes the opened input, and the Stream wrapper itself is
			// also closed here.
			stream.close();
		}

		// Needs both the palette and the parsed document set above.
		final var staticMesh = documentRoot.buildShape();
		settings.postProcess(staticMesh);
		return staticMesh;
	}
}
