/*
 * Writes shapes into a Batch. Positions and normals are transformed through a VertexTransformer.
 * The batch is allocated only at the first write, with the uv count and normal and color flags
 * given here, so earlier reserve calls reach an unallocated batch. When a frustum is given, the
 * builder also acts as its own culler. build rewinds and returns the same batch each time.
 */
package com.ixledex.shape.builder;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IVolume;

public class BatchShapeBuilder implements IShapeBuilder<Batch>, IShapeCuller {

    private final Batch batch;
    private final int numUv;
    private final boolean hasNrm;
    private final boolean hasClr;
    private final VertexTransformer transformer;
    private final IShapeCuller culler;

    public BatchShapeBuilder(Batch batch, int numUv, boolean hasNrm, boolean hasClr, Frustum frustum) {
        this.batch = batch;
        this.numUv = numUv;
        this.hasNrm = hasNrm;
        this.hasClr = hasClr;
        this.transformer = new VertexTransformer(frustum);
        // Without a frustum getCuller returns null, so no culling is offered. With one, volumes
        // are tested against it through the transformer's current matrix.
        this.culler = (frustum == null) ? null : this;
    }

    /**
     * Allocation is deferred to the first line, point, triangle, quad, polygon or vertex call.
     * reserve does not trigger it.
     */
    private Batch ensureAllocated() {
        if (!batch.isAllocated()) {
            batch.alloc(numUv, hasNrm, hasClr);
        }
        return batch;
    }

    @Override
    public Batch build() {
        // The same batch instance is returned on every call, after a rewind.
        batch.rewind();
        return batch;
    }

    public Batch getBatch() {
        return batch;
    }

    @Override
    public IShapeCuller getCuller() {
        return culler;
    }

    public int getNumUv() {
        return numUv;
    }

    public VertexTransformer getTransformer() {
        return transformer;
    }

    @Override
    public boolean isCulled(IVolume<?> volume) {
        return transformer.isCulled(volume);
    }

    @Override
    public boolean isHasClr() {
        return hasClr;
    }

    @Override
    public boolean isHasNrm() {
        return hasNrm;
    }

    @Override
    public boolean isHasUv() {
        return (numUv > 0);
    }

    @Override
    public void line(int i1, int i2) {
        ensureAllocated().putLine(i1, i2);
    }

    /**
     * polygonType is ignored. Before allocation nothing has been written, so the offset is 0;
     * after it, the offset is the number of vertices written, which shapes add to their local
     * indices.
     */
    @Override
    public int offset(Batch.PolygonType polygonType) {
        if (!batch.isAllocated()) {
            return 0;
        } else {
            return batch.getNumVerticesWritten();
        }
    }

    @Override
    public void point(int i1) {
        ensureAllocated().putPoint(i1);
    }

    @Override
    public void polygon(int... indices) {
        ensureAllocated();
        // Fan triangulation from indices[0]. Example: [a,b,c,d,e] runs with i=0..2 and gives
        // (a,b,c), (a,c,d), (a,d,e). Since i+2 < c, the modulo never wraps. Fewer than three
        // indices writes no triangle.
        for (int i = 0, c = indices.length; i < c - 2; i += 1) {
            int i2 = (i+1) % c;
            int i3 = (i+2) % c;
            batch.putTriangle(indices[0], indices[i2], indices[i3]);
        }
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
        ensureAllocated().putQuadAsTriangle(i1, i2, i3, i4);
    }

    @Override
    public void reserve(int numVertices, int numIndices, Batch.PolygonType polygonType) {
        batch.reserve(numVertices, numIndices, polygonType);
    }

    @Override
    public void triangle(int i1, int i2, int i3) {
        ensureAllocated().putTriangle(i1, i2, i3);
    }

    @Override
    public void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color) {
        // The transformer returns its scratch vectors, which are overwritten on its next call, so
        // each result is passed to out right away. A null normal stays null instead of being
        // transformed.
        BatchUtil out = BatchUtil.get();
        ensureAllocated().putVertex(
                out.pos(transformer.transformPosition(position)),
                uv,
                (normal==null) ? null : out.n(transformer.transformNormal(normal)),
                out.c(color)
        );
    }
}
