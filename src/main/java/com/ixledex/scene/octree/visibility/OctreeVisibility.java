/*
 * Recomputes which octree nodes are drawn whenever the camera's view matrix changes. update takes
 * the camera position from the inverted view matrix, resets every node to hidden and culled, then
 * traverses the tree. In that traversal it culls nodes against the frustum and splits visible
 * nodes near the viewer. A balancing loop then splits any visible neighbour more than one level
 * coarser than a node, repeating until a pass splits nothing. Nodes of level 0 are never split, so
 * levels count down toward the finest nodes.
 */
package com.ixledex.scene.octree.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeFilter;
import com.ixledex.scene.octree.OctreeIteratorType;
import com.ixledex.scene.octree.TraversalStatus;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.util.Iterator;

public class OctreeVisibility<T> {

    /**
     * The six face neighbours, negative then positive for each axis, checked by the balancing
     * loop.
     */
    private static final Vec3i[] NEIGHBOR_OFFSETS = {
            new Vec3i(-1, 0, 0), new Vec3i(1, 0, 0),
            new Vec3i(0, -1, 0), new Vec3i(0, 1, 0),
            new Vec3i(0, 0, -1), new Vec3i(0, 0, 1)
    };

    /**
     * View matrix of the previous update; comparing it with the new one skips all work while the
     * camera neither moves nor turns.
     */
    private final Mat4x4 lastView;
    private final Vec3 lastPosition;
    /**
     * Camera position in world space, read from the translation of the inverted view matrix.
     */
    private final Vec3 viewPosition;
    private final Octree<T> root;

    public OctreeVisibility(Octree<T> root) {
        this.lastView = new Mat4x4();
        this.lastPosition = new Vec3();
        this.viewPosition = new Vec3();
        this.root = root;
    }

    /**
     * This method hides all visible octree, is trying to reset parts of the current tree to the
     * last subdivision level.
     *
     * @param tree Current tree.
     */
    private static void hideOctree(Octree tree, TraversalStatus status) {
        // Every node starts hidden and culled, so only nodes the culling pass reaches and accepts
        // end up visible.
        tree.setVisible(false);
        tree.setCulled(true);
    }

    /**
     * Decides for one node whether it is culled, shown as a leaf or split. A node that is not
     * split clears status.recursive; a split node leaves it untouched.
     */
    private void cullOrSubdivide(boolean subdivide, Frustum frustum, Octree tree, TraversalStatus status) {
        boolean subdivideNow = false;
        boolean visible = false;
        if (subdivide) {
            // update only calls this with subdivide true, so culling uses the axis-aligned box and
            // the distance rule below.
            final Box volume = (Box) tree.getVolume(VolumeOptions.axisAligned(VolumeType.BOX));
            visible = volume.insideFrustum(frustum);
            tree.setCulled(!visible);

            subdivideNow = visible && tree.getLevel() > 0;
            if (subdivideNow) {
                // Subdivide near objects
                if (!tree.getBounds().containsPoint(this.viewPosition)) {
                    final Vec3 center = new Vec3();
                    volume.getCenter(center);
                    center.subtract(this.viewPosition, center);
                    final float distanceSqr = center.magnitudeSqr();
                    final float diff = MathFunc.max(
                            volume.getMax().x - volume.getMin().x,
                            volume.getMax().z - volume.getMin().z);
                    final float viewSqr = diff * diff;
                    subdivideNow = distanceSqr < viewSqr;
                }
            }
        } else {
            // This branch splits only the visible node that contains the viewer, regardless of
            // distance.
            visible = tree.getVolume(VolumeOptions.axisAligned(VolumeType.DEFAULT)).insideFrustum(frustum);
            tree.setCulled(!visible);

            // Subdivide the visible tree containing the view position
            subdivideNow = visible && (tree.getLevel() > 0 & tree.getBounds().containsPoint(this.viewPosition));
        }

        // A split node itself becomes invisible and only its new children can be shown.
        if (subdivideNow) {
            tree.setVisible(false);
            tree.createChilds();
        } else {
            tree.setVisible(visible);
            status.recursive = false;
        }
    }

