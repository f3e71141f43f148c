package com.ixledex.model.writer.stl;

import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Collection;

/**
 * A STL exporter for the binary file format (little endian).
 */

public class StlWriter implements IModelWriter
{
	/**
	 * Writes the three position floats of one corner; index picks corner 0, 1 or 2 of the face, so
	 * faces must be triangles.
	 */
	private static void writeVertexPosition(IByteOutputStream os, VertexData vbp, Face vertexFace, int index) 
			throws IOException
	{
		Vec3 pt = new Vec3();
		vbp.positions.get(vertexFace.getIndice(index), pt);

		os.writeFloat(pt.x);
		os.writeFloat(pt.y);
		os.writeFloat(pt.z);
	}

	@Override
	public void write (Model model, ModelWriterSettings setting)
			throws IOException
	{
		// Works on a duplicate so the optimizer below never alters the caller's model.
		model = model.duplicate(true, true, true, true);				
		// The duplicate still shares its material lists and materials with the caller's model. STL
		// keeps no materials, so each of its models gets an empty list of its own, and the optimizer
		// below drops and releases nothing of the caller's.
		for (Model copy : Utils.listModels(model))
			copy.setMaterials(new Array<>(0));
		// The copy is refreshed first, so the optimizer bakes its current mesh transforms.
		model.update(0);
		// Replaces any optimizer already in the settings; the caller's setting object is changed
		// by this call.
		setting.optimizer = Optimizer.getBestOptions(false);
		setting.optimizer.setUnassignAllMaterials(true);
		setting.optimizer.setRemoveUnusedShaderVertexAttributes(true);
		setting.optimizer.setRemoveHiddenObject(true);			
		setting.optimizer.optimize(model);
		try(OutputStream out = setting.stream.openOut();
				IByteOutputStream os = IByteOutputStream.of(out, ByteOrder.LITTLE_ENDIAN))
		{
			//80 byte header, padded with zeros
			byte[] prefix = "STL file created by Bonzai Engine - studio.example".getBytes();
			byte[] fullBuffer = new byte[80];
			System.arraycopy(prefix, 0, fullBuffer, 0, prefix.length);
			os.writeBytes(fullBuffer, 0, 80);

			// The face count must be written before any triangle, so the meshes are walked twice.
			Collection<Mesh> meshes = Utils.listMeshes(model, 0, false);//First count the total faces

			// An int count written as four bytes; a sum beyond the int range would wrap.
			int numFaces = 0;			
			for (Mesh meshPart : meshes)
				numFaces += meshPart.getNumFaces();

			os.writeInt(numFaces);

			// One Face is reused for every triangle and overwritten by each get.
			Face temp = new Face();
			for (Mesh meshPart : meshes)
			{
				for (GeometryData part : meshPart.getGeometries())
				{
					VertexData vbp = part.getVertices();
					Faces indicePart = part.getFaceData().faces;

					for (int i = 0; i < indicePart.getNumFaces(); i++)
					{
						indicePart.get(i, temp);
						
						// Each record is 50 bytes: a 12 byte normal, three 12 byte vertices and a
						// 2 byte attribute count.
						os.writeFloat(0);//Normal left empty
						os.writeFloat(0);
						os.writeFloat(0);

						//Each triangle stores its own three vertex positions
						writeVertexPosition(os, vbp, temp, 0);
						writeVertexPosition(os, vbp, temp, 1);
						writeVertexPosition(os, vbp, temp, 2);
						
						os.writeShort((short)0);//Attribute byte count
					}
				}
			}
		}
	}
}
