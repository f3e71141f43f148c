/*
 * Pairs a CollisionShapeAsset with the physics objects built from it: a CollisionShape created in
 * a PhysicWorld, an optional ConvexDecomposition, and an index as a compound child.
 * createCollisionShape must run first, because syncCollisionShape does nothing while no collision
 * shape is stored. The static helpers work on a bare asset. getTransform places the shape relative
 * to its joint in the model's skeleton.
 */
package ixledex.editor.ui.screen.model.collision;

import ixledex.assetrepo.gameobject.CollisionShapeAsset;
import ixledex.tool.util.SkeletonUtil;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.ConvexDecomposition;
import com.ixledex.physics.PhysicWorld;

public final class ShapeEdit {

    private CollisionShape collisionShape;
    private ConvexDecomposition convexDecomposition;
    public final CollisionShapeAsset shape;
    /**
     * A negative value means toString shows no index prefix.
     */
    private int compoundChild;

    public ShapeEdit(CollisionShapeAsset.Type type, String joint) {
        this.shape = new CollisionShapeAsset(type, joint);
        // -1 marks the shape as not being a compound child.
        this.compoundChild = -1;
    }

    public ShapeEdit(CollisionShapeAsset shape) {
        this.shape = shape;
    }

    @Override
    public String toString() {
        String out = shape.getType().toString();
        // For example, child 2 of type box prints as "2|box".
        if (compoundChild >= 0)
            out = compoundChild + "|" + out;
        return out;
    }

    public CollisionShapeAsset getShape() {
        return shape;
    }

    CollisionShape getCollisionShape() {
        return collisionShape;
    }

    ConvexDecomposition getConvexDecomposition() {
        return convexDecomposition;
    }

    void setConvexDecomposition(ConvexDecomposition decomp) {
        this.convexDecomposition = decomp;
    }

    int getCompoundChild() {
        return compoundChild;
    }

    void setCompoundChild(int compoundChild) {
        this.compoundChild = compoundChild;
    }

    public final void getTransform(Transform out, Model model) {
        getTransform(out, shape, model);
    }

    public static void getTransform(Transform out, CollisionShapeAsset shape, Model model) {
        // The transform is reset first so that nothing from the previous contents of out remains.
        out.setIdentity();
        out.setPosition(shape.getPosition());
        Quat rot = new Quat();
        shape.getQuat(rot);
        out.setRotation(rot);

        //attach to the joint, optionally aligned to its orientation
        if (shape.getJoint() != null) {
            Quat rotHelp;
            if (shape.isOrientJoint()) {
                rotHelp = new Quat();
                SkeletonUtil.getJointAbsOrientation(rotHelp, model, shape.getJoint());
                // rot becomes the product of the joint's absolute orientation and the shape's own
                // rotation, and it replaces the rotation set above.
                rot.multiply(rotHelp, rot);
                out.setRotation(rot);
            }

            Mat4x4 mat = new Mat4x4();
            SkeletonUtil.getJointSkinMatrix(mat, model, shape.getJoint());
            // out becomes the joint skin matrix times the local transform, which carries the shape
            // into the joint's skinned space; this applies whether or not orientJoint is set.
            out.multiply(mat, out);
        }
    }


    final CollisionShape createCollisionShape(PhysicWorld world) {
        collisionShape = createCollisionShape(shape, world);
        return collisionShape;
    }

    /**
     * Returns null for convexHull without points, for mesh without geometry, and for any type that
     * is not listed. convexDecomposition creates a compound shape whose children are set later
     * through updateChilds in syncCollisionShape. For cylinder and capsule the radius is unboxed
     * to float, so a missing radius throws.
     */
    public static CollisionShape createCollisionShape(CollisionShapeAsset shape, PhysicWorld world) {
        CollisionShape coll = null;
        switch (shape.getType()) {
            case box:
                coll = world.createBoxCollisionShape((Vec3) shape.getParam(CollisionShapeAsset.Param.size));
                break;
            case sphere:
                coll = world.createSphereCollisionShape((Float) shape.getParam(CollisionShapeAsset.Param.radius));
                break;
            case cylinder: {
                float radius = (Float) shape.getParam(CollisionShapeAsset.Param.radius);
                coll = world.createCylinderCollisionShape(radius, (Float) shape.getParam(CollisionShapeAsset.Param.height));
                break;
            }
            case capsule: {
                float radius = (Float) shape.getParam(CollisionShapeAsset.Param.radius);
                coll = world.createCapsuleCollisionShape(radius, (Float) shape.getParam(CollisionShapeAsset.Param.height));
                break;
            }
            case convexHull: {
                Vec3Array vec3array = (Vec3Array) shape.getParam(CollisionShapeAsset.Param.points);
                if (vec3array != null)
                    coll = world.createConvexHullCollisionShape(vec3array);
                break;
            }
            case convexDecomposition: {
                coll = world.createCompoundShape();
                break;
            }
            case mesh: {
                //triangle based shape from the geometry
                GeometryData geometryData = (GeometryData) shape.getParam(CollisionShapeAsset.Param.geometry);
                if (geometryData != null)
                    coll = world.createBvhTriangleCollisionShape(geometryData);
                break;
            }
            default:
                break;
        }
        return coll;
    }

    /**
     * Updates the existing shape in place from the asset's current parameters. For convexHull,
     * mesh and unlisted types it does nothing, so changed points or geometry take effect only
     * through createCollisionShape.
     */
    final void syncCollisionShape(PhysicWorld world) {
        CollisionShape collision = collisionShape;
        if (collision == null) {
            return;
        }

        switch (shape.getType()) {
            case box:
                world.updateBoxCollisionShape(collision, (Vec3) shape.getParam(CollisionShapeAsset.Param.size));
                break;
            case sphere:
                world.updateSphereCollisionShape(collision, (Float) shape.getParam(CollisionShapeAsset.Param.radius));
                break;
            case cylinder: {
                float radius = (Float) shape.getParam(CollisionShapeAsset.Param.radius);
                world.updateCylinderCollisionShape(collision, radius, (Float) shape.getParam(CollisionShapeAsset.Param.height));
                break;
            }
            case capsule: {
                float radius = (Float) shape.getParam(CollisionShapeAsset.Param.radius);
                world.updateCapsuleCollisionShape(collision, radius, (Float) shape.getParam(CollisionShapeAsset.Param.height));
                break;
            }
            case convexDecomposition: {
                // Uses the decomposition last given to setConvexDecomposition.
                world.updateChilds(collision, convexDecomposition);
                break;
            }
            default:
                break;
        }
    }
}
