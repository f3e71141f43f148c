package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Interface for objects that provide a view matrix.
 */
public interface IViewable {

    /**
     * Get the view matrix.
     *
     * @param result The matrix to store the view matrix in
     * @return the view matrix
     */
    public Mat4x4 getLookAt(Mat4x4 result);
}
