package collada;

import com.ixledex.IxleDex;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.VertexDataMapper;
import com.ixledex.util.Array;

/**
 * Make meshes as compact as possible.
 */
public final class MeshCleaner {

	/**
	 * Drops faces with a repeated vertex index, then drops vertices no kept face uses. Returns the
	 * same instance when nothing changes; callers rely on that identity check to decide whether to
	 * recycle.
	 */
	private static GeometryData compactGeometry(GeometryData geometry) {
		FaceData faceData = geometry.getFaceData();
		Faces faces = faceData.faces;
		VertexData vertexData = faceData.getVertices();
		final int numFaces = faces.getNumFaces(),
				numVertices = vertexData.getNumVertices();
		int idx[] = new int[3];
		boolean removeFaces[] = new boolean[numFaces];
		boolean keepVertices[] = new boolean[numVertices];
		int usedVertices = 0;
		int removedFaces = 0;
		for (int i = 0; i < numFaces; i++) {
			// Get this face. Delete it if the v1 == v2 || v1 == v3 || v2 == v3.
			faces.get(i, idx);
			boolean remove = idx[0] == idx[1] || idx[0] == idx[2]
					|| idx[1] == idx[2];
			removeFaces[i] = remove;
			if (remove) {
				removedFaces++;
			} else {
				// Mark all vertices, used by this face, as not deleted.
				for (int j = 0; j < 3; j++) {
					int index = idx[j];
					// keepVertices[i] == true means vertex i is used and kept; this is what the
					// remap loop below tests.
					if (keepVertices[index] == false) {
						// It's a new vertex.
						keepVertices[index] = true;
						usedVertices++;
					}
				}
			}
		}

		// If all vertices are used then we don't remove any.
		if (usedVertices == numVertices) {
			// A null mask tells the mapper and the remap step that no vertex is dropped.
			keepVertices = null;
		}

		// If all faces are used then we don't remove any.
		if (removedFaces == 0) {
			removeFaces = null;
		}

		// Attempt to optimize vertices.
		VertexDataMapper mapper = new VertexDataMapper(vertexData, keepVertices);
		int oldToNew[] = null;
		// When the mapper finds a mapping, it replaces the simple compaction below, and
		// usedVertices becomes its output size.
		if (mapper.hasMapping()) {
			oldToNew = mapper.getOldToNewIndex();
			usedVertices = mapper.getSize();
		}

		if (oldToNew == null) {
			if (keepVertices != null) {
				// We have a valid vertex removed. We need to update the indices.
				// First, find a mapping: otherVertex = oldToNew(thisVertex)
				oldToNew = new int[numVertices];
				int nextIndex = 0;
				for (int i = 0; i < numVertices; i++) {
					if (keepVertices[i]) {
						// Kept vertices keep their order and are packed densely, e.g. with [kept,
						// dropped, kept], the table is 0, -1, 1. A -1 is never read, because only
						// kept faces are remapped and they reference only used vertices.
						oldToNew[i] = nextIndex++;
					} else {
						// Mark the vertex as deleted (not used currently).
						oldToNew[i] = -1;
					}
				}
			}
		}

		if (removedFaces != 0 || oldToNew != null) {
			// We've optimized something. Create a new geometry.
			Faces newFaces = new Faces(numFaces - removedFaces);
			int nextIndex = 0;
			for (int i = 0; i < numFaces; i++) {
				// Ignore removed faces.
				if (removeFaces != null && removeFaces[i] == true) continue;
				// Get our current face indices and override.
				faces.get(i, idx);
				if (oldToNew != null) for (int j = 0; j < 3; j++) {
					// Set to new vertex index.
					idx[j] = oldToNew[idx[j]];
				}
				newFaces.set(nextIndex++, idx);
			}
			if (oldToNew != null) {
				// Must run after the faces are rebuilt, because both the faces and the vertex data
				// use the same oldToNew table.
				vertexData = vertexData.mapIndices(oldToNew, usedVertices);
			}
			FaceData newFaceData = new FaceData(newFaces, vertexData);
			// Carried over by hand, because the new FaceData is built from scratch.
			newFaceData.tangentOrientation = faceData.tangentOrientation;
			return geometry.with(newFaceData);
		}

		return geometry;
	}

	private void compactMesh(Mesh mesh) {
		Array<GeometryData> geometries = mesh.getGeometries();
		for (int i = 0, n = geometries.size(); i < n; i++) {
			GeometryData existing = geometries.get(i);
			GeometryData replace = compactGeometry(existing);
			// A different instance means the old geometry was replaced, so it is recycled. An
			// unchanged geometry is still in use and must not be recycled.
			if (existing != replace) {
				IxleDex.get().recycle(existing);
				geometries.set(i, replace);
			}
		}
		for (Mesh child : mesh.getChilds()) {
			compactMesh(child);
		}
	}

	/**
	 * Compacts the specified model.
	 *
	 * @param toCompact The model to compact.
	 */
	public final void compactModel(Model toCompact) {
		// Every LOD level is compacted, and child models recurse after their own meshes.
		for (int i = 0; i < toCompact.getNumLodLevels(); i++) {
			for (Mesh mesh : toCompact.getMeshes(i)) {
				compactMesh(mesh);
			}
		}
		for (Model child : toCompact.getChilds()) {
			compactModel(child);
		}
	}
}
