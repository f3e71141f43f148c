package com.ixledex.gamekit.component;

/**
 * A constraint between the rigid body of its game object and another one.
 */
public interface IConstraintComponent extends IComponent {
}
