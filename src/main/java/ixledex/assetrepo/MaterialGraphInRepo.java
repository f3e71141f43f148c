/*
 * Wraps a material graph under a repository id and keeps one MaterialShader, taken from the asset
 * manager's materials, for the asset's whole life. get() queues an async compile of the graph into
 * that shader when the load task is waiting. A graph change unreferences the shader, resets the
 * task, notifies a refresh and queues a new compile. Removal sets stopAsync, waits for a running
 * compile and then unloads, which in that case also releases the shader from the asset manager.
 */
package ixledex.assetrepo;

import ixledex.assetrepo.asset.IAsset;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.threading.Task;

public class MaterialGraphInRepo implements IAsset, Comparable<MaterialGraphInRepo>
    {
    private volatile boolean stopAsync;

    private final AssetRepository repo;
    private final String id;
    /**
     * A single reusable task: loadAsync queues it only while its state is Waiting, and unload
     * resets it before the next loadAsync.
     */
    private final Task<MaterialShader> asyncLoad;
    private MaterialGraph materialGraph;
    /**
     * load compiles into this same object instead of replacing it, so references returned earlier
     * by get() point at the shader that later compiles fill.
     */
    private final MaterialShader shader;



    // Init

    MaterialGraphInRepo(AssetRepository assetRepository, String id, MaterialGraph materialGraph)
        {
        this.repo = assetRepository;
        this.id = AssetRepository.toNameId(id);
        this.asyncLoad = new Task<>(t -> load());
        this.materialGraph = materialGraph;
        AssetManager assets = assetRepository.assets;
        // The shader is registered under this asset's id with an empty callback; compiling happens
        // later, in load.
        this.shader = assets.materials.useShader(assets, getID(), t -> {});
        }
	
	@Override
	public final String toString()
		{
		return getID();
		}
	
	@Override
	public final int compareTo(MaterialGraphInRepo a)
		{
		// Orders by relative dir first, then by name within the same dir.
		int diff = getRelDir().compareTo(a.getRelDir());
		return diff == 0 ? getIdName().compareTo(a.getIdName()) : diff;
		}



    // Common

    @Override
    public final String getID()
        {
        return id;
        }
	
	/**
	 * @return parent dir of this asset's id.
	 */
	@Override
	public final String getRelDir()
		{
		// Taken from the location part of the id and normalized by toRelDir, so it compares equal
		// to the normalized argument in isInRelDir.
		return AssetRepository.toRelDir(new Stream(this.id).getLocation());
		}
	
	private String getIdName()
		{
		return new Stream(this.id).getName();
		}

    /**
     * @param relDir
     * @return true if this asset has the same relative dir path as given one
     */
    public final boolean isInRelDir(String relDir)
        {
        return getRelDir().equals(AssetRepository.toRelDir(relDir));
        }

    private Task<MaterialShader> getAsyncLoad()
        {
        return asyncLoad;
        }

    private void checkAsync()
        {
        if (stopAsync) throw new IllegalStateException();
        }

    public final MaterialGraph getMaterialGraph()
        {
        return materialGraph;
        }

    final void onMaterialGraphChanged(MaterialGraph materialGraph)
        {
        this.materialGraph = materialGraph;
        // Unloading first matters because the reset lets loadAsync find a waiting task and compile
        // the new graph.
        unload();
        loadAsync();
        }


    /**
     * Returns at once; the shader holds the compiled graph only after the queued task has run.
     */
    final MaterialShader get()
        {
        loadAsync();
        return shader;
        }

    private void loadAsync()
        {
        Task<MaterialShader> task = getAsyncLoad();
        if (task.getState() == Task.TaskState.Waiting) repo.queueTask(task, true, false);
        }

    private MaterialShader load()
        {
        checkAsync();
        // Drops references left by the previous compile before compiling the current graph into
        // the same shader.
        shader.unreferenceAssets();
        new com.ixledex.material.graph.compiler.Compiler(materialGraph).compile(shader);
        return shader;
        }

    private void unload()
        {
        // Read before the reset. The shader is released from the asset manager only when unload
        // runs from onRemoved, where stopAsync is already true, and not on a plain graph change.
        boolean release = stopAsync;
        getAsyncLoad().reset();
        shader.unreferenceAssets();
        repo.notifyMaterialGraphSync(this, null, IAssetListener.SyncEvent.refresh);
        if (release) repo.assets.materials.release(shader);
        }

    final void onRemoved()
        {
        stopAsync();
        unload();
        }
    
    final void unreferenceAssets()
        {
        shader.unreferenceAssets();
        shader.release();
        }
    
    private void stopAsync()
        {
        // Sets the flag before waiting, so a load that starts after this fails in checkAsync()
        // and only a compile already running is waited for.
        stopAsync = true;
        waitForTasks();
        }
    
    private void waitForTasks()
        {
        // Busy-waits with yield while a compile is running.
        while (asyncLoad.isComputing())
            ParserUtils.yield();
        }
    }
