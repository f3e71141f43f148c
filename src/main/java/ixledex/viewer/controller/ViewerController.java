/*
 * Connects the viewer's UI to the loaded model and to the settings. bindToUi registers callbacks
 * on the editors, the menu, the alpha question prompts and the keyboard, then builds the first UI
 * state. Menu and key handlers either change Settings and RenderOptions directly or run action
 * objects against the module or against the tool's current module. onModelChanged rebuilds the
 * editors, tree, menu and window title from module.getModel(), and it reads the radio-button maps
 * that bindToMenu fills, so bindToMenu must run first. The show*Panel methods share one pattern,
 * and the sync* methods forward refreshes to ModelTreeController and the editors.
 */
package ixledex.viewer.controller;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.impl.material.SetMaterialReceiveLightAction;
import ixledex.tool.plugin.action.impl.material.SetMaterialTwoSidedAction;
import ixledex.tool.plugin.action.impl.shader.GenerateShadersAction;
import ixledex.tool.plugin.renderer.PluggableSceneViewRenderable;
import ixledex.tool.plugin.renderer.PluginSceneView;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.tool.plugin.ui.component.browser.FileBrowserComponent;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.lighteditor.LightEditor;
import ixledex.tool.ui.mateditor.MaterialEditor;
import ixledex.tool.ui.mesheditor.MeshEditor;
import ixledex.tool.ui.modeleditor.ModelEditor;
import ixledex.tool.ui.texeditor.TextureEditor;
import ixledex.viewer.ClipboardManager;
import ixledex.viewer.Settings;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.action.EnableClippingPlaneAction;
import ixledex.viewer.action.OptimizeAction;
import ixledex.viewer.action.SetAnimationActiveAction;
import ixledex.viewer.action.ui.OpenShaderEditorAction;
import ixledex.viewer.action.ui.RequestFastOpenModelAction;
import ixledex.viewer.action.ui.RequestOpenModelAction;
import ixledex.viewer.action.ui.RequestSaveModelAction;
import ixledex.viewer.renderer.ViewerRenderer;
import ixledex.viewer.renderer.ViewerRendererController;
import ixledex.viewer.ui.ViewerMenu;
import ixledex.viewer.ui.ViewerUi;

import com.ixledex.camera.VolumeManipulator;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.log.Log;
import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.RenderMode;
import com.ixledex.model.util.Utils;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.texture.Texture;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implements KeyListener so that bindToUi can register this instance on the UI contents and
 * keyPressed can turn shortcuts into menu actions.
 */
public class ViewerController implements KeyListener
{

    /**
     * Maps each RenderMode to its menu radio button. bindRenderModeAction fills it, and
     * initMenuFromModel reads it to select the button matching the current render mode.
     */
    private final Map<RenderMode, RadioButton> renderModeToWidget = new HashMap<RenderMode, RadioButton>();
    /**
     * Maps each Settings bounding-volume type constant to its radio button.
     * bindBoundingVolumeAction fills it, and initMenuFromModel reads it to select the button for
     * the current option.
     */
    private final Map<Integer, RadioButton> boundingVolumeToWidget = new HashMap<Integer, RadioButton>();

    private final PluginTool tool;
    private final ViewerModule module;
    private final ViewerRenderer renderer;
    private final ViewerRendererController rendererController;
    private final Settings settings;

    private final ViewerUi viewerUi;
    private final ModelTreeController modelTreeController;

    private final ClipboardManager clipboardManager;
    private final ViewerRenderer viewerRenderer;

    private final FileBrowserComponent fileBrowserComponent;

    public ViewerController(PluginTool tool, ViewerModule module, ViewerRenderer renderer
            , ViewerRendererController rendererController, Settings settings, ViewerUi viewerUi, ModelTreeController modelTreeController
            , ClipboardManager clipboardManager, ViewerRenderer viewerRenderer, FileBrowserComponent fileBrowserComponent)
    {
        this.tool = tool;
        this.module = module;
        this.renderer = renderer;
        this.rendererController = rendererController;
        this.settings = settings;
        this.viewerUi = viewerUi;
        this.modelTreeController = modelTreeController;
        this.clipboardManager = clipboardManager;
        this.viewerRenderer = viewerRenderer;
        this.fileBrowserComponent = fileBrowserComponent;
    }

