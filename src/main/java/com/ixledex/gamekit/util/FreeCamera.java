/*
 * Moves and turns an IMovable from user input. processInput records which movement keys are held
 * and turns pointer drags into immediate moves or queued turns, and update then folds the held
 * keys into a damped speed each frame. Orientation lives in the angles vector rather than being
 * read back from the transform: changes go through applyAnglesToTransform, which clamps angles.x
 * and zeroes angles.z, and any call that sets the transform's rotation directly resyncs through
 * updateAnglesFromTransform. translate and rotate queue offsets that update drains a bounded step
 * per frame.
 */
package com.ixledex.gamekit.util;

import com.ixledex.camera.IActivableCamera;
import com.ixledex.io.input.IInput;
import com.ixledex.io.input.IInputListener;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.scene.SceneView;

import collada.BoxVolumeBoundable;

public class FreeCamera implements IActivableCamera, IInputListener {
	
	/**
	 * Radians turned per pixel of pointer drag, so a 10-pixel horizontal drag asks for 2.5 degrees
	 * of turn.
	 */
	private static final float turnSpeed = MathFunc.toRadians(0.25f);
	
	
	private final IMovable movable;
	
	/**
	 * Euler angles passed to setAnglesZYX. x is clamped to plus or minus pi/2, y is changed by
	 * horizontal drags, and z is always forced to 0.
	 */
	private final Vec3 angles = new Vec3();
	/**
	 * Per-axis flags of 1 or 0 set through setTranslationMask. moveCamera passes them to addScale
	 * so that a 0 flag leaves that world axis unchanged.
	 */
	private final Vec3 translationMask = new Vec3(1,1,1);
	/**
	 * Per-axis flags of 1 or 0 that rotate multiplies into each requested turn, so an axis set to
	 * 0 never receives a queued rotation.
	 */
	private final Vec3 rotationMask = new Vec3(1,1,1);
	
	private float speed = 4;
	/**
	 * Speed taken off each idle axis per second. At 60 and a 16 ms frame, a speed of 4 drops to
	 * 3.04.
	 */
	private float speedDamping = 60;
	private boolean active = true;
	
	private boolean moveForward;
	private boolean moveBackward;
	private boolean moveLeft;
	private boolean moveRight;
	private boolean moveUp;
	private boolean moveDown;
	
	/**
	 * Offset still to be applied by update, or null when nothing is queued. setPosition and
	 * setLookAt discard it.
	 */
	private Vec3 pendingTranslation;
	/**
	 * Angle offset still to be added to angles by update, or null. Any direct rotation set
	 * discards it.
	 */
	private Vec3 pendingRotation;
	
	private boolean pointerControlled;
	private boolean usePointerControl;
	
	
	
	public FreeCamera () {
		this( new Viewer(new BoxVolumeBoundable()) );
	}
	
	public FreeCamera(IMovable movable) {
		this.movable = movable;
		pendingTranslation = null;
		// Syncs angles with the movable's current rotation, so the first update does not snap the
		// camera to zero angles.
		updateAnglesFromTransform();
	}
	
	public FreeCamera (ITransformable transformable) {
		this( new Viewer( new BoxVolumeBoundable(), transformable ));
	}

	
	
	
	
