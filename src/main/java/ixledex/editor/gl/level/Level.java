/*
 * Holds one level asset and runs it in edit, simulate or run mode. setMode swaps renderers:
 * entering edit destroys everything, creates an edit renderer and rebuilds the runtime scene graph
 * from the asset's roots, while simulate and run share one renderer that is kept when switching
 * between them. Structural edits go to the level asset first and are then mirrored into the
 * current renderer's scene graph. init must run before any mode-dependent call, since the mode
 * starts unset.
 */
package ixledex.editor.gl.level;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.gameobject.Sandbox;
import ixledex.editor.Notifier;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.action.LevelActions;
import ixledex.editor.gl.level.component.ComponentFactory;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.gamekit.GameObject;
import com.ixledex.math.Transform;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.util.Trees;

public class Level implements IDestroyable {

    public static enum Mode {
        edit, simulate, run;
    }

    @Inject
    private Editor editor;
    private Mode mode;
    private RendererEdit rendererEdit;
    private RendererSimulateRun rendererSimulateRun;
    @Inject
    private PluginTool tool;
    @Inject
    private WorldEditorModule worldEditorModule;
    private final LevelAsset levelAsset;

    public Level(WorldEditorModule module, LevelAsset levelAsset) {
        module.getTool().inject(this);
        this.levelAsset = levelAsset;
    }

    /**
     * No renderers exist yet, and a null GL handle also suppresses the state-change notification
     * in setMode.
     */
    public final void init() {
        setMode(null, Mode.edit);
    }

    public final LevelAsset get() {
        return levelAsset;
    }

    public final void removeGameObject(GameObjectAsset gameObject) {
        levelAsset.removeGameObject(gameObject);
    }

    public final void addGameObject(GameObjectAsset parent, GameObjectAsset gameObject) {
        levelAsset.addGameObject(parent, gameObject);
        // Each game object in the added subtree is hooked into the runtime scene graph, under its
        // parent's runtime object or the scene root.
        for (final GameObjectAsset go : Trees.list(gameObject)) {
            connectSceneGraph(go);
        }
    }

    public final void setGameObjectParent(GameObjectAsset gameObject, GameObjectAsset parent) {
        levelAsset.setGameObjectParent(gameObject, parent);
        connectSceneGraph(gameObject);
    }

    private void connectSceneGraph(GameObjectAsset gameObject) {
        final GameObjectAsset par = gameObject.getParent();
        if (par != null) {
            par.get().addChild(gameObject.get());
        }
        else {
            getSceneGraph().addChild(gameObject.get());
        }
    }

    private boolean isCurrentLevel() {
        return worldEditorModule.getLevel() == this || worldEditorModule.getEditLevel() == this;
    }

    public final boolean isEmpty() {
        return levelAsset.getNumGameObjects() == 0;
    }

