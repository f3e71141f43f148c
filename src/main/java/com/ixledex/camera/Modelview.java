/*
 * Owns a single matrix for its lifetime; set fills it from another Modelview's matrix and never
 * replaces it.
 */
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Holds a modelview matrix.
 */
public class Modelview {

    private final Mat4x4 matrix = new Mat4x4();

    public Mat4x4 getMatrix() {
        return matrix;
    }

    public void set(Modelview modelview) {
        matrix.set(modelview.matrix);
    }
}