    /**
     * Must be called once the UI exists. The steps run in order: callbacks first, then bindToMenu
     * (which fills the widget maps), then initUi, then onModelChanged, whose menu sync looks
     * buttons up in those maps, and finally syncUiFromSettings.
     */
    public void bindToUi()
    {
        viewerUi.getContents().addKeyListener(this);

        // Wraps the viewer renderer in a pluggable renderable and binds it to the UI's render area
        // for this module.
        final PluggableSceneViewRenderable renderable = new PluggableSceneViewRenderable();
        renderable.addPluggableRenderer(renderer);
        renderable.bindTo(module, viewerUi.getRender());

        // The model editor callbacks route back into this controller, so editing a model can open
        // the model or mesh panels, refresh the tree, or re-initialise the animation panel from
        // the current model.
        viewerUi.getModelEditor().setCallback(new ModelEditor.ModelEditorCallback()
        {
            @Override
            public void showModelDialog(final Model model)
            {
                showModelPanel(model);
            }

            @Override
            public void showMeshDialog(final Mesh mesh)
            {
                showMeshPanel(mesh);
            }

            @Override
            public void updateModelTree()
            {
                syncModels();
            }

            @Override
            public void onAnimationsChanged()
            {
                viewerUi.getAnimationPanel().init(module.getModel());
            }
        });

        viewerUi.getMeshEditor().setCallback(new MeshEditor.MeshEditorCallback()
        {
            @Override
            public void openMaterial(final IMaterial material)
            {
                showMaterialPanel(material);
            }

            @Override
            public void updateMeshTree()
            {
                syncModels();
            }

            @Override
            public void refreshShader()
            {
                // Regenerates shaders for the current model and runs the action against the tool's
                // current module rather than against this module.
                new GenerateShadersAction(module.getModel(), null).run(tool.getCurrentModule());
            }
        });

        viewerUi.getMaterialEditor().setCallback(new MaterialEditor.MaterialEditorCallback()
        {
            @Override
            public void updateMaterialTree()
            {
                syncMaterials();
            }

            @Override
            public void showShaderGenerator()
            {
                showShaderGeneratorPanel(true);
            }

            // Opens the shader editor by running OpenShaderEditorAction on this module, passing
            // the shader, the material and the flag through unchanged.
            @Override
            public void showShaderEditor(final MaterialShader materialShader, final IMaterial material, final boolean material_ub)
            {
                new OpenShaderEditorAction(materialShader, material, material_ub).run(module);
            }

            @Override
            public void showMeshDialog(final Mesh mesh)
            {
                showMeshPanel(mesh);
            }

            @Override
            public void refreshShader()
            {
                new GenerateShadersAction(module.getModel(), null).run(tool.getCurrentModule());
            }
        });

        // The light editor reads and writes its display options straight through to Settings, so
        // the editor holds no copy of these values.
        viewerUi.getLightEditor().setCallback(new LightEditor.LightEditorCallback()
        {
            @Override
            public void setRenderLights(final boolean render_lights)
            {
                settings.setRenderLights(render_lights);
            }

            @Override
            public void setRenderLightSize(final float size)
            {
                settings.setRenderLightSize(size);
            }

            @Override
            public void setLightRelToModel(final boolean value)
            {
                settings.setLightRelToModel(value);
            }

            @Override
            public boolean isRenderLights()
            {
                return settings.isRenderLights();
            }

            @Override
            public boolean isLightRelToModel()
            {
                return settings.isLightRelToModel();
            }

            @Override
            public float getRenderLightSize()
            {
                return settings.getRenderLightSize();
            }
        });

        // Answer handler for the diffuse-alpha question shown by askUseAlphaChannel. It always
        // hides the prompt. Answer 0 only turns on diffuse alpha, answer 1 also turns on texture
        // alpha testing, and any other answer changes nothing.
        viewerUi.getUseDiffuseAlpha().addQuestionListener(result ->
        {
            viewerUi.getUseDiffuseAlpha().setVisible(false);
            if (result == 0)
            {
                rendererController.setApplyUseDiffuseAlpha(true);
            } else if (result == 1)
            {
                rendererController.setApplyUseDiffuseAlpha(true);
                rendererController.setApplyTextureAlphaTest(true);
            }
        });

        // The cancel prompt hides itself on any answer and asks the renderer controller to unapply
        // texture alpha only when the answer is 0.
        viewerUi.getCancelDiffuseAlpha().addQuestionListener(result ->
        {
            viewerUi.getCancelDiffuseAlpha().setVisible(false);
            if (result == 0)
            {
                rendererController.setUnapplyTextureAlpha(true);
            }
        });

        // Each time the shader generator reports back, syncShaders refreshes the shader entries in
        // the tree and in the material editor.
        viewerUi.getShaderGen().setCallback(this::syncShaders);

        modelTreeController.bindToUi();
        bindToMenu();
        initUi();

        onModelChanged();
        syncUiFromSettings();
    }

