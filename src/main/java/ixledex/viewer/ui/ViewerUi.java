/*
 * Builds and drives the viewer screen: reload reads the UI layout, binds its named widgets into
 * this object's fields, then wires listeners, colours and translated texts before handing the
 * bound UI to the viewer controller. After that, update is called repeatedly to advance the
 * animation panel, refresh a model statistics label at most every five seconds while it is
 * visible, and fill a debug label with frame, batch and memory figures. Language changes rebuild
 * the level-of-detail choices, force a statistics refresh and rebuild the debug format. Shared
 * state between these paths is the refresh delay counter and the debug format string.
 */
package ixledex.viewer.ui;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.event.OnLangChangedEvent;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.component.camera.CameraOrientationComponent;
import ixledex.tool.plugin.ui.component.model.export.ModelExportComponent;
import ixledex.tool.plugin.ui.loading.ProgressLabel;
import ixledex.tool.plugin.ui.widget.Panel3D;
import ixledex.tool.plugin.ui.widget.PanelExtensible;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.animslide.AnimationSlides;
import ixledex.tool.ui.importer.ModelImport;
import ixledex.tool.ui.lighteditor.LightEditor;
import ixledex.tool.ui.mateditor.MaterialEditor;
import ixledex.tool.ui.mesheditor.MeshEditor;
import ixledex.tool.ui.modeleditor.ModelEditor;
import ixledex.tool.ui.shadergen.ShaderGenPanel;
import ixledex.tool.ui.texeditor.TextureEditor;
import ixledex.tool.ui.widget.Choice;
import ixledex.viewer.Settings;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.ViewerTxt;
import ixledex.viewer.controller.ViewerController;

import com.ixledex.math.Color4;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.Array;
import com.ixledex.util.TimerSystem;

public class ViewerUi implements IDestroyable {
    /**
     * Minimum milliseconds of visible time between two model statistics refreshes in update;
     * despite the name it is a period, not a rate.
     */
    private static final int MODEL_INFO_UPDATE_FREQUENCY = 5000; // ms

    private final PluginTool tool;
    private final ViewerModule module;
    private final ViewerController viewerController;
    private final Settings settings;
    private final ModelExportComponent modelExportComponent;

    /**
     * Milliseconds accumulated since the last statistics refresh; it only grows while the
     * modelInfo label is visible, and dirtyModelInfo pushes it past the threshold to force a
     * refresh.
     */
    private long updateModelInfoDelay;

    private ModelImport modelImport;

    /**
     * Root widget read from the layout file in reload; it stays null until reload has run.
     */
    private Widget contents;
    /**
     * This and every other field marked with BindToName is filled by contents.bindTo(this) in
     * reload, so these fields are null before the first reload.
     */
    private @BindToName("viewer-tree")
    TreeWidget<Object> tree;
    private @BindToName("viewer-render")
    Panel3D render;
    private @BindToName("viewer-loading")
    ProgressLabel loading;
    private @BindToName("viewer-diffusealpha")
    Choice useDiffuseAlpha;
    private @BindToName("viewer-cancelDiffuseAlpha")
    Choice cancelDiffuseAlpha;
    private @BindToName("viewer-lod")
    ComboBox<Object> lod;
    private @BindToName("viewer-camerabox")
    CameraOrientationComponent camerabox;

    private @BindToName("viewer-menu")
    ViewerMenu menu;

    private @BindToName("viewer-toogleextensible")
    PanelExtensible toogleExtensible;
    /**
     * Not bound from the layout; reload creates it by hand on each call.
     */
    private Label toogleTooltip;
    private @BindToName("viewer-tooglescroll")
    ScrollPane toogleScroll;

    private @BindToName("viewer-showhidepanel")
    SelectButton showHidePanel;
    private @BindToName("viewer-animation")
    AnimationSlides animationPanel;

    private @BindToName("viewer-modeltoogle")
    PanelToogle modelEditorToogle;
    private @BindToName("viewer-modeleditor")
    ModelEditor modelEditor;

    private @BindToName("viewer-modelinfotoogle")
    PanelToogle modelInfoToogle;
    private @BindToName("viewer-modelinfo")
    Label modelInfo;

    private @BindToName("viewer-meshtoogle")
    PanelToogle meshEditorToogle;
    private @BindToName("viewer-mesheditor")
    MeshEditor meshEditor;

    private @BindToName("viewer-mateditortoogle")
    PanelToogle materialEditorToogle;
    private @BindToName("viewer-mateditor")
    MaterialEditor materialEditor;

    private @BindToName("viewer-texeditortoogle")
    PanelToogle textureEditorToogle;
    private @BindToName("viewer-texeditor")
    TextureEditor textureEditor;

