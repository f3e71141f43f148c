/*
 * Each test builds its own PhysicWorld under Robolectric, creates shapes and bodies through it,
 * checks what the wrappers report back, and destroys the world at the end. Vectors are compared
 * within 1e-4 by assertClose from PhysicsJavaSideTest.
 */
package com.ixledex.physics;

import static com.ixledex.physics.PhysicsJavaSideTest.assertClose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the physics wrappers that the simulation rests on, run on the stand-in library
 * (stubs/Bullet).
 */
@RunWith(RobolectricTestRunner.class)
public class PhysicWorldTest {

	@Test
	public void updateStepsInFixedStepsAndCarriesTheRest() {
		final PhysicWorld world = new PhysicWorld();
		// An array, so the anonymous listener can count into it.
		final int[] steps = {0};
		world.setStepListener(new IStepListener() {
			@Override
			public void onPreStep(long timeStepMillis) {
				// Every step must be given exactly 16 ms.
				assertEquals(16, timeStepMillis);
			}

			@Override
			public void onPostStep() {
				steps[0]++;
			}
		});
		// 60 fps: 16 ms a step; 40 ms give two steps and leave 8
		world.update(40);
		assertEquals(2, steps[0]);
		// 16 ms waiting are not more than a step
		world.update(8);
		assertEquals(2, steps[0]);
		// 17 ms waiting exceed one step, so the third step runs.
		world.update(1);
		assertEquals(3, steps[0]);
		world.destroy();
	}

	@Test
	public void aBodyGivesBackItsOwnersPlaceThroughItsShapesOffset() {
		final PhysicWorld world = new PhysicWorld();
		// A box shape whose local transform lifts it by 1 in y.
		final CollisionShape offset = world.createBoxCollisionShape(new Vec3(2, 2, 2));
		final Transform local = new Transform();
		local.setPosition(new Vec3(0, 1, 0));
		offset.setTransform(local);
		final Transform owner = new Transform();
		owner.setPosition(new Vec3(1, 2, 3));
		// The owner stands at (1,2,3) with mass 1. Through the shape's offset, reading the body's
		// transform must still give the owner's (1,2,3), not the lifted (1,3,3).
		final RigidBody body = world.createRigidBody(offset, owner, 1f);
		world.addCollisionObject(body);
		assertClose(new Vec3(1, 2, 3), body.getTransform(new Transform()).getPosition(new Vec3()));
		// another shape, without an offset: the owner stays where it is
		body.setCollisionShape(world.createBoxCollisionShape(new Vec3(1, 1, 1)));
		assertClose(new Vec3(1, 2, 3), body.getTransform(new Transform()).getPosition(new Vec3()));
		world.destroy();
	}

	@Test
	public void capsulesAndCylindersStandOnTheirHalfHeight() {
		final PhysicWorld world = new PhysicWorld();
		// a capsule's height is that of its straight part; its bottom is a radius below that part
		final Capsule capsule = Capsule.empty();
		// Radius 0.5, height 2. The straight part ends 1 below the centre, so the bottom is 1 +
		// 0.5 = 1.5 below, at y -1.5.
		world.createCapsuleCollisionShape(0.5f, 2f).getCapsule(capsule);
		assertEquals(2f, capsule.getHeight(), 0f);
		assertClose(new Vec3(0, -1.5f, 0), capsule.getBottom(new Vec3()));
		// a cylinder, resized, is centred on its origin
		final CollisionShape shape = world.createCylinderCollisionShape(0.5f, 2f);
		// Resized from radius 0.5 and height 2 to radius 1 and height 4; half of 4 puts the bottom
		// at y -2.
		world.updateCylinderCollisionShape(shape, 1f, 4f);
		final Cylinder cylinder = Cylinder.empty();
		shape.getCylinder(cylinder);
		assertEquals(1f, cylinder.getRadius(), 0f);
		assertEquals(4f, cylinder.getHeight(), 0f);
		assertClose(new Vec3(0, -2, 0), cylinder.getBottom(new Vec3()));
		world.destroy();
	}

	@Test
	public void aCompoundHoldsItsChildrenButNoCompound() {
		final PhysicWorld world = new PhysicWorld();
		final CollisionShape compound = world.createCompoundShape();
		final CollisionShape sphere = world.createSphereCollisionShape(1f);
		final Transform local = new Transform();
		local.setPosition(new Vec3(0, 1, 0));
		// The sphere sits 1 above the compound's origin, and the child transform read back must
		// equal that local transform.
		compound.addChildShape(local, sphere);
		assertEquals(1, compound.getNumChildShapes());
		assertSame(sphere, compound.getChildShape(0));
		final Transform child = new Transform();
		compound.getChildTransform(0, child);
		assertEquals(local, child);
		// Both a compound inside a compound and a child added to a sphere throw
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> compound.addChildShape(local, world.createCompoundShape()));
		assertThrows(IllegalStateException.class, () -> sphere.addChildShape(local, world.createBoxCollisionShape(new Vec3(1, 1, 1))));
		// a destroyed child is no shape any more
		sphere.destroy();
		assertNull(compound.getChildShape(0));
		world.destroy();
	}

	@Test
	public void aTriangleMeshBodyStaysStatic() {
		final PhysicWorld world = new PhysicWorld();
		final GeometryBuilder triangle = new GeometryBuilder();
		triangle.setVertex(0, 0, 0, 0);
		triangle.setVertex(1, 1, 0, 0);
		triangle.setVertex(2, 0, 1, 0);
		triangle.storeTriangle();
		// One stored triangle, so the BVH shape must report exactly one face.
		final CollisionShape mesh = world.createBvhTriangleCollisionShape(triangle.build());
		assertEquals(1, mesh.getBvhTriangles().getFaceData().getNumFaces());
		// A body made with mass 0 on a triangle-mesh shape refuses any later mass with
		// IllegalArgumentException.
		final RigidBody body = world.createRigidBody(mesh, new Transform(), 0f);
		assertThrows(IllegalArgumentException.class, () -> body.setMass(1f));
		world.destroy();
	}
}
