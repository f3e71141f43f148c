package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import collada.VolumeBuilder;

/** Manages a list of {@link VertexData}s and {@link IVolume}s accessed
 * by local IDs.
 *
 */
public final class MorphData implements Cloneable
{
    /**
     * Reads what write produces. The leading byte gates the cylinder and capsule sections, so a
     * stream whose byte is 0 carries only frames, boxes and spheres.
     */
    static final MorphData read(final IByteInputStream stream, final String[] names) throws IOException
    {
        // Any value above 0 counts as the newer layout; write always emits 1.
        final int flags = stream.readByte();

        final MorphData data = new MorphData();

        final int numFrames = stream.readInt();
        for (int i = 0; i < numFrames; ++i)
        {
            final float key = stream.readFloat();
            final VertexData value = VertexData.read(stream, names);
            // Frames are inserted in stream order using the loop index, so the file's frame order
            // is kept as written.
            data.frames.insertOrdered(key, value, i);
        }

        final int numBoxes = stream.readInt();
        // A count of 0 or below leaves the array at its initial state rather than resizing it to
        // zero.
        if (numBoxes > 0)
        {
            final ArrayList<Box> boxes = new ArrayList<Box>();
            for (int i = 0; i < numBoxes; ++i)
            {
                boxes.add(Model.readBox(stream));
            }
            // Volumes are indexed by frame number, so slot i holds the volume for frame i.
            data.boxVolumes.setSize(boxes.size());
            for (int i = 0; i < boxes.size(); ++i)
            {
                data.boxVolumes.set(i, boxes.get(i));
            }
        }
        final int numSpheres = stream.readInt();
        if (numSpheres > 0)
        {
            final ArrayList<Sphere> spheres = new ArrayList<Sphere>();
            for (int i = 0; i < numSpheres; ++i)
            {
                spheres.add(Model.readSphere(stream));
            }
            data.sphereVolumes.setSize(spheres.size());
            for (int i = 0; i < spheres.size(); ++i)
            {
                data.sphereVolumes.set(i, spheres.get(i));
            }
        }
        // Older streams end after spheres; reading cylinder counts from them would consume bytes
        // that belong to the next record.
        if (flags > 0)
        {
            final int numCylinders = stream.readInt();
            if (numCylinders > 0)
            {
                final ArrayList<Cylinder> cylinders = new ArrayList<Cylinder>();
                for (int i = 0; i < numCylinders; ++i)
                {
                    cylinders.add(Model.readCylinder(stream));
                }
                data.cylinderVolumes.setSize(cylinders.size());
                for (int i = 0; i < cylinders.size(); ++i)
                {
                    data.cylinderVolumes.set(i, cylinders.get(i));
                }
            }
            final int numCapsules = stream.readInt();
            if (numCapsules > 0)
            {
                final ArrayList<Capsule> capsules = new ArrayList<Capsule>();
                for (int i = 0; i < numCapsules; ++i)
                {
                    capsules.add(Model.readCapsule(stream));
                }
                data.capsuleVolumes.setSize(capsules.size());
                for (int i = 0; i < capsules.size(); ++i)
                {
                    data.capsuleVolumes.set(i, capsules.get(i));
                }
            }
        }

        return data;
    }

    /**
     * Key times mapped to per-frame vertex data; the volume arrays below are parallel caches
     * indexed by frame position.
     */
    final KeyFrame<VertexData> frames = new KeyFrame<VertexData> (1);

    final Array<Box>       boxVolumes = new Array<Box>(1);
    final Array<Sphere> sphereVolumes = new Array<Sphere>(1);

    final Array<Cylinder> cylinderVolumes = new Array<Cylinder>(1);
    final Array<Capsule>   capsuleVolumes = new Array<Capsule>(1);

    /**
     * Method reference target for mapping key data to its value in getFrameVertexDatas.
     */
    private static VertexData toVertexData(final KeyData<VertexData> frame)
    {
        return frame.value;
    }

