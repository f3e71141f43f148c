/*
 * Bundles the shared asset libraries as public fields that callers may leave null, and routes
 * model preparation through them. A model read by the engine first has the textures of its
 * material maps read, then its shaders generated if a ShaderGenerator is set. A texture loads
 * either at once through TextureList.read with the texture finder, or through an AsyncTexture that
 * is started and tracked in workingAssets. Queued shader generation is tracked in workingTasks,
 * and isWorking prunes both sets to tell whether that background work is done. Teardown runs
 * models, material shaders, shaders, then textures.
 */
package com.ixledex.model.asset;

import com.ixledex.IxleDex;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderList;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import collada.AsyncTexture;

/**
 * The assets that models share: textures, shaders, materials, models, motions, splines and
 * animation graphs, and where textures are found. A library left null is not used.
 */
public class AssetManager {
	/**
	 * The constructor leaves every library null; create fills all of them except splines and
	 * animGraphs, and the methods here check for null before using one.
	 */
	public TextureList textures;
	public ShaderList shaders;
	public MaterialLibrary materials;
	public ModelLibrary models;
	public MotionLibrary motions;
	public SplineLibrary splines;
	public AnimGraphLibrary animGraphs;
	/** The class loader that assets are read with on the worker, or null for the default one. */
	public ClassLoader context;

	/**
	 * Created once and final; callers configure it through getTextureFinder.
	 */
	private final Finder textureFinder = new Finder();
	/**
	 * volatile because the generator and the async flag are read by worker tasks and other threads
	 * without locking. Methods copy shaderGenerator into a local once, so a concurrent
	 * setShaderGenerator cannot change it between the null check and the use.
	 */
	private volatile ShaderGenerator shaderGenerator;
	private volatile boolean readTextureAsync;
	/** The background work started here, to tell whether it is finished. */
	private final Set<Task<?>> workingTasks = ConcurrentHashMap.newKeySet();
	/**
	 * Concurrent sets, because callers add entries while isWorking may prune them from another
	 * thread.
	 */
	private final Set<AsyncAsset<?>> workingAssets = ConcurrentHashMap.newKeySet();

	public AssetManager() {
	}

	/**
	 * Returns an asset manager with a texture list, shader list, material, model and motion
	 * libraries.
	 *
	 * @param readTextureAsync true to read textures on the worker.
	 */
	public static AssetManager create(boolean readTextureAsync) {
		AssetManager assets = new AssetManager();
		// Splines and animation graphs are not created, so those fields stay null.
		assets.textures = new TextureList(new TextureLoader());
		assets.shaders = new ShaderList();
		assets.materials = new MaterialLibrary();
		assets.models = new ModelLibrary();
		assets.motions = new MotionLibrary();
		assets.setReadTextureAsync(readTextureAsync);
		return assets;
	}

	/**
	 * Destroys the assets that are no longer used: models, material shaders, shaders and textures.
	 */
	public void destroy(IGLApi gl) {
		destroy(gl, false);
	}

	/**
	 * Destroys the assets that are no longer used, and with all set also those still used.
	 */
	public void destroy(IGLApi gl, boolean all) {
		// Models and materials first, since they hold shaders and textures.
		if (models != null) {
			// Even with all set, models and material shaders are destroyed only when unreferenced;
			// only shaders and textures are destroyed regardless of use.
			models.destroyUnreferenced(gl);
		}
		if (materials != null) {
			materials.destroyUnreferencedShader();
		}
		if (shaders != null) {
			if (all) {
				shaders.destroyAll(gl);
			} else {
				shaders.destroyUnreferenced(gl);
			}
		}
		if (textures != null) {
			if (all) {
				textures.destroyAll(gl);
			} else {
				textures.destroyUnreferenced(gl);
			}
		}
	}

	/**
	 * Makes the shaders of the model's materials on the worker, with the shader generator; does
	 * nothing without one.
	 */
	public void generateShadersAsync(Model model) {
		// Copied once, so the task keeps the generator that was set when it was queued.
		final ShaderGenerator generator = shaderGenerator;
		if (generator == null) {
			return;
		}
		// The Boolean result only marks completion.
		queue(new Task<Boolean>(task -> {
			generator.generate(model);
			return Boolean.TRUE;
		}));
	}

	public ShaderGenerator getShaderGenerator() {
		return shaderGenerator;
	}

	/**
	 * Returns where textures are found.
	 */
	public final Finder getTextureFinder() {
		return textureFinder;
	}

