/*
 * Keeps a stack of composed model matrices, plus a parallel stack of matching normal matrices. It
 * transforms vertices by the top of each stack and tests volumes against an optional frustum. Each
 * push must be paired with a pop so that both stacks stay the same depth.
 */
package com.ixledex.shape.builder;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;

public class VertexTransformer {
    private MatrixStack matrixStack = new MatrixStack();
    private MatrixStack normalStack = new MatrixStack();
    private Vec3 positionScratch = new Vec3();
    private Vec3 normalScratch = new Vec3();
    private final Frustum frustum;

    public VertexTransformer(Frustum frustum) {
        this.frustum = frustum;
    }

    public Frustum getFrustum() {
        return frustum;
    }

    public boolean isCulled(IVolume<?> volume) {
        if (frustum == null) return false;
        // A null frustum never culls. With transforms pushed, the volume is wrapped in an
        // OrientedVolume using the top matrix before the frustum test.
        return !matrixStack.isEmpty() ? !OrientedVolume.of(volume, matrixStack.peek()).insideFrustum(frustum) : !volume.insideFrustum(frustum);
    }

    public void pop() {
        matrixStack.pop();
        normalStack.pop();
    }

    public void push(Mat4x4 transform) {
        // A new stack level is composed with transform. Its result is copied onto the normal stack
        // and then replaced by its inverse-transpose.
        matrixStack.push();
        matrixStack.multiply3x4(transform);
        normalStack.push(matrixStack.peek());
        try {
            // The inverse-transpose keeps normals perpendicular under non-uniform scale. If it
            // throws, the error is swallowed and the normal matrix stays a copy of the position
            // matrix.
            normalStack.peek().inverseTranspose(normalStack.peek());
        } catch(Throwable t) {
            // ignore
        }
    }

    public Vec3 transformNormal(Vec3 normal) {
        // Returns the shared scratch vector, which the next call overwrites. With an empty stack,
        // the input itself is returned.
        return (!normalStack.isEmpty()) ? normalStack.peek().multiply(normalScratch, normal) : normal;
    }

    public Vec3 transformPosition(Vec3 vec) {
        return (!matrixStack.isEmpty()) ? matrixStack.peek().multiply(positionScratch, vec) : vec;
    }
}
