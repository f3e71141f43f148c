/*
 * Makes a standard preview material current, with a shader generated for its default surface. The
 * generator uses a default config, and the shader is attached to the surface before setMaterial
 * runs, so the Context never holds the material without its shader. setMaterial also releases the
 * previous material.
 */
package ixledex.shader.action;

import ixledex.shader.ShaderModule;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.ui.mateditor.MaterialPreviewArea;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderParam;

public class SetDefaultShaderAction implements IToolAction<ShaderModule>
{
    @Override
    public void run(final ShaderModule module)
    {
        // create the material
        final AssetManager assets = module.getTool().getUI().getAssets();
        final MaterialStandard standardMaterial = MaterialPreviewArea.createMaterial();

        // and default shader for it
        final SurfaceStandard surface = standardMaterial.getSurfaceDefault();
        final ShaderGeneratorConfig config = new ShaderGeneratorConfig();
        final ShaderParam shaderParam = ShaderParam.of(surface, false, false, false);
        final MaterialShader shader = new ShaderGenerator(config).generate(assets, shaderParam);
        surface.setShader(shader);
        // release is called only after setShader, so the shader is already attached to the surface
        // when this handle is let go.
        shader.release();

        module.getContext().setMaterial(assets, standardMaterial);
    }
}
