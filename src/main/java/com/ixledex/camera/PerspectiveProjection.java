package com.ixledex.camera;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Rectangle;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * A perspective projection, where the vertical field of view is specified in degrees and scaled by a zoom factor;
 * the matrix is built lazily.
 */
public final class PerspectiveProjection {

    /**
     * Minimum useful Z distance to far plane.
     */
    public static final float MIN_Z_FAR = 1f;

    /**
     * Minimum useful Z distance to near plane.
     */
    public static final float MIN_Z_NEAR = 0.1f;
    private float fovY;
    private Mat4x4 matrix;
    private float ratio;
    private float zNear;
    private float zFar;
    private float zoom = 1;
    /* true while the matrix is up to date */
    private boolean matrixDirty = false;

    protected PerspectiveProjection() {
    }

    public PerspectiveProjection(float fovY, float ratio, float near, float far) {
        this();
        this.set(fovY, ratio, near, far);
    }

    /**
     * Adjust z-near and z-far to fit the specified bound.
     *
     * @param camera the camera whose position is used
     * @param target the bound to fit, or null to do nothing
     * @param extraZNear scaling factor applied to the computed z-near
     * @param minZNear lower limit for z-near, or less than or equal to zero for no limit
     * @param extraZFar scaling factor applied to the computed z-far
     * @param minZFar upper limit for z-far, or less than or equal to zero for no limit
     */
    public final void adjust(ICamera camera, IBoundable target, float extraZNear, float minZNear, float extraZFar,
            float minZFar) {
        if (target == null) {
            return;
        }
        // Without a box volume the planes are left unchanged.
        Box box = Volumes.asBox(target.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
        if (box == null) {
            return;
        }
        Mat4x4 lookAt = MemoryStack.useMat();
        Vec3 position = MemoryStack.useVec3();
        Vec3 center = MemoryStack.useVec3();
        Vec3 size = MemoryStack.useVec3();
        camera.getLookAt(lookAt);
        lookAt.getLookAtPosition(position);
        box.getCenter(center);
        box.getSize(size);
        float distanceMin = center.distance(position);
        // Half the box diagonal serves as a bounding radius around the center.
        float distanceMax = size.magnitude() / 2;
        // The stack temporaries are released before any further work, in the order they were
        // taken.
        MemoryStack.freeMat(lookAt);
        MemoryStack.freeVec3(position);
        MemoryStack.freeVec3(center);
        MemoryStack.freeVec3(size);
        /*
         * Calculate the minimal z-near and z-far to fit the bounding box.
         */
        float zNearMin = MathFunc.max(distanceMin - distanceMax, MIN_Z_NEAR);
        // Example: center 10 away and diagonal 4 give near max(8, 0.1) = 8 and far max(12, 1) =
        // 12.
        float zFarMax = MathFunc.max(distanceMin + distanceMax, MIN_Z_FAR);
        /*
         * Widen the limits to avoid intersection.
         */
        float widerNear = zNearMin * extraZNear;
        float widerFar = zFarMax * extraZFar;
        // A positive minZNear raises near to at least that value.
        float useNear = (minZNear > 0f) ? MathFunc.max(widerNear, minZNear) : widerNear;
        // A positive minZFar caps far at that value.
        float useFar = (minZFar > 0f) ? MathFunc.min(widerFar, minZFar) : widerFar;
        this.setZNear(useNear);
        // The setters invalidate the matrix only if a plane actually moved.
        this.setZFar(useFar);
    }

    public final float depthToZ(float depth) {
        float ezNear = this.zNear;
        float ezFar = this.zFar;
        // Inverts the perspective depth mapping: depth 0 gives -near and depth 1 gives -far.
        // Between those, the result is nonlinear in depth.
        float invB = -ezFar / (ezFar - ezNear);
        return -ezNear * invB / (invB + depth);
    }

    public final Vec2 getFarPlaneSize() {
        return this.getPlaneSize(zFar);
    }

    public final float getFovXInDegrees() {
        return MathFunc.toDegrees(getFovXInRadians());
    }

    public final float getFovXInRadians() {
        // tan(fovX/2) = ratio * tan(fovY/2). With fovY 90 and ratio 2, fovX = 2 * atan(2), about
        // 126.9 degrees. Zoom is not applied here.
        float tan = MathFunc.tan(this.getFovYInRadians() / 2);
        float scaleX = this.ratio * tan;
        float fovX = 2 * MathFunc.atan(scaleX);
        return fovX;
    }

    public final float getFovYInDegrees() {
        return fovY;
    }

    public final float getFovYInRadians() {
        return MathFunc.toRadians(fovY);
    }

    public final Mat4x4 getMatrix() {
        if (matrix == null) {
            matrix = new Mat4x4();
            matrixDirty = false;
        }
        if (!matrixDirty) {
            // Zoom multiplies the vertical field of view, so zoom 0.5 halves fovY.
            matrix.setPerspectiveProjection(this.fovY * this.zoom, ratio, zNear, zFar);
            matrixDirty = true;
        }
        return matrix;
    }

    public final Vec2 getNearPlaneSize() {
        return this.getPlaneSize(this.zNear);
    }

    /**
     * Conveniently retrieve the depth of a plane that spreads the specified canvas height
     *
     * @param canvasHeight the height to fit
     * @return the depth of the plane
     */
    public final float getPlaneDepthFromHeight(float canvasHeight) {
        final float halfFov = (this.zoom * this.getFovYInRadians()) / 2;
        float tangent = MathFunc.tan(halfFov);
        // The plane height is 2 * depth * tan(halfFov). With fovY 90, zoom 1 and height 10, the
        // depth is 5.
        float depth = canvasHeight / (2 * tangent);
        return depth;
    }

    /**
     * Conveniently retrieve the depth of a plane that spreads the specified canvas width
     *
     * @param canvasWidth the width to fit
     * @return the depth of the plane
     */
    public final float getPlaneDepthFromWidth(float canvasWidth) {
        final float halfFov = (this.zoom * this.getFovYInRadians()) / 2;
        float tangent = MathFunc.tan(halfFov);
        // The width is ratio times the height, so the ratio also divides the depth.
        float depth = canvasWidth / (this.ratio * 2 * tangent);
        return depth;
    }

    public final Vec2 getPlaneSize(float depth) {
        final float halfFov = (this.zoom * this.getFovYInRadians()) / 2;
        float tangent = MathFunc.tan(halfFov);
        float height = 2 * depth * tangent;
        float width = this.ratio * height;
        return new Vec2(width, height);
    }

    public final float getRatio() {
        return ratio;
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

    /**
     * Project the specified eye-space sphere onto normalized device coordinates.
     *
     * @param nnrOut A non-null reference to modify
     * @param center the sphere center
     * @param radius the sphere radius
     * @return true if the sphere is in the frustum depth, in which case nnrOut holds the projected bounds
     */
    public final boolean projectSphereInNDC(Rectangle nnrOut, Vec3 center, float radius) {
        // Eye space looks down -Z, so ez is positive for points in front of the camera.
        float ez = -center.z;

        /*
         * No part of the sphere is in the frustum depth.
         */
        if (ez + radius < this.zNear) {
            return false;
        } else if (ez - radius > this.zFar) {
            return false;
        }

        final Mat4x4 projection = getMatrix();
        /* coordinate and projection scale of the axis being handled, X first, then Y */
        float axisCoord = center.x;
        // m[0] and m[5] are the X and Y scale terms of the projection matrix.
        float axisScale = projection.m[0];

        float maxX = 1;
        float maxY = 1;
        float minX = -1;
        float minY = -1;
        for (int axis = 0; axis < 2; axis++) {
            final float dist2 = axisCoord * axisCoord + ez * ez;
            // A negative value means the eye lies inside the sphere's extent on this axis, so the
            // bounds stay at -1..1.
            final float distTan2 = dist2 - radius * radius;
            if (!(distTan2 < 0f)) {
                final float distTan = MathFunc.sqrt(distTan2);
                final float ezTan = ez * distTan;
                final float coordRadius = axisCoord * radius;
                final float dist2Ez = dist2 * ez;
                final float coordTan = axisCoord * distTan;
                final float ezRadius = ez * radius;
                final float lowTangent = coordTan - ezRadius;
                final float highTangent = ezRadius + coordTan;
                float low;
                // If the tangent point is not in front of the camera, the bound is clamped to the
                // screen edge.
                if (dist2Ez > -radius * lowTangent) {
                    low = lowTangent * axisScale / (coordRadius + ezTan);
                } else {
                    low = -1f;
                }
                float high;
                if (dist2Ez > radius * highTangent) {
                    high = highTangent * axisScale / (ezTan - coordRadius);
                } else {
                    high = 1f;
                }
                if (axis == 0) {
                    maxX = high;
                    minX = low;
                } else {
                    maxY = high;
                    minY = low;
                }
                axisCoord = center.y;
                axisScale = projection.m[5];
            }
        }

        // Bounds left at their initial values cover the whole -1..1 range.
        nnrOut.setPoints(minX, maxX, minY, maxY);

        return true;
    }

    /**
     * Scale the specified point by radius / screenZ.
     *
     * @param pOut A non-null reference to modify
     * @param screenZ the divisor of the scale
     * @param point the point to scale
     * @param radius the dividend of the scale
     * @return pOut
     */
    public final Vec2 projectionPoint(Vec2 pOut, float screenZ, Vec2 point, float radius) {
        // The result is point * radius / screenZ. A screenZ of zero divides by zero.
        pOut.multiply(point, radius / screenZ);
        return pOut;
    }

    /**
     * Project the specified point onto the plane at the given depth.
     *
     * @param pOut A non-null reference to modify
     * @param unit the point to project
     * @param nearZ the depth of the plane
     * @return pOut
     */
    public final Vec3 projectionPoint(Vec3 pOut, Vec3 unit, float nearZ) {
        float ez = unit.z;
        // Scales the point so its z equals nearZ. For example, unit z = -2 and nearZ = -1 halve
        // every component.
        pOut.multiply(unit, nearZ / ez);
        return pOut;
    }

    public final void set(float fovY, float ratio, float near, float far) {
        this.fovY = fovY;
        this.ratio = ratio;
        this.zNear = near;
        this.zFar = far;
        // The bulk setter always forces a rebuild. Zoom is left unchanged.
        matrixDirty = false;
    }

    public final void set(PerspectiveProjection value) {
        this.set(value.fovY, value.ratio, value.zNear, value.zFar);
        this.setZoom(value.zoom);
    }

    public final void setFovY(float value) {
        // The cached matrix is invalidated only when the value actually changes.
        this.matrixDirty &= (this.fovY == value);
        this.fovY = value;
    }

    public final void setRatio(float value) {
        this.matrixDirty &= (this.ratio == value);
        this.ratio = value;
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
