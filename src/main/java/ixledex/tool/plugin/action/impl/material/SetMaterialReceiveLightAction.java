/*
 * Applies the receive-light flag fixed at construction to the model's materials through Utils; the
 * accessor given to run is not used.
 */
package ixledex.tool.plugin.action.impl.material;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

public class SetMaterialReceiveLightAction implements IToolAction<IModule> {
    private final Model model;
    private final boolean receiveLight;

    public SetMaterialReceiveLightAction(Model model, boolean receiveLight) {
        this.model = model;
        this.receiveLight = receiveLight;
    }

    @Override
    public void run(IModule accessor) {
        // Rerunning applies the same captured value, since the model and the flag are final.
        Utils.setMaterialsReceiveLight(model, receiveLight);
    }
}
