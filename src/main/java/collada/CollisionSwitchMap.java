/*
 * Holds tables that turn enum ordinals into small fixed case numbers for switch statements. Shape
 * kinds map to 1 to 8 and activation states map to 1 to 5. Each entry is set in its own try block,
 * so a constant missing at run time leaves its slot at 0 instead of stopping class loading.
 */
package collada;

import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;

public final class CollisionSwitchMap {

	/**
	 * Sized by the enum's current constant count, so every ordinal is a valid index. Unlisted
	 * constants read 0.
	 */
	public static final int[] SHAPE_TYPE_CASES = new int[CollisionShape.Type.values().length];
	public static final int[] ACTIVATION_STATE_CASES;

	static {
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.plane.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.box.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.sphere.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.cylinder.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.capsule.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.convexHull.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.bvhTriangles.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.compound.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		// Assigned here, not at its declaration, because it is final and set in the static block.
		ACTIVATION_STATE_CASES = new int[CollisionObject.ActivationState.values().length];
		try {
			ACTIVATION_STATE_CASES[CollisionObject.ActivationState.activeTag.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			ACTIVATION_STATE_CASES[CollisionObject.ActivationState.islandSleeping.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			ACTIVATION_STATE_CASES[CollisionObject.ActivationState.wantsDeactivation.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			ACTIVATION_STATE_CASES[CollisionObject.ActivationState.disableDeactivation.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			ACTIVATION_STATE_CASES[CollisionObject.ActivationState.disableSimulation.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
	}

}