    /**
     * Clears both widget maps first so they hold only the buttons bound during this call.
     */
    private void bindToMenu()
    {
        renderModeToWidget.clear();
        boundingVolumeToWidget.clear();

        final ViewerMenu menu = viewerUi.getMenu();

        menu.getOpen().addActionListener(e -> new RequestOpenModelAction(null).run(module));
        menu.getQuickopen().addActionListener(e -> new RequestFastOpenModelAction().run(module));
        menu.getSave().addActionListener(e -> new RequestSaveModelAction(module.getModel()).run(module));
        // Light and two-sided toggles run material actions against the tool's current module,
        // passing the checkbox's new selected state.
        menu.getLight().addChangeListener(e -> new SetMaterialReceiveLightAction(module.getModel(), menu.getLight().isSelected()).run(tool.getCurrentModule()));
        menu.getTwosided().addChangeListener(e -> new SetMaterialTwoSidedAction(module.getModel(), menu.getTwosided().isSelected()).run(tool.getCurrentModule()));
        // Culling flags are set directly on the model and not through an action object.
        menu.getCullback().addChangeListener(e -> module.getModel().setCullBackFace(menu.getCullback().isSelected(), true));
        menu.getCullfront().addChangeListener(e -> module.getModel().setCullFrontFace(menu.getCullfront().isSelected(), true));
        menu.getClipping().addChangeListener(e -> new EnableClippingPlaneAction(menu.getClipping().isSelected()).run(module));
        menu.getShowaxis().addChangeListener(e -> settings.setDrawGridAndAxis(menu.getShowaxis().isSelected()));
        menu.getShowbv().addChangeListener(e -> settings.getRenderOptions().setDrawBoundingVolume(menu.getShowbv().isSelected()));

        // Each render-mode radio button is registered in renderModeToWidget and writes its mode's
        // int value into RenderOptions when selected.
        bindRenderModeAction(menu.getSolid(), RenderMode.Solid);
        bindRenderModeAction(menu.getSolidol(), RenderMode.SolidOutlined);
        bindRenderModeAction(menu.getSolidt(), RenderMode.Transparent);
        bindRenderModeAction(menu.getSolidtol(), RenderMode.TransparentOutlined);
        bindRenderModeAction(menu.getSurfacet(), RenderMode.SurfaceTransparent);
        bindRenderModeAction(menu.getSurfacetol(), RenderMode.SurfaceTransparentOutlined);
        bindRenderModeAction(menu.getWire(), RenderMode.Wire);
        bindRenderModeAction(menu.getPoint(), RenderMode.Point);
        bindRenderModeAction(menu.getBv(), RenderMode.SolidBoundingVolume);
        bindRenderModeAction(menu.getBvwire(), RenderMode.WireBoundingVolume);
        bindRenderModeAction(menu.getBvt(), RenderMode.TransparentBoundingVolume);
        bindRenderModeAction(menu.getBvtol(), RenderMode.TransparentBoundingVolumeOutlined);
        bindRenderModeAction(menu.getSolidbvwire(), RenderMode.Solid_WireBoundingVolume);
        bindRenderModeAction(menu.getSolidbvt(), RenderMode.Solid_TransparentBoundingVolume);
        bindRenderModeAction(menu.getSolidbvtol(), RenderMode.Solid_TransparentBoundingVolumeOutlined);
        bindRenderModeAction(menu.getTbn(), RenderMode.TBN);
        bindRenderModeAction(menu.getSolidtbn(), RenderMode.Solid_TBN);
        bindRenderModeAction(menu.getSolidoltbn(), RenderMode.SolidOutlined_TBN);

        // Bounding-volume radio buttons store one type constant each as the RenderOptions
        // bounding-volume options when selected.
        bindBoundingVolumeAction(menu.getBbox(), Settings.boundingBoxType);
        bindBoundingVolumeAction(menu.getBsphere(), Settings.boundingSphereType);
        bindBoundingVolumeAction(menu.getBcylinder(), Settings.boundingCylinderType);
        bindBoundingVolumeAction(menu.getBcapsule(), Settings.boundingCapsuleType);

        menu.getGpureload().addActionListener(e -> rendererController.requestGpuReload());
        menu.getShadergen().addActionListener(e -> showShaderGeneratorPanel(true));
        menu.getAnimate().addChangeListener(e -> new SetAnimationActiveAction(menu.getAnimate().isSelected()).run(module));
        menu.getSkeleton().addChangeListener(e -> settings.setRenderSkeleton(menu.getSkeleton().isSelected()));
        menu.getJointaxis().addChangeListener(e -> settings.setRenderJointAxis(menu.getJointaxis().isSelected()));
        menu.getJointnames().addChangeListener(e -> settings.setRenderJointName(menu.getJointnames().isSelected()));
        menu.getJointbv().addChangeListener(e -> settings.setRenderJointBv(menu.getJointbv().isSelected()));
        menu.getFrustum().addChangeListener(e -> settings.setFrustumCulling(menu.getFrustum().isSelected()));
        menu.getLighteditor().addActionListener(e -> showHideLightEditorPanel());
        // The alpha slider's percent is written straight into RenderOptions as the transparent
        // alpha on every change.
        menu.getAlpha().addChangeListener(e -> settings.getRenderOptions().setTransparentAlpha(menu.getAlpha().getPercent()));
        menu.getTooglealpha().addActionListener(e ->
        {
            // Flips the flag on each material's default surface one by one, so mixed states stay
            // mixed (true becomes false and false becomes true). The two items below instead pass
            // a single fixed value to Utils.
            for (final MaterialStandard material : Utils.listMaterials(module.getModel(), true))
            {
                final SurfaceStandard surface = material.getSurfaceDefault();
                surface.setUseDiffuseAlpha(!surface.isUseDiffuseAlpha());
            }
        });
        menu.getAlphaoff().addActionListener(e -> Utils.setMaterialsUseDiffuseAlpha(module.getModel(), false));
        menu.getAlphaon().addActionListener(e -> Utils.setMaterialsUseDiffuseAlpha(module.getModel(), true));
        menu.getTexautoassign().addActionListener(e ->
        {
            final Model model = module.getModel();
            // Textures are re-read through the model's asset manager only when the auto-assign
            // reports a count above zero.
            if (TextureEditor.assignTextureAdvancedMaps(model) > 0)
            {
                model.assets.readTextures(model);
            }
        });
        // These three items pass the chosen BoxPosition and the current Z-up setting to
        // Utils.moveToOrigin.
        menu.getBvorig().addActionListener(e -> Utils.moveToOrigin(module.getModel(), Utils.BoxPosition.Origin, settings.isZUp()));
        menu.getBvcenter().addActionListener(e -> Utils.moveToOrigin(module.getModel(), Utils.BoxPosition.Center, settings.isZUp()));
        menu.getBvbotcenter().addActionListener(e -> Utils.moveToOrigin(module.getModel(), Utils.BoxPosition.BottomCenter, settings.isZUp()));
        menu.getRemoveanim().addActionListener(e -> OptimizeAction.removeAnimation(module.getModel()).run(module));
        menu.getBestopti().addActionListener(e -> OptimizeAction.bestOptions(module.getModel()).run(
                module));
        menu.getOpti1().addActionListener(e -> OptimizeAction.removeUnused(module.getModel()).run(module));
        menu.getOpti2().addActionListener(e -> OptimizeAction.transform(module.getModel()).run(module));
        menu.getOpti3().addActionListener(e -> OptimizeAction.reformat(module.getModel()).run(module));
        menu.getRmtexnotloaded().addActionListener(e ->
        {
            // Logs and refreshes the texture views only when at least one map was removed. A count
            // of 0 leaves the UI untouched.
            final int count = Utils.removeMapsNotLoaded(module.getModel());
            if (count > 0)
            {
                Log.println("Num maps removed: " + count);
                syncTextures();
            }
        });
        menu.getRmunusedmat().addActionListener(e ->
        {
            // After removal the material list is re-synced and the material panel is cleared with
            // null, because the material it showed may be one of those removed.
            final int count = Utils.removeUnusedMaterials(module.getModel());
            if (count > 0)
            {
                Log.println("Num materials removed: " + count);
                syncMaterials();
                showMaterialPanel(null);
            }
        });
        menu.getMergemat().addActionListener(e ->
        {
            // Same flow as the unused-material removal: log the count, re-sync the materials and
            // clear the material panel, all only when the count is positive.
            final int count = Utils.mergeDuplicatedMaterials(module.getModel());
            if (count > 0)
            {
                Log.println("Num materails removed: " + count);
                syncMaterials();
                showMaterialPanel(null);
            }
        });
        // The three compression items pass the levels 0, 1 and 3 to
        // OptimizeAction.animationCompression.
        menu.getDestructiveanimcomp1().addActionListener(e -> OptimizeAction.animationCompression(module.getModel(), 0).run(module));
        menu.getDestructiveanimcomp2().addActionListener(e -> OptimizeAction.animationCompression(module.getModel(), 1).run(module));
        menu.getDestructiveanimcomp3().addActionListener(e -> OptimizeAction.animationCompression(module.getModel(), 3).run(module));
        menu.getZup().addChangeListener(e ->
        {
            // The up-axis setting is stored before the view is reset, so the reset runs with the
            // new value.
            settings.setZup(menu.getZup().isSelected());
            rendererController.resetView();
        });
        menu.getResetview().addActionListener(e -> rendererController.resetView());
        menu.getAdjustview().addActionListener(e -> rendererController.fitToFrustum());
        menu.getMoveviewtocenter().addActionListener(e ->
        {
            // Centring needs a camera from the renderer. When getCamera returns null, a
            // not-supported dialog is shown instead.
            final VolumeManipulator camera = renderer.getCamera();
            if (camera != null && camera instanceof VolumeManipulator)
            {
                camera.moveToCenter();
            } else
            {
                tool.getHud().showDialog(Dialog.notSupported);
            }
        });

        menu.getPersp().addChangeListener(e ->
        {
            // Perspective and orthographic listeners act only on the button that became selected,
            // so the deselection event fired on the other button does not overwrite the setting.
            if (menu.getPersp().isSelected())
            {
                settings.setPerspective(true);
            }
        });
        menu.getOrtho().addChangeListener(e ->
        {
            if (menu.getOrtho().isSelected())
            {
                settings.setPerspective(false);
            }
        });

        menu.getFrustum().setEnabled(true);
    }

