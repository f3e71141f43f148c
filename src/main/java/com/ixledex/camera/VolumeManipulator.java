package com.ixledex.camera;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.scene.SceneView;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import collada.BaseGesture;

/**
 * This camera uses the volume of the target object as a pivot and rotates the camera around it.
 *
 */
public class VolumeManipulator implements IActivableCamera {
	/**
	 * Gestion des différents événements (souris, clavier...)
	 *
	 */
	public static class DefaultEventGesture extends BaseGesture implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
		/**
		 * Only ever read here, exposed through the getter; the key handler calls setOrtho on it
		 * when it is non-null.
		 */
		private ProjectionController projectionController;
		private Point dragStart = null;
		private final Point lastPoint = new Point();
		private final IViewConfiguration viewConfiguration;
		
		public DefaultEventGesture(IViewConfiguration viewConfiguration) {
			this.viewConfiguration = viewConfiguration;
		}
		
		/**
		 * Deltas are negated so that dragging right or down gives negative dx or dy. lastPoint is
		 * advanced first, so each event applies only the motion since the previous event.
		 */
		private void handleDrag(MouseEvent event) {
			int dx = -(event.getX() - lastPoint.getX());
			int dy = -(event.getY() - lastPoint.getY());
			lastPoint.set(event.getX(), event.getY());
			boolean isShift = event.isShiftDown();
			boolean isControl = event.isControlDown();
			
			// Buttons 1 to 3 are the only ones mousePressed accepts. Button 1 rotates, buttons 2
			// and 3 both pan, and any other button is ignored.
			switch (event.getButton()) {
			case 1:
				if (isShift) {
					// This makes rotation easier to control in shift mode (enforce only horizontal movement)
					dy = 0;
				}
				if (isControl) {
					// With control held, the horizontal delta turns about the world up axis, Z or
					// Y, instead of the camera's own Y axis. The vertical delta still falls
					// through to the X rotation below.
					rotateWorld(isZUp() ? Vec3.AXIS_Z : Vec3.AXIS_Y, -dx);
				} else {
					// Here we enforce only horizontal or vertical movement as well
					if (MathFunc.abs(dx) > MathFunc.abs(dy * 3f)) {
						dy = 0;
					}
					if (MathFunc.abs(dy) > MathFunc.abs(dx * 3f)) {
						dx = 0;
					}
					rotate(Vec3.AXIS_Y, -dx);
				}
				rotate(Vec3.AXIS_X, dy);
				break;
			case 2:
			case 3:
				move(dx, dy);
				break;
			default:
				break;
			}
		}
		
		/**
		 * A null configuration counts as Y-up.
		 */
		private boolean isZUp() {
			return viewConfiguration != null && viewConfiguration.isZUp();
		}
		
		public boolean adjustProjection() {
			// This only acts on a perspective projection of an active manipulator that has a view.
			// It returns false otherwise, so the caller can let the event go elsewhere.
			if (volumeManipulator != null && volumeManipulator.isActive() && volumeManipulator.view != null && volumeManipulator.view.projection.isPerspective()) {
				volumeManipulator.adjustProjection();
				return true;
			}
			return false;
		}
		
		public boolean fit() {
			if (volumeManipulator != null && volumeManipulator.isActive() && volumeManipulator.view != null && volumeManipulator.view.projection.isPerspective()) {
				volumeManipulator.fitToFrustum();
				return true;
			}
			return false;
		}
		
		public ProjectionController getProjectionController() {
			return projectionController;
		}
		
		@Override
		public boolean keyPressed(KeyEvent event) {
			if (volumeManipulator != null && volumeManipulator.isActive()) {
				// Holding control flips the sign of every preset direction, giving the opposite
				// face: back, right or bottom.
				int c = event.isControlDown() ? -1 : 1;
				switch (event.getKeyCode()) {
				// Each preset is bound to a pair of key codes, the top-row digit key and its
				// numeric keypad counterpart. The pairs differ by 48, so 49 and 97 are the same
				// preset.
				case 49:
				case 97:
					return viewFront(c);
				case 50:
				case 98:
					return viewLeft(c);
				case 51:
				case 99:
					return viewTop(c);
				case 52:
				case 100:
					return fit();
				case 48:
				case 96:
					return view(c);
				case 53:
				case 101:
					if (projectionController != null) {
						projectionController.setOrtho(!projectionController.isOrtho());
					}
					// The key is consumed even when no projection controller is set.
					return true;
				default:
					break;
				}
			}
			return false;
		}
		
