/*
 * Runs a preconfigured model optimizer asynchronously, then tells the viewer controller that the
 * model changed. Each static factory builds an optimizer for one task: best options, removing
 * unused data, pre-transforming, reformatting, removing animation, or compressing animation. Every
 * factory enables vertex-range optimization. runAsync also passes the component configuration's
 * Z-up flag to the optimizer.
 */
package ixledex.viewer.action;

import ixledex.tool.plugin.action.AsyncAction;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;
import ixledex.viewer.ViewerModule;

import com.ixledex.model.Model;
import com.ixledex.model.util.Optimizer;

public class OptimizeAction extends AsyncAction<ViewerModule> {

	private final Optimizer optimizer;
	private final Model model;

	public OptimizeAction(Optimizer optimizer, Model model) {
		this.optimizer = optimizer;
		this.model = model;
	}

	/**
	 * Starts from the options the optimizer chooses for this model, then forces on vertex range,
	 * hidden-object removal and removal of maps that were not loaded.
	 */
	public static OptimizeAction bestOptions(Model model) {
		Optimizer optimizer = Optimizer.getBestOptions(model);
		optimizer.setOptimizeVertexRange(true);
		optimizer.setRemoveHiddenObject(true);
		optimizer.setRemoveMapNotLoaded(true);
		return new OptimizeAction(optimizer, model);
	}

	public static OptimizeAction removeUnused(Model model) {
		Optimizer optimizer = new Optimizer();
		optimizer.setOptimizeVertexRange(true);
		optimizer.setRemoveHiddenObject(true);
		optimizer.setRemoveEmptyObject(true);
		optimizer.setRemoveUnusedMaterial(true);
		optimizer.setRemoveMapNotLoaded(true);
		optimizer.setMergeDuplicatedMaterials(true);
		optimizer.setRemoveUnusedVertexAttributes(true);
		return new OptimizeAction(optimizer, model);
	}

	/**
	 * Enables only transform-all and vertex range; no other option is set on this fresh optimizer.
	 */
	public static OptimizeAction transform(Model model) {
		Optimizer optimizer = new Optimizer();
		optimizer.setOptimizeVertexRange(true);
		optimizer.setTransformAll(true);
		return new OptimizeAction(optimizer, model);
	}

	public static OptimizeAction reformat(Model model) {
		Optimizer optimizer = new Optimizer();
		optimizer.setOptimizeVertexRange(true);
		optimizer.setFlattenModelHierarchy(true);
		optimizer.setFlattenMeshHierarchy(true);
		optimizer.setMergeMeshPerMaterialId(true);
		return new OptimizeAction(optimizer, model);
	}

	public static OptimizeAction removeAnimation(Model model) {
		Optimizer optimizer = new Optimizer();
		optimizer.setOptimizeVertexRange(true);
		optimizer.setRemoveAnimation(true);
		return new OptimizeAction(optimizer, model);
	}

	/**
	 * The level is passed through exactly as given; no range check is done here.
	 */
	public static OptimizeAction animationCompression(Model model, int level) {
		Optimizer optimizer = new Optimizer();
		optimizer.setOptimizeVertexRange(true);
		optimizer.setAnimationCompressionLevel(level);
		return new OptimizeAction(optimizer, model);
	}

	@Override
	protected boolean runAsync(ViewerModule module) {
		ComponentConfiguration config = module.getSettings().getComponentConfiguration();
		optimizer.optimize(model, config.isZUp());
		// The notification comes after optimize, so listeners see the modified model; the method
		// returns true unconditionally.
		module.getViewerController().onModelChanged();
		return true;
	}
}
