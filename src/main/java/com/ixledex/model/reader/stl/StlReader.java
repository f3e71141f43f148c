/*
 * Imports a binary STL file into a Model as one mesh with one default standard material, and hands
 * any other STL data to collada.StlReader. read names the model, registers the stream path, tests
 * the stream with StlFormatDetector.isBinaryStl, then reopens it and decodes each triangle into a
 * VertexDataBuilder and an indexed face list held by the StlFormatDetector instance. The faces are
 * then converted to geometry with the resolved lighting mode. settings.postProcess runs last on
 * both paths, after the stream is closed.
 */
package com.ixledex.model.reader.stl;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexDataBuilder;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import collada.StlFormatDetector;

public class StlReader implements IModelReader
{
	public static final String STL_EXT = "stl";
	
	@Override public final boolean isSupported(final ModelReaderSettings settings)
	{
		// The extension is matched case-insensitively, so "STL" and "Stl" are accepted too.
		return STL_EXT.equalsIgnoreCase(settings.getFormatExtension());
	}
	
	@Override
	public final void read(final Model scene, final ModelReaderSettings settings) throws IOException
	{
		final Stream stream = settings.stream;
		scene.name = settings.getId();
		settings.registerPath(scene.assets, stream.getLocation());
		try
		{
			new StlFormatDetector();
			if(StlFormatDetector.isBinaryStl(stream))
			{
				final StlFormatDetector stl = new StlFormatDetector();
				LightingMode lighting = settings.lighting;
				// Default lighting resolves to per-vertex here; only an explicit PerFace request
				// turns off per-vertex normals below, and the resolved mode is also passed to
				// convertGeometry.
				if(lighting == LightingMode.Default) { lighting = LightingMode.PerVertex; }
				try
				{
					try(final InputStream in = stream.open();
						final IByteInputStream input = IByteInputStream.of(in, ByteOrder.LITTLE_ENDIAN))
					{
						settings.fireStreamAccess(stream);
						// Each parsed solid gets a generated name from the running solidCount, and
						// that name becomes the mesh name after parsing.
						stl.solidName = "solid-name-" + stl.solidCount++;
						input.readString(80); // header
						final int numTriangles = input.readInt();
						// Binary STL stores the count as an unsigned 32-bit value, so a count
						// above Integer.MAX_VALUE reads back negative here. The upper bound keeps
						// numTriangles * 3 within int range: 715827882 * 3 = 2147483646.
						if(numTriangles < 0 || numTriangles > Integer.MAX_VALUE / 3)
						{
							throw new IOException("Invalid STL triangle count: " + numTriangles);
						}
						final GeometryIndexed.FaceStorage faceStorage = stl.faceStorage;
						final FacesIndexed faces = faceStorage.getStorage(Integer.valueOf(0));
						final boolean perVertexNormals = lighting != LightingMode.PerFace;
						stl.vertexData = new VertexDataBuilder(numTriangles * 3, perVertexNormals, false, false);
						for(int i = 0; i < numTriangles; ++i)
						{
							// facet normal, not used
							input.readFloat();
							input.readFloat();
							input.readFloat();
							// All three vertices are always read, even when one is flagged, so the
							// stream stays aligned on the 50-byte triangle record of 12 floats
							// plus a 2-byte attribute count.
							final boolean skip0 = StlFormatDetector.readVertex(input, stl.v0);
							final boolean skip1 = StlFormatDetector.readVertex(input, stl.v1);
							final boolean skip2 = StlFormatDetector.readVertex(input, stl.v2);
							input.readShort(); // attribute byte count
							// A triangle is dropped whole if readVertex flags any of its corners.
							// Kept corners index only a position, with -1 in the normal, color and
							// texture slots.
							if(!(skip0 | skip1 | skip2))
							{
								final int p0 = stl.vertexData.addPosition(stl.v0);
								final int p1 = stl.vertexData.addPosition(stl.v1);
								final int p2 = stl.vertexData.addPosition(stl.v2);
								faces.addVertex(p0, -1, -1, -1, -1, -1);
								faces.addVertex(p1, -1, -1, -1, -1, -1);
								faces.addVertex(p2, -1, -1, -1, -1, -1);
							}
						}
					}
				}
				finally { stream.close(); }
				scene.addMaterial(new MaterialStandard());
				final Mesh mesh = new Mesh();
				mesh.name = stl.solidName;
				final Array<GeometryData> geometries = stl.faceStorage.convertGeometry(lighting, settings.lightingSmoothAngle,
						stl.vertexData);
				mesh.getGeometries().addAll(geometries);
				scene.getMeshes().add(mesh);
			}
			else { new collada.StlReader().read(scene, settings, stream); }
		}
		finally { stream.close(); }
		settings.postProcess(scene);
	}
}
