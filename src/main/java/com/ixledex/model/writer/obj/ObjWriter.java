/*
 * Exports a model tree as Wavefront OBJ text, plus an MTL material file when the model has
 * materials. write resets the running index offsets and the group-name set, then writeModel walks
 * child models and writeMesh walks child meshes, each composing its transform with its parent's.
 * For every geometry, writeMesh emits positions, optional texture coordinates and optional
 * normals, then writeFaces emits triangles that reference them. The shared offsets advance only
 * after that, so later geometries index past earlier vertices. Because these offsets and names are
 * instance fields, concurrent calls on one instance would share them.
 */
package com.ixledex.model.writer.obj;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyRange;
import com.ixledex.io.Stream;
import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.util.Array;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

import collada.MtlWriter;

public class ObjWriter implements IModelWriter {
	
	/** 1-indexed */
	private int positionOffset = 1;
	
	/** 1-indexed */
	private int texCoordOffset = 1;
	
	/** 1-indexed */
	private int normalOffset = 1;
	/**
	 * Group names already emitted in the current write; write recreates it so names from a
	 * previous export do not force suffixes.
	 */
	private Array<String> usedNames = null;

	public ObjWriter() {
	}
	
	private static String formatMeshName(final Mesh mesh) 
	{
		return mesh.toString().replace(" ", "_");
	}

	/**
	 * Returns the name itself if unused, otherwise appends the first free counter: with "Box" and
	 * "Box_(1)" already taken, the result is "Box_(2)". The returned name is recorded, so a later
	 * identical request gets a new suffix.
	 */
	private String uniqueName(final String name) 
	{
		String result = name;
		for (int i = 1; usedNames.contains(result); i++) {
			result = String.format("%s_(%d)", name, i); //$NON-NLS-1$
		}
		usedNames.add(result);
		return result;
	}

	/**
	 * The root call passes null as the parent transform; each child model receives the composed
	 * world matrix of its parent, and the meshes of a model start from that same matrix.
	 */
	private void writeModel(final BufferedWriter writer, final Model model,
							final Mat4x4 parentTransform) throws IOException 
		{
		Transform modelTr = new Transform();
		model.getTransform(modelTr);
		Mat4x4 worldTransform = Transform.multiply(new Mat4x4(), parentTransform, modelTr);

		// Write all meshes.
		for (Mesh mesh : model.getMeshes()) {
			writeMesh(writer, model, mesh, worldTransform);
		}

		// Descent the model tree
		for (Model child : model.getChilds()) {
			writeModel(writer, child, worldTransform);
		}
	}
	private void writeFaces(final BufferedWriter writer, final Model model, final GeometryData geom,
							final boolean uvsExported, final boolean normalsExported) throws IOException 
	{
		// Retrieve material key and refer to it in material.
		IMaterial material = model.getMaterial(geom.getMaterialKey());

		// Only an exact MaterialStandard class gets a named material reference, since subclasses
		// fail the getClass check; any other or missing material is written as usemtl -1.
		String materialSpec = material != null && material.getClass() == MaterialStandard.class
			? String.format(Locale.US, "usemtl %s", formatMaterialName(material)) //$NON-NLS-1$
			: "usemtl -1";
		writer.write(materialSpec);
		writer.newLine();

		// Some shorthands.
		Faces facesData = geom.getFaceData().faces;

		// Write the faces data.
		Face face = new Face();
		// Each corner uses the same per-geometry index for position, texture coordinate and
		// normal, shifted by that attribute's offset, because the vertex arrays are parallel. For
		// example, if earlier geometries wrote 4 positions, positionOffset is 5 and local index 0
		// becomes 5. Only three indices per face are written.
		if (!uvsExported && !normalsExported) {
			for (int iface = 0; iface < facesData.getNumFaces(); iface++) {
				facesData.get(iface, face);
				String s = String.format(Locale.US, "f %d %d %d", //$NON-NLS-1$
					face.getIndice(0) + positionOffset, face.getIndice(1) + positionOffset,
					face.getIndice(2) + positionOffset);
				writer.write(s);
				writer.newLine();
			}
		}
		else if (uvsExported && !normalsExported) {
			for (int iface = 0; iface < facesData.getNumFaces(); iface++) {
				facesData.get(iface, face);
				String s = String.format(Locale.US, "f %d/%d %d/%d %d/%d", //$NON-NLS-1$
					face.getIndice(0) + positionOffset, face.getIndice(0) + texCoordOffset,
					face.getIndice(1) + positionOffset, face.getIndice(1) + texCoordOffset,
					face.getIndice(2) + positionOffset, face.getIndice(2) + texCoordOffset);
				writer.write(s);
				writer.newLine();
			}
		}
		else if (!uvsExported && normalsExported) {
			for (int iface = 0; iface < facesData.getNumFaces(); iface++) {
				facesData.get(iface, face);
				String s = String.format(Locale.US, "f %d//%d %d//%d %d//%d", //$NON-NLS-1$
					face.getIndice(0) + positionOffset, face.getIndice(0) + normalOffset,
					face.getIndice(1) + positionOffset, face.getIndice(1) + normalOffset,
					face.getIndice(2) + positionOffset, face.getIndice(2) + normalOffset);
				writer.write(s);
				writer.newLine();
			}
		}
		else if (uvsExported && normalsExported) {
			for (int iface = 0; iface < facesData.getNumFaces(); iface++) {
				facesData.get(iface, face);
				String s = String.format(Locale.US, "f %d/%d/%d %d/%d/%d %d/%d/%d", //$NON-NLS-1$
					face.getIndice(0) + positionOffset, face.getIndice(0) + texCoordOffset,
					face.getIndice(0) + normalOffset, face.getIndice(1) + positionOffset,
					face.getIndice(1) + texCoordOffset, face.getIndice(1) + normalOffset,
					face.getIndice(2) + positionOffset, face.getIndice(2) + texCoordOffset,
					face.getIndice(2) + normalOffset);
				writer.write(s);
				writer.newLine();
			}
		}
	}

