/*
 * Holds per-vertex joint weights for a mesh along with optional per-joint bounding volumes (boxes,
 * spheres, cylinders, capsules), and uses the weights to deform bind-pose vertices by joint
 * matrices. read and write move the weights and volumes through a versioned byte stream, and write
 * always emits version 2. Volumes that are absent after loading are built lazily: getBoneBvs calls
 * precomputeBoundingVolumes, which derives one volume per joint from the bind-pose positions and
 * the weights. The two reduce methods prune weights vertex by vertex and write each changed vertex
 * back into skinVertices in quantized form.
 */
package com.ixledex.model;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryStack;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.ArrayList;

import collada.VolumeBuilder;

/**
 * <p>Skinning data for mesh geometry.
 */
public final class SkinData implements Cloneable {
    /**
     * Optimized skinning vertex data representation.
     */
    public final SkinVertices skinVertices;

    /**
     * Per-joint bounding volumes indexed by joint number. Each array stays null until it is read
     * from a stream or built by precomputeBoundingVolumes, and write stores a null array as a
     * count of zero.
     */
    Sphere[] spheres;
    Box[] boxes;
    Cylinder[] cylinders;
    Capsule[] capsules;

    /**
     * Creates an instance that can hold data for the specified number of vertices.
     *
     * @param numVertices The number of vertices this skinning data is for.
     */
    public SkinData(final int numVertices) {
        // Allocates four id bytes and four weight bytes per vertex, all zero, so every vertex
        // starts with no active weights.
        this(new SkinVertices(numVertices));
    }

    /**
     * @param skinVertices The skinning vertices.
     */
    private SkinData(final SkinVertices skinVertices) {
        this.skinVertices = skinVertices;
    }

    /**
     * Reads the layout that write produces: a version byte, the vertices, then volume lists whose
     * shape depends on the version. Version 0 holds joint groups of a float and a box, then groups
     * of a float and a sphere. These are consumed only to advance the stream, so every volume
     * field stays null. A version that is neither 0 nor positive reads nothing after the vertices.
     */
    static final SkinData read(final IByteInputStream stream) throws IOException {
        int version = stream.readByte();
        SkinVertices vertices = SkinVertices.read(stream);

        SkinData result = new SkinData(vertices);
        if (version == 0) {
            int numJointGroups = stream.readInt();
            for (int i = 0; i < numJointGroups; ++i) {
                // Read joint group.
                int numCSs = stream.readInt();
                if (numCSs > 0) {
                    for (int j = 0; j < numCSs; ++j) {
                        stream.readFloat();
                        Model.readBox(stream);
                    }
                }
            }
            numJointGroups = stream.readInt();
            for (int i = 0; i < numJointGroups; ++i) {
                // Read joint group.
                int numCSs = stream.readInt();
                if (numCSs > 0) {
                    for (int j = 0; j < numCSs; ++j) {
                        stream.readFloat();
                        Model.readSphere(stream);
                    }
                }
            }
        } else if (version > 0) {
            // Versions 1 and up store a count and then that many boxes, then a count and that many
            // spheres. A count of zero or less leaves the field null.
            int numCSs = stream.readInt();
            if (numCSs > 0) {
                ArrayList<Box> boxes = new ArrayList<Box>();
                for (int i = 0; i < numCSs; ++i) {
                    boxes.add(Model.readBox(stream));
                }
                result.boxes = boxes.toArray(new Box[boxes.size()]);
            }
            numCSs = stream.readInt();
            if (numCSs > 0) {
                ArrayList<Sphere> spheres = new ArrayList<Sphere>();
                for (int i = 0; i < numCSs; ++i) {
                    spheres.add(Model.readSphere(stream));
                }
                result.spheres = spheres.toArray(new Sphere[spheres.size()]);
                // Version 1 spheres are still read so the stream stays aligned, but they are then
                // dropped, and getBoneBvs rebuilds them when spheres are requested.
                if (version == (byte) 1)
                    result.spheres = null;
            }
            if (version >= 2) {
                numCSs = stream.readInt();
                if (numCSs > 0) {
                    ArrayList<Cylinder> cylinders = new ArrayList<Cylinder>();
                    for (int i = 0; i < numCSs; ++i) {
                        cylinders.add(Model.readCylinder(stream));
                    }
                    result.cylinders = cylinders.toArray(new Cylinder[cylinders.size()]);
                }
                numCSs = stream.readInt();
                if (numCSs > 0) {
                    ArrayList<Capsule> capsules = new ArrayList<Capsule>();
                    for (int i = 0; i < numCSs; ++i) {
                        capsules.add(Model.readCapsule(stream));
                    }
                    result.capsules = capsules.toArray(new Capsule[capsules.size()]);
                }
            }
        }
        return result;
    }

