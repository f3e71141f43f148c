/*
 * Holds one mesh's per-vertex attribute arrays, plus optional skinning, keyframe morph and
 * morph-target data. It reads and writes them in a fixed binary order. On read, the version byte
 * controls which sections appear: version 1 and up adds the morph-target flag, and version 2 and
 * up adds texCoords2 and colors. Write always emits version 2, so every section is present. Morph
 * frames and morph targets are themselves VertexData, so the attribute queries descend through
 * first frames, and clone, mapIndices, multiply and destroy recurse into them. interpolate, set
 * and subtract change this instance in place, and set shares array references rather than copying
 * them.
 */
package com.ixledex.model;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.HwData;
import com.ixledex.util.Array;
import com.ixledex.util.IData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for all vertex data: positions, texCoords, normals, tangents,
 * skinData
 */
public final class VertexData implements IDestroyable, IData<VertexData> {

    /**
     * Named morph targets, each stored as a VertexData; they are only read from the stream when
     * its version is above 0.
     */
    public MorphTargets morphTargets;

    /**
     * Returns the VertexData of keyframe 0; callers check hasMorphing first, because a null morph
     * would throw here.
     */
    private final VertexData getFirstFrameData() {
        return morph.getFrameVertexData(0);
    }

    /**
     * Serialized as length*3 floats; when there is no morphing, its length is the vertex count.
     */
    public Vec3Array positions;
    public Vec2Array texCoords;
    public Vec2Array texCoords2;
    public Vec3Array normals;
    public Vec3Array tangents;
    /**
     * Each vertex has numComponents bytes, and the stream stores that count ahead of the bytes.
     */
    public VecByteArray colors;

    public SkinData skin;
    public MorphData morph;

    /**
     * Renderer-side data that is not serialized, cloned or copied by set; destroy releases it.
     */
    public HwData rendererData;

    /**
     * When true, isStatic returns false even without skinning or morphing.
     */
    public boolean customAnimated;

    /**
     * If true, enable physic for vertex animation. Default is false
     */
    public boolean physic;

    /**
     * Guards count*components against int overflow before an array is allocated. For example,
     * 800,000,000 vertices of 3 floats exceeds Integer.MAX_VALUE/3 = 715,827,882 and throws. Zero
     * components yields size 0, and a negative component count throws.
     */
    private static int arraySize(int count, int components) throws IOException {
        if (components < 0 || (components > 0 && count > Integer.MAX_VALUE / components)) {
            throw new IOException("Invalid vertex data size: " + count + " x " + components);
        }
        return count * components;
    }

    /**
     * The field order here must match write exactly; any reordering would shift every later
     * section of the stream.
     */
    static final VertexData read(IByteInputStream is, String[] alias) throws IOException {
        final int version = is.readByte();
        int count;

        final VertexData data = new VertexData();

        // read positions
        count = is.readInt();
        // A zero or negative count reads no floats and leaves the attribute null.
        if (count > 0) {
            final int size = arraySize(count, 3);
            final float[] pos = new float[size];
            is.readFloats(pos, 0, size);
            data.positions = new Vec3Array(pos);
        }

        // read texcoords
        count = is.readInt();
        if (count > 0) {
            final int size = arraySize(count, 2);
            final float[] tex = new float[size];
            is.readFloats(tex, 0, size);
            data.texCoords = new Vec2Array(tex);
        }

        // Version 0 and 1 streams have no texCoords2 or colors sections, so those fields stay
        // null.
        if (version >= 2) {
            // read texCoords2
            count = is.readInt();
            if (count > 0) {
                final int size = arraySize(count, 2);
                final float[] tex2 = new float[size];
                is.readFloats(tex2, 0, size);
                data.texCoords2 = new Vec2Array(tex2);
            }
            // read colors
            count = is.readInt();
            if (count > 0) {
                // The component count follows the vertex count, so 4 vertices of 4 components read
                // 16 bytes.
                final int num = is.readInt();
                final int size = arraySize(count, num);
                final byte[] col = new byte[size];
                is.readBytes(col, 0, size);
                data.colors = new VecByteArray(num, col);
            }
        }

        // read normals
        count = is.readInt();
        if (count > 0) {
            final int size = arraySize(count, 3);
            final float[] nor = new float[size];
            is.readFloats(nor, 0, size);
            data.normals = new Vec3Array(nor);
        }

        // read tangents
        count = is.readInt();
        if (count > 0) {
            final int size = arraySize(count, 3);
            final float[] nor = new float[size];
            is.readFloats(nor, 0, size);
            data.tangents = new Vec3Array(nor);
        }

        // skin data
        if (Model.readBoolean(is)) {
            // A boolean flag precedes each optional block; the skin block is present only when the
            // flag is true.
            data.skin = SkinData.read(is);
        }

        boolean isKeyFrames = Model.readBoolean(is);

        // morph data
        if (isKeyFrames) {
            // The keyframe flag is read before the morph-target flag, which is the same order
            // write uses.
            data.morph = MorphData.read(is, alias);
        }

        // Version 0 streams end after the keyframe block and carry no morph-target flag.
        if (version > 0) {
            boolean isMorphTarget = Model.readBoolean(is);
            // morph Targets data
            if (isMorphTarget) {
                data.morphTargets = MorphTargets.read(is, alias);
            }
        }

        return data;
    }

