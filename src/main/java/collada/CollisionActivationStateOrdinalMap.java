/*
 * Builds a lookup, indexed by ordinal(), that turns the five listed ActivationState constants into
 * case numbers 1 to 5 in statement order, so the numbers do not follow the enum's own order.
 */
package collada;

import com.ixledex.physics.CollisionObject;

public final class CollisionActivationStateOrdinalMap {

	public static final int[] ACTIVATION_STATE_CASES = new int[CollisionObject.ActivationState.values().length];

	static {
		// Each assignment has its own try, so a constant missing from the enum at run time skips
		// only its entry and class loading still succeeds.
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
