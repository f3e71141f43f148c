/*
 * Reads and writes the transform of one ITransformable object. Each setter fetches the full
 * current transform, replaces one part, and writes the whole transform back, so the other parts
 * are kept. Rotation and scale can be applied in world or local axes. getVolume gives the object's
 * axis-aligned box when the object is IBoundable.
 */
package ixledex.tool.plugin.ui.component.transform;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class ManipulatorService {

    private final ITransformable transformable;

    public ManipulatorService(ITransformable transformable) {
        this.transformable = transformable;
    }

    public ITransformable getTransformable() {
        return transformable;
    }

    public Transform getTransform() {
        return getTransform(new Transform());
    }

    /**
     * Fills the caller's store and returns it, so callers can reuse one instance; the no-argument
     * form allocates a new one.
     */
    public Transform getTransform(Transform transformStore) {
        transformable.getTransform(transformStore);
        return transformStore;
    }

    public void setTransform(Transform transform) {
        transformable.setTransform(transform);
    }

    public Vec3 getPosition() {
        return getTransform().getPosition(new Vec3());
    }

    public Transform setPosition(Vec3 translation) {
        Transform t = getTransform();
        t.setPosition(translation);
        setTransform(t);
        return t;
    }

    public Transform translate(Vec3 translation) {
        // Example: position (1,2,3) and translation (0,0,-1) give (1,2,2).
        return setPosition(new Vec3().add(getPosition(), translation));
    }

    public Quat getRotation() {
        return getTransform().getRotation(new Quat());
    }

    public Transform setRotation(Quat rotation) {
        Transform t = getTransform();
        t.setRotation(rotation);
        setTransform(t);
        return t;
    }

    public Transform rotate(Quat rotation, boolean world) {
        Transform t = getTransform();
        Quat newRotation = t.getRotation(new Quat());
        // World puts the delta on the left of the current rotation, local puts it on the right.
        if (world) {
            newRotation.multiply(rotation, newRotation);
        } else {
            newRotation.multiply(newRotation, rotation);
        }
        t.setRotation(newRotation);
        setTransform(t);
        return t;
    }

    public Vec3 getScale() {
        return getTransform().getScale(new Vec3());
    }

    public Transform setScale(Vec3 scaling) {
        Transform t = getTransform();
        t.setScale(scaling);
        setTransform(t);
        return t;
    }

    /**
     * Scales in world axes about the object's own position. The position is split off, and the
     * scaling transform carries it back. The product is the scaling times the position-free
     * transform, which keeps the position unscaled.
     */
    public Transform scaleWorld(Vec3 scaling) {
        Transform worldT = getTransform();

        Vec3 globTrans = new Vec3();
        Transform globT = new Transform();
        globT.setTransform(worldT);
        globT.getPosition(globTrans);
        globT.setPosition(null);

        Transform worldS = new Transform();
        worldS.setScale(scaling);
        worldS.setPosition(globTrans);

        worldS.multiply(worldS, globT);
        transformable.setTransform(worldS);
        return worldS;
    }

    public Transform scaleLocal(Vec3 scaling) {
        Transform t = getTransform();
        Transform s = new Transform();
        s.setScale(scaling);
        // The current transform is the left factor, so the scaling acts along the object's local
        // axes.
        s.multiply(t, s);
        transformable.setTransform(s);
        return s;
    }

    public Box getVolume(boolean world) {
        if (transformable instanceof IBoundable) {
            int options = VolumeOptions.axisAlignedVisible(VolumeType.BOX);
            if (world) {
                // Request the volume in world space.
                options |= 0x10000000;
            }
            return Volumes.asBox(((IBoundable) transformable).getVolume(options));
        }
        // An object without bounds has no box, and callers get null.
        return null;
    }
}
