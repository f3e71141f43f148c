/*
 * Checks two gamekit helpers against hand-placed scenes. PhysicUtil.modelToGeometry gets a model
 * whose level 0 holds a positioned root mesh with a child, and whose level 1 holds one empty mesh.
 * The merged result must carry world-space positions, with shared corners merged. FreeCamera is
 * given a look-at matrix and must move its object while the object's scale survives.
 */
package com.ixledex.gamekit.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.gamekit.GameObject;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;

import java.util.HashSet;

import org.junit.Test;

public class GameUtilTest {

	/**
	 * Builds one face over the three corners given as nine floats, x, y, z per corner.
	 */
	private static GeometryData triangle(float... xyz) {
		final VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(xyz);
		return new GeometryData(new FaceData(new Faces(new int[] {0, 1, 2}), vertices), 0);
	}

	private static Mesh mesh(float x, float y, float z) {
		final Mesh mesh = new Mesh();
		final Transform t = new Transform();
		t.setPosition(new Vec3(x, y, z));
		mesh.setTransform(t);
		return mesh;
	}

	@Test
	public void collisionGeometryMergesAllMeshesOfTheLevel() {
		// The root sits at x = 10, so every root corner, and through the parent every child
		// corner, is shifted by 10 in x.
		final Mesh root = mesh(10, 0, 0);
		root.addGeometry(triangle(0, 0, 0, 1, 0, 0, 0, 1, 0));
		// shares an edge with the first triangle
		root.addGeometry(triangle(1, 0, 0, 0, 1, 0, 1, 1, 0));
		// a child mesh is placed by its parent
		final Mesh child = mesh(0, 5, 0);
		child.addGeometry(triangle(0, 0, 0, 1, 0, 0, 0, 0, 1));
		root.addChild(child);
		final Model model = new Model(new AssetManager());
		model.addMesh(0, root);
		final Array<Mesh> coarse = new Array<>();
		coarse.add(mesh(0, 0, 0));
		model.setMeshes(1, coarse);
		// poses the meshes
		model.update(0);

		final GeometryData g = PhysicUtil.modelToGeometry(model, 0);
		assertEquals(3, g.getFaceData().faces.getNumFaces());
		final Vec3Array positions = g.getVertices().positions;
		final HashSet<Vec3> points = new HashSet<>();
		for (int i = 0; i < positions.length; i++) {
			points.add(positions.get(i, new Vec3()));
		}
		// Nine corners go in but 7 come out: the two root triangles share (1,0,0) and (0,1,0),
		// which leaves 4, plus the child's 3.
		assertEquals(7, positions.length);
		// (11,1,0) is the root corner (1,1,0) moved by the root; (10,5,1) is the child corner
		// (0,0,1) moved by the child's 5 in y and the parent's 10 in x.
		assertTrue(points.contains(new Vec3(11, 1, 0)));
		assertTrue(points.contains(new Vec3(10, 5, 1)));

		// Level 1 holds only a mesh with no geometry, so its merged result has no faces.
		assertEquals(0, PhysicUtil.modelToGeometry(model, 1).getFaceData().faces.getNumFaces());
	}

	@Test
	public void freeCameraMovesItsObjectKeepingTheScale() {
		final GameObject o = new GameObject();
		final Transform t = new Transform();
		t.setScale(new Vec3(2, 2, 2));
		o.setTransform(t);
		final FreeCamera camera = new FreeCamera(o);

		final Transform eye = new Transform();
		eye.setPosition(new Vec3(3, 4, 5));
		final Mat4x4 view = eye.getLookAtMatrix(new Mat4x4());
		camera.setLookAt(view);
		// Reads the object's transform back into t, replacing the scale set above, so the checks
		// see what the camera left.
		o.getTransform(t);
		assertEquals(new Vec3(2, 2, 2), t.getScale(new Vec3()));
		assertEquals(new Vec3(3, 4, 5), t.getPosition(new Vec3()));
		assertArrayEquals(view.m, camera.getLookAt(new Mat4x4()).m, 1e-4f);
	}
}
