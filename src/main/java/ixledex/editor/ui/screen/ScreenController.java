package ixledex.editor.ui.screen;

import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.asset.IAsset;
import ixledex.assetrepo.gameobject.CollisionShapeAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.Notifier;
import ixledex.editor.Project;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.versioning.history.HistoryPanel;
import ixledex.editor.gl.versioning.user.UserPanel;
import ixledex.editor.ui.screen.animation.AnimGraphStudio;
import ixledex.editor.ui.screen.asset.AssetsPanel;
import ixledex.editor.ui.screen.asset.browser.AssetBrowser;
import ixledex.editor.ui.screen.asset.material.MaterialPanel;
import ixledex.editor.ui.screen.asset.model.ModelOptionsPanel;
import ixledex.editor.ui.screen.asset.motion.MotionOptionsPanel;
import ixledex.editor.ui.screen.asset.spline.SplineEditor;
import ixledex.editor.ui.screen.asset.texture.TextureEditor;
import ixledex.editor.ui.screen.asset.texture.TextureImport;
import ixledex.editor.ui.screen.asset.texture.TextureSettings;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.editor.ui.screen.editor.InspectorPanel;
import ixledex.editor.ui.screen.material.MaterialGraphStudio;
import ixledex.editor.ui.screen.model.collision.ModelCollisionStudio;
import ixledex.editor.ui.screen.model.importer.ModelImportStudio;
import ixledex.editor.ui.screen.model.material.ModelMaterialStudio;
import ixledex.editor.ui.screen.motion.retargermapper.MotionRetargetStudio;
import ixledex.editor.ui.screen.motion.retargetpreview.MotionRetargetPreviewStudio;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.ui.screen.ScreenManager;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

/**
 * Screen Controller, gives a centralized acces point on the screens.
 * Contains most of the Screen navigation requests.
 */
public class ScreenController implements Notifier.IProjectListener, IDestroyable {
    /**
     * The module owns the notifier, the actions and the settings used for project events,
     * save-state titles and spline display.
     */
    private final WorldEditorModule worldEditorModule;

    private final ScreenManager screenManager;

    private final AnimGraphStudio animGraphStudio;
    private final AssetBrowser assetBrowser;
    private final Editor editor;
    private final MaterialGraphStudio materialGraphStudio;
    private final ModelMaterialStudio modelMaterialStudio;
    private final ModelCollisionStudio modelCollisionStudio;
    private final ModelImportStudio modelImportStudio;
    private final MotionRetargetStudio motionRetargetStudio;
    private final MotionRetargetPreviewStudio motionRetargetPreviewStudio;
    private final TextureImport textureImport;

    public ScreenController(WorldEditorModule worldEditorModule,
        ScreenManager screenManager,
        AnimGraphStudio animGraphStudio,
        AssetBrowser assetBrowser,
        Editor editor,
        MaterialGraphStudio materialGraphStudio,
        ModelCollisionStudio modelCollisionStudio,
        ModelImportStudio modelImportStudio,
        ModelMaterialStudio modelMaterialStudio,
        MotionRetargetStudio motionRetargetStudio,
        MotionRetargetPreviewStudio motionRetargetPreviewStudio,
        TextureImport textureImport) {
        // Controller
        this.worldEditorModule = worldEditorModule;

        // Managers
        this.screenManager = screenManager;

        // Screens
        this.animGraphStudio = animGraphStudio;
        this.assetBrowser = assetBrowser;
        this.editor = editor;
        this.materialGraphStudio = materialGraphStudio;
        this.modelCollisionStudio = modelCollisionStudio;
        this.modelImportStudio = modelImportStudio;
        this.modelMaterialStudio = modelMaterialStudio;
        this.motionRetargetStudio = motionRetargetStudio;
        this.motionRetargetPreviewStudio = motionRetargetPreviewStudio;
        this.textureImport = textureImport;
    }

    /**
     * The listener is registered before the first navigation. After construction the editor is
     * always the starting screen.
     */
    @PostConstruct
    private void postConstruct() {
        // Register as ProjectListener
        worldEditorModule.getNotifier().addProjectListener(this);

        // Start on main screen, aka the editor
        exitToEditor();
    }

    public void exitToEditor() {
        screenManager.nextScreen(editor);
    }