    /**
     * Balancing filter: recursion goes below only nodes that are not visible, and the result is
     * true for nodes under minLevel[0] or culled.
     */
    private static boolean skipNode(int[] minLevel, Octree tree, TraversalStatus status) {
        status.recursive = !tree.isVisible();
        return tree.getLevel() < minLevel[0] || tree.isCulled();
    }

    public boolean update(Frustum frustum) {
        // Get latest changed camera view (position and orientation based) and its origins position.
        this.lastPosition.set(this.viewPosition);
        final Mat4x4 view = new Mat4x4();
        frustum.getView(view);
        // Inverting the view matrix gives the camera-to-world transform, whose translation is the
        // camera position.
        view.inverse(view);
        view.getTranslationWorld(this.viewPosition);
        // The whole matrix is compared, so turning the camera without moving also triggers
        // recomputation.
        final boolean changed = !this.lastView.equals(view);
        this.lastView.set(view);

        if (changed) {
            this.root.visit(this.viewPosition);

            // This is very important! We need to hide all culled trees, to check visibility in scene traversal!
            this.root.traverse((tree, status) -> hideOctree(tree, status));

            // ##########################################
            // ############## CULLING + LOD TRAVERSAL
            // ##########################################

            // Find scene graph (volumes inside viewing range)
            this.root.traverse((tree, status) -> this.cullOrSubdivide(true, frustum, tree, status));

            // ##########################################
            // ############## CULLING CHECK LEVEL COMPATIBILITY
            // ##########################################

            int[] minLevel = {0};
            // minLevel is a one-element array so the lambda sees the values written inside the
            // loop below.
            final OctreeFilter skipFilter = (tree, status) -> skipNode(minLevel, tree, status);

            boolean invalid;
            // Passes repeat until one splits nothing, because each split makes finer nodes whose
            // own neighbours may now differ by more than one level.
            do {
                // Each neighbor should not have more than one level difference
                invalid = false;
                Iterator<Octree<T>> iter = this.root.iterator(OctreeIteratorType.LEVEL_ORDER_REVERSE, skipFilter);
                // Starting above the root level keeps a pass from stopping before its first split.
                int maxLevel = this.root.getLevel() + 1;
                while (iter.hasNext()) {
                    Octree<T> tree = iter.next();
                    int level = tree.getLevel();
                    // After a split, the pass stops at the first node whose level reaches
                    // maxLevel, and the do-while starts a fresh iteration.
                    if (invalid && level >= maxLevel) {
                        break;
                    }

                    // Check the six direct neighbors (subdivide on invalid level)
                    for (int index = 0; index < 6; ++index) {
                        Octree<T> neighbor = tree.neighbor(NEIGHBOR_OFFSETS[index], false);
                        // Find first visible tree at the correct level
                        while (neighbor != null && (!neighbor.isVisible() || neighbor.isCulled())) {
                            neighbor = neighbor.getParent();
                        }

                        // Split, if more than one level difference (recursively!)
                        if (neighbor != null && neighbor.getLevel() > level + 1) {
                            neighbor.setVisible(false);
                            neighbor.createChilds();
                            // New children are marked visible and unculled so later neighbour
                            // checks find them instead of their parent.
                            for (int childIndex = 0; childIndex < neighbor.getMaxNumChilds(); ++childIndex) {
                                Octree<T> child = neighbor.getChild(childIndex);
                                child.setVisible(true);
                                child.setCulled(false);
                            }

                            // maxLevel drops to the new children's level, the neighbour's level
                            // minus one.
                            maxLevel = MathFunc.min(maxLevel, neighbor.getLevel() - 1);
                            invalid = true;
                        }
                    }

                    // The filter reads minLevel[0] on later calls, so nodes below maxLevel are
                    // skipped from then on.
                    minLevel[0] = maxLevel;
                }
            } while (invalid);
        }

        // True exactly when the view changed and visibility was recomputed.
        return changed;
    }

}