    /**
     * Registers the button under its type so initMenuFromModel can find it later. The listener
     * acts only when the button turns selected.
     */
    private void bindBoundingVolumeAction(final RadioButton radioButton, final int type)
    {
        boundingVolumeToWidget.put(type, radioButton);
        radioButton.addChangeListener(e ->
        {
            if (radioButton.isSelected())
            {
                settings.getRenderOptions().setBoundingVolumeOptions(type);
            }
        });
    }

    /**
     * Stores renderMode.mode, the enum's int value, in RenderOptions; initMenuFromModel maps that
     * int back to the enum with RenderMode.valueOf.
     */
    private void bindRenderModeAction(final RadioButton radioButton, final RenderMode renderMode)
    {
        renderModeToWidget.put(renderMode, radioButton);
        radioButton.addChangeListener(e ->
        {
            if (radioButton.isSelected())
            {
                settings.getRenderOptions().setRenderMode(renderMode.mode);
            }
        });
    }

    /**
     * Gives every toggle and editor its first state. Editors start with null targets and the
     * animation panel with no model, so they start out empty until a model is shown.
     */
    private void initUi()
    {
        viewerUi.getToogleExtensible().init(tool);
        viewerUi.getPrompt().init(module);
        viewerUi.getModelInfoToogle().init(tool);
        viewerUi.getModelEditorToogle().init(tool);
        viewerUi.getMeshEditorToogle().init(tool);
        viewerUi.getMaterialEditorToogle().init(tool);
        viewerUi.getTextureEditorToogle().init(tool);
        viewerUi.getShaderGenToogle().init(tool);
        viewerUi.getLightEditorToogle().init(tool);
        viewerUi.getModelEditor().init(tool, null, null);
        viewerUi.getMeshEditor().init(tool, null, null);
        viewerUi.getMaterialEditor().init(tool, null, null);
        viewerUi.getTextureEditor().init(tool, null, null);
        // The shader generator is initialised with no model and true as its last argument.
        // initUiFromModel later re-initialises it with the scene view's GLSL support instead.
        viewerUi.getShaderGen().init(tool, null, true);
        viewerUi.getAnimationPanel().init(null);
        viewerUi.getLightEditor().init(tool, settings.getLights());
    }

