package com.ixledex.scene.octree.util;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3i;
import com.ixledex.scene.octree.Octree;

/**
 * Computes scale differences of adjacent octrees with different scales (e.g. neighbors of octrees
 * created by using level of details (LOD) or subdivisions).
 */
public class OctreeAdjacency {

    public float xNeg;
    public float xPos;
    public float yNeg;
    public float yPos;
    public float zNeg;
    public float zPos;

    /**
     * Finds the first parent (including itself) octree which is visible and not culled.
     *
     * @param tree Tree to scan.
     * @param <T>  Kind of octree.
     * @return {null} if all (grand-)parent are not existent or invisible, else the visible parent
     * of any level.
     */
    private static <T> Octree<T> findVisibleAncestor(Octree<T> tree) {
        // Find first visible tree at the correct level
        while (tree != null && (!tree.isVisible() || tree.isCulled())) {
            // Climbs toward the root. Ends at null when no ancestor is both visible and unculled.
            tree = tree.getParent();
        }
        return tree;
    }

    /**
     * Stores one scale factor per face, 2^(own level - neighbour level), taken from the nearest
     * visible, unculled neighbour or ancestor of that neighbour. At level 2, a neighbour at level
     * 1 gives 2 and one at level 3 gives 0.5. A face with no such neighbour gets 1.
     */
    public <T> void compute(Octree<T> tree) {
        // Get visible neighbors or closest visible parents
        final Octree<T> negXTree = findVisibleAncestor(tree.neighbor(Vec3i.X_NEG, false));
        final Octree<T> posXTree = findVisibleAncestor(tree.neighbor(Vec3i.X_POS, false));
        final Octree<T> negYTree = findVisibleAncestor(tree.neighbor(Vec3i.Y_NEG, false));
        final Octree<T> posYTree = findVisibleAncestor(tree.neighbor(Vec3i.Y_POS, false));
        final Octree<T> negZTree = findVisibleAncestor(tree.neighbor(Vec3i.Z_NEG, false));
        final Octree<T> posZTree = findVisibleAncestor(tree.neighbor(Vec3i.Z_POS, false));

        // This must be computed after the visibility pass, since it reads the visible and culled
        // flags.
        final int level = tree.getLevel();
        this.xNeg = negXTree == null ? 1f : MathFunc.pow(2f, level - negXTree.getLevel());
        this.xPos = posXTree == null ? 1f : MathFunc.pow(2f, level - posXTree.getLevel());
        this.yNeg = negYTree == null ? 1f : MathFunc.pow(2f, level - negYTree.getLevel());
        this.yPos = posYTree == null ? 1f : MathFunc.pow(2f, level - posYTree.getLevel());
        this.zNeg = negZTree == null ? 1f : MathFunc.pow(2f, level - negZTree.getLevel());
        this.zPos = posZTree == null ? 1f : MathFunc.pow(2f, level - posZTree.getLevel());
    }

}
