/*
 * When a model instance finishes loading, collects every triangle of the meshes returned by
 * getMeshes(0) into a GeometryBuilder, baking each mesh's transform into the positions. It then
 * passes the built positions, normals and faces to the SoftBody given at construction. Each source
 * geometry is marked as physics-driven and given a table that maps its vertex indices to the built
 * vertices.
 */
package collada;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.physics.GeometryBuilder;
import com.ixledex.physics.SoftBody;
import com.ixledex.util.Array;

public final class SoftBodyModelLoader implements OnLoadListener {

	private SoftBody softBody;
	private Transform transform;
	
	public SoftBodyModelLoader (SoftBody sb, Transform t) {
		softBody = sb;
		transform = t;
	}
	
	@Override
	public final void onLoad (Object inst) {
		Model model = ((ModelInstance)inst).getInternalModelIfLoaded();
		// Get Geometry to construct soft body
		GeometryBuilder builder = new GeometryBuilder();
		Vec3 pos = new Vec3();
		int[] fi = new int[3];
		Array<Mesh> meshes = model.getMeshes(0);

		boolean normals = false;
		for (int mi = 0; mi < meshes.size(); ++mi) {
			Mesh mesh = meshes.get(mi);
			// Apply mesh transform
			Transform t = mesh.getTransform();
			// The transform is cleared on the mesh because it is now applied to the positions
			// passed to the builder.
			mesh.setTransform(null);
			Array<GeometryData> geos = mesh.getGeometries();
			for (int gi = 0; gi < geos.size(); ++gi) {
				GeometryData geo = geos.get(gi);
				VertexData vd = geo.getVertices();
				Faces faces = geo.getFaceData().faces;
				Vec3Array pa = vd.positions;
				int[] fIndices = new int[pa.length];
				for (int f = 0, fn = faces.getNumFaces(); f < fn; ++f) {
					faces.get(f, fi);
					for (int v = 0; v < 3; ++v) {
						pa.get(fi[v], pos);
						if (t != null) t.multiply(pos, pos);
						builder.setVertex(v, pos.x, pos.y, pos.z);
					}
					// storeTriangle returns the built indices of the three corners just set. For a
					// face (4, 5, 6) that returns (0, 1, 2), fIndices[4] becomes 0, fIndices[5]
					// becomes 1 and fIndices[6] becomes 2; a vertex used by no face keeps 0.
					int[] indices = builder.storeTriangle();
					for (int v = 0; v < 3; ++v)
						fIndices[fi[v]] = indices[v];
				}
				vd.physic = true;
				geo.physicData = fIndices;
				if (vd.normals != null) normals = true;
			}
		}
		GeometryData gd = builder.build();
		VertexData vd = gd.getVertices();
		// A normals array sized to the built vertex count is allocated only if at least one source
		// geometry had normals.
		if (normals) vd.normals = new Vec3Array(vd.getNumVertices());
		if (transform != null) model.transform(transform);
		SoftBody.setPositions(softBody, vd.positions);
		SoftBody.setNormals(softBody, vd.normals);
		SoftBody.setFaces(softBody, gd.getFaceData().faces);
	}
}
