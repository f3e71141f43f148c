/*
 * Describes one collision shape for a game object: a shape type, an optional joint name, a
 * position, a rotation step and a map of shape parameters. The sync method fills the parameters
 * and position from a model's bounding volume for box, sphere, cylinder and capsule shapes. The
 * scale method then multiplies those stored values by per-axis factors, so sync or matching
 * setParam calls must come first. Both return false and change nothing when a joint is set or for
 * the other three types. Type and joint can each be assigned only once.
 */
package ixledex.assetrepo.gameobject;

import ixledex.tool.util.SkeletonUtil;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;
import java.util.Map;

public final class CollisionShapeAsset {

    public enum Param {

        size, center, height, radius, points, geometry, hacd, vhacd
    }

    public enum Type {

        box, sphere, cylinder, capsule, convexHull, convexDecomposition, mesh
    }

    private boolean orientJoint;
    /**
     * Quarter-turn step from 0 to 2, advanced by rotate and turned into a quaternion by getQuat.
     */
    private int rotation;
    private final Vec3 position = new Vec3();
    /**
     * Values differ by key: size is a Vec3, while radius and height are boxed floats that scale
     * casts back with (float).
     */
    private final HashMap<Param, Object> params = new HashMap<>();
    private Type type;
    private String joint;
    private boolean sync;

    public CollisionShapeAsset() {
    }

    public CollisionShapeAsset(Type type, String joint) {
        this();
        this.type = type;
        this.joint = joint;
    }

    @Override
    public CollisionShapeAsset clone() {
        // Params are copied into a new map, but the values themselves, such as the size vector,
        // are shared between original and copy.
        final CollisionShapeAsset copy = new CollisionShapeAsset();
        copy.type = this.type;
        copy.joint = this.joint;
        copy.position.set(this.position);
        copy.orientJoint = this.orientJoint;
        copy.rotation = this.rotation;
        copy.params.putAll(this.params);
        copy.sync = this.sync;
        return copy;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        // Type is write-once: a second call throws even when the new type equals the old one.
        if (this.type != null) throw new IllegalStateException();
        this.type = type;
    }

    public String getJoint() {
        return joint;
    }

    public void setJoint(String joint) {
        if (this.joint != null) throw new IllegalStateException();
        this.joint = joint;
    }

    public Vec3 getPosition() {
        return this.position;
    }

    public void setPosition(Vec3 vec) {
        this.position.set(vec);
    }

    public final boolean isOrientJoint() {
        return this.orientJoint;
    }

    public final void setOrientJoint(boolean orientJoint) {
        this.orientJoint = orientJoint;
    }

    public int getRotation() {
        return this.rotation;
    }

    private void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public Map<Param, Object> getParams() {
        return this.params;
    }

