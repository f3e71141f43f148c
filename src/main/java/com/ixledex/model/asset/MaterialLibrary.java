/*
 * Keeps shared materials in the inherited keyed library, and material shaders in a separate
 * insertion-ordered map with its own lock. Shaders follow a use-count cycle: useShader creates a
 * shader on first request and takes a use, release gives the use back, and
 * destroyUnreferencedShader sweeps shaders whose count is zero or below. Material steps that must
 * be atomic with what follows, such as get-then-add and find-key-then-remove, lock the library
 * itself.
 */
package com.ixledex.model.asset;

import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The shared materials of an asset manager, by name, and the material shaders they use, by key.
 * Material shaders are counted: {@link #useShader} takes a use, {@link #release} gives it back and
 * {@link #destroyUnreferencedShader()} drops those no longer used.
 */
public class MaterialLibrary extends AssetLibrary<String, Material> {
	/**
	 * Every access in this class synchronizes on this map rather than on the library.
	 */
	private final LinkedHashMap<String, MaterialShader> shaders = new LinkedHashMap<>();

	public MaterialLibrary() {
	}

	/**
	 * Adds the material under its name.
	 */
	public final void add(Material material) {
		add(material.getName(), material);
	}

	/**
	 * Adds a material shader under its name, replacing the one of that name; it is not used by
	 * this.
	 */
	public final void addShader(MaterialShader shader) {
		synchronized (shaders) {
			shaders.put(shader.getName(), shader);
		}
	}

	/**
	 * Returns a copy of the material shaders.
	 */
	public final Iterable<MaterialShader> assetsShader() {
		synchronized (shaders) {
			return new ArrayList<>(shaders.values());
		}
	}

	/**
	 * Removes the material and releases what it references.
	 */
	public final void destroy(Material material) {
		remove(material);
		material.unreferenceAssets();
	}

	/**
	 * Removes the material shaders that are no longer used and releases their shaders.
	 *
	 * @return the number of material shaders removed.
	 */
	public final int destroyUnreferencedShader() {
		int removed = 0;
		synchronized (shaders) {
			// Removing through the iterator keeps the loop valid while entries are dropped; each
			// shader releases its own assets only after it has left the map.
			for (Iterator<MaterialShader> it = shaders.values().iterator(); it.hasNext();) {
				MaterialShader shader = it.next();
				if (shader.getRefCount() <= 0) {
					it.remove();
					shader.unreferenceAssets();
					removed++;
				}
			}
		}
		return removed;
	}

	/**
	 * Returns the material of that name, made by the supplier and added if missing.
	 */
	public final Material getOrCreate(String name, Supplier<Material> creator) {
		// Locking the library makes the lookup and the add one step. Two callers of this method
		// asking for the same missing name both get the material made by the first, and the
		// supplier runs once.
		synchronized (this) {
			Material material = get(name);
			if (material == null) {
				material = creator.get();
				add(name, material);
			}
			return material;
		}
	}

	/**
	 * Gives back a use of the material shader taken by {@link #useShader}.
	 */
	public final void release(MaterialShader shader) {
		shader.release();
	}

	/**
	 * Removes the material, whatever its key.
	 *
	 * @return true if it was in the library.
	 */
	public final boolean remove(Material material) {
		synchronized (this) {
			final String key = getKey(material);
			if (key == null) {
				return false;
			}
			remove(key);
			return true;
		}
	}

	/**
	 * Returns the material shader of the key, taking a use of it. A shader not in the library yet
	 * is created, handed to the setup to get its code, and added.
	 *
	 * @param assets the asset manager the shader takes its shaders from.
	 * @param key the name of the shader.
	 * @param setup called on a new shader only.
	 */
	public final MaterialShader useShader(AssetManager assets, String key, Consumer<MaterialShader> setup) {
		MaterialShader shader;
		synchronized (shaders) {
			shader = shaders.get(key);
			if (shader == null) {
				shader = new MaterialShader(assets, key);
				// The setup runs under the lock and before the shader is put in the map, so no
				// other caller sees a shader without its code; a setup that throws leaves nothing
				// added.
				setup.accept(shader);
				shaders.put(key, shader);
			}
			// The use is taken inside the same lock the sweep uses, so destroyUnreferencedShader
			// cannot remove the shader between the lookup and the use.
			shader.use();
		}
		return shader;
	}
}