    /**
     * Switch back to the editor first, so that none of the screens destroyed below is still the
     * current screen while its resources are released.
     */
    @Override
    public void destroy(IGLApi api) {
        // Set the current screen to the editor.
        exitToEditor();

        // Destroy screens using OpenGl.
        motionRetargetStudio.destroy(api);
        // The studios and the asset browser go before the editor. The editor is destroyed last
        // because it is the screen that exitToEditor just made current.
        motionRetargetPreviewStudio.destroy(api);
        animGraphStudio.destroy(api);
        materialGraphStudio.destroy(api);
        modelMaterialStudio.destroy(api);
        modelCollisionStudio.destroy(api);
        assetBrowser.destroy(api);
        editor.destroy(api);
    }

    @Override
    public void onProjectStateChanged(Notifier.ProjectState projectState) {
        // Every case below passes null with showInspector false. A null asset clears that
        // inspector's editor and closes its inspector panel. Because the inspect methods only
        // change screen when an asset is given, these resets never navigate away from the current
        // screen.
        switch (projectState) {
            case Closed:
                // On close, every inspector is emptied, both the level game object and all asset
                // kinds, before the editor itself is told to close.
                inspectGameObject(null, false);
                inspectModel(null, false);
                inspectMotion(null, false);
                inspectMaterial(null, false);
                inspectTexture(null, false);
                inspectSpline(null, false, false);
                editor.onClose();
                break;
            case Opened:
                exitToEditor();
                break;
            case Restored:
                editor.resetCameras();
                editor.getCurrentCameraManager().setCameraActive(true);
                break;
            case Level:
                // A level change only affects the level side. The title is refreshed for the save
                // state, and only the game object inspector is reset. Asset inspectors keep their
                // content.
                worldEditorModule.getActions().updateTitleForSaveState();
                inspectGameObject(null, false);
                break;
            case Assets:
                // An asset change resets every asset inspector but leaves the game object
                // inspector untouched, mirroring the Level case.
                inspectModel(null, false);
                inspectMotion(null, false);
                inspectMaterial(null, false);
                inspectTexture(null, false);
                inspectSpline(null, false, false);
                break;
            default:
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // BROWSE REQUESTS
    ///////////////////////////////////////////////////////////////////////////
    public final void requestPreviewAsset(IAsset preview) {
        // This is a one-element filter, so the browser shows just this asset.
        Array<IAsset> filter = new Array<>();
        filter.add(preview);
        assetBrowser.setFilter(filter);
        screenManager.nextScreen(assetBrowser);
    }

    public final void requestBrowseAssets(Array<? extends IAsset> filter) {
        assetBrowser.setFilter(filter);
        screenManager.nextScreen(assetBrowser);
    }

    public final void requestBrowseModels(String name) {
        // The flags are positional and must follow the setFilter order: models, motions, retarget
        // info, anim graphs, material graphs, materials, textures, blueprints. Swapping two
        // arguments silently browses the wrong kind.
        requestBrowseAssets(name, true, false, false, false, false, false, false, false);
    }

    public final void requestBrowseMotions(String name, boolean browseMotions, boolean browseRetargetInfo) {
        // This is the only browse entry that lets the caller choose between motions, retarget
        // info, or both.
        requestBrowseAssets(name, false, browseMotions, browseRetargetInfo, false, false, false, false, false);
    }

    public final void requestBrowseAnimGraphs(String name) {
        requestBrowseAssets(name, false, false, false, true, false, false, false, false);
    }

    public final void requestBrowseMaterialGraphs(String name) {
        requestBrowseAssets(name, false, false, false, false, true, false, false, false);
    }

    public final void requestBrowseMaterials(String name) {
        requestBrowseAssets(name, false, false, false, false, false, true, false, false);
    }

    public final void requestBrowseTextures(String name) {
        requestBrowseAssets(name, false, false, false, false, false, false, true, false);
    }

    public final void requestBrowseGameObjectBank(String name) {
        requestBrowseAssets(name, false, false, false, false, false, false, false, true);
    }

    private void requestBrowseAssets(
        String name,
        boolean browseModels,
        boolean browseMotions,
        boolean browseRetargetInfo,
        boolean browseAnimGraphs,
        boolean browseMaterialGraphs,
        boolean browseMaterials,
        boolean browseTextures,
        boolean browseBlueprints) {
        // The filter is applied before the screen switch, so the browser is already filtered when
        // it becomes current.
        assetBrowser.setFilter(name,
            browseModels,
            browseMotions,
            browseRetargetInfo,
            browseAnimGraphs,
            browseMaterialGraphs,
            browseMaterials,
            browseTextures,
            browseBlueprints);
        screenManager.nextScreen(assetBrowser);
    }

    ///////////////////////////////////////////////////////////////////////////
    // SELECT REQUESTS (PICKER)
    ///////////////////////////////////////////////////////////////////////////
    public final <T extends IAsset> void requestSelectAsset(Array<T> filter, final IAnswer<T> callback) {
        // The filter decides which assets can be picked. It must only contain assets of type T,
        // because the callback cast below is unchecked.
        assetBrowser.setFilter(filter);
        requestSelectAsset(callback);
    }

    public final void requestSelectModel(final IAnswer<ModelInRepo> callback) {
        // A null name means no name filter. Only the model kind flag is set.
        assetBrowser.setFilter(null, true, false, false, false, false, false, false, false);
        requestSelectAsset(callback);
    }

    public final void requestSelectMotion(final IAnswer<MotionInRepo> callback) {
        // Both the motion and retarget info flags are enabled here.
        assetBrowser.setFilter(null, false, true, true, false, false, false, false, false);
        requestSelectAsset(callback);
    }

    public final void requestSelectTexture(final IAnswer<TextureInRepo> callback) {
        assetBrowser.setFilter(null, false, false, false, false, false, false, true, false);
        requestSelectAsset(callback);
    }

    public final void requestSelectMaterialGraph(final IAnswer<MaterialGraphInRepo> callback) {
        assetBrowser.setFilter(null, false, false, false, false, true, false, false, false);
        requestSelectAsset(callback);
    }

    public final void requestSelectMaterial(final IAnswer<MaterialInRepo> callback) {
        assetBrowser.setFilter(null, false, false, false, false, false, true, false, false);
        requestSelectAsset(callback);
    }

    public final void requestSelectGameObjectBank(final IAnswer<GameObjectAsset> callback) {
        assetBrowser.setFilter(null, false, false, false, false, false, false, false, true);
        requestSelectAsset(callback);
    }

    /**
     * Request to open the assetBrowser and select an asset.<br>
     * When selected, the asset will be passed to the callback.
     *
     * @param callback a callback that hold the selected asset.
     */
    @SuppressWarnings("unchecked")
    private <T> void requestSelectAsset(final IAnswer<T> callback) {
        // The browser only knows IAsset, so this adapter casts each result to the caller's type.
        // The cast is unchecked because of erasure. A wrong type surfaces as a ClassCastException
        // inside the caller's callback, not here. The filter set just before is what keeps the
        // result within T.
        assetBrowser.setSelectCallback(new IAnswer<IAsset>() {
            @Override
            public void onValid(IAsset result) {
                // The cast to T is unchecked. Correctness relies on the filter applied before this
                // call.
                callback.onValid((T) result);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });

        // The callback is registered before the browser becomes current, so a selection made right
        // away still reaches it.
        screenManager.nextScreen(assetBrowser);
    }

    ///////////////////////////////////////////////////////////////////////////
    // STUDIOS
    ///////////////////////////////////////////////////////////////////////////
    public final void requestMotionRetargetStudio(MotionRetargetInRepo retargetInfosAsset) {
        // Each studio is given its asset before it is made current, so it never shows stale
        // content from a previous request.
        motionRetargetStudio.setRetargetMapper(retargetInfosAsset);
        screenManager.nextScreen(motionRetargetStudio);
    }

    public final void requestMotionRetargetPreviewStudio(MotionRetargetInRepo retargetInfosAsset) {
        motionRetargetPreviewStudio.setRetargetMapper(retargetInfosAsset);
        screenManager.nextScreen(motionRetargetPreviewStudio);
    }

    public final void requestAnimGraphStudio(AssetNode<AnimGraph> animgraph) {
        animGraphStudio.setAnimGraph(animgraph);
        screenManager.nextScreen(animGraphStudio);
    }

    public final void requestMaterialGraphStudio(MaterialGraphInRepo materialGraphAsset) {
        materialGraphStudio.setMaterialGraph(materialGraphAsset);
        screenManager.nextScreen(materialGraphStudio);
    }

    public final void requestModelMaterialStudio(ModelInRepo modelAsset) {
        modelMaterialStudio.setModel(modelAsset);
        screenManager.nextScreen(modelMaterialStudio);
    }

    public final void requestModelCollisionStudio(GameObjectAsset gameObjectAsset, CollisionShapeAsset[] collisionShapeAssets, IAnswer<CollisionShapeAsset[]> callback) {
        // The game object, its shapes and the callback are handed over together. The studio
        // reports the resulting shapes through the callback.
        modelCollisionStudio.set(gameObjectAsset, collisionShapeAssets, callback);
        screenManager.nextScreen(modelCollisionStudio);
    }

    public void requestOpenModel(ModelReaderSettings reader, final IAnswer<ModelReaderSettings> callback) {
        // A null reader falls back to a clone of the project defaults rather than the shared
        // default object itself, so edits made in the import screen are not applied to
        // Project.defaultModelReaderSettings. The third argument is passed as null.
        modelImportStudio.getModelImport().set(//
            reader == null ? Project.defaultModelReaderSettings.clone() : reader,
            new IAnswer<ModelReaderSettings>() {
                // This forwards the result unchanged to the caller's callback.
                @Override
                public void onValid(ModelReaderSettings result) {
                    callback.onValid(result);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            }, null);
        // The import settings are set up before switching, so the studio opens on them.
        screenManager.nextScreen(modelImportStudio);
    }

    public void requestOpenTexture(final IAnswer<TextureSettings> callback, final Stream stream) {
        // The texture import is shown directly and does not go through screenManager, so the
        // current screen does not change.
        textureImport.show(new IAnswer<TextureSettings>() {
            @Override
            public void onValid(TextureSettings result) {
                callback.onValid(result);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        }, stream);
    }

    public void requestOpenScriptClasspath() {
        editor.showScriptPanel();
    }

    public void logScriptException(Throwable exception) {
        editor.getScriptException().log(exception);
    }

    public void clearScriptExceptions() {
        editor.getScriptException().clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    // INSPECT ASSETS
    ///////////////////////////////////////////////////////////////////////////
    public final void inspectGameObject(GameObjectAsset gameObjectAsset, boolean showInspector) {
        // Check if a gameobject is selected
        final boolean isopen = gameObjectAsset != null;

        // Set the game object
        editor.getGameObjectEditor().setGameObject(gameObjectAsset);

        // Open the inspector Panel
        editor.getInspector().inspect(InspectorPanel.InspectorEnum.GameObject, isopen);

        // Check if opened or closed
        if (isopen) {
            // Show the inspector toggle
            editor.getInspectorToogle().setMinimized(!isopen);

            // Show inspector
            if (showInspector)
                editor.showRightPanels(true);

            // Back to the editor view
            exitToEditor();
        }
    }

    /**
     * The flow is the same as for the other inspectors. A null spline clears the spline editor and
     * closes the Spline inspector without any navigation.
     */
    public final void inspectSpline(Spline spline, boolean fitSpline, boolean showInspector) {
        // Check if a spline is selected
        final boolean isopen = spline != null;

        // Set the spline
        getSplineEditor().setSpline(spline);

        // Open the inspector Panel
        editor.getInspector().inspect(InspectorPanel.InspectorEnum.Spline, isopen);

        // Check if opened or closed
        if (isopen) {
            // Show the inspector toggle
            editor.getInspectorToogle().setMinimized(!isopen);

            // Show inspector
            if (showInspector)
                editor.showRightPanels(true);

            // Back to the editor view
            exitToEditor();

            // Show spline
            worldEditorModule.getSettings().setShowSplines(true);

            // Fit the spline to the current camera
            if (fitSpline) {
                // fitSpline is only honoured for a non-null spline, after returning to the editor
                // and turning on spline display. This way the camera fit applies to the visible
                // editor view.
                editor.getCurrentCameraManager().fitTo(spline);
            }
        }
    }

    /**
     * A null control point is still passed on, which clears the point selection. The inspector is
     * only opened for a non-null point. Unlike the other inspect methods, this one never changes
     * the screen.
     */
    public final void inspectSplineControlPoint(ControlPoint controlPoint, boolean showInspector) {
        // Check if a control point is selected
        final boolean isopen = controlPoint != null;

        // Select spline point
        getSplineEditor().selectControlPoint(controlPoint);

        // Show inspector
        if (isopen && showInspector)
            editor.showRightPanels(true);
    }

    /**
     * A null model resets the model options panel and closes the Model inspector. Only a non-null
     * model un-minimizes the toggle and returns to the editor.
     */
    public final void inspectModel(ModelInRepo modelAsset, boolean showInspector) {
        // Check if a model is selected
        final boolean isopen = modelAsset != null;

        // Open the model
        getModelEditor().init(modelAsset);

        // Open the inspector Panel
        editor.getInspector().inspect(InspectorPanel.InspectorEnum.Model, isopen);

        // Check if opened or closed
        if (isopen) {
            // Show the inspector toggle
            editor.getInspectorToogle().setMinimized(!isopen);

            // Show inspector
            if (showInspector)
                editor.showRightPanels(true);

            // Back to the editor view
            exitToEditor();
        }
    }

    /**
     * This follows the same rule as inspectModel, using the motion options panel and the Motion
     * inspector.
     */
    public final void inspectMotion(MotionInRepo motionAsset, boolean showInspector) {
        // Check if a motion is selected
        final boolean isopen = motionAsset != null;

        // Open the motion
        getMotionRetargetEditor().init(motionAsset);

        // Open the inspector Panel
        editor.getInspector().inspect(InspectorPanel.InspectorEnum.Motion, isopen);

        // Check if opened or closed
        if (isopen) {
            // Show the inspector toggle
            editor.getInspectorToogle().setMinimized(!isopen);

            // Show inspector
            if (showInspector)
                editor.showRightPanels(true);

            // Back to the editor view
            exitToEditor();
        }
    }

    /**
     * This follows the same rule as inspectModel, using the material panel and the Material
     * inspector.
     */
    public final void inspectMaterial(MaterialInRepo materialAsset, boolean showInspector) {
        // Check if a material is selected
        final boolean isopen = materialAsset != null;

        // Open the material
        getMaterialEditor().init(materialAsset);

        // Open the inspector Panel
        editor.getInspector().inspect(InspectorPanel.InspectorEnum.Material, isopen);

        // Check if opened or closed
        if (isopen) {
            // Show the inspector toggle
            editor.getInspectorToogle().setMinimized(!isopen);

            // Show inspector
            if (showInspector)
                editor.showRightPanels(true);

            // Back to the editor view
            exitToEditor();
        }
    }

    public final void inspectTexture(TextureInRepo textureAsset, boolean showInspector) {
        // A tabIndex of -1 means the texture editor keeps its currently selected tab.
        inspectTexture(textureAsset, -1, showInspector);
    }

    /**
     * Only tabIndex >= 0 changes the tab, and only when a texture is given. Any negative value
     * leaves the tab as it is.
     */
    public final void inspectTexture(TextureInRepo textureAsset, int tabIndex, boolean showInspector) {
        // Check if a texture is selected
        final boolean isopen = textureAsset != null;

        // Open the texture
        getTextureEditor().init(textureAsset);

        // Open the inspector Panel
        editor.getInspector().inspect(InspectorPanel.InspectorEnum.Texture, isopen);

        // Check if opened or closed
        if (isopen) {
            // Adjust tab
            if (tabIndex >= 0)
                getTextureEditor().setTabSelected(tabIndex);

            // Show the inspector toggle
            editor.getInspectorToogle().setMinimized(!isopen);

            // Show inspector
            if (showInspector)
                editor.showRightPanels(true);

            // Back to the editor view
            exitToEditor();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PREVIEW
    ///////////////////////////////////////////////////////////////////////////
    /**
     * @return the current model selected in preview screen, null if no model
     *         selected.
     */
    public final ModelInRepo getPreviewModel() {
        // Check if the model is selected in preview screen
        if (screenManager.getCurrentScreen() != assetBrowser)
            return null;

        // Check if the selected item is a model
        IAsset selected = assetBrowser.getSelectedAsset();
        // A selection only counts as a preview while the asset browser is the current screen. Any
        // other screen yields null, even if the browser still holds a selection. A selection of
        // another asset type also gives null.
        if (selected instanceof ModelInRepo) {
            return (ModelInRepo) selected;
        }

        return null;
    }

    /**
     * @return the current motion selected in preview screen, null if no motion
     *         selected.
     */
    public final MotionInRepo getPreviewMotion() {
        // Check if the motion is selected in preview screen
        if (screenManager.getCurrentScreen() != assetBrowser)
            return null;

        // Check if the selected item is a motion
        IAsset selected = assetBrowser.getSelectedAsset();
        // This uses the same rule as getPreviewModel, but for motions.
        if (selected instanceof MotionInRepo) {
            return (MotionInRepo) selected;
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // SELECT
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Select a gameobject from the tree view.
     *
     * @param gameObject the gameobject to select.
     */
    public void treeSelectGameObject(GameObjectAsset gameObject) {
        // Check if the gameobject is in game or asset mode.
        if (worldEditorModule.getActions().isGameObjectLevel(gameObject)) {
            // Select the gameobject in game mode.
            getLevelsPanel().selectGameObject(gameObject);
        }
        else {
            // Select the gameobject in asset mode.
            getAssetsPanel().selectGameObject(gameObject);
        }
    }

    /**
     * Select gameobjects from the tree view.
     *
     * @param list the gameobjects to select.
     */
    public void treeSelectGameObjects(Array<GameObjectAsset> list) {
        // Check if the list is valid
        if (list == null || list.isEmpty())
            return;

        // Check if one is in asset mode
        boolean assetMode = false;
        // If any single game object belongs to the bank, the whole list goes to the assets panel.
        // A mixed list is never split between the two panels. The loop does not stop at the first
        // match, but the result is the same either way.
        for (GameObjectAsset gameObject : list) {
            if (worldEditorModule.getActions().isGameObjectBank(gameObject)) {
                assetMode = true;
            }
        }

        // Check if the list is in asset mode
        if (assetMode) {
            // Set the gameobject list in asset mode
            getAssetsPanel().selectGameObjects(list);
        }
        else {
            // Set the gameobject list in game mode
            getLevelsPanel().selectGameObjects(list);
        }
    }

    /**
     * Select a model in the tree view.
     *
     * @param model the model to select.
     */
    public void treeSelectModel(ModelInRepo model) {
        // Models, motions, textures, splines, retarget info and graphs live only in the assets
        // panel, so these selectors have no level branch.
        getAssetsPanel().selectModel(model);
    }

    /**
     * Select a motion in the tree view.
     *
     * @param motion the motion to select.
     */
    public void treeSelectMotion(MotionInRepo motion) {
        getAssetsPanel().selectMotion(motion);
    }

    /**
     * Select a texture in the treeview.
     *
     * @param texture the texture to select.
     */
    public void treeSelectTexture(TextureInRepo texture) {
        getAssetsPanel().selectTexture(texture);
    }

    /**
     * Select a spline in the tree view.
     *
     * @param spline the spline to select.
     */
    public void treeSelectSpline(Spline spline) {
        getAssetsPanel().selectSpline(spline);
    }

    /**
     * Select the retarget info.
     *
     * @param info the retarget info to select.
     */
    public void treeSelectRetargetInfo(RetargetInfo info) {
        getAssetsPanel().selectRetargetInfo(info);
    }

    /**
     * Select the given anim graph
     *
     * @param animGraph the anim graph to select.
     */
    public void treeSelectAnimGraph(AnimGraph animGraph) {
        getAssetsPanel().selectAnimGraph(animGraph);
    }

    /**
     * Select the material graph in the tree view.
     *
     * @param materialGraph the material graph to select.
     */
    public void treeSelectMaterialGraph(MaterialGraphInRepo materialGraph) {
        getAssetsPanel().selectMaterialGraph(materialGraph);
    }

    /**
     * Select the material in the tree view.
     *
     * @param material the material to select.
     */
    public void treeSelectMaterial(MaterialInRepo material) {
        getAssetsPanel().selectMaterial(material);
    }

    ///////////////////////////////////////////////////////////////////////////
    // GETTERS
    ///////////////////////////////////////////////////////////////////////////
    private ModelOptionsPanel getModelEditor() {
        // The inspector-side editors are reached through the editor each time rather than being
        // cached here.
        return editor.getInspector().getModelEditor();
    }

    private MotionOptionsPanel getMotionRetargetEditor() {
        return editor.getInspector().getMotionRetargetEditor();
    }

    private MaterialPanel getMaterialEditor() {
        return editor.getInspector().getMaterialEditor();
    }

    public final SplineEditor getSplineEditor() {
        return editor.getInspector().getSplineEditor();
    }

    private TextureEditor getTextureEditor() {
        return editor.getInspector().getTextureEditor();
    }

    public final UserPanel getTeamWorkPanel() {
        return editor.getUserPanel();
    }

    private AssetsPanel getAssetsPanel() {
        return editor.getAssetsPanel();
    }

    private LevelsPanel getLevelsPanel() {
        return editor.getLevelsPanel();
    }

    public final HistoryPanel getHistoryPanel() {
        return editor.getHistoryPanel();
    }

    public final AssetManager getAssets() {
        return worldEditorModule.getAssets();
    }

    /**
     * Identity comparison against the injected browser instance.
     */
    public boolean isAssetBrowserCurrent() {
        return screenManager.getCurrentScreen() == assetBrowser;
    }

    public boolean isEditorCurrent() {
        return screenManager.getCurrentScreen() == editor;
    }
}