    public final void setMode(IGLApi gl, Mode mode) {
        final Mode mode0 = this.mode;
        // Setting the current mode again does nothing, so renderers are not rebuilt.
        if (mode0 == mode) {
            return;
        }
        this.mode = mode;
        switch (mode) {
            case edit:
                destroy(gl);
                tool.getSceneView().flushClearColor();
                rendererEdit = new RendererEdit(worldEditorModule);
                buildSceneGraph();
                break;
            case simulate:
            case run:
                // Only leaving edit tears down the edit renderer and game objects; a switch
                // between simulate and run keeps the running renderer and just toggles its
                // simulate flag.
                if (mode0 == Mode.edit) {
                    destroy(gl);
                }
                if (rendererSimulateRun == null) {
                    rendererSimulateRun = new RendererSimulateRun(worldEditorModule, this);
                }
                rendererSimulateRun.setSimulate(mode == Mode.simulate);
                break;
        }
        // Only the level being shown or edited resets the collision display, and the notification
        // is sent only when a GL handle is given, so init stays silent.
        if (isCurrentLevel()) {
            worldEditorModule.getSettings().setRenderCollision(false);
            if (gl != null) {
                worldEditorModule.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.LevelMode);
            }
        }
    }

    public final Mode getMode() {
        return mode;
    }

    /**
     * Depends on the current renderer, so it only works after a mode is set.
     */
    private GameObject getSceneGraph() {
        switch (mode) {
            case edit:
                return rendererEdit.getSceneGraph();
            case simulate:
            case run:
                return rendererSimulateRun.getSceneGraph();
            default:
                throw new IllegalStateException();
        }
    }

    public final PhysicWorld getPhysicWorld() {
        switch (mode) {
            case edit:
                return rendererEdit.getPhysicWorld();
            case simulate:
            case run:
                return rendererSimulateRun.getPhysicWorld();
            default:
                throw new IllegalStateException();
        }
    }

    final void buildSceneGraph() {
        // Building requires an empty scene graph; every tree is allocated and connected first,
        // then components are initialised in a second pass, so all runtime objects exist before
        // any component is initialised.
        if (getSceneGraph().getNumChilds() > 0) {
            throw new IllegalStateException();
        }
        for (final GameObjectAsset go : levelAsset.getGameObjectRoots()) {
            createGameObjectComponents(go);
        }
        final Sandbox sb = getSandbox();
        for (final GameObjectAsset go : levelAsset.getGameObjectRoots()) {
            LevelActions.initGameObjectComponents(worldEditorModule, go, sb);
        }
        if (isCurrentLevel()) {
            worldEditorModule.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.LevelSceneGraph);
        }
    }

    /**
     * Edit mode has no sandbox, so components initialised there receive null.
     */
    public final Sandbox getSandbox() {
        final Sandbox sb;
        switch (mode) {
            case simulate:
            case run:
                sb = rendererSimulateRun.getSandbox();
                break;
            default:
                sb = null;
                break;
        }
        return sb;
    }

    /**
     * free followed by alloc gives each asset in the subtree a fresh runtime object, which is then
     * attached to its parent or the scene root.
     */
    private void createGameObjectComponents(GameObjectAsset gameObject) {
        for (final GameObjectAsset go : Trees.list(gameObject)) {
            go.free();
            go.alloc();
            connectSceneGraph(go);
        }
    }

    public final void initGameObject(GameObjectAsset gameObject) {
        createGameObjectComponents(gameObject);
        LevelActions.initGameObjectComponents(worldEditorModule, gameObject, getSandbox());
    }

    public final void reinitGameObject(GameObjectAsset gameObject, boolean transformFlag) {
        final GameObject go = gameObject.get();
        if (go == null) {
            return;
        }
        // The runtime object is cleared in place and reset from the asset (active flag, visibility
        // and, if asked, the asset's transform) before its components are rebuilt and it is
        // reattached.
        go.destroyNow();
        go.setNodeActive(gameObject.isActive());
        go.setNodeVisible(true);
        if (transformFlag) {
            final Transform t = new Transform();
            gameObject.getTransform(t);
            go.setTransform(t);
        }
        LevelActions.initGameObjectComponents(worldEditorModule, gameObject, getSandbox());
        connectSceneGraph(gameObject);
    }

    public final boolean isGameObjectNameAvailable(String name) {
        // Accepts any non-null, non-empty name without forward or back slashes; e.g. "door" passes
        // and "a/b" fails.
        return name != null && name.length() != 0 && !name.contains("/") && !name.contains("\\");
    }

    public void updateAndRender(IGLApi gl, SceneView sceneView) {
        final Settings settings = worldEditorModule.getSettings();
        final Renderer renderer = Renderer.get();
        switch (mode) {
            case edit:
                // Edit mode wraps rendering in the shared renderer's start and end, while the
                // simulate/run renderer receives the GL handle and drives its own pass.
                rendererEdit.setFreezeFrustum(!settings.isFrustumUpdate());
                rendererEdit.update(sceneView);
                renderer.start(gl);
                rendererEdit.render(renderer, null);
                renderer.end();
                break;
            case simulate:
            case run:
                rendererSimulateRun.update(sceneView, tool.getInput());
                rendererSimulateRun.render(gl, null);
                break;
        }
    }

    public void renderPicking(IGLApi gl, RenderOptions options) {
        final Renderer renderer = Renderer.get();
        // Picking renders in edit and simulate mode only; in run mode nothing is drawn.
        switch (mode) {
            case edit:
                renderer.start(gl);
                rendererEdit.render(renderer, options);
                renderer.end();
                break;
            case simulate:
                rendererSimulateRun.render(gl, options);
                break;
        }
    }

    public void onContextLost() {
        // Only model instances are told about the lost context; game objects without a model are
        // skipped.
        for (final GameObjectAsset g : levelAsset.getGameObjects(null)) {
            final ModelInstance m = g.getGameObjectModel();
            if (m == null) {
                continue;
            }
            m.onContextLost();
        }
    }

    @Override
    public void destroy(IGLApi gl) {
        // Each renderer is destroyed and nulled, so a later setMode creates a new one.
        if (rendererEdit != null) {
            rendererEdit.destroy(gl);
            rendererEdit = null;
        }
        if (rendererSimulateRun != null) {
            rendererSimulateRun.destroy(gl);
            rendererSimulateRun = null;
        }
        for (final GameObjectAsset go : levelAsset.getGameObjectRoots()) {
            destroy(go);
        }
    }

    /**
     * For each asset in the subtree that has a runtime object, components are destroyed and the
     * object is replaced by a fresh one, leaving the asset allocated but without components.
     */
    public static void destroy(GameObjectAsset gameObject) {
        for (final GameObjectAsset go : Trees.list(gameObject)) {
            final GameObject go2 = go.get();
            if (go2 == null) {
                continue;
            }
            ComponentFactory.destroyComponents(go2);
            go.free();
            go.alloc();
        }
    }
}