    /**
     * Writes version 2, so all sections, including texCoords2 and colors, are always emitted.
     * Absent arrays are written as a count of 0 with no payload.
     */
    final void write(IByteOutputStream os, Array<String> alias) throws IOException {
        // version
        os.writeByte((byte) 2);

        // write positions
        int num = positions == null ? 0 : positions.length;
        os.writeInt(num);
        if (num > 0) {
            // Writes length*3 floats from the raw buffer, which read reconstructs as a Vec3Array.
            os.writeFloats(positions.raw(), 0, num * 3);
        }

        // write texCoords
        num = texCoords == null ? 0 : texCoords.length;
        os.writeInt(num);
        if (num > 0) {
            // num << 1 equals num*2, giving two floats per texture coordinate.
            os.writeFloats(texCoords.raw(), 0, num << 1);
        }

        // write texCoords2
        num = texCoords2 == null ? 0 : texCoords2.length;
        os.writeInt(num);
        if (num > 0) {
            os.writeFloats(texCoords2.raw(), 0, num << 1);
        }

        // write colors
        num = colors == null ? 0 : colors.length;
        os.writeInt(num);
        if (num > 0) {
            // The component count is written before the bytes, mirroring read; for example, 10
            // vertices with 3 components write 30 bytes.
            os.writeInt(colors.numComponents);
            os.writeBytes(colors.raw(), 0, num * colors.numComponents);
        }

        // write normals
        num = normals == null ? 0 : normals.length;
        os.writeInt(num);
        if (num > 0) {
            os.writeFloats(normals.raw(), 0, num * 3);
        }

        // write tangents
        num = tangents == null ? 0 : tangents.length;
        os.writeInt(num);
        if (num > 0) {
            os.writeFloats(tangents.raw(), 0, num * 3);
        }

        // write SkinData
        final boolean hasSkinData = skin != null;
        Model.writeBoolean(os, hasSkinData);
        if (hasSkinData) {
            skin.write(os);
        }

        // write keyframes
        final boolean hasKeyframes = morph != null;
        // The flags are written in the order skin, keyframes, then morph targets, and each is
        // followed by its data only when true.
        final boolean hasMorphTargets = morphTargets != null;
        Model.writeBoolean(os, hasKeyframes);
        if (hasKeyframes) {
            morph.write(os, alias);
        }
        Model.writeBoolean(os, hasMorphTargets);
        if (hasMorphTargets) {
            morphTargets.write(os, alias);
        }
    }

    /**
     * Morphed data asks the morph frames whether they have keys in the range. Otherwise this
     * instance fills both ends of the range with the remaining arguments at 0, and the method
     * returns KeyRange.set's result.
     */
    final boolean fillKeyRange(KeyRange<VertexData> keyRange, AnimNode node) {
        if (hasMorphing()) {
            return morph.hasKeysInRange(keyRange, node);
        } else {
            return keyRange.set(0, this, 0, this, 0);
        }
    }

