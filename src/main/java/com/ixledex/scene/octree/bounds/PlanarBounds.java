/*
 * Two-axis bounds that split only x and z and keep y whole, so each node has four children as in a
 * quadtree.
 */
package com.ixledex.scene.octree.bounds;

import com.ixledex.math.Vec3;

public class PlanarBounds extends CartesianBounds<PlanarBounds> {

    public PlanarBounds(Range x, Range y, Range z) {
        super(x, y, z);
    }

    @Override
    public int getNumAxis() {
        return 2;
    }

    @Override
    public Vec3 getPointT(Vec3 point) {
        // y is reported as 0 because it is never subdivided.
        return new Vec3(this.x.t(point.x), 0f, this.z.t(point.z));
    }

    @Override
    public PlanarBounds subdivide(int index) {
        // Bit 0 of index picks the upper x half and bit 1 the upper z half, so index 3 gives both
        // upper halves and index 0 both lower ones.
        final Range newX = this.x.divide((index & 1) != 0);
        final Range newZ = this.z.divide((index & 2) != 0);
        return new PlanarBounds(newX, y, newZ);
    }

    @Override
    public String toString() {
        return "plane(" + x + ", " + y + ", " + z + ")";
    }

}
