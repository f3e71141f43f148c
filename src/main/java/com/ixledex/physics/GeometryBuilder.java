/*
 * Gathers triangles that native code sends one at a time and turns them into GeometryData. Native
 * code calls setVertex for slots 0 to 2 and then storeTriangle, which turns the three corners into
 * indices through HashVec3 and records them as one triangle. build then writes the hashed
 * positions and the collected index triples into a new GeometryData.
 */
package com.ixledex.physics;

import com.ixledex.math.Vec3;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.HashVec3;
import com.ixledex.util.Array;

public final class GeometryBuilder {
  private final HashVec3 vertexHash;
  private final Array<int[]> triangles;
  /**
   * Three reusable corner slots that storeTriangle reads; setVertex overwrites them for each
   * triangle.
   */
  private final Vec3[] vertices;

  public GeometryBuilder() {
    this.vertexHash = new HashVec3(512);
    this.triangles = new Array<int[]>();
    this.vertices = new Vec3[3];

    this.vertices[0] = new Vec3();
    this.vertices[1] = new Vec3();
    this.vertices[2] = new Vec3();
  }

  public final GeometryData build() {
    VertexData vertexData = new VertexData();
    // The positions come from the vertex hash, so the triangle indices point into this array.
    vertexData.positions = this.vertexHash.build();

    Faces faces = new Faces(this.triangles.size());
    for (int i = 0, size = this.triangles.size(); i < size; ++i) {
      // Triangle i in the list becomes face i.
      faces.set(i, this.triangles.get(i));
    }

    FaceData faceData  = new FaceData(faces, vertexData);
    GeometryData result = new GeometryData(faceData, -1);

    return result;
  }

  /**
   * vertexIndex must be 0, 1 or 2, because the slot array has three entries.
   */
  public final void setVertex(int vertexIndex, float x, float y, float z) {
    this.vertices[vertexIndex].set(x, y, z);
  }

  public final int[] storeTriangle() {
    int[] result = new int[3];
    for (int i = 0; i < 3; ++i) {
      // The index is the one HashVec3.add returns for that corner.
      result[i] = this.vertexHash.add(this.vertices[i]);
    }

    this.triangles.add(result);

    // The same array that is stored is returned, so changing it also changes the triangle that
    // build will emit.
    return result;
  }
}