		@Override
		public boolean mouseDragged(MouseEvent event) {
			// Drags are handled only between an accepted press and its release. A drag arriving
			// while inactive clears dragStart, so a rotation cannot resume after reactivation
			// without a new press.
			if (volumeManipulator != null && volumeManipulator.isActive()) {
				if (dragStart != null) {
					handleDrag(event);
					return true;
				}
			} else {
				dragStart = null;
			}
			return false;
		}
		
		@Override
		public boolean mousePressed(MouseEvent event) {
			if (volumeManipulator != null && volumeManipulator.isActive()) {
				if (event.getButton() == 1 || event.getButton() == 2 || event.getButton() == 3) {
					dragStart = event.getPoint();
					lastPoint.set(dragStart);
					return true;
				} else {
					dragStart = null;
				}
			} else {
				dragStart = null;
			}
			return false;
		}
		
		@Override
		public boolean mouseReleased(MouseEvent event) {
			if (volumeManipulator != null && volumeManipulator.isActive()) {
				// dragStart is cleared before the final delta is applied, so the release applies
				// the remaining motion exactly once.
				Point start = dragStart;
				dragStart = null;
				if (start != null) {
					handleDrag(event);
					return true;
				}
			} else {
				dragStart = null;
			}
			return false;
		}
		
		@Override
		public boolean mouseWheelMoved(MouseWheelEvent event) {
			if (volumeManipulator != null && volumeManipulator.isActive()) {
				int rotation = event.getWheelRotation();
				// Each wheel notch zooms by 100 units, or by 10 with shift held for fine control.
				// The sign is inverted, so a negative rotation zooms with a positive amount.
				zoom(-rotation * (event.isShiftDown() ? 10 : 100));
				return true;
			}
			return false;
		}
		
		public void setProjectionController(ProjectionController projectionController) {
			this.projectionController = projectionController;
		}
		
		@Override
		public void update() {
			// Handled via event listener methods
		}
		
		/**
		 * Looks along the diagonal (-c,-c,-c), an isometric-style view, keeping the configured up
		 * axis.
		 */
		public boolean view(int c) {
			if (volumeManipulator != null && volumeManipulator.isActive()) {
				if (isZUp()) {
					volumeManipulator.setViewForward(
							new Vec3(-c, -c, -c),
							Vec3.AXIS_Z
					);
				} else {
					volumeManipulator.setViewForward(
							new Vec3(-c, -c, -c),
							Vec3.AXIS_Y
					);
				}
				return true;
			}
			return false;
		}
		
		public boolean viewFront(int c) {
			if (volumeManipulator != null && volumeManipulator.isActive()) {
				if (isZUp()) {
					volumeManipulator.setViewForward(
							new Vec3(-c, 0, 0),
							Vec3.AXIS_Z
					);
				} else {
					volumeManipulator.setViewForward(
							new Vec3(-c, 0, 0),
							Vec3.AXIS_Y
					);
				}
				return true;
			}
			return false;
		}
		
		public boolean viewLeft(int c) {
			if (volumeManipulator != null && volumeManipulator.isActive()) {
				if (isZUp()) {
					volumeManipulator.setViewForward(
							new Vec3(0, c, 0),
							Vec3.AXIS_Z
					);
				} else {
					volumeManipulator.setViewForward(
							new Vec3(0, 0, -c),
							Vec3.AXIS_Y
					);
				}
				return true;
			}
			return false;
		}
		
		public boolean viewTop(int c) {
			if (volumeManipulator != null && volumeManipulator.isActive()) {
				if (isZUp()) {
					// A top view looks straight down the up axis, so the up axis cannot also serve
					// as "up" for lookAt. The X axis is used as up instead.
					volumeManipulator.setViewForward(
							new Vec3(0, 0, -c),
							new Vec3(-c, 0, 0)
					);
				} else {
					volumeManipulator.setViewForward(
							new Vec3(0, -c, 0),
							new Vec3(-c, 0, 0)
					);
				}
				return true;
			}
			return false;
		}
		
