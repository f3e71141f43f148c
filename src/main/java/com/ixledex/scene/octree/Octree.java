/*
 * Builds a sparse spatial tree lazily: nodes appear only through visit, neighbor with create, or
 * createChilds, while find only looks up existing ones. Each node's id holds its level and integer
 * coordinates on the root's level-0 grid. A node at level l has coordinate bits set only at
 * position l and above, so descending reads one bit per axis per level to pick the child. traverse
 * hands each node to a visitor whose TraversalStatus decides whether its children are walked.
 */
package com.ixledex.scene.octree;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.scene.octree.bounds.IBounds;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

import java.util.Iterator;

import collada.EagerOctreeIterator;
import collada.OctreeFilterIterator;
import collada.PreOrderOctreeIterator;

/**
 * The octree divides a part of space into volumes called cells or octants.
 * It is implemented as tree structure by holding references to its children
 * (four for planar bounds, eight for 3D bounds).
 *
 * To find a specific octree (at a given level) call the root of the octree with the id of the desired octree.
 * The bits of the id at the level of each node select the child containing the position
 * and the query continues with this child.<br>
 * <br>
 * The octree supports different bounding volumes by implementing the {@link IBounds} interface.
 */
public final class Octree<T> implements IBoundable {

    /**
     * Slot i holds the child whose index bits createChild encoded; empty slots stay null, and the
     * length (4 or 8) is what getMaxNumChilds reports.
     */
    private final Octree<T>[] children;
    private final Octree<T> parent;
    private final IBounds<?> bounds;
    /**
     * Equals 2^(level+1); toId and neighbor use size >> 1, which is 2^level, the width of this
     * node in level-0 cells. Level 3 gives size 16 and width 8.
     */
    private final int size;

    private final OctreeId.ImmutableOctreeId id;
    private T data;

    /**
     * Counts created children; isLeaf is true only while it is 0.
     */
    private int childCount = 0;

    private boolean visible = true;

    private boolean culled = false;

    private Octree(Octree<T> parent, IBounds<?> bounds, OctreeId.ImmutableOctreeId id) {
        this.parent = parent;
        this.bounds = bounds;
        this.id = id;
        this.children = new Octree[1 << bounds.getNumAxis()];
        this.size = 2 << id.level;
    }

    /**
     * Picks the child slot for a packed id by reading the coordinate bit at position level - 1,
     * the bit that splits this node's children. With 8 children at level 3 the bit is 4: x = 5, y
     * = 0, z = 2 give bits 1, 0, 0, so index 1. With 4 children y is ignored and z moves to bit 1.
     */
    private int childIndex(long id) {
        int nextLevel = this.id.level - 1;
        int levelPointer = 1 << nextLevel;

        // Remap the required grid size to the current cell byte so we can perform a normal comparison to test child location.
        int x = (OctreeId.unpackX(id) & levelPointer) >> nextLevel;
        int z = (OctreeId.unpackZ(id) & levelPointer) >> nextLevel;

        int index = getMaxNumChilds() == 8 ? (((OctreeId.unpackY(id) & levelPointer) >> nextLevel) << 1) | (z << 2) | x : (z << 1) | x;
        return index;
    }

    /**
     * Converts a point into a packed level-0 id by scaling the value from bounds.getPointT by
     * 2^level of the root and truncating; at root level 4, a component of 0.5 becomes 8.
     */
    private long toId(Vec3 point) {
        assertRoot();
        point = bounds.getPointT(point);
        // Store the poss as if it were in a 2^nth sized grid. Creates valid lookup values that can be compared to other positions on the grid.
        return OctreeId.pack((int) (point.x * (size >> 1)), (int) (point.y * (size >> 1)), (int) (point.z * (size >> 1)), 0);
    }

