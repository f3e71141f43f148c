/*
 * A shape that declares its vertex and index needs (reserve), writes its primitives (triangulate)
 * and can be placed with transforms. The at overloads return this when the placement is identity
 * or zero. Otherwise they wrap the shape in an Orientation with the matrix. fromVolume turns
 * visibility volumes into matching geometry, and toVolume runs the reverse path through a
 * VolumeShapeBuilder.
 */
package com.ixledex.shape;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.shape.builder.VolumeShapeBuilder;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeType;

public interface IShapeRepresentation<T extends IShapeRepresentation> extends IShapeAttributes<T> {

    /**
     * Loops so that an OrientedVolume is unwrapped to its axis-aligned volume and then matched
     * again. Any other unknown type throws IllegalArgumentException. For spheres, detail is used
     * for both subdivision counts.
     */
    static IShapeRepresentation<?> fromVolume(IVolume<?> volume, int detail) {
        while (true) {
            if (volume instanceof Box) {
                return com.ixledex.shape.geometry.Box.of((Box) volume);

            } else if (volume instanceof Sphere) {
                return com.ixledex.shape.geometry.Sphere.of((Sphere) volume, detail, detail);

            } else if (volume instanceof Cylinder) {
                return Cone.of((Cylinder) volume, detail, true);

            } else if (volume instanceof Capsule) {
                return new com.ixledex.shape.geometry.Capsule((Capsule) volume, detail);

            } else if (volume instanceof OrientedVolume) {
                volume = ((OrientedVolume<?>) volume).getAxisAlignedVolume();

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    default IShapeRepresentation<?> at(float x, float y, float z) {
        return at(new Vec3(x, y, z));
    }

    default IShapeRepresentation<?> at(Mat4x4 transform) {
        if (transform.isIdentity()) return this;
        return new Orientation(transform, this);
    }

    default IShapeRepresentation<?> at(Transform transform) {
        // An identity transform returns this, so no matrix or wrapper is allocated.
        if (transform.isIdentity()) return this;

        Mat4x4 mat = new Mat4x4();
        transform.getMatrix(mat);
        return at(mat);
    }

    default IShapeRepresentation<?> at(Vec3 translation) {
        if (translation.isZeroVector()) return this;

        // A translation-only placement starts from the identity matrix, then goes through
        // at(Mat4x4), whose identity check cannot hit because the vector is non-zero.
        Mat4x4 transform = Mat4x4.identity();
        transform.setTranslationWorld(translation);

        return at(transform);
    }

    default IShapeRepresentation<?> at(Vec3 translation, Quat rotation) {
        if (translation.isZeroVector() && rotation.isIdentity()) return this;

        // Rotation is set before translation. The Orientation is built directly because the
        // identity case was already handled above.
        Mat4x4 transform = Mat4x4.identity();
        transform.setRotation(rotation);
        transform.setTranslationWorld(translation);

        return new Orientation(transform, this);
    }

    /**
     * reserve must run before triangulate: VolumeShapeBuilder, for example, sizes its vertex array
     * from the reserved total at the first vertex.
     */
    default <T> T build(IShapeBuilder<T> csg) {
        reserve(csg);
        triangulate(csg);
        return csg.build();
    }

    void reserve(IShapeBuilder<?> csg);

    /**
     * The cast is unchecked, so the caller's V must match what VolumeShapeBuilder builds for this
     * type.
     */
    default <V extends IVolume<V>> V toVolume(VolumeType type) {
        return (V)build(new VolumeShapeBuilder(type));
    }

    void triangulate(IShapeBuilder<?> csg);
}
