/*
 * Names where a value may be computed and combines scopes. intersection keeps the stages both
 * scopes allow. higherScope picks the scope reaching further down the pipeline, using a rank of 0
 * for None, 1 for Vertex and 2 for any scope with the fragment stage.
 */
package com.ixledex.material.graph.compiler;

/**
 * The shader stages a value can be computed in.
 */
public enum ShaderScope {
    /** The vertex shader only. */
    Vertex,
    /** The fragment shader only. */
    Fragment,
    /** Either shader. */
    Both,
    /** No shader. */
    None;

    private boolean hasVertex() {
        return this == Vertex || this == Both;
    }

    private boolean hasFragment() {
        return this == Fragment || this == Both;
    }

    /**
     * The stages of both scopes: Both with Vertex gives Vertex, Vertex with Fragment gives None.
     */
    public final ShaderScope intersection(final ShaderScope other) {
        final boolean vertex = hasVertex() && other.hasVertex();
        final boolean fragment = hasFragment() && other.hasFragment();
        if (vertex && fragment) {
            return Both;
        }
        if (vertex) {
            return Vertex;
        }
        if (fragment) {
            return Fragment;
        }
        return None;
    }

    /**
     * The scope reaching the later stage of the pipeline, the fragment stage coming after the
     * vertex stage; this one when both reach the same stage.
     */
    public final ShaderScope higherScope(final ShaderScope other) {
        // Both against Fragment keeps Both, as their ranks are equal; Vertex against Fragment
        // gives Fragment.
        return other.rank() > rank() ? other : this;
    }

    private int rank() {
        if (hasFragment()) {
            return 2;
        }
        return hasVertex() ? 1 : 0;
    }
}