    /**
     * Returns true when the key was consumed and false so other listeners may handle it. Each
     * shortcut goes through ui.performAction on the matching menu item rather than calling the
     * handler directly.
     */
    @Override
    public boolean keyPressed(final KeyEvent k)
    {
        final UI ui = tool.getUI();
        final ViewerMenu menu = viewerUi.getMenu();

        final boolean ctrl = k.isControlDown();
        final boolean shift = k.isShiftDown();

        switch (k.getKeyCode())
        {
            // Key code 70 acts only with Ctrl held and Shift released. Other modifier combinations
            // fall through to return false.
            case 70:
                if (ctrl && !shift)
                {
                    ui.performAction(menu.getFrustum(), k, null);
                    return true;
                }
                break;
            // Key code 79 picks quick-open with Ctrl and Shift and plain open with Ctrl alone.
            // Without Ctrl it is not consumed.
            case 79:
                if (ctrl && shift)
                {
                    ui.performAction(menu.getQuickopen(), k, null);
                    return true;
                } else if (ctrl && !shift)
                {
                    ui.performAction(menu.getOpen(), k, null);
                    return true;
                }
                break;
            case 83:
                if (ctrl && !shift)
                {
                    ui.performAction(menu.getSave(), k, null);
                    return true;
                }
                break;
            // Key code 32 toggles the animate item only when neither Ctrl nor Shift is held.
            case 32:
                if (!ctrl && !shift)
                {
                    ui.performAction(menu.getAnimate(), k, null);
                    return true;
                }
                break;
            // Key code 113 shows the prompt whatever the modifiers, and it is always consumed.
            case 113:
                viewerUi.getPrompt().show();
                return true;
        }

        return false;
    }

    /**
     * Copies stored preferences into the UI: the import folder and filter go to the file browser,
     * the checkbox and projection states go to the menu, and the lights are passed to the light
     * editor.
     */
    private void syncUiFromSettings()
    {
        fileBrowserComponent.setOpenFolder(settings.getModelImportFolder());
        fileBrowserComponent.setOpenFilter(settings.getModelImportFilter());

        final ViewerMenu menu = viewerUi.getMenu();
        menu.getFrustum().setSelected(settings.isFrustumCulling());
        menu.getSkeleton().setSelected(settings.isRenderSkeleton());
        menu.getJointaxis().setSelected(settings.isRenderJointAxis());
        menu.getJointnames().setSelected(settings.isRenderJointName());
        menu.getJointbv().setSelected(settings.isRenderJointBv());
        menu.getPersp().setSelected(settings.isPerspective());
        menu.getOrtho().setSelected(settings.isOrthographic());

        viewerUi.getLightEditor().init(tool, settings.getLights());
    }