    public void setParams(Map<Param, Object> map) {
        // Always throws; entries are changed through setParam or the map from getParams instead.
        throw new UnsupportedOperationException();
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isSync() {
        return this.sync;
    }

    public final void rotate() {
        // Cycles 0, 1, 2, 0: from 2, (2 + 1) % 3 gives 0.
        this.rotation = (this.rotation + 1) % 3;
    }

    public final void rotationReset() {
        setRotation(0);
    }

    public final void getQuat(Quat quat) {
        // Step 1 is a quarter turn (π/2 radians) about X, step 2 a quarter turn about Z, and any
        // other value gives no rotation.
        switch (this.rotation) {
            case 1:
                quat.setAxisAngle(Vec3.AXIS_X, 1.5707964F);
                break;
            case 2:
                quat.setAxisAngle(Vec3.AXIS_Z, 1.5707964F);
                break;
            default:
                quat.setIdentity();
        }
    }

    public final void setParam(Param param, Object o) {
        this.params.put(param, o);
    }

    public final Object getParam(Param param) {
        return this.params.get(param);
    }

    public final boolean sync(final Model model) {
        // Joint-bound shapes are never resized from the model, so getVol below is only reached
        // with a null joint.
        if (getJoint() != null) {
            return false;
        }
        final Transform modelTransform = model == null ? null : model.getTransform();
        if (modelTransform != null) {
            modelTransform.hasScale();
        }
        // Each case reads the volume, stores its dimensions under the keys that scale reads later,
        // and moves the position to the volume's center.
        switch (this.type) {
            case box:
                final Box box = Volumes.asBox(getVol(model, VolumeType.BOX));
                final Vec3 boxCenter = new Vec3();
                box.getCenter(boxCenter);
                final Vec3 size = new Vec3();
                box.getSize(size);
                this.params.put(Param.size, size);
                this.position.set(boxCenter);
                break;
            case sphere:
                final Sphere sphere = Volumes.asSphere(getVol(model, VolumeType.SPHERE));
                final Vec3 sphereCenter = new Vec3();
                sphere.getCenter(sphereCenter);
                final float radius = sphere.getRadius();
                this.params.put(Param.radius, radius);
                this.position.set(sphereCenter);
                break;
            case cylinder:
                final Cylinder cylinder = Volumes.asCylinder(getVol(model, VolumeType.CYLINDER));
                final Vec3 cylinderCenter = new Vec3();
                cylinder.getCenter(cylinderCenter);
                final float cylinderRadius = cylinder.getRadius();
                final float cylinderHeight = cylinder.getHeight();
                this.params.put(Param.radius, cylinderRadius);
                this.params.put(Param.height, cylinderHeight);
                this.position.set(cylinderCenter);
                break;
            case capsule:
                final Capsule capsule = Volumes.asCapsule(getVol(model, VolumeType.CAPSULE));
                final Vec3 capsuleCenter = new Vec3();
                capsule.getCenter(capsuleCenter);
                final float capsuleRadius = capsule.getRadius();
                final float capsuleHeight = capsule.getHeight();
                this.params.put(Param.radius, capsuleRadius);
                this.params.put(Param.height, capsuleHeight);
                this.position.set(capsuleCenter);
                break;
            default:
                return false;
        }
        return true;
    }

    private IVolume<?> getVol(Model model, VolumeType type) {
        // With a model and no joint, the model's axis-aligned volume of the requested type is
        // used; otherwise the lookup goes through the joint, which with no model ends in the
        // fallback volume.
        if (model != null && joint == null) {
            final int options = VolumeOptions.axisAligned(type);
            return model.getVolume(options);
        }
        return getJointBv(type, model, joint);
    }

    private static IVolume<?> getJointBv(VolumeType type, Model model, String joint) {
        if (model != null) {
            IVolume<?> bv = SkeletonUtil.getJointBv(model, joint, type);
            if (bv != null) {
                return bv;
            }
        }
        // Reached when there is no model or the skeleton lookup finds nothing, so sync still gets
        // a volume built from the type and 1.0.
        return Volumes.createVolume(type, 1.0F);
    }

    public final boolean scale(Vec3 vec) {
        if (getJoint() != null) {
            return false;
        }
        switch (this.type) {
            case box:
                // Cloned before multiplying because clone shares the size vector between copies;
                // multiplying in place would resize the other copy too. A missing size makes this
                // throw.
                final Vec3 size = ((Vec3) this.params.get(Param.size)).clone();
                size.multiply(vec);
                this.params.put(Param.size, size);
                this.position.multiply(vec);
                break;
            case sphere:
                // The radius takes the largest scaled value so it covers the widest stretch:
                // radius 0.5 with factors (2, 1, 3) gives 1.0, 0.5 and 1.5, so 1.5. A missing
                // radius makes this cast throw.
                final float radius = (float) this.params.get(Param.radius);
                final float xyz = vec.x * radius;
                final float yxz = vec.y * radius;
                final float zxy = vec.z * radius;
                final float r = MathFunc.max(MathFunc.max(xyz, yxz), zxy);
                this.params.put(Param.radius, r);
                this.position.multiply(vec);
                break;
            case cylinder:
                final float cylinderRadius = (float) this.params.get(Param.radius);
                final float x = vec.x * cylinderRadius;
                final float z = vec.z * cylinderRadius;
                // The radius scales by the larger of the X and Z factors; height scales by the Y
                // factor.
                final float xz = MathFunc.max(x, z);
                this.params.put(Param.radius, xz);
                // Example: radius 1 and height 2 with factors (3, 0.5, 1) give radius max(3, 1) =
                // 3 and height 2 × 0.5 = 1.
                final float cylinderHeight = (float) this.params.get(Param.height);
                final float ytw = vec.y;
                this.params.put(Param.height, cylinderHeight * ytw);
                this.position.multiply(vec);
                break;
            case capsule:
                final float capsuleRadius = (float) this.params.get(Param.radius);
                final float capsulex = vec.x * capsuleRadius;
                final float capsulez = vec.z * capsuleRadius;
                // Same rule as the cylinder: the larger of the X and Z scaled radii, with height
                // scaled by Y alone.
                final float capsulexz = MathFunc.max(capsulex, capsulez);
                this.params.put(Param.radius, capsulexz);
                final float capsuleHeight = (float) this.params.get(Param.height);
                final float capsuley = vec.y;
                this.params.put(Param.height, capsuleHeight * capsuley);
                this.position.multiply(vec);
                break;
            default:
                return false;
        }
        return true;
    }
}
