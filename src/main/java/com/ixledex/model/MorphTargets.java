package com.ixledex.model;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import collada.VolumeBuilder;

/** Named morph target vertex data with cached bounding volumes.
 *
 */
public final class MorphTargets
{
    /**
     * Each target has its own leading byte; only when it is above 0 are cylinder and capsule flags
     * present.
     */
    static final MorphTargets read(final IByteInputStream stream, final String[] names) throws IOException
    {
        // Version:
        final int flags = stream.readByte();

        // Vertex datas:
        final MorphTargets targets = new MorphTargets();
        // Number of targets:
        final int numTargets = stream.readInt();
        for (int i = 0; i < numTargets; ++i)
        {
            final String name = Model.readString(stream, names, flags > 0);
            // Version:
            final int targetFlags = stream.readByte();
            // Vertex data:
            final VertexData morph = VertexData.read(stream, names);
            targets.vertexDatas.put(name, morph);
            // Box:
            if (Model.readBoolean(stream))
            {
                final Box box = Model.readBox(stream);
                targets.boxes.put(name, box);
            }
            // Sphere:
            if (Model.readBoolean(stream))
            {
                final Sphere sphere = Model.readSphere(stream);
                targets.spheres.put(name, sphere);
            }
            if (targetFlags > 0)
            {
                // Cylinder:
                if (Model.readBoolean(stream))
                {
                    final Cylinder cylinder = Model.readCylinder(stream);
                    targets.cylinders.put(name, cylinder);
                }
                // Capsule:
                if (Model.readBoolean(stream))
                {
                    final Capsule capsule = Model.readCapsule(stream);
                    targets.capsules.put(name, capsule);
                }
            }
        }

        return targets;
    }

    /** Number of hardware morph targets. */
    public static final int NUM_HW_TARGETS = 4;

    /** Stores the data passed to
     * {@link #addTarget(String, VertexData)}.
     */
    final HashMap<String, VertexData> vertexDatas = new HashMap<String, VertexData> ();

    /** Stores cached bounding volumes. */
    final HashMap<String, Box>       boxes = new HashMap<String, Box> ();
    final HashMap<String, Sphere> spheres = new HashMap<String, Sphere> ();

    final HashMap<String, Cylinder> cylinders = new HashMap<String, Cylinder> ();
    final HashMap<String, Capsule>   capsules = new HashMap<String, Capsule> ();

    /**
     * Not read or written by serialization or clone.
     */
    boolean[] flags;

    final HashMap<String, Percent> weights = new HashMap<String, Percent> ();

    /**
     * Returns a volume relative to the geometry's local volume: the morphed volume minus the base,
     * so weights can scale it in getVolume.
     */
    private final IVolume<?> getTargetVolume(
            final VolumeType type,
            final GeometryData geometry,
            final String targetName)
    {
        final boolean computeBox        = type == VolumeType.BOX;
        final boolean computeSphere     = type == VolumeType.SPHERE;
        final boolean computeCylinder   = type == VolumeType.CYLINDER;
        final boolean computeCapsule    = type == VolumeType.CAPSULE;

        // Retrieve the geometry morph targets:
        final VertexData originTargets  = geometry.getVertices();
        final VertexData modifyTargets  = vertexDatas.get(targetName);
        // A name with no vertex data yields null; callers skip such targets.
        if (modifyTargets == null)
        {
            return null;
        }

        // Attempt to retrieve a cached target:
        if (computeBox)
        {
            final Box box = boxes.get(targetName);
            if (box != null)
            {
                return box;
            }
        }
        else if (computeSphere)
        {
            final Sphere sphere = spheres.get(targetName);
            if (sphere != null)
            {
                return sphere;
            }
        }
        else if (computeCylinder)
        {
            final Cylinder cylinder = cylinders.get(targetName);
            if (cylinder != null)
            {
                return cylinder;
            }
        }
        else if (computeCapsule)
        {
            final Capsule capsule = capsules.get(targetName);
            if (capsule != null)
            {
                return capsule;
            }
        }

        // Retrieve the geometry's local volume:
        final IVolume localVolume = geometry.getLocalVolume(type);

        // Create the target volume and subtract the local volume from it:
        final IVolume targetVolume   = VolumeBuilder.createGeometryVolume(type, geometry, originTargets, modifyTargets);
        // Subtraction writes into a clone so the freshly built target volume is not used as both
        // source and destination.
        final IVolume originTargetVolume = targetVolume.clone();
        originTargetVolume.subtract(targetVolume, localVolume);

        // Cache the volume:
        if (computeBox)
        {
            boxes.put(targetName, (Box)originTargetVolume);
        }
        else if (computeSphere)
        {
            spheres.put(targetName, (Sphere)originTargetVolume);
        }
        else if (computeCylinder)
        {
            cylinders.put(targetName, (Cylinder)originTargetVolume);
        }
        else if (computeCapsule)
        {
            capsules.put(targetName, (Capsule)originTargetVolume);
        }

        return originTargetVolume;
    }

