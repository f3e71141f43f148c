/*
 * Builds a new material named after the given shader and makes it current in the Context. When a
 * surface is passed, a clone of it is added under the name "surface". The surface returned by
 * getSurface(null) then gets the shader.
 */
package ixledex.shader.action;

import ixledex.shader.ShaderModule;
import ixledex.tool.plugin.action.IToolAction;

import com.ixledex.material.ISurface;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.asset.AssetManager;

public class SetShaderFromSurfaceAction implements IToolAction<ShaderModule>
{
    private final AssetManager assets;
    private final MaterialShader shader;
    private final ISurface surface;

    public SetShaderFromSurfaceAction(final AssetManager assets, final MaterialShader shader, final ISurface surface)
    {
        this.assets = assets;
        this.shader = shader;
        this.surface = surface;
    }

    @Override
    public void run(final ShaderModule module)
    {
        // The second argument is true exactly when no surface is given.
        final Material material = new Material(shader.getName(), surface == null);
        if(surface != null)
        {
            // A clone is added instead of the caller's surface, so setting the shader below is
            // applied to the material's own copy.
            material.addSurface("surface", surface.clone());
        }

        final ISurface minSurface = material.getSurface(null);
        minSurface.setShader(shader);

        module.getContext().setMaterial(assets, material);
    }
}
