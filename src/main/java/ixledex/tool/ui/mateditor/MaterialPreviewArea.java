package ixledex.tool.ui.mateditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.renderer.with.WithCameraSelector;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;

/** A {@link PreviewArea} rendering a single material. */
public class MaterialPreviewArea extends PreviewArea {
    /**
     * All-white lighting colours, so the preview shows the shader without any tint from the
     * surface.
     */
    public static MaterialStandard createMaterial () {
        final MaterialStandard material = new MaterialStandard("shader-preview-area");
        final SurfaceStandard surface = material.getSurfaceDefault();
        surface.ambient.setWhite();
        surface.diffuse.setWhite();
        surface.specular.setWhite();
        return material;
    }

    /** Default constructor creating a new MaterialPreviewArea without setting a current active material. The {@link #init(PluginTool,
     * IMaterial, Lights)} required to be called to set the current active material, otherwise the preview area won't be rendered. */
    public MaterialPreviewArea () {
        super();
        // The cast picks the IMaterial overload, since a bare null would be ambiguous between the
        // two init methods.
        init(null, (IMaterial)null, null);
    }

    /** Creates a Material from the specified {@link ISurface} and {@link MaterialShader} and sets it as new material for this preview
     * area.
     * @param tool The current active {@link PluginTool}. May be null.
     * @param surface The {@link ISurface} whose clone is added to the created material. May be null to use the default surface of the
     *           created material.
     * @param shader The MaterialShader whose shader sources will be used. May be null, then no material is set.
     * @param lights The {@link Lights} to apply to the shader preview. May be null to use the default lights. */
    public final void init (final PluginTool tool, final ISurface surface, final MaterialShader shader, final Lights<Light> lights) {
        final Material material;
        if (shader == null) {
            material = null;
        } else {
            // A copy of the shader is used, so the preview material does not share the caller's
            // instance.
            final MaterialShader shaderCopy = new MaterialShader(assets, shader.getName());
            shaderCopy.set(shader.getVertex(), shader.getFragment());

            // Uses a default surface only when none is given; otherwise a clone of the given
            // surface is added, so later edits to the caller's surface do not reach the preview.
            material = new Material(shader.getName(), surface == null);
            if (surface != null) { material.addSurface("surface", surface.clone()); }
            material.getSurface(null).setShader(shaderCopy);
        }
        init(tool, material, lights);
    }

    /** @param tool The current {@link PluginTool}. May be null.
     * @param material The current active {@link IMaterial}. May be null, then nothing is rendered.
     * @param lights The {@link Lights} to apply to the shader preview. May be null to use the default lights. */
    public final void init (final PluginTool tool, final IMaterial material, final Lights<Light> lights) {
        this.tool = tool;

        // The camera selector is created once, on the first call that has a tool, and is never
        // replaced afterwards.
        if (tool != null && withCameraSelector == null) {
            withCameraSelector = new WithCameraSelector(tool);
            withCameraSelector.bindToWidget(this);
        }

        // Passing the same material again does nothing further; notably the lights are kept even
        // if new ones are passed.
        if (this.material == material) { return; }
        this.material = material;
        materialOrModelChanged = true;
        this.lights = lights == null ? getDefaultLightManager() : lights;
    }

    @Override
    protected boolean emptyRendering () {
        return material == null;
    }

    public final Material getMaterial () {
        // Throws ClassCastException if the material was set through init as an IMaterial that is
        // not a Material.
        return (Material)material;
    }
}
