package ixledex.tool.ui.mateditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.mateditor.MapListPanel.MapListCallback;

import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/** A material editor consisting of 4 components.
 * <ul>
 * <li>{@link MaterialProperties} to edit the shading properties</li>
 * <li>{@link MapListPanel} to edit the map list of the material</li>
 * <li>{@link MaterialShaderPanel} to edit a shader</li>
 * <li>{@link MaterialUsedBy} to list the objects using the material</li>
 * </ul> */
@WidgetXml("/ixledex/tool/ui/mateditor/mat-editor.ui.xml")
public class MaterialEditor extends TabPanel implements MapListCallback, IDestroyable {
    /** This is the asset manager where the textures are retrieved to set the textures to a map in {@link MapListPanel}. */
    AssetManager assets;
    /**
     * Required by init, which throws if it is still unset.
     */
    private MaterialEditorCallback callback;
    /** The {@link MapListPanel} to edit the textures of the material */
    @BindToName("mateditor-maps")
    private MapListPanel maps;
    /** The material being modified */
    IMaterial material;
    /** This is the model owning the material. */
    Model model;
    /** The {@link MaterialProperties} panel to edit material properties via ui widgets */
    @BindToName("mateditor-properties")
    private MaterialProperties properties;
    /** The {@link MaterialShaderPanel} */
    @BindToName("mateditor-shader")
    private MaterialShaderPanel shader;
    private PluginTool tool;
    /** The {@link MaterialUsedBy} panel. */
    @BindToName("mateditor-usedby")
    private MaterialUsedBy usedBy;

    /** Initialize this MaterialEditor. The {@link MaterialEditorCallback} must be set before calling this method.
     * @param tool The current {@link PluginTool}.
     * @param model The model which owns the material. May be null if the material isn't registered in a model.
     * @param material The Material which will be modified. May be null.
     * @throws IllegalStateException if no callback is set. */
    public void init (final PluginTool tool, final Model model, final IMaterial material) {
        // The callback has to be set first because properties.init receives it.
        if (callback == null) { throw new IllegalStateException(); }
        this.tool = tool;
        this.model = model;
        this.material = material;
        assets = model == null ? null : model.assets;

        properties.init(this, callback);
        // Only the map list of the default surface, the one taken for a null key, is edited here.
        maps.init(tool, material == null ? null : material.getSurface(null).getMapList(), model == null ? null : model.assets);
        shader.init(this);
        usedBy.init(this);
        // The shader tab, at index 2, is only usable when the model supplies an asset manager.
        setTabEnabled(2, assets != null);
    }

    /** @see MaterialShaderPanel#onUpdateShader() */
    public final void updateShaders () {
        shader.onUpdateShader();
    }

    /** @see MapListPanel#onUpdateTexture() */
    public final void updateTextures () {
        maps.onUpdateTexture();
    }

    /** Simply sets the {@link MaterialEditorCallback}. */
    public final void setCallback (final MaterialEditorCallback callback) {
        this.callback = callback;
    }

    /** @return The set {@link MaterialEditorCallback}. */
    public final MaterialEditorCallback getCallback () {
        return callback;
    }

    /** Calls {@link MaterialEditorCallback#showMeshDialog(Mesh)}. */
    public final void showMeshDialog (final Mesh mesh) {
        if (callback != null) { callback.showMeshDialog(mesh); }
    }

    /** Calls {@link MaterialEditorCallback#showShaderGenerator()}. */
    public final void showShaderGenerator () {
        if (callback != null) { callback.showShaderGenerator(); }
    }

    /** Calls {@link MaterialEditorCallback#showShaderEditor(MaterialShader, IMaterial, boolean)}.
     *
     * @param shader The {@link MaterialShader} to edit.
     * @param material The Material passed to the callback.
     * @param committable The flag passed to the callback. */
    public final void showShaderEditor (final MaterialShader shader, final IMaterial material, final boolean committable) {
        if (callback != null) { callback.showShaderEditor(shader, material, committable); }
    }

    /** Calls {@link MaterialEditorCallback#updateMaterialTree()}. */
    public final void updateMaterialTree () {
        if (callback != null) { callback.updateMaterialTree(); }
    }

    @Override
    public void destroy (final IGLApi gl) {
        // Only the shader panel holds GL resources that have to be freed here.
        shader.destroy(gl);
    }

    /** Calls {@link MaterialEditorCallback#refreshShader()}. */
    @Override
    public final void refreshShader () {
        if (callback != null) { callback.refreshShader(); }
    }

    @BindAutoInit
    public final void widgetAutoInit () {
        bindTo(this);
        setTabTitle(0, TTxt.properties);
        setTabTitle(1, TTxt.maps);
        setTabTitle(2, TTxt.shader);
        setTabTitle(3, TTxt.usedBy);

        // Set during widget auto-init, before init, so MapListPanel.init sees a callback and can
        // enable its open button.
        maps.setCallback(this);
    }

    public interface MaterialEditorCallback {
        void refreshShader ();

        void showMeshDialog (Mesh mesh);

        void showShaderEditor (MaterialShader shader, IMaterial material, boolean committable);

        void showShaderGenerator ();

        void updateMaterialTree ();
    }

    public final PluginTool getTool () {
        return tool;
    }

    /**
     * Kept intentionally empty; selecting a texture needs no action at this level.
     */
    @Override
    public void onTextureSelected (final Texture texture) {
    }
}