    private @BindToName("viewer-shadergentoogle")
    PanelToogle shaderGenToogle;
    private @BindToName("viewer-shadergen")
    ShaderGenPanel shaderGen;

    private @BindToName("viewer-lighteditortoogle")
    PanelToogle lightEditorToogle;
    private @BindToName("viewer-lighteditor")
    LightEditor lightEditor;

    private @BindToName("viewer-debuginfo")
    Label debugInfo;
    /**
     * Format for the debug label, built in onLangChanged only while debugInfo is visible; update
     * writes nothing to debugInfo while this is null.
     */
    private String profileFormat;

    private @BindToName("viewer-prompt")
    CommandPrompt prompt;

    /**
     * Only stores collaborators; no widget exists until reload is called.
     */
    public ViewerUi(PluginTool tool, ViewerModule module, ViewerController viewerController, Settings settings, ModelExportComponent modelExportComponent) {
        this.tool = tool;
        this.module = module;
        this.viewerController = viewerController;
        this.settings = settings;
        this.modelExportComponent = modelExportComponent;
    }

    // region getters & setters

    /** Will return the tool this was constructed with. */
    public PluginTool getTool() {
        return tool;
    }

    public ViewerModule getModule() {
        return module;
    }

    /** Will return the viewer controller this was constructed with. */
    public ViewerController getViewerController() {
        return viewerController;
    }

    /** Will return the settings this was constructed with. */
    public Settings getSettings() {
        return settings;
    }

    public ModelExportComponent getModelExportComponent() {
        return modelExportComponent;
    }

    /** Will return the modelImport created by the last reload. */
    public ModelImport getModelImport() {
        return modelImport;
    }

    public Widget getContents() {
        return contents;
    }

    public TreeWidget<Object> getTree() {
        return tree;
    }

    public Panel3D getRender() {
        return render;
    }

    public ProgressLabel getLoading() {
        return loading;
    }

    public Choice getUseDiffuseAlpha() {
        return useDiffuseAlpha;
    }

    public Choice getCancelDiffuseAlpha() {
        return cancelDiffuseAlpha;
    }

    public ComboBox<Object> getLod() {
        return lod;
    }

    public CameraOrientationComponent getCamerabox() {
        return camerabox;
    }

    public ViewerMenu getMenu() {
        return menu;
    }

    public PanelExtensible getToogleExtensible() {
        return toogleExtensible;
    }

    public Label getToogleTooltip() {
        return toogleTooltip;
    }

    public ScrollPane getToogleScroll() {
        return toogleScroll;
    }

    public SelectButton getShowHidePanel() {
        return showHidePanel;
    }

    public AnimationSlides getAnimationPanel() {
        return animationPanel;
    }

    public PanelToogle getModelInfoToogle() {
        return modelInfoToogle;
    }

    public Label getModelInfo() {
        return modelInfo;
    }

    public PanelToogle getModelEditorToogle() {
        return modelEditorToogle;
    }

    public ModelEditor getModelEditor() {
        return modelEditor;
    }

    public PanelToogle getMeshEditorToogle() {
        return meshEditorToogle;
    }

    public MeshEditor getMeshEditor() {
        return meshEditor;
    }

    public PanelToogle getMaterialEditorToogle() {
        return materialEditorToogle;
    }

    public MaterialEditor getMaterialEditor() {
        return materialEditor;
    }

    public PanelToogle getTextureEditorToogle() {
        return textureEditorToogle;
    }

    public TextureEditor getTextureEditor() {
        return textureEditor;
    }

    public PanelToogle getShaderGenToogle() {
        return shaderGenToogle;
    }

    public ShaderGenPanel getShaderGen() {
        return shaderGen;
    }

    public PanelToogle getLightEditorToogle() {
        return lightEditorToogle;
    }

    public LightEditor getLightEditor() {
        return lightEditor;
    }

    public Label getDebugInfo() {
        return debugInfo;
    }

    public CommandPrompt getPrompt() {
        return prompt;
    }

    // endregion

