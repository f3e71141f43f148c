/*
 * Collects triangle output from shapes into a Mesh named "generated". Transformed positions go
 * into a VertexDataBuilder, each polygon's indices go into face storage, and build converts the
 * stored faces with per-face lighting. offset records the polygon type, and vertex and polygon
 * store data only while that type is TRIANGLES, so offset must be called before writing. uv,
 * normal and color are never stored, whatever the flags say. Lines, points and reserve are
 * ignored.
 */
package com.ixledex.shape.builder;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexDataBuilder;
import com.ixledex.model.reader.util.VertexIndexed;
import com.ixledex.renderer.Batch;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.util.Array;

public class MeshShapeBuilder implements IShapeBuilder<Mesh> {

    private final VertexTransformer transformer;
    private final boolean hasUv;
    private final boolean hasNrm;
    private final boolean hasClr;
    private final GeometryIndexed.FaceStorage faceStorage;
    private final VertexDataBuilder vertexDataBuilder;
    private final VertexIndexed.Array vertexIndexArray;
    /**
     * Fixed per-face lighting, passed to convertGeometry with 0.0f.
     */
    private final LightingMode lightingMode = LightingMode.PerFace;
    private Batch.PolygonType polygonType;

    public MeshShapeBuilder(boolean hasUv, boolean hasNrm, boolean hasClr) {
        this.faceStorage = new GeometryIndexed.FaceStorage();
        this.vertexDataBuilder = new VertexDataBuilder(false, false, false);
        this.vertexIndexArray = new VertexIndexed.MultipleIndexArray();
        // No frustum is given, so the transformer never culls, which matches getCuller returning
        // null.
        this.transformer = new VertexTransformer(null);
        this.hasUv = hasUv;
        this.hasNrm = hasNrm;
        this.hasClr = hasClr;
    }

    @Override
    public Mesh build() {
        Mesh mesh = new Mesh();
        mesh.name = "generated";
        Array<GeometryData> geometryData = faceStorage.convertGeometry(lightingMode, 0.0f, vertexDataBuilder);
        mesh.getGeometries().addAll(geometryData);
        return mesh;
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
        return hasClr;
    }

    @Override
    public boolean isHasNrm() {
        return hasNrm;
    }

    @Override
    public boolean isHasUv() {
        return hasUv;
    }

    @Override
    public void line(int i1, int i2) {
        /* ignore */
    }

    @Override
    public int offset(Batch.PolygonType polygonType) {
        // Remembers the type that gates later writes. It returns the current position count, so a
        // shape's local index maps to the next position added: after 8 positions, a shape's vertex
        // 2 becomes index 10.
        this.polygonType = polygonType;
        return vertexDataBuilder.positions.size();
    }

    @Override
    public void point(int i1) {
    /* ignore */
    }

    @Override
    public void polygon(int... indices) {
        // Until offset has been called with TRIANGLES, polygons are dropped. vertex uses the same
        // gate, so positions and indices stay aligned.
        if (polygonType != Batch.PolygonType.TRIANGLES) return;
        for (int idx : indices) {
            // -1 fills every attribute slot except the position, since only positions are stored.
            vertexIndexArray.addVertex(idx, -1, -1, -1, -1, -1);
        }
        // All faces go into the storage group keyed -1 with id -1L.
        faceStorage.getStorage(-1).storePolygon(-1L, vertexIndexArray, vertexDataBuilder.positions);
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
        // The quad is stored as one four-index polygon rather than split into triangles here.
        polygon(i1, i2, i3, i4);
    }

    @Override
    public void reserve(int numVertices, int numIndices, Batch.PolygonType polygonType) {
        /* ignore */
    }

    @Override
    public void triangle(int i1, int i2, int i3) {
        polygon(i1, i2, i3);
    }

    @Override
    public void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color) {
        // Same gate as polygon. Only the transformed position is kept.
        if (polygonType != Batch.PolygonType.TRIANGLES) return;
        final Vec3 transformedPos = transformer.transformPosition(position);
        vertexDataBuilder.addPosition(transformedPos);
    }
}
