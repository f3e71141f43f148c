/*
 * Sets whether a model draws its bounding volume, using the flag fixed at construction; with
 * propagate, the same flag also goes to each model Utils.listModels returns for it.
 */
package ixledex.tool.plugin.action.impl.model;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

public class SetDrawBoundingVolumeAction implements IToolAction<IModule> {
    private final Model model;
    private final boolean drawBV;
    private final boolean propagate;

    public SetDrawBoundingVolumeAction(Model model, boolean drawBV, boolean propagate) {
        this.model = model;
        this.drawBV = drawBV;
        this.propagate = propagate;
    }

    @Override
    public void run(IModule accessor) {
        model.setDrawBoundingVolume(drawBV);
        // Without propagate, only the given model changes.
        if (propagate) {
            for (Model m : Utils.listModels(model)) {
                m.setDrawBoundingVolume(drawBV);
            }
        }
    }
}
