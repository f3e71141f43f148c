/*
 * Buckets faces by group name, in the order groups first appear, and then by material index,
 * creating buckets on demand while a reader parses. convert() builds the vertex data once and asks
 * each group's storage for one geometry per material, so every mesh indexes the same vertices.
 * clear() empties the buckets for the next file.
 */
package com.ixledex.model.reader;

import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexDataBuilder;
import com.ixledex.util.Array;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the faces a reader reads, by group name and then by material, and turns them into one
 * mesh per group once the whole file is read.
 */
public final class MeshStorage {
	private final LinkedHashMap<String, GeometryIndexed.FaceStorage> groups = new LinkedHashMap<>();

	/**
	 * Returns the faces of the group and material, created empty when missing.
	 */
	public final FacesIndexed getFacesIndexed(String groupName, int materialIndex) {
		GeometryIndexed.FaceStorage storage = groups.get(groupName);
		if (storage == null) {
			storage = new GeometryIndexed.FaceStorage();
			groups.put(groupName, storage);
		}
		return storage.getStorage(materialIndex);
	}

	/**
	 * Builds one mesh per group, named after the group, with a geometry per material, from the
	 * vertices of the builder; groups without faces give no mesh. The builder is emptied.
	 *
	 * @param lighting how the normals are made; not {@link LightingMode#Default}.
	 */
	public final Array<Mesh> convert(VertexDataBuilder builder, LightingMode lighting, float smoothAngle) {
		final Array<Mesh> meshes = new Array<>();
		// Asked before build(), so the builder is queried in the state the reader left it.
		final boolean positionHasNoDuplicate = builder.positionHasNoDuplicate();
		final VertexData vertices = builder.build();
		// With no vertices no geometry can be built, so an empty array is returned and the stored
		// groups are left as they are.
		if (vertices == null) {
			return meshes;
		}
		for (Map.Entry<String, GeometryIndexed.FaceStorage> group : groups.entrySet()) {
			final Array<GeometryData> geometries =
					group.getValue().convertGeometry(lighting, smoothAngle, vertices, positionHasNoDuplicate);
			// A group whose faces give no geometry is skipped rather than becoming an empty mesh.
			if (geometries.isEmpty()) {
				continue;
			}
			final Mesh mesh = new Mesh();
			mesh.name = group.getKey();
			mesh.getGeometries().addAll(geometries);
			meshes.add(mesh);
		}
		return meshes;
	}

	/**
	 * Drops all stored faces.
	 */
	public final void clear() {
		groups.clear();
	}
}
