package com.ixledex.physics;

/**
 * User code run by the physic world inside each simulation step.
 */
public interface IAction {

	/**
	 * @param world the world that runs the step
	 * @param deltaTimeStep the length of the step in seconds
	 */
	public void updateAction(PhysicWorld world, float deltaTimeStep);
}
