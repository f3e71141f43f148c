/*
 * Wraps a name in a key type of its own, so a library reference stays distinct from a plain String
 * key, while equality and hashing go by the name alone.
 */
package com.ixledex.model.asset;

import java.util.Objects;

/**
 * A material key that names a material of the asset manager's {@link MaterialLibrary} rather
 * than one of the model.
 */
public final class AssetKey {
	/** The name of the material in the library. */
	public final String name;

	public AssetKey(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, and Objects.equals makes two keys with null names equal.
		return o instanceof AssetKey && Objects.equals(name, ((AssetKey) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
