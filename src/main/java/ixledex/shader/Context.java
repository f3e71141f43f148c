/*
 * Holds the editor state that actions change and the UI reads: the lights, whether they are
 * relative to the model, and the current material with its asset manager. After injection,
 * postConstruct builds the light set and leaves only the first light enabled. setMaterial releases
 * the previous material's shader and assets before storing the new pair, then tells the
 * UiController. On exit it is called with nulls, so the last material is released too.
 */
package ixledex.shader;

import ixledex.shader.controller.UiController;
import ixledex.tool.plugin.event.OnExit;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.PostConstruct;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.asset.AssetManager;

public class Context
{
    private final ShaderModule shaderModule;
    private final UiController uiController;
    /**
     * Stays null until postConstruct runs, so getLights returns null if it is called before
     * injection finishes.
     */
    private Lights<Light> lights;
    private boolean lightRelToModel;
    private IMaterial material;
    private AssetManager assets;

    public Context(final ShaderModule shaderModule, final UiController uiController)
    {
        this.shaderModule = shaderModule;
        this.uiController = uiController;
    }

    public ShaderModule getShaderModule()
    {
        return shaderModule;
    }

    public UiController getUiController()
    {
        return uiController;
    }

    public Lights<Light> getLights()
    {
        return lights;
    }

    public void setLights(final Lights<Light> lights)
    {
        this.lights = lights;
    }

    /**
     * Return true if the lights are to be expressed relative to the model, else they
     * are in world space
     */
    public boolean isLightRelToModel()
    {
        return lightRelToModel;
    }

    public void setLightRelToModel(final boolean lightRelToModel)
    {
        this.lightRelToModel = lightRelToModel;
    }

    public IMaterial getMaterial()
    {
        return material;
    }

    public AssetManager getAssets()
    {
        return assets;
    }

    @PostConstruct
    private void postConstruct()
    {
        lights = Lights.create(4);
        // only use the first light
        for(int i = 1; i < lights.getNumLights(); ++i)
        {
            lights.getLight(i).setEnabled(false);
        }
    }

    public void setMaterial(final AssetManager assets, final IMaterial material)
    {
        final IMaterial old = this.material;
        // There is no old material on the first call or right after onExit, so the release step is
        // skipped.
        if(old != null)
        {
            destroy(old);
        }
        this.material = material;
        this.assets = assets;
        // This runs after both fields are set, so the controller reads the new material and
        // assets, which are both null on exit.
        uiController.onMaterialChanged();
    }

    private void destroy(final IMaterial material)
    {
        final ISurface surface = material.getSurface(null);

        final MaterialShader surfaceShader = surface.getShader();
        if(surfaceShader != null)
        {
            // The shader's assets are released only once its reference count reaches zero or
            // below; while it is still counted, they are kept.
            if(surfaceShader.getRefCount() <= 0)
            {
                surfaceShader.unreferenceAssets();
            }
        }
        // The shader is detached in every case, even when it keeps its assets, so the surface
        // never points at a shader that may be released.
        surface.setShader(null);

        material.unreferenceAssets();
    }

    @EventListener(value = OnExit.class)
    public void onExit()
    {
        setMaterial(null, null);
    }
}
