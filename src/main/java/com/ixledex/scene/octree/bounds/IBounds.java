package com.ixledex.scene.octree.bounds;

import com.ixledex.math.Vec3;
import com.ixledex.visibility.IBoundable;

/**
 * Represents bounds to create a tree-like division.
 *
 * @param <T> Actual implementation.
 */
public interface IBounds<T extends IBounds<T>> extends IBoundable {

    int MAX_NUM_CHILDS_OCTREE = 8;
    int MAX_NUM_CHILDS_QUADTREE = 4;

    /**
     * Each axis is its own bit so that several axes can be combined into one mask with OR.
     */
    int AXIS_0 = 0x1;
    int AXIS_1 = 0x2;
    int AXIS_2 = 0x4;

    boolean containsPoint(Vec3 point);

    int getNumAxis();

    Vec3 getPointT(Vec3 point);

    /**
     * Each bit of index picks the lower or the higher half along one axis, giving up to
     * MAX_NUM_CHILDS_* children.
     */
    T subdivide(int index);

}
