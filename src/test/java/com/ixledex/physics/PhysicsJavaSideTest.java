/*
 * Checks helpers of the physics wrappers that run in plain Java: the hinge frame built from a
 * pivot and an axis, and how an owner's transform becomes a collision placement. assertClose,
 * shared with PhysicWorldTest, compares vectors within 1e-4.
 */
package com.ixledex.physics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

import org.junit.Test;

/**
 * The parts of the physics wrappers that run without the native library.
 */
public class PhysicsJavaSideTest {

	@Test
	public void hingeFrameTurnsZOntoTheAxisAtThePivot() {
		final Vec3 pivot = new Vec3(1, 2, 3);
		// both branches: an axis mostly along z, and one mostly in the xy plane
		for (Vec3 axis : new Vec3[] {new Vec3(0, 0.6f, 0.8f), new Vec3(0, 0, -1), new Vec3(0.6f, 0.8f, 0), new Vec3(1, 0, 0)}) {
			final Transform frame = new Transform();
			Constraint.pivotAxisToTransform(frame, pivot, axis);
			// The frame must map the origin to the pivot, and local z (minus the pivot) onto the
			// axis.
			assertClose(pivot, frame.multiply(new Vec3(), new Vec3()));
			final Vec3 z = frame.multiply(new Vec3(), new Vec3(0, 0, 1)).subtract(pivot);
			assertClose(axis, z);
			// a proper rotation: x and y stay unit length and at right angles to the axis
			final Vec3 x = frame.multiply(new Vec3(), new Vec3(1, 0, 0)).subtract(pivot);
			final Vec3 y = frame.multiply(new Vec3(), new Vec3(0, 1, 0)).subtract(pivot);
			assertClose(z, new Vec3().cross(x, y));
			assertFalse(frame.hasScale());
		}
	}

	@Test
	public void collisionPlacementIgnoresScale() {
		final Transform owner = new Transform();
		owner.setPosition(new Vec3(4, 5, 6));
		owner.setScale(new Vec3(2, 2, 2));
		final Transform out = new Transform();
		// With null as second argument, the owner's scale of 2 is dropped and only its position
		// (4,5,6) is kept.
		CollisionObject.applyCollisionTransform(out, null, owner);
		assertFalse(out.hasScale());
		assertClose(new Vec3(4, 5, 6), out.getPosition(new Vec3()));
		// With a null owner as well, the result is the identity.
		CollisionObject.applyCollisionTransform(out, null, null);
		assertTrue(out.isIdentity());
	}

	static void assertClose(Vec3 expected, Vec3 actual) {
		assertTrue(expected + " != " + actual, expected.distance(actual) < 1e-4f);
	}
}
