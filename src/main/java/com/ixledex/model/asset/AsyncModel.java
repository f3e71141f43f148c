/*
 * Wraps a model as an asynchronous asset. The model is either loaded by a task on the asset
 * manager's worker or set directly, and its load hook hands it to an asset manager to be prepared.
 */
package com.ixledex.model.asset;

import com.ixledex.model.Model;
import com.ixledex.threading.Task;

/**
 * A model loaded in the background. Once loaded, its textures are read and its shaders made by
 * its asset manager.
 */
public class AsyncModel extends AsyncAsset<Model> {
	private final AssetManager assets;

	/**
	 * A model that the task loads, on the worker of the asset manager.
	 */
	public AsyncModel(AssetManager assets, String id, Task<Model> task) {
		super(id);
		this.assets = assets;
		setWorker(assets.getWorker());
		setTask(task);
	}

	/**
	 * A model that is already loaded.
	 */
	public AsyncModel(Model model) {
		super(model.name);
		this.assets = model.assets;
		set(model);
	}

	@Override
	protected void notifyLoad(Model model) {
		// The model's own manager comes before the one kept here; the wrapping constructor may
		// leave both null, and then nothing is prepared.
		final AssetManager assets = model.assets != null ? model.assets : this.assets;
		if (assets != null) {
			assets.prepareModel(model);
		}
	}

	@Override
	public String toString() {
		return "async-model:" + getID();
	}
}