    /**
     * Derives the child id from this node's id: the level drops by one, and index bit 0 sets that
     * level's bit of x, bit 1 sets y (z with 4 children), and bit 2 sets z. This is the layout
     * childIndex reads back. The same index goes to bounds.subdivide, so id and bounds agree only
     * if subdivide numbers its parts the same way.
     */
    private Octree<T> createChild(int i) {
        if (getLevel() <= 0) {
            throw new IllegalStateException("Level 0 is not subdivisable");
        }
        final OctreeId.MutableOctreeId mutableId = id.mutable();
        mutableId.level--;
        int halfSize = 1 << mutableId.level; // the child in the next level has a size of the parent size dived by two except the level is 0, where the size is 1
        // The child's bit must still be clear in the parent, since a node at level l only has bits
        // at l and above.
        if((mutableId.locX & halfSize) != 0 || (mutableId.locY & halfSize) != 0 || (mutableId.locZ & halfSize) != 0) {
            throw new RuntimeException();
        }
        mutableId.locX |= (i & 1) != 0 ? halfSize : 0;
        if (getMaxNumChilds() == 8) {
            mutableId.locY |= (i & 2) != 0 ? halfSize : 0;
            mutableId.locZ |= (i & 4) != 0 ? halfSize : 0;
        } else {
            mutableId.locZ |= (i & 2) != 0 ? halfSize : 0;
        }

        final IBounds<?> childBounds = bounds.subdivide(i);
        final Octree<T> child = new Octree<>(this, childBounds, mutableId.immutable());

        if (children[i] != null) {
            throw new IllegalStateException("The child is already create at index: " + i);
        }

        children[i] = child;
        childCount++;

        return child;
    }

    /**
     * Descends from this node to the level in the id's low byte, creating any missing child along
     * the path. The target must lie inside this node, at a level no higher than its own. Bits
     * below the target level are never read, so unaligned coordinates still reach the containing
     * cell.
     */
    private Octree<T> findOrCreate(long id) {
        Octree<T> node = this;
        while (node.id.level != (int) (id & 0x0000_0000_0000_00FFL)) {
            int childIndex = node.childIndex(id);
            final Octree<T> child = node.children[childIndex];
            if (child == null) {
                node = node.createChild(childIndex);
            } else {
                node = child;
            }
        }
        return node;
    }

    // walks down to the node with the given id; a missing child yields null or the deepest existing node
    private static <T> Octree<T> findNode(Octree<T> parent, long id, boolean nullIfMissing) {
        Octree<T> node = parent;
        while (node.id.level != (int) (id & 0x0000_0000_0000_00FFL)) {
            int childIndex = node.childIndex(id);
            final Octree<T> child = node.children[childIndex];
            if (child == null) {
                return nullIfMissing ? null : node;
            }
            node = child;
        }
        return node;
    }

    private void assertRoot() {
        if (parent != null) {
            throw new IllegalStateException("This octree is not the root octree");
        }
    }

    /**
     * Resets the status, visits this node, and descends only if the visitor left recursive true,
     * taking children in slot order. Each child enters through traversePreOrder, which makes its
     * own TraversalStatus, so a choice made for one node never reaches its siblings.
     */
    private void traverseNode(OctreeVisitor<T> visitor, TraversalStatus status) {

        status.reset();
        visitor.visit(this, status);

        if(!status.recursive) {
            return;
        }

        for(int i = 0; i < children.length; i++) {

            Octree<T> child = children[i];

            if(child != null) {
                child.traversePreOrder(visitor);
            }

        }

    }

    /**
     * Level 15 is the cap because the root grid then spans 2^15 coordinates per axis, which fits
     * in the 16 bits OctreeId.pack keeps.
     */
    public static <T> Octree<T> create(IBounds<?> bounds, int level) {
        if (level > 15) {
            throw new IllegalArgumentException("Level must be at most 15");
        }
        final OctreeId.ImmutableOctreeId id = new OctreeId.ImmutableOctreeId(0, 0, 0, level);
        return new Octree<>(null, bounds, id);
    }

