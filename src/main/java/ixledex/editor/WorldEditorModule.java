/*
 * Acts as an editor module hosted by a plugin tool: it receives all its collaborators through the
 * constructor, sets up worker dispatchers and asset libraries after construction, and hands
 * rendering, menu, contents and escape handling to them. It tracks the open project and routes
 * modification notices to that project's autosave and asset repository save request, using a
 * change token to drop repeats. Most query methods read the current project's asset repository and
 * return null or an empty sorted list when no project is open. The current level is kept in the
 * project settings, where setLevel swaps it, hands the old one to the GL thread for destruction
 * and notifies listeners.
 */
package ixledex.editor;

import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionAssetInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.gl.WorldEditorRenderer;
import ixledex.editor.gl.level.Level;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.editor.ui.EditorUiResources;
import ixledex.editor.ui.WorldEditorUi;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.module.AboutConfiguration;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.module.ModuleConfiguration;
import ixledex.tool.plugin.ui.screen.ScreenManager;
import ixledex.viewer.ViewerTxt;

import com.ixledex.IxleDex;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.math.MathFunc;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.MaterialLibrary;
import com.ixledex.model.asset.ModelLibrary;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderList;
import com.ixledex.spline.Spline;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Model viewer/editor application.
 */
@ModuleConfiguration(about=@AboutConfiguration(email="contact@engine.example",
            header="Bonzai Engine Editor - engine.example - Alex Morgan\n" + 
                    "\n" + WorldEditorModule.poweredByBe + "\n" + 
                    WorldEditorModule.poweredByParties,
        url="http://engine.example/?editor"),
    langs={WorldEditorTxt.class, ViewerTxt.class},
    resources={"ixledex.editor.WorldEditor", "ixledex.viewer.ModelViewer"})
public class WorldEditorModule implements IModule
{
    public static final String editorName = "Bonzai Engine Editor";
    public static final String editorNameShort = "Editor";
    // Format string taking two values before the editor name: formatting it with a and b yields "a
    // [b] - " followed by the editor name.
    public static final String editorTitle = "%s [%s] - " + editorName;
    public static final String editorTitleEmpty = editorName + " - engine.example - Alex Morgan";

    public static final String poweredByBe = "Powered by Bonzai Engine: engine.example";
    public static final String poweredByParties = "and third parties:\n" + " LWJGL lwjgl.org\n" + 
            " JOGL jogamp.org\n" + " nifty-gui nifty-gui.lessvoid.com\n" + " jgit jgit.org";
    public static final String poweredByHacd = "HACD, Hierarchical Approximate Convex Decomposition\n" + "Copyright (c) 2011 Sam Rivera (srivera@mail.example)";
    public static final String poweredByVhacd = "VHACD, Volumetric Hierarchical Approximate Convex Decomposition\n" + "Copyright (c) 2011 Sam Rivera (srivera@mail.example)";
    
    public static final String gameObjectDefaultName = "gameObject-1";
    public static final String materialDefaultName = "material-1";
    public static final String materialGraphDefaultName = "materialgraph-1";
    public static final String retargetInfoDefaultName = "retargetinfo-1";
    public static final String splineDefaultName = "spline-1";
    public static final String animGraphDefaultName = "animgraph-1";
    
    public static final String gameObjectChildDefaultName = "subGameObject-1";

    private final PluginTool tool;
    private final WorldEditorRenderer worldEditorRenderer;
    private final ScreenManager screenManager;
    private final Editor editor;
    private final WorldEditorUi worldEditorUi;
    private final EditorUiResources editorUiResources;
    private final Actions actions;
    private final Notifier notifier;
    private final Importer importer;
    private final Exporter exporter;
    private final Converter converter;
    private final SettingsManager settingsManager;
    // Null while no project is open; only setProject changes it, and methods that use it more than
    // once copy it to a local first.
    private Project project;
    // Last token passed to onModify, compared by identity so a repeated notice for the same change
    // is dropped.
    private Object changeToken;

