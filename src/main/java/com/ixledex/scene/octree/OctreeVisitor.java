/*
 * Callback that Octree.traverse calls once per node, before its children; clearing
 * status.recursive skips that node's subtree.
 */
package com.ixledex.scene.octree;

@FunctionalInterface
public interface OctreeVisitor<T> {

    /**
     * Is called when visiting a node.
     * The traversal status is set to default values (recursive = true and stop = false).
     *
     * @param node The current visited node.
     * @param status The current traversal status. Use to stop processing or stop recursion on the children.
     */
    void visit(Octree<T> node, TraversalStatus status);

}