    /**
     * Writes version 2 in this order: the version byte, a serialization option byte of 0 that
     * SkinVertices.read skips, the vertex count, all id bytes, then all weight bytes. After these
     * come the box, sphere, cylinder and capsule lists, in the order read expects for version 2.
     */
    final void write(final IByteOutputStream stream) throws IOException {
        final byte VERSION = 2;
        stream.writeByte(VERSION);

        final SkinVertices vertices = skinVertices;
        {
            final byte SERIALIZATION_OPTION = 0;
            stream.writeByte(SERIALIZATION_OPTION);
            stream.writeInt(vertices.length);
            stream.writeBytes(vertices.matrixIds, 0, vertices.matrixIds.length);
            stream.writeBytes(vertices.weightBytes, 0, vertices.weightBytes.length);
        }

        // Write box data.
        {
            // A count of 0 makes read leave the field null, so a null array round-trips as null.
            final int numCSs = (boxes != null) ? boxes.length : 0;
            stream.writeInt(numCSs);
            for (int i = 0; i < numCSs; ++i) {
                Model.writeBox(stream, boxes[i]);
            }
        }

        // Write sphere data.
        {
            final int numCSs = (spheres != null) ? spheres.length : 0;
            stream.writeInt(numCSs);
            for (int i = 0; i < numCSs; ++i) {
                Model.writeSphere(stream, spheres[i]);
            }
        }

        // Write cylinder data.
        {
            final int numCSs = (cylinders != null) ? cylinders.length : 0;
            stream.writeInt(numCSs);
            for (int i = 0; i < numCSs; ++i) {
                Model.writeCylinder(stream, cylinders[i]);
            }
        }

        // Write capsule data.
        {
            final int numCSs = (capsules != null) ? capsules.length : 0;
            stream.writeInt(numCSs);
            for (int i = 0; i < numCSs; ++i) {
                Model.writeCapsule(stream, capsules[i]);
            }
        }
    }

