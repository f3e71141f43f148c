/*
 * Java wrapper state and operations shared by native collision objects. Subclasses supply the
 * native id, and every operation checks that id before forwarding to a native call. Transforms
 * pass through a conversion on both sides: setTransform turns the owner's transform into the
 * native one by appending the shape's local transform and dropping scale, and getTransform removes
 * the local transform again. The Java field collisionShape must therefore always match the shape
 * the native object holds, or the two conversions stop undoing each other. Temporary transforms
 * come from MemoryStack and are freed in the same method.
 */
package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryStack;

/**
 * Base of the Java wrappers around a native collision object (rigid body, ghost object, soft body).
 * Each subclass owns its native id; the native object keeps a back pointer to its wrapper.
 * <p>
 * The transform handled here is the transform of the owner of the object: the native object is
 * placed at that transform combined with the local transform of its collision shape.
 */
public abstract class CollisionObject implements INative {

	/**
	 * Collision flag: the object reports contacts but does not collide (sensor).
	 */
	public static final int CF_NO_CONTACT_RESPONSE = 4;

	/**
	 * The activation states of the native object. The native values are ordinal() + 1.
	 */
	public enum ActivationState {
		activeTag,
		islandSleeping,
		wantsDeactivation,
		disableDeactivation,
		disableSimulation
	}

	// --- Private native api ---
	protected static native void nSetUserPointer(long collisionObjectId, CollisionObject collisionObject);

	private static native void nActivate(long collisionObjectId);

	private static native int nGetActivationState(long collisionObjectId);

	private static native int nGetCollisionFlags(long collisionObjectId);

	private static native void nGetWorldTransform(long collisionObjectId, Transform transform);

	private static native boolean nIsActive(long collisionObjectId);

	private static native void nSetActivationState(long collisionObjectId, int state);

	private static native void nSetCollisionFlags(long collisionObjectId, int flags);

	private static native void nSetCollisionShape(long collisionObjectId, long collisionShapeId);

	private static native void nSetFriction(long collisionObjectId, float friction);

	private static native void nSetWorldTransform(long collisionObjectId, Transform transform);

	/**
	 * The world that created this object.
	 */
	protected final PhysicWorld physicWorld;

	/**
	 * The shape the native object was last given; null when it has none.
	 */
	protected CollisionShape collisionShape;

	/**
	 * Held only on the Java side; it is never passed to native code.
	 */
	private Object userObject;

	protected CollisionObject(PhysicWorld physicWorld) {
		PhysicWorld.assertNotNull(physicWorld);
		this.physicWorld = physicWorld;
	}

	/**
	 * Writes into out the native transform for an owner at transform: the owner's transform, without
	 * scale, combined with the local transform of the shape. A null transform is the identity.
	 */
	protected static final void applyCollisionTransform(Transform out, CollisionShape shape, Transform transform) {
		// A null transform becomes the identity, so the object sits at the shape's local transform
		// alone.
		if (transform != null) {
			out.set(transform);
		} else {
			out.setIdentity();
		}
		// physics ignores scale
		out.setScale(null);
		if (shape != null) {
			final Transform local = MemoryStack.useTransform();
			shape.getTransform(local);
			// An identity local transform skips the multiply. Otherwise the result is the owner's
			// transform followed by the local one.
			if (!local.isIdentity()) {
				out.multiply(out, local);
			}
			MemoryStack.freeTransform(local);
		}
	}

	/**
	 * Returns the id of the native object, zero once destroyed.
	 */
	protected abstract long getCollisionObjectId();

	/**
	 * Wakes the object up so the simulation moves it again.
	 */
	public final void activate() {
		final long id = getCollisionObjectId();
		// Every accessor checks the id first, since the id is zero once the object is destroyed.
		PhysicWorld.assertNotNull(id);
		nActivate(id);
	}

	public final ActivationState getActivationState() {
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		// Native values start at 1, so 1 gives activeTag and 5 gives disableSimulation.
		return ActivationState.values()[nGetActivationState(id) - 1];
	}

	public final int getCollisionFlags() {
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		return nGetCollisionFlags(id);
	}

	public final CollisionShape getCollisionShape() {
		return collisionShape;
	}

	/**
	 * Writes the owner's transform into out: the native transform without the local transform of
	 * the shape.
	 */
	public final Transform getTransform(Transform out) {
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		PhysicWorld.assertNotNull(out);
		// The native transform still contains the shape's local transform. It is multiplied out
		// below, which is the reverse of applyCollisionTransform.
		nGetWorldTransform(id, out);
		if (collisionShape != null) {
			final Transform local = MemoryStack.useTransform();
			collisionShape.getTransform(local);
			if (!local.isIdentity()) {
				out.multiplyInverse(out, local);
			}
			MemoryStack.freeTransform(local);
		}
		return out;
	}

	/**
	 * The object given with setUserObject, for example the component that owns this object.
	 */
	public final Object getUserObject() {
		return userObject;
	}

	/**
	 * False for sensors (flag CF_NO_CONTACT_RESPONSE).
	 */
	public final boolean hasContactResponse() {
		// Flags of 5 include bit 4, so such an object has no contact response.
		return (getCollisionFlags() & CF_NO_CONTACT_RESPONSE) == 0;
	}

	public final boolean isActive() {
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		return nIsActive(id);
	}

	public final void setActivationState(ActivationState state) {
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		PhysicWorld.assertNotNull(state);
		// Maps back to the native numbering, so islandSleeping is sent as 2.
		nSetActivationState(id, state.ordinal() + 1);
	}

	public final void setCollisionFlags(int flags) {
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		nSetCollisionFlags(id, flags);
	}

	/**
	 * Replaces the shape, keeping the owner's transform.
	 * 
	 * @param shape a collision shape, or null
	 */
	public void setCollisionShape(CollisionShape shape) {
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		// The owner's transform is read with the old shape and put back with the new one, since
		// the shape's local transform is part of the native transform.
		final Transform trans = MemoryStack.useTransform();
		// The owner's transform must be read while collisionShape still holds the old shape. If
		// the old shape had a local offset of (0, 1, 0) and the owner is at the origin, this read
		// gives the origin. setTransform then places the native object at the new shape's offset.
		getTransform(trans);
		// A null shape is sent as id 0.
		nSetCollisionShape(id, shape != null ? shape.getCollisionShapeId() : 0L);
		collisionShape = shape;
		setTransform(trans);
		MemoryStack.freeTransform(trans);
	}

	public final void setFriction(float friction) {
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		nSetFriction(id, friction);
	}

	/**
	 * Places the object so that its owner is at transform (scale is ignored).
	 */
	public final void setTransform(Transform transform) {
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		PhysicWorld.assertNotNull(transform);
		final Transform cobTr = MemoryStack.useTransform();
		applyCollisionTransform(cobTr, collisionShape, transform);
		nSetWorldTransform(id, cobTr);
		MemoryStack.freeTransform(cobTr);
	}

	public final void setUserObject(Object userObject) {
		this.userObject = userObject;
	}
}