    // All collaborators come from outside and are kept as final fields; the project stays null
    // until setProject is called.
    public WorldEditorModule(PluginTool tool, WorldEditorRenderer worldEditorRenderer, ScreenManager screenManager, Editor editor,
            WorldEditorUi worldEditorUi, EditorUiResources editorUiResources, Actions actions, Notifier notifier,
            Importer importer, Exporter exporter, Converter converter, SettingsManager settingsManager)
    {
        this.tool = tool;
        this.worldEditorRenderer = worldEditorRenderer;
        this.screenManager = screenManager;
        this.editor = editor;
        this.worldEditorUi = worldEditorUi;
        this.editorUiResources = editorUiResources;
        this.actions = actions;
        this.notifier = notifier;
        this.importer = importer;
        this.exporter = exporter;
        this.converter = converter;
        this.settingsManager = settingsManager;
    }

    @Override
    public PluginTool getTool()
    {
        return tool;
    }

    public WorldEditorRenderer getWorldEditorRenderer()
    {
        return worldEditorRenderer;
    }

    public ScreenManager getScreenManager()
    {
        return screenManager;
    }

    public Editor getEditor()
    {
        return editor;
    }

    public WorldEditorUi getWorldEditorUi()
    {
        return worldEditorUi;
    }

    public EditorUiResources getEditorUiResources()
    {
        return editorUiResources;
    }

    public Actions getActions()
    {
        return actions;
    }

    public Notifier getNotifier()
    {
        return notifier;
    }

    public Importer getImporter()
    {
        return importer;
    }

    public Exporter getExporter()
    {
        return exporter;
    }

    public Converter getConverter()
    {
        return converter;
    }

    public SettingsManager getSettingsManager()
    {
        return settingsManager;
    }

    public Project getProject()
    {
        return project;
    }

    @PostConstruct
    private void postConstruct()
    {
        // The worker count is the processor count clamped to 2..6: a single-core machine gets 2
        // workers, a 16-core machine gets 6.
        int cpus = Runtime.getRuntime().availableProcessors();
        cpus = MathFunc.clamp(cpus, 2, 6);
        // Two dispatchers of the same size are created, one as the main worker and one as the
        // internal worker.
        IxleDex.get().setWorker(new WorkerDispatcher(cpus));
        IxleDex.get().setInternalWorker(new WorkerDispatcher(cpus));

        // Fresh model, material and shader libraries are installed on the tool UI's asset manager,
        // along with asynchronous texture reading and a shader generator with a default
        // configuration.
        AssetManager assets = tool.getUI().getAssets();
        assets.models = new ModelLibrary();
        assets.materials = new MaterialLibrary();
        assets.shaders = new ShaderList();
        assets.setReadTextureAsync(true);
        assets.setShaderGenerator(new ShaderGenerator(new ShaderGeneratorConfig()));

        // Announcing a closed project at startup lets listeners begin in the no-project state.
        getNotifier().notifyProjectClosed();
    }

    @Override
    public void render(IGLApi gles, SceneView sceneView)
    {
        // Each call renders the world first, then lets the settings manager read settings, then
        // updates the screens with the same GL API.
        worldEditorRenderer.render(gles, sceneView);
        settingsManager.readSettings();
        screenManager.update(gles);
    }

    @Override
    public Widget getContents()
    {
        return worldEditorUi.getUiContents();
    }

    @Override
    public Menu getMenu()
    {
        return worldEditorUi.getMenu();
    }

    @Override
    public boolean onEscape()
    {
        // The screen manager gets the first chance at escape; the editor quits only when it
        // declines. The method always returns true, so the key is always reported as handled.
        if (!screenManager.onEscape())
        {
            actions.quit();
        }
        return true;
    }

    final void setProject(Project project)
    {
        // Passing the current project again does nothing. Otherwise the field is cleared before
        // the close notice, so listeners that call getProject during it see null; the new project
        // is stored only after the notice.
        if (this.project != project)
        {
            this.project = null;
            getNotifier().notifyProjectClosed();
            this.project = project;
        }
    }