    /** Get the volume of the specified frame, computing and
     * caching it when it is missing.
     *
     * @param type The {@link VolumeType}.
     * @param geom The parent {@link GeometryData}.
     * @param frameID The index of the frame to use.
     *
     * @return The frame's {@link IVolume}.
     */
    final IVolume<?> getVolume(final GeometryData geom, final VolumeType type, final int frameID)
    {
        final boolean isBox = type == VolumeType.BOX;
        final boolean isSphere = type == VolumeType.SPHERE;
        final boolean isCylinder = type == VolumeType.CYLINDER;
        final boolean isCapsule = type == VolumeType.CAPSULE;

        Array<? extends IVolume<?>> array = null;
        if (isBox) array = boxVolumes;
        else if (isSphere) array = sphereVolumes;
        else if (isCylinder) array = cylinderVolumes;
        else if (isCapsule) array = capsuleVolumes;

        IVolume<?> volume = null;
        // An unknown type leaves array null, so the lookup is skipped and a new volume is built
        // each call without caching.
        if (array != null && array.size() > frameID)
        {
            volume = array.get(frameID);
        }
        if (volume == null)
        {
            // Create the volume:
            volume = VolumeBuilder.createGeometryVolume(type, geom, getFrameVertexData(frameID), null);

            // Assign the volume to the list:
            final int minSize = MathFunc.max(frameID + 1, getNumFrames());
            if (isBox)
            {
                // Resizing only when too small keeps volumes already cached for other frames.
                if (boxVolumes.size() <= frameID) boxVolumes.setSize(minSize);
                boxVolumes.set(frameID, (Box)volume);
            }
            else if (isSphere)
            {
                if (sphereVolumes.size() <= frameID) sphereVolumes.setSize(minSize);
                sphereVolumes.set(frameID, (Sphere)volume);
            }
            else if (isCylinder)
            {
                if (cylinderVolumes.size() <= frameID) cylinderVolumes.setSize(minSize);
                cylinderVolumes.set(frameID, (Cylinder)volume);
            }
            else if (isCapsule)
            {
                if (capsuleVolumes.size() <= frameID) capsuleVolumes.setSize(minSize);
                capsuleVolumes.set(frameID, (Capsule)volume);
            }
        }

        return volume;
    }

    /**
     * The version byte is always 1, so read always expects the cylinder and capsule sections back.
     */
    final void write(final IByteOutputStream stream, final Array<String> names) throws IOException
    {
        // Version:
        stream.writeByte((byte)1);

        // Write key frames:
        final int numFrames = frames.size();
        // Frames are written in index order with their times, matching the order read reinserts
        // them.
        stream.writeInt(numFrames);
        for (int i = 0; i < numFrames; ++i)
        {
            final KeyData<VertexData> datum = frames.getIndex(i);
            stream.writeFloat(datum.time);
            datum.value.write(stream, names);
        }

        // Bounding volumes:
        // Boxes:
        final int numBoxes = boxVolumes.size();
        // Every slot is written, including ones not yet computed, so the stream layout depends on
        // what Model.writeBox emits for an empty slot.
        stream.writeInt(numBoxes);
        if (numBoxes > 0)
        {
            for (int i = 0; i < numBoxes; ++i)
            {
                Model.writeBox(stream, boxVolumes.get(i));
            }
        }
        // Spheres:
        final int numSpheres = sphereVolumes.size();
        stream.writeInt(numSpheres);
        if (numSpheres > 0)
        {
            for (int i = 0; i < numSpheres; ++i)
            {
                Model.writeSphere(stream, sphereVolumes.get(i));
            }
        }
        // Cylinders:
        final int numCylinders = cylinderVolumes.size();
        stream.writeInt(numCylinders);
        if (numCylinders > 0)
        {
            for (int i = 0; i < numCylinders; ++i)
            {
                Model.writeCylinder(stream, cylinderVolumes.get(i));
            }
        }
        // Capsules:
        final int numCapsules = capsuleVolumes.size();
        stream.writeInt(numCapsules);
        if (numCapsules > 0)
        {
            for (int i = 0; i < numCapsules; ++i)
            {
                Model.writeCapsule(stream, capsuleVolumes.get(i));
            }
        }
    }

