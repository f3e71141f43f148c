/*
 * Computes per-triangle tangent and bitangent vectors from positions and texture coordinates, and
 * makes per-vertex tangents perpendicular to their normals. The instance holds scratch vectors
 * that computeTangentBasis overwrites on each call, so concurrent calls need separate instances.
 */
package collada;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

public final class TangentBasisCalculator {
    /**
     * After computeTangentBasis runs, edge1 and edge2 hold the triangle's two position edges, both
     * measured from its first vertex.
     */
    public final Vec3 edge1 = new Vec3();
    public final Vec3 tempVertex1 = new Vec3();
    public final Vec3 edge2 = new Vec3();
    private final Vec3 tempVertex2 = new Vec3();
    private final Vec2 uvEdge1 = new Vec2();
    private final Vec2 tempUv1 = new Vec2();
    private final Vec2 uvEdge2 = new Vec2();
    private final Vec2 tempUv2 = new Vec2();

    public TangentBasisCalculator() {
    }

    /**
     * Removes the normal's component from each tangent and renormalizes it, which assumes
     * unit-length normals: n (0,0,1) and t (1,0,1) give (1,0,0). Entries where either vector has
     * zero length are left unchanged.
     */
    public static void orthogonalizeTangents(int tangentCount, Vec3Array normals, Vec3Array tangents) {
        var normalV = new Vec3();
        var tangentV = new Vec3();

        for (int i = 0; i < tangentCount; ++i) {
            normals.get(i, normalV);
            tangents.get(i, tangentV);
            if (normalV.magnitudeSqr() != 0.0F && tangentV.magnitudeSqr() != 0.0F) {
                normalV.multiply(normalV.dot(tangentV));
                tangentV.subtract(normalV);
                tangentV.normalize();
                tangents.set(i, tangentV);
            }
        }

    }

    /**
     * The same three indices look up both positions and uvs, so both arrays must be indexed per
     * vertex alike. Tangent = (e1·dv2 − e2·dv1)/det and bitangent = (e2·du1 − e1·du2)/det. With e1
     * (1,0,0), e2 (0,1,0) and UV edges (1,0) and (0,1), det is 1, giving tangent (1,0,0) and
     * bitangent (0,1,0). A null bitangentOut skips the bitangent.
     */
    public final void computeTangentBasis(Vec3Array positions, Vec2Array uvs, int[] trianglePositionIndices, Vec3 tangentOut, Vec3 bitangentOut) {
        int i0 = trianglePositionIndices[0];
        int i1 = trianglePositionIndices[1];
        int i2 = trianglePositionIndices[2];
        var edge1 = positions.get(i1, this.edge1);
        positions.get(i0, this.tempVertex1);
        edge1.subtract(this.tempVertex1);
        var edge2 = positions.get(i2, this.edge2);
        positions.get(i0, this.tempVertex2);
        edge2.subtract(this.tempVertex2);
        var uvEdge1 = uvs.get(i1, this.uvEdge1);
        uvs.get(i0, this.tempUv1);
        uvEdge1.subtract(this.tempUv1);
        var uvEdge2 = uvs.get(i2, this.uvEdge2);
        uvs.get(i0, this.tempUv2);
        uvEdge2.subtract(this.tempUv2);
        float du1 = uvEdge1.x;
        float dv1 = uvEdge1.y;
        float du2 = uvEdge2.x;
        float dv2 = uvEdge2.y;
        float det = du1 * dv2 - dv1 * du2;
        // A degenerate UV triangle leaves the result unscaled
        float invDet = 1.0F;
        if (det != 0.0F) {
            invDet = 1.0F / det;
        }
        tangentOut.multiply(edge1, dv2);
        tangentOut.addScale(tangentOut, edge2, -dv1);
        tangentOut.multiply(invDet);

        if (bitangentOut != null) {
            bitangentOut.multiply(edge2, du1);
            bitangentOut.addScale(bitangentOut, edge1, -du2);
            bitangentOut.multiply(invDet);
        }

    }
}
