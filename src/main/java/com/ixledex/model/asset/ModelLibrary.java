/*
 * Maps model ids to pairs of reader settings and asynchronous models, held in either a concurrent
 * map or a synchronized insertion-ordered map. use() creates a model on first request, with a task
 * that reads it through the engine, and takes a use. destroyUnreferenced() later drops models
 * whose use count fell to zero and destroys any that had loaded. Iteration always works on a
 * snapshot copy, so entries may change while a caller loops.
 */
package com.ixledex.model.asset;

import com.ixledex.IxleDex;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGLApi;
import com.ixledex.threading.Task;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The models of an asset manager, each with the settings it is read with, by model id.
 */
public class ModelLibrary implements Iterable<Map.Entry<ModelReaderSettings, AsyncModel>> {
	private final Map<String, Map.Entry<ModelReaderSettings, AsyncModel>> models;

	public ModelLibrary() {
		this(false);
	}

	/**
	 * @param concurrent true if the library is used from several threads at once.
	 */
	public ModelLibrary(boolean concurrent) {
		// A ConcurrentHashMap keeps no order, so insertion order holds only with the synchronized
		// map.
		models = concurrent ? new ConcurrentHashMap<>() : Collections.synchronizedMap(new LinkedHashMap<>());
	}

	/**
	 * Adds the model under its id, replacing the model of that id.
	 */
	public final void add(ModelReaderSettings settings, AsyncModel model) {
		models.put(model.getID(), new AbstractMap.SimpleImmutableEntry<>(settings, model));
	}

	/**
	 * Returns a copy of the models.
	 */
	public final Iterable<AsyncModel> assets() {
		final ArrayList<AsyncModel> list = new ArrayList<>();
		for (Map.Entry<ModelReaderSettings, AsyncModel> entry : this) {
			list.add(entry.getValue());
		}
		return list;
	}

	/**
	 * Removes the models that nobody uses and destroys those loaded.
	 *
	 * @return the number of models removed.
	 */
	public final int destroyUnreferenced(IGLApi gl) {
		int removed = 0;
		for (Map.Entry<ModelReaderSettings, AsyncModel> entry : this) {
			final AsyncModel asyncModel = entry.getValue();
			// A one-element array lets the lambda report its decision back out.
			final boolean[] unused = {false};
			// Both checks run atomically inside computeIfPresent. An entry replaced by add since
			// the snapshot fails the equals test, and a model given a new use through compute in
			// use() fails the count test, so either is kept.
			models.computeIfPresent(asyncModel.getID(), (key, value) -> {
				if (value.equals(entry) && asyncModel.getRefCount() <= 0) {
					unused[0] = true;
					return null;
				}
				return value;
			});
			if (unused[0]) {
				// If a model was held, it is destroyed with the given GL api; a model still
				// loading yields null, and its entry is only counted as removed.
				final Model model = asyncModel.set(null);
				if (model != null) {
					model.destroy(gl);
				}
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Iterates over a copy of the entries.
	 */
	@Override
	public final Iterator<Map.Entry<ModelReaderSettings, AsyncModel>> iterator() {
		synchronized (models) {
			return new ArrayList<>(models.values()).iterator();
		}
	}

	/**
	 * Removes and returns the model of the id, or null.
	 */
	public final AsyncModel remove(String id) {
		final Map.Entry<ModelReaderSettings, AsyncModel> entry = models.remove(id);
		return entry == null ? null : entry.getValue();
	}

	/**
	 * Returns the model read with the settings, taking a use of it. A model not in the library
	 * yet is added, to be read by the engine's readers on the asset manager's worker.
	 */
	public final AsyncModel use(AssetManager assets, ModelReaderSettings settings) {
		final String id = settings.getId();
		final Map.Entry<ModelReaderSettings, AsyncModel> entry = models.compute(id, (key, value) -> {
			// compute is atomic for each id, so concurrent calls with the same settings id share
			// one model and each takes exactly one use.
			final Map.Entry<ModelReaderSettings, AsyncModel> current = value != null ? value
					: new AbstractMap.SimpleImmutableEntry<>(settings,
							new AsyncModel(assets, key, new Task<Model>(task -> IxleDex.get().read(assets, settings))));
			current.getValue().use();
			return current;
		});
		return entry.getValue();
	}
}
