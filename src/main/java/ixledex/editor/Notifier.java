/*
 * Fans asset sync events, project state changes and settings state changes out to three listener
 * sets, each created by Sets.weak(). The asset entry points for models, motions, material graphs,
 * materials, retarget info and textures hand their dispatch to the tool's GL thread. The entry
 * points for anim graphs, splines, shaders and game objects dispatch on the caller's thread. Every
 * dispatch loop walks a copy of the listener set taken under that set's monitor, and a Throwable
 * from one listener is logged without stopping the others. Level sync and notifyProjectSync both
 * end up as project and settings state notifications.
 */
package ixledex.editor;

import ixledex.assetrepo.IAssetListener.SyncEvent;
import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.service.log.PluginLogger;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.shader.Shader;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;
import com.ixledex.util.Sets;

import java.util.Set;

/** Handles state notifications to listeners.  */
public class Notifier {
    //-----------------------------------------------------------------------------

    public enum ProjectState {
        /**
         * notifyProjectSync replays every value here except LevelSceneGraph and
         * GameObjectComponents, and it sends Opened and Restored only after the other states, so a
         * listener reacting to Opened has already seen the history, asset and level updates.
         */
        Opened,
        Closed,
        Restored, // history restored
        HistoryGraph,
        HistoryCurrentVersion,
        HistoryTags,
        /**
         * syncLevelNow sends Levels when a level is added or removed, and Level when one is moved
         * or refreshed.
         */
        Levels,
        Level,
        LevelMode,
        LevelSceneGraph,
        GameObjectComponents,
        Assets
    }

    /**
     * notifySettingsSync walks these values in declaration order and skips only ShaderGenerator,
     * so reordering or adding constants changes what listeners receive during a full sync.
     */
    public enum SettingsState {
        User,
        ShaderGenerator,
        SplineShow,
        ScriptClasspath,
        ResourceClasspath,
        RotationMode,
        CameraChanged
    }

    //-----------------------------------------------------------------------------

    public interface IAssetListener {
        /**
         * Every callback has an empty default body, so a listener overrides only the asset kinds
         * it handles and ignores the rest. Each callback receives the two asset values and the
         * event exactly as the matching sync method was given them.
         */
        default void onModelUpdate(final ModelInRepo left, final ModelInRepo right, final SyncEvent event) {}
        default void onMotionUpdate(final MotionInRepo left, final MotionInRepo right, final SyncEvent event) {}
        default void onAnimGraphUpdate(final AssetNode<AnimGraph> left, final AssetNode<AnimGraph> right, final SyncEvent event) {}
        default void onMaterialGraphUpdate(final MaterialGraphInRepo left, final MaterialGraphInRepo right, final SyncEvent event) {}
        default void onMaterialUpdate(final MaterialInRepo left, final MaterialInRepo right, final SyncEvent event) {}
        default void onRetargetInfoUpdate(final AssetNode<RetargetInfo> left, final AssetNode<RetargetInfo> right, final SyncEvent event) {}
        default void onTextureUpdate(final TextureInRepo left, final TextureInRepo right, final SyncEvent event) {}
        default void onSplineUpdate(final AssetNode<Spline> left, final AssetNode<Spline> right, final SyncEvent event) {}
        default void onShaderUpdate(final AssetNode<Shader> left, final AssetNode<Shader> right, final SyncEvent event) {}
        /**
         * Game objects arrive as a single asset rather than a pair. Levels have no callback here:
         * syncLevel turns them into project state notifications instead.
         */
        default void onGameObjectUpdate(final GameObjectAsset asset, final SyncEvent event) {}
    }

    public interface IProjectListener {
        /**
         * Called from notifyProjectStateChanged on whatever thread invoked it, including once for
         * each state during notifyProjectSync.
         */
        void onProjectStateChanged(final ProjectState state);
    }

    public interface ISettingsListener {
        void onSettingsStateChanged(final SettingsState state);
    }

    //-----------------------------------------------------------------------------

    private static final boolean NOTIFY_ASSET_IN_UI_THREAD = true;

    /**
     * Used only in notifyProjectSync, where a null getProject() selects the Closed notification
     * over Opened and Restored.
     */
    private final WorldEditorModule worldEditorModule;
    private final PluginTool tool;
    /**
     * Each of these sets is guarded by synchronizing on the set itself. All reads and writes go
     * through the add, remove and get methods below, which take that lock.
     */
    private final Set<Notifier.IAssetListener> assetListeners = Sets.weak();
    private final Set<Notifier.IProjectListener> projectListeners = Sets.weak();
    private final Set<Notifier.ISettingsListener> settingsListeners = Sets.weak();

