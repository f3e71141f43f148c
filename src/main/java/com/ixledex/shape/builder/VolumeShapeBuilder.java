/*
 * Fits a bounding volume of the given type around a shape's transformed vertex positions. reserve
 * adds up the vertex counts, and the position array is created with that total at the first
 * vertex. Indices, primitives and vertex attributes are ignored, and offset is always 0.
 */
package com.ixledex.shape.builder;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeType;

public class VolumeShapeBuilder implements IShapeBuilder<IVolume<?>> {

    private final VertexTransformer transformer;
    private final VolumeType volumeType;
    private Vec3Array vertices;
    /**
     * vertexCount is the reserved total that sizes the array; vertexIndex counts the vertices
     * actually written and is the count passed to build.
     */
    private int vertexCount;
    private int vertexIndex;

    public VolumeShapeBuilder(VolumeType volumeType) {
        this.transformer = new VertexTransformer(null);
        this.volumeType = volumeType;
    }

    @Override
    public IVolume<?> build() {
        // Shapes may reserve more vertices than they write, so only the written ones count.
        return VolumeComputer.compute(volumeType, vertices, vertexIndex);
    }

    @Override
    public IShapeCuller getCuller() {
        return null;
    }

    public VertexTransformer getTransformer() {
        return transformer;
    }

    @Override
    public boolean isHasClr() {
        return false;
    }

    @Override
    public boolean isHasNrm() {
        return false;
    }

    @Override
    public boolean isHasUv() {
        return false;
    }

    @Override
    public void line(int i1, int i2) {
        // nothing to do
    }

    @Override
    public int offset(Batch.PolygonType polygonType) {
        return 0;
    }

    @Override
    public void point(int i1) {
        // nothing to do
    }

    @Override
    public void polygon(int... indices) {
        // nothing to do
    }

    @Override
    public void pop() {
        transformer.pop();
    }

    @Override
    public void push(Mat4x4 transform) {
        transformer.push(transform);
    }

    @Override
    public void quad(int i1, int i2, int i3, int i4) {
        // nothing to do
    }

    @Override
    public void reserve(int numVertices, int numIndices, Batch.PolygonType polygonType) {
        // Only reserves made before the first vertex affect the array's size, because the array is
        // created once.
        this.vertexCount += numVertices;
    }

    @Override
    public void triangle(int i1, int i2, int i3) {
        // nothing to do
    }

    @Override
    public void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color) {
        if (vertices == null) {
            // Capacity is fixed at the reserved sum: two shapes reserving 8 and 24 vertices get 32
            // slots. The total written must not exceed it.
            this.vertices = new Vec3Array(vertexCount);
        }
        // Stores the transformed position at the next slot and advances the written count.
        vertices.set(vertexIndex++, transformer.transformPosition(position));
    }
}