    @Override
    public final VertexData clone() {
        // Copies each attribute array, the morph, the morph targets and the skin through their own
        // clone. rendererData is not copied, so the copy starts without renderer data.
        final VertexData result = new VertexData();
        result.positions = positions == null ? null : positions.clone();
        result.texCoords = texCoords == null ? null : texCoords.clone();
        result.normals = normals == null ? null : normals.clone();

        result.texCoords2 = texCoords2 == null ? null : texCoords2.clone();
        result.colors = colors == null ? null : colors.clone();
        result.tangents = tangents == null ? null : tangents.clone();

        result.morph = morph == null ? null : morph.clone();
        result.morphTargets = morphTargets == null ? null : morphTargets.clone();
        result.skin = skin == null ? null : skin.clone();
        result.physic = physic;
        result.customAnimated = customAnimated;

        return result;
    }

    @Override
    public final void destroy(IGLApi gl) {
        // Releases this instance's renderer data, then recurses into every keyframe and
        // morph-target VertexData so their renderer data is released too.
        if (rendererData != null) {
            rendererData.destroy(gl);
        }

        if (morph != null) {
            for (final VertexData frameVertexData : morph.getFrameVertexDatas()) {
                frameVertexData.destroy(gl);
            }
        }

        if (morphTargets != null) {
            for (final VertexData targetVertexData : morphTargets.getTargetVertexDatas()) {
                targetVertexData.destroy(gl);
            }
        }
    }

    public final Vec3Array getBindPoseNrm() {
        // Returns the field itself, not a copy, so changes through the result affect this data.
        return normals;
    }

    public final Vec3Array getBindPosePos() {
        return positions;
    }

    public final Vec3Array getBindPoseTan() {
        return tangents;
    }

    /**
     * @return number of vertices
     */
    public final int getNumVertices() {
        // Morphed data counts the vertices of keyframe 0; in both cases positions must be
        // non-null.
        final VertexData vd = hasMorphing() ? getFirstFrameData() : this;
        return vd.positions.length;
    }

    /**
     * @return true if colors enabled
     */
    public final boolean hasColors() {
        VertexData vd = this;
        // Descends through nested morphs via each level's first frame until it reaches data that
        // is not morphed, then checks that level.
        while (vd.hasMorphing()) {
            vd = vd.getFirstFrameData();
        }
        return vd.colors != null;
    }

    /**
     * @return true if it has morphtargets
     */
    public final boolean hasMorphTargets() {
        // A MorphTargets object with zero targets counts as having none.
        return morphTargets != null && morphTargets.getNumTargets() > 0;
    }

    /**
     * @return true if its morphed
     */
    public final boolean hasMorphing() {
        return morph != null;
    }

    /**
     * @return true if the normals are enabled
     */
    public final boolean hasNormals() {
        VertexData vd = this;
        while (vd.hasMorphing()) {
            vd = vd.getFirstFrameData();
        }
        return vd.normals != null;
    }

    /**
     * @return true if its skinned
     */
    public final boolean hasSkinning() {
        return skin != null;
    }

    /**
     * @return true if tangents enabled
     */
    public final boolean hasTangents() {
        VertexData vd = this;
        while (vd.hasMorphing()) {
            vd = vd.getFirstFrameData();
        }
        return vd.tangents != null;
    }

    /**
     * @return true if texcoords enabled
     */
    public final boolean hasTexCoords() {
        VertexData vd = this;
        while (vd.hasMorphing()) {
            vd = vd.getFirstFrameData();
        }
        return vd.texCoords != null;
    }

    /**
     * @return true if secondary texcoords enabled
     */
    public final boolean hasTexCoords2() {
        VertexData vd = this;
        while (vd.hasMorphing()) {
            vd = vd.getFirstFrameData();
        }
        return vd.texCoords2 != null;
    }

