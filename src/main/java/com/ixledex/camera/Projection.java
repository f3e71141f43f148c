/*
 * Keeps a perspective and an orthographic projection side by side and tracks the active one by
 * reference identity. Perspective is active at first. getPerspectiveMatrix and
 * getOrthographicMatrix switch the active projection as a side effect, while getMatrix and the two
 * setters leave it unchanged.
 */
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Projection encapsulation which supports switching between a perspective or orthographic projection
 */
public final class Projection {

    private final PerspectiveProjection perspective = new PerspectiveProjection();
    private final OrthographicProjection orthographic = new OrthographicProjection();
    private Object activeProjection = perspective;

    public final Mat4x4 getMatrix() {
        return activeProjection == orthographic ? orthographic.getMatrix() : perspective.getMatrix();
    }

    public final OrthographicProjection getOrthographic() {
        return orthographic;
    }

    public final Mat4x4 getOrthographicMatrix() {
        activeProjection = orthographic;
        return orthographic.getMatrix();
    }

    public final PerspectiveProjection getPerspective() {
        return perspective;
    }

    public final Mat4x4 getPerspectiveMatrix() {
        activeProjection = perspective;
        return perspective.getMatrix();
    }

    public final boolean isOrthographic() {
        return activeProjection == orthographic;
    }

    public final boolean isPerspective() {
        return activeProjection == perspective;
    }

    public final void set(Projection value) {
        this.perspective.set(value.perspective);
        this.orthographic.set(value.orthographic);
        // Both projections are copied, including zoom and the inactive one's settings, along with
        // which one is active.
        activeProjection = value.isPerspective() ? perspective : orthographic;
    }

    public final void setOrthographic(float left, float right, float bottom, float top, float near, float far) {
        // Only the orthographic values change; getOrthographicMatrix is what makes this projection
        // active.
        this.orthographic.set(left, right, bottom, top, near, far);
    }

    public final void setPerspective(float fovY, float ratio, float near, float far) {
        this.perspective.set(fovY, ratio, near, far);
    }
}
