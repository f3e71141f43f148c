/*
 * Pairs a triangle index list with the vertex data it indexes. It also carries a tangent
 * orientation value and a slot for renderer data. read() parses a version byte, the faces, the
 * vertices and then the orientation, in that fixed order.
 */
package com.ixledex.model;

import com.ixledex.io.IByteInputStream;
import com.ixledex.renderer.HwData;

import java.io.IOException;

public final class FaceData
{
	public final Faces faces;
	/**
	 * Describes the relative orientation between tangent space and model space.
	 */
	public int tangentOrientation;
	public HwData rendererData;

	final VertexData vertexData;

	public FaceData(Faces faces, VertexData vertexData)
	{
		this.faces = faces;
		this.vertexData = vertexData;
	}

	static FaceData read(IByteInputStream s, String[] nameBuffer)
		throws IOException
	{
		s.readByte(); // file format version

		final Faces faces = Faces.read(s);
		final VertexData vertexData = VertexData.read(s, nameBuffer);
		// Stored as a float and truncated toward zero, so -1.0f gives -1.
		final int tangentOrientation = (int)s.readFloat();

		final FaceData data = new FaceData(faces, vertexData);
		data.tangentOrientation = tangentOrientation;
		return data;
	}

	public int getNumFaces() {
		return faces.getNumFaces();
	}

	public int getNumIndices() {
		return faces.getNumIndices();
	}

	public int getNumVertices() {
		return vertexData.getNumVertices();
	}

	public VertexData getVertices() {
		return vertexData;
	}
}
