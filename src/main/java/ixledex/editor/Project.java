/*
 * Ties an editor project together. It builds the asset repository for the bundle directory, sends
 * model and texture unloads to the GL thread, sets the builder and serializer configuration and
 * forwards every asset sync event to the notifier, and it owns the settings, user, version
 * repository, plugins and project file IO. open() runs the load sequence: read the project files,
 * open the repository, possibly check out the last snapshot and read again, then load the user,
 * plugins, content and settings. Versioning keeps the current revision and the file format
 * version, which getNotifier and openError also read. Saving uses that revision to choose between
 * commit, snapshot and amend.
 */
package ixledex.editor;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.IAssetUnloader;
import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.gameobject.MessageReceiverAsset;
import ixledex.assetrepo.gameobject.Sandbox;
import ixledex.assetrepo.gameobject.SandboxClasspath;
import ixledex.assetrepo.gameobject.ScriptComponentSandbox;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.gl.level.plugin.CollisionRendererPlugin;
import ixledex.editor.gl.level.plugin.LightRendererPlugin;
import ixledex.editor.plugin.PluginManager;
import ixledex.editor.version.Repository;
import ixledex.editor.version.Revision;
import ixledex.editor.version.Version;
import ixledex.tool.api.Cancelable;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.service.log.PluginLogger;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.physics.ConvexDecomposition;
import com.ixledex.serialize.api.BeanExtractor;
import com.ixledex.serialize.api.FieldExtractor;
import com.ixledex.spline.Spline;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;

import java.io.File;

public final class Project implements ScriptComponentSandbox.IScriptFinder {
    public final static int PROJECT_VERSION_MIN = 17;
    public final static int PROJECT_VERSION_17 = 17;

    /**
     * Active version.
     */
    public final static int PROJECT_VERSION = 17;
    public final static String TMP_DIR = "tmp";
    static final String PROJECT_FILE_NAME = "project";
    public final static boolean PROJECT_JSON = true;
    /**
     * Shared by every project; the static block below sets its lighting mode once, when the class
     * loads.
     */
    public final static ModelReaderSettings defaultModelReaderSettings = new ModelReaderSettings();

    static {
        defaultModelReaderSettings.lighting = LightingMode.Default;
    }

    private final ProjectBundle bundle;
    final ProjectIO projectIo;
    private final User user;
    private final AssetRepository assetRepository;
    /**
     * Filled by the inject call at the start of the constructor, not by assignment; the
     * constructor reads it when it sets the shader generator.
     */
    @Inject
    private PluginTool tool;
    @Inject
    private WorldEditorModule worldEditorModule;
    private final Repository repository;
    private final Versioning versioning;
    private final Saving saving;
    private final Settings settings;
    private final PluginManager plugins;
    /**
     * When true, autoSaveOnClose does a full commit instead of a snapshot; save() clears it after
     * each commit.
     */
    private boolean forceSaveProjectOnExit;
    /**
     * Checked and cleared by open(), which then builds the current platform's assets and saves
     * once loading has finished.
     */
    private boolean buildAssetsAndSave;
    private boolean loading;

