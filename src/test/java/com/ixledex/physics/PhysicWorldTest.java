package com.ixledex.physics;

import static com.ixledex.physics.PhysicsJavaSideTest.assertClose;
import static org.junit.Assert.assertEquals;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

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
		final int[] steps = {0};
		world.setStepListener(new IStepListener() {
			@Override
			public void onPreStep(long timeStepMillis) {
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
		world.update(1);
		assertEquals(3, steps[0]);
		world.destroy();
	}

	@Test
	public void aBodyGivesBackItsOwnersPlaceThroughItsShapesOffset() {
		final PhysicWorld world = new PhysicWorld();
		final CollisionShape offset = world.createBoxCollisionShape(new Vec3(2, 2, 2));
		final Transform local = new Transform();
		local.setPosition(new Vec3(0, 1, 0));
		offset.setTransform(local);
		final Transform owner = new Transform();
		owner.setPosition(new Vec3(1, 2, 3));
		final RigidBody body = world.createRigidBody(offset, owner, 1f);
		world.addCollisionObject(body);
		assertClose(new Vec3(1, 2, 3), body.getTransform(new Transform()).getPosition(new Vec3()));
		// another shape, without an offset: the owner stays where it is
		body.setCollisionShape(world.createBoxCollisionShape(new Vec3(1, 1, 1)));
		assertClose(new Vec3(1, 2, 3), body.getTransform(new Transform()).getPosition(new Vec3()));
		world.destroy();
	}
}
