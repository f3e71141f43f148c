/*
 * Reader settings for shapes that add how many slices approximate a circle and which bounding
 * volume options to generate, plus a post-processing hook that readers call on each finished
 * shape.
 */
package com.ixledex.shape.reader;

import com.ixledex.io.Stream;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.util.ReaderSettings;
import com.ixledex.visibility.VolumeType;

public class ShapeReaderSettings extends ReaderSettings
{
	/**
	 * DxfReader copies this into the static DxfImporter.defaultSegments before parsing.
	 */
	public int circleSlices = 16;
	public int boundingVolumeGenerated = VolumeType.BOX.volumeOptions;

	public ShapeReaderSettings(Stream stream)
	{
		super(stream);
	}

	public final void postProcess(IShapeRepresentation<?> shapeRepresentation)
	{
	}
}
