/*
 * Repository material that keeps one Material and one load task per repository platform, built
 * from MaterialOptions whose per-platform entries may point to another platform through
 * copyOfPlatform. Loading is lazy. getMaterial queues the platform's task, which resolves the
 * options, takes the referenced material graph's shader, fills the Material's main surface, adds a
 * generated noMaterial surface and records the platform as loaded. When options or a graph change,
 * the platforms already loaded are unloaded, requeued, and dependent models are cleaned. Removal
 * stops async work, unloads every platform, deletes the Json file and drops asset references.
 */
package ixledex.assetrepo;

import ixledex.assetrepo.io.MaterialIO;
import ixledex.assetrepo.material.MaterialBuildOptions;
import ixledex.assetrepo.material.MaterialOptions;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.Surface;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderParam;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class MaterialInRepo extends AssetInRepo
    {
    /**
     * One generator, shared by all instances, makes the shader for each material's noMaterial
     * surface.
     */
    private static final ShaderGenerator NO_MAT_SHADER_GEN = new ShaderGenerator(
		new ShaderGeneratorConfig());

    /**
     * Build task that just returns TRUE; getAsyncBuild returns it for every platform.
     */
    private final Task<Boolean> asyncBuild_nop;
    /**
     * Platforms whose load has finished. load adds to it last, unload removes from it, and
     * isLoaded reads it.
     */
    private final HashSet<String> asyncLoadeds;
    private final HashMap<String, Task<Material>> asyncLoads;
    private final HashMap<String, Material> materials;
    private MaterialOptions options;



    // Init

    protected MaterialInRepo(AssetRepository assetRepository, String id, MaterialOptions options)
	    {
	    super(assetRepository, id, false);
	    if (options == null) throw new IllegalArgumentException();
	    this.asyncBuild_nop = new Task<>(t -> Boolean.TRUE);
	    AssetManager assets = assetRepository.assets;
	    this.asyncLoadeds = new HashSet<>();
	    this.asyncLoads = new HashMap<>();
	    for (String platform : assetRepository.getPlatforms())
		    {
		    Task<Material> task = new Task<>(t -> load(platform));
		    // Every platform's load task depends on getAsyncBuild for the current platform, which
		    // here is the no-op build task.
		    dependsOnBuild(task);
		    asyncLoads.put(platform, task);
		    }
	    this.options = options;
	    // Restores texture references in every platform's maps before initJson, which queues a
	    // first Json write only when no file exists yet.
	    for (MaterialBuildOptions platform : options.platformOptions.values())
		    for (Map map : platform.maps)
			    map.restoreAssetReferences(assets);
	    initJson();
	    // only the current platform's material is shared through the asset manager
	    this.materials = new HashMap<>();
	    // The other platforms get a Material of their own, outside the asset manager.
	    for (String platform : assetRepository.getPlatforms())
		    materials.put(platform,
		                  assetRepository.isCurrentPlatform(platform) ?
		                  assets.materials.getOrCreate(getID(), () -> new Material(getID(), true)) :
		                  new Material(getID(), true));
	    }

    public final void onOptionsChanged(Array<String> newPlatforms)
	    {
	    // Queues the Json write, then reloads only the platforms in newPlatforms that were already
	    // loaded. Unloaded platforms pick up the new options on their next getMaterial.
	    writeJson();
	    for (String platform : newPlatforms)
		    if (isLoaded(platform))
			    {
			    unload(platform);
			    loadAsync(platform);
			    notifyForModelBuild(platform);
			    }
	    }

    final void onMaterialGraphChanged(String id)
	    {
	    for (String platform : repo.getPlatforms())
		    if (isLoaded(platform))
			    if (id.equals(getBuildOptions(platform).materialGraph))
				    {
				    unload(platform);
				    loadAsync(platform);
				    notifyForModelBuild(platform);
				    }
	    }

	private void notifyForModelBuild(String platform)
		{
		// Every model that depends on this material is cleaned for the platform. A model is queued
		// to load again only when the platform is the current one and the model was loaded.
		for (ModelInRepo model : repo.getMaterialDependencies(this))
			{
			boolean isCurrent = this.repo.isCurrentPlatform(platform);
			boolean load = isCurrent && model.isLoaded();
			model.clean(platform);
			if (load) model.loadAsync();
			}
		}

    final void onMaterialGraphRenamed(String newId, String prevId)
	    {
	    boolean mod = false;
	    // Only platforms with their own options are rewritten, since copies resolve through their
	    // source. The Json is queued once, and only when some entry changed.
	    for (MaterialBuildOptions platform : options.platformOptions.values())
		    if (platform.copyOfPlatform == null)
			    if (prevId.equals(platform.materialGraph))
				    {
				    platform.materialGraph = newId;
				    mod = true;
				    }
	    if (mod) writeJson();
	    }

    final HashSet<String> getMaterialGraphIDs()
	    {
	    HashSet<String> ids = new HashSet<>();
	    // Copies are skipped and the set removes duplicates, so each graph id appears once even
	    // when several platforms share it. A platform without a graph adds null.
	    for (MaterialBuildOptions platform : options.platformOptions.values())
		    if (platform.copyOfPlatform == null)
			    ids.add(platform.materialGraph);
	    return ids;
	    }

    /**
     * Gets the options of a platform, following copyOfPlatform references.
     * Throws on cyclic references.
     *
     * @param platform
     * @return
     */
    private MaterialBuildOptions getBuildOptions(String platform)
	    {
	    HashSet<String> ret = new HashSet<>();
	    MaterialOptions mat = this.options;
	    MaterialBuildOptions build = mat.getPlatformOptions(platform);
	    ret.add(platform);
	    // For example, if A copies B and B copies C, the visited set becomes {A, B, C} and C's
	    // options are returned. If C instead copied A, A would already be in the set and the call
	    // throws.
	    while (build.copyOfPlatform != null) {
		    String ref = build.copyOfPlatform;
		    if (ret.contains(ref)) throw new IllegalStateException("Cyclic platform reference");
		    build = mat.getPlatformOptions(ref);
		    ret.add(ref);
		    }
	    return build;
	    }
	
	@Override
	protected final Task<Boolean> getAsyncBuild(String platform)
		{
		return asyncBuild_nop;
		}

	public final Task<Material> getAsyncLoad(String platform)
	    {
	    return asyncLoads.get(platform);
	    }
	
	
	
	public final Material getMaterial(String platform)
	    {
	    // Returns the platform's Material at once; its surfaces are filled only after the queued
	    // load task has run.
	    loadAsync(platform);
	    return materials.get(platform);
	    }

    public final boolean isLoaded(String platform)
	    {
	    return asyncLoadeds.contains(platform);
	    }

    final void loadAsync(String platform)
	    {
	    Task<Material> task = getAsyncLoad(platform);
	    // Only a waiting task is queued, so repeated getMaterial calls don't queue the platform
	    // again; unload resets the task before a reload is queued.
	    if (task.getState() == Task.TaskState.Waiting)
	        repo.queueTask(task, true, false);
	    }

    private Material load(String platform)
	    {
	    checkAsync();
	    MaterialBuildOptions options = getBuildOptions(platform);   // current or copyOfPlatform source
	    String graphId = options.materialGraph;
	    // With no graph id, the main surface gets a null shader.
	    MaterialShader family = graphId != null ?
	                            repo.findMaterialGraphInRepo(graphId).get() :
	                            null;
	    Material g = this.materials.get(platform);
	    // The main surface is taken with a null key and updated in place, so the Material handed
	    // out earlier stays the same object.
	    Surface f = (Surface) g.getSurface(null);
	    f.getMapList().set(options.maps);
	    f.setAlphaMode(options.alphaMode);
	    f.setShader(family);
	    Surface p = IxleDex.get().getSurfaceType("noMaterial").createSurface(f);
	    g.addSurface("noMaterial", p);
	    // The shader generated for the noMaterial surface is set on it and then released locally.
	    MaterialShader s = NO_MAT_SHADER_GEN.generate(repo.getAssetManager(), ShaderParam.noMaterial(p));
	    p.setShader(s);
	    s.release();
	    // The platform is marked loaded only after both surfaces are set, and only then is the
	    // repository told about the load.
	    asyncLoadeds.add(platform);
	    repo.onMaterialLoad(this, platform);
	    return g;
	    }
	
	public final Array<TextureInRepo> getTextureAssets(String platform)
		{
		MaterialBuildOptions options = getBuildOptions(platform);
		Array<TextureInRepo> ret = new Array<>();
		for (Map map : options.maps)
			{
			String mapId = map.getTextureName();
			if (mapId != null)
				{
				mapId = AssetRepository.toPathId(mapId);
				TextureInRepo t = repo.findTexture(mapId);
				if (t != null) ret.add(t);
				else Log.println("Texture not found: " + mapId);
				}
			}
		return ret;
		}
	
	
	
	// Loading States
	
	private void unloadAll()
		{
		for (String platform : repo.getPlatforms())
			unload(platform);
		}
	
	private void unload(String platform)
		{
		Material g = this.materials.get(platform);
		// The current platform's Material is removed from the asset manager only during removal,
		// when stopAsync is set; on a reload it stays registered and is filled again.
		if (stopAsync && platform.equals(repo.getCurrentPlatform()))
			repo.assets.materials.remove(g);
		g.unreferenceAssets();
		getAsyncLoad(platform).reset();
		asyncLoadeds.remove(platform);
		repo.notifyMaterialSync(this, null, IAssetListener.SyncEvent.refresh);
		}
	
	private void stopAsync()
		{
		// Sets the flag before waiting, so a load that starts after this fails in checkAsync()
		// and only a load already running is waited for.
		stopAsync = true;
		waitForTasks();
		}
	
	private void waitForTasks()
		{
		// Busy-waits until neither the no-op build task nor any platform's load task is computing.
		while (isAsyncBuildComputing() || isAsyncLodComputing())
			ParserUtils.yield();
		}
	
	private boolean isAsyncBuildComputing()
		{
		return asyncBuild_nop.isComputing();
		}
	
	private boolean isAsyncLodComputing()
		{
		for (Task<Material> task : asyncLoads.values())
			if (task.isComputing())
				return true;
		return false;
		}

    @Override
    protected final void onRemoved()
        {
        // Stopping async work first makes any later load fail in checkAsync, so unloadAll removes
        // the shared Material and resets tasks that nothing will fill again.
        stopAsync();
        unloadAll();
        deleteJson();
        unreferenceAssets();
        }
	
	final void unreferenceAssets()
		{
		// Drops the references held by every platform's Material and by the maps in every
		// platform's options.
		for (Material g : materials.values())
			g.unreferenceAssets();
		for (MaterialBuildOptions platform : options.platformOptions.values())
			for (Map map : platform.maps)
				map.unreferenceAssets();
		}
	
	
	
	// Abstract methods
	
	@Override
	protected Stream getJsonStream()
		{
		// The Json file sits in the repository's Json dir, named after the asset id with the
		// .materialasset.json suffix.
		return new Stream(repo.getJsonDir().getPath(), id + ".materialasset.json");
		}
	
	@Override
	protected Stream runWriteJsonTask() throws IOException
		{
		String nameIdEnv = getID();
		MaterialOptions options = getOptions();
		return new MaterialIO(nameIdEnv, options).write(repo);
		}



    // Accessors

	public MaterialOptions getOptions()
		{
		return options;
		}
	
	protected final boolean waitForBuild()
		{
		return true;
		}
	}