    /**
     * Interpolate the vertices.
     * 
     * @param from
     * @param to
     * @param alpha
     *            blend factor in [0,1]
     * @return this for chaining
     */
    @Override
    public final VertexData interpolate(VertexData from, VertexData to, float alpha) {
        // At alpha 1 the result is a clone of to; when this already is to, nothing changes.
        if (alpha == 1) {
            if (this != to) {
                set(to.clone());
            }
        } else {
            // Cloning from before set keeps the in-place blending below from altering from's
            // arrays. For example, at alpha 0.25 this becomes a copy of from, and each present
            // array is then blended a quarter of the way toward to.
            if (this != from) {
                set(from.clone());
            }
            // After the copy, alpha 0 or identical endpoints need no blending.
            if (alpha == 0) {
                return this;
            } else if (from == to) {
                return this;
            }

            if (positions != null) {
                // Each attribute present after copying from must exist in to with the same length,
                // or IllegalArgumentException is thrown. Attributes absent here are skipped even
                // if to has them, and colors keep from's values.
                if (to.positions == null || positions.length != to.positions.length) {
                    throw new IllegalArgumentException();
                }
                positions.interpolate(positions, to.positions, alpha, false);
            }
            if (texCoords != null) {
                if (to.texCoords == null || texCoords.length != to.texCoords.length) {
                    throw new IllegalArgumentException();
                }
                texCoords.interpolate(texCoords, to.texCoords, alpha);
            }
            if (normals != null) {
                if (to.normals == null || normals.length != to.normals.length) {
                    throw new IllegalArgumentException();
                }
                normals.interpolate(normals, to.normals, alpha, true);
            }

            if (texCoords2 != null) {
                if (to.texCoords2 == null || texCoords2.length != to.texCoords2.length) {
                    throw new IllegalArgumentException();
                }
                texCoords2.interpolate(texCoords2, to.texCoords2, alpha);
            }

            if (tangents != null) {
                if (to.tangents == null || tangents.length != to.tangents.length) {
                    throw new IllegalArgumentException();
                }
                tangents.interpolate(tangents, to.tangents, alpha, true);
            }
        }

        return this;
    }

    /**
     * Data is static only when no custom animation, skin, keyframes or non-empty morph targets are
     * present.
     */
    public final boolean isStatic() {
        return !customAnimated && !hasSkinning() && !hasMorphing() && !hasMorphTargets();
    }

    /**
     * Map the vertex indices into VertexData
     * 
     * @param m
     *            size must be the same as the number of vertices
     * @param wantedCount
     *            number of distinct vertices
     * 
     * @return a new VertexData
     * */
    public final VertexData mapIndices(int[] m, int wantedCount) {
        // m maps each old vertex index to a new index below wantedCount, and negative entries drop
        // the vertex. The result is a new object, and each attribute array is remapped by its own
        // mapIndices.
        final VertexData result = new VertexData();

        if (positions != null) {
            result.positions = positions.mapIndices(m, wantedCount);
        }
        if (normals != null) {
            result.normals = normals.mapIndices(m, wantedCount);
        }
        if (texCoords != null) {
            result.texCoords = texCoords.mapIndices(m, wantedCount);
        }
        if (texCoords2 != null) {
            result.texCoords2 = texCoords2.mapIndices(m, wantedCount);
        }
        if (colors != null) {
            result.colors = colors.mapIndices(m, wantedCount);
        }
        if (tangents != null) {
            result.tangents = tangents.mapIndices(m, wantedCount);
        }

        if (skin != null) {
            // When several old vertices map to the same index, the later one's SkinVertex
            // overwrites the earlier, so m = {0, 0, 1} keeps old vertex 1 at slot 0.
            final SkinData newSkin = new SkinData(wantedCount);
            // unmapped vertices are dropped
            for (int i = 0; i < skin.skinVertices.length; i++) {
                final int j = m[i];
                if (j >= 0) {
                    final SkinVertex sv = skin.skinVertices.get(i);
                    newSkin.skinVertices.set(j, sv);
                }
            }
            // The collision volumes are shared by reference with the source skin rather than
            // copied.
            newSkin.boxes = skin.boxes;
            newSkin.spheres = skin.spheres;
            newSkin.cylinders = skin.cylinders;
            newSkin.capsules = skin.capsules;
            result.skin = newSkin;
        }

        if (morph != null) {
            final MorphData newMorph = new MorphData();
            int i = 0;
            // Each keyframe is remapped recursively with the same m and inserted at its original
            // position, with its original time.
            for (final KeyData keyVertexData : morph.frames) {
                final VertexData frameVertexData = ((VertexData) keyVertexData.value).mapIndices(m,
                        wantedCount);
                newMorph.frames.insertOrdered(keyVertexData.time, frameVertexData, i++);
            }
            newMorph.boxVolumes.set(morph.boxVolumes);
            newMorph.sphereVolumes.set(morph.sphereVolumes);
            newMorph.cylinderVolumes.set(morph.cylinderVolumes);
            newMorph.capsuleVolumes.set(morph.capsuleVolumes);
            result.morph = newMorph;
        }

        if (morphTargets != null) {
            final MorphTargets newMorphTargets = new MorphTargets();
            // Each morph target is remapped with the same m, and its key is kept unchanged.
            for (final Map.Entry e : morphTargets.vertexDatas.entrySet()) {
                final VertexData mappedVertexData = ((VertexData) e.getValue())
                        .mapIndices(m, wantedCount);
                ((HashMap) newMorphTargets.vertexDatas).put(e.getKey(), mappedVertexData);
            }
            // copy volumes
            newMorphTargets.boxes.putAll(morphTargets.boxes);
            newMorphTargets.spheres.putAll(morphTargets.spheres);
            newMorphTargets.cylinders.putAll(morphTargets.cylinders);
            newMorphTargets.capsules.putAll(morphTargets.capsules);

            result.morphTargets = newMorphTargets;
        }
        // The flags are copied across; rendererData is not, so the new data has none.
        result.physic = physic;
        result.customAnimated = customAnimated;

        return result;
    }

