package com.ixledex.physics;

/**
 * An object that puts its own collision objects or actions into a physic world and takes them out
 * again.
 */
public interface IController {

	/**
	 * Attaches this controller to the world.
	 */
	public void add(PhysicWorld world);

	/**
	 * Detaches this controller from the world.
	 * 
	 * @return true when it was detached
	 */
	public boolean remove(PhysicWorld world);
}
