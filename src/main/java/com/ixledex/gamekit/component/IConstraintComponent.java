package com.ixledex.gamekit.component;

import com.ixledex.physics.Constraint;

/**
 * A constraint between the rigid body of its game object and another one.
 */
public interface IConstraintComponent extends IComponent {

    /**
     * @return the constraint in the physic world, or null while the game object is not started
     */
    public Constraint getConstraint();
}
