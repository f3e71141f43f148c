/*
 * Wraps a named value as a repository asset whose identity, ordering and hash come from the name
 * alone, while equality also requires equal values. The relative directory comes from resolving
 * the name as a stream location and converting that location with the repository.
 */
package ixledex.assetrepo.asset;

import ixledex.assetrepo.AssetRepository;

import com.ixledex.io.Stream;

import java.util.Objects;

public class AssetNode<T> implements IAsset, Comparable<AssetNode<T>> {

    public final String name;
    public final T value;

    public AssetNode(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public final String toString() {
        return this.name;
    }

    @Override
    public final String getID() {
        return toString();
    }

    @Override
    public final String getRelDir() {
        return AssetRepository.toRelDir(new Stream(getID()).getLocation());
    }

    @Override
    public final int compareTo(AssetNode<T> node) {
        // Ordering ignores the value, so two nodes with one name compare as 0 even when equals is
        // false.
        return this.name.compareTo(node.name);
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AssetNode<?> node = (AssetNode<?>) o;
        if (!Objects.equals(name, node.name)) return false;
        return Objects.equals(value, node.value);
    }
}
