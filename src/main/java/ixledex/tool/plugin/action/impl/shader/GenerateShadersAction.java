/*
 * Runs shader generation for one model as an asynchronous action, using the generator taken from
 * the tool settings through the module accessor, then tells the optional callback that it
 * succeeded.
 */
package ixledex.tool.plugin.action.impl.shader;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.action.AsyncAction;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.model.Model;

/**
 * Generates the shaders of the given model with the tool's shader generator.
 */
public class GenerateShadersAction extends AsyncAction<IModule> {
    private final Model model;
    private final IAnswer<Boolean> callback;

    public GenerateShadersAction(Model model, IAnswer<Boolean> callback) {
        this.model = model;
        this.callback = callback;
    }

    @Override
    protected boolean runAsync(IModule accessor) {
        accessor.getTool().getSettings().getShaderGenerator().generate(model);
        // The callback is only told true after generate returns, and runAsync reports true whether
        // or not a callback is given.
        if (callback != null) {
            callback.onValid(true);
        }
        return true;
    }
}
