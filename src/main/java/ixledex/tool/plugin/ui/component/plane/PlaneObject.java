/*
 * Holds a cutting plane as a Transform and keeps a derived Plane in step with it. The plane normal
 * is the X axis rotated by the transform's rotation and its origin is the transform's position,
 * flipped when inverseSide is set. syncPlane rebuilds the plane after every change, and getPlane
 * returns that same live instance.
 */
package ixledex.tool.plugin.ui.component.plane;

import ixledex.tool.plugin.ui.component.transform.event.TransformHistoryEvent;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

public class PlaneObject implements ITransformable {
    private boolean inverseSide;
    private final Transform t = new Transform();
    private final Plane plane = new Plane();

    public PlaneObject() {
        syncPlane();
    }

    public boolean isInverseSide() {
        return this.inverseSide;
    }

    public Plane getPlane() {
        return this.plane;
    }

    @Override
    public Transform getTransform(Transform out) {
        out.set(this.t);
        return out;
    }

    @Override
    public void setTransform(Transform t) {
        this.t.set(t);
        // Scale is set to null after copying, since syncPlane reads only rotation and position.
        this.t.setScale(null);
        syncPlane();
    }

    public void setInverseSide(boolean inverseSide) {
        this.inverseSide = inverseSide;
        syncPlane();
    }

    /**
     * Builds the rotation that takes X onto the given normal: identity for X itself, otherwise a
     * turn about X cross normal by the oriented angle, so normal Y gives a quarter turn about Z.
     * Returns null when the rotation is already that one; otherwise it returns the old and new
     * transforms for the history, with the position kept.
     */
    public TransformHistoryEvent setPlaneNormal(Vec3 normal) {
        Quat rot = new Quat();
        if (!Vec3.AXIS_X.equals(normal)) {
            Vec3 axis = new Vec3().cross(Vec3.AXIS_X, normal);
            rot.setAxisAngle(axis, Vec3.AXIS_X.angleOriented(normal, axis));
        }
        if (this.t.getRotation(new Quat()).equals(rot)) {
            return null;
        }
        Transform old = this.t.clone();
        // This clone receives the new rotation and also goes into the event, so the event's new
        // transform matches what was applied.
        Transform temp = this.t.clone();
        temp.setRotation(rot);
        setTransform(temp);
        return new TransformHistoryEvent(this, old, temp);
    }

    private void syncPlane() {
        Vec3 normal = new Vec3();
        this.t.getRotation(new Quat()).rotate(normal, Vec3.AXIS_X);
        Vec3 origin = new Vec3();
        this.t.getPosition(origin);
        this.plane.setFromNormal(normal, origin);
        if (this.inverseSide) {
            this.plane.inverseSide();
        }
    }
}
