/*
 * Declares the vocabulary and in-memory records used when loading LWO2 model data: enums whose
 * constant names match four-character chunk and sub-chunk tags, plus mutable package-private
 * holders for layers, polygons, vertex maps, surfaces, texture layers, clips and skeleton joints.
 * A Layer holds its channels, polygon lists, surfaces, clips and child layers, along with an index
 * and parent index. Vertex maps key their values by PairKey, and BoneBinding ties a JointNode to a
 * named weight channel. Apart from a name lookup, key hashing, axis selection and joint setup, the
 * types only carry data.
 */
package collada;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.Joint;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Objects;

public final class LwoLoader {
    
    /**
     * FormId and Lwo2Version each have a single constant and, unlike the enums below, no UNKNOWN.
     */
    public enum FormId { FORM }

    public enum Lwo2Version { LWO2 }

    /**
     * Like every package-private enum in this class, ends with UNKNOWN, a constant available for
     * tags that match no other name.
     */
    enum ChunkTag {
        
        LAYR, PNTS, POLS, VMAP, VMAD, PTAG, TAGS, ENVL, CLIP, SURF, 
        
        UNKNOWN;
    }
    
    enum VertexAttributeTag {
        
        WGHT, TXUV, RGB, RGBA, UNKNOWN;
    }
    
    enum EnvelopeTag {
        
        CHAN, ENAB, OPAC, UNKNOWN;
    }
    
    enum ImageTag {
        
        IMAG, PROJ, AXIS, WRPW, WRPH, UNKNOWN;
    }
    
    enum MaterialChannel {
        
        COLR, DIFF, SPEC, GLOS, REFL, TRAN, RIND, BUMP, LUMI, UNKNOWN;
    }
    
    enum TextureKind {
        
        TMAP, UNKNOWN;
    }
    
    enum TextureType {
        
        IMAP, PROC, UNKNOWN;
    }

    enum StillTag {
        
        STIL, UNKNOWN;
    }

    enum TextureMapKeyword {
        
        UNKNOWN;
    }
    
    enum CurveType {
        
        STEP, LINE, TCB, HERM, BEZI, BEZ2, UNKNOWN;
    }
    
    enum CurveKeyword {
        
        PRE, POST, KEY, SPAN, NAME, UNKNOWN;
    }
    
    enum SurfaceChannel {
        
        COLR, DIFF, SPEC, TRAN, SMAN, RIMG, TIMG, ALPH, BLOK, UNKNOWN;
    }
    
    enum PolygonType {
        
        FACE, PTCH, BONE, UNKNOWN;
    }

    enum SubTag {
        
        SURF, BNWT, BONE, BNUP, SMGP, UNKNOWN;
    }
    
    
    //##########################################################################
    // STRUCT ChannelSet
    //##########################################################################
    static final class ChannelSet {
    
        NamedValue<Vec3Array> positions;
        NamedValue<VecByteArray> colors;
        final Array<NamedValue<Vec2Array>> uvs = new Array<>();
        final Array<NamedValue<Float[]>> floatChannels = new Array<>();


        /**
         * Searches uvs only, not floatChannels, in insertion order. Returns the first entry whose
         * name equals the argument, with a null name matching a null entry name, or null if
         * nothing matches.
         */
        final NamedValue<Vec2Array> findByName(final String name) {
            NamedValue<Vec2Array> result = null;
            
            for (final NamedValue<Vec2Array> uv : this.uvs) {
                if (Objects.equals(uv.name, name)) {
                    result = uv;
                    break;
                }
            }
            
            return result;
        }
    }
    
    
    //##########################################################################
    // STRUCT Layer
    //##########################################################################
    final static class Layer {
    
        String name;
        int index;
        int parentIndex = -1;
        int flags = -1;
        ChannelSet channels;
        ColorMapping maps;
        Array<PolygonList> polygonLists = new Array<>();
        Array<SurfaceEntry> materials = new Array<>();
        Array<ClipEntry> clips = new Array<>();
        Array<Layer> children = new Array<>();
    }
    
    
    //##########################################################################
    // STRUCT PolygonList
    //##########################################################################
    static final class PolygonList {
    
        PolygonType type;
        Array<Polygon> polygons;
        Array<PolygonTags> tags = new Array<>();
    }
    
    
    //##########################################################################
    // STRUCT Polygon
    //##########################################################################
    static final class Polygon {

        int materialIndex;
        int smoothGroup;
        int[] vertexIndices;
    }
    
    
    //##########################################################################
    // STRUCT PolygonTags
    //##########################################################################
    static final class PolygonTags {

        SubTag type;
        Array<PolygonTag> entries;
    }
    
    
    //##########################################################################
    // STRUCT FloatArrayHolder
    //##########################################################################
    static final class FloatArrayHolder {
    
        float[] values;
    }
    
    
    //##########################################################################
    // STRUCT FloatArrayGroup
    //##########################################################################
    static final class FloatArrayGroup {
    
        Array<FloatArrayHolder> arrays;
        int[] indices;
    }
    
    
    //##########################################################################
    // STRUCT PolygonTag
    //##########################################################################
    static final class PolygonTag {

        int polygon;
        int tag;
    }
    
    
    //#########################################################################
    // STRUCT NamedValue
    //#########################################################################
    static final class NamedValue<T> {
    
        String name;
        T value;
    }
    
    
    //#########################################################################
    // STRUCT ColorMapping
    //#########################################################################
    static final class ColorMapping {
    
        VertexMap<Color4> colorMap;
        final Array<VertexMap<Vec2>> uvMaps = new Array<>();
    }
    
    
    //#########################################################################
    // STRUCT VertexMap
    //#########################################################################
    static final class VertexMap<T> {
    