    public AssetManager getAssets()
    {
        // Assets here come from the project's asset repository, not from the tool UI's asset
        // manager set up in postConstruct.
        if (project == null)
        {
            return null;
        }
        return project.getAssetRepository().getAssetManager();
    }

    public Settings getSettings()
    {
        if (project != null)
        {
            return project.getSettings();
        }
        return null;
    }

    public User getUser()
    {
        if (project != null)
        {
            return project.getUser();
        }
        return null;
    }

    public Object getChangeToken()
    {
        return changeToken;
    }

    /**
     * Notify that something has changed in repository.<br>
     * Triggers auto save and a repository save request.
     */
    public void onModify()
    {
        onModify(null);
    }

    /**
     * Notify that something has changed in repository.<br>
     * Triggers auto save and a repository save request.<br>
     * @param changeToken used to track changes of one specific 'something' not to be called twice.
     */
    public void onModify(Object changeToken)
    {
        // A null token always fires and also clears the stored token. A non-null token fires only
        // if it differs by identity from the last one: onModify(a) fires, a second onModify(a) is
        // skipped, onModify(b) fires, and onModify(a) after that fires again.
        if (this.changeToken != changeToken || changeToken == null)
        {
            this.changeToken = changeToken;
            onModify_();
        }
    }

    private void onModify_()
    {
        // The field is copied to a local so the null check and both calls use the same project
        // even if setProject runs meanwhile. Autosave is triggered before the repository save
        // request.
        Project project = this.project;
        if (project == null)
        {
            return;
        }
        project.getSaving().autoSaveOnChange();
        project.getAssetRepository().requestSave();
    }

    public final ChangeTracker newChangeTracker()
    {
        // Each call builds a new tracker bound to this module.
        return new ChangeTracker(this);
    }

    // -------------------------------------------------------------------------------
    // Editor

