/*
 * Opens the shader module and configures it for one material shader, passing the external flag to
 * openNextModule unchanged. The viewer's lights and light-relative-to-model setting are applied
 * first. Then the shader is set together with the model's assets and the material's surface.
 */
package ixledex.viewer.action.ui;

import ixledex.shader.ShaderModule;
import ixledex.shader.action.SetLightsAction;
import ixledex.shader.action.SetShaderFromSurfaceAction;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.viewer.Settings;
import ixledex.viewer.ViewerModule;

import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.Model;

public class OpenShaderEditorAction implements IToolAction<ViewerModule> {

	private final MaterialShader shader;
	private final IMaterial material;
	private final boolean external;

	public OpenShaderEditorAction(MaterialShader shader, IMaterial material, boolean external) {
		this.shader = shader;
		this.material = material;
		this.external = external;
	}

	@Override
	public void run(ViewerModule module) {
		PluginTool tool = module.getTool();
		Settings settings = module.getSettings();
		Model model = module.getModel();
		// The callback runs on the target module. A null model or null material yields null assets
		// or a null surface rather than failing here.
		tool.openNextModule(ShaderModule.class, targetModule->{
			new SetLightsAction(settings.getLights(), settings.isLightRelToModel()).run(targetModule);
			new SetShaderFromSurfaceAction(model != null ? model.assets : null, shader, material != null ? material.getSurface(null) : null).run(targetModule);
		}, external);
	}

}