    public final void createChilds() {
        final int maxChilds = getMaxNumChilds();
        // Existing children are kept; the childCount check ends the loop once all slots are
        // filled.
        for(int i = 0; childCount < maxChilds && i < maxChilds; i++) {
            final Octree<T> child = children[i];
            if(child == null) {
                createChild(i);
            }
        }

    }

    /**
     * Finds an existing Octree by the given id.
     *
     * @return The found Octree or null if it does not exist.
     */
    public final Octree<T> find(long id) {
        return findNode(this, id, true);
    }

    public final IBounds<?> getBounds() {
        return bounds;
    }

    public final Octree<T> getChild(int index) {
        return children[index];
    }

    public final T getData() {
        return data;
    }

    public final int getDepth() {
        // Levels counted down from the root: root level 5 and own level 2 give depth 3.
        return getRoot().getLevel() - getLevel();
    }

    public final long getId() {
        return id.pack();
    }

    public final int getLevel() {
        return id.level;
    }

    public final int getMaxNumChilds() {
        return children.length;
    }

    public final Octree<T> getParent() {
        return parent;
    }

    public final Octree<T> getRoot() {
        Octree<T> node = this;
        while (true) {
            final Octree<T> parent = node.parent;
            if (parent == null) {
                return node;
            }
            node = parent;
        }
    }

    @Override
    public final IVolume<?> getVolume(int hints) {
        // Data that implements IBoundable supplies the volume; otherwise the cell bounds do.
        Object data = this.data;
        // data is a geometry object get its bounds
        if(data instanceof IBoundable) {
            return ((IBoundable) data).getVolume(hints);
        }
        // otherwise return the octree bounds
        return bounds.getVolume(hints);
    }

    public final boolean isCulled() {
        return culled;
    }

    public final boolean isLeaf() {
        return childCount == 0;
    }