    final boolean hasKeysInRange(final KeyRange<VertexData> range, final AnimNode parent)
    {
        return frames.getKeyRange(range, parent);
    }

    /** Add a new frame.
     *
     * <p>This method also clears current volumes.</p>
     *
     * @param time The time to add the frame at.
     * @param vertices The vertex data to add.
     */
    public final void addFrame(final float time, final VertexData vertices)
    {
        // New frames shift frame indices, so volumes cached per index would no longer line up and
        // are dropped.
        frames.insert(time, vertices);
        boxVolumes.clear();
        sphereVolumes.clear();
        cylinderVolumes.clear();
        capsuleVolumes.clear();
    }

    /**
     * Only frames are copied; the copy starts with empty volume caches and rebuilds them on
     * demand.
     */
    @Override
    protected final MorphData clone()
    {
        final MorphData data = new MorphData();
        data.frames.set(frames.clone());
        return data;
    }

    /** Get the frame vertex data at a specified index.
     *
     * @param index
     *
     * @return The vertex data at that index.
     */
    public final VertexData getFrameVertexData(final int index)
    {
        return frames.getValueAt(index);
    }

    /** Get all the frames as vertex data.
     * <p>Use this method to iterate through the morph
     * data.</p>
     *
     * @return An {@link Iterable}{@code <}{@link VertexData}{@code >}.
     */
    public final Iterable<VertexData> getFrameVertexDatas()
    {
        return Iterables.map(frames, MorphData::toVertexData);
    }

    /** Get the {@link KeyFrame}.
     *
     * @return The {@link KeyFrame}.
     */
    public final KeyFrame<VertexData> getFrames()
    {
        return frames;
    }

    /** Get number of frames.
     *
     * @return The number of frames.
     */
    public final int getNumFrames()
    {
        return frames.size();
    }

    /** Add the frame's key times into the set.
     *
     * @param set The keytime set.
     * @param anim The parent {@link Animation}.
     */
    public final void listKeyTimes(final Set<Float> set, final Animation anim)
    {
        frames.listKeyTimes(set, anim);
    }

    /** Multiply all the vertex data with the specified matrix.
     *
     * <p>This method also clears current volumes.</p>
     *
     * @param matrix The matrix to multiply with.
     *
     * @return Whether any of the vertex data multiplications returned true.
     */
    public final boolean multiply(final Mat4x4 matrix)
    {
        // Accumulates with OR, so one frame reporting true makes the result true.
        boolean flipped = false;
        for (final VertexData vertex : getFrameVertexDatas())
        {
            flipped |= vertex.multiply(matrix);
        }

        // Clear all volumes:
        boxVolumes.clear();
        sphereVolumes.clear();
        cylinderVolumes.clear();
        capsuleVolumes.clear();

        return flipped;
    }

    /** Pre-compute bounding volumes.
     *
     * @param volumeOptions The volume options.
     * @param geom The parent {@link GeometryData}.
     */
    public final void precomputeBoundingVolumes(
            final int volumeOptions,
            final GeometryData geom)
    {
        final boolean computeBoxes      = VolumeOptions.isOfType(volumeOptions, VolumeType.BOX);
        final boolean computeSpheres    = VolumeOptions.isOfType(volumeOptions, VolumeType.SPHERE);
        final boolean computeCylinders  = VolumeOptions.isOfType(volumeOptions, VolumeType.CYLINDER);
        final boolean computeCapsules   = VolumeOptions.isOfType(volumeOptions, VolumeType.CAPSULE);

        // Each getVolume call fills only a missing slot, so calling this twice recomputes nothing.
        final int numFrames = getNumFrames();
        for (int f = 0; f < numFrames; ++f)
        {
            if (computeBoxes)      getVolume(geom, VolumeType.BOX,      f);
            if (computeSpheres)    getVolume(geom, VolumeType.SPHERE,   f);
            if (computeCylinders)  getVolume(geom, VolumeType.CYLINDER, f);
            if (computeCapsules)   getVolume(geom, VolumeType.CAPSULE,  f);
        }
    }
}
