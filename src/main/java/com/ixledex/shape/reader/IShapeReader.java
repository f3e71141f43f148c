/*
 * Contract for shape loaders: isSupported tells whether the settings suit this reader, and read
 * builds a shape from them.
 */
package com.ixledex.shape.reader;

import com.ixledex.shape.IShapeRepresentation;

import java.io.IOException;

public interface IShapeReader
{
	boolean isSupported(ShapeReaderSettings settings);

	IShapeRepresentation<?> read(ShapeReaderSettings settings) throws IOException;
}