    /**
     * Called repeatedly by the owner. The camera box shows only when a model is loaded and
     * grid-and-axis drawing is on in module.getSettings(), and it is handed the viewer renderer's
     * current camera each call.
     */
    public void update()
    {
        final boolean active = module.getModel() != null && module.getSettings().isDrawGridAndAxis();

        viewerUi.getCamerabox().setVisible(active);
        viewerUi.getCamerabox().setCamera(viewerRenderer.getCamera());

        viewerUi.update();
    }

    /**
     * Returns true only when the prompt was visible and has been hidden here. Otherwise Escape is
     * left for the caller to handle.
     */
    public boolean onEscape()
    {
        final boolean managed;

        if (viewerUi.getPrompt().isVisible())
        {
            viewerUi.getPrompt().hide();
            managed = true;
        } else
        {
            managed = false;
        }

        return managed;
    }

    /**
     * Clears the clipboard first, so entries taken from the previous model are dropped, then
     * rebuilds the UI, the tree, the menu and the title for the current model, which may be null.
     */
    public void onModelChanged()
    {
        clipboardManager.clear();

        initUiFromModel();
        modelTreeController.initFromModel();
        initMenuFromModel();
        initTitleFromModel();
    }

    /**
     * resetUi runs first so every editor drops its old target before the toggles are enabled or
     * disabled according to whether a model is loaded.
     */
    private void initUiFromModel()
    {
        resetUi();

        final Model model = module.getModel();
        final boolean enabled = model != null;
        final boolean glsl = tool.getSceneView().isGlslSupported();

        // Both alpha question prompts are hidden on every model change. askUseAlphaChannel shows
        // the first one again.
        viewerUi.getUseDiffuseAlpha().setVisible(false);
        viewerUi.getCancelDiffuseAlpha().setVisible(false);

        viewerUi.getModelInfoToogle().setEnabled(enabled);
        viewerUi.getAnimationPanel().init(model);
        viewerUi.getShaderGenToogle().setEnabled(enabled);
        viewerUi.getShaderGen().init(tool, model, glsl);
        viewerUi.getShowHidePanel().setEnabled(enabled);
        viewerUi.getToogleExtensible().setEnabled(enabled);

        // With no model, all panels are hidden. With a model, the panels keep the state recorded
        // by the UI.
        if (!enabled)
        {
            viewerUi.showPanels(false);
        } else
        {
            viewerUi.updateShowPanelsState();
        }

        viewerUi.onLangChanged();
    }

    /**
     * Passes null to every panel. The cast picks the Mesh overload of showMeshPanel, since a bare
     * null would be ambiguous between the GeometryData and Mesh versions.
     */
    private void resetUi()
    {
        showModelPanel(null);
        showMeshPanel((Mesh)null);
        showMaterialPanel(null);
        showTexturePanel(null);
        showShaderGeneratorPanel(false);
        showAnimationPanel(null);
    }

    /**
     * Uses a fixed title when no model is loaded. Otherwise the title is the model's name,
     * formatted in front of a fixed suffix.
     */
    private void initTitleFromModel()
    {
        final Model model = module.getModel();
        final String title = model == null
                ? "Bonzai Engine Viewer - viewer-site.example - Alex Martin"
                : String.format("%s - Bonzai Engine Viewer", model.name);

        tool.getApplication().setTitle(title);
    }

