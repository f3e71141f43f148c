/*
 * Turns the renderer's clipping on or off. When enabled it installs two fixed planes; when
 * disabled it clears the plane list by passing null.
 */
package ixledex.viewer.action;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.viewer.ViewerModule;

import com.ixledex.math.Plane;
import com.ixledex.scene.clipping.ClippingManager;
import com.ixledex.util.Array;

public class EnableClippingPlaneAction implements IToolAction<ViewerModule> {

	private final boolean enabled;

	public EnableClippingPlaneAction(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void run(ViewerModule module) {
		ClippingManager clippingManager = module.getRenderer().getClippingManager();
		if(enabled) {
			Array<Plane> planes = new Array<>();
			// Two planes built from unit x and unit z coefficients, with zeros in the other
			// components.
			planes.add(new Plane(1, 0, 0, 0));
			planes.add(new Plane(0, 0, 1, 0));
			clippingManager.setClippingPlanes(planes);
		} else {
			clippingManager.setClippingPlanes(null);
		}
		
	}

}