	/**
	 * Converts a local delta to world space using the movable's rotation. With all set, the result
	 * is in@x*axisX + in@y*axisY + in@z*axisZ. Otherwise, only the X and Z axes are used, after
	 * being flattened onto the horizontal plane and renormalised.
	 */
	private final Vec3 toWorldMovement ( Vec3 out, Vec3 in, boolean all ) {
		// A zero delta returns early, skipping the transform fetch.
		if (in.x == 0 & in.y == 0 & in.z == 0) {
			out.setZero();
			return out;
		}
		final Transform tmp = MemoryStack.useTransform();
		this.movable.getTransform(tmp);
		final LocalMemory mem = LocalMemory.get();
		final Quat q_tmp = mem.q_1;
		final Vec3 vec_1 = mem.vec_1;
		final Vec3 vec_2 = mem.vec_2;
		final Vec3 vec_3 = mem.vec_3;
		tmp.getRotation(q_tmp);
		q_tmp.getAxisX(vec_1);
		float x,y,z;
		if (all) {
			q_tmp.getAxisY(vec_2);
			q_tmp.getAxisZ(vec_3);
			x = vec_1.x *in.x +vec_2.x *in.y +vec_3.x *in.z;
			y = vec_1.y *in.x +vec_2.y *in.y +vec_3.y *in.z;
			z = vec_1.z *in.x +vec_2.z *in.y +vec_3.z *in.z;
		} else {
			// horizontal movement only; the vertical part is kept as given
			vec_1.y = 0;
			vec_1.normalize();
			q_tmp.getAxisZ(vec_3);
			vec_3.y = 0;
			vec_3.normalize();
			x = vec_1.x *in.x +vec_3.x *in.z;
			y = in.y;
			z = vec_1.z *in.x +vec_3.z *in.z;
		}
		MemoryStack.freeTransform(tmp);
		out.set(x, y, z);
		return out;
	}
	
	/**
	 * Rebuilds angles from the movable's rotation after it was set from outside, and drops any
	 * queued rotation that was based on the old angles.
	 */
	private final void updateAnglesFromTransform () {
		this.pendingRotation = null;
		final Transform tmp = MemoryStack.useTransform();
		this.movable.getTransform(tmp);
		final Quat q_tmp = LocalMemory.get().q_1;
		tmp.getRotation(q_tmp);
		q_tmp.getAnglesYX(this.angles);
		// The y angle is replaced by the rotation's angle projected around the Y axis, not the
		// value given by getAnglesYX.
		float fix = q_tmp.getAngleProjected(Vec3.AXIS_Y);
		this.angles.y = fix;
		MemoryStack.freeTransform(tmp);
		// Writing back at once applies the clamp on x and drops roll from the transform.
		applyAnglesToTransform();
	}
	
	/**
	 * Sets one component to 1 or 0. An axis outside 0 to 2 is silently ignored.
	 */
	private static final void setAxisFlag ( Vec3 out, int axis, boolean value ) {
		float f = value ? 1 : 0;
		switch (axis) {
			case 0 : out.x = f; break;
			case 1 : out.y = f; break;
			case 2 : out.z = f; break;
		}
	}
	
	/**
	 * Adds delta, converted to world space, to the current position. applyRotation chooses between
	 * the full-rotation path and the horizontal-only path.
	 */
	private final void moveCamera ( Vec3 delta, boolean applyRotation ) {
		final Vec3 vec_tmp = MemoryStack.useVec3();
		final Vec3 vec_pos = MemoryStack.useVec3();
		final Transform t_tmp = MemoryStack.useTransform();
		toWorldMovement(vec_tmp, delta, applyRotation);
		this.movable.getTransform(t_tmp);
		t_tmp.getPosition(vec_pos);
		vec_pos.addScale(vec_pos, vec_tmp, this.translationMask);
		// setPosition clears pendingTranslation, and update relies on this when it restores the
		// remainder after moving.
		setPosition(vec_pos);
		MemoryStack.freeVec3(vec_tmp);
		MemoryStack.freeVec3(vec_pos);
		MemoryStack.freeTransform(t_tmp);
	}
	