    /**
     * Skins every vertex from its bind pose into out by linear blending. Each output is the sum,
     * over the vertex's weights, of the weight times the bind value put through that joint's
     * matrix: positions go through multiply, normals and tangents through transform. transforms
     * needs an entry for every joint id stored in skinVertices. out needs positions, and also
     * normals and tangents for the branches that write them.
     */
    final void applySkin(final VertexData in,
                          final VertexData out,
                          final Mat4x4[] transforms,
                          final boolean tangents) {
        final Vec3 tmpVec = MemoryStack.useVec3();
        final Vec3 pTmp = MemoryStack.useVec3();
        final Vec3 nTmp = MemoryStack.useVec3();
        final Vec3 tTmp = MemoryStack.useVec3();
        final Vec3 p0 = MemoryStack.useVec3();
        final Vec3 n0 = MemoryStack.useVec3();
        final Vec3 t0 = MemoryStack.useVec3();

        final SkinVertices vertices = skinVertices;
        final Vec3Array pos0 = in.getBindPosePos();
        final Vec3Array nrm0 = in.getBindPoseNrm();
        final Vec3Array tan0 = in.getBindPoseTan();
        // Normals are skinned only when both the bind-pose and the current normals exist, and
        // tangents also need the tangents flag. The three loops differ only in which attributes
        // they handle, which keeps the branch outside the per-vertex loop.
        final boolean useNrm = (nrm0 != null) && (in.normals != null);
        final boolean useTan = tangents && (tan0 != null) && (in.tangents != null);

        if (useNrm && useTan) {
            for (int i = 0; i < vertices.length; ++i) {
                pos0.get(i, p0);
                nrm0.get(i, n0);
                tan0.get(i, t0);

                final int numWeights = vertices.getNumWeights(i);
                // With one weight, the matrix result is used directly and the weight value is
                // never read or applied.
                if (numWeights == 1) {
                    Mat4x4 m = transforms[vertices.getMatrixID(i, 0)];
                    m.multiply(pTmp, p0);
                    m.transform(nTmp, n0);
                    m.transform(tTmp, t0);
                } else {
                    // The accumulators start at zero, so a vertex with no weights comes out at the
                    // origin. Example: weights 0.75 and 0.25 on joints that move the point to x=4
                    // and x=8 give x = 0.75*4 + 0.25*8 = 5.
                    pTmp.setZero();
                    nTmp.setZero();
                    tTmp.setZero();
                    for (int j = 0; j < numWeights; ++j) {
                        float weight = vertices.getWeight(i, j);

                        Mat4x4 m = transforms[vertices.getMatrixID(i, j)];
                        m.multiply(tmpVec, p0);
                        pTmp.addScale(pTmp, tmpVec, weight);
                        m.transform(tmpVec, n0);
                        nTmp.addScale(nTmp, tmpVec, weight);
                        m.transform(tmpVec, t0);
                        tTmp.addScale(tTmp, tmpVec, weight);
                    }
                }

                out.positions.set(i, pTmp);
                out.normals.set(i, nTmp);
                out.tangents.set(i, tTmp);
            }
        } else if (useNrm) {
            for (int i = 0; i < vertices.length; ++i) {
                pos0.get(i, p0);
                nrm0.get(i, n0);

                final int numWeights = vertices.getNumWeights(i);
                if (numWeights == 1) {
                    Mat4x4 m = transforms[vertices.getMatrixID(i, 0)];
                    m.multiply(pTmp, p0);
                    m.transform(nTmp, n0);
                } else {
                    pTmp.setZero();
                    nTmp.setZero();
                    for (int j = 0; j < numWeights; ++j) {
                        float weight = vertices.getWeight(i, j);

                        Mat4x4 m = transforms[vertices.getMatrixID(i, j)];
                        m.multiply(tmpVec, p0);
                        pTmp.addScale(pTmp, tmpVec, weight);
                        m.transform(tmpVec, n0);
                        nTmp.addScale(nTmp, tmpVec, weight);
                    }
                }

                out.positions.set(i, pTmp);
                out.normals.set(i, nTmp);
            }
        } else {
            // Position-only path; normals and tangents in out are left untouched.
            for (int i = 0; i < vertices.length; ++i) {
                pos0.get(i, p0);

                final int numWeights = vertices.getNumWeights(i);
                if (numWeights == 1) {
                    transforms[vertices.getMatrixID(i, 0)].multiply(pTmp, p0);
                } else {
                    pTmp.setZero();
                    for (int j = 0; j < numWeights; ++j) {
                        float weight = vertices.getWeight(i, j);
                        transforms[vertices.getMatrixID(i, j)].multiply(tmpVec, p0);
                        pTmp.addScale(pTmp, tmpVec, weight);
                    }
                }
                out.positions.set(i, pTmp);
            }
        }

        // Every scratch vector taken from MemoryStack above is returned here, so any new early
        // return must also free them.
        MemoryStack.freeVec3(tmpVec);
        MemoryStack.freeVec3(pTmp);
        MemoryStack.freeVec3(nTmp);
        MemoryStack.freeVec3(tTmp);
        MemoryStack.freeVec3(p0);
        MemoryStack.freeVec3(n0);
        MemoryStack.freeVec3(t0);
    }

    /**
     * Copies only the vertex weights. The clone starts with null volume arrays and rebuilds them
     * on demand through getBoneBvs.
     */
    @Override
    protected final SkinData clone() {
        return new SkinData(skinVertices.clone());
    }

    /**
     * Returns the per-joint volumes of the requested type, building them first if that array is
     * null. It returns null for any type other than the four handled. The result also stays null
     * when the geometry has no skinning, because precomputeBoundingVolumes then does nothing.
     */
    public final IVolume<?>[] getBoneBvs(final Skeleton skeleton,
                                         final GeometryData geometry,
                                         final VolumeType volumeType) {
        IVolume<?>[] result = null;
        if (volumeType == VolumeType.BOX) {
            if (boxes == null)
                precomputeBoundingVolumes(volumeType.volumeOptions, skeleton, geometry);
            result = boxes;
        } else if (volumeType == VolumeType.SPHERE) {
            if (spheres == null)
                precomputeBoundingVolumes(volumeType.volumeOptions, skeleton, geometry);
            result = spheres;
        } else if (volumeType == VolumeType.CYLINDER) {
            if (cylinders == null)
                precomputeBoundingVolumes(volumeType.volumeOptions, skeleton, geometry);
            result = cylinders;
        } else if (volumeType == VolumeType.CAPSULE) {
            if (capsules == null)
                precomputeBoundingVolumes(volumeType.volumeOptions, skeleton, geometry);
            result = capsules;
        }
        return result;
    }

