/*
 * Bridges a Java IAction into the native physics step: the constructor allocates a native action
 * holding this wrapper, and the native side calls updateAction on it each step. destroy frees that
 * native action once.
 */
package com.ixledex.physics;

/**
 * Native action that the physic world runs in each step; it forwards the step to the wrapped
 * {@link IAction}.
 */
final class ActionInterface implements INative {

	private static native long nAlloc(ActionInterface actionInterface);

	private static native void nDelete(long actionId);

	/**
	 * Zero once destroyed.
	 */
	long actionId;

	private final PhysicWorld physicWorld;

	private final IAction action;

	ActionInterface(PhysicWorld physicWorld, IAction action) {
		PhysicWorld.assertNotNull(action);
		this.physicWorld = physicWorld;
		this.action = action;
		// The native action keeps this object and calls updateAction from the step.
		this.actionId = nAlloc(this);
		PhysicWorld.assertNotNull(this.actionId);
	}

	@Override
	public final void destroy() {
		// Zeroing the id makes a second destroy a no-op and lets the id checks elsewhere detect
		// use after destroy.
		if (actionId != 0L) {
			nDelete(actionId);
			actionId = 0L;
		}
	}

	/**
	 * Called from the native side in each simulation step.
	 */
	final void updateAction(float deltaTimeStep) {
		// Passes on the world given at construction, not one chosen by the native caller.
		action.updateAction(physicWorld, deltaTimeStep);
	}
}
