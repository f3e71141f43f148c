/*
 * Predicate on a node and its traversal status, passed to Octree.iterator.
 */
package com.ixledex.scene.octree;

@FunctionalInterface
public interface OctreeFilter<T>  {

    boolean filter(Octree<T> octree, TraversalStatus status);

}
