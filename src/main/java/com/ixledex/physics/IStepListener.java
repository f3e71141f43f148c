/*
 * Callback pair called before and after each fixed simulation step of a PhysicWorld.
 */
package com.ixledex.physics;

/**
 * Notified around each fixed simulation step of a {@link PhysicWorld}.
 */
public interface IStepListener {

	/**
	 * @param timeStepMillis the length of the step about to run, in milliseconds
	 */
	public void onPreStep(long timeStepMillis);

	public void onPostStep();
}
