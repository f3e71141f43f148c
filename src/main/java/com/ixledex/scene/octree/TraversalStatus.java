/*
 * Per-visit flags a visitor sets; Octree resets them before each visit call, so a choice never
 * carries over to the next node.
 */
package com.ixledex.scene.octree;

public class TraversalStatus {

    /**
     * Set to true to continue recursive traversal on children.
     * Is reset to true before every {@link OctreeVisitor#visit(Octree, TraversalStatus)} call.
     */
    public boolean recursive = true;

    /**
     * Set to true to completely stop the traversal at this node.
     */
    public boolean stop = false;

    public final void reset() {
        recursive = true;
        stop = false;
    }

}