        String name;
        /**
         * Lookups need a PairKey with equal first and second values; equals and hashCode below
         * define that match.
         */
        HashMap<PairKey, T> values;
    }
    
    
    //#########################################################################
    // STRUCT PairKey
    //#########################################################################
    static final class PairKey {
    
        /**
         * The fields are mutable through set, so a key already stored in a HashMap must not be
         * changed, or it will no longer be found under its new hash.
         */
        private int first;
        private int second;
                
                
        PairKey(final int first, final int second) {
            
            this.set(first, second);
        }
        
        
        /**
         * Returns this so one instance can be reset and reused in a single expression, e.g.
         * map.get(key.set(a, b)).
         */
        final PairKey set(final int first, final int second) {
            	this.first = first;
		this.second = second;
                
                return this;
        }
        

        @Override
        public final boolean equals(final Object source) {
            boolean result;
            
            if (this == source) {
                result = true;
                
            } else if (source == null || this.getClass() != source.getClass()) {
                result = false;
                
            } else {
                final PairKey pair = (PairKey)source;
                result = this.first == pair.first && this.second == pair.second;
            }
            
            return result;
        }


        @Override
        public final int hashCode() { 
            // Example: first 1 and second 2 give 31 * 32 + 2 = 994. Equal pairs always produce
            // equal hashes, as equals requires, and int overflow simply wraps.
            return 31 * (31 + this.first) + this.second;
        }
    }
    
    
    //#########################################################################
    // STRUCT SurfaceEntry
    //#########################################################################
    static final class SurfaceEntry {
    
        String name;
        MaterialStandard material;
        /**
         * Smoothing angle of the surface, null when the file sets none.
         */
        Float smoothAngle;
        Array<TextureLayer> layers = new Array<>();
    }
    
    
    //#########################################################################
    // STRUCT TextureLayer
    //#########################################################################
    static final class TextureLayer {
        
        int index;
        int axis = 0; // x=0, y=1, z=2
        
        Map material;
        int channel = 5;
        
        float scaleX;
        float scaleY;
        
        
        // CONSTRUCTOR
        TextureLayer() {
            this.scaleX = 1.0f;
            this.scaleY = 1.0f;
        }
        
        
        /**
         * For axis 0, 1 and 2 this returns X, Y and Z. Together with getSecondaryAxis and
         * getTertiaryAxis, the three results are always the three distinct unit axes; e.g. axis 1
         * gives Y, then X, then Z. Any other axis value makes all three methods return null.
         */
        final Vec3 getPrimaryAxis() {
            
            switch (this.axis) {
                case 0:
                    return Vec3.AXIS_X;
                    
                case 1:
                    return Vec3.AXIS_Y;
                
                case 2:
                    return Vec3.AXIS_Z;
                    
                default:
                    return null;
            }
        }
        
        
        /**
         * Gives the lowest-index axis other than the primary: Y when the primary is X, and X when
         * it is Y or Z.
         */
        final Vec3 getSecondaryAxis() {
            
            switch (this.axis) {
                case 0:
                    return Vec3.AXIS_Y;
                    
                case 1:
                    return Vec3.AXIS_X;
                
                case 2:
                    return Vec3.AXIS_X;
                    
                default:
                    return null;
            }
        }
        
        
        /**
         * Gives the axis left over by the other two: Z for primaries X and Y, and Y for primary Z.
         */
        final Vec3 getTertiaryAxis() {
            
            switch (this.axis) {
                case 0:
                    return Vec3.AXIS_Z;
                    
                case 1:
                    return Vec3.AXIS_Z;
                
                case 2:
                    return Vec3.AXIS_Y;
                    
                default:
                    return null;
            }
        }
    }
    
    
    //#########################################################################
    // STRUCT ClipEntry
    //#########################################################################
    static final class ClipEntry {
    
        int index;
        String path;
    }
    
    
    //#########################################################################
    // STRUCT JointNode
    //#########################################################################
    static final class JointNode {
    
        /**
         * Created once in the constructor. parent starts null and is linked separately.
         */
        final Joint joint;
        JointNode parent;
        
        
        JointNode(final String name, final Vec3 pivot) {
            
            // The pivot becomes the position of a single key at time 0.0, so a new joint's track
            // holds only that one pivot transform.
            final Transform transform = new Transform();
            transform.setPosition(pivot);
            this.joint = new Joint(name);
            this.joint.keys.insert(0.0f, transform);
        }
    }
    
    
    //#########################################################################
    // STRUCT BoneBinding
    //#########################################################################
    static final class BoneBinding {
    
        /**
         * -2 marks an index never assigned. The getters reject only -2, so -1 or any other stored
         * value is returned as is.
         */
        int jointIndex = -2;
        int parentJointIndex = -2;
        /**
         * Weight channel for this bone, of the same NamedValue<Float[]> kind as the entries in
         * ChannelSet.floatChannels.
         */
        NamedValue<Float[]> weights;
        int index;
        String name;
        JointNode node;
        AnimationTypes.Bone track;
        JointNode parent;


        /**
         * Throws IllegalStateException if jointIndex was never set, so an unset index can't pass
         * silently as -2.
         */
        final int getJointIndex() {
            final int result = this.jointIndex;
            
            if (result == -2) {
                throw new IllegalStateException();
                
            } else {
                return result;
            }
        }


        /**
         * Throws IllegalStateException if parentJointIndex was never set, the same as
         * getJointIndex.
         */
        final int getParentJointIndex() {
            final int result = this.parentJointIndex;
            
            if (result == -2) {
                throw new IllegalStateException();
                
            } else {
                return result;
            }
        }
    }
}
