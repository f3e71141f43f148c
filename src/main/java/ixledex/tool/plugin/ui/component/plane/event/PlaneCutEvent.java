/*
 * Carries a cutting plane and a fill flag as a callback event, with both values fixed when it is
 * built.
 */
package ixledex.tool.plugin.ui.component.plane.event;

import ixledex.tool.plugin.event.ICallbackEvent;

import com.ixledex.math.Plane;

public class PlaneCutEvent implements ICallbackEvent {

    private final Plane plane;
    private final boolean fill;

    public PlaneCutEvent(Plane plane, boolean fill) {
        this.plane = plane;
        this.fill = fill;
    }
}