    @EventListener(LoadUiEvent.class)
    public void reload() {
        // Fresh reader settings supply the default options for the new importer, so each reload
        // starts from defaults rather than earlier choices.
        ModelReaderSettings settings = new ModelReaderSettings();

        modelImport = new ModelImport(tool);
        modelImport.setDefaultOptions(settings.options);

        // The layout must be read and bound before any listener below is added, because every
        // widget field used afterwards comes from this binding.
        contents = UiReader.uiRead(module, "/ixledex/viewer/ui/viewer.ui.xml", true);
        contents.bindTo(this);

        // connect animation panel to model editor view
        animationPanel.addChangeListener(event -> modelEditor.updateAnimation());
        // The loading indicator asks this callback for its state: it shows loading while the
        // tool's actions load, otherwise while the current model's assets are working, and reports
        // false when no model is loaded.
        loading.setIsLoading(() -> {
            if (tool.getActions().isLoading()) {
                return true;
            }
            Model model = module.getModel();
            return model == null ? false : model.assets.isWorking();
        });

        // The toggle button drives panel visibility; showPanels then writes the real visibility
        // back onto the button.
        showHidePanel.addChangeListener(event -> {
            boolean selected = showHidePanel.isSelected();
            showPanels(selected);
        });

        // Collapsing the mesh editor panel clears its geometry table; expanding it leaves the
        // table alone.
        meshEditorToogle.addMinimizeListener(minimized -> {
            if (minimized) {
                meshEditor.clearGeometryTable();
            }
        });

        // region init texture checkbox
        useDiffuseAlpha.setColorOver(0, Color4.GREEN);
        // Choice indexes here match the setChoice indexes below: choices 0 and 1 are the two
        // yes-type answers shown in green, choice 2 is the red "no".
        useDiffuseAlpha.setColorOver(1, Color4.GREEN);
        useDiffuseAlpha.setColorOver(2, Color4.RED); // no

        cancelDiffuseAlpha.setColorOver(0, Color4.GREEN); // yes
        cancelDiffuseAlpha.setColorOver(1, Color4.RED); // no
        // endregion

        // region init text
        useDiffuseAlpha.setMessage(ViewerTxt.textureHasAlphaQ);
        useDiffuseAlpha.setChoice(0, ViewerTxt.textureHasAlphaC1);
        useDiffuseAlpha.setChoice(1, ViewerTxt.textureHasAlphaC2);
        useDiffuseAlpha.setChoice(2, TTxt.no);

        cancelDiffuseAlpha.setMessage(ViewerTxt.textureHasAlphaCancelQ);
        cancelDiffuseAlpha.setChoice(0, TTxt.yes);
        cancelDiffuseAlpha.setChoice(1, TTxt.no);

        // Built by code because it has no entry in the layout; the label text is a translated
        // object.
        toogleTooltip = new Label();
        toogleTooltip.setStyle("labelWithBorder-default");
        toogleTooltip.setTextObject(ViewerTxt.useTreeTooltip);

        modelInfoToogle.setTitle(ViewerTxt.modelInfo);
        modelEditorToogle.setTitle(ViewerTxt.modelEditor);
        meshEditorToogle.setTitle(ViewerTxt.meshEditor);
        materialEditorToogle.setTitle(ViewerTxt.materialEditor);
        textureEditorToogle.setTitle(ViewerTxt.textureEditor);
        shaderGenToogle.setTitle(ViewerTxt.shaderGenerator);
        lightEditorToogle.setTitle(ViewerTxt.lightEditor);
        // endregion

        if (PluginTool.ANDROID) {
            tree.setVisible(false);
        }

        // Only in developer builds does the debug label become visible, which in turn is what lets
        // onLangChanged build profileFormat.
        if (PluginTool.DEV) {
            debugInfo.setVisible(true);
            debugInfo.setColor(Color4.LIGHT_GREY);
        }

        // Called last so the controller sees every widget already bound, wired and titled.
        viewerController.bindToUi();
    }

    @Override
    public void destroy(IGLApi api) {
        // Relies on reload having bound these editors and the render panel. The render panel's
        // renderable is destroyed only when it implements IDestroyable.
        modelEditor.destroy(api);
        meshEditor.destroy(api);
        materialEditor.destroy(api);
        ISceneViewRenderable sv = render.getRenderable();
        if (sv instanceof IDestroyable) {
            ((IDestroyable) sv).destroy(api);
        }
    }

    @EventListener(OnLangChangedEvent.class)
    public void onLangChanged() {
        // Rebuilds the level-of-detail entries so their translated texts follow the new language.
        updateLods();
        dirtyModelInfo();
        if (debugInfo.isVisibleHerited()) {
            // Three translated lines joined by newlines; update fills them with frame rate, batch,
            // index and vertex counts, then used, total and max memory in megabytes.
            profileFormat = String.format("%s\n%s\n%s", ViewerTxt.guiFps, ViewerTxt.guiGeometry, ViewerTxt.guiVmMem);
        }
    }

