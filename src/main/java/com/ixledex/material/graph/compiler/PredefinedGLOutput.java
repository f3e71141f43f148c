package com.ixledex.material.graph.compiler;

/**
 * Marks a graph node that writes a predefined GL output itself (such as gl_ClipDistance), so the
 * compiler gives it no output variable or render target.
 */
public interface PredefinedGLOutput {
}
