/*
 * Packs a node's level and grid coordinates into one long: level in bits 0 to 7, x in 8 to 23, y
 * in 24 to 39, z in 40 to 55. Each coordinate is masked to its low 16 bits, so values outside 0 to
 * 65535 wrap. The mutable form lets Octree.createChild edit a copy of the parent's id before
 * freezing it.
 */
package com.ixledex.scene.octree;

/**
 * Internal id methods for the octree.
 */
final class OctreeId {

    public static int unpackX(long id) {
        return (int) ((id >>> 8) & 0xFFFFL);
    }

    public static int unpackY(long id) {
        return (int) ((id >>> 24) & 0xFFFFL);
    }

    public static int unpackZ(long id) {
        return (int) ((id >>> 40) & 0xFFFFL);
    }

    /**
     * @param x X location
     * @param y Y location
     * @param z Z location
     * @param level The level of the octree node.
     */
    public static long pack(int x, int y, int z, int level) {
        // For example, pack(1, 2, 3, 4) has low byte 4, and unpackX, unpackY and unpackZ return 1,
        // 2 and 3.
        return ((y & 0xFFFFL) << 24) | ((x & 0xFFFFL) << 8) | ((z & 0xFFFFL) << 40) | (level & 0xFFL);
    }

    public static final class MutableOctreeId {
        public int locX;
        public int locY;
        public int locZ;
        public int level;

        public MutableOctreeId() {
            this(0, 0, 0, -1);
        }

        public MutableOctreeId(int locX, int locY, int locZ, int level) {
            this.locX = locX;
            this.locY = locY;
            this.locZ = locZ;
            this.level = level;
        }

        public final ImmutableOctreeId immutable() {
            return new ImmutableOctreeId(locX, locY, locZ, level);
        }
    }

    public static final class ImmutableOctreeId {
        public final int locX;
        public final int locY;
        public final int locZ;
        public final int level;

        public ImmutableOctreeId(int locX, int locY, int locZ, int level) {
            this.locX = locX;
            this.locY = locY;
            this.locZ = locZ;
            this.level = level;
        }

        /**
         * Axes 0, 1 and 2 map to x, y and z, the order neighbor uses; any other axis throws.
         */
        public final int loc(int axis) {
            switch (axis) {
                case 0:
                    return locX;
                case 1:
                    return locY;
                case 2:
                    return locZ;
            }
            throw new IllegalArgumentException();
        }

        public final MutableOctreeId mutable() {
            return new MutableOctreeId(locX, locY, locZ, level);
        }

        public final long pack() {
            return OctreeId.pack(locX, locY, locZ, level);
        }
    }

}
