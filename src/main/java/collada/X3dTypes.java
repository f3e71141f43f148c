/*
 * Holds the plain data nodes that X3dParser fills while parsing and reads when building meshes: a
 * ShapeNode's geometry arrays and material, and a TransformNode tree with an optional transform,
 * shapes and child nodes. The two enums list the tag and attribute names the parser recognises.
 */
package collada;

import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;

public final class X3dTypes {
    static final class ShapeNode {
        MaterialStandard material;
        /**
         * Starts true, so a shape without the attribute gets vertex-based lighting under Default
         * mode.
         */
        boolean normalPerVertex = true;
        int[] coordIndex = null, texCoordIndex = null;
        float[] coordinates = null, texCoords = null;

        final void ensureMaterial() {
            // Created lazily, so a shape without material tags keeps null, and buildMesh then uses
            // material index -1.
            if (material == null) material = new MaterialStandard();
        }
    }

    static final class TimeSensorNode {
    }

    static final class InterpolatorNode {
    }

    public static final class TransformNode {
        Transform transform;
        String name;
        final Array<InterpolatorNode> interpolators = new Array<InterpolatorNode>();
        final Array<TimeSensorNode> timeSensors = new Array<TimeSensorNode>();
        public final Array<ShapeNode> shapes = new Array<ShapeNode>();
        final Array<TransformNode> children = new Array<TransformNode>();

        final void ensureTransform() {
            // Created lazily, so a node without transform attributes keeps null, which buildMesh
            // and pruneMeshes check.
            if (transform == null) transform = new Transform();
        }}

    /**
     * Constant names are spelled as the X3D attributes they stand for.
     */
    enum Attribute {DEF, USE, center, translation, rotation, scale, scaleOrientation,
        key, keyValue, coordIndex, texCoordIndex, normalPerVertex, point, url, repeatS, repeatT,
        ambientIntensity, diffuseColor, emissiveColor, shininess, specularColor, transparency, cycleInterval, loop
    }

    enum Tag {
        X3D, Scene, Group, Transform, OrientationInterpolator, TimeSensor, PositionInterpolator, Shape, Appearance, ImageTexture, Material, IndexedFaceSet, Coordinate, TextureCoordinate;

        /**
         * valueOf matches names exactly, including case. Any failure, including a null name, is
         * caught and yields null.
         */
        static Tag fromString(final String tag) {
            try {
                return Tag.valueOf(tag);
            } catch (Throwable t) {
                return null;
            }
        }
    }
}