    public Notifier(final PluginTool tool, final WorldEditorModule module) {
        this.tool = tool;
        this.worldEditorModule = module;
    }

    //-----------------------------------------------------------------------------
    // sync asset
    //-----------------------------------------------------------------------------

    public final void syncModel(final ModelInRepo left, final ModelInRepo right, final SyncEvent event) {
        // With the flag set, the listeners run later on the GL thread through the lambda, so this
        // method returns before any listener is called. The lambda keeps the left, right and event
        // references until it runs.
        if (NOTIFY_ASSET_IN_UI_THREAD) {
            tool.runInGLThread(api -> syncModelNow(left, right, event));
        } else {
            syncModelNow(left, right, event);
        }
    }

    /**
     * Iterates a copy of the listeners, so a listener may add or remove listeners during its
     * callback without affecting this loop. Catching Throwable means even an Error from one
     * listener is logged and the next listener still runs.
     */
    private void syncModelNow(final ModelInRepo left, final ModelInRepo right, final SyncEvent event) {
        for (final Notifier.IAssetListener listener : getAssetListeners()) {
            try {
                listener.onModelUpdate(left, right, event);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }

    //-------------------------------------------------------------------------
    
    public final void syncMotion(final MotionInRepo left, final MotionInRepo right, final SyncEvent event) {
        if (NOTIFY_ASSET_IN_UI_THREAD) {
            // Deferred like models: listeners see the motion update only once the GL thread runs
            // the queued lambda.
            tool.runInGLThread(api -> syncMotionNow(left, right, event));
        } else {
            syncMotionNow(left, right, event);
        }
    }

    private void syncMotionNow(final MotionInRepo left, final MotionInRepo right, final SyncEvent event) {
        for (final Notifier.IAssetListener listener : getAssetListeners()) {
            try {
                listener.onMotionUpdate(left, right, event);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }
    
    //-------------------------------------------------------------------------
    
    public final void syncAnimGraph(final AssetNode<AnimGraph> left, final AssetNode<AnimGraph> right, final SyncEvent event) {
        // Unlike syncModel, this does not go through runInGLThread, so listeners run synchronously
        // on the caller's thread before this method returns.
        syncAnimGraphNow(left, right, event);
    }

    private void syncAnimGraphNow(final AssetNode<AnimGraph> left, final AssetNode<AnimGraph> right, final SyncEvent event) {
        for (final Notifier.IAssetListener listener : getAssetListeners()) {
            try {
                listener.onAnimGraphUpdate(left, right, event);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }
    
    //-------------------------------------------------------------------------
    
    public final void syncMaterialGraph(final MaterialGraphInRepo left, final MaterialGraphInRepo right, final SyncEvent event) {
        if (NOTIFY_ASSET_IN_UI_THREAD) {
            // Queued onto the GL thread through runInGLThread, the same as models, motions,
            // materials, retarget info and textures.
            tool.runInGLThread(api -> syncMaterialGraphNow(left, right, event));
        } else {
            syncMaterialGraphNow(left, right, event);
        }
    }

    private void syncMaterialGraphNow(final MaterialGraphInRepo left, final MaterialGraphInRepo right, final SyncEvent event) {
        for (final Notifier.IAssetListener listener : getAssetListeners()) {
            try {
                listener.onMaterialGraphUpdate(left, right, event);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }
    
    //-------------------------------------------------------------------------
    
    public final void syncMaterial(final MaterialInRepo left, final MaterialInRepo right, final SyncEvent event) {
        if (NOTIFY_ASSET_IN_UI_THREAD) {
            tool.runInGLThread(api -> syncMaterialNow(left, right, event));
        } else {
            syncMaterialNow(left, right, event);
        }
    }
    
    private void syncMaterialNow(final MaterialInRepo left, final MaterialInRepo right, final SyncEvent event) {
        for (final Notifier.IAssetListener listener : getAssetListeners()) {
            try {
                listener.onMaterialUpdate(left, right, event);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }
    
    //-------------------------------------------------------------------------
    
    public final void syncRetargetInfo(final AssetNode<RetargetInfo> left, final AssetNode<RetargetInfo> right, final SyncEvent event) {
        if (NOTIFY_ASSET_IN_UI_THREAD) {
            // Queued onto the GL thread, so listeners observe retarget info updates in the order
            // the GL thread runs the lambdas.
            tool.runInGLThread(api -> syncRetargetInfoNow(left, right, event));
        } else {
            syncRetargetInfoNow(left, right, event);
        }
    }

    private void syncRetargetInfoNow(final AssetNode<RetargetInfo> left, final AssetNode<RetargetInfo> right, final SyncEvent event) {
        for (final Notifier.IAssetListener listener : getAssetListeners()) {
            try {
                listener.onRetargetInfoUpdate(left, right, event);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }
    
    //-------------------------------------------------------------------------
    
    public final void syncTexture(final TextureInRepo left, final TextureInRepo right, final SyncEvent event) {
        // TODO texture is big data, do listeners need this data ?
        if (NOTIFY_ASSET_IN_UI_THREAD) {
            // The texture references are held by the queued lambda until the GL thread runs it.
            tool.runInGLThread(api -> syncTextureNow(left, right, event));
        } else {
            syncTextureNow(left, right, event);
        }
    }
    
    private void syncTextureNow(final TextureInRepo left, final TextureInRepo right, final SyncEvent event) {
        for (final Notifier.IAssetListener listener : getAssetListeners()) {
            try {
                listener.onTextureUpdate(left, right, event);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }
    
    //-------------------------------------------------------------------------

    public final void syncSpline(final AssetNode<Spline> left, final AssetNode<Spline> right, final SyncEvent event) {
        // Dispatched immediately on the caller's thread, with no GL thread hop.
        syncSplineNow(left, right, event);
    }

    private void syncSplineNow(final AssetNode<Spline> left, final AssetNode<Spline> right, final SyncEvent event) {
        for (final Notifier.IAssetListener listener : getAssetListeners()) {
            try {
                listener.onSplineUpdate(left, right, event);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }

    //-------------------------------------------------------------------------

    public final void syncShader(final AssetNode<Shader> left, final AssetNode<Shader> right, final SyncEvent event) {
        // Runs on the caller's thread, so a listener that needs the GL thread has to arrange that
        // itself.
        syncShaderNow(left, right, event);
    }

    private void syncShaderNow(final AssetNode<Shader> left, final AssetNode<Shader> right, final SyncEvent event) {
        for (final Notifier.IAssetListener listener : getAssetListeners()) {
            try {
                listener.onShaderUpdate(left, right, event);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }

    //-------------------------------------------------------------------------

    public final void syncGameObject(final GameObjectAsset asset, final SyncEvent event) {
        // Synchronous like splines and shaders; each listener gets the single asset and the event.
        syncGameObjectNow(asset, event);
    }

    private void syncGameObjectNow(final GameObjectAsset asset, final SyncEvent event) {
        for (final Notifier.IAssetListener listener : getAssetListeners()) {
            try {
                listener.onGameObjectUpdate(asset, event);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }

    //-------------------------------------------------------------------------

    public final void syncLevel(final LevelAsset asset, final SyncEvent event) {
        // note: we can use asset.......
        syncLevelNow(event);
    }

    /**
     * Maps the event to a project state. For example, add or remove sends Levels, while move or
     * refresh sends Level. Any other SyncEvent value matches no case and notifies nothing. The
     * LevelAsset passed to syncLevel is not forwarded.
     */
    private void syncLevelNow(final SyncEvent event) {
        switch (event) {
            case add:
            case remove:
                notifyProjectStateChanged(ProjectState.Levels);
                break;
            case move:
            case refresh:
                notifyProjectStateChanged(ProjectState.Level);
                break;
        }
    }

    //-----------------------------------------------------------------------------
    // state changed
    //-----------------------------------------------------------------------------

    public final void notifyProjectStateChanged(final ProjectState state) {
        // Runs on the caller's thread over a copy of the project listeners. A listener that throws
        // is logged, and the remaining listeners still receive the same state.
        for(final Notifier.IProjectListener listener : getProjectListeners()) {
            try {
                listener.onProjectStateChanged(state);
            } catch (Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }

    /**
     * Closing replays the full sync rather than sending Closed alone. Closed is sent only if the
     * module's getProject() already returns null at this point; otherwise listeners receive Opened
     * and Restored.
     */
    final void notifyProjectClosed() {
        notifyProjectSync();
    }

    /**
     * Sends history graph, tags and current version, then assets, levels and level, then every
     * settings state except ShaderGenerator. Opened and Restored, or Closed, come last. With an
     * open project, each project listener gets eight calls and each settings listener gets six;
     * with none, project listeners get seven.
     */
    public final void notifyProjectSync() {
        notifyProjectStateChanged(ProjectState.HistoryGraph);
        notifyProjectStateChanged(ProjectState.HistoryTags);
        notifyProjectStateChanged(ProjectState.HistoryCurrentVersion);
        notifyProjectStateChanged(ProjectState.Assets);
        notifyProjectStateChanged(ProjectState.Levels);
        notifyProjectStateChanged(ProjectState.Level);

        notifySettingsSync();

        // The project is read after the other notifications, so a listener that opens or closes a
        // project during them changes which final states are sent.
        if (worldEditorModule.getProject() != null) {
            notifyProjectStateChanged(ProjectState.Opened);
            notifyProjectStateChanged(ProjectState.Restored);
        } else {
            notifyProjectStateChanged(ProjectState.Closed);
        }
    }

    public final void notifySettingsStateChanged(final SettingsState state) {
        // Same pattern as project notifications: a copy of the settings listeners, invoked on the
        // caller's thread, with each listener's failure logged on its own.
        for (final Notifier.ISettingsListener listener : getSettingsListeners()) {
            try {
                listener.onSettingsStateChanged(state);
            } catch(Throwable e) {
                tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
            }
        }
    }

    private void notifySettingsSync() {
        for (final SettingsState state : SettingsState.values()) {
            // ShaderGenerator is the only settings state excluded from a full sync, so settings
            // listeners hear about it only through a direct notifySettingsStateChanged call.
            if (state!=SettingsState.ShaderGenerator) {
                notifySettingsStateChanged(state);
            }
        }
    }

    //-----------------------------------------------------------------------------
    // add/remove/get listeners
    //-----------------------------------------------------------------------------
    
    public final void addAssetListener(final Notifier.IAssetListener assetListener) {
        // Adding the same listener twice keeps one entry, because the set holds each element once.
        synchronized (assetListeners) {
            assetListeners.add(assetListener);
        }
    }

    /**
     * Returns true only if the listener was present; removing one that is absent or already gone
     * returns false.
     */
    public final boolean removeAssetListener(final Notifier.IAssetListener assetListener) {
        synchronized (assetListeners) {
            return assetListeners.remove(assetListener);
        }
    }

    /**
     * Copies the listeners into a new Array while holding the set's lock, then returns that copy.
     * Callers iterate the copy after the lock is released, so callbacks never run while the
     * monitor is held.
     */
    private Array<Notifier.IAssetListener> getAssetListeners() {
        final Array<Notifier.IAssetListener> result = new Array<>();
        synchronized (assetListeners) {
            result.addAll(assetListeners);
            return result;
        }
    }

    //-------------------------------------------------------------------------

    public final void addProjectListener(final Notifier.IProjectListener projectListener) {
        // Locked on the same set that getProjectListeners copies under, so an add never
        // interleaves with a snapshot.
        synchronized (projectListeners) {
            projectListeners.add(projectListener);
        }
    }

    public final boolean removeProjectListener(final Notifier.IProjectListener projectListener) {
        synchronized (projectListeners) {
            return projectListeners.remove(projectListener);
        }
    }

    /**
     * Returns a new Array each call; changes made to it do not reach the listener set.
     */
    private Array<Notifier.IProjectListener> getProjectListeners() {
        final Array<Notifier.IProjectListener> result = new Array<>();
        synchronized (projectListeners) {
            result.addAll(projectListeners);
            return result;
        }
    }

    //-------------------------------------------------------------------------

    public final void addSettingsListener(final Notifier.ISettingsListener listener) {
        // Settings listeners follow the same locking rule as the asset and project sets.
        synchronized (settingsListeners) {
            settingsListeners.add(listener);
        }
    }

    public final boolean removeSettingsListener(final Notifier.ISettingsListener listener) {
        synchronized (settingsListeners) {
            return settingsListeners.remove(listener);
        }
    }

    /**
     * Snapshot used by notifySettingsStateChanged, including each call made during
     * notifySettingsSync.
     */
    private Array<Notifier.ISettingsListener> getSettingsListeners() {
        final Array<Notifier.ISettingsListener> result = new Array<>();
        synchronized (settingsListeners) {
            result.addAll(settingsListeners);
            return result;
        }
    }

    //-------------------------------------------------------------------------
}