	private final void applyAnglesToTransform () {
		// limit rotation
		this.angles.x = MathFunc.clampAngle(this.angles.x, -1.5707964f, 1.5707964f);
		// Roll is always discarded, so the camera never tilts sideways.
		this.angles.z = 0;
		final Transform tmp = MemoryStack.useTransform();
		this.movable.getTransform(tmp);
		final Quat q_tmp = LocalMemory.get().q_1;
		q_tmp.setAnglesZYX(this.angles.x, this.angles.y, this.angles.z);
		tmp.setRotation(q_tmp);
		this.movable.setTransform(tmp);
		MemoryStack.freeTransform(tmp);
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Releases the pointer lock only if processInput took it.
	 */
	public final void discardPointerControl ( IInput input ) {
		if (this.pointerControlled) {
			this.pointerControlled = false;
			input.lockPointer(null);
		}
	}
	
	@Override
	public final Mat4x4 getLookAt(Mat4x4 storage) {
		return this.movable.getLookAt(storage);
	}
	
	public IMovable getMovable() {
		return this.movable;
	}
	
	public float getSpeed() {
		return this.speed;
	}

	public float getSpeedDamping() {
		return this.speedDamping;
	}

	@Override
	public boolean isActive () {
		return this.active;
	}
	
	public boolean isPointerControlled () {
		return this.pointerControlled;
	}

	@Override
	public void processInput ( SceneView view, final IInput input ) {
		if ( !this.active )
			return;
		this.moveForward = input.isKeyPressed(38) != 0;
		this.moveBackward = input.isKeyPressed(40) != 0;
		this.moveLeft = input.isKeyPressed(37) != 0;
		this.moveRight = input.isKeyPressed(39) != 0;
		this.moveUp = input.isKeyPressed(33) != 0;
		this.moveDown = input.isKeyPressed(34) != 0;
		
		final boolean l = input.isButtonPressed(0) != 0;
		final boolean r = input.isButtonPressed(2) != 0;
		// The drag is read for button 0 whenever l is held, including when both buttons are held,
		// and for button 2 otherwise.
		final Point drag = input.getPointerDrag(l ? 0 : 2);
		int dx = drag.x, dy = drag.y;
		if ( ( dx != 0 || dy != 0 ) && ( l || r ) ) {
			// With pointer control enabled, the first drag locks the pointer at a copy of its
			// current position. Releasing both buttons unlocks it.
			if (this.usePointerControl && !this.pointerControlled) {
				this.pointerControlled = true;
				input.lockPointer(input.getPointer().clone());
			}
			final Vec3 tmpA = MemoryStack.useVec3();
			
			if (l && r) {// move left, right, up, down
				// Both buttons pan: 0.02 units per pixel, sideways and vertically, using the
				// horizontal-only conversion.
				tmpA.set(dx * 0.02f, dy * 0.02f, 0);
				moveCamera(tmpA, false);
			}
			else if (l && !r) {// turn left, right, move forward, backward
				// Button 0 alone queues a turn on the y angle and moves along the flattened Z
				// axis. A 50-pixel downward drag moves by -1.
				tmpA.set(0, -dx * turnSpeed, 0);
				tmpA.multiply(this.rotationMask);
				rotate(tmpA);
				tmpA.set(0, 0, -dy * 0.02f);
				moveCamera(tmpA, false);
			}
			else if (!l && r) {// turn up, down, left, right
				tmpA.set(dy * turnSpeed, -dx * turnSpeed, 0);
				rotate(tmpA);
			}
			MemoryStack.freeVec3(tmpA);
		}
		else if ( !l & !r ) {
			discardPointerControl(input);
		}
	}

	
	/**
	 * Queues a turn, per axis and after masking. The new value replaces the pending one when it
	 * has the opposite sign or a larger magnitude in the same direction; otherwise the pending
	 * value is kept. Values are replaced, not summed.
	 */
	public void rotate ( Vec3 delta ) {
		if (this.pendingRotation == null)
			this.pendingRotation = new Vec3();
		// per axis, a change of direction or a larger value replaces the pending one
		final float ax = this.pendingRotation.x, ay = this.pendingRotation.y, az = this.pendingRotation.z;
		final float bx = delta.x *this.rotationMask.x, by = delta.y *this.rotationMask.y, bz = delta.z *this.rotationMask.z;
		// Example with pending x = 2: a new 3 replaces it, a new 1 leaves 2, a new -1 replaces it
		// with -1, and a new 0 changes nothing.
		if ( ( ( ax *bx <= 0 && bx != 0 ) || ( ax >= 0 && ax < bx ) || ( ax < 0 && ax > bx ) ) )
			this.pendingRotation.x = bx;
		if ( ( ( ay *by <= 0 && by != 0 ) || ( ay >= 0 && ay < by ) || ( ay < 0 && ay > by ) ) )
			this.pendingRotation.y = by;
		if ( ( ( az *bz <= 0 && bz != 0 ) || ( az >= 0 && az < bz ) || ( az < 0 && az > bz ) ) )
			this.pendingRotation.z = bz;
	}
	
	@Override
	public void setActive ( boolean active ) {
		this.active = active;
	}
	
	@Override
	public final void setLookAt(Mat4x4 lookAt) {
		// The movable takes the new matrix, so the queued move and the stored angles no longer
		// match it and are reset.
		this.movable.setLookAt(lookAt);
		this.pendingTranslation = null;
		updateAnglesFromTransform();
	}
	
	public final void setPosition(Vec3 position) {
		final Transform tmp = MemoryStack.useTransform();
		this.movable.getTransform(tmp);
		tmp.setPosition(position);
		this.movable.setTransform(tmp);
		MemoryStack.freeTransform(tmp);
		this.pendingTranslation = null;
	}
	
	public final void setRotation(Quat rotation) {
		final Transform tmp = MemoryStack.useTransform();
		this.movable.getTransform(tmp);
		tmp.setRotation(rotation);
		this.movable.setTransform(tmp);
		MemoryStack.freeTransform(tmp);
		updateAnglesFromTransform();
	}
	
	public final void setRotation(Vec3 rotation) {
		this.pendingRotation = null;
		this.angles.set(rotation);
		applyAnglesToTransform();
	}
	
	public final void setRotationMask(int index, boolean enabled) {
		setAxisFlag(this.rotationMask, index, enabled);
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}
	
	public void setSpeedDamping(float speedDamping) {
		this.speedDamping = speedDamping;
	}
	
	public final void setTranslationMask(int index, boolean enabled) {
		setAxisFlag(this.translationMask, index, enabled);
	}

	public void setUsePointerControl(boolean usePointerControl) {
		this.usePointerControl = usePointerControl;
	}

	/**
	 * Queues a move using the same per-axis replace rule as rotate. Here the mask is applied to
	 * the pending value before comparing, not to the incoming delta.
	 */
	public void translate (Vec3 delta) {
		if (this.pendingTranslation == null)
			this.pendingTranslation = new Vec3();
		// per axis, a change of direction or a larger value replaces the pending one
		final float ax = this.pendingTranslation.x *this.translationMask.x, ay = this.pendingTranslation.y *this.translationMask.y, az = this.pendingTranslation.z *this.translationMask.z;
		final float bx = delta.x, by = delta.y, bz = delta.z;
		if ( ( ( ax *bx <= 0 && bx != 0 ) || ( ax >= 0 && ax < bx ) || ( ax < 0 && ax > bx ) ) )
			this.pendingTranslation.x = bx;
		if ( ( ( ay *by <= 0 && by != 0 ) || ( ay >= 0 && ay < by ) || ( ay < 0 && ay > by ) ) )
			this.pendingTranslation.y = by;
		if ( ( ( az *bz <= 0 && bz != 0 ) || ( az >= 0 && az < bz ) || ( az < 0 && az > bz ) ) )
			this.pendingTranslation.z = bz;
	}

	@Override
	public void update (SceneView view, long delta) {
		final float seconds = delta / 1000f;
		if (seconds > 0) {
			final Vec3 vec_speed = MemoryStack.useVec3();
			final Vec3 vec_add = MemoryStack.useVec3();
			final Vec3 vec_dir = MemoryStack.useVec3();
			final float speed = this.speed;
			vec_dir.setZero();
			boolean slowX = false, slowY = false, slowZ = false;
			// Left gives +1 and right gives -1 on x. Holding both keys or neither counts as idle.
			if (this.moveLeft && !this.moveRight) vec_dir.x = 1;
			else if (!this.moveLeft && this.moveRight) vec_dir.x = -1;
			else slowX = true;
			if (this.moveUp && !this.moveDown) vec_dir.y = 1;
			else if (!this.moveUp && this.moveDown) vec_dir.y = -1;
			else slowY = true;
			if (this.moveForward && !this.moveBackward) vec_dir.z = 1;
			else if (!this.moveForward && this.moveBackward) vec_dir.z = -1;
			else slowZ = true;
			// Scales the direction to length speed, so two held keys give about 2.83 per axis when
			// speed is 4, not 4 each.
			if (vec_dir.magnitudeSqr() != 0) vec_dir.magnitude(speed);
			this.movable.getSpeed(vec_speed);
			if (vec_dir.x != 0) vec_speed.x = vec_dir.x;
			if (vec_dir.y != 0) vec_speed.y = vec_dir.y;
			if (vec_dir.z != 0) vec_speed.z = vec_dir.z;
			float damp = seconds *this.speedDamping;
			// Reduces the magnitude toward 0 without crossing it: with a damp of 0.96, a speed of
			// -0.5 becomes 0.
			if (slowX) vec_speed.x = MathFunc.sign(vec_speed.x) *MathFunc.max(MathFunc.abs(vec_speed.x) -damp, 0);
			if (slowY) vec_speed.y = MathFunc.sign(vec_speed.y) *MathFunc.max(MathFunc.abs(vec_speed.y) -damp, 0);
			if (slowZ) vec_speed.z = MathFunc.sign(vec_speed.z) *MathFunc.max(MathFunc.abs(vec_speed.z) -damp, 0);
			vec_add.multiply(vec_speed, seconds);
			// The queued move is used only while the velocity contributes nothing this frame.
			if (vec_add.isZeroVector()) {
				if (this.pendingTranslation != null) {
					vec_add.set(this.pendingTranslation);
					// The step is capped at speed units per call, not per second. For a pending
					// (0,0,10) with speed 4, the step is (0,0,4) and (0,0,6) remains.
					if (vec_add.magnitude() > speed) vec_add.magnitude(speed);
					if (vec_add.isZeroVector()) this.pendingTranslation = null;
					else {
						this.pendingTranslation.subtract(vec_add);
						if (this.pendingTranslation.isZeroVector()) this.pendingTranslation = null;
						// moveCamera ends in setPosition, which nulls pendingTranslation, so the
						// remainder is saved and put back.
						final Vec3 remaining = this.pendingTranslation;
						moveCamera(vec_add, true);
						this.pendingTranslation = remaining;
						this.movable.setSpeed(vec_speed);
					}
				}
			}
			else {
				moveCamera(vec_add, true);
				this.movable.setSpeed(vec_speed);
			}
			MemoryStack.freeVec3(vec_speed);
			MemoryStack.freeVec3(vec_add);
			MemoryStack.freeVec3(vec_dir);
		}
		if (this.pendingRotation != null) {
			// At most seconds*360 radians are applied this frame. Larger pending turns keep the
			// rest for later frames.
			float speed = seconds * 360;
			final Vec3 rotate;
			if (this.pendingRotation.magnitude() > speed) {
				rotate = this.pendingRotation.clone();
				rotate.magnitude(speed);
				this.pendingRotation.subtract(rotate);
			} else {
				rotate = this.pendingRotation;
				this.pendingRotation = null;
			}
			this.angles.add(rotate);
			applyAnglesToTransform();
		}
	}
}
