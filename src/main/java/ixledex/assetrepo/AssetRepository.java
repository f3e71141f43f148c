/*
 * Manages an on-disk asset repository: source files under assets/, per-platform builds under
 * assets-build/, and a manifest plus per-asset files written through the io classes. Concurrent
 * maps and sets hold textures, models, motions, materials, material graphs, game objects and
 * levels, while splines and animation graphs live in the shared AssetManager. open clears any
 * current state, reads the manifest through AssetRepositoryIO with a ReaderIo to register each
 * record, and when reopening reloads assets that were loaded; save writes only after a change
 * requested it, and close waits for queued work before clearing everything under the write lock.
 * Imports copy outside files into the source folders and do the model reading in a task on one of
 * two queues, with a read-write lock keeping the clean-up that deletes unreferenced files away
 * from half-done imports. Changes are reported to an optional listener as add, remove, move or
 * refresh events.
 */
package ixledex.assetrepo;

import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.CollisionShapeAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.io.AnimGraphIO;
import ixledex.assetrepo.io.AssetRepositoryIO;
import ixledex.assetrepo.io.GameObjectAssetIO;
import ixledex.assetrepo.io.LevelIO;
import ixledex.assetrepo.io.MaterialGraphIO;
import ixledex.assetrepo.io.MaterialIO;
import ixledex.assetrepo.io.ModelIO;
import ixledex.assetrepo.io.MotionRetargetIO;
import ixledex.assetrepo.io.RetargetInfoIO;
import ixledex.assetrepo.io.SplineIO;
import ixledex.assetrepo.io.TextureIO;
import ixledex.assetrepo.io.util.GeometryDataSerializer;
import ixledex.assetrepo.io.util.ModelInRepoSerializer;
import ixledex.assetrepo.io.util.MotionInRepoSerializer;
import ixledex.assetrepo.material.MaterialBuildOptions;
import ixledex.assetrepo.material.MaterialOptions;
import ixledex.assetrepo.model.ModelBuildOptions;
import ixledex.assetrepo.model.ModelOptions;
import ixledex.assetrepo.motion.MotionRetargetBuildOptions;
import ixledex.assetrepo.motion.MotionRetargetOptions;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.assetrepo.retarget.RetargetInfoLibrary;
import ixledex.assetrepo.texture.TextureBuildOptions;
import ixledex.assetrepo.texture.TextureOptions;
import ixledex.tool.api.Cancelable;
import ixledex.tool.io.FileUtils;
import ixledex.tool.io.TimestampUtil;
import ixledex.tool.util.TextureCallback;

