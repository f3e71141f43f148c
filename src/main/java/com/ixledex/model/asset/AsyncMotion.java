/*
 * Wraps a motion as an asynchronous asset loaded by a task on the asset manager's worker; unlike a
 * model, a motion needs no further work once loaded.
 */
package com.ixledex.model.asset;

import com.ixledex.model.Motion;
import com.ixledex.threading.Task;

/**
 * A motion loaded in the background.
 */
public class AsyncMotion extends AsyncAsset<Motion> {

	/**
	 * A motion that the task loads, on the worker of the asset manager.
	 */
	public AsyncMotion(AssetManager assets, String id, Task<Motion> task) {
		super(id);
		setWorker(assets.getWorker());
		setTask(task);
	}

	/**
	 * Motions need nothing more once loaded.
	 */
	@Override
	protected void notifyLoad(Motion motion) {
	}
}