    public Project(WorldEditorModule worldEditorModule, ProjectBundle bundle) {
        // Must come first: the field tool and the injected field worldEditorModule, which differs
        // from the parameter of the same name, are read further down in this constructor and its
        // callbacks.
        worldEditorModule.getTool().inject(this);
        final boolean android = PluginTool.ANDROID;
        this.bundle = bundle;
        // The repository is rooted at the bundle directory and knows two platforms; the active one
        // is "mobile" when PluginTool.ANDROID is set, otherwise "desktop".
        assetRepository = new AssetRepository(bundle.getDir(), new IAssetUnloader() {
            @Override
            public void unload(Model m) {
                final PluginTool tool = worldEditorModule.getTool();
                // Throws NullPointerException at once in the calling thread for a null model,
                // rather than later inside the GL task.
                m.getClass();
                // GL resources may only be freed on the GL thread, so the destroy is queued there
                // rather than run here.
                tool.runInGLThread(gl -> m.destroy(gl));
            }

            @Override
            public void unload(TextureLoader textureLoader, TextureID textureID) {
                worldEditorModule.getTool().runInGLThread(gl -> textureLoader.unloadTexture(gl, textureID));
            }
        }, new String[]{"desktop", "mobile"}, android ? "mobile" : "desktop");
        versioning = new Versioning();
        saving = new Saving();
        settings = new Settings(this);
        user = new User(this);
        repository = new Repository(this);
        projectIo = new ProjectIO(this);
        plugins = new PluginManager(this.worldEditorModule);
        plugins.registerPlugin(CollisionRendererPlugin.class);
        plugins.registerPlugin(LightRendererPlugin.class);
        assetRepository.getAssetManager().setShaderGenerator(tool.getSettings().getShaderGenerator());
        final ModelWriterSettings modelSettings = new ModelWriterSettings();
        modelSettings.compressed = true;
        // LZMA compression is turned on only off Android, for both model output and the other
        // written assets.
        modelSettings.lzmaCompression = !android;
        modelSettings.key = null;
        modelSettings.optimizer = new Optimizer();
        modelSettings.optimizer.setOptimizeVertexRange(true);
        final WriterSettings writerSettings = new WriterSettings();
        writerSettings.lzmaCompression = !android;
        writerSettings.key = null;
        assetRepository.setBuilderConfig(modelSettings, "jmf", "tex", writerSettings, "jaf", true);
        // A missing stream during import is passed to the editor actions, which receive the stream
        // and where it was referenced.
        assetRepository.setStreamNotFoundListener((stream, where) -> this.worldEditorModule.getActions().importAssetStreamNotFound_T(stream, where));
        assetRepository.setAssetListener(new IAssetListener() {
            @Override
            public void textureEvent(TextureInRepo object, TextureInRepo repoObject,
                                     IAssetListener.SyncEvent type) {
                // getNotifier() is resolved on each event, so whether it goes to the module's
                // shared notifier depends on the project's state at that moment.
                getNotifier().syncTexture(object, repoObject, type);
            }

            @Override
            public void retargetInfoEvent(AssetNode<RetargetInfo> object, AssetNode<RetargetInfo> repoObject,
                                          IAssetListener.SyncEvent type) {
                getNotifier().syncRetargetInfo(object, repoObject, type);
            }

            @Override
            public void motionEvent(MotionInRepo object, MotionInRepo repoObject, IAssetListener.SyncEvent type) {
                getNotifier().syncMotion(object, repoObject, type);
            }

            @Override
            public void modelEvent(ModelInRepo object, ModelInRepo repoObject, IAssetListener.SyncEvent type) {
                getNotifier().syncModel(object, repoObject, type);
            }

            @Override
            public void splineEvent(AssetNode<Spline> object, AssetNode<Spline> repoObject,
                                    IAssetListener.SyncEvent type) {
                getNotifier().syncSpline(object, repoObject, type);
            }

            @Override
            public void animGraphEvent(AssetNode<AnimGraph> object, AssetNode<AnimGraph> repoObject,
                                       IAssetListener.SyncEvent type) {
                getNotifier().syncAnimGraph(object, repoObject, type);
            }

            @Override
            public void materialGraphEvent(MaterialGraphInRepo object, MaterialGraphInRepo repoObject,
                                           IAssetListener.SyncEvent type) {
                getNotifier().syncMaterialGraph(object, repoObject, type);
            }

            @Override
            public void materialEvent(MaterialInRepo object, MaterialInRepo repoObject,
                                      IAssetListener.SyncEvent type) {
                getNotifier().syncMaterial(object, repoObject, type);
            }

            @Override
            public void gameObjectEvent(GameObjectAsset object, IAssetListener.SyncEvent type) {
                getNotifier().syncGameObject(object, type);
            }

            @Override
            public void levelEvent(LevelAsset object, IAssetListener.SyncEvent type) {
                getNotifier().syncLevel(object, type);
            }
        });
        registerSerializers(assetRepository);
        assetRepository.setTextureReferenceSelector(filterTypes -> this.worldEditorModule.getActions().selectTextureReferences_T(filterTypes));
        loading = false;
    }