	/**
	 * Writes one mesh's geometries in world space and recurses into child meshes, which inherit
	 * this mesh's world matrix. A group line is emitted only when the mesh has geometry, with
	 * spaces in its name replaced by underscores and the name made unique.
	 */
	private void writeMesh(final BufferedWriter writer, final Model model, final Mesh mesh,
						   final Mat4x4 parentTransform) throws IOException 
	{
		//Apply the transform from parent.
		Mat4x4 worldTransform = Transform.multiply(new Mat4x4(), parentTransform, 
			mesh.getTransform(new Transform()));

		// Start with the new groupname
		if (mesh.getNumGeometries() > 0) {
			String s = String.format(Locale.US, "g %s", uniqueName(formatMeshName(mesh))); //$NON-NLS-1$
			writer.write(s);
			writer.newLine();
		}
		
		// Let each 'geometry-piece' in this mesh write its own vertex data.
		for (GeometryData geom : mesh.getGeometries()) {
			
			// Prepare vertexData.
			KeyRange<VertexData> range = geom.getVertexDataRange();
			// The vertex data may lie between two keys; when a next key exists each attribute is
			// blended by fraction, otherwise the previous key is used unchanged.
			VertexData vertexData0 = range.getPrevious();
			VertexData vertexData1 = range.getNext();
			float fraction = range.getT();

			// Write positions
			Vec3 positionBuffer = new Vec3();
			Vec3 positionBuffer0 = new Vec3();
			Vec3 positionBuffer1 = new Vec3();
			for (int i = 0; i < vertexData0.positions.length; i++) 
			{
				// Retrieve the raw vertex.
				if (vertexData1 != null) 
				{
					positionBuffer.interpolate(vertexData0.positions.get(i, positionBuffer0),
						vertexData1.positions.get(i, positionBuffer1), fraction);
				} 
				else 
				{
					vertexData0.positions.get(i, positionBuffer);
				}

				// Transform it to world position and write it.
				Vec3 outVertex = worldTransform == null ? positionBuffer 
					: worldTransform.multiply(positionBuffer, positionBuffer);
				String s = String.format(Locale.US, "v %f %f %f", outVertex.x, outVertex.y, //$NON-NLS-1$
					outVertex.z);
				writer.write(s);
				writer.newLine();
			}

			// Write texture coordinate data
			Vec2 texCoordBuffer = new Vec2();
			Vec2 texCoordBuffer0 = new Vec2();
			boolean uvsExported = vertexData0.texCoords != null;
			if (uvsExported) 
			{
				for (int i = 0; i < vertexData0.texCoords.length; i++) 
				{
					// Retrieve the raw vertex.
					Vec2 inVertex = vertexData0.texCoords.get(i, texCoordBuffer);
					if (vertexData1 != null) 
					{
						// The blend writes into texCoordBuffer in place, since inVertex is that
						// same buffer.
						inVertex.interpolate(inVertex,
							vertexData1.texCoords.get(i, texCoordBuffer0), fraction);
					}
					
					// Write it.
					String s = String.format(Locale.US, "vt %f %f", inVertex.x, inVertex.y); //$NON-NLS-1$
					writer.write(s);
					writer.newLine();
				}
			}

			// Write vertex normal data
			boolean normalsExported = IxleDex.get().isWriterExportNormals() && vertexData0.normals != null;
			if (normalsExported) 
			{
				// Normals are multiplied by the inverse transpose rather than the world matrix
				// itself, so they stay perpendicular to surfaces under non-uniform scaling.
				Mat4x4	worldTransformForNormals = worldTransform == null ? null
					: new Mat4x4().inverseTranspose(worldTransform);
				Vec3 normalBuffer = new Vec3();
				Vec3 normalBuffer0 = new Vec3();
				Vec3 normalBuffer1 = new Vec3();
				for (int i = 0; i < vertexData0.normals.length; i++) 
				{
					// Retrieve the raw vertex.
					if (vertexData1 != null) 
					{
						normalBuffer.interpolate(vertexData0.normals.get(i, normalBuffer0),
							vertexData1.normals.get(i, normalBuffer1), fraction);
					} 
					else 
					{
						vertexData0.normals.get(i, normalBuffer);
					}

					// Transform it by the inverse-transpose of the world transform and
					// write it
					Vec3 outVertex = worldTransformForNormals == null ? normalBuffer
									: worldTransformForNormals.multiply(normalBuffer, normalBuffer);
					String s = String.format(Locale.US, "vn %f %f %f", outVertex.x, outVertex.y, //$NON-NLS-1$
						outVertex.z);
					writer.write(s);
					writer.newLine();
				}
			}

			// Write the faces data.
			writeFaces(writer, model, geom, uvsExported, normalsExported);

			// Offsets advance only after the faces are written, because writeFaces must index this
			// geometry's vertices from the values before they grow.
			positionOffset += vertexData0.positions.length;
			if (uvsExported) 
			{
				texCoordOffset += vertexData0.texCoords.length;
			}
			if (normalsExported) 
			{
				normalOffset += vertexData0.normals.length;
			}
		}

		// Write children of the mesh tree
		for (Mesh child : mesh.getChilds()) 
		{
			writeMesh(writer, model, child, worldTransform);
		}
	}