    public synchronized void setLevel(LevelAsset level)
    {
        // Without project settings there is nowhere to store the current level, so the call is
        // ignored.
        Settings settings = getSettings();
        if (settings == null)
        {
            return;
        }

        Level currentLevel = settings.currentLevel;
        // Compares the requested asset with the asset behind the current level by identity.
        // Passing the same asset, or null when no level is set, does nothing and sends no notice.
        if (level == (currentLevel == null ? null : currentLevel.get()))
        {
            return;
        }
        if (currentLevel != null)
        {
            // The old level is destroyed through the tool's GL thread rather than directly here,
            // the same path destroy uses.
            tool.runInGLThread(currentLevel::destroy);
        }

        // A null asset clears the level: the editor and the settings both get null and no init
        // runs.
        Level async = null;
        if (level != null)
        {
            async = new Level(this, level);
        }
        editor.setLevel(async);

        // The level is stored in settings before init, so code reached from init already finds it
        // through getLevel.
        settings.currentLevel = async;
        if (async != null)
        {
            async.init();
        }
        // Listeners hear of the change only after the new level is stored and initialised.
        project.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.Level);
    }

    public Level getLevel()
    {
        Project project = getProject();
        Settings settings = getSettings();
        if (settings == null)
        {
            return null;
        }
        // When no level is set and the project isn't loading, the first repository level is
        // selected through setLevel. With no levels, or while loading, null is returned.
        if (settings.currentLevel == null && !project.isLoading())
        {
            LevelAsset[] levels = getLevels();
            if (levels.length > 0)
            {
                setLevel(levels[0]);
            }
        }
        return settings.currentLevel;
    }

    public Level autoCreateLevel()
    {
        return getActions().autoCreateLevel();
    }

    public Level getEditLevel()
    {
        // A level that the editor is editing takes precedence over the project's current level.
        Level editLevel = editor.getEditLevel();
        if (editLevel != null)
        {
            return editLevel;
        }
        return getLevel();
    }

    // -------------------------------------------------------------------------------
    // Assets

    public ModelInRepo getModelInRepo(AsyncModel model)
    {
        if (model == null)
        {
            return null;
        }
        // A model resolves through its ID, so it uses the same lookup as a name.
        return getModelInRepo(model.getID());
    }

    public ModelInRepo getModelInRepo(String modelName)
    {
        if (modelName == null)
        {
            return null;
        }
        Project project = this.project;
        if (project != null)
        {
            return project.getAssetRepository().findModel(modelName);
        }
        return null;
    }

    /** @return a list of all models in asset repository which is sorted by model name. */
    public Array<ModelInRepo> getModelsInRepo()
    {
        // The list is empty rather than null when no project is open, and it is sorted by the
        // elements' natural ordering.
        Array<ModelInRepo> list = new Array<>();
        Project project = this.project;
        if (project != null)
        {
            list.addElements(project.getAssetRepository().getModels(true));
            Collections.sort(list);
        }
        return list;
    }

    /** @return a list of all textures in asset repository which is sorted by texture name. */
    public Array<TextureInRepo> getTexturesInRepo()
    {
        Array<TextureInRepo> list = new Array<>();
        Project project = this.project;
        if (project != null)
        {
            list.addElements(project.getAssetRepository().getTextures(null));
            Collections.sort(list);
        }
        return list;
    }

    /** @return a texture in asset repository with given name. */
    public TextureInRepo getTextureInRepo(String textureName)
    {
        if (textureName == null)
        {
            return null;
        }
        Project project = this.project;
        if (project != null)
        {
            return project.getAssetRepository().findTexture(textureName);
        }
        return null;
    }

    /** @return a motion in asset repository with given name. */
    public MotionInRepo getMotionInRepo(String motionName)
    {
        if (motionName == null)
        {
            return null;
        }
        Project project = this.project;
        if (project != null)
        {
            return project.getAssetRepository().findMotion(motionName);
        }
        return null;
    }

    /** @return the requested motion assets and/or retargets in asset repository, sorted by motion name. */
    public Array<MotionInRepo> getMotionsInRepo(boolean motionAssets, boolean retargets)
    {
        Array<MotionInRepo> list = new Array<>();
        Project project = this.project;
        if (project != null)
        {
            for (MotionInRepo mir : project.getAssetRepository().getMotions(null))
            {
                // A motion is kept if it is a motion asset and assets were requested, or if it is
                // a retarget and retargets were requested. With both flags false the list is
                // empty, and motions of any other type are never added.
                if (motionAssets && (mir instanceof MotionAssetInRepo))
                {
                    list.add(mir);
                } else if (retargets && (mir instanceof MotionRetargetInRepo))
                {
                    list.add(mir);
                }
            }
            Collections.sort(list);
        }
        return list;
    }

    /** @return motion assets and retargets compatible with given model where list is sorted by motion name. */
    public Array<MotionInRepo> getMotionsCompatibleWith(ModelInRepo modelInRepo)
    {
        Array<MotionInRepo> list = new Array<>();
        if (project != null)
        {
            // The model's own motions and the retargets it depends on are merged into one list and
            // sorted together.
            list.addAll(modelInRepo.getMotions(false));
            list.addAll(modelInRepo.getMotionRetargetDependencies());
            Collections.sort(list);
        }
        return list;
    }

    public Array<AssetNode<Shader>> getShaders()
    {
        Array<AssetNode<Shader>> list = new Array<>();
        AssetManager assets = getAssets();
        // Shaders are wrapped in nodes keyed by their own names, then sorted. When there are no
        // assets or no shader list, the result is empty.
        if (assets != null && assets.shaders != null)
        {
            for (Shader shader : assets.shaders)
            {
                list.add(new AssetNode<>(shader.getName(), shader));
            }
            Collections.sort(list);
        }
        return list;
    }

    public AssetNode<RetargetInfo> getRetargetInfo(String retargetInfoName)
    {
        Project project = getProject();
        if (project != null)
        {
            RetargetInfo ri = project.getAssetRepository().findRetargetInfo(retargetInfoName);
            if (ri != null)
            {
                // The node is keyed by the requested name; a missing entry gives null, not an
                // empty node.
                return new AssetNode<>(retargetInfoName, ri);
            }
        }
        return null;
    }

    public Array<AssetNode<Spline>> getSplines()
    {
        Array<AssetNode<Spline>> list = new Array<>();
        Project project = getProject();
        if (project != null)
        {
            getAssets(list, project.getAssetRepository().getSplines());
        }
        return list;
    }

    public Array<AssetNode<RetargetInfo>> getRetargetInfos()
    {
        Array<AssetNode<RetargetInfo>> list = new Array<>();
        Project project = getProject();
        if (project != null)
        {
            getAssets(list, project.getAssetRepository().getRetargetInfos());
        }
        return list;
    }

    public Array<AssetNode<AnimGraph>> getAnimGraphs()
    {
        Array<AssetNode<AnimGraph>> list = new Array<>();
        Project project = getProject();
        if (project != null)
        {
            getAssets(list, project.getAssetRepository().getAnimGraphs());
        }
        return list;
    }

    public Array<MaterialGraphInRepo> getMaterialGraphs()
    {
        Array<MaterialGraphInRepo> list = new Array<>();
        Project project = getProject();
        if (project != null)
        {
            list.addElements(project.getAssetRepository().getMaterialGraphs());
            Collections.sort(list);
        }
        return list;
    }

    public Array<MaterialInRepo> getMaterialsInRepo()
    {
        Array<MaterialInRepo> list = new Array<>();
        Project project = getProject();
        if (project != null)
        {
            list.addElements(project.getAssetRepository().getMaterials(null));
            Collections.sort(list);
        }
        return list;
    }

    public MaterialInRepo getMaterialInRepo(String materialName)
    {
        Project project = getProject();
        if (project != null)
        {
            return project.getAssetRepository().findMaterial(materialName);
        }
        return null;
    }

    private static <T> void getAssets(Array<AssetNode<T>> list, Iterable<Map.Entry<String, T>> assets)
    {
        // Wraps each name/value entry in a node keyed by the name and appends it to the list, then
        // sorts the whole list in place.
        for (Map.Entry<String, T> v : assets)
        {
            list.add(new AssetNode<>(v.getKey(), v.getValue()));
        }
        Collections.sort(list);
    }

    // -------------------------------------------------------------------------------

    /** @return a list of all game objects in bank which is sorted by game object name. */
    public Array<GameObjectAsset> getGameObjectsBank()
    {
        Array<GameObjectAsset> list = new Array<>();
        Project project = getProject();
        if (project != null)
        {
            // The repository's array is copied into a new list, so sorting it leaves the
            // repository's order unchanged.
            list.addAll(Arrays.asList(project.getAssetRepository().getGameObjects()));
            Collections.sort(list);
        }
        return list;
    }

    /** @return game object asset from bank for given name. */
    public GameObjectAsset getGameObjectBank(String gameObjectName)
    {
        Project project = getProject();
        if (project != null)
        {
            return project.getAssetRepository().findGameObject(gameObjectName);
        }
        return null;
    }

    // -------------------------------------------------------------------------------
    // Levels

    public LevelAsset[] getLevels()
    {
        // Starts as an empty array, so callers such as getLevel can test the length without a null
        // check when no project is open.
        LevelAsset[] levels = new LevelAsset[0];
        Project project = getProject();
        if (project != null)
        {
            levels = project.getAssetRepository().getLevels();
        }
        return levels;
    }

    // -------------------------------------------------------------------------------
    // Destroy

    public void destroy(IDestroyable destroyable)
    {
        // Destruction always goes through the GL thread, the same path setLevel uses for a
        // replaced level.
        tool.runInGLThread(destroyable::destroy);
    }

    @Override
    public String getName()
    {
        return editorNameShort;
    }
}
