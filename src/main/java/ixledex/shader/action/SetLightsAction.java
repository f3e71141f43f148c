/*
 * Replaces the Context's lights and the flag for model-relative lighting. The lights object is
 * stored as given, not copied, so later changes to it show in the Context.
 */
package ixledex.shader.action;

import ixledex.shader.ShaderModule;
import ixledex.tool.plugin.action.IToolAction;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;

public class SetLightsAction implements IToolAction<ShaderModule>
{
    private final Lights<Light> lights;
    private final boolean lightRelToModel;

    public SetLightsAction(final Lights<Light> lights, final boolean lightRelToModel)
    {
        this.lights = lights;
        this.lightRelToModel = lightRelToModel;
    }

    @Override
    public void run(final ShaderModule module)
    {
        module.getContext().setLights(lights);
        module.getContext().setLightRelToModel(lightRelToModel);
    }
}