    /**
     * @return true if the data is modified
     */
    public final boolean multiply(Mat4x4 m) {
        // Returns true when any array, keyframe or morph target was transformed.
        boolean modified = false;

        if (positions != null) {
            positions.multiply(m, false);
            modified = true;
        }

        if (normals != null) {
            // isInverseAxis on the decomposed transform decides whether the transformed normals
            // are negated afterwards.
            final Transform t = new Transform();
            t.setMatrix(m);
            final boolean specialMatrix = t.isInverseAxis();
            // For the normal we want to use the inverse transpose of m
            final Mat4x4 m2 = new Mat4x4();
            // The inverse transpose keeps normals perpendicular to surfaces under non-uniform
            // scaling, which m itself would not. Tangents use the same matrix and are not negated.
            m2.inverseTranspose(m);
            normals.multiply(m2, true);
            if (specialMatrix) {
                normals.multiply(Vec3.MINUS_ONE);
            }
            if (tangents != null) {
                tangents.multiply(m2, true);
            }
            modified = true;
        } else {
            // Without normals, tangents are also discarded, even if they were present.
            normals = null;
            tangents = null;
        }

        if (morph != null) {
            // Keyframes and morph targets apply m through their own multiply, and their results
            // are ORed into modified.
            modified |= morph.multiply(m);
        }
        if (morphTargets != null) {
            modified |= morphTargets.multiply(m);
        }

        return modified;
    }

    @Override
    public final VertexData set(VertexData vertexData) {
        // Shallow assignment: this instance shares every array and the morph, morph-target and
        // skin objects with vertexData. rendererData is left unchanged.
        positions = vertexData.positions;
        texCoords = vertexData.texCoords;
        texCoords2 = vertexData.texCoords2;
        colors = vertexData.colors;
        normals = vertexData.normals;
        tangents = vertexData.tangents;
        morph = vertexData.morph;
        morphTargets = vertexData.morphTargets;
        skin = vertexData.skin;
        physic = vertexData.physic;
        customAnimated = vertexData.customAnimated;
        return this;
    }

    /**
     * Subtract the VertexData from this
     */
    public final void subtract(VertexData subtractMe) {
        // Each attribute is subtracted only when both sides have it; an attribute missing on
        // either side is left as is.
        if (positions != null && subtractMe.positions != null) {
            positions.subtract(subtractMe.positions);
        }

        if (normals != null && subtractMe.normals != null) {
            normals.subtract(subtractMe.normals);
        }

        if (texCoords != null && subtractMe.texCoords != null) {
            texCoords.subtract(subtractMe.texCoords);
        }

        if (texCoords2 != null && subtractMe.texCoords2 != null) {
            texCoords2.subtract(subtractMe.texCoords2);
        }

        if (tangents != null && subtractMe.tangents != null) {
            tangents.subtract(subtractMe.tangents);
        }
    }
}