    /**
     * Builds one volume per joint, but only for each type that is set in volumeOptions and whose
     * array is null or differs in length from the skeleton's joint count. Example: with 20 joints,
     * options for box and sphere, and an existing 20-entry box array, only the spheres are built.
     */
    public final void precomputeBoundingVolumes(final int volumeOptions,
                                                final Skeleton skeleton,
                                                final GeometryData geometry) {
        final VertexData vertices = geometry.getVertices();
        if (!vertices.hasSkinning())
            return;
        final int numJoints = skeleton.getBindPose().getNumJoints();
        final boolean buildBoxes = VolumeOptions.isOfType(volumeOptions, VolumeType.BOX)
                & ((boxes == null) || (boxes.length != numJoints));
        final boolean buildSpheres = VolumeOptions.isOfType(volumeOptions, VolumeType.SPHERE)
                & ((spheres == null) || (spheres.length != numJoints));
        final boolean buildCylinders = VolumeOptions.isOfType(volumeOptions, VolumeType.CYLINDER)
                & ((cylinders == null) || (cylinders.length != numJoints));
        final boolean buildCapsules = VolumeOptions.isOfType(volumeOptions, VolumeType.CAPSULE)
                & ((capsules == null) || (capsules.length != numJoints));
        if (!buildBoxes && !buildSpheres && !buildCylinders && !buildCapsules)
            return;

        // Results go into temporary arrays and replace the fields only after every joint is done,
        // so an exception from VolumeBuilder leaves the old fields in place.
        Box[] tmpBoxes = (buildBoxes) ? new Box[numJoints] : null;
        Sphere[] tmpSpheres = (buildSpheres) ? new Sphere[numJoints] : null;
        Cylinder[] tmpCylinders = (buildCylinders) ? new Cylinder[numJoints] : null;
        Capsule[] tmpCapsules = (buildCapsules) ? new Capsule[numJoints] : null;
        final Vec3Array positions = vertices.positions;
        for (int i = 0; i < numJoints; ++i) {
            if (buildBoxes)
                tmpBoxes[i] = (Box) VolumeBuilder.computeSkinnedVolume(VolumeType.BOX, positions, skinVertices, i);
            if (buildSpheres)
                tmpSpheres[i] = (Sphere) VolumeBuilder.computeSkinnedVolume(VolumeType.SPHERE, positions, skinVertices, i);
            if (buildCylinders)
                tmpCylinders[i] = (Cylinder) VolumeBuilder.computeSkinnedVolume(VolumeType.CYLINDER, positions, skinVertices, i);
            if (buildCapsules)
                tmpCapsules[i] = (Capsule) VolumeBuilder.computeSkinnedVolume(VolumeType.CAPSULE, positions, skinVertices, i);
        }
        if (buildBoxes)
            boxes = tmpBoxes;
        if (buildSpheres)
            spheres = tmpSpheres;
        if (buildCylinders)
            cylinders = tmpCylinders;
        if (buildCapsules)
            capsules = tmpCapsules;
    }

    /**
     * Zeroes every weight after the first that falls below epsilon, together with its id, then
     * requantizes the vertex and stores it back. The first weight is never tested. Example: with
     * epsilon 0.05, weights 0.7, 0.27 and 0.03 become 0.7, 0.27 and 0, and quantize then rescales
     * them to fill 255 units.
     */
    public final void reduce(final float epsilon) {
        for (int idx = 0; idx < skinVertices.length; ++idx) {
            SkinVertex skinVertex = skinVertices.get(idx);

            boolean modified = false;
            for (int i = 1; i < skinVertex.weights.length; ++i) {
                if (skinVertex.weights[i] < epsilon) {
                    skinVertex.weights[i] = 0.0f;
                    skinVertex.ids[i] = 0;
                    modified = true;
                }
            }
            if (modified)
                skinVertex.quantize();

            // Vertices that were not changed are not written back, so their stored bytes stay
            // exactly as they were.
            if (modified) {
                skinVertices.set(idx, skinVertex);
            }
        }
    }

    /**
     * Drops every weight beyond the first maxNumWeights. get returns at most four weights, so a
     * limit of four or more changes nothing. With a limit of 2, weights 0.5, 0.3 and 0.2 keep 0.5
     * and 0.3, which quantize rescales to about 0.625 and 0.375.
     */
    public final void reduce(final int maxNumWeights) {
        for (int idx = 0; idx < skinVertices.length; ++idx) {
            SkinVertex skinVertex = skinVertices.get(idx);

            boolean modified = false;
            if (skinVertex.weights.length > maxNumWeights) {
                for (int i = maxNumWeights; i < skinVertex.weights.length; ++i) {
                    skinVertex.weights[i] = 0.0f;
                    skinVertex.ids[i] = 0;
                }
                skinVertex.quantize();
                modified = true;
            }

            if (modified) {
                skinVertices.set(idx, skinVertex);
            }
        }
    }
}