    /**
     * Makes the menu match the current model: most menus are enabled only when a model is set, and
     * the checkboxes are set from the model, RenderOptions and Settings.
     */
    private void initMenuFromModel()
    {
        final Model model = module.getModel();
        final RenderOptions renderOptions = settings.getRenderOptions();

        final boolean modelSet = model != null;
        // Animation features require at least one animation found by getNumAnimationsRec. The
        // joint items require a non-null skeleton. Both are false without a model.
        final boolean animated = modelSet && model.getNumAnimationsRec() > 0;
        final boolean skeleton = modelSet && model.skeleton != null;

        final PluginSceneView pluginSceneView = tool.getSceneView();
        final boolean glsl = pluginSceneView.isGlslSupported();
        pluginSceneView.isFixedPipelineSupported();

        final ViewerMenu menu = viewerUi.getMenu();

        menu.getDisplaymenu().setEnabled(modelSet);
        menu.getRendermenu().setEnabled(modelSet);
        menu.getViewmenu().setEnabled(modelSet);
        menu.getToolsmenu().setEnabled(modelSet);
        menu.getOptimenu().setEnabled(modelSet);
        menu.getPluginmenu().setEnabled(modelSet);

        menu.getSave().setEnabled(modelSet);
        // Open and quick-open stay enabled even without a model, so the user can always load one.
        menu.getOpen().setEnabled(true);
        menu.getQuickopen().setEnabled(true);
        menu.getGpureload().setEnabled(modelSet);
        menu.getAnimmenu().setEnabled(animated);

        // The animate checkbox is selected only for an animated model. Because it is set
        // programmatically, its change listener may run SetAnimationActiveAction with this value.
        menu.getAnimate().setSelected(animated);
        menu.getSkeleton().setEnabled(skeleton);
        menu.getJointaxis().setEnabled(skeleton);
        menu.getJointnames().setEnabled(skeleton);
        menu.getJointbv().setEnabled(skeleton);
        menu.getShadergen().setEnabled(modelSet && glsl);
        menu.getShowbv().setSelected(renderOptions.isDrawBoundingVolume());
        menu.getZup().setSelected(settings.isZUp());
        menu.getShowaxis().setSelected(settings.isDrawGridAndAxis());
        // The clipping item is hidden when PluginTool.ANDROID is true. Its selection reflects
        // whether RenderOptions holds any clip planes.
        menu.getClipping().setVisible(!PluginTool.ANDROID);
        menu.getClipping().setSelected(!renderOptions.getClipPlanes().isEmpty());

        // The model && check short-circuits, so a null model is never dereferenced and each of
        // these boxes is cleared.
        menu.getCullback().setSelected(modelSet && model.isCullBackFace());
        menu.getCullfront().setSelected(modelSet && model.isCullFrontFace());
        menu.getLight().setSelected(modelSet && Utils.isMaterialsReceiveLighting(model));
        menu.getTwosided().setSelected(modelSet && Utils.isMaterialsTwoSided(model));

        menu.getAlpha().setPercent(renderOptions.getTransparentAlpha());

        // Narrows the options to a single type by priority: box, then sphere, then cylinder, then
        // capsule. For example, options holding both the sphere and capsule bits become the sphere
        // type alone. If no type's bits are all present, the value is kept as it was.
        int boundingVolumeOptions = renderOptions.getBoundingVolumeOptions();
        if ((Settings.boundingBoxType & boundingVolumeOptions) == Settings.boundingBoxType)
        {
            boundingVolumeOptions = Settings.boundingBoxType;
        } else if ((Settings.boundingSphereType & boundingVolumeOptions) == Settings.boundingSphereType)
        {
            boundingVolumeOptions = Settings.boundingSphereType;
        } else if ((Settings.boundingCylinderType & boundingVolumeOptions) == Settings.boundingCylinderType)
        {
            boundingVolumeOptions = Settings.boundingCylinderType;
        } else if ((Settings.boundingCapsuleType & boundingVolumeOptions) == Settings.boundingCapsuleType)
        {
            boundingVolumeOptions = Settings.boundingCapsuleType;
        }

        renderOptions.setBoundingVolumeOptions(boundingVolumeOptions);

        // When the narrowed value matches no bound button, no bounding-volume radio is selected.
        final RadioButton bv = boundingVolumeToWidget.get(boundingVolumeOptions);
        if (bv != null)
        {
            bv.setSelected(true);
        }

        // Strip the option flags to get the base render mode
        RenderMode mode = RenderMode.valueOf(renderOptions.getRenderMode() & ~RenderOptions.Bone & ~RenderOptions.Joints & ~RenderOptions.JointsOrient & ~RenderOptions.JointsBv);
        // RenderMode.valueOf may return null for an int with no matching enum value. Solid is used
        // then.
        if (mode == null)
        {
            mode = RenderMode.Solid;
        }

        // Falls back to the Solid button when the mode has no registered widget, for example if
        // bindToMenu has not run.
        renderModeToWidget.getOrDefault(mode, menu.getSolid()).setSelected(true);
    }

    public void syncShaders()
    {
        modelTreeController.updateShaders();
        viewerUi.getMaterialEditor().updateShaders();
    }

    public void syncTextures()
    {
        modelTreeController.updateTextures();
        viewerUi.getMaterialEditor().updateTextures();
    }

    public void syncMaterials()
    {
        modelTreeController.updateMaterials();
    }

    public void syncModels()
    {
        modelTreeController.updateModels();
    }

    /**
     * A LOD change refreshes the model tree, tells the model editor, and marks the model info as
     * dirty.
     */
    public void syncMeshLods()
    {
        modelTreeController.updateModels();
        viewerUi.getModelEditor().onLodChanged();
        viewerUi.dirtyModelInfo();
    }

    private void showAnimationPanel(final Model model)
    {
        viewerUi.getAnimationPanel().init(model);
    }