	/**
	 * Returns the worker that assets are loaded on.
	 */
	public IWorker getWorker() {
		// Asks the engine on every call; this class keeps no worker of its own.
		return IxleDex.get().requestWorker();
	}

	public boolean isReadTextureAsync() {
		return readTextureAsync;
	}

	/**
	 * Returns true while work started here, reading textures or making shaders, is not finished.
	 */
	public boolean isWorking() {
		// Entries are pruned on each call; one stays only while task.isComputing or
		// asset.isLoading still reports true.
		workingTasks.removeIf(task -> !task.isComputing());
		workingAssets.removeIf(asset -> !asset.isLoading());
		return !workingTasks.isEmpty() || !workingAssets.isEmpty();
	}

	/**
	 * Reads a model with the engine's readers, then its textures and, with a shader generator, its
	 * shaders.
	 */
	public Model loadModelSync(ModelReaderSettings settings) throws IOException {
		// prepareModel runs on the calling thread, so a set generator makes the shaders here,
		// while with readTextureAsync the textures may still be loading on the worker when this
		// returns.
		final Model model = IxleDex.get().read(this, settings);
		prepareModel(model);
		return model;
	}

	/**
	 * Tells the assets that the GL context is lost: textures, shaders and material shaders are
	 * to be loaded again.
	 */
	public void onContextLost() {
		if (textures != null) {
			textures.onContextLost();
		}
		if (shaders != null) {
			shaders.onContextLost();
		}
		if (materials != null) {
			// Material shaders are reached through the material library rather than the shader
			// list, so they are told separately.
			for (MaterialShader shader : materials.assetsShader()) {
				shader.onContextLost();
			}
		}
	}

	/**
	 * Tells the model that its GL resources are lost, and reads its textures again so they load
	 * into the new context.
	 */
	public void onContextLost(Model model) {
		model.onContextLost();
		// The textures go through readTexture again, so with async reading they reload on the
		// worker and isWorking reports them.
		readTextures(model);
	}

	/**
	 * Tells the model that materials changed, so that its geometries look their materials up
	 * again.
	 *
	 * @param material the material that changed, or null for any.
	 */
	public void onMaterialChanged(Model model, IMaterial material) {
		model.onMaterialChanged();
	}

	/**
	 * Called when a geometry of the mesh took another material: the textures of its maps are
	 * read, so that they load.
	 */
	public void onMaterialChanged(Mesh mesh, IMaterial material) {
		// Only this one material's maps are read; it is wrapped in a singleton list to suit
		// Utils.listMaps.
		for (Map map : Utils.listMaps(Collections.singletonList(material))) {
			readTexture(map.getTexture(), null);
		}
	}

	/**
	 * Reads the texture, on the worker if textures are read asynchronously.
	 *
	 * @param param the texture parameters, or null for those of the texture library or the
	 *            defaults.
	 */
	public void readTexture(Texture texture, TextureParam param) {
		if (texture == null || textures == null) {
			return;
		}
		if (readTextureAsync) {
			// get() starts the background load; the asset is then added to workingAssets, so
			// isWorking reports it until it stops loading.
			AsyncTexture asyncTexture = new AsyncTexture(this, texture, param);
			asyncTexture.get();
			workingAssets.add(asyncTexture);
		} else {
			// The synchronous path reads on the calling thread with the shared texture finder.
			textures.read(textureFinder, texture, param);
		}
	}

	/**
	 * Reads the textures of the maps of the model's materials, children included.
	 */
	public void readTextures(Model model) {
		// Every texture goes through readTexture, so null textures are skipped and the async
		// setting applies to each one.
		for (Map map : Utils.listMaps(Utils.listMaterials(model, true))) {
			readTexture(map.getTexture(), null);
		}
	}

	public void setReadTextureAsync(boolean readTextureAsync) {
		this.readTextureAsync = readTextureAsync;
	}

	public void setShaderGenerator(ShaderGenerator shaderGenerator) {
		this.shaderGenerator = shaderGenerator;
	}

	/**
	 * Makes a loaded model ready to render: reads its textures and, with a shader generator,
	 * makes its shaders.
	 */
	final void prepareModel(Model model) {
		// Textures are requested before shaders are generated; with async textures, generation
		// does not wait for them.
		readTextures(model);
		final ShaderGenerator generator = shaderGenerator;
		if (generator != null) {
			generator.generate(model);
		}
	}

	private void queue(Task<?> task) {
		// Added before queueing, so isWorking sees the task even before the worker picks it up.
		workingTasks.add(task);
		getWorker().queue(task);
	}
}
