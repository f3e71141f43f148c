/*
 * The sink that shapes write into. It takes vertices and point, line, triangle, quad or polygon
 * indices, with a transform stack and an optional culler, and build returns the finished result of
 * type T.
 */
package com.ixledex.shape;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;

public interface IShapeBuilder<T> {

    /**
     * Index count for fanning a polygon into triangles: a pentagon gives 3*(5-2)=9. Fewer than
     * three vertices gives zero or a negative count.
     */
    static int polygonIndices(int numVertices) {
        return 3 * (numVertices - 2);
    }

    T build();

    IShapeCuller getCuller();

    boolean isHasClr();

    boolean isHasNrm();

    boolean isHasUv();

    void line(int i1, int i2);

    int offset(Batch.PolygonType polygonType);

    void point(int i1);

    void polygon(int... indices);

    void pop();

    void push(Mat4x4 transform);

    void quad(int i1, int i2, int i3, int i4);

    void reserve(int numVertices, int numIndices, Batch.PolygonType polygonType);

    void triangle(int i1, int i2, int i3);

    void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color);

}