    /** Compute the internal volume.
     *
     * <p>Note that this volume will be merged
     * across all non-zero morph targets.</p>
     *
     * @param type The {@link VolumeType}.
     * @param geom The parent {@link GeometryData}.
     *
     * @return The target volume.
     */
    final IVolume<?> getVolume(
            final VolumeType type,
            final GeometryData geom)
    {
        // Retrieve blending arrays:
        final String[] names = geom.morphNames;
        final float[] weights = geom.morphWeights;
        final IVolume localVolume = geom.getLocalVolume(type);

        // Without both blending arrays the base volume itself is returned, not a copy, so callers
        // must not modify it.
        if (names != null && weights != null)
        {
            // Accumulates into a clone so the geometry's local volume is left untouched.
            final IVolume resultVolume = localVolume.clone();
            for (int i = 0, length = names.length; i < length; ++i)
            {
                // Retrieve the weight:
                final String name = names[i];
                // Assumes weights has at least as many entries as names.
                final float weight = weights[i];
                // Zero weights are skipped so no target volume is computed or cached for unused
                // targets.
                if (weight != 0.0f)
                {
                    final IVolume<?> subVolume = getTargetVolume(type, geom, name);
                    if (subVolume != null)
                    {
                        // Adds each weighted delta, e.g. base plus 0.5 times a target's delta
                        // moves the bound halfway toward that target.
                        resultVolume.addScale(resultVolume, subVolume, weight);
                    }
                }
            }
            return resultVolume;
        }
        return localVolume;
    }

    final void write(final IByteOutputStream stream, final Array<String> names) throws IOException
    {
        // Version:
        stream.writeByte((byte)1);


        // Write morph targets:
        final int numTargets = this.vertexDatas.size();
        stream.writeInt(numTargets);
        for (final Map.Entry<String, VertexData> targetEntry : this.vertexDatas.entrySet())
        {
            final String targetName = targetEntry.getKey();
            // The shared name table must contain every target name for the written index to
            // resolve on read.
            stream.writeInt(names.indexOf(targetName));
            final VertexData targetData = targetEntry.getValue();
            final Box targetBox = this.boxes.get(targetName);
            final Sphere targetSphere = this.spheres.get(targetName);
            final Cylinder targetCylinder = this.cylinders.get(targetName);
            final Capsule targetCapsule = this.capsules.get(targetName);

            // Version:
            stream.writeByte((byte)1);

            // Vertex data:
            targetData.write(stream, names);

            // Box:
            final boolean hasBox = targetBox != null;
            Model.writeBoolean(stream, hasBox);
            if (hasBox) Model.writeBox(stream, targetBox);
            // Sphere:
            final boolean hasSphere = targetSphere != null;
            Model.writeBoolean(stream, hasSphere);
            if (hasSphere) Model.writeSphere(stream, targetSphere);

            // Cylinder:
            final boolean hasCylinder = targetCylinder != null;
            Model.writeBoolean(stream, hasCylinder);
            if (hasCylinder) Model.writeCylinder(stream, targetCylinder);
            // Capsule:
            final boolean hasCapsule = targetCapsule != null;
            Model.writeBoolean(stream, hasCapsule);
            if (hasCapsule) Model.writeCapsule(stream, targetCapsule);
        }
    }

    /** Apply morph targets.
     *
     * <p>Note that this method does not modify any cached data.</p>
     *
     * @param geometry The parent {@link GeometryData}.
     * @param unmodified The unmodified vertices.
     * @param modified The vertices to modify.
     * @param applyTangents Whether to apply tangents.
     */
    final void applyTargets(
            final GeometryData geometry,
            final VertexData unmodified,
            final VertexData modified,
            final boolean applyTangents)
    {
        // Reset to the unmodified data:
        modified.positions.setElements(unmodified.positions, 0, 0);

        if (unmodified.normals != null && modified.normals != null)
        {
            modified.normals.setElements(unmodified.normals, 0, 0);
        }
        if (applyTangents)
        {
            if (unmodified.tangents != null && modified.tangents != null)
            {
                modified.tangents.setElements(unmodified.tangents, 0, 0);
            }
        }

        // Retrieve blending arrays:
        final String[] names = geometry.morphNames;
        final float[] weights = geometry.morphWeights;
        if (names != null && weights != null)
        {
            for (int i = 0, length = names.length; i < length; ++i)
            {
                // Retrieve the name and weight:
                final String name = names[i];
                final float weight = weights[i];

                // Retrieve blend target and apply:
                final VertexData target = getTargetVertexData(name);

                // Missing targets and zero weights are skipped, so unknown names leave the base
                // data unchanged.
                if (target != null && weight != 0.0f)
                {
                    modified.positions.addScale(target.positions, weight);
                    if (target.normals != null && modified.normals != null)
                    {
                        modified.normals.addScale(target.normals, weight);
                    }
                    if (applyTangents)
                    {
                        if (target.tangents != null && modified.tangents != null)
                        {
                            modified.tangents.addScale(target.tangents, weight);
                        }
                    }
                }
            }
        }
    }

