/*
 * Applies the two-sided flag fixed at construction to the model's materials through Utils; the
 * accessor given to run is not used.
 */
package ixledex.tool.plugin.action.impl.material;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

public class SetMaterialTwoSidedAction implements IToolAction<IModule> {
    private final Model model;
    private final boolean twoSided;

    public SetMaterialTwoSidedAction(Model model, boolean twoSided) {
        this.model = model;
        this.twoSided = twoSided;
    }

    @Override
    public void run(IModule accessor) {
        // Each run applies the same captured model and flag.
        Utils.setMaterialsTwoSided(model, twoSided);
    }
}