    public final boolean isRoot() {
        return parent == null;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final Iterator<Octree<T>> iterator(OctreeIteratorType octreeIteratorType, OctreeFilter<T> octreeFilterFn) {
        switch (octreeIteratorType) {
            case PRE_ORDER:
                return new PreOrderOctreeIterator<>(this, octreeFilterFn);
            case LEVEL_ORDER:
                return new OctreeFilterIterator<>(this, octreeFilterFn);
            case LEVEL_ORDER_REVERSE:
                return new EagerOctreeIterator<>(this, octreeFilterFn);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Finds the node at this level that lies next to this one, stepping by the sign of each
     * neighborVector component (its size is ignored), or returns null beyond the root grid. With
     * create true, missing nodes on the path are built. Otherwise the deepest existing node on the
     * path is returned, which may be a coarser cell.
     */
    public final Octree<T> neighbor(Vec3i neighborVector, boolean create) {

        // calculate the neighbor id by offsetting the current id
        final int[] targetPos = new int[3];
        // the number of cells along each axis of the root's grid
        final int gridSize = 1 << getRoot().getLevel();

        // iterate over all axis and update the neighbor vector and the result coordinates
        for (int axis = 0; axis < 3; axis++) {

            final int axisVecValue = neighborVector.get(axis);
            final int axisCoord = id.loc(axis);

            // A positive step adds the cell width 2^level, reaching the next aligned cell. A
            // negative step subtracts 1, giving a coordinate inside the previous cell whose lower
            // bits the lookup ignores. At level 2 with x = 4, the steps give 8 and 3.
            int targetAxisCoord;

            // use the axis depended half size the coordinates / dimension
            if(axisVecValue > 0) {
                // move to the next octant. Add half size
                targetAxisCoord = axisCoord + (size >> 1);
            } else if(axisVecValue < 0) {
                // neighbor is previous octant
                targetAxisCoord = axisCoord - 1;
            } else {
                // dimension has not changed
                targetAxisCoord = axisCoord;
            }

            // there is no neighbor beyond the bounds of the root (the grid does not wrap around)
            if (targetAxisCoord < 0 || targetAxisCoord >= gridSize) {
                return null;
            }

            targetPos[axis] = targetAxisCoord;
        }

        final long neighborId = OctreeId.pack(targetPos[0], targetPos[1], targetPos[2], id.level);

        // check for each dimension if current id is changed
        final int diff = (id.locX ^ OctreeId.unpackX(neighborId)) | (id.locY ^ OctreeId.unpackY(neighborId)) | (id.locZ ^ OctreeId.unpackZ(neighborId));

        // start traversal from common ancestor
        int level = id.level;
        Octree<T> start = this;
        // Climbs while the neighbor differs in the bit the current ancestor's children split on;
        // the first ancestor where that bit matches contains both cells. At level 2, x going from
        // 4 to 3 gives diff 7. Bit 2 is set, so the walk moves to the level-3 parent; bit 3 is
        // clear, so the search starts there.
        while(start.parent != null) {
            // check if the level is changed for the neighbor
            final int currentLevel = 1 << level;

            if((currentLevel & diff) != 0) {
                level++;
                start = start.parent;
            } else {
                break;
            }
        }

        final Octree<T> neighbor;
        if(create) {
            neighbor = start.findOrCreate(neighborId);
        } else {
            neighbor = findNode(start, neighborId, false);
            if(neighbor == null) {
                throw new RuntimeException();
            }
        }

        return neighbor;
    }

    public final void setCulled(boolean culled) {
        this.culled = culled;
    }

    public final void setData(T data) {
        this.data = data;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public final String toString() {
        return "Octree @" + id.level + " (" + id.locX + "," + id.locY + "," + id.locZ + ")";
    }

    public final void traverse(OctreeVisitor<T> visitor) {
        final TraversalStatus status = new TraversalStatus();
        traverseNode(visitor, status);
    }

    /**
     * Uses an depth-first recursive algorithm to traverse the entire octree.
     *
     * @param visitor The visitor function will be called with each node.
     */
    public final void traversePreOrder(OctreeVisitor<T> visitor) {
        final TraversalStatus status = new TraversalStatus();
        traverseNode(visitor, status);
    }

    /**
     * Divides the Octree into octants
     * until the level 0 cell containing the given point is reached.
     * All children in the path will automatically be created.
     * If the children are already created, no new children will appear.
     */
    public final Octree<T> visit(Vec3 poss) {
        assertRoot();

        return findOrCreate(toId(poss));
    }

    /**
     * Finds or creates the smallest Octree node that contains the whole box.
     */
    public final Octree<T> visit(Box box) {

        // get the cell ids for the two bounds
        final long minId = toId(box.getMin());
        // Pulling max in by 0.001 keeps a max that lies on a cell border in the last cell inside
        // the box rather than the next one.
        final long maxId = toId(box.getMax().clone().add(-0.001f, -0.001f, -0.001f));

        // Above the split level both corners have equal bits, so the AND keeps them; lower bits
        // are never read by findOrCreate.
        final int sharedX = OctreeId.unpackX(minId) & OctreeId.unpackX(maxId);
        final int sharedY = OctreeId.unpackY(minId) & OctreeId.unpackY(maxId);
        final int sharedZ = OctreeId.unpackZ(minId) & OctreeId.unpackZ(maxId);

        // compute the differences of max and min id
        final int diff = (OctreeId.unpackX(minId) ^ OctreeId.unpackX(maxId)) | (OctreeId.unpackY(minId) ^ OctreeId.unpackY(maxId)) | (OctreeId.unpackZ(minId) ^ OctreeId.unpackZ(maxId));

        // scan from current level of curr till reaching the position the children differ
        // (the children of a node at level l differ in bit l - 1)
        int level = id.level;
        // Root level 4 with min x = 5 and max x = 6 gives diff 3: bits 3 and 2 are clear and bit 1
        // is set, so the level is 2, the cell covering x 4 to 7. Corners in one level-0 cell give
        // diff 0 and level 0.
        while (level > 0 && (1 << (level - 1) & diff) == 0) {
            level--;
        }

        final long id = OctreeId.pack(sharedX, sharedY, sharedZ, level);

        return findOrCreate(id);
    }

}
