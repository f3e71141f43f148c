package collada;

import com.ixledex.gamekit.component.Dof6ConstraintComponent;
import com.ixledex.physics.constraints.Dof6SpringConstraint;

/** Task that adds the pending spring constraint to the physic world. */
public final class AddConstraintTask implements Runnable {
    /**
     * Holds the component whose owner's game screen provides the physics world.
     */
    private Dof6ConstraintComponent component;
    private Dof6SpringConstraint constraint;

    /** Create a new add constraint task.
     * @param dof6ConstraintComponent the owning component
     * @param dof6SpringConstraint the constraint to add */
    public AddConstraintTask(Dof6ConstraintComponent dof6ConstraintComponent, Dof6SpringConstraint dof6SpringConstraint) {
        this.component = dof6ConstraintComponent;
        this.constraint = dof6SpringConstraint;
    }

    @Override
    public final void run() {
        // Resolves the physics world only when the task runs, so the owner must be attached to a
        // game screen by that time.
        Dof6ConstraintComponent.getOwner(component).getGameScreen().getPhysic().addConstraint(constraint);
    }
}
