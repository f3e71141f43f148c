/*
 * Flattens a model's mesh tree into one triangle list for physics shapes. modelToGeometry walks
 * the top meshes of one level of detail, and addMesh recurses into their children, composing each
 * mesh transform with its parent's. Every transformed triangle corner goes to a single
 * GeometryBuilder, whose build result is returned.
 */
package com.ixledex.gamekit.util;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.physics.GeometryBuilder;
import com.ixledex.util.Array;

/**
 * Helpers that turn models into the geometry the physics library takes.
 */
public final class PhysicUtil {

	private PhysicUtil() {
	}

	/**
	 * Merges the triangles of all meshes of one level of detail, child meshes included, into one
	 * geometry, in the space of the model: each vertex is placed by the transform of its mesh, and
	 * equal positions share one vertex.
	 * 
	 * @param model a loaded model
	 * @param lodLevel the level of detail, 0 for the finest
	 */
	public static GeometryData modelToGeometry(Model model, int lodLevel) {
		final GeometryBuilder builder = new GeometryBuilder();
		// pos and fi are scratch buffers shared across the whole recursion, so no vector or index
		// array is allocated per triangle.
		final Vec3 pos = new Vec3();
		final int[] fi = new int[3];
		final Array<Mesh> meshes = model.getMeshes(lodLevel);
		for (int mi = 0; mi < meshes.size(); ++mi) {
			addMesh(builder, meshes.get(mi), null, pos, fi);
		}
		return builder.build();
	}

	/**
	 * Adds the triangles of the mesh and of its child meshes, each placed by its own transform
	 * within its parent's.
	 */
	private static void addMesh(GeometryBuilder builder, Mesh mesh, Transform parent, Vec3 pos, int[] fi) {
		Transform t = mesh.getTransform();
		if (parent != null) {
			// Example: a child with transform C under a parent placed by P is placed by P times C;
			// a child without its own transform reuses P, and a top mesh without one stays in
			// model space.
			t = t != null ? new Transform().multiply(parent, t) : parent;
		}
		final Array<GeometryData> geometries = mesh.getGeometries();
		for (int gi = 0; gi < geometries.size(); ++gi) {
			final GeometryData geometry = geometries.get(gi);
			final Vec3Array positions = geometry.getVertices().positions;
			final Faces faces = geometry.getFaceData().faces;
			for (int f = 0, fn = faces.getNumFaces(); f < fn; ++f) {
				// Fills fi with the three vertex indices of face f, which are positions in the
				// positions array.
				faces.get(f, fi);
				for (int v = 0; v < 3; ++v) {
					positions.get(fi[v], pos);
					if (t != null) {
						// Transforms the point in place, writing the result back into pos.
						t.multiply(pos, pos);
					}
					builder.setVertex(v, pos.x, pos.y, pos.z);
				}
				// The three corners set above make one triangle, so storeTriangle follows every
				// three setVertex calls.
				builder.storeTriangle();
			}
		}
		// Children are added after the mesh's own geometries, with the composed t as their parent.
		for (Mesh child : mesh.getChilds()) {
			addMesh(builder, child, t, pos, fi);
		}
	}
}