		public interface ProjectionController {
			boolean isOrtho();
			
			void setOrtho(boolean isOrtho);
		}
	}
	
	/**
	 * Gestion des différents événements (souris, clavier...)
	 * 
	 *
	 */
	public static class DefaultInputGesture extends BaseGesture {
		private final IInput input;
		private final IViewConfiguration viewConfiguration;
		
		public DefaultInputGesture(IInput input, IViewConfiguration viewConfiguration) {
			this.input = input;
			this.viewConfiguration = viewConfiguration;
		}
		
		@Override
		public void update() {
			// This polls button state every frame rather than reacting to events. Exactly one
			// button must be held, and any combination or release ends the edition, which unlocks
			// the pointer.
			boolean mouseLeft = input.isButtonPressed(0) > 0;
			boolean mouseMiddle = input.isButtonPressed(1) > 0;
			boolean mouseRight = input.isButtonPressed(2) > 0;
			boolean isRotate = mouseLeft && !mouseMiddle && !mouseRight;
			boolean isZoom = !mouseLeft && mouseMiddle && !mouseRight;
			boolean isMove = !mouseLeft && !mouseMiddle && mouseRight;
			if (!isRotate && !isMove && !isZoom) {
				volumeManipulator.discardEdition(input);
				return;
			}
			
			// The pointer index passed to getPointerDrag matches the held button: 0 rotate, 1
			// zoom, 2 move.
			int pointer = 1;
			if (isRotate) {
				pointer = 0;
			} else if (isMove) {
				pointer = 2;
			}
			Point p = input.getPointerDrag(pointer);
			int dx = -p.x;
			// Unlike the event gesture, dy is not negated here, because the input drag uses its
			// own sign convention.
			int dy = p.y;
			if (dx == 0 && dy == 0) {
				return;
			}
			
			// Edition is acquired only once a non-zero drag occurs, so a click without motion
			// never locks the pointer.
			volumeManipulator.acquireEdition(input);
			if (isMove) {
				move(dx, dy);
			} else if (isZoom) {
				zoom(dy);
			} else if (isRotate) {
				// 17: control key, 16: shift key
				boolean ctl = input.isKeyPressed(17) > 0;
				boolean shift = input.isKeyPressed(16) > 0;
				if (shift) {
					// This makes rotation easier to control in shift mode (enforce only horizontal movement)
					dy = 0;
				}
				if (ctl) {
					boolean z = viewConfiguration != null && viewConfiguration.isZUp();
					rotateWorld(z ? Vec3.AXIS_Z : Vec3.AXIS_Y, -dx);
				} else {
					// Here we enforce only horizontal or vertical movement as well
					if (MathFunc.abs(dx) > MathFunc.abs(dy * 3f)) {
						dy = 0;
					}
					if (MathFunc.abs(dy) > MathFunc.abs(dx * 3f)) {
						dx = 0;
					}
					rotate(Vec3.AXIS_Y, -dx);
				}
				rotate(Vec3.AXIS_X, dy);
			}
		}
	}
	
	public static class SimpleGesture extends BaseGesture {
		/**
		 * Modes qui peuvent être appliqués sur l'objet
		 * 
		 */
		public enum Mode {
			ROTATE, MOVE, ZOOM
		}
		
		private Mode mode;
		private final IInput input;
		
		public SimpleGesture(IInput input) {
			this.input = input;
		}
		
		public Mode getMode() {
			return mode;
		}
		
		public void setMode(Mode mode) {
			this.mode = mode;
		}
		
		@Override
		public void update() {
			// Only the left button is read. The current mode decides what the drag does.
			boolean b = input.isButtonPressed(0) > 0;
			if (!b) {
				volumeManipulator.discardEdition(input);
				return;
			}
			
			Point p = input.getPointerDrag(0);
			int dx = -p.x;
			int dy = p.y;
			if (dx == 0 && dy == 0) {
				return;
			}
			
			volumeManipulator.acquireEdition(input);
			// mode has no default value, so update throws a NullPointerException when a drag
			// occurs before setMode is called.
			switch (mode) {
			case MOVE:
				move(dx, dy);
				break;
			case ZOOM:
				zoom(dy);
				break;
			case ROTATE:
				rotate(Vec3.AXIS_Y, -dx);
				rotate(Vec3.AXIS_X, dy);
				break;
			default:
				break;
			}
		}
	}
	
	public static interface Gesture {
		void setVolumeManipulator(VolumeManipulator volumeManipulator);
		
		void update();
	}
	
	// State values
	private float minDistance;
	private View view;
	private Gesture gesture;
	private IBoundable volume;
	private float nearPlane;
	private boolean editing;
	private float zoomLimit;
	private boolean mouseControlledInEdition;
	private float farPlane;
	private boolean changed;
	
	private final Quat rotation = new Quat();
	private final Vec3 position = new Vec3();
	private final Vec3 pivot = new Vec3();
	private boolean active = true;
	
	/**
	 * Constructeur par défaut
	 */
	public VolumeManipulator() {
		// Initialize perspective parameters
		setProjectionParameters(0.1f, 1.0e-6f, 10f, -1);
	}
	
	/**
	 * Moves the pivot to the centre of the object's box while keeping the rendered image still.
	 * The position is corrected by (old-new) minus its rotated counterpart, which cancels the
	 * pivot shift in getLookAt. It does nothing when there is no box.
	 */
	private void alignPivotToVolume(IBoundable object) {
		Box box = getBoundingBox(object);
		if (box == null) {
			return;
		}
		
		Vec3 oldPivot = MemoryStack.useVec3();
		Vec3 diff = MemoryStack.useVec3();
		
		oldPivot.set(pivot);
		box.getCenter(pivot);
		Vec3 tmp = oldPivot.subtract(pivot);
		diff.set(tmp);
		// rotation.rotate writes into tmp, so diff must copy tmp before this call.
		diff.subtract(rotation.rotate(tmp, tmp));
		translate(diff);
		
		MemoryStack.freeVec3(oldPivot);
		MemoryStack.freeVec3(diff);
	}
	
	/**
	 * @param object
	 * @return la boite englobante de l'objet
	 */
	public final static Box getBoundingBox(IBoundable object) {
		if (object == null) {
			return null;
		}
		// Uses the axis-aligned visible box. A null object gives null, and every caller treats
		// null as "nothing to frame".
		return Volumes.asBox(object.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
	}
	
	/**
	 * On supprime le pointer de la scene pour l'utiliser dans la caméra
	 * @param input	l'entrée du pointer dans la scène
	 */
	public final void acquireEdition(IInput input) {
		if (!editing) {
			editing = true;
			if (mouseControlledInEdition) {
				// A clone is locked so that later pointer moves do not alter the locked point.
				input.lockPointer(input.getPointer().clone());
			}
		}
	}
	
	/**
	 * Adapte la projection perspective de la vue au volume de l'objet
	 */
	public final void adjustProjection() {
		if (view == null) {
			return;
		}
		view.projection.getPerspective().adjust(this, getVolume(), nearPlane, minDistance, farPlane, zoomLimit);
		changed = true;
	}
	
	public final void discardEdition(IInput input) {
		if (editing) {
			editing = false;
			if (mouseControlledInEdition) {
				input.lockPointer(null);
			}
		}
	}
	
	/**
	 * Position is stored as the offset minus the pivot, so adding the pivot back gives the
	 * distance from the pivot.
	 */
	protected final float distanceToPivot() {
		Vec3 center = new Vec3();
		center.add(position, pivot);
		return center.magnitude();
	}
	
	public boolean fitToFrustum() {
		return fitToFrustum(volume);
	}
	
	/**
	 * Fait un zoom sur l'objet donné
	 * @param object	l'objet à faire tenir dans la vue
	 * @return true si on fait reellement le zoom, faux sinon
	 */
	public boolean fitToFrustum(IBoundable object) {
		// The pivot is realigned even when the method then returns false because there is no view.
		alignPivotToVolume(object);
		Box box = getBoundingBox(object);
		if (view == null || box == null) {
			return false;
		}
		
		Vec3 size = MemoryStack.useVec3();
		Mat4x4 rotMat = MemoryStack.useMat();
		box.getSize(size);
		rotMat.setRotation(rotation);
		// Taking the absolute value of the rotation rows projects the box extents onto the camera
		// axes, which gives the box size as seen from the current orientation.
		rotMat.abs3x3();
		rotMat.transform(size, size);
		float width = size.x;
		float height = size.y;
		float depth = size.z;
		MemoryStack.freeVec3(size);
		MemoryStack.freeMat(rotMat);
		PerspectiveProjection perspective = view.projection.getPerspective();
		float fovY = perspective.getFovYInRadians();
		float fovX = perspective.getFovXInRadians();
		// This is the distance at which the width exactly fills the horizontal field of view. With
		// a 90° fov, tan(45°)=1, so distH=width/2.
		float distH = width / (MathFunc.tan(fovX / 2.0f) * 2.0f);
		float distV = height / (MathFunc.tan(fovY / 2.0f) * 2.0f);
		// Half the depth is added so that the front face of the box, not its centre, sits at the
		// fitting distance.
		float distance = depth / 2f + MathFunc.max(distH, distV);
		
		box.getCenter(position);
		position.multiply(-1f);
		// The camera looks down negative Z, so it is pulled back along Z in local space.
		position.z -= distance;
		
		if (view.projection.isOrthographic()) {
			OrthographicProjection ortho = view.projection.getOrthographic();
			// The zoom is the ratio of the object's extent to the ortho window span. The larger
			// ratio is used so that both axes fit.
			float distH2 = width / (ortho.getRight() - ortho.getLeft());
			float distV2 = height / (ortho.getTop() - ortho.getBottom());
			float zoom = MathFunc.max(distH2, distV2);
			ortho.setZoom(zoom);
		}
		
		changed = true;
		return true;
	}
	
	/**
	 * @return la gestion d'événements de la caméra
	 */
	public <T extends Gesture> T getGesture() {
		return (T)gesture;
	}
	
	@Override
	public Mat4x4 getLookAt(Mat4x4 lookAt) {
		Vec3 tmp = MemoryStack.useVec3();
		// Translates to position+pivot, rotates, then translates back by -pivot, so the rotation
		// happens about the pivot.
		lookAt.setTranslationWorld(tmp.add(position, pivot));
		lookAt.setRotation(rotation);
		lookAt.translateLocal(tmp.multiply(pivot, -1f));
		// Clears the projective row or column and keeps w=1, leaving a pure affine transform.
		lookAt.m[3] = 0;
		lookAt.m[7] = 0;
		lookAt.m[11] = 0;
		lookAt.m[15] = 1;
		MemoryStack.freeVec3(tmp);
		return lookAt;
	}
	
	/**
	 * @return Retourne le pivot de la caméra
	 */
	public Vec3 getPivot() {
		return pivot;
	}
	
	/**
	 * @return Retourne la position de la caméra
	 */
	public Vec3 getPosition() {
		return position;
	}
	
	/**
	 * @return  Retourne la rotation de la caméra
	 */
	public Quat getRotation() {
		return rotation;
	}
	
	/**
	 * @return Retourne la vue de la caméra
	 */
	public View getView() {
		return view;
	}
	
	/**
	 * @return Retourne le volume de l'objet sur lequel est la caméra
	 */
	public IBoundable getVolume() {
		return volume;
	}
	
	/**
	 * Reading this clears the flag, so only one caller per change sees true.
	 */
	public final boolean hasChanged() {
		boolean changed = this.changed;
		this.changed = false;
		return changed;
	}
	
	@Override
	public boolean isActive() {
		return active;
	}
	
	public boolean isEditing() {
		return editing;
	}
	
	/**
	 * @return Retourne que la souris est controllée ou non si on manipule l'objet
	 */
	public boolean isMouseControlledInEdition() {
		return mouseControlledInEdition;
	}
	
	/**
	 * Permet de positionner la caméra au centre de l'objet sur lequel on s'est mis
	 */
	public void moveToCenter() {
		alignPivotToVolume(volume);
		position.multiply(pivot, -1f);
		changed = true;
	}
	
	/**
	 * Enregistre les gestes de la souris ou du clavier
	 * @param input	l'entrée qui peut venir du clavier ou de la souris
	 */
	public void registerGesture(IInput input) {
		setGesture(new DefaultInputGesture(input, null));
	}
	
	public void reset() {
		rotation.setIdentity();
		position.setZero();
		pivot.setZero();
		this.changed = true;
	}
	
	public void rotate(Vec3 angles) {
		alignPivotToVolume(volume);
		Quat old = rotation.clone();
		rotation.setAnglesXYZ(angles.x, angles.y, angles.z);
		rotation.multiply(rotation, old);
		changed = true;
	}
	
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Définit la gestion d'événements de la caméra
	 * @param gesture	le geste utilisé
	 */
	public void setGesture(Gesture gesture) {
		gesture.setVolumeManipulator(this);
		this.gesture = gesture;
	}
	
	@Override
	public void setLookAt(Mat4x4 lookAt) {
		Box box = getBoundingBox(volume);
		if (box != null) {
			box.getCenter(pivot);
		} else {
			pivot.setZero();
		}
		lookAt.getTranslationWorld(position);
		position.subtract(pivot);
		// Re-expresses the translation relative to the pivot, so that getLookAt rebuilds the same
		// matrix.
		position.add(lookAt.transform(new Vec3(), pivot));
		lookAt.getRotationAndScale(rotation, new Vec3());
		changed = true;
	}
	
	public void setMouseControlledInEdition(boolean mouseControlledInEdition) {
		this.mouseControlledInEdition = mouseControlledInEdition;
	}
	
	/**
	 * Change les paramètres utilisés pour ajuster la projection de la caméra
	 */
	public final void setProjectionParameters(float nearPlane, float minDistance, float farPlane, float zoomLimit) {
		this.nearPlane = nearPlane;
		this.minDistance = minDistance;
		this.farPlane = farPlane;
		this.zoomLimit = zoomLimit;
	}
	
	public void setRotation(Quat rotation) {
		alignPivotToVolume(volume);
		this.rotation.set(rotation);
		changed = true;
	}
	
	/**
	 * Définit la vue de la caméra à la vue de la scene
	 * @param sceneView	la vue de la scene donnée
	 */
	public void setSceneView(SceneView sceneView) {
		setView(sceneView.getView());
	}
	
	public void setView(View view) {
		this.view = view;
	}
	
	/**
	 * Définit la vue en changeant la direction forward et up de la caméra
	 * @param forward la nouvelle direction du forward de la caméra
	 * @param up la nouvelle direction du up de la caméra
	 */
	public void setViewForward(Vec3 forward, Vec3 up) {
		alignPivotToVolume(volume);
		Mat4x4 lookAt = MemoryStack.useMat();
		Vec3 zero = MemoryStack.useVec3();
		lookAt.lookAt(Vec3.ZERO, forward, up);
		lookAt.getRotationAndScale(rotation, zero);
		MemoryStack.freeMat(lookAt);
		MemoryStack.freeVec3(zero);
		
		// Keeps the current distance from the pivot but puts the camera straight back along local
		// -Z from it.
		position.add(pivot);
		float d = position.magnitude();
		position.set(0, 0, -d);
		position.subtract(pivot);
		changed = true;
	}
	
	/**
	 * Change le volume de l'objet si celui donnée est différent de l'original
	 * @param volume le volume de l'objet à définir
	 * @return true si les nouveaux volumes sont différents et donc changés
	 */
	public boolean setVolume(IBoundable volume) {
		// Compares by reference, so an equal but distinct volume still counts as a change.
		boolean update = (this.volume != volume);
		this.volume = volume;
		return update;
	}
	
	public void translate(Vec3 direction) {
		position.add(direction);
		changed = true;
	}
	
	/**
	 * Mise à jour de l'entrée de souris/clavier dans la caméra
	 * @param sceneView	la scene
	 * @param dt	le temps de mise à jour
	 */
	@Override
	public void update(SceneView sceneView, long dt) {
		// The gesture is polled only while active. Without a gesture, update does nothing.
		if (active && gesture != null) {
			gesture.update();
		}
	}
}
