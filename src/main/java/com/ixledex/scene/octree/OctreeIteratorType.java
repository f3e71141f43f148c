/*
 * Selects which iterator class Octree.iterator builds for a walk.
 */
package com.ixledex.scene.octree;

public enum OctreeIteratorType {
    PRE_ORDER, LEVEL_ORDER, LEVEL_ORDER_REVERSE
}
