/*
 * Sets the active flag on the current model's animation graph and recursively on every child
 * model's graph. Nothing happens when no model is loaded.
 */
package ixledex.viewer.action;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.viewer.ViewerModule;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.model.Model;

public class SetAnimationActiveAction implements IToolAction<ViewerModule> {

	private final boolean active;

	public SetAnimationActiveAction(boolean active) {
		this.active = active;
	}

	@Override
	public void run(ViewerModule module) {
		Model model = module.getModel();
		if(model != null) {
			setAnimationActive(model);
		}
	}

	/**
	 * Walks the tree depth-first; a model without an animation graph is skipped, but its children
	 * are still visited.
	 */
	private void setAnimationActive(Model model) {
		AnimGraph animGraph = model.getAnimationContext().getAnimGraph();
		if(animGraph != null) {
			animGraph.setActive(active);
		}
		for(Model subModel : model.getChilds()) {
			setAnimationActive(subModel);
		}
	}

}