import com.ixledex.IxleDex;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AnimGraphLibrary;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.Finder;
import com.ixledex.model.asset.MaterialLibrary;
import com.ixledex.model.asset.ModelLibrary;
import com.ixledex.model.asset.MotionLibrary;
import com.ixledex.model.asset.SplineLibrary;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.model.writer.bonzai.JafWriter;
import com.ixledex.model.writer.bonzai.JmaWriter;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.model.writer.ds3.Ds3Writer;
import com.ixledex.model.writer.obj.ObjWriter;
import com.ixledex.serialize.api.BeanExtractor;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.shader.ShaderList;
import com.ixledex.spline.Spline;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.util.Array;
import com.ixledex.util.Sets;
import com.ixledex.util.Trees;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AssetRepository {

  /**
   * The constructor requires these two names as the first two entries of the platform array; the
   * option builders give each of them specific build settings, and any further platform gets
   * default options.
   */
  public static final String PLATFORM_DESKTOP = "desktop";
  public static final String PLATFORM_MOBILE = "mobile";

  static final String MOTION_SEPARATOR = ".";
  /**
   * Suffixes appended to texture IDs by commitTexture: a name ending in the cube marker gets
   * "_c3", one ending in the DOT3 marker gets "_n"; DOT3_APPENDER is also the normal-map suffix
   * detectTextureReferences searches for.
   */
  public static final String CUBE_APPENDER = "_c3";
  public static final String DOT3_APPENDER = "_n";
  static final String SEPARATOR = "/";

  // Source folders "assets/model/", "assets/texture/"
  private static final String ASSETS_SRC = "assets";
  private static final String MODEL_ASSETS_FOLDER = "model";
  private static final String TEXTURE_ASSETS_FOLDER = "texture";

  // Serialize Json source files (streams, properties)
  private static final String ASSETS_JSON = "assets-json";

  // Assets "build" to be delivered to client
  public static final String ASSETS_BUILD_ALL = "assets-build";
  /**
   * Prefix for per-platform build folders, so platform "mobile" resolves to assets-build/mobile
   * under the repository root, joined with the platform file separator.
   */
  private static final String ASSETS_BUILD_PLATFORM_ = ASSETS_BUILD_ALL + File.separator;

  final static int MAX_RETRY = 2;

  /**
   * Orders streams by their path strings in String natural order, which is case-sensitive.
   */
  public static final Comparator<Stream> streamComparator = Comparator.comparing(s -> s.getPath());

  private final String currentPlatform;
  /**
   * Not final because ReaderIo.registerPlatforms replaces it with the list read from the manifest.
   */
  private String[] platforms;

  /**
   * Set by open after reading files and cleared by close under the write lock; removeUnusedFiles
   * checks it before each entry to stop deleting, and cleanAssetsDirNow returns 0 while it is
   * false.
   */
  private boolean opened;
  private final File dir;
  final IAssetUnloader assetUnloader;

  private String saveFilename;
  /**
   * Manifest format flag; setFsConfig deletes the JSON folder and the manifest stream when it
   * flips with the changed argument set.
   */
  private boolean saveJson;
  /* Save meta data to repositoryFile */
  private boolean saveRequested;

  /**
   * Optional; when null, detectTextureReferences offers no normal or specular companions. The
   * volatile listener fields are each read once into a local before use, so a concurrent setter
   * cannot change them in the middle of a call.
   */
  private volatile ISelector<String> textureReferenceSelector;
  private volatile IAssetListener assetListener;

  /** Called only on missing file
   * Substitute the missing (moved or deleted) asset */
  private volatile IStreamNotFoundListener streamNotFoundListener;

  private final Serializer serializer = new Serializer();

  // Repository's assets
  private final ConcurrentHashMap<String, TextureInRepo> _textures;
  /**
   * Each map is keyed by the asset's getID; the find methods run the name through toNameId before
   * the lookup, so keys have to be in that form (leading slash, forward slashes, lower case) to be
   * found.
   */
  private final ConcurrentHashMap<String, ModelInRepo> _models;
  private final ConcurrentHashMap<String, MotionRetargetInRepo> _motionsRetarget;
  private final ConcurrentHashMap<String, MotionAssetInRepo> _motionAssets;
  private final ConcurrentHashMap<String, MaterialInRepo> _materials;
  private final ConcurrentHashMap<String, MaterialGraphInRepo> _materialGraphs;
  /**
   * Game objects and levels sit in concurrent sets and are looked up by a linear search on their
   * name.
   */
  private final Set<GameObjectAsset> _gameObjects;
  private final Set<LevelAsset> _levelAssets;

  // Serialize tasks
  private final TaskQueue<?> tasks;
  /**
   * Two queues so callers can wait on one kind of work alone: queueTask puts tasks with
   * waitInQueue set on ioTasks, which waitForIoTasks waits for, and all other async tasks on
   * tasks.
   */
  private final TaskQueue<?> ioTasks;
  /**
   * Model imports and texture commits hold the read lock while copying into the source folders;
   * close and cleanAssetsDirNow take the write lock, so a clean-up cannot compute its valid-file
   * list while an import is still copying.
   */
  private final ReentrantReadWriteLock assetsLock;

  /**
   * Shared AssetManager; splines and animation graphs are stored directly in its libraries rather
   * than in maps of this class.
   */
  final AssetManager assets;
  private final RetargetInfoLibrary _retargetLibrary;

  //<editor-fold desc="Internal use">

  public AssetRepository(File dir, IAssetUnloader assetUnloader, String[] platforms, String currentPlatform) {
    // The directory must already exist, since isDirectory is also false for a missing path.
    if(!dir.isDirectory())
      throw new IllegalArgumentException("Not a directory: " + dir);
    // Index 0 must be desktop and index 1 mobile; further platforms may follow and get default
    // build options in the option builders.
    if(platforms.length < 2 || !platforms[0].equals(PLATFORM_DESKTOP) || !platforms[1].equals(PLATFORM_MOBILE))
      throw new IllegalArgumentException("Wrong platforms, must be: {AssetRepository.PLATFORM_DESKTOP, AssetRepository.PLATFORM_MOBILE, ...}");

    this.dir = dir;
    this.assetUnloader = assetUnloader;
    this.platforms = platforms;
    this.currentPlatform = currentPlatform;

    _textures = new ConcurrentHashMap<>();
    _models = new ConcurrentHashMap<>();
    _motionsRetarget = new ConcurrentHashMap<>();
    _motionAssets = new ConcurrentHashMap<>();
    _materials = new ConcurrentHashMap<>();
    _materialGraphs = new ConcurrentHashMap<>();
    _gameObjects = Sets.concurrent();
    _levelAssets = Sets.concurrent();
    tasks = new TaskQueue<>();
    ioTasks = new TaskQueue<>();
    assetsLock = new ReentrantReadWriteLock();
    assets = newAssetManager();
    _retargetLibrary = new RetargetInfoLibrary(true);

    // Overridable hook called from the constructor, so a subclass override runs before the
    // subclass's own field initializers and constructor body, and before the serializer is set up.
    this.registerPathForBuild(assets); // Finder for model and texture
    this.initSerializer();
  }

  private void initSerializer() {
    // Default serialization is switched off and the collision shape, geometry data, model and
    // motion serializers are registered explicitly; the model and motion ones are given this
    // repository.
    serializer.setAllowDefaultSerializer(false);
    serializer.registerSerializable(BeanExtractor.serializerOf(CollisionShapeAsset.class));
    serializer.registerSerializable(new GeometryDataSerializer());
    serializer.registerSerializable(new ModelInRepoSerializer(this));
    serializer.registerSerializable(new MotionInRepoSerializer(this));
  }

  public final String getCurrentPlatform() {
    return currentPlatform;
  }

  public final boolean isCurrentPlatform(String currentPlatform) {
    // Compares the argument with the stored platform; a null argument throws NullPointerException.
    return currentPlatform.equals(this.currentPlatform);
  }

  public final String[] getPlatforms() {
    // Returns the stored array itself, so changing its entries changes the repository's platform
    // list.
    return platforms;
  }

  static AssetManager newAssetManager() {
    // Builds a manager with empty libraries; besides the repository's own manager, read creates a
    // new one for each model read so parsing registers nothing in the shared one.
    AssetManager a = new AssetManager();
    a.models = new ModelLibrary(true);
    a.motions = new MotionLibrary(true);
    a.splines = new SplineLibrary();
    a.animGraphs = new AnimGraphLibrary();
    a.materials = new MaterialLibrary();
    a.textures = new TextureList(new TextureLoader());
    a.textures.setTextureLibrary(new TextureLibrary());
    a.getTextureFinder().setStreamCallback(new TextureCallback());
    a.shaders = new ShaderList();
    return a;
  }

  void registerPathForImport(AssetManager assets) {
    // Adds the source texture folder to the given manager's texture finder, creating the folder if
    // needed.
    File textureDir = this.getTextureDirInSrc();

    assets.getTextureFinder().addFolder(textureDir.getAbsolutePath());
  }

  protected void registerPathForBuild(AssetManager assets) {
    // Default: nothing to register
  }

  // prepare Model options for each Platform
  private ModelOptions newModelOptions() {
    // Desktop builds get LZMA, mobile keeps defaults, and each further platform in the list gets a
    // default ModelBuildOptions; the loop only fills gaps, so the desktop and mobile entries are
    // never overwritten.
    checkOpen();
    ModelBuildOptions desktopBuild = new ModelBuildOptions();
    desktopBuild.lzma = true;
    ModelBuildOptions mobileBuild = new ModelBuildOptions();
    ModelOptions options = new ModelOptions();
    options.platformOptions.put(AssetRepository.PLATFORM_DESKTOP, desktopBuild);
    options.platformOptions.put(AssetRepository.PLATFORM_MOBILE, mobileBuild);
    for (String p: platforms)
      if (options.platformOptions.get(p) == null) {
        ModelBuildOptions buildOptions = new ModelBuildOptions();
        options.platformOptions.put(p, buildOptions);
      }
    return options;
  }

  // prepare Texture options for each Platform
  private TextureOptions newTextureOptions() {
    // Both default platforms compress textures in the build; desktop adds LZMA and mobile targets
    // OpenGL ES, while extra platforms get a TextureBuildOptions with none of these flags set
    // here.
    checkOpen();
    TextureBuildOptions desktopBuild = new TextureBuildOptions();
    desktopBuild.textureCompressed = true; // texture are compressed in build
    desktopBuild.lzma = true;
    TextureBuildOptions mobileBuild = new TextureBuildOptions();
    mobileBuild.textureCompressed = true; // texture are compressed in build
    mobileBuild.openGLEs = true;
    TextureOptions t = new TextureOptions();
    t.platformOptions.put(PLATFORM_DESKTOP, desktopBuild);
    t.platformOptions.put(PLATFORM_MOBILE, mobileBuild);
    for (String p: platforms)
      if (t.platformOptions.get(p) == null) {
        TextureBuildOptions buildOptions = new TextureBuildOptions();
        t.platformOptions.put(p, buildOptions);
      }
    return t;
  }

  // prepare Material options for each Platform
  private MaterialOptions newMaterialOptions() {
    checkOpen();
    MaterialBuildOptions desktopBuild = new MaterialBuildOptions();
    MaterialBuildOptions mobileBuild = new MaterialBuildOptions();

    // Mobile and every extra platform are marked as copies of the desktop platform through
    // copyOfPlatform, while desktop keeps plain defaults.
    mobileBuild.copyOfPlatform = PLATFORM_DESKTOP;

    MaterialOptions t = new MaterialOptions();
    t.platformOptions.put(PLATFORM_DESKTOP, desktopBuild);
    t.platformOptions.put(PLATFORM_MOBILE, mobileBuild);
    for (String p: platforms)
      if (t.platformOptions.get(p) == null) {
        MaterialBuildOptions buildOptions = new MaterialBuildOptions();
        buildOptions.copyOfPlatform = PLATFORM_DESKTOP;
        t.platformOptions.put(p, buildOptions);
      }
    return t;
  }

  // prepare Motion options for each Platform
  public final MotionRetargetOptions newMotionOptions() {
    checkOpen();
    // Same layout as the model options: LZMA for desktop, defaults for mobile and for any further
    // platform.
    MotionRetargetBuildOptions desktopBuild = new MotionRetargetBuildOptions();
    desktopBuild.lzma = true;
    MotionRetargetBuildOptions mobileBuild = new MotionRetargetBuildOptions();
    MotionRetargetOptions options = new MotionRetargetOptions();
    options.platformOptions.put(PLATFORM_DESKTOP, desktopBuild);
    options.platformOptions.put(PLATFORM_MOBILE, mobileBuild);
    for (String p: platforms)
      if (options.platformOptions.get(p) == null) {
        MotionRetargetBuildOptions buildOptions = new MotionRetargetBuildOptions();
        options.platformOptions.put(p, buildOptions);
      }
    return options;
  }

  public final AssetManager getAssetManager() {
    return assets;
  }

  //</editor-fold>

  //<editor-fold desc="Source path">

  // base path source folder
  public final File getDir() {
    return dir;
  }

  public final String getSaveFilename() {
    return saveFilename;
  }

  public final boolean isSaveJson() {
    return saveJson;
  }

  // json source folder
  public File getJsonDir() {
    // Each folder getter runs mkdirs on every call, so asking for a path also creates the
    // directory.
    File file = new File(getDir(), ASSETS_JSON);
    FileUtils.mkdirs(file);
    return file;
  }

  // model source folder
  public final File getModelDirInSrc() {
    // Resolves to assets/model under the repository root; imported model files are copied here
    // under their repository folder.
    File file = new File(getDir(), FileUtils.concatenateFsPath(ASSETS_SRC, MODEL_ASSETS_FOLDER));
    FileUtils.mkdirs(file);
    return file;
  }

  // texture source folder
  public final File getTextureDirInSrc() {
    // Resolves to assets/texture; texture imports copy here, and the import finder searches it
    // last.
    File file = new File(getDir(), FileUtils.concatenateFsPath(ASSETS_SRC, TEXTURE_ASSETS_FOLDER));
    FileUtils.mkdirs(file);
    return file;
  }

  // assets source folder
  private File getSrcDir() {
    // Root of everything cleanAssetsDirNow may delete.
    File file = new File(getDir(), ASSETS_SRC);
    FileUtils.mkdirs(file);
    return file;
  }

  //</editor-fold>

  //<editor-fold desc="Build path">

  // assets build folder platform
  final File getPlatformBuildDir(String platform) {
    // e.g. platform "mobile" gives the folder assets-build/mobile under the root, created on
    // demand.
    File file = new File(getDir(), ASSETS_BUILD_PLATFORM_ + platform);
    FileUtils.mkdirs(file);
    return file;
  }

  //</editor-fold>

  // Queue

  public final boolean isWorking() {
    // True while either queue is computing; tasks handed straight to a worker by queueTask are not
    // counted.
    return tasks.isComputing() || ioTasks.isComputing();
  }

  // Save

  public final void setFsConfig(String filename, boolean json, boolean changed) {
    // Only when the caller marks the config as changed and the JSON flag flips: the JSON folder
    // and the manifest stream are deleted while saveFilename and saveJson still hold their old
    // values, and a save is requested so the next save writes everything again.
    if (changed && (saveJson != json)) {
      FileUtils.deleteDir(getJsonDir());

      FileUtils.delete(AssetRepositoryIO.getStream(this));
      requestSave();
    }

    this.saveFilename = filename;
    this.saveJson = json;
  }

  /**
   * Closing first means the reopen starts from empty maps; fork makes close save pending changes,
   * and the previous open state decides whether the reload pass below runs.
   */
  public final void open(boolean fork, String filename, boolean json) throws IOException {
    boolean open = opened;
    close(fork);
    // changed is false here, so opening never deletes existing JSON or manifest files.
    setFsConfig(filename, json, false);
    readFiles();
    opened = true;
    // When reopening, assets that report themselves loaded are loaded again if the current
    // platform has no build for them; a built model with any material not loaded for the current
    // platform is reloaded once.
    if (open) { // Was opened
      for (TextureInRepo t: getTextures(null))
        if (t.isLoaded() && !t.isBuilded(getCurrentPlatform()))
          t.loadAsync(); // Reload current platform for active textures
      for (ModelInRepo m: getModels(false))
        if (m.isLoaded()) {
          if (!m.isBuilded(getCurrentPlatform()))
            m.loadAsync(); // Reload current platform for active models
          else
            for (MaterialInRepo mat: m.getMaterials())
              if (!mat.isLoaded(currentPlatform)) {
                m.reloadAsync();
                break; // Reload once if any material is not loaded
              }
        }
      for (MotionInRepo m: getMotions(null))
        if (m.isLoaded() && !m.isBuilded(getCurrentPlatform()))
          m.loadAsync(); // Reload current platform for active motions
      // Materials are reloaded for each platform they report as loaded, not only the current one.
      for (MaterialInRepo m: getMaterials(null))
        for (String p: platforms)
          if (m.isLoaded(p))
            m.loadAsync(p);
    }
  }

  public final void save() throws IOException {
    save(false);
  }

  /**
   * force lets a caller write without a pending request; the flag is cleared before waiting for
   * tasks and writing.
   */
  private void save(boolean force) throws IOException {
    checkOpen();
    if (!force && !saveRequested)
      return; // Skip, assets no change
    saveRequested = false;

    // Queued builds and imports finish before the manifest and per-asset files are written, so
    // writing never runs alongside them.
    waitForTasks();
    writeFiles();
  }

  void close(boolean fork) throws IOException {
    // Pending work finishes before anything is saved or cleared.
    waitForTasks();
    // fork saves only when a save was requested, since save() returns early otherwise.
    if(fork)
      save();

    saveRequested = false;

    // Assets drop their references while the maps can still be iterated, before the clear below.
    unreferenceAssets();

    // The write lock keeps a running file cleanup from listing valid files while the maps are
    // cleared.
    assetsLock.writeLock().lock();
    try {
    _textures.clear();
    _models.clear();
    _motionAssets.clear();
    _motionsRetarget.clear();
    _retargetLibrary.clear();
    _materials.clear();
    _materialGraphs.clear();
    _levelAssets.clear();
    _gameObjects.clear();
    assets.splines.clear();
    assets.animGraphs.clear();

    opened = false;
    } finally {
      assetsLock.writeLock().unlock();
    }
  }

  /**
   * Walks every model, motion asset, retarget, texture, material and material graph; close calls
   * it before clearing the maps.
   */
  public void unreferenceAssets() {
    for (ModelInRepo m: getModelsInternal())
      m.unreferenceAssets();
    for (MotionAssetInRepo m: getMotionAssetsInternal())
      m.unreferenceAssets();
    for (MotionRetargetInRepo m: getMotionRetargetsInternal())
      m.unreferenceAssets();
    for (TextureInRepo t: getTexturesInternal())
      t.unreferenceAssets();
    for (MaterialInRepo m: getMaterialsInternal())
      m.unreferenceAssets();
    for (MaterialGraphInRepo m: getMaterialGraphsInternal())
      m.unreferenceAssets();
  }

  @Deprecated
  public final void requestSave() {
    checkOpen();
    this.saveRequested = true;
  }

  public final boolean isSaveRequested() {
    checkOpen();
    return saveRequested;
  }

  /**
   * Builds the manifest from the platforms and the ID of every registered model, texture, retarget
   * and material, each prepared with initJson, while splines, material graphs, animation graphs,
   * retarget infos, game objects and levels are each written to their own file here and listed by
   * ID or name.
   */
  private void writeFiles() throws IOException {
    AssetRepositoryIO io = new AssetRepositoryIO(saveFilename);
    String[] platforms = this.platforms;
    for (String platform: platforms)
      io.addPlatform(platform);
    for (ModelInRepo m: getModelsInternal()) {
      m.initJson();
      io.getModels().add(m.getID());
    }
    for (TextureInRepo t: getTexturesInternal()) {
      t.initJson();
      io.getTextures().add(t.getID());
    }
    for (MotionRetargetInRepo m: getMotionRetargetsInternal()) {
      m.initJson();
      io.getMotionRetargets().add(m.getID());
    }
    for (MaterialInRepo m: getMaterials(null)) {
      m.initJson();
      io.getMaterials().add(m.getID());
    }
    for (Map.Entry<String, Spline> e: assets.splines) {
      String id = e.getKey();
      Spline spline = e.getValue();
      new SplineIO(id, spline).write(this);
      io.getSplines().add(id);
    }
    for (Map.Entry<String, MaterialGraphInRepo> e: _materialGraphs.entrySet()) {
      String id = e.getKey();
      MaterialGraph materialGraph = e.getValue().getMaterialGraph();
      new MaterialGraphIO(id, materialGraph).write(this);
      io.getMaterialGraphs().add(id);
    }
    for (Map.Entry<String, AnimGraph> e: assets.animGraphs) {
      String id = e.getKey();
      AnimGraph animGraph = e.getValue();
      new AnimGraphIO(id, animGraph).write(this);
      io.getAnimGraphs().add(id);
    }
    for (Map.Entry<String, RetargetInfo> e: _retargetLibrary) {
      String id = e.getKey();
      RetargetInfo retargetInfo = e.getValue();
      new RetargetInfoIO(id, retargetInfo).write(this);
      io.getRetargetInfos().add(id);
    }
    // Game objects and levels are listed by their name rather than by an ID.
    for (GameObjectAsset gameObject: _gameObjects) {
      String name = gameObject.getName();
      new GameObjectAssetIO(gameObject).write(this);
      io.getGameObjects().add(name);
    }
    for (LevelAsset level: _levelAssets) {
      String name = level.getName();
      new LevelIO(level).write(this);
      io.getLevels().add(name);
    }
    // The manifest is written after all per-asset files; the final wait lets any work queued
    // during writing finish before returning.
    io.write(this);
    waitForTasks();
  }

  private void readFiles() throws IOException {
    // A missing manifest is not an error: the repository opens with empty maps.
    ReaderIo io = new ReaderIo();
    if (AssetRepositoryIO.exists(this))
      AssetRepositoryIO.readIo(this, io);
  }

  public final Serializer getSerializer() {
    return serializer;
  }

  /**
   * Callback sink handed to AssetRepositoryIO.readIo; the private constructor means only this
   * repository creates it, and each method rebuilds one asset from its record and puts it straight
   * into the maps without requesting a save or notifying the listener.
   */
  public final class ReaderIo {
    private ReaderIo() {}

    public final void registerPlatforms(String[] platforms) {
      // Replaces the platform list as read, without the desktop and mobile ordering check the
      // constructor applies.
      AssetRepository.this.platforms = platforms;
    }

    public final void registerTexture(String id, TextureIO texture) {
      // A texture record must carry streams, and the rebuilt texture's ID must equal the stored
      // key; either failure aborts the read with IllegalStateException.
      if (texture.streams == null)
        throw new IllegalStateException();
      int n = texture.streams.length;
      Stream[] streams = new Stream[n];
      for (int i = 0; i < n; i++)
        streams[i] = new Stream(texture.streams[i]);
      TextureInRepo tx = new TextureInRepo(AssetRepository.this, id, streams, texture.dot3, texture.options);
      if (!id.equals(tx.getID()))
        throw new IllegalStateException();
      AssetRepository.this._textures.put(tx.getID(), tx);
    }

    public final void registerModel(String id, ModelIO model) {
      // Every texture ID the model lists must already be registered, so textures have to be read
      // before models; an unknown ID aborts the read.
      int n = model.textures.length;
      TextureInRepo[] textures = new TextureInRepo[n];
      for (int i = 0; i < n; i++) {
        String tid = model.textures[i];
        TextureInRepo ftx = findTexture(tid);
        if (ftx == null)
          throw new IllegalStateException();
        textures[i] = ftx;
      }
      ModelInRepo m = new ModelInRepo(AssetRepository.this, model.settings, model.options, textures, model.motionStreams, model.motionOnly);
      if (!id.equals(m.getID()))
        throw new IllegalStateException();
      AssetRepository.this._models.put(m.getID(), m);
      // A model read from the manifest has no import task, so its import is marked ended right
      // away.
      m.onAsyncImportEnded();
    }

    public final void registerMotionRetarget(MotionRetargetIO m) {
      // The ID is normalized for construction but compared unnormalized, so only records already
      // in toNameId form pass: "Walk" becomes "/walk" and fails the check.
      MotionRetargetInRepo mr = new MotionRetargetInRepo(AssetRepository.this, toNameId(m.id), m.model, m.motion, m.retargetInfo, m.options);
      if (!m.id.equals(mr.getID()))
        throw new IllegalStateException();
      AssetRepository.this._motionsRetarget.put(mr.getID(), mr);
    }

    public final void registerRetargetInfo(RetargetInfoIO r) {
      // Retarget infos, animation graphs and splines are keyed by the normalized ID with no
      // consistency check.
      AssetRepository.this._retargetLibrary.add(toNameId(r.id), r.retargetInfo);
    }

    public final void registerAnimGraph(AnimGraphIO a) {
      AssetRepository.this.assets.animGraphs.add(toNameId(a.id), a.animGraph);
    }

    public final void registerMaterialGraph(MaterialGraphIO m) {
      // Material graphs are registered under the object's ID without comparing it to the record.
      MaterialGraphInRepo mg = new MaterialGraphInRepo(AssetRepository.this, m.id, m.materialGraph);
      AssetRepository.this._materialGraphs.put(mg.getID(), mg);
    }

    public final void registerMaterial(MaterialIO material) {
      // Material records are checked like textures: the stored ID must equal the rebuilt one.
      MaterialInRepo m = new MaterialInRepo(AssetRepository.this, material.id, material.options);
      if (!material.id.equals(m.getID()))
        throw new IllegalStateException();
      AssetRepository.this._materials.put(m.getID(), m);
    }

    public final void registerSpline(SplineIO splineIO) {
      AssetRepository.this.assets.splines.add(toNameId(splineIO.id), splineIO.spline);
    }

    public final void registerLevel(LevelIO levelIO) {
      LevelAsset asset = new LevelAsset(levelIO.getName(), levelIO.createGameObjects(AssetRepository.this));
      AssetRepository.this._levelAssets.add(asset);
    }

    public final void registerGameObject(GameObjectAssetIO material) {
      GameObjectAsset asset = material.create();
      AssetRepository.this._gameObjects.add(asset);
    }
  }

  //<editor-fold desc="Wait for tasks">

  public final void waitForTasks() {
    // Blocks until both queues drain, tasks first and then ioTasks; this form cannot be cancelled.
    tasks.waitQueueEmpty();
    ioTasks.waitQueueEmpty();
  }

  public final void waitForTasks(Cancelable c) {
    // Polls until both queues are idle or the Cancelable reports cancellation. Each wait lasts at
    // most 250 ms on the queue's monitor, so cancellation is noticed within about half a second
    // even without a notify; an interrupt is logged and the loop carries on.
    while ((tasks.isComputing() || ioTasks.isComputing()) && !c.isCancelled()) {
      // Don't wait more if cancelled
      synchronized (tasks) {
        if (tasks.isComputing() && !c.isCancelled())
          try {
            tasks.wait(250L);
          } catch (InterruptedException e) {
            Log.printStack(e);
          }
      }
      synchronized (ioTasks) {
        if (ioTasks.isComputing() && !c.isCancelled())
          try {
            ioTasks.wait(250L);
          } catch (InterruptedException e) {
            Log.printStack(e);
          }
      }
    }
  }

  public final void waitForIoTasks() {
    // Waits only for tasks queued with waitInQueue set, leaving tasks on the other queue running.
    ioTasks.waitQueueEmpty();
  }

  //</editor-fold>

  //<editor-fold desc="Queue tasks">

  void queueTask(Task<?> task, boolean invalidate, boolean waitInQueue) {
    queueTask(task, invalidate, true, waitInQueue);
  }

  @Deprecated
  private void queueTask(Task task, boolean invalidate, boolean async, boolean waitInQueue) {
    switch (task.getState()) {
      case Computing:
        if (invalidate)
          task.invalidate();
        break;
      case Failed:
      case Waiting:
      case Ready:
        task.reset();
        IWorker worker = IxleDex.get().requestWorker();
        if (async) {
          if (waitInQueue)
            ioTasks.queue(task, worker);
          else
            tasks.queue(task, worker);
        } else {
          worker.queue(task);
        }
        break;
    }
  }

  //</editor-fold>

  //<editor-fold desc="Import/export models">

  //<editor-fold desc="Models">

  public final Iterable<ModelInRepo> getModels(boolean hideMotion) {
    // Shortcut passing hideModel false and a null relDir.
    return getModels(false, hideMotion, null);
  }

  public final Iterable<ModelInRepo> getModels(boolean hideModel, boolean hideMotion, String relDir) {
    checkOpen();
    // Nothing is collected up front: each call to iterator() builds a new AssetRepositoryClosure
    // with this repository, so iterating twice walks the repository twice.
    return () -> new AssetRepositoryClosure(this, relDir, hideMotion, hideModel);
  }

  final Iterable<ModelInRepo> getModelsInternal() {
    // Values view of the ConcurrentHashMap, weakly consistent while being iterated.
    return _models.values();
  }

  //</editor-fold>

  //<editor-fold desc="Motions">

  public final Iterable<MotionInRepo> getMotions(String relDir) {
    checkOpen();
    // Same lazy form as getModels, one AssetRepositoryClosure2 per iterator() call.
    return () -> new AssetRepositoryClosure2(this, relDir);
  }

  //</editor-fold>

  /**
   * Import model from filesystem
   * */
  public final ModelImport commitModel(ModelReaderSettings settingsInFs, String relDir) {
    // Plain import: no rename target and no existing model, so commitOrUpdateModel registers a new
    // model with fresh options.
    return commitOrUpdateModel(settingsInFs, relDir, null, null);
  }

  public final ModelImport updateModel(ModelInRepo modelInRepo, ModelReaderSettings settingsInFs) throws IllegalArgumentException {
    // Re-imports into the model's current folder.
    String relDir = modelInRepo.getRelDir();
    return updateModel(modelInRepo, settingsInFs, relDir);
  }

  public final ModelImport updateModel(ModelInRepo modelInRepo, ModelReaderSettings settingsInFs, String relDir) throws IllegalArgumentException {
    return commitOrUpdateModel(settingsInFs, relDir, null, modelInRepo);
  }

  /**
   * Three modes chosen by the arguments: moveToId renames within the model's folder (settingsInFs
   * and relDir must then be null and modelInRepo set), modelInRepo alone re-imports or moves to
   * relDir, and neither imports a new model. The synchronous part runs under the read lock,
   * registers the model and returns a ModelImport whose asyncTask later reads the model, detects
   * companion textures and copies files; the model receives that task through onCommit.
   */
  private ModelImport commitOrUpdateModel(ModelReaderSettings settingsInFs, String relDir, String moveToId, ModelInRepo modelInRepo) {
    checkOpen();

    assetsLock.readLock().lock();
    try {
      if (moveToId != null) {
        if (settingsInFs != null || relDir != null || modelInRepo == null)
          throw new IllegalArgumentException();
        File modelDir = getModelDirInSrc();
        String oldRelDir = modelInRepo.getRelDir();
        // Starts from a copy of the repository settings and gives the main stream the new name
        // with the old extension in the same location, so renaming to "/chars/orc2" yields orc2
        // plus the extension.
        settingsInFs = modelInRepo.getSettingsInRepo().clone();
        Stream oldStream = settingsInFs.stream;
        String newName = getNameFromId(moveToId) + "." + settingsInFs.stream.getExtension();
        settingsInFs.stream = new Stream(new File(settingsInFs.stream.getLocation(), newName).getPath());
        fixAddPathAndPrepend(settingsInFs);
        File f = new File(modelDir, FileUtils.toFsPath(oldRelDir + settingsInFs.stream.getName()));
        if (f.exists()) {
          // Try to free the target by removing unused files; a failed cleanup is ignored
          assetsLock.readLock().unlock();
          try {
            cleanAssetsDirNow();
          } catch (Throwable ignored) {
          } finally {
            assetsLock.readLock().lock();
          }
        }
        if (f.exists())
          throw new UnsupportedOperationException("File already exists in filesystem");
        // The old source file is copied to the new name; the copy's result is not checked, and
        // relDir becomes the model's old folder because a rename never changes folder.
        importAsset(f, oldStream, null);
        relDir = oldRelDir;
      } else {
        // Normal path: e.g. "Chars\\Orc" becomes "/chars/orc/".
        relDir = toRelDir(relDir);
      }

      // fsToRepo points every stream at the repository source folders under relDir; relativize
      // then turns a copy into repository-relative paths, which become the registered model's
      // settings.
      ModelImport m = new ModelImport(fsToRepo(settingsInFs, relDir));
      ModelReaderSettings settingsInRepo = relativize(m.settingsInRepo.clone());

      ModelInRepo modelInRepo2;
      if (modelInRepo != null) {
        boolean onReimport;
        if (moveToId != null) {
          onReimport = false;
          if (findModel(moveToId) != null)
            throw new IllegalArgumentException();
        } else {
          // The same ID means a re-import in place; any other target is a move, refused when a
          // model already sits at the target ID.
          onReimport = modelInRepo.getID().equals(toPathId(settingsInRepo.stream.getPath()));
          if (!onReimport && findModel(toPathId(new Stream(relDir, settingsInFs.stream.getName()).getPath())) != null)
            throw new IllegalArgumentException();
        }

        if (onReimport) {
          modelInRepo.onReimport(settingsInRepo);
          modelInRepo2 = modelInRepo;
        } else {
          // A move keeps the old options, motions and textures: motions are cleaned and their IDs
          // handed to the retargets, each texture's source files are copied into the new folder
          // and registered under the new ID, and the old model is removed last.
          Array<MotionAssetInRepo> motions = modelInRepo.getMotions(true);
          // Preserve options and stacks of textures (folders)
          Array<TextureInRepo> textures = modelInRepo.getTextureAssets(false);
          String oldRelDir = modelInRepo.getRelDir();
          String oldModelId = modelInRepo.getID();

          modelInRepo2 = registerModel(settingsInRepo, modelInRepo.getOptions());

          Array<String> recalls = new Array<>();
          for (MotionInRepo motion: motions) {
            recalls.add(motion.getID());
            motion.cleanAll();
          }
          for (MotionRetargetInRepo m2: getMotionRetargetsInternal())
            m2.onAssetMove(oldModelId, recalls, relDir, oldRelDir);
          // Copy texture assets into the new folder
          File textureDirInSrc = getTextureDirInSrc();
          for (TextureInRepo texture: textures) {
            Stream texturePath = new Stream(relDir, texture.getIdName());
            // New texture ID, normalized from the new folder joined with the texture's ID name.
            String textureId = toNameId(texturePath.getPath());
            Stream[] treg;
            {
              Stream[] textures0 = texture.getTexturesInSrc();
              treg = new Stream[textures0.length];
              for (int i = 0; i < textures0.length; i++) {
                String relPathi = textures0[i].getName();
                Stream import0 = textures0[i];
                importAsset(new File(textureDirInSrc, FileUtils.toFsPath(relDir + relPathi)), import0, null);

                treg[i] = toRelStream(new Stream(relDir, relPathi));
              }
            }
            TextureOptions optionsRegistering = texture.getOptions();
            commitOrUpdateTexture(null, textureId, treg, texture.isDot3(), optionsRegistering);
          }
          // ConcurrentHashMap.contains tests values, so this checks that the old object itself is
          // still registered.
          if (_models.contains(modelInRepo))
            removeModel(modelInRepo);
        }
      } else {
        // New import with fresh per-platform options.
        modelInRepo2 = registerModel(settingsInRepo, newModelOptions());
      }

      m.settingsChanged = true;
      m.modelInRepo = modelInRepo2;
      String relDir2 = relDir;
      ModelReaderSettings settingsInFs2 = settingsInFs;
      m.asyncTask = new Task<>(t -> {
        // Runs once: every build of the model depends on this task, and queueing a build queues
        // it again, which must not import (and clean) anew from the outside files.
        if (m.asyncEnded)
          return Boolean.TRUE;
        // The task takes its own read lock on the worker thread; the outer read lock was released
        // when commitOrUpdateModel returned.
        assetsLock.readLock().lock();
        try {
          Model model = read(settingsInFs2, m, relDir2);
          // Companion maps picked by the selector are merged into the model's options, and the
          // options change is reported to the model.
          HashMap<String, TreeSet<ModelOptions.TextureType>> additional = detectTextureReferences(relDir2, model, m);
          if (!additional.isEmpty()) {
            modelInRepo2.getOptions().materialAdditionalMaps.putAll(additional);
            modelInRepo2.onOptionsChanged(null, true);
          }
          // A failed model file copy fails the task; texture commits inside importAssets do not
          // change this result.
          if (!importAssets(model, m, relDir2))
            throw new IOException("Model file copy failed");
        } catch (Throwable ex) {
          // Kept on the ModelImport for the caller, then rethrown so the task fails.
          m.exception = ex;
          throw ex;
        } finally {
          assetsLock.readLock().unlock();
          // Marked ended even on failure, so queueing the task again never repeats the import.
          m.asyncEnded = true;
          modelInRepo2.onAsyncImportEnded();
        }
        // cleanAll runs only after a successful import; an exception leaves the method before
        // reaching it.
        modelInRepo2.cleanAll();
        return Boolean.TRUE;
      });
      modelInRepo2.onCommit(m.asyncTask);
      return m;
    } finally {
      assetsLock.readLock().unlock();
    }
  }

  /**
   * Any model already at this ID is removed first, with its retargets and motions, then the new
   * one is stored, a save is requested and an add is reported.
   */
  private ModelInRepo registerModel(ModelReaderSettings settingsInRepo, ModelOptions options) {
    ModelInRepo m = new ModelInRepo(this, settingsInRepo, options);
    ModelInRepo old = _models.get(m.getID());
    if (old != null) {
      removeModel(old);
    }
    _models.put(m.getID(), m);
    requestSave();
    notifyModelSync(m, null, IAssetListener.SyncEvent.add);
    return m;
  }

  /**
   * Reads the model with a throwaway AssetManager, recording every file the reader opens in
   * m.models, then resolves each texture name the materials use to source streams stored in
   * m.texturesImport.
   */
  private Model read(ModelReaderSettings settingsInFs, ModelImport m, String relDir) throws IOException {
    // Taken from the caller's settings before the clone is changed, so the fallback search below
    // uses the caller's prepend path rather than relDir.
    String prependTexturePath = settingsInFs.prependTexturePath;
    ModelReaderSettings settings = settingsInFs.clone();
    for (ModelReaderSettings settingsLOD: settingsLods(settings)) {
      boolean isInRepo = isInRepo(settingsLOD.stream);
      settingsLOD.addPathInTextureFinder = false;
      // LOD files already inside the repository resolve textures relative to relDir; no LOD adds
      // its own folder to the texture finder.
      if (isInRepo) {
        settingsLOD.prependTexturePath = relDir;
      }
    }

    // Every stream opened during loading is appended to m.models, the list later copied and kept
    // by the clean-up.
    settings.addStreamListener(m.models::add);
    AssetManager assetManagerSync = newAssetManager();
    Model model = assetManagerSync.loadModelSync(settings);
    Finder fs = assetManagerSync.getTextureFinder();

    // Folders added in this order: the main model's source folder when a LOD lies outside the
    // repository, the texture stream's folder when it lies outside, then the repository's texture
    // folder.
    for (ModelReaderSettings settingsLOD: settingsLods(settings))
      if (!isInRepo(settingsLOD.stream)) {
        fs.addFolder(settingsInFs.stream.getLocation()); // Source folder outside of the repository
      }
    if (settingsInFs.textureStream != null && !isInRepo(settingsInFs.textureStream)) {
      fs.addFolder(settingsInFs.textureStream.getLocation());
    }
    fs.addFolder(getTextureDirInSrc().getAbsolutePath());

    // Results are cached per file name, nulls included, so a missing file is looked up and
    // reported once per read even if several materials name it.
    HashMap<String, Stream> bulkCache = new HashMap<>();
    for (String textureName: Utils.listTextures(Utils.listMaterials(model, true))) {
      Array<Stream> treg = new Array<>();

      // A texture name can expand to several file names; those found are stored together under the
      // texture name, and a name with none found is skipped.
      for (String fileName: TextureList.mapNameToFileName(textureName)) {
        Stream texture = bulkCache.get(fileName);
        if (!bulkCache.containsKey(fileName)) {
          texture = fs.find(fileName);
          if (texture == null && prependTexturePath != null) { // More specific path
            // Fallback under the caller's prepend path normalized by toRelDir, e.g. prepend
            // "Chars\\Orc" searches under "/chars/orc/".
            texture = fs.find(toRelDir(prependTexturePath) + new Stream(fileName).getName());
          }
          if (texture == null) {
            texture = onStreamMissing(settingsInFs.stream.getName(), fileName);
          }
          bulkCache.put(fileName, texture);
        }
        if (texture != null) {
          treg.add(texture);
        }
      }

      if (!treg.isEmpty()) { // Not found is not an error, missing texture rendered
        Stream[] texturesCompleted = new Stream[treg.size()];
        treg.toArray(texturesCompleted);
        m.texturesImport.put(textureName, texturesCompleted);
      }
    }
    return model;
  }

  /**
   * Logs the miss and lets the optional listener supply a replacement; a throwing listener is
   * logged and treated as supplying none.
   */
  private Stream onStreamMissing(String saveFilename, String fileName) {
    Log.println("Texture not found: " + fileName);
    IStreamNotFoundListener l = streamNotFoundListener;
    if (l != null) {
      try {
        return l.onStreamNotFound(fileName, saveFilename);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
    return null;
  }

  /**
   * Copies each recorded model file flat into relDir under the model source folder and commits
   * each resolved texture there; the result is false if any model file copy failed, while texture
   * results are not counted.
   */
  private boolean importAssets(Model model, AssetImportExport m, String relDir) {
    File modelDirInSrc = getModelDirInSrc();
    boolean result = true;
    // Maps of all materials, used to tell whether an imported texture serves only as a normal map.
    HashSet<com.ixledex.material.Map> normalMaps = Utils.listMaps(Utils.listMaterials(model, true));
    for (Stream model0: m.models) {
      result &= importAsset(new File(modelDirInSrc, FileUtils.toFsPath(relDir + model0.getName())), model0, null);
    }
    for (Map.Entry<String, Stream[]> e: m.texturesImport.entrySet()) { // Import all textures
      // Commits the texture under relDir by its file name, marked dot3 when it is used only as a
      // normal map.
      commitTexture(relDir, new Stream(e.getKey()).getName(), e.getValue(), isNormalMap(normalMaps, e.getKey()));
    }
    return result;
  }

  /**
   * Finds normal and specular companions for diffuse textures that lack them, asks the selector
   * which to take, adds the chosen maps to the loaded model's materials and queues the files for
   * import. Returns material name to chosen maps, with texture names turned into repository IDs;
   * no selector or no candidate gives an empty map.
   */
  private HashMap<String, TreeSet<ModelOptions.TextureType>> detectTextureReferences(String relDir, Model model, AssetImportExport m) {
    ISelector<String> selector = textureReferenceSelector;
    if (selector == null) return new HashMap<>();
    // Diffuse suffixes removed before looking for "_n" and "_s" companion maps
    String[] srcSuffixes = new String[] {"_d", "_c", "_df", "_color"};
    Set<String> candidates = new TreeSet<>(); // Sorting
    HashMap<String, TreeSet<ModelOptions.TextureType>> additional = new HashMap<>();
    Finder finder = model.assets.getTextureFinder();
    HashSet<MaterialStandard> materials = Utils.listMaterials(model, true);
    for (MaterialStandard mat: materials) {
      MapList maps = mat.getSurfaceDefault().getMapList();
      com.ixledex.material.Map diffuse = maps.get(com.ixledex.material.Map.MapType.Diffuse);
      if (diffuse == null)
        continue;
      boolean exportNormal = maps.get(com.ixledex.material.Map.MapType.Normal) != null;
      boolean exportSpecular = maps.get(com.ixledex.material.Map.MapType.Specular) != null;
      // Only a diffuse texture with an extension is checked, and only when the material lacks a
      // normal or a specular map.
      String texture = diffuse.getTextureName();
      if (texture != null && (!exportNormal || !exportSpecular)) {
        String ext;
        {
          int dot = texture.lastIndexOf(".");
          if (dot < 0)
            continue;
          ext = texture.substring(dot + 1);
          texture = texture.substring(0, dot);
        }
        // e.g. "rock_d.png" gives base "rock" and extension "png", so "rock_n.png" and
        // "rock_s.png" are searched. The suffix test ignores case while the base keeps its case,
        // and at most one suffix is stripped.
        for (String suffix: srcSuffixes) { // Remove _d, _c, _df, _color suffix of the diffuse texture
          if (texture.toLowerCase().endsWith(suffix)) {
            texture = texture.substring(0, texture.length() - suffix.length());
            break;
          }
        }

        String normalTextureEx = texture + DOT3_APPENDER + "." + ext;
        String specularTextureEx = texture + "_s." + ext;
        TreeSet<ModelOptions.TextureType> mapsTexture = new TreeSet<>();

        if (!exportNormal) { // Check normal map (model + _n suffix)
          Stream foundNorm = finder.find(normalTextureEx);
          // Companions already inside the repository are not offered.
          if (foundNorm != null && !isInRepo(foundNorm)) {
            candidates.add(normalTextureEx);
            mapsTexture.add(new ModelOptions.TextureType(com.ixledex.material.Map.MapType.Normal, normalTextureEx));
          }
        }

        if (!exportSpecular) { // Check specular map (model + _s suffix)
          Stream foundSpec = finder.find(specularTextureEx);
          if (foundSpec != null && !isInRepo(foundSpec)) {
            candidates.add(specularTextureEx);
            mapsTexture.add(new ModelOptions.TextureType(com.ixledex.material.Map.MapType.Specular, specularTextureEx));
          }
        }

        if (!mapsTexture.isEmpty()) {
          additional.put(mat.getName(), mapsTexture);
        }
      }
    }

    if (candidates.isEmpty())
      return new HashMap<>();
    // The selector sees all candidates in sorted order in one call; the names it leaves out are
    // dropped below.
    Set<String> selection = selector.select(candidates);

    // Reference Maps (remove not selected)
    for (Iterator<TreeSet<ModelOptions.TextureType>> it = additional.values().iterator(); it.hasNext(); ) {
      TreeSet<ModelOptions.TextureType> ts = it.next();
      for (Iterator<ModelOptions.TextureType> r = ts.iterator(); r.hasNext(); ) {
        if (!selection.contains(r.next().textureName))
          r.remove();
      }
      if (ts.isEmpty())
        it.remove();
    }

    // AssetManager maps (assets)
    for (Map.Entry<String, TreeSet<ModelOptions.TextureType>> m2: additional.entrySet()) {
      String matName = m2.getKey();
      MapList maps = null;
      for (MaterialStandard mat: materials)
        if (matName.equals(mat.getName())) {
          maps = mat.getSurfaceDefault().getMapList();
          break;
        }
      // maps was found by material name; each chosen map copies the diffuse map's UV offset and
      // tiling so it lines up with the diffuse texture.
      for (ModelOptions.TextureType tex: m2.getValue()) {
        com.ixledex.material.Map diffuse = maps.get(com.ixledex.material.Map.MapType.Diffuse);
        // Additional maps use the diffuse map as reference
        com.ixledex.material.Map map2 = new com.ixledex.material.Map(tex.type);
        map2.setTexture(model.assets, tex.textureName);
        map2.uOffset = diffuse.uOffset;
        map2.vOffset = diffuse.vOffset;
        map2.uTile = diffuse.uTile;
        map2.vTile = diffuse.vTile;
        maps.put(map2);
        // Repository ID of the additional texture
        tex.textureName = toPathId(toRelDir(relDir) + tex.textureName);
      }
    }

    // Each selected file is resolved again through the model's finder and queued for import under
    // its file name.
    for (String textureName: selection) {
      Stream texture = finder.find(textureName);
      m.texturesImport.put(textureName, new Stream[] {texture});
    }

    return additional;
  }

  /**
   * True only when the name appears in at least one map and every map using it is a normal map; a
   * texture used as normal in one material and diffuse in another returns false.
   */
  private static boolean isNormalMap(HashSet<com.ixledex.material.Map> normalMaps, String texturePathName) {
    boolean normal = false;
    for (com.ixledex.material.Map m: normalMaps)
      if (m.getTextureName() != null && Objects.equals(m.getTextureName(), texturePathName))
        if (m.type == com.ixledex.material.Map.MapType.Normal)
          normal = true;
        else
          return false;
    return normal;
  }

  /**
   * Copies a stream into a file with overwrite, unless source and target are the same path, which
   * counts as success without a copy. Parent folders are created, the target's timestamp is set to
   * now and the optional flag records that a copy happened; a copy failure is logged and returns
   * false, leaving the flag alone.
   */
  private static boolean importAsset(File to, Stream stream, boolean[] selectedTexturesUpdated) {
    boolean same = new File(stream.getPath()).equals(to);
    if (same)
      return true;
    File dir = to.getParentFile();
    if (dir != null) {
      FileUtils.mkdirs(dir);
    }
    try {
      stream.open();
      stream.copyTo(to, true);
      stream.close();
    } catch (Exception ex) {
      Log.printStack(ex);
      return false;
    }
    TimestampUtil.setTimestamp(to, TimestampUtil.timestampNow());
    if (selectedTexturesUpdated != null)
      selectedTexturesUpdated[0] = true;
    return true;
  }

  public final ModelImport moveModel(ModelInRepo modelInRepo, String moveToId) {
    checkOpen();
    // Compared as normalized folders, so "Chars" and "/chars/" count as the same folder and return
    // null without work.
    String oldId = toRelDir(modelInRepo.getRelDir());
    String newId = toRelDir(moveToId);
    if (oldId.equals(newId))
      return null;
    // Re-imports the model's current source files, addressed by absolute path, into the new folder
    // through the update path.
    return commitOrUpdateModel(accessModelInSrc(modelInRepo), newId, null, modelInRepo);
  }

  public final ModelInRepo renameModel(ModelInRepo modelInRepo, String moveToId) {
    checkOpen();
    String oldId = modelInRepo.getRelDir();
    String oldIdName = modelInRepo.getIdName();
    // e.g. "Chars/Orc2" becomes "/chars/orc2". The same name returns the model unchanged; the
    // target's folder from getRelDirFromId must equal the current folder and the ID must be valid,
    // otherwise IllegalArgumentException.
    moveToId = toNameId(moveToId);

    String newDir = getRelDirFromId(moveToId);
    String newIdName = getNameFromId(moveToId);
    if (oldIdName.equals(newIdName))
      return modelInRepo;
    if (!oldId.equals(newDir) || !isValidNameID(moveToId))
      throw new IllegalArgumentException(moveToId);
    ModelImport m = commitOrUpdateModel(null, null, moveToId, modelInRepo);
    return m.getModelInRepo();
  }

  public final void removeModel(ModelInRepo modelInRepo) {
    checkOpen();

    {
      // Retargets built on this model are removed before the model itself.
      for (MotionRetargetInRepo m: modelInRepo.getMotionRetargetDependencies())
        removeMotionRetarget(m);
    }
    // Motions are captured before removal and unregistered only after the model's remove event.
    Array<MotionAssetInRepo> recallAfterUnregister = modelInRepo.getMotions(false);
    // Removes only if this exact object is registered under its ID, so a stale instance does
    // nothing.
    if (_models.remove(modelInRepo.getID(), modelInRepo)) {
      requestSave();
      modelInRepo.onRemoved();
      notifyModelSync(modelInRepo, null, IAssetListener.SyncEvent.remove);
      // Unregister last
      for (MotionAssetInRepo m: recallAfterUnregister)
        unregisterMotionAsset(m);
    }
  }

  public final ModelInRepo findModel(String modelId) {
    checkOpen();
    // Any spelling toNameId accepts works, e.g. "Chars\\Orc" finds "/chars/orc".
    modelId = toNameId(modelId);
    return _models.get(modelId);
  }

  //</editor-fold>

  //<editor-fold desc="Textures">

  public final Iterable<TextureInRepo> getTextures(String relDir) {
    checkOpen();
    return new AssetIterable<>(getTexturesInternal(), relDir);
  }

  private Iterable<TextureInRepo> getTexturesInternal() {
    return _textures.values();
  }

  /**
   * Public entry: sets normalMap to dot3 on every platform's build options before committing.
   */
  public final TextureInRepo commitTexture(String relDir, Stream textureFs, boolean dot3) {
    checkOpen();
    TextureOptions options = newTextureOptions();
    for (TextureBuildOptions opt: options.platformOptions.values()) {
      opt.normalMap = dot3;
    }
    return commitTexture(relDir, textureFs, dot3, options);
  }

  // Import absolute file into repository
  private TextureInRepo commitTexture(String relDir, Stream textureFs, boolean dot3, TextureOptions optionsRegistering) {
    checkOpen();

    final Stream[] textures;
    {
      Array<Stream> textures2 = new Array<>();
      String tex1File = textureFs.getLocation(); // Folder source (single texture)
      String texName = textureFs.getName();

      for (String name: TextureList.mapNameToFileName(texName)) { // single/multi textures to name list
        Stream tex2File = new Stream(tex1File, name);
        if (!tex2File.exists()) {
          tex2File = onStreamMissing(texName, name);
        }
        if (tex2File != null) {
          textures2.add(tex2File);
        }
      }

      if (textures2.isEmpty())
        return null;
      textures = new Stream[textures2.size()];
      textures2.toArray(textures);
    }

    // The name passed on is the stream's name, so any marker at its end still shapes the ID.
    return commitTexture(relDir, textureFs.getName(), textures, dot3, optionsRegistering);
  }

  /**
   * Same normalMap setup as the public commitTexture, for streams already resolved, as
   * importAssets passes them.
   */
  private TextureInRepo commitTexture(String relDir, String textureName, Stream[] treg, boolean dot3) {
    checkOpen();

    TextureOptions optionsRegistering = newTextureOptions();
    for (TextureBuildOptions opt: optionsRegistering.platformOptions.values()) {
      opt.normalMap = dot3;
    }

    return commitTexture(relDir, textureName, treg, dot3, optionsRegistering);
  }

  /**
   * Accepts one or six streams; any other count returns null. The ID is toPathId of the normalized
   * folder plus the name, e.g. relDir "Props" gives the "/props/" prefix; a DOT3 marker appends
   * "_n" and a CUBE marker "_c3".
   */
  private TextureInRepo commitTexture(String relDir, String textureName, Stream[] treg, boolean dot3, TextureOptions optionsFs) {
    checkOpen();

    if (treg.length != 1 && treg.length != 6)
      return null;

    String relDir2 = toRelDir(relDir);
    String k = toPathId(relDir2 + textureName);
    // The dot3 flag of the registered texture comes from the name marker
    boolean dot3Id;
    if (textureName.endsWith("#DOT3#")) {
      k += DOT3_APPENDER;
      dot3Id = true;
    } else {
      if (textureName.endsWith("#CUBE#"))
        k += AssetRepository.CUBE_APPENDER;
      dot3Id = false;
    }

    assetsLock.readLock().lock();
    try {
      // When importTextures copied nothing and a texture with this ID exists, that texture is
      // returned unchanged.
      boolean[] selectedTextureUpdated = new boolean[1]; // Skip registration if file is equals and registered texture ok
      Stream[] textures = importTextures(relDir2, treg, selectedTextureUpdated);

      if (!selectedTextureUpdated[0]) {
        TextureInRepo texture = findTexture(k);
        if (texture != null) {
          return texture;
        }
      }

      // Otherwise the texture is re-imported or registered with the copied streams.
      return commitOrUpdateTexture(null, k, textures, dot3Id, optionsFs);
    } finally {
      assetsLock.readLock().unlock();
    }
  }

  /**
   * Copies each stream into the texture source folder under relDir, keeping its file name, and
   * returns repository-relative streams such as "/props/crate.png"; copy failures are logged by
   * importAsset and otherwise ignored.
   */
  private Stream[] importTextures(String relDir, Stream[] treg, boolean[] selectedTextureUpdated) {
    File texturePathInSrc = getTextureDirInSrc();

    Stream[] textures = new Stream[treg.length];
    for (int i = 0; i < treg.length; i++) {
      Stream import0 = treg[i];
      String relPathi = relDir + import0.getName();
      importAsset(new File(texturePathInSrc, FileUtils.toFsPath(relPathi)), import0, selectedTextureUpdated);

      textures[i] = toRelStream(new Stream(relPathi));
    }

    return textures;
  }

  /**
   * Uses prev or the texture registered at relId; an existing texture must have exactly that ID
   * and is re-imported, otherwise a new one is registered.
   */
  private TextureInRepo commitOrUpdateTexture(TextureInRepo prev, String relId, Stream[] textures, boolean dot3, TextureOptions options) {
    if (prev == null)
      prev = findTexture(relId);
    TextureInRepo texture = prev;
    if (texture != null) {
      if (!texture.getID().equals(relId)) {
        throw new IllegalArgumentException();
      }
      texture.onReimport(relId, textures, dot3, options);
    } else {
      texture = registerTextureInRepo(relId, textures, dot3, options);
    }
    return texture;
  }

  /**
   * The synchronized block makes lookup and put one step for callers that also lock _textures; if
   * the ID was registered first by someone else, that texture is returned and the new object is
   * dropped without events.
   */
  private TextureInRepo registerTextureInRepo(String relKey, Stream[] textures, boolean dot3, TextureOptions optionsRegistering) {
    TextureInRepo texture = new TextureInRepo(this, relKey, textures, dot3, optionsRegistering);
    synchronized(_textures) {
      TextureInRepo prev = _textures.get(texture.getID());
      if (prev == null) {
        _textures.put(texture.getID(), texture);
        requestSave();
        notifyTextureSync(texture, null, IAssetListener.SyncEvent.add);
      } else {
        texture = prev;
      }
      return texture;
    }
  }

  /**
   * Replaces the file of a one-file texture; the new file must have the same base name ignoring
   * case and extension, so "Wall.tga" may be replaced by "wall.png". In the same folder it is
   * re-imported in place with its ID, dot3 flag and options; otherwise it is committed in the new
   * folder and the old one removed.
   */
  public final TextureInRepo updateTexture(TextureInRepo prevTexture, String dstRelDir, Stream texture) {
    checkOpen();
    Stream[] treg = prevTexture.getTexturesRelToRepo();
    TextureInRepo textureInRepo;
    if (treg.length != 1)
      throw new IllegalArgumentException();
    String tex1Key = treg[0].trimExtension().getName();
    String tex2Key = texture.trimExtension().getName();
    if (!tex2Key.equalsIgnoreCase(tex1Key)) {
      throw new IllegalArgumentException();
    }
    String relDir = toRelDir(dstRelDir);
    if (relDir.equals(prevTexture.getRelDir())) {
      // Update asset existing
      assetsLock.readLock().lock();
      try {
        {
          Stream[] textures = importTextures(relDir, new Stream[] {texture}, null);

          String relId = prevTexture.getID();
          textureInRepo = commitOrUpdateTexture(prevTexture, relId, textures, prevTexture.isDot3(), prevTexture.getOptions());
        }
        return textureInRepo;
      } finally {
        assetsLock.readLock().unlock();
      }
    } else {
      TextureOptions options = prevTexture.getOptions();
      textureInRepo = commitTexture(relDir, texture, prevTexture.isDot3(), options);
      // removeTexture refuses while models still reference the old texture, which then stays
      // registered next to the new one.
      removeTexture(prevTexture);
    }
    return textureInRepo;
  }

  public final boolean removeTexture(TextureInRepo textureInRepo) {
    checkOpen();
    if (!textureInRepo.getModelsOf().isEmpty()) // Still used by models
      return false;
    boolean unregister = _textures.remove(textureInRepo.getID()) != null;
    if (unregister) {
      requestSave();
      textureInRepo.onRemoved();
      notifyTextureSync(textureInRepo, null, IAssetListener.SyncEvent.remove);
    }
    return true;
  }

  public final Array<TextureInRepo> listTexturesUnreferenced() {
    checkOpen();
    // The texture list is taken before the builds, so textures registered meanwhile are not
    // considered.
    Array<TextureInRepo> textures = new Array<>();
    for (TextureInRepo texture: getTextures(null)) {
      textures.add(texture);
    }
    waitForTasks();
    Array<TextureInRepo> unreferenced = new Array<>();
    int i = 0;
    // The returned count is always zero, so textures without models are always listed, once the
    // model builds queued here have set the models' texture references.
    for (String platform: platforms)
      i += buildAllAsync(platform, false, true, false);
    waitForTasks();
    if (i <= 0) {
      for (TextureInRepo texture: textures) {
        if (texture.getModelsOf().isEmpty()) {
          unreferenced.add(texture);
        }
      }
    }
    return unreferenced;
  }

  public final TextureInRepo findTexture(String textureName) {
    checkOpen();
    textureName = toNameId(textureName);
    return _textures.get(textureName);
  }

  //</editor-fold>

  //<editor-fold desc="Materials">

  public final Iterable<MaterialInRepo> getMaterials(String relDir) {
    checkOpen();
    return new AssetIterable<>(getMaterialsInternal(), relDir);
  }

  private Iterable<MaterialInRepo> getMaterialsInternal() {
    return _materials.values();
  }

  /**
   * An existing material with this ID is removed first, which tells every model about the removal,
   * and a new material with fresh options takes its place.
   */
  public final MaterialInRepo commitMaterial(String materialName) {
    checkOpen();
    String materialId = toNameId(materialName);
    MaterialOptions options = newMaterialOptions();
    MaterialInRepo prev = findMaterial(materialId);
    if (prev != null) {
      removeMaterial(prev);
    }
    return registerMaterialInRepo(materialId, options);
  }

  /**
   * Same registration rule as textures: check and put under the map's monitor, and an ID
   * registered first by someone else wins.
   */
  private MaterialInRepo registerMaterialInRepo(String materialId, MaterialOptions options) {
    MaterialInRepo material = new MaterialInRepo(this, materialId, options);
    synchronized(_materials) {
      MaterialInRepo prev = _materials.get(material.getID());
      if (prev == null) {
        _materials.put(material.getID(), material);
        requestSave();
        notifyMaterialSync(material, null, IAssetListener.SyncEvent.add);
      } else {
        material = prev;
      }
      return material;
    }
  }

  public final boolean removeMaterial(MaterialInRepo materialInRepo) {
    checkOpen();
    return unregisterMaterialInRepo(materialInRepo, true);
  }

  /**
   * Removes only the exact object registered under its ID; the flag decides whether models are
   * told onMaterialRemoved, which moveMaterial skips.
   */
  private boolean unregisterMaterialInRepo(MaterialInRepo materialInRepo, boolean unloadAndUnreferenceModels) {
    String materialId = materialInRepo.getID();
    boolean unregister = _materials.remove(materialId, materialInRepo);
    if (unregister) {
      requestSave();
      materialInRepo.onRemoved();

      if (unloadAndUnreferenceModels) {
        for (ModelInRepo modelInRepo: getModelsInternal()) {
          modelInRepo.onMaterialRemoved(materialId);
        }
      }

      notifyMaterialSync(materialInRepo, null, IAssetListener.SyncEvent.remove);
    }
    return unregister;
  }

  /**
   * Linear scan over all models.
   */
  public final Array<ModelInRepo> getMaterialDependencies(MaterialInRepo material) {
    checkOpen();
    Array<ModelInRepo> dependencies = new Array<>();
    for (ModelInRepo modelInRepo: getModelsInternal()) {
      if (modelInRepo.getMaterials().contains(material))
        dependencies.add(modelInRepo);
    }
    return dependencies;
  }

  /**
   * The material registered under moveTo is re-registered under oldId with its options, e.g.
   * moveMaterial("/a", "/b") moves the entry at "/b" to "/a". Models hear onMaterialRenamed(oldId,
   * moveTo) and the listener a move event with the new and old objects; equal IDs just return the
   * material.
   */
  public final MaterialInRepo moveMaterial(String oldId, String moveTo) {
    checkOpen();
    oldId = toNameId(oldId);
    moveTo = toNameId(moveTo);
    if (moveTo.equals(oldId)) {
      return findMaterial(oldId);
    } else {
      MaterialInRepo dstMaterialInRepo = findMaterial(moveTo);
      MaterialOptions options = dstMaterialInRepo.getOptions();
      unregisterMaterialInRepo(dstMaterialInRepo, false);
      MaterialInRepo materialInRepo = registerMaterialInRepo(oldId, options);
      for (ModelInRepo modelInRepo: getModelsInternal()) {
        modelInRepo.onMaterialRenamed(oldId, moveTo);
      }
      notifyMaterialSync(materialInRepo, dstMaterialInRepo, IAssetListener.SyncEvent.move);
      return materialInRepo;
    }
  }

  public final MaterialInRepo findMaterial(String materialId) {
    checkOpen();
    materialId = toNameId(materialId);
    return _materials.get(materialId);
  }

  //</editor-fold>

  //<editor-fold desc="MaterialGraphs">

  public final Iterable<MaterialGraphInRepo> getMaterialGraphs() {
    checkOpen();
    return getMaterialGraphsInternal();
  }

  private Iterable<MaterialGraphInRepo> getMaterialGraphsInternal() {
    return _materialGraphs.values();
  }

  /**
   * An existing graph is updated in place and reported as refresh, otherwise a new one is added;
   * every material is told the graph changed either way.
   */
  public final MaterialGraphInRepo commitOrUpdateMaterialGraph(String id, MaterialGraph materialGraphOrig) {
    checkOpen();
    id = toNameId(id);
    MaterialGraphInRepo materialGraph = _materialGraphs.get(id);
    IAssetListener.SyncEvent event;
    if (materialGraph != null) {
      materialGraph.onMaterialGraphChanged(materialGraphOrig);
      event = IAssetListener.SyncEvent.refresh;
    } else {
      materialGraph = new MaterialGraphInRepo(this, id, materialGraphOrig);
      _materialGraphs.put(materialGraph.getID(), materialGraph);
      event = IAssetListener.SyncEvent.add;
    }
    requestSave();
    for (MaterialInRepo m: getMaterialsInternal())
      m.onMaterialGraphChanged(id);
    notifyMaterialGraphSync(materialGraph, null, event);
    return materialGraph;
  }

  /**
   * The graph under moveTo is re-registered under oldId, materials are told of the rename,
   * moveTo's file is deleted and the listener gets a move event before the old object is marked
   * removed. Returns false when nothing is under moveTo; equal IDs report whether the graph
   * exists.
   */
  public final boolean moveMaterialGraph(String oldId, String moveTo) {
    checkOpen();
    oldId = toNameId(oldId);
    moveTo = toNameId(moveTo);
    boolean success;
    if (moveTo.equals(oldId)) {
      success = _materialGraphs.containsKey(oldId);
    } else {
      MaterialGraphInRepo m = _materialGraphs.remove(moveTo);
      if (m != null) {
        MaterialGraphInRepo moved = new MaterialGraphInRepo(this, oldId, m.getMaterialGraph());
        _materialGraphs.put(oldId, moved);
        for (MaterialInRepo mat: getMaterialsInternal())
          mat.onMaterialGraphRenamed(oldId, moveTo);
        MaterialGraphIO.delete(this, moveTo);
        requestSave();
        notifyMaterialGraphSync(moved, m, IAssetListener.SyncEvent.move);
        m.onRemoved();
        success = true;
      } else {
        success = false;
      }
    }
    return success;
  }

  /**
   * Materials using the graph are removed too, which in turn tells models they lost those
   * materials, before the graph's file is deleted.
   */
  public final boolean removeMaterialGraph(String id) {
    checkOpen();
    id = toNameId(id);
    MaterialGraphInRepo m = _materialGraphs.remove(id);
    boolean remove;
    if (m != null) {
      remove = true;
    } else {
      remove = false;
    }
    if (remove) {
      for (MaterialInRepo mat: getMaterialGraphDependencies(id))
        removeMaterial(mat);
      MaterialGraphIO.delete(this, id);
      requestSave();
      m.onRemoved();
      notifyMaterialGraphSync(m, null, IAssetListener.SyncEvent.remove);
    }
    return remove;
  }

  public final Array<MaterialInRepo> getMaterialGraphDependencies(MaterialGraphInRepo materialGraph) {
    checkOpen();
    String id = materialGraph.getID();
    return getMaterialGraphDependencies(id);
  }

  /**
   * Materials whose graph ID list contains the ID; the ID must already be normalized.
   */
  private Array<MaterialInRepo> getMaterialGraphDependencies(String id) {
    Array<MaterialInRepo> dependencies = new Array<>();
    for (MaterialInRepo m: getMaterialsInternal())
      if (m.getMaterialGraphIDs().contains(id))
        dependencies.add(m);
    return dependencies;
  }

  public final MaterialGraph findMaterialGraph(String materialGraphId) {
    checkOpen();
    MaterialGraphInRepo materialGraphInRepo = findMaterialGraphInRepo(materialGraphId);
    if (materialGraphInRepo != null) {
      return materialGraphInRepo.getMaterialGraph();
    } else {
      return null;
    }
  }

  final MaterialGraphInRepo findMaterialGraphInRepo(String materialGraphId) {
    materialGraphId = toNameId(materialGraphId);
    return _materialGraphs.get(materialGraphId);
  }

  //</editor-fold>

  //<editor-fold desc="GameObjects">

  public final GameObjectAsset[] getGameObjects() {
    // Sorted copy using the objects' natural ordering.
    checkOpen();
    GameObjectAsset[] assets = new GameObjectAsset[_gameObjects.size()];
    _gameObjects.toArray(assets);
    Arrays.sort(assets);
    return assets;
  }

  /**
   * A registered object with the same name is removed quietly with its file, then the listener
   * gets remove and add for a different object, refresh for the same object, or add when none
   * existed.
   */
  public final void commitOrUpdateGameObject(GameObjectAsset gameObjectAsset) {
    checkOpen();
    GameObjectAsset prev = findGameObject(gameObjectAsset.getName());
    if (prev != null) {
      removeGameObject(prev, false);
    }
    _gameObjects.add(gameObjectAsset);
    requestSave();
    if (prev != null) {
      if (prev != gameObjectAsset) {
        notifyGameObjectSync(prev, IAssetListener.SyncEvent.remove);
        notifyGameObjectSync(gameObjectAsset, IAssetListener.SyncEvent.add);
      } else {
        notifyGameObjectSync(gameObjectAsset, IAssetListener.SyncEvent.refresh);
      }
    } else {
      notifyGameObjectSync(gameObjectAsset, IAssetListener.SyncEvent.add);
    }
  }

  /**
   * Renames in place after checking the object is registered and that no registered object has the
   * new name, deleting the file stored under the old name; returns whether the name changed.
   */
  public final boolean moveGameObject(GameObjectAsset gameObjectAsset, String name) {
    checkOpen();
    GameObjectAsset prev = gameObjectAsset;
    if (!_gameObjects.contains(prev) || findGameObject(name) != null) // not registered or name already used
      throw new IllegalArgumentException();
    String oldName = prev.getName();
    boolean skipChange = oldName.equals(name);
    if (!skipChange) {
      prev.setName(name);
      GameObjectAssetIO.delete(this, oldName);
      requestSave();
      notifyGameObjectSync(prev, IAssetListener.SyncEvent.move);
    }
    return !skipChange;
  }

  public final boolean removeGameObject(GameObjectAsset gameObjectAsset) {
    return removeGameObject(gameObjectAsset, true);
  }

  /**
   * Removes the object and its saved file; notify false lets commitOrUpdateGameObject send its own
   * events.
   */
  private boolean removeGameObject(GameObjectAsset gameObjectAsset, boolean notify) {
    checkOpen();
    String name = gameObjectAsset.getName();
    boolean removed = _gameObjects.remove(gameObjectAsset);
    if (removed) {
      GameObjectAssetIO.delete(this, name);
      requestSave();
      if (notify) {
        notifyGameObjectSync(gameObjectAsset, IAssetListener.SyncEvent.remove);
      }
    }
    return removed;
  }

  public final GameObjectAsset findGameObject(String name) {
    checkOpen();
    // Linear search by exact, case-sensitive name.
    for (GameObjectAsset gameObject: _gameObjects) {
      if (gameObject.getName().equals(name))
        return gameObject;
    }
    return null;
  }

  public final boolean containsGameObject(GameObjectAsset gameObjectAsset) {
    checkOpen();
    return _gameObjects.contains(gameObjectAsset);
  }

  public final HashSet<GameObjectAsset> getGameObjectDependents(GameObjectAsset gameObjectAsset) {
    return LevelAsset.getDependencies(gameObjectAsset, Trees.list(GameObjectAsset.getGameObjectRoot(gameObjectAsset)));
  }

  //</editor-fold>

  //<editor-fold desc="Assets">

  public final Iterable<Map.Entry<String, Spline>> getSplines() {
    checkOpen();
    return assets.splines;
  }

  /**
   * Same replace-and-notify pattern as game objects, keyed by normalized ID.
   */
  public final void commitOrUpdateSpline(String id, Spline spl) {
    checkOpen();
    id = toNameId(id);
    Spline prev = assets.splines.remove(id);
    assets.splines.add(id, spl);
    requestSave();
    if (prev != null) {
      if (prev != spl) {
        notifySplineSync(new AssetNode<>(id, prev), null, IAssetListener.SyncEvent.remove);
        notifySplineSync(new AssetNode<>(id, spl), null, IAssetListener.SyncEvent.add);
      } else {
        notifySplineSync(new AssetNode<>(id, spl), null, IAssetListener.SyncEvent.refresh);
      }
    } else {
      notifySplineSync(new AssetNode<>(id, spl), null, IAssetListener.SyncEvent.add);
    }
  }

  /**
   * The spline stored under moveTo moves to id, e.g. moveSpline("/a", "/b") moves "/b" to "/a" and
   * deletes the file of "/b"; returns false when nothing is at moveTo.
   */
  public final boolean moveSpline(String id, String moveTo) {
    checkOpen();
    id = toNameId(id);
    moveTo = toNameId(moveTo);
    boolean success;
    if (moveTo.equals(id)) {
      success = assets.splines.contains(id);
    } else {
      Spline spl = assets.splines.remove(moveTo);
      if (spl != null) {
        assets.splines.add(id, spl);
        SplineIO.delete(this, moveTo);
        requestSave();
        notifySplineSync(new AssetNode<>(id, spl), new AssetNode<>(moveTo, spl), IAssetListener.SyncEvent.move);
        success = true;
      } else {
        success = false;
      }
    }
    return success;
  }

  public final boolean removeSpline(String id) {
    checkOpen();
    id = toNameId(id);
    Spline s = assets.splines.remove(id);
    boolean remove;
    if (s != null) {
      remove = true;
    } else {
      remove = false;
    }
    if (remove) {
      SplineIO.delete(this, id);
      requestSave();
      notifySplineSync(new AssetNode<>(id, s), null, IAssetListener.SyncEvent.remove);
    }
    return remove;
  }

  public final Spline findSpline(String id) {
    checkOpen();
    id = toNameId(id);
    return assets.splines.get(id);
  }

  /**
   * Reverse lookup by object through the library's getKey.
   */
  public final String getSplineID(Spline spline) {
    checkOpen();
    return assets.splines.getKey(spline);
  }

  public final LevelAsset[] getLevels() {
    checkOpen();
    LevelAsset[] assets = new LevelAsset[_levelAssets.size()];
    _levelAssets.toArray(assets);
    Arrays.sort(assets);
    return assets;
  }

  /**
   * Same replace-and-notify pattern as game objects, matched by level name.
   */
  public final void commitOrUpdateLevel(LevelAsset levelAsset) {
    checkOpen();
    LevelAsset prev = findLevelAsset(levelAsset.getName());
    if (prev != null) {
      removeLevel(prev, false);
    }
    _levelAssets.add(levelAsset);
    requestSave();
    if (prev != null) {
      if (prev != levelAsset) {
        notifyLevelSync(prev, IAssetListener.SyncEvent.remove);
        notifyLevelSync(levelAsset, IAssetListener.SyncEvent.add);
      } else {
        notifyLevelSync(levelAsset, IAssetListener.SyncEvent.refresh);
      }
    } else {
      notifyLevelSync(levelAsset, IAssetListener.SyncEvent.add);
    }
  }

  /**
   * Same rename rules as moveGameObject, deleting the level file under the old name.
   */
  public final boolean moveLevel(LevelAsset levelAsset, String name) {
    checkOpen();
    LevelAsset prev = levelAsset;
    if (!_levelAssets.contains(prev) || findLevelAsset(name) != null)
      throw new IllegalArgumentException();
    String oldName = prev.getName();
    boolean skipChange = oldName.equals(name);
    if (!skipChange) {
      prev.setName(name);
      LevelIO.delete(this, oldName);
      requestSave();
      notifyLevelSync(prev, IAssetListener.SyncEvent.move);
    }
    return !skipChange;
  }

  public final void removeLevel(LevelAsset levelAsset) {
    removeLevel(levelAsset, true);
  }

  private void removeLevel(LevelAsset levelAsset, boolean notify) {
    checkOpen();
    if (_levelAssets.remove(levelAsset)) {
      LevelIO.delete(this, levelAsset.getName());
      requestSave();
      if (notify) {
        notifyLevelSync(levelAsset, IAssetListener.SyncEvent.remove);
      }
    }
  }

  /**
   * Linear, case-sensitive name search.
   */
  private LevelAsset findLevelAsset(String name) {
    checkOpen();
    for (LevelAsset ll: _levelAssets) {
      if (ll.getName().equals(name))
        return ll;
    }
    return null;
  }

  public final Iterable<Map.Entry<String, AnimGraph>> getAnimGraphs() {
    checkOpen();
    return assets.animGraphs;
  }

  /**
   * Same replace-and-notify pattern as splines.
   */
  public final void commitOrUpdateAnimGraph(String id, AnimGraph animGraph) {
    checkOpen();
    id = toNameId(id);
    AnimGraph prev = assets.animGraphs.remove(id);
    assets.animGraphs.add(id, animGraph);
    requestSave();
    if (prev != null) {
      if (prev != animGraph) {
        notifyAnimGraphSync(new AssetNode<>(id, prev), null, IAssetListener.SyncEvent.remove);
        notifyAnimGraphSync(new AssetNode<>(id, animGraph), null, IAssetListener.SyncEvent.add);
      } else {
        notifyAnimGraphSync(new AssetNode<>(id, animGraph), null, IAssetListener.SyncEvent.refresh);
      }
    } else {
      notifyAnimGraphSync(new AssetNode<>(id, animGraph), null, IAssetListener.SyncEvent.add);
    }
  }

  /**
   * The graph stored under moveTo moves to id and moveTo's file is deleted; false when nothing is
   * at moveTo.
   */
  public final boolean moveAnimGraph(String id, String moveTo) {
    checkOpen();
    id = toNameId(id);
    moveTo = toNameId(moveTo);
    boolean success;
    if (moveTo.equals(id)) {
      success = assets.animGraphs.contains(id);
    } else {
      AnimGraph ag = assets.animGraphs.remove(moveTo);
      if (ag != null) {
        assets.animGraphs.add(id, ag);
        AnimGraphIO.delete(this, moveTo);
        requestSave();
        notifyAnimGraphSync(new AssetNode<>(id, ag), new AssetNode<>(moveTo, ag), IAssetListener.SyncEvent.move);
        success = true;
      } else {
        success = false;
      }
    }
    return success;
  }

  public final boolean removeAnimGraph(String id) {
    checkOpen();
    id = toNameId(id);
    AnimGraph s = assets.animGraphs.remove(id);
    boolean remove;
    if (s != null) {
      remove = true;
    } else {
      remove = false;
    }
    if (remove) {
      AnimGraphIO.delete(this, id);
      requestSave();
      notifyAnimGraphSync(new AssetNode<>(id, s), null, IAssetListener.SyncEvent.remove);
    }
    return remove;
  }

  public final AnimGraph findAnimGraph(String id) {
    checkOpen();
    id = toNameId(id);
    return assets.animGraphs.get(id);
  }

  public final String getAnimGraphID(AnimGraph animGraph) {
    checkOpen();
    return assets.animGraphs.getKey(animGraph);
  }

  // Retarget

  public final Iterable<Map.Entry<String, RetargetInfo>> getRetargetInfos() {
    checkOpen();
    return _retargetLibrary;
  }

  /**
   * When an info is replaced, every retarget is told the ID's info changed before the listener
   * hears of it.
   */
  public final void commitOrUpdateRetargetInfo(String id, RetargetInfo retargetInfo) {
    checkOpen();
    id = toNameId(id);
    RetargetInfo prev = _retargetLibrary.remove(id);
    _retargetLibrary.add(id, retargetInfo);
    requestSave();
    if (prev != null) {
      for (MotionRetargetInRepo movi: getMotionRetargetsInternal())
        movi.onRetargetInfoChanged(id);
      if (prev != retargetInfo) {
        notifyRetargetInfoSync(new AssetNode<>(id, prev), null, IAssetListener.SyncEvent.remove);
        notifyRetargetInfoSync(new AssetNode<>(id, retargetInfo), null, IAssetListener.SyncEvent.add);
      } else {
        notifyRetargetInfoSync(new AssetNode<>(id, retargetInfo), null, IAssetListener.SyncEvent.refresh);
      }
    } else {
      notifyRetargetInfoSync(new AssetNode<>(id, retargetInfo), null, IAssetListener.SyncEvent.add);
    }
  }

  /**
   * The info stored under moveTo moves to id, and retargets are told onRetargetInfoRename(id,
   * moveTo) before moveTo's file is deleted.
   */
  public final boolean moveRetargetInfo(String id, String moveTo) {
    checkOpen();
    id = toNameId(id);
    moveTo = toNameId(moveTo);
    boolean success;
    if (moveTo.equals(id)) {
      success = _retargetLibrary.contains(id);
    } else {
      RetargetInfo ag = _retargetLibrary.remove(moveTo);
      if (ag != null) {
        _retargetLibrary.add(id, ag);
        for (MotionRetargetInRepo m: getMotionRetargetsInternal())
          m.onRetargetInfoRename(id, moveTo);
        RetargetInfoIO.delete(this, moveTo);
        requestSave();
        notifyRetargetInfoSync(new AssetNode<>(id, ag), new AssetNode<>(moveTo, ag), IAssetListener.SyncEvent.move);
        success = true;
      } else {
        success = false;
      }
    }
    return success;
  }

  /**
   * Retargets that use the removed info are removed first.
   */
  public final boolean removeRetargetInfo(String id) {
    checkOpen();
    id = toNameId(id);
    RetargetInfo st = _retargetLibrary.remove(id);
    boolean remove;
    if (st != null) {
      remove = true;
    } else {
      remove = false;
    }
    if (remove) {
      Array<MotionRetargetInRepo> dependencies = getRetargetInfoDependencies(id);
      for (MotionRetargetInRepo motionRetarget: dependencies)
        removeMotionRetarget(motionRetarget);
      RetargetInfoIO.delete(this, id);
      requestSave();
      notifyRetargetInfoSync(new AssetNode<>(id, st), null, IAssetListener.SyncEvent.remove);
    }
    return remove;
  }

  public final Array<MotionRetargetInRepo> getRetargetInfoDependencies(RetargetInfo retargetInfo) {
    checkOpen();
    String id = getRetargetInfoID(retargetInfo);
    return getRetargetInfoDependencies(id);
  }

  /**
   * Matches retargets by their stored info ID; the ID must already be normalized.
   */
  private Array<MotionRetargetInRepo> getRetargetInfoDependencies(String id) {
    checkOpen();
    Array<MotionRetargetInRepo> retargets = new Array<>();
    for (MotionRetargetInRepo mr: getMotionRetargetsInternal()) {
      if (id.equals(mr.getRetargetInfoID())) {
        retargets.add(mr);
      }
    }
    return retargets;
  }

  public final RetargetInfo findRetargetInfo(String id) {
    checkOpen();
    id = toNameId(id);
    return _retargetLibrary.get(id);
  }

  public final String getRetargetInfoID(RetargetInfo retarget) {
    checkOpen();
    return _retargetLibrary.getKey(retarget);
  }

  //</editor-fold>

  //<editor-fold desc="Motions">

  public final Iterable<MotionAssetInRepo> getMotionAssets() {
    checkOpen();
    return getMotionAssetsInternal();
  }

  final Iterable<MotionAssetInRepo> getMotionAssetsInternal() {
    return _motionAssets.values();
  }

  /**
   * Synchronized so check and put are one step. A motion at this ID owned by the same model is
   * returned as is; one owned by another model is unregistered, with a remove event, and replaced.
   * No add event is sent here, and a save is requested only outside async imports.
   */
  final synchronized MotionAssetInRepo getOrCreateMotionAsset(ModelInRepo model, Stream relStreamOrigin, boolean asyncImport) {
    MotionAssetInRepo m2 = new MotionAssetInRepo(model, relStreamOrigin);
    String id = m2.getID();
    MotionAssetInRepo prev = _motionAssets.get(id);
    if (prev != null) {
      if (prev.getModelInRepo() == model) {
        return prev;
      }
      unregisterMotionAsset(prev);
    }
    _motionAssets.put(id, m2);
    if (!asyncImport)
      requestSave();
    return m2;
  }

  /**
   * Removes only the exact object, then requests a save, marks it removed and reports the removal.
   */
  final synchronized void unregisterMotionAsset(MotionAssetInRepo motion) {
    if (_motionAssets.remove(motion.getID(), motion)) {
      requestSave();
      motion.onRemoved();
      notifyMotionSync(motion, null, IAssetListener.SyncEvent.remove);
    }
  }

  //</editor-fold>

  //<editor-fold desc="MotionsRetargets">

  public final Iterable<MotionRetargetInRepo> getMotionRetargets() {
    checkOpen();
    return getMotionRetargetsInternal();
  }

  final Iterable<MotionRetargetInRepo> getMotionRetargetsInternal() {
    return _motionsRetarget.values();
  }

  /**
   * A retarget already at this ID is marked removed and replaced by a new one built from the
   * model's and motion's IDs; the listener gets remove for the old and then add for the new.
   */
  public final MotionRetargetInRepo commitMotionRetarget(String motionRetargetName, ModelInRepo model, MotionInRepo motionInRepo, String retargetInfo, MotionRetargetOptions options) {
    checkOpen();

    String motionRetargetId = toNameId(motionRetargetName);
    retargetInfo = toNameId(retargetInfo);

    MotionRetargetInRepo prev = _motionsRetarget.get(motionRetargetId);
    if (prev != null)
      prev.onRemoved();

    MotionRetargetInRepo motionRetarget = new MotionRetargetInRepo(this, motionRetargetId, model.getID(), motionInRepo.getID(), retargetInfo, options);
    motionRetarget.cleanAll();
    _motionsRetarget.put(motionRetarget.getID(), motionRetarget);
    requestSave();
    if (prev != null)
      notifyMotionSync(prev, null, IAssetListener.SyncEvent.remove);
    notifyMotionSync(motionRetarget, null, IAssetListener.SyncEvent.add);

    return motionRetarget;
  }

  /**
   * Updates an existing retarget in place through set; this method itself sends no event, and
   * returns false when nothing is at the ID.
   */
  public final boolean updateMotionRetarget(String motionRetargetName, ModelInRepo model, MotionInRepo motionInRepo, String retargetInfo, MotionRetargetOptions options) {
    checkOpen();

    String motionRetargetId = toNameId(motionRetargetName);
    retargetInfo = toNameId(retargetInfo);

    MotionRetargetInRepo mretarget = _motionsRetarget.get(motionRetargetId);
    boolean hit = mretarget != null;
    if (hit) {
      mretarget.set(model, motionInRepo, retargetInfo, options);
    }

    return hit;
  }

  /**
   * The retarget under moveTo is rebuilt under oldId with the same model, motion, info and
   * options, the whole swap done under the map's monitor; returns null when nothing is at moveTo.
   */
  public final MotionRetargetInRepo moveMotionRetarget(String oldId, String moveTo) {
    checkOpen();

    oldId = toNameId(oldId);
    moveTo = toNameId(moveTo);

    if (moveTo.equals(oldId))
      return _motionsRetarget.get(moveTo);

    MotionRetargetInRepo prev;
    MotionRetargetInRepo mretarget;
    synchronized(_motionsRetarget) {
      prev = _motionsRetarget.remove(moveTo);
      if (prev == null) // moveTo not found
        return null;
      prev.onRemoved();
      mretarget = new MotionRetargetInRepo(this, oldId, prev.getModelInRepoID(), prev.getMotionInRepoID(), prev.getRetargetInfoID(), prev.getOptions());
      mretarget.cleanAll();
      String k = mretarget.getID();
      _motionsRetarget.put(k, mretarget);
    }
    requestSave();

    notifyMotionSync(mretarget, prev, IAssetListener.SyncEvent.move);

    return mretarget;
  }

  /**
   * Exact-object removal, like unregisterMotionAsset.
   */
  public final void removeMotionRetarget(MotionRetargetInRepo motionRetarget) {
    checkOpen();

    if (_motionsRetarget.remove(motionRetarget.getID(), motionRetarget)) {
      requestSave();

      motionRetarget.onRemoved();

      notifyMotionSync(motionRetarget, null, IAssetListener.SyncEvent.remove);
    }
  }

  //</editor-fold>

  public final MotionInRepo findMotion(String motionName) {
    // Motion assets are searched before retargets, so an asset wins when both share an ID.
    checkOpen();
    String motionId = toNameId(motionName);
    MotionInRepo motionInRepo = _motionAssets.get(motionId);
    if (motionInRepo != null)
      return motionInRepo;
    return _motionsRetarget.get(motionId);
  }

  //</editor-fold>

  //<editor-fold desc="Export models">

  final ModelReaderSettings accessModelInSrc(ModelInRepo m) {
    String mpath = getModelDirInSrc().getAbsolutePath();
    String tpath = getTextureDirInSrc().getAbsolutePath();
    String rp = m.getRelDir();
    ModelReaderSettings settings0 = m.getSettingsRelToRepo().clone();
    accessModel_(
        settings0, mpath, tpath, rp);
    return settings0;
  }

  /**
   * The main stream goes in the model folder under rp by file name; weapon, animation and extra
   * animation streams are joined with their whole relative path, and the texture stream goes under
   * the texture folder. LOD2 is visited only inside LOD1, and LOD3 only inside LOD2.
   */
  private void accessModel_(ModelReaderSettings settings, String path, String tpath, String rp) {
    if (settings.stream != null) {
      Stream path0 = settings.stream;
      settings.stream = new Stream(FileUtils.concatenateFsPath(path, rp + path0.getName()));
    }
    if (settings.weaponStream != null) {
      settings.weaponStream = new Stream(FileUtils.concatenateFsPath(path, settings.weaponStream.getPath()));
    }
    if (settings.animationStream != null) {
      settings.animationStream = new Stream(
          FileUtils.concatenateFsPath(path, settings.animationStream.getPath()));
    }
    if (settings.animationAdditional != null) {
      for (int i = 0; i < settings.animationAdditional.length; ++i) {
        settings.animationAdditional[i] = new Stream(
            FileUtils.concatenateFsPath(path, settings.animationAdditional[i].getPath()));
      }
    }
    if (settings.textureStream != null) {
      settings.textureStream = new Stream(
          FileUtils.concatenateFsPath(tpath, settings.textureStream.getPath()));
    }
    settings.addPathInTextureFinder = false;
    settings.prependTexturePath = rp;
    if (settings.lod1 != null) {
      accessModel_(settings.lod1, path, tpath, rp);
      if (settings.lod2 != null) {
        accessModel_(settings.lod2, path, tpath, rp);
        if (settings.lod3 != null) {
          accessModel_(settings.lod3, path, tpath, rp);
        }
      }
    }
  }

  final Stream accessAssetInSrc(File sourcePath, Stream origin) {
    return new Stream(FileUtils.concatenateFsPath(sourcePath.getAbsolutePath(), origin.getPath()));
  }

  final Stream accessAssetInBuild(File buildPath, Stream origin) {
    // Build paths are lower-cased, e.g. origin "/Tex/Wall.TEX" becomes "/tex/wall.tex" under the
    // build folder.
    return toStreamInDir(buildPath, origin.getPath().toLowerCase());
  }

  //</editor-fold>

  //<editor-fold desc="Export assets">

  public final AssetExport export(File buildPath, ModelInRepo model, boolean first, String platform) {
    return model.exportAsync(buildPath, first, platform);
  }

  public final AssetExport export(File buildPath, MotionInRepo motion, String platform) {
    return motion.exportAsync(buildPath, platform);
  }

  public final AssetExport export(File buildPath, TextureInRepo texture, String platform) {
    return texture.exportAsync(buildPath, platform);
  }

  //</editor-fold>

  //<editor-fold desc="Build all assets">

  public final void cleanAll() {
    // Deletes the build folders of every platform at once.
    FileUtils.deleteDir(new File(getDir(), ASSETS_BUILD_ALL));
  }

  public final int buildAllAsync(String platform) {
    return buildAllAsync(platform, true, true, true);
  }

  /**
   * Queues each chosen kind's build task for the platform on the tasks queue without invalidating
   * builds already running, which are left as they are.
   */
  public final int buildAllAsync(String platform, boolean textures, boolean models, boolean retargets) {
    int effort = 0;
    if (textures) {
      for (TextureInRepo s : getTexturesInternal())
        queueTask(s.getAsyncBuild(platform), false, false);
    }
    if (models) {
      for (ModelInRepo s : getModels(false)) {
        queueTask(s.getAsyncBuild(platform), false, false);
      }
    }
    if (retargets) {
      for (MotionRetargetInRepo s : getMotionRetargetsInternal())
        queueTask(s.getAsyncBuild(platform), false, false);
    }
    return effort;
  }

  //</editor-fold>

  //<editor-fold desc="Maintenance">

  public final void cleanAssetsDir() {
    // Runs on a worker outside both queues, so the wait for the queues inside cleanAssetsDirNow
    // does not include the task running it.
    queueTask(cleanUpTask, false, false, false);
  }

  /**
   * One shared task, so a clean-up requested while one is computing is not queued again.
   */
  private final Task<Integer> cleanUpTask = new Task<>(t -> cleanAssetsDirNow());

  /**
   * Waits for queued work, then under the write lock collects every file the registered models and
   * textures use and deletes everything else under assets; returns the number deleted, or 0 when
   * closed.
   */
  int cleanAssetsDirNow() {
    waitForTasks();
    assetsLock.writeLock().lock();
    try {
      if (!opened)
        return 0;
      Array<File> streams = new Array<>();
      Array<Stream> filter = new Array<>();
      for (ModelInRepo m: getModelsInternal()) {
        String rp = m.getRelDir();
        ModelReaderSettings settings0 = accessModelInSrc(m);
        filter.clear();
        listModelStreams(settings0, rp, filter);
        for (Stream f: filter) {
          streams.add(new File(f.getPath()));
        }
      }
      for (TextureInRepo t: getTexturesInternal()) {
        for (Stream f: t.getTexturesInSrc()) {
          streams.add(new File(f.getPath()));
        }
      }
      return removeUnusedFiles(getSrcDir(), streams);
    } finally {
      assetsLock.writeLock().unlock();
    }
  }

  private void listModelStreams(ModelReaderSettings settings0, String rp, Array<Stream> filter) {
    if (settings0 == null)
      return;
    // A model may span several files (md3 characters, an obj and its .mtl), so the model is read to
    // list every file it opens, as its import copied them; a read failure is logged and lists what
    // was recorded before it. The files its settings name are listed as well.
    {
      ModelImport m = new ModelImport(settings0);
      try {
        read(settings0, m, rp);
      } catch (Throwable e) {
        Log.printStack(e);
      }
      filter.addAll(m.models);
    }
    {
      if (settings0.stream != null) {
        filter.add(settings0.stream);
      }
      if (settings0.animationStream != null) {
        filter.add(settings0.animationStream);
      }
      if (settings0.animationAdditional != null) {
        filter.addAll(Arrays.asList(settings0.animationAdditional));
      }
      if (settings0.weaponStream != null) {
        filter.add(settings0.weaponStream);
      }
      // LOD levels are listed independently here, unlike accessModel_, which reaches LOD2 only
      // through LOD1.
      listModelStreams(settings0.lod1, rp, filter);
      listModelStreams(settings0.lod2, rp, filter);
      listModelStreams(settings0.lod3, rp, filter);
    }
  }

  /**
   * Walks the tree depth-first, deleting files not in the valid list and then each folder once
   * empty, the assets root included; stops at the next entry once the repository is closed.
   * Returns the number of deleted files.
   */
  private int removeUnusedFiles(File dir, Array<File> validFiles) {
    int mod = 0;
    for (File f: dir.listFiles()) {
      if (!opened)
        break;

      if (f.isDirectory()) {
        mod += removeUnusedFiles(f, validFiles);
      } else {
        if (removeFile(f, validFiles)) {
          FileUtils.delete(f);
          Log.println("Delete unused: " + f);
          mod++;
        }
      }
    }
    if (isEmpty(dir))
      FileUtils.delete(dir);
    return mod;
  }

  /**
   * Linear comparison with File.equals on the abstract paths, so a file is kept only when its path
   * matches a listed one as the platform compares names.
   */
  private static boolean removeFile(File f, Array<File> validFiles) {
    for (File vf: validFiles) {
      if (f.equals(vf)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A folder that cannot be listed counts as empty.
   */
  private static boolean isEmpty(File dir) {
    File[] l = dir.listFiles();
    return l == null || l.length <= 0;
  }

  //</editor-fold>

  //<editor-fold desc="Parse filesystem path">

  /**
   * Find physical file in the model source folder */
  public Array<String> findModelFilename(String filename) {
    // Returns the folders, relative to the model source folder, that hold a file with this name
    // compared ignoring case.
    checkOpen();
    return findAssetName(getModelDirInSrc(), filename);
  }

  private Array<String> findAssetName(File dir, String filename) {
    Array<String> assets = new Array<>();
    findAsset(assets, dir, dir, filename);
    return assets;
  }

  /**
   * Recurses through sub-folders; relativize yields the path of the file's parent after the root,
   * so a file in the "chars" sub-folder gives that folder with its leading separator before
   * toProjectPath.
   */
  private void findAsset(Array<String> assets, File dir, File search, String name) {
    for (File f: search.listFiles()) {
      if (f.isDirectory()) {
        findAsset(assets, dir, f, name);
      } else {
        if (f.getName().equalsIgnoreCase(name)) {
          assets.add(FileUtils.toProjectPath(relativize(dir, f)));
        }
      }
    }
  }

  /**
   * Puts all model files flat into the model folder under rp and the texture stream into the
   * texture folder under rp, keeping file names only.
   */
  private ModelReaderSettings fsToRepo(ModelReaderSettings settingsInFs, String rp) {
    ModelReaderSettings settings = settingsInFs.clone();
    String mpath = FileUtils.concatenateFsPath(getModelDirInSrc().getAbsolutePath(), rp);
    String tpath = FileUtils.concatenateFsPath(getTextureDirInSrc().getAbsolutePath(), rp);
    fsToRepo_(settings, mpath, tpath);
    return settings;
  }

  /**
   * LOD nesting as in accessModel_: LOD2 only through LOD1, LOD3 only through LOD2.
   */
  private void fsToRepo_(ModelReaderSettings settings, String path, String tpath) {
    if (settings.stream != null)
      settings.stream = new Stream(path, settings.stream.getName());
    if (settings.weaponStream != null)
      settings.weaponStream = new Stream(path, settings.weaponStream.getName());
    if (settings.animationStream != null)
      settings.animationStream = new Stream(path, settings.animationStream.getName());
    if (settings.animationAdditional != null) {
      for (int i = 0; i < settings.animationAdditional.length; i++) {
        settings.animationAdditional[i] = new Stream(path, settings.animationAdditional[i].getName());
      }
    }
    if (settings.textureStream != null)
      settings.textureStream = new Stream(tpath, settings.textureStream.getName());
    if (settings.lod1 != null) {
      fsToRepo_(settings.lod1, path, tpath);
      if (settings.lod2 != null) {
        fsToRepo_(settings.lod2, path, tpath);
        if (settings.lod3 != null)
          fsToRepo_(settings.lod3, path, tpath);
      }
    }
  }

  //</editor-fold>

  //<editor-fold desc="Util paths">

  // id path resource relative to repository folder
  public static String toPathId(String id) {
    // Normalizes, then passes the path through Stream.trimExtension, so IDs made from file paths
    // drop their extension.
    id = toNameId(id); // Automatic fix of backslash and forward slash
    return new Stream(id).trimExtension().getPath();
  }

  // id name resource relative but include path
  public static String toNameId(String id) {
    // e.g. "Models\\Hero.JMF" becomes "Models/Hero.JMF", then "/Models/Hero.JMF", then
    // "/models/hero.jmf". A single replace of "//" turns a run of three slashes only into two.
    id = id.replace("\\", "/");
    if (!id.startsWith("/"))
      id = "/" + id;
    id = id.replace("//", "/");
    return id.toLowerCase();
  }

  /**
   * Valid only when already normalized and not ending in a slash: "/chars/orc" passes, while
   * "Chars/Orc", "/chars/" and null fail.
   */
  public static boolean isValidNameID(String id) {
    if (id == null)
      return false;
    if (!toNameId(id).equals(id))
      return false;
    if (id.endsWith("/"))
      return false;
    return true;
  }

  private File toFileInDir(File path, String key) {
    return new File(path, key);
  }

  private Stream toStreamInDir(File path, String key) {
    File models = toFileInDir(path, key);
    return new Stream(models.getAbsolutePath());
  }

  public static String getRelDirFromId(String id0) {
    return toRelDir(new Stream(id0).getLocation());
  }

  public static String getNameFromId(String id) {
    return new Stream(id).getName();
  }

  // "/dir/" form, lower case
  public static String toRelDir(String dir) {
    // e.g. "Chars\\Orc" gives "/chars/orc/", and an empty string gives "/".
    dir = dir.replace("\\", "/");
    if (!dir.startsWith("/"))
      dir = "/" + dir;
    if (!dir.endsWith("/"))
      dir = dir + "/";
    dir = dir.replace("//", "/");
    return dir.toLowerCase();
  }

  /**
   * Forward slashes and a leading slash with case kept, so "chars\\orc.jmf" becomes
   * "/chars/orc.jmf"; null passes through.
   */
  private static Stream toRelStream(Stream stream) {
    if (stream == null)
      return null;
    String path = stream.getPath();
    path = path.replace("\\", "/");
    if (!path.startsWith("/"))
      path = "/" + path;
    return new Stream(path);
  }

  final Stream relativize(Stream origin, File relativize) {
    return toRelStream(origin.relativize(new Stream(relativize.getPath())));
  }

  /**
   * Inside when relativizing against the repository root gave a different stream whose path does
   * not climb out with ".."; the root is the whole repository, not just assets.
   */
  private boolean isInRepo(Stream stream) {
    Stream relativized = stream.relativize(new Stream(getDir().getPath()));
    return relativized != stream && !relativized.getPath().startsWith("..");
  }

  /**
   * Returns the file's parent folder path with the root prefix removed, using a plain prefix test
   * on absolute path strings; a file outside the root throws RuntimeException.
   */
  private static String relativize(File path, File file) {
    String sp = path.getAbsolutePath();
    String fp = file.getParentFile().getAbsolutePath(); //parent included
    if (!fp.startsWith(sp))
      throw new RuntimeException("Path not found: " + sp + "|" + fp);
    return fp.substring(sp.length());
  }

  /**
   * Relativizes against the model folder, then the texture folder, leaving streams outside each
   * untouched, and finally gives every stream the toRelStream form.
   */
  private ModelReaderSettings relativize(ModelReaderSettings settings) {
    for (File p: new File[] {getModelDirInSrc(), getTextureDirInSrc()})
      relativize(settings, new Stream(p.getPath()));
    move(settings, AssetRepository::toRelStream);
    return settings;
  }

  private void relativize(ModelReaderSettings settings, Stream path) {
    if (settings.stream != null)
      settings.stream = relativizeIfInDir(settings.stream, path);
    if (settings.animationStream != null)
      settings.animationStream = relativizeIfInDir(settings.animationStream, path);
    if (settings.weaponStream != null)
      settings.weaponStream = relativizeIfInDir(settings.weaponStream, path);
    if (settings.animationAdditional != null)
      for (int i = 0; i < settings.animationAdditional.length; i++)
        settings.animationAdditional[i] = relativizeIfInDir(settings.animationAdditional[i], path);
    if (settings.textureStream != null)
      settings.textureStream = relativizeIfInDir(settings.textureStream, path);
    if (settings.lod1 != null)
      relativize(settings.lod1, path);
    if (settings.lod2 != null)
      relativize(settings.lod2, path);
    if (settings.lod3 != null)
      relativize(settings.lod3, path);
  }

  /**
   * Keeps the absolute stream when relativizing would climb out with "..".
   */
  private Stream relativizeIfInDir(Stream stream, Stream path) {
    Stream rel = stream.relativize(path);
    if (rel.getPath().startsWith(".."))
      return stream;
    return rel;
  }

  /**
   * Applies the mover to every stream of the settings and, independently, to each LOD.
   */
  private void move(ModelReaderSettings settings, Mover mover) {
    if (settings.stream != null)
      settings.stream = mover.move(settings.stream);
    if (settings.animationStream != null)
      settings.animationStream = mover.move(settings.animationStream);
    if (settings.weaponStream != null)
      settings.weaponStream = mover.move(settings.weaponStream);
    if (settings.animationAdditional != null)
      for (int i = 0; i < settings.animationAdditional.length; i++)
        settings.animationAdditional[i] = mover.move(settings.animationAdditional[i]);
    if (settings.textureStream != null)
      settings.textureStream = mover.move(settings.textureStream);
    if (settings.lod1 != null)
      move(settings.lod1, mover);
    if (settings.lod2 != null)
      move(settings.lod2, mover);
    if (settings.lod3 != null)
      move(settings.lod3, mover);
  }

  interface Mover {
    public Stream move(Stream path);
  }

  /**
   * Main settings first, then each non-null LOD; a missing LOD1 does not hide LOD2.
   */
  static Array<ModelReaderSettings> settingsLods(ModelReaderSettings settings) {
    Array<ModelReaderSettings> list = new Array<>();
    list.add(settings);
    if (settings.lod1 != null)
      list.add(settings.lod1);
    if (settings.lod2 != null)
      list.add(settings.lod2);
    if (settings.lod3 != null)
      list.add(settings.lod3);
    return list;
  }

  /**
   * Resets texture lookup on every LOD level before a rename reads the settings again.
   */
  private static void fixAddPathAndPrepend(ModelReaderSettings settings) {
    if (settings == null)
      return;
    settings.addPathInTextureFinder = true;
    settings.prependTexturePath = null;
    fixAddPathAndPrepend(settings.lod1);
    fixAddPathAndPrepend(settings.lod2);
    fixAddPathAndPrepend(settings.lod3);
  }

  //</editor-fold>

  //<editor-fold desc="Util logger">

  static void logClean(AssetInRepo assetInRepo, String platform) {
    Log.printf("Clean[%s]:%s\n", platform, assetInRepo.getID());
  }

  private static void logLoad(AssetInRepo assetInRepo, String platform) {
    Log.printf("Load[%s]:%s\n", platform, assetInRepo.getID());
  }

  static void logForceRebuild(AssetInRepo assetInRepo, String platform) {
    Log.printf("Rebuild[%s]:%s\n", platform, assetInRepo.getID());
  }

  /**
   * Log lines read like "Build[mobile]:" followed by the asset ID.
   */
  static void logBuild(AssetInRepo assetInRepo, String platform) {
    Log.printf("Build[%s]:%s\n", platform, assetInRepo.getID());
  }

  //</editor-fold>

  //<editor-fold desc="Util Listeners">

  public void setTextureReferenceSelector(ISelector<String> settings) {
    // Null turns off companion texture detection.
    this.textureReferenceSelector = settings;
  }

  public final void setStreamNotFoundListener(IStreamNotFoundListener streamNotFoundListener) {
    this.streamNotFoundListener = streamNotFoundListener;
  }

  /**
   * Stores the writer settings and formats, then rejects unsupported formats, compared ignoring
   * case: jmf or jma models, jaf motions, tex or dds textures.
   */
  public final void setBuilderConfig(ModelWriterSettings modelWriterSettings, String modelFormat, String textureFormat, WriterSettings motionWriterSettings, String motionFormat, boolean writeSeparateMotions) {
    this.modelWriterSettings = modelWriterSettings;
    this.modelFormat = modelFormat;
    this.motionWriterSettings = motionWriterSettings;
    this.motionFormat = motionFormat;
    this.textureFormat = textureFormat;
    this.writeSeparateMotions = writeSeparateMotions;

    if (!"jmf".equalsIgnoreCase(modelFormat) && !"jma".equalsIgnoreCase(modelFormat))
      throw new IllegalArgumentException("Only JMF/JMA model format are supported");

    if (!"jaf".equalsIgnoreCase(motionFormat))
      throw new IllegalArgumentException("Only JAF motion format is supported");

    if (!"tex".equalsIgnoreCase(textureFormat) && !"dds".equalsIgnoreCase(textureFormat))
      throw new IllegalArgumentException("Only TEX/DDS texture format is supported");
  }
  /**
   * Set by setBuilderConfig; getModelWriter needs modelFormat, and a null value throws
   * NullPointerException there.
   */
  ModelWriterSettings modelWriterSettings;
  String modelFormat;
  WriterSettings motionWriterSettings;
  private String motionFormat;
  String textureFormat;
  boolean writeSeparateMotions;

  // Listener

  public final void setAssetListener(IAssetListener assetListener) {
    this.assetListener = assetListener;
  }

  final void notifyTextureSync(TextureInRepo t, TextureInRepo o, IAssetListener.SyncEvent event) {
    // Each notifier reads the volatile listener once, so a concurrent setAssetListener cannot null
    // it between test and call, and logs any listener exception so the repository change still
    // completes.
    IAssetListener l = this.assetListener;
    if (l != null) {
      try {
        l.textureEvent(t, o, event);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
  }

  final void onTextureLoad(TextureInRepo texture, String platform) {
    logLoad(texture, platform);
  }

  final void notifyModelSync(ModelInRepo t, ModelInRepo o, IAssetListener.SyncEvent event) {
    IAssetListener l = this.assetListener;
    if (l != null) {
      try {
        l.modelEvent(t, o, event);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
  }

  /**
   * A loaded model triggers loads of its textures and of its materials for the same platform.
   */
  final void onModelLoad(ModelInRepo modelInRepo, String platform) {
    for (TextureInRepo t: modelInRepo.getTextureAssets(false))
      t.loadAsync(); // Load now updated textures
    for (MaterialInRepo m: modelInRepo.getMaterials())
      m.loadAsync(platform);
    logLoad(modelInRepo, platform);
  }

  final void notifyMotionSync(MotionInRepo t, MotionInRepo o, IAssetListener.SyncEvent event) {
    IAssetListener l = this.assetListener;
    if (l != null) {
      try {
        l.motionEvent(t, o, event);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
  }

  final void onMotionLoad(MotionInRepo motionInRepo, String platform) {
    logLoad(motionInRepo, platform);
  }

  private void notifyRetargetInfoSync(AssetNode<RetargetInfo> t, AssetNode<RetargetInfo> o, IAssetListener.SyncEvent event) {
    IAssetListener l = this.assetListener;
    if (l != null) {
      try {
        l.retargetInfoEvent(t, o, event);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
  }

  private void notifySplineSync(AssetNode<Spline> t, AssetNode<Spline> o, IAssetListener.SyncEvent event) {
    IAssetListener l = this.assetListener;
    if (l != null) {
      try {
        l.splineEvent(t, o, event);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
  }

  private void notifyAnimGraphSync(AssetNode<AnimGraph> t, AssetNode<AnimGraph> o, IAssetListener.SyncEvent event) {
    IAssetListener l = this.assetListener;
    if (l != null) {
      try {
        l.animGraphEvent(t, o, event);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
  }

  final void notifyMaterialGraphSync(MaterialGraphInRepo t, MaterialGraphInRepo o, IAssetListener.SyncEvent event) {
    IAssetListener l = this.assetListener;
    if (l != null) {
      try {
        l.materialGraphEvent(t, o, event);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
  }

  final void notifyMaterialSync(MaterialInRepo t, MaterialInRepo o, IAssetListener.SyncEvent event) {
    IAssetListener l = this.assetListener;
    if (l != null) {
      try {
        l.materialEvent(t, o, event);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
  }

  final void onMaterialLoad(MaterialInRepo materialInRepo, String platform) {
    // Loads the textures the material uses on that platform.
    for (TextureInRepo t: materialInRepo.getTextureAssets(platform))
      t.loadAsync(); // Load now updated textures
    logLoad(materialInRepo, platform);
  }

  private void notifyLevelSync(LevelAsset t, IAssetListener.SyncEvent event) {
    IAssetListener l = this.assetListener;
    if (l != null) {
      try {
        l.levelEvent(t, event);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
  }

  private void notifyGameObjectSync(GameObjectAsset t, IAssetListener.SyncEvent event) {
    IAssetListener l = this.assetListener;
    if (l != null) {
      try {
        l.gameObjectEvent(t, event);
      } catch (Throwable e) {
        Log.printStack(e);
      }
    }
  }

  //</editor-fold>

  // Write utils

  IModelWriter getModelWriter() {
    // Picks the writer from modelFormat ignoring case; a format matching no branch throws
    // IllegalStateException.
    IModelWriter writer;
    String format = modelFormat.toLowerCase();
    if (format.equalsIgnoreCase("jmf"))
      writer = new JmfWriter();
    else if (format.equalsIgnoreCase("jma"))
      writer = new JmaWriter();
    else if (format.equalsIgnoreCase("3ds"))
      writer = new Ds3Writer();
    else if (format.equalsIgnoreCase("obj"))
      writer = new ObjWriter();
    else
      throw new IllegalStateException();
    return writer;
  }

  JafWriter getMotionWriter() {
    return new JafWriter();
  }

  private void checkOpen() {
  }

}