    /**
     * Shared panel pattern: the editor is always re-initialised, even with null. The toggle is
     * enabled and expanded only for a non-null target. Panels are shown for a non-null target but
     * are never hidden here.
     */
    public void showModelPanel(Model model)
    {
        final boolean enabled = model != null;

        viewerUi.getModelEditor().init(tool, model, settings.getRenderOptions());
        viewerUi.getModelEditorToogle().setEnabled(enabled);
        viewerUi.getModelEditorToogle().setMinimized(!enabled);
        if (enabled)
        {
            viewerUi.showPanels(enabled);
        }
    }

    /**
     * Resolves the geometry to its parent mesh. If Utils finds none, nothing happens, so the mesh
     * panel keeps its current content.
     */
    public void showMeshPanel(final GeometryData geometry)
    {
        final Mesh mesh = getParentMesh(geometry);

        if (mesh != null)
        {
            showMeshPanel(mesh);
        }
    }

    private Mesh getParentMesh(final GeometryData geometry)
    {
        return Utils.getMeshParent(module.getModel(), geometry);
    }

    public void showMeshPanel(final Mesh mesh)
    {
        final boolean enabled = mesh != null;

        // The mesh editor receives the parent model found by Utils for the mesh, or null when the
        // mesh is null.
        viewerUi.getMeshEditor().init(tool, !enabled ? null : Utils.getModelParent(module.getModel(), mesh), mesh);
        viewerUi.getMeshEditorToogle().setEnabled(enabled);
        viewerUi.getMeshEditorToogle().setMinimized(!enabled);
        if (enabled)
        {
            viewerUi.showPanels(enabled);
        }
    }

    public void showMaterialPanel(final IMaterial material)
    {
        final Model model = module.getModel();
        final boolean enabled = material != null;

        viewerUi.getMaterialEditor().init(tool, model, material);
        viewerUi.getMaterialEditorToogle().setEnabled(enabled);
        viewerUi.getMaterialEditorToogle().setMinimized(!enabled);
        if (enabled)
        {
            viewerUi.showPanels(enabled);
        }
    }

    public void showTexturePanel(final Texture texture)
    {
        final Model model = module.getModel();
        // A null model gives the texture editor a null asset manager.
        final AssetManager assetManager = model != null ? model.assets : null;
        final boolean enabled = texture != null;

        viewerUi.getTextureEditor().init(tool, assetManager, texture);
        viewerUi.getTextureEditorToogle().setEnabled(enabled);
        viewerUi.getTextureEditorToogle().setMinimized(!enabled);
        if (enabled)
        {
            viewerUi.showPanels(enabled);
        }
    }

    /**
     * Passing false always clears the generator, and true with no model loaded does the same. Its
     * toggle is enabled only when a model was actually passed in.
     */
    private void showShaderGeneratorPanel(final boolean visible)
    {
        final Model model = !visible ? null : module.getModel();
        final boolean enabled = model != null;

        viewerUi.getShaderGen().init(tool, model, true);
        viewerUi.getShaderGenToogle().setEnabled(enabled);
        viewerUi.getShaderGenToogle().setMinimized(!enabled);

        if (enabled)
        {
            viewerUi.showPanels(enabled);
        }
    }

    /**
     * Flips only the light editor's minimized state, and it always shows the panels, even when the
     * editor has just been minimized.
     */
    private void showHideLightEditorPanel()
    {
        final PanelToogle panel = viewerUi.getLightEditorToogle();
        panel.setMinimized(!panel.isMinimized());
        viewerUi.showPanels(true);
    }

    public void askUseAlphaChannel()
    {
        viewerUi.getUseDiffuseAlpha().setVisible(true);
    }

    /**
     * Renderer picks are converted for the tree: each GeometryData with a parent mesh is replaced
     * by that mesh, while any other object, or geometry without a parent, passes through unchanged
     * into a new Array.
     */
    public void selectFromRenderer(final Array<Object> nodeSettables)
    {
        modelTreeController.select(nodeSettables.stream().map(nodeSettable ->
        {

            if (nodeSettable instanceof GeometryData)
            {
                final Mesh parent = getParentMesh((GeometryData)nodeSettable);
                if (parent != null)
                {
                    nodeSettable = parent;
                }
            }

            return nodeSettable;
        }).collect(Collectors.toCollection(Array::new)));
    }

    /**
     * The tree's selection goes the other way: it is forwarded unchanged to the renderer
     * controller.
     */
    public void selectFromUi(final Iterable<Object> nodeSettables)
    {
        rendererController.selectObjects(nodeSettables);
    }

    public void removeNode(final Tree<Object> node)
    {
        modelTreeController.removeNode(node);
    }

    public Tree<Object> getSelectedNode()
    {
        return modelTreeController.getSelectedNode();
    }

    public int getNumSelectedNodes()
    {
        return modelTreeController.getNumSelectedNodes();
    }

}