    /**
     * Static so any repository can get the same serializers: field-based ones for both convex
     * decomposition settings classes and a bean-based one for MessageReceiverAsset.
     */
    public static void registerSerializers(AssetRepository repo) {
        repo.getSerializer().registerSerializable(FieldExtractor.serializerOf(ConvexDecomposition.HACD.class));
        repo.getSerializer().registerSerializable(FieldExtractor.serializerOf(ConvexDecomposition.VHACD.class));
        repo.getSerializer().registerSerializable(BeanExtractor.serializerOf(MessageReceiverAsset.class));
    }

    public Versioning getVersioning() {
        return versioning;
    }

    public Saving getSaving() {
        return saving;
    }

    public WorldEditorModule getWorldEditorModule() {
        return this.worldEditorModule;
    }

    /**
     * Get bundle object of this project.
     */
    public ProjectBundle getBundle() {
        return bundle;
    }

    public AssetRepository getAssetRepository() {
        return assetRepository;
    }

    public Repository getRepository() {
        return repository;
    }

    public Settings getSettings() {
        return settings;
    }

    public User getUser() {
        return user;
    }

    public PluginManager getPlugins() {
        return plugins;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Used for a new project: starts with a fresh revision and the current format version instead
     * of reading them.
     */
    void initProject() {
        versioning.init();
    }

    public ProjectOpenState open() {
        final boolean forceSaveOnExit;
        // Stays true through the whole load so other code can check isLoading(); it is cleared
        // before the deferred save below runs.
        loading = true;
        final Importer importer = worldEditorModule.getImporter();
        Importer.ProjectOptions options = new Importer.ProjectOptions();
        // The first read also sets versioning.version from the project file, which openError uses
        // to tell an old format from other failures.
        if (!importer.openProject(this, options)) {
            return openError();
        }
        if (!openRepo()) {
            return ProjectOpenState.RepoNotAvailable;
        }
        Version version = repository.getVersionOnMaster();
        // A snapshot newer than master is offered to the user with a blocking question; if the
        // answer is no, master is used.
        Version snapshot = repository.getVersionOnLastSnapshot(version);
        if (snapshot != null) {
            if (tool.getHud().askBlocking(WorldEditorTxt.restoreLatestVersion)) {
                version = snapshot;
            }
        }
        if (version != null) {
            // Checkout replaces the files on disk, so the project is read again from the
            // checked-out state.
            repository.checkout(version);
            if (!importer.openProject(this, options)) {
                return openError();
            }
        }
        // The revision is taken from HEAD after any checkout, so the save state is measured
        // against what is now on disk.
        versioning.setRevisionOnCheckout();
        openUser();
        plugins.load();
        importer.loadProject(this, options);
        if (this.buildAssetsAndSave) {
            // Cleared before the build so the build and the later save happen only once; the wait
            // dialog holds until all repository tasks finish.
            this.buildAssetsAndSave = false;
            forceSaveOnExit = true;
            EditorWaitDialog.forRepoBuild(tool, () -> {
                this.worldEditorModule.getActions().buildCurrentPlatform();
                this.assetRepository.waitForTasks();
            });
        } else {
            forceSaveOnExit = false;
        }
        importer.loadSettings(this);
        // A project with no levels gets the default camera look-at.
        if (this.assetRepository.getLevels().length == 0) {
            this.settings.setDefaultLookAt();
        }
        this.loading = false;
        // The save is deferred to this point so that it runs with loading already false.
        if (forceSaveOnExit) {
            this.worldEditorModule.getActions().saveProject();
        }
        getNotifier().notifyProjectSync();
        return ProjectOpenState.Opened;
    }

    private ProjectOpenState openError() {
        // Checks run from oldest to newest: version -1, meaning nothing was read, or any value
        // below 17, gives VersionTooOldUpgradeTo126. With PROJECT_VERSION also 17, anything else
        // gives UnknownError.
        if (versioning.version < PROJECT_VERSION_17) {
            loading = false;
            return ProjectOpenState.VersionTooOldUpgradeTo126;
        }
        if (versioning.version < PROJECT_VERSION) {
            return ProjectOpenState.ConvertError;
        }
        return ProjectOpenState.UnknownError;
    }

    void openUser() {
        try {
            user.readUser();
        } catch (Throwable e) {
            tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
        }
    }

    boolean openRepo() {
        return openRepo(true);
    }

    boolean openRepo(boolean createRep) {
        // The createRep flag is passed to repository.open; the call runs under a wait dialog and
        // its result is returned.
        return EditorWaitDialog.forRepoOpen(tool, () -> repository.open(createRep));
    }

    void close() {
        this.plugins.destroy();
    }

    /**
     * Create new sandbox.
     */
    public Sandbox newSandbox() {
        // The resource classpath goes in before the script classpath; null or missing folders are
        // skipped.
        SandboxClasspath classpath = new SandboxClasspath();
        addSandboxClasspath(classpath, this.settings.getResourceClasspath());
        addSandboxClasspath(classpath, this.settings.getScriptClasspath());
        return new Sandbox(classpath);
    }

    private void addSandboxClasspath(SandboxClasspath classpath, String path) {
        if (path != null) {
            // A path starting with "." is relative to the project, so it is joined with the
            // project directory through Stream before the existence check.
            if (path.startsWith(".")) {
                path = new Stream(getDir().getPath(), path).getPath();
            }
            File folder = new File(path);
            if (folder.exists()) {
                classpath.addClasspathFolder(folder);
            }
        }
    }

    /**
     * Find script by name. Script name with '.' prefix is in script package.
     */
    @Override
    public String findScript(String scriptName) {
        final String scriptPackage = this.settings.getScriptPackage();
        // For example, with script package "com.game", ".Door" becomes "com.game.Door"; names
        // without a leading dot, or any name when no package is set, come back unchanged.
        if (scriptPackage != null && scriptName.startsWith(".")) {
            scriptName = scriptPackage + scriptName;
        }
        return scriptName;
    }

    /**
     * Get notifier.
     */
    public Notifier getNotifier() {
        // The module's shared notifier is used only when this is the module's current project and
        // its format version equals PROJECT_VERSION; otherwise a new Notifier is built on every
        // call.
        if (this.worldEditorModule.getProject() == this && this.versioning.version == PROJECT_VERSION) {
            return this.worldEditorModule.getNotifier();
        }
        return new Notifier(this.tool, this.worldEditorModule);
    }

    void waitForAsync() {
        waitForAsync(null);
    }

    void waitForAsync(Cancelable cancelable) {
        // A null cancelable means an uncancellable wait for all asset tasks.
        if (cancelable != null) {
            this.assetRepository.waitForTasks(cancelable);
        } else {
            this.assetRepository.waitForTasks();
        }
    }

    private void waitForIoAsync() {
        // Waits only for IO tasks, not for all asset tasks; saveSnapshot uses this lighter wait.
        this.assetRepository.waitForIoTasks();
    }

    public File getDir() {
        return this.bundle.getDir();
    }

    public enum ProjectOpenState {
        /**
         * VersionTooOldUpgradeTo126 is the only state that openError returns after clearing the
         * loading flag.
         */
        Opened, RepoNotAvailable, VersionTooOldUpgradeTo126, ConvertError, UnknownError
    }

    /**
     * Version holds revision.
     */
    public final class Versioning {
        private Revision revision;
        /**
         * -1 until init() sets the current version or ProjectIO reads it from the project file.
         */
        private int version = -1;

        public Revision getRevision() {
            return this.revision;
        }

        public int getVersion() {
            return this.version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        void init() {
            revision = new Revision();
            version = PROJECT_VERSION;
        }

        public void setRevisionOnCheckout() {
            // Needs an opened repository with a HEAD version; its revision becomes the baseline
            // for detecting modifications.
            setRevision(repository.getVersionOnHead().toRevision());
        }

        /**
         * Set current revision.
         * With this save method can detect whether project was modified or not.
         */
        public void setRevision(Revision revision) {
            // A null revision is rejected here, so isModified and the snapshot methods can rely on
            // a revision after the first call.
            Check.checkState(revision != null);
            this.revision = revision;
            notifyRevision();
        }

        public void setRevisionToNextSnapshot() {
            // Replaces the current revision with the next snapshot revision derived from it, and
            // notifies like setRevision.
            setRevision(revision.createNextSnapshot());
        }

        /**
         * Store commit.
         */
        public void storeCommit() {
            revision.commit();
            notifyRevision();
        }

        public void storeSnapshot() {
            revision.snapshot();
            notifyRevision();
        }

        /**
         * Restore project assets, levels and settings after checkout.
         */
        public void restoreOnCheckout() {
            final Importer importer = worldEditorModule.getImporter();
            Importer.ProjectOptions options = new Importer.ProjectOptions();
            // The project files are read before the restore, so the assets and levels are rebuilt
            // from the checked-out state and notified before the settings reload.
            importer.openProject(Project.this, options);
            importer.restoreProject(Project.this, options);
            getNotifier().notifyProjectStateChanged(Notifier.ProjectState.Assets);
            getNotifier().notifyProjectStateChanged(Notifier.ProjectState.Levels);
            // restore also settings
            importer.loadSettings(Project.this);
            getNotifier().notifyProjectStateChanged(Notifier.ProjectState.Restored);
        }

        public void beforeCheckoutOrClose() {
            // Clears the open level so the editor holds no level while files are replaced or the
            // project closes.
            worldEditorModule.getEditor().setLevel(null, false);
        }

        private void notifyRevision() {
            // The title always reflects the save state; the history view is notified only while
            // the repository is open.
            worldEditorModule.getActions().updateTitleForSaveState();
            if (repository.isOpened()) {
                getNotifier().notifyProjectStateChanged(Notifier.ProjectState.HistoryCurrentVersion);
            }
        }
    }

    /**
     * To repository: save (commit) or snapshot.
     */
    public final class Saving {
        public boolean isSaved() {
            return !isModified();
        }

        boolean isModified() {
            // The project counts as modified while the current revision is a snapshot rather than
            // a commit.
            return versioning.revision.isSnapshot();
        }

        public synchronized void saveUser() {
            try {
                user.write();
            } catch (Throwable e) {
                // A failed user write is only printed, so closing or saving goes on.
                Log.printStack(e);
            }
        }

        /**
         * Save repo, commit current changes.
         */
        public synchronized void save() {
            // All pending asset tasks must finish before the commit, or partly built assets could
            // be committed.
            waitForAsync();
            repository.saveCommit();
            forceSaveProjectOnExit = false;
        }

        /**
         * Save snapshot to repository.
         */
        public synchronized boolean saveSnapshot() {
            waitForIoAsync ();
            return repository.saveSnapshot();
        }

        /**
         * Use case: on change.
         */
        public synchronized void autoSaveOnChange() {
            // The snapshot is saved before the revision changes. A read-only revision comes from
            // checking out an older version; moving to the next snapshot makes later changes part
            // of a new line.
            saveSnapshot();
            // when changing current version (opened in read-only state) after checkout
            if (versioning.revision.isReadOnly()) {
                versioning.setRevisionToNextSnapshot();
            }
        }

        /**
         * Use case: on close.
         */
        public synchronized void autoSaveOnClose() {
            // Trace: with no forced save and the bundle on disk, a read-only revision with pending
            // changes is amended if it is already a snapshot, otherwise it moves to a new snapshot
            // revision first. Without pending changes a plain snapshot is saved. A forced save, or
            // a bundle missing on disk, commits instead.
            if (!forceSaveProjectOnExit && bundle.exists()) {
                if (versioning.revision.isReadOnly() && (assetRepository.isSaveRequested() || !repository.isClean())) {
                    if (versioning.revision.isSnapshot()) {
                        repository.saveAmend();
                    } else {
                        versioning.setRevisionToNextSnapshot();
                        saveSnapshot();
                    }
                } else {
                    saveSnapshot();
                }
            } else {
                save();
            }
            // The user data is written after every path above.
            saveUser();
        }
    }
}