    /**
     * Builds the level-of-detail entries from the current model: one automatic entry plus one per
     * level, or an empty list when no model is loaded.
     */
    private void updateLods() {
        Model model = module.getModel();
        Array<Object> lodChoices = new Array<>();
        if (model != null) {
            lodChoices.add(TTxt.lodAuto);
            for (int i = 0; i < model.getNumLodLevels(); i++) {
                lodChoices.add(TTxt.lodi.get(i));
            }
        }
        lod.setElements(lodChoices);
        // Shown only with more than two entries. A model with one level gives automatic plus one
        // entry, 2 in all, and stays hidden; three levels give 4 entries and the box is shown.
        lod.setVisible(lodChoices.size() > 2);
    }

    /**
     * Changes panel visibility first, then syncs the button from the panel's actual state rather
     * than from the argument.
     */
    public void showPanels(boolean showPanels) {
        toogleExtensible.setVisible(showPanels);
        updateShowPanelsState();
    }

    /**
     * Mirrors the extensible panel's current visibility onto the show/hide button, for callers
     * that changed that visibility another way.
     */
    public void updateShowPanelsState() {
        boolean showPanels = toogleExtensible.isVisible();
        showHidePanel.setSelected(showPanels);
    }

    /**
     * Advances the animation panel's time on every call, then refreshes the statistics and debug
     * labels as their conditions allow.
     */
    public void update() {
        TimerSystem timer = tool.getTimer();
        animationPanel.updateTime();

        if (modelInfo.isVisibleHerited()) {
            // While hidden, time is not counted, so a refresh requested by dirtyModelInfo waits
            // until the label becomes visible.
            this.updateModelInfoDelay += timer.getTimePassedMillis();
            // Example: after dirtyModelInfo the delay is 5001; the next visible call adds the
            // elapsed time, exceeds 5000, resets to 0 and refreshes.
            if (this.updateModelInfoDelay > MODEL_INFO_UPDATE_FREQUENCY) {
                this.updateModelInfoDelay = 0;
                updateModelInfo();
            }
        }

        if (debugInfo.isVisibleHerited() && profileFormat != null) {
            Runtime runtime = Runtime.getRuntime();
            BatchProfile batchProfile = BatchProfile.get();
            // Memory figures are divided by 1048576 to turn bytes into megabytes; the text is
            // formatted with the tool's locale, so decimal separators follow the chosen language.
            debugInfo.setText(String.format(tool.getLang().getLocale(), profileFormat, timer.getFPS(),
                    batchProfile.getPrevNumBatches(), batchProfile.getPrevNumIndices(), batchProfile.getPrevNumVertices(),
                    (runtime.totalMemory() - runtime.freeMemory()) / 1048576f, runtime.totalMemory() / 1048576f,
                    runtime.maxMemory() / 1048576f));
        }
    }

    public void dirtyModelInfo() {
        // One above the threshold, so the very next update that sees the label visible refreshes
        // it at once.
        this.updateModelInfoDelay = MODEL_INFO_UPDATE_FREQUENCY + 1;
    }

    /**
     * Writes an empty text when no model is loaded, clearing any earlier statistics.
     */
    private void updateModelInfo() {
        String txt = "";
        Model model = module.getModel();
        if (model != null) {
            // Mesh, face and vertex totals are counted at the model's current level of detail, not
            // at every level.
            int lod = model.getLodLevel();

            // The models count is the root plus all descendants. Joints read 0 without a skeleton
            // and shaders read 0 when the model has no shader list. Memory is divided by 1024 and
            // printed with two decimals.
            txt += String.format("%s: %s\n" + "%s: %d\n" + "%s: %d\n" + "%s: %d\n" + "%s: %d\n" + "%s: %d\n" + "%s: %d\n" + "%s: %d\n" + "%s: %d\n" + "%s: %.2f ko\n", TTxt.name, model.name, ViewerTxt.models, 1 + getNumSubChilds(model), TTxt.lod, model.getNumLodLevels(), TTxt.meshes, Utils.getNumTotalMeshes(model, lod), ViewerTxt.faces, Utils.getNumTotalFaces(model, lod), ViewerTxt.vertices, Utils.getNumTotalVertices(model, lod), ViewerTxt.joints, model.skeleton != null ? model.skeleton.getBindPose().getNumJoints() : 0, ViewerTxt.materials, model.getNumMaterials(), ViewerTxt.shaders, model.assets.shaders != null ? model.assets.shaders.size() : 0, ViewerTxt.memory, Utils.memoryUsage(model) / 1024f);
        }
        modelInfo.setText(txt);
    }

    /**
     * Counts every descendant recursively. Example: a model with children A and B, where A has one
     * child, gives (1 + 1) + (1 + 0) = 3, so the statistics show 1 + 3 = 4 models.
     */
    private int getNumSubChilds(Model model) {
        int numSubChilds = 0;
        for (Model child : model.getChilds()) {
            numSubChilds += 1 + getNumSubChilds(child);
        }
        return numSubChilds;
    }
}
