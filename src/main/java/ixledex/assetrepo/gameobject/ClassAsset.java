/*
 * Wraps a script class name, so two instances with the same name, both null included, are equal
 * and hash alike wherever they are stored or compared.
 */
package ixledex.assetrepo.gameobject;

import java.util.Objects;

/**
 * Names a script class of the project, as value of a component field; equal when the names are.
 */
public final class ClassAsset {

    public final String name;

    public ClassAsset(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassAsset && Objects.equals(name, ((ClassAsset) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
