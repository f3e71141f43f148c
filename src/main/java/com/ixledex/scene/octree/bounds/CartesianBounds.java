/*
 * Axis-aligned bounds built from three independent per-axis ranges, which subclasses extend with
 * their own subdivision. A point is inside only when each coordinate lies in its range, ends
 * included. The volume handed to visibility tests is a box spanning the minima and maxima of the
 * three ranges.
 */
package com.ixledex.scene.octree.bounds;

import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Bounds in Euclidian space.
 *
 * @param <T> Bound implementation.
 */
public abstract class CartesianBounds<T extends IBounds<T>> implements IBounds<T> {

    /**
     * One closed interval per axis; a subclass may split some axes and reuse others unchanged.
     */
    public final Range x;
    public final Range y;
    public final Range z;

    public CartesianBounds(Range x, Range y, Range z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean containsPoint(Vec3 point) {
        return this.x.contains(point.x) &&
                this.y.contains(point.y) &&
                this.z.contains(point.z);
    }

    @Override
    public IVolume<?> getVolume(int flags) {
        IVolume<?> result = null;

        // Box is used when the flags name no type; any other requested type returns null.
        final int type = VolumeOptions.withDefaultType(flags, VolumeType.BOX);
        if (VolumeOptions.isOfType(type, VolumeType.BOX)) {
            final Box box = Box.notInitialized();
            // The box corners are taken from the range minima and maxima by folding them through
            // min and max.
            box.getMin().min(box.getMin(), new Vec3(this.x.min, this.y.min, this.z.min));
            box.getMax().max(box.getMax(), new Vec3(this.x.max, this.y.max, this.z.max));
            result = box;
        }

        return result;
    }

}