    /** Add or replace a morph target.
     *
     * @param targetName The morph target name.
     * @param vertexData The vertex data.
     */
    public final void addTarget(final String targetName, final VertexData vertexData)
    {
        vertexDatas.put(targetName, vertexData);
    }

    /**
     * Only vertex data is deep-copied; cached volumes and weights start empty in the copy.
     */
    @Override
    protected final MorphTargets clone()
    {
        final MorphTargets targets = new MorphTargets();
        for (final Map.Entry<String, VertexData> entry : vertexDatas.entrySet())
        {
            final VertexData vertexData = entry.getValue().clone();
            targets.vertexDatas.put(entry.getKey(), vertexData);
        }
        return targets;
    }

    /** Get top-4 hardware targets for the GEO.
     *
     * @param geometry The parent {@link GeometryData}.
     * @param targetVertexDatas The target datas (must not be null).
     * @param targetWeights The target weights (must not be null).
     */
    public final void getHwTargets(
            final GeometryData geometry,
            final VertexData[] targetVertexDatas,
            final float[] targetWeights)
    {
        // With no skin names, every slot is nulled and targetWeights is left unchanged.
        if (geometry.skinNames == null)
        {
            Arrays.fill(targetVertexDatas, null);
            return;
        }

        final String[] skinNames = geometry.skinNames;
        final float[] skinWeights = geometry.skinWeights;

        // Copy top-4 morph targets:
        for (int i = 0; i < NUM_HW_TARGETS; ++i)
        {
            final String targetName = skinNames[i];
            targetVertexDatas[i] = getTargetVertexData(targetName);
            targetWeights[i] = skinWeights[i];
        }
    }

    /** Get number of morph targets.
     *
     * @return Get the number of morph targets.
     */
    public final int getNumTargets()
    {
        return this.vertexDatas.size();
    }

    /** Get target names.
     *
     * @return The hash map key set.
     */
    public final Set<String> getTargetNames()
    {
        return this.vertexDatas.keySet();
    }

    /** Get a target vertex data by name.
     *
     * @param targetName The morph target name.
     *
     * @return The vertex data or null if there is none.
     */
    public final VertexData getTargetVertexData(final String targetName)
    {
        return vertexDatas.get(targetName);
    }

    /** Get all target vertex datas.
     *
     * @return An {@link Iterable}{@code <}{@link VertexData}{@code >}
     * of all target vertex datas.
     */
    public final Iterable<VertexData> getTargetVertexDatas()
    {
        return vertexDatas.values();
    }

    /** Multiply all the morph vertex data with the specified matrix.
     *
     * <p>This method also clears current volumes.</p>
     *
     * @param matrix The matrix to multiply with.
     *
     * @return Always {@code false}.
     */
    public final boolean multiply(final Mat4x4 matrix)
    {
        // Vertex data changes, so the cached per-target volume differences are cleared below.
        for (final Map.Entry<String, VertexData> entry : vertexDatas.entrySet())
        {
            entry.getValue().multiply(matrix);
        }

        // Clear all volumes:
        boxes.clear();
        spheres.clear();
        cylinders.clear();
        capsules.clear();

        return false;
    }

    /** Pre-compute target bounding volumes.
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

        // Cached entries are reused, so only targets with missing volumes are computed.
        for (final String target : this.getTargetNames())
        {
            if (computeBoxes)      getTargetVolume(VolumeType.BOX,      geom, target);
            if (computeSpheres)    getTargetVolume(VolumeType.SPHERE,   geom, target);
            if (computeCylinders)  getTargetVolume(VolumeType.CYLINDER, geom, target);
            if (computeCapsules)   getTargetVolume(VolumeType.CAPSULE,  geom, target);
        }
    }
}