	/**
	 * Spaces become underscores so the name forms a single token after usemtl.
	 */
	public static String formatMaterialName(final IMaterial material) {
		return material.getName().replace(" ", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void write(final Model model, final ModelWriterSettings settings) throws IOException 
	{
		settings.preProcessBeforeTexture(model);
		TextureWriter textureWriter = TextureWriter.create(
			settings, model, true, -1);
		settings.preProcessAfterTexture(model);

		Stream stream = settings.stream;
		String mtlname = stream.getName();
		try (BufferedWriter writer = new BufferedWriter(
			new OutputStreamWriter(stream.openOut()))) 
		{
			settings.fireStreamAccess(stream);

			// Write the mtlLib reference
			if (model.getNumMaterials() > 0) 
			{
				// The suffix test ignores case but the stem keeps its original case: "Scene.OBJ"
				// yields "Scene.mtl", while a name without .obj, such as "scene", yields
				// "scene.mtl".
				mtlname = mtlname.toLowerCase().endsWith(".obj") //$NON-NLS-1$
					? mtlname.substring(0, mtlname.length() - 4) : mtlname;
				mtlname += ".mtl"; //$NON-NLS-1$
				writer.write(String.format(Locale.US, "mtllib %s", mtlname)); //$NON-NLS-1$
				writer.newLine();
			}
			else 
			{
				// A null name later suppresses the MTL file entirely.
				mtlname = null;
			}

			// OBJ indices are 1-based.
			positionOffset = 1;
			// Resetting on each call lets the same instance export several models in sequence,
			// with indices starting at 1 each time.
			texCoordOffset = 1;
			normalOffset = 1;

			// Reset the used group names
			usedNames = new Array<String>();

			// Now walk the tree and write all meshes in it with their faces.
			model.update(0);
			writeModel(writer, model, null);

		}
		String mtlnameFinal = mtlname;
		if (mtlnameFinal != null) 
		{
			// The MTL file is written after the OBJ writer is closed, into the same location as
			// the OBJ under the derived name.
			new MtlWriter();
			MtlWriter.writeMtl(settings, model, new Stream(stream.getLocation(), mtlnameFinal));
		}

		textureWriter.waitAsync();
	}
}
