/*
 * Stores the six bounds of an orthographic volume plus a zoom factor and builds the projection
 * matrix on demand. The setters only clear the up-to-date flag, and getMatrix rebuilds the cached
 * matrix when that flag is false, so several changes cost one rebuild at the next read.
 */
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Orthographic projection whose bounds are scaled by a zoom factor; the matrix is built lazily.
 */
public final class OrthographicProjection {

    private float left;
    private Mat4x4 matrix;
    private float right;
    private float bottom;
    private float top;
    private float zNear;
    private float zFar;
    private float zoom = 1;
    /* true while the matrix is up to date */
    private boolean matrixDirty = false;

    protected OrthographicProjection() {
    }

    public OrthographicProjection(float left, float right, float bottom, float top, float near, float far) {
        this();
        set(left, right, bottom, top, near, far);
    }

    /**
     * Maps depth linearly from -near to -far: with near 1 and far 11, depth 0 gives -1 and depth 1
     * gives -11.
     */
    public final float depthToZ(float depth) {
        float near = this.zNear;
        return (near - this.zFar) * depth + -near;
    }

    public final float getBottom() {
        return bottom;
    }

    public final float getLeft() {
        return left;
    }

    public final Mat4x4 getMatrix() {
        // The matrix is allocated on first use and marked out of date, so it gets built just
        // below.
        if (matrix == null) {
            matrix = new Mat4x4();
            matrixDirty = false;
        }
        if (!matrixDirty) {
            // Zoom scales the four side bounds but not near or far; for example, left -1 with zoom
            // 2 becomes -2.
            matrix.setOrthographicProjection(left * zoom, right * zoom, bottom * zoom, top * zoom, zNear, zFar);
            matrixDirty = true;
        }
        return matrix;
    }

    public final float getRight() {
        return right;
    }

    public final float getTop() {
        return top;
    }

    public final float getZFar() {
        return zFar;
    }

    public final float getZNear() {
        return zNear;
    }

    public final float getZoom() {
        return zoom;
    }

    public final void set(float left, float right, float bottom, float top, float near, float far) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
        this.zNear = near;
        this.zFar = far;
        matrixDirty = false;
    }

    public final void set(OrthographicProjection value) {
        this.set(value.left, value.right, value.bottom, value.top, value.zNear, value.zFar);
        // set has already cleared the flag, so setZoom leaves it cleared even when the zoom is
        // unchanged.
        this.setZoom(value.zoom);
    }

    public final void setBottom(float value) {
        // The flag survives only if the value is unchanged, so setting a bound to its current
        // value avoids a rebuild.
        this.matrixDirty &= (this.bottom == value);
        this.bottom = value;
    }

    public final void setLeft(float value) {
        this.matrixDirty &= (this.left == value);
        this.left = value;
    }

    public final void setRight(float value) {
        this.matrixDirty &= (this.right == value);
        this.right = value;
    }

    public final void setTop(float value) {
        this.matrixDirty &= (this.top == value);
        this.top = value;
    }

    public final void setZFar(float value) {
        this.matrixDirty &= (this.zFar == value);
        this.zFar = value;
    }

    public final void setZNear(float value) {
        this.matrixDirty &= (this.zNear == value);
        this.zNear = value;
    }

    public final void setZoom(float value) {
        this.matrixDirty &= (this.zoom == value);
        this.zoom = value;
    }
}
