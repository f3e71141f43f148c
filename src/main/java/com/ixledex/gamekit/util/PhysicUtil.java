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
	 * Merges the triangles of all meshes of one level of detail into one geometry, in the space of
	 * the model: each vertex is placed by the transform of its mesh, and equal positions share one
	 * vertex.
	 * 
	 * @param model a loaded model
	 * @param lodLevel the level of detail, 0 for the finest
	 */
	public static GeometryData modelToGeometry(Model model, int lodLevel) {
		final GeometryBuilder builder = new GeometryBuilder();
		final Vec3 pos = new Vec3();
		final int[] fi = new int[3];
		final Array<Mesh> meshes = model.getMeshes(lodLevel);
		for (int mi = 0; mi < meshes.size(); ++mi) {
			final Mesh mesh = meshes.get(mi);
			final Transform t = mesh.getTransform();
			final Array<GeometryData> geometries = mesh.getGeometries();
			for (int gi = 0; gi < geometries.size(); ++gi) {
				final GeometryData geometry = geometries.get(gi);
				final Vec3Array positions = geometry.getVertices().positions;
				final Faces faces = geometry.getFaceData().faces;
				for (int f = 0, fn = faces.getNumFaces(); f < fn; ++f) {
					faces.get(f, fi);
					for (int v = 0; v < 3; ++v) {
						positions.get(fi[v], pos);
						if (t != null) {
							t.multiply(pos, pos);
						}
						builder.setVertex(v, pos.x, pos.y, pos.z);
					}
					builder.storeTriangle();
				}
			}
		}
		return builder.build();
	}
}
