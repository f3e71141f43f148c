/*
 * Draws an in-viewport gizmo for moving, rotating and scaling one or more attached objects, and
 * turns pointer input on it into incremental transforms. Each object is reached through a
 * listener-built wrapper that exposes its bounding volume and transform. render draws the handles
 * for each object under that object's matrix, and when given a Picker it draws them in pick
 * colours tied to PickObject records. processPicked reads those records back to arm pickMode and
 * pickInst on hover and starts an edit on left press, and processInput then maps the pointer into
 * world space and applies one step per call through translate, translatePlane, scale or rotate.
 * The G, R and S keys can also start an edit on a single object, X, Y and Z switch the axis
 * mid-edit, and escape reverts and cancels. The first applied step sends start and beforeChange,
 * and unregisterEvents sends afterChange and end, restores the camera and clears the pick state.
 */
package ixledex.editor.gl;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.editor.CameraManager;
import ixledex.editor.ui.screen.editor.ManipulationPivot;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.service.CursorService;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.util.ProjectionUtil;

import com.ixledex.camera.IViewable;
import com.ixledex.camera.View;
import com.ixledex.io.input.IInput;
import com.ixledex.io.input.IInputListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Area;
import com.ixledex.math.Color4b;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Ellipse;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Sphere;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Set;

/**
 * T is the caller's object type. objects and objectsWrapped are parallel arrays that must stay
 * index-aligned, because pickInst and every render or edit loop index both by the same position.
 */
public class ObjectManipulator<T> implements IInputListener {

	/**
	 * Half-length of the guide line drawn through the start marker while translating. renderPos
	 * extends it this far both ways along the drag direction, so the line is 200 units long in the
	 * object's frame.
	 */
	private static final int AXIS_LENGTH = 100;
	/**
	 * Both widths are multiplied by UI.SCALE before glLineWidth. Rotation rings are 2 wider than
	 * the translation axes, which gives 7 against 5.
	 */
	private static final float LINE_WIDTH_POS = 5;
	private static final float LINE_WIDTH_ROT = LINE_WIDTH_POS + 2;
	/**
	 * Returned by getSelectedOrDefaultColor in place of a handle's own colour when that handle is
	 * both the armed pickMode and on the armed pickInst.
	 */
	private static final Color4b SELECTED_COLOR = new Color4b().set(
			0.2f, 0.7f, 0.5f,
			1);

	/**
	 * Matrix of the object being rendered. render sets it before the handles are drawn, and
	 * renderRot inverts it to bring the world-space rotation origin into the local frame.
	 */
	private final Mat4x4 instMatrix = new Mat4x4();

	/**
	 * Handle sizes that render recomputes for each object and that renderRot, renderPos and
	 * renderScl then read. They are shared fields, so they only hold for the object currently
	 * being drawn.
	 */
	private final Vec3 cubeSize = new Vec3();
	private final Vec3 rotSize = new Vec3();
	private final Vec3 lineSize = new Vec3();
	private final Vec3 rotRefSize = new Vec3();
	private final Vec3 arrowSize = new Vec3();
	private final Vec3 planeSize = new Vec3();
	/**
	 * Camera-dependent lower bound for handle size, at least 1. updateViewScale sets it and render
	 * uses it to enlarge the handles of objects that are small in view.
	 */
	private float viewScale = 1;

	/**
	 * Index into objects and objectsWrapped of the hovered or edited object. It is -1 when nothing
	 * is armed.
	 */
	private int pickInst = -1;

	private final IManipulatorListener<T> listener;
	private final Array<T> objects;
	private final Array<IObjectWrapper> objectsWrapped;
	private ManipulationPivot pivot;
	/**
	 * Indexed by PickID ordinal. All entries start true, and setState changes them. isActive reads
	 * them, so a disabled handle is neither drawn nor pickable.
	 */
	private final boolean[] pickIdEnabled;
	/**
	 * Handle that is hovered or being edited, or null when idle. processPicked or the G, R and S
	 * keys set it, X, Y and Z change it, and resetForPick clears it.
	 */
	private PickID pickMode;
	/**
	 * Last two pointer positions in viewport coordinates. eventPrev lags one processInput call
	 * behind eventCur, so it is null on the first sample of an edit.
	 */
	private Point eventPrev, eventCur;
	/**
	 * World-space pointer points at the handle's depth: the reference point at the start of the
	 * edit, the previous sample and the current sample.
	 */
	private Vec3 vecEventFirst, vecEventPrev, vecEventCur;
	/**
	 * World-space rotation pivot, fixed on the first rotate step, plus the start and end points
	 * that renderRot draws as angle spokes.
	 */
	private Vec3 pickRotOrigin, pickRotStart, pickRotEnd;
	/**
	 * Drag markers in world space. Each start is captured on the first step of an edit, and each
	 * end follows every step.
	 */
	private Vec3 pickPosStart, pickPosEnd;
	private Vec3 pickSclStart, pickSclEnd;
	/**
	 * True while an edit is running. Camera control stays off for as long as it is set.
	 */
	private boolean eventsRegistered;
	/**
	 * Left-button state from the latest processInput, read by isPickingLimitable.
	 */
	private boolean pickButtonDown;
	/**
	 * Shift state. For uniform and plane scaling it selects projection onto the line through the
	 * pivot instead of onto a plane.
	 */
	private boolean pickShiftPressed;
	/**
	 * Set on the first step of an edit that actually changes something. This makes beforeChange
	 * fire once per edit, and afterChange or onActionCancel fire only when a change was made.
	 */
	private boolean actionPerformed;
	/**
	 * Latched with |= from escape, so one press survives until resetForPick clears it.
	 */
	private boolean cancelAction;
	/**
	 * The plugin tool, used to access the cursor service
	 */
	@Inject
	private PluginTool tool;
	/**
	 * Like tool, it is filled by the inject call at the start of the constructor.
	 */
	@Inject
	private WorldEditorModule worldEditorModule;

	/**
	 * Injection runs through the editor's tool before anything else. The manipulator then starts
	 * empty, with the VolumeOrigin pivot and every handle enabled.
	 */
	public ObjectManipulator(WorldEditorModule editor, IManipulatorListener<T> listener) {
		editor.getTool().inject(this);

		this.listener = listener;
		objects = new Array<T>();
		objectsWrapped = new Array<IObjectWrapper>();
		pivot = ManipulationPivot.VolumeOrigin;
		pickIdEnabled = new boolean[PickID.values().length];
		Arrays.fill(pickIdEnabled, true);
	}


	/**
	 * Adapter that the listener builds for each attached object. The manipulator reads its volume
	 * and transform, hands it transform deltas, and brackets each changing edit with start and
	 * end.
	 */
	public interface IObjectWrapper extends IBoundable, ITransformable {

		void start();

		void end();
	}

	/**
	 * Identifies each handle. The first constructor flag lets hovering arm the handle. The second
	 * marks handles that processInput edits, and drag copies it. origin and size are never armed
	 * and serve only as getPoint queries for the pivot and box extents.
	 */
	public enum PickID {
		origin(false, false),
		translate(true, true),
		translateX(true, true),
		translateY(true, true),
		translateZ(true, true),
		translateXY(true, true),
		translateYZ(true, true),
		translateXZ(true, true),
		scale(true, true),
		scaleX(true, true),
		scaleY(true, true),
		scaleZ(true, true),
		scaleXY(true, true),
		scaleXZ(true, true),
		scaleYZ(true, true),
		rotateX(true, true),
		rotateY(true, true),
		rotateZ(true, true),
		size(false, false);

		private final boolean pickOnMove;
		private final boolean processWithInput;
		private final boolean drag;

		public boolean isPickOnMove() {
			return pickOnMove;
		}

		public boolean isProcessWithInput() {
			return processWithInput;
		}

		public boolean isDrag() {
			return drag;
		}

		private PickID(boolean pickOnMove, boolean processWithInput) {
			this.pickOnMove = pickOnMove;
			this.processWithInput = processWithInput;
			drag = processWithInput;
		}

		/**
		 * Returns null instead of throwing for an ordinal outside values(), such as -1 or
		 * values().length, since ArrayIndexOutOfBoundsException is an IndexOutOfBoundsException.
		 */
		public static PickID get(int ordinal) {
			try {
				return values()[ordinal];
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}
	}

	/**
	 * Host callbacks. The host builds wrappers, toggles the camera during edits, shows the live
	 * amount as a tooltip, and hears about selection changes and cancels. It also gets
	 * beforeChange and afterChange as a ChangeEventListener, and it is passed to ProjectionUtil's
	 * projection helpers.
	 */
	public interface IManipulatorListener<T> extends ChangeEventListener, IViewable {

		IObjectWrapper wrapObject(T object);

		void setCameraActive(boolean cameraActive);

		void setTooltip(String string);

		void selectionChanged();

		void onActionCancel();

	}

	/**
	 * Replaces the attached set. The old set is detached first, which notifies only if it was
	 * non-empty, and then each object is wrapped. A null wrapper throws IllegalStateException with
	 * earlier wrappers already added. A null argument leaves the manipulator empty without a
	 * second notification.
	 */
	public final void attachObjects(Array<T> _objects) {
		detachObjects();

		if (_objects != null) {
			this.objects.set(_objects);

			for (T object : _objects) {
				IObjectWrapper objectWrapped = this.listener.wrapObject(object);
				if (objectWrapped == null) {
					throw new IllegalStateException();
				}

				this.objectsWrapped.add(objectWrapped);
			}

			fireSelectionChanged();
		}
	}

	/**
	 * Does nothing when already empty, so it sends no selectionChanged and resets no cursor in
	 * that case.
	 */
	public final void detachObjects() {
		if (!this.objects.isEmpty()) {
			// Closes a drag in progress while its objects are still attached, so afterChange and
			// the wrappers' end() reach them.
			unregisterEvents();
			this.objectsWrapped.clear();
			this.objects.clear();
			fireSelectionChanged();
			resetForPick();
			updateCursor();
		}
	}

	public final Iterable<T> getObjects() {
		return this.objects;
	}

	public final int getNumObjects() {
		return this.objects.size();
	}

	/**
	 * Matches with indexOf and removes the same index from both arrays to keep them aligned. It
	 * returns false and fires nothing when the object is absent.
	 */
	public final boolean removeObject(T object) {
		int index = this.objects.indexOf(object);
		boolean exists = index >= 0;
		if (exists) {
			this.objects.remove(index);
			this.objectsWrapped.remove(index);
			fireSelectionChanged();
		}
		return exists;
	}

	private void fireSelectionChanged() {
		if (this.listener != null) {
			this.listener.selectionChanged();
		}
	}

	/**
	 * Disabled handles are skipped by isActive, so they are neither drawn nor drawn into the pick
	 * buffer.
	 */
	public final void setState(PickID pickID, boolean active) {
		this.pickIdEnabled[pickID.ordinal()] = active;
	}

	/**
	 * Decides whether a handle is drawn. A disabled handle never is. During an input-driven edit
	 * with acceptInvisible false, every handle except the edited one is hidden, so dragging
	 * translateX leaves only the X axis visible. acceptInvisible true skips that hiding.
	 */
	private boolean isActive(PickID pickID, boolean acceptInvisible) {
		if (this.pickIdEnabled[pickID.ordinal()]) {
			if (!acceptInvisible && isEditing(pickID)) {
				if (this.pickMode != pickID && this.pickMode.isProcessWithInput()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * True during a registered edit whose mode is input-driven, or whose mode equals pickID.
	 * Because of the first alternative, the result is the same for every pickID while such an edit
	 * runs.
	 */
	private boolean isEditing(PickID pickID) {
		return this.pickMode != null && (
													   this.pickMode.isProcessWithInput() || this.pickMode == pickID
											   ) && isEventRegistered();
	}

	/**
	 * Idempotent. It turns camera control off so that a drag moves the handle instead of the view.
	 */
	private void registerEvents() {
		if (!this.eventsRegistered) {
			this.listener.setCameraActive(false);
			this.eventsRegistered = true;
		}
	}

	public final boolean isEventRegistered() {
		return this.eventsRegistered;
	}

	/**
	 * Ends an edit. If a step was applied, afterChange and end fire while the objects are still
	 * attached. Pick state and the cursor are then reset. Only if an edit was registered are the
	 * tooltip cleared and the camera re-enabled. Called when idle, it just resets state and
	 * cursor.
	 */
	private void unregisterEvents() {
		if (this.actionPerformed) {
			this.actionPerformed = false;
			fireAfterAction();
		}

		resetForPick();

		updateCursor();

		if (this.eventsRegistered) {
			this.listener.setTooltip(null);
			this.listener.setCameraActive(true);
			this.eventsRegistered = false;
		}
	}

	/**
	 * Wrappers get start before the listener's beforeChange. The exit paths use the reverse order:
	 * afterChange or onActionCancel first, then end.
	 */
	private void fireBeforeAction() {
		if (getNumObjects() != 0 && this.listener != null) {
			fireStart();
			this.listener.beforeChange();
		}
	}

	private void fireAfterAction() {
		if (getNumObjects() != 0 && this.listener != null) {
			this.listener.afterChange();
			fireEnd();
		}
	}

	private void fireActionCancelled() {
		if (getNumObjects() != 0 && this.listener != null) {
			this.listener.onActionCancel();
			fireEnd();
		}
	}

	private void fireStart() {
		for (IObjectWrapper objectWrapped : this.objectsWrapped) {
			objectWrapped.start();
		}
	}

	private void fireEnd() {
		for (IObjectWrapper objectWrapped : this.objectsWrapped) {
			objectWrapped.end();
		}
	}


	/**
	 * The matrix built from the wrapper's transform is new on each call, so callers may invert or
	 * unscale it in place. Identity is returned when the wrapper has no transform.
	 */
	private Mat4x4 getTransformMatrix(int index) {
		Mat4x4 mat = null;
		if (hasTransform(index)) {
			Transform transform = getTransform(index);

			mat = transform.getMatrix(new Mat4x4());
		}
		if (mat == null) {
			mat = Mat4x4.identity();
		}

		return mat;
	}

	/**
	 * Falls back to the static Vec3.ONE, which callers only read, as render does when dividing by
	 * it.
	 */
	private Vec3 getTransformScale(int index) {
		if (hasTransform(index)) {
			Vec3 scaling = new Vec3();
			getTransform(index).getScale(scaling);

			return scaling;
		} else {
			return Vec3.ONE;
		}
	}

	/**
	 * Maps a unit local axis through the matrix with transform, the same call getPoint uses for
	 * the size direction. This gives the object's oriented axes for scaling.
	 */
	private static Vec3 getBBoxLeft(Mat4x4 tranformMatrix) {
		return tranformMatrix.transform(new Vec3(), Vec3.AXIS_X);
	}

	private static Vec3 getBBoxUp(Mat4x4 tranformMatrix) {
		return tranformMatrix.transform(new Vec3(), Vec3.AXIS_Y);
	}

	private static Vec3 getBBoxForward(Mat4x4 tranformMatrix) {
		return tranformMatrix.transform(new Vec3(), Vec3.AXIS_Z);
	}

	/**
	 * Gives the anchor of a handle in the box's local space, or in world space when a matrix is
	 * passed. Translate, rotate and origin anchors follow the pivot: box min, box centre or local
	 * zero. For example, with a box from (0,0,0) to (2,4,6), dp is (2,4,6) and centre is (1,2,3).
	 * The VolumeOrigin anchor is (0,0,0) and the VolumeCenter anchor is (1,2,3).
	 */
	private Vec3 getPoint(int objIndex, Mat4x4 transformMatrix, PickID pickMode) {
		Box bbox = getBBox(objIndex);
		Vec3 pnt = null;
		Vec3 vec = null;

		Vec3 dp = bbox.getSize(new Vec3());
		Vec3 center = bbox.getCenter(new Vec3());
		Vec3 min = null;

		// Every case except size yields a position; size yields a direction
		switch (pickMode) {
			case size:
				vec = dp;
				break;
			case origin:
			case translate:
			case translateX:
			case translateY:
			case translateZ:
			case translateXY:
			case translateYZ:
			case translateXZ:
			case rotateX:
			case rotateY:
			case rotateZ:
				switch (this.pivot) {
					case VolumeOrigin:
						vec = bbox.getMin();
						pnt = vec;
						break;
					case VolumeCenter:
						vec = center;
						pnt = vec;
						break;
					case ModelOrigin:
						vec = Vec3.ZERO;
						pnt = vec;
						break;
					default:
						break;
				}
				break;
			// The uniform scale handle sits at the box max corner for every pivot, (2,4,6) in the
			// example.
			case scale:
				vec = bbox.getMax();
				pnt = vec;
				break;
			case scaleX:
				switch (this.pivot) {
					case VolumeOrigin:
						// Centre plus half extents signed (1,-1,-1): (1,2,3)+(1,-2,-3)=(2,0,0),
						// which is the min corner pushed out to the max X face.
						min = center
								.add(new Vec3().multiply(dp, .5f).multiply(new Vec3(1, -1, -1)));
						vec = min;
						pnt = min;
						break;
					case VolumeCenter:
						// Centre of the +X face: (1,2,3) becomes (2,2,3).
						center.x += dp.x / 2;
						vec = center;
						pnt = vec;
						break;
					case ModelOrigin:
						// Only x moves, to dp.x/2 plus centre.x, the box's max X (1+1=2). The
						// other coordinates stay on the local origin, giving (2,0,0).
						min = Vec3.ZERO.clone();
						min.x += dp.x / 2 + center.x;
						vec = min;
						pnt = min;
						break;
					default:
						break;
				}
				break;
			case scaleY:
				switch (this.pivot) {
					case VolumeOrigin:
						min = center
								.add(new Vec3().multiply(dp, .5f).multiply(new Vec3(-1, 1, -1)));
						vec = min;
						pnt = min;
						break;
					case VolumeCenter:
						center.y += dp.y / 2;
						vec = center;
						pnt = vec;
						break;
					case ModelOrigin:
						min = Vec3.ZERO.clone();
						min.y += dp.y / 2 + center.y;
						vec = min;
						pnt = min;
						break;
					default:
						break;
				}
				break;
			case scaleZ:
				switch (this.pivot) {
					case VolumeOrigin:
						min = center
								.add(new Vec3().multiply(dp, .5f).multiply(new Vec3(-1, -1, 1)));
						vec = min;
						pnt = min;
						break;
					case VolumeCenter:
						center.z += dp.z / 2;
						vec = center;
						pnt = vec;
						break;
					case ModelOrigin:
						min = Vec3.ZERO.clone();
						min.z += dp.z / 2 + center.z;
						vec = min;
						pnt = min;
						break;
					default:
						break;
				}
				break;
			// Two-axis handles combine the same rules. For example, VolumeOrigin signs (1,1,-1)
			// give (2,4,0) for the example box.
			case scaleXY:
				switch (this.pivot) {
					case VolumeOrigin:
						min = center
								.add(new Vec3().multiply(dp, .5f).multiply(new Vec3(1, 1, -1)));
						vec = min;
						pnt = min;
						break;
					case VolumeCenter:
						center.x += dp.x / 2;
						center.y += dp.y / 2;
						vec = center;
						pnt = vec;
						break;
					case ModelOrigin:
						min = Vec3.ZERO.clone();
						min.x += dp.x / 2 + center.x;
						min.y += dp.y / 2 + center.y;
						vec = min;
						pnt = min;
						break;
					default:
						break;
				}
				break;
			case scaleXZ:
				switch (this.pivot) {
					case VolumeOrigin:
						min = center
								.add(new Vec3().multiply(dp, .5f).multiply(new Vec3(1, -1, 1)));
						vec = min;
						pnt = min;
						break;
					case VolumeCenter:
						center.x += dp.x / 2;
						center.z += dp.z / 2;
						vec = center;
						pnt = vec;
						break;
					case ModelOrigin:
						min = Vec3.ZERO.clone();
						min.x += dp.x / 2 + center.x;
						min.z += dp.z / 2 + center.z;
						vec = min;
						pnt = min;
						break;
					default:
						break;
				}
				break;
			case scaleYZ:
				switch (this.pivot) {
					case VolumeOrigin:
						min = center
								.add(new Vec3().multiply(dp, .5f).multiply(new Vec3(-1, 1, 1)));
						vec = min;
						pnt = min;
						break;
					case VolumeCenter:
						center.y += dp.y / 2;
						center.z += dp.z / 2;
						vec = center;
						pnt = vec;
						break;
					case ModelOrigin:
						min = Vec3.ZERO.clone();
						min.y += dp.y / 2 + center.y;
						min.z += dp.z / 2 + center.z;
						vec = min;
						pnt = min;
						break;
				}
				break;
			default:
				throw new RuntimeException("Case not handled: " + pickMode);
		}

		if (vec == null) {
			throw new RuntimeException("Null vector");
		}

		// Without a matrix the result stays local. The clone keeps callers from editing the box's
		// vectors or a shared constant such as Vec3.ZERO.
		if (transformMatrix == null) {
			return vec.clone();
		} else if (pnt != null && vec != null) {
			return transformMatrix.multiply(new Vec3(), pnt);
		} else if (pnt == null && vec != null) {
			return transformMatrix.transform(new Vec3(), vec);
		} else {
			throw new RuntimeException("Unexpected error in getPoint");
		}
	}

	/**
	 * Recomputed from the wrapper on every call. render draws it under the object's matrix, so its
	 * coordinates are used as local ones.
	 */
	private Box getBBox(int objIndex) {
		IObjectWrapper objectWrapper = this.objectsWrapped.get(objIndex);
		return Volumes.asBox(objectWrapper.getVolume(
				VolumeOptions.orientedVisible(VolumeType.BOX)
		));
	}

	/**
	 * Asks the wrapper to fill a throwaway Transform. A null return means the object has no
	 * transform.
	 */
	private boolean hasTransform(int index) {
		return this.objectsWrapped.get(index).getTransform(new Transform()) != null;
	}

	/**
	 * The wrapper's return value is ignored here, so the caller gets whatever the wrapper wrote
	 * into the new Transform.
	 */
	private Transform getTransform(int index) {
		IObjectWrapper objectWrapper = this.objectsWrapped.get(index);
		Transform transform = new Transform();
		objectWrapper.getTransform(transform);
		return transform;
	}

	/**
	 * Each manipulation step reaches the objects only as such a delta. Nothing here sets absolute
	 * values.
	 */
	private void concatTransform(int index, Transform transform) {
		this.objectsWrapped.get(index).transform(transform);
	}

	public final boolean isPicking() {
		return isEventRegistered();
	}

	/**
	 * True once scale has recorded its start point in the current edit.
	 */
	public final boolean isPickingScale() {
		return isPicking() && this.pickSclStart != null;
	}

	/**
	 * True during an edit with the left button up, as after G, R or S before any click.
	 */
	public final boolean isPickingLimitable() {
		return isPicking() && !this.pickButtonDown;
	}

	/**
	 * Clears hover and edit state and the start markers. It does not clear actionPerformed,
	 * eventsRegistered or the end markers, but each end marker is drawn only together with its
	 * start marker, so clearing the starts hides them.
	 */
	private void resetForPick() {
		this.pickMode = null;
		this.pickInst = -1;
		this.eventPrev = null;
		this.eventCur = null;
		this.vecEventFirst = null;
		this.vecEventPrev = null;
		this.vecEventCur = null;
		this.pickRotOrigin = null;
		this.pickPosStart = null;
		this.pickRotStart = null;
		this.pickSclStart = null;
		this.cancelAction = false;
	}

	/**
	 * Never consumes anything with no objects attached. Move is always consumed, and it clears
	 * hover state when no edit is running. A press or click while a handle is armed is consumed
	 * with no change. A drag while armed is not consumed but leaves the edit running. Every other
	 * case ends any edit and is not consumed.
	 */
	public boolean pickEvent(IGLApi gl, PickingEvent event, Area pickedArea) {
		if (getNumObjects() == 0) {
			return false;
		}

		switch (event) {
			case Move:
				if (!isEventRegistered()) {
					unregisterEvents();
				}
				return true;
			case LeftPress:
			case LeftClick:
			case Drag:
				if (this.pickMode != null && this.pickInst != -1) {
					return event != PickingEvent.Drag;        //consume event
				}
				break;
			default:
				break;
		}

		unregisterEvents();
		return false;
	}

	/**
	 * A left click that hits none of this gizmo's handles while one is armed ends the edit and is
	 * consumed.
	 */
	public boolean pickMissed(IGLApi gl, PickingEvent event, Area pickedArea) {
		if (event == PickingEvent.LeftClick && this.pickMode != null && this.pickInst != -1) {
			unregisterEvents();
			return true;
		}

		return false;
	}

	/**
	 * Requires a non-empty pickedObjects, and only its first element, in the set's iteration
	 * order, is looked at. On Move with no edit running, a PickObject from this manipulator whose
	 * handle is pickOnMove arms pickMode and pickInst, and anything else clears state. LeftPress
	 * on an armed handle starts the edit, and other events end it.
	 */
	public boolean processPicked(IGLApi gl, PickingEvent event, Area pickedArea,
								 Set<Object> pickedObjects) {
		Object obj;
		PickObject<T> pickObject;

		boolean processed = true;

		obj = pickedObjects.iterator().next();
		if (obj instanceof PickObject) {
			// The cast cannot check T. The manipulator == this test below rejects records drawn by
			// another manipulator.
			pickObject = (PickObject<T>) obj;
		} else {
			pickObject = null;
		}

		switch (event) {
			case Move:
				if (!isEventRegistered()) {
					if (pickObject != null && pickObject.manipulator == this) {
						this.pickInst = pickObject.index;
						PickID pickId = pickObject.pickId;
						if (pickId != null && pickId.isPickOnMove()) {
							this.pickMode = pickId;
						} else {
							processed = false;
						}
					} else {
						processed = false;
					}
					if (!processed) {
						unregisterEvents();
					}
				} else {
					// During an edit, hovering is ignored so the edited handle stays locked.
					processed = false;
				}
				break;
			case LeftPress:
				if (this.pickMode != null && this.pickInst != -1) {
					registerEvents();
				} else {
					unregisterEvents();
					processed = false;
				}
				break;
			default:
				unregisterEvents();
				processed = false;
		}

		updateCursor();

		return processed;
	}

	/**
	 * Maps pickMode to a cursor, and null, origin and size give the default. tool comes from
	 * injection in the constructor, so this can run from any method after construction.
	 */
	private void updateCursor() {
		CursorService.CursorId cursor = CursorService.CursorId.DEFAULT_CURSOR;
		if (this.pickMode != null) {
			switch (this.pickMode) {
				case translate:
					cursor = CursorService.CursorId.MOVE_CURSOR;
					break;
				case translateX:
				case translateY:
				case translateZ:
				case translateXY:
				case translateYZ:
				case translateXZ:
					cursor = CursorService.CursorId.HAND_CURSOR;
					break;
				case rotateX:
				case rotateY:
				case rotateZ:
					cursor = CursorService.CursorId.CROSSHAIR_CURSOR;
					break;
				case scale:
					cursor = CursorService.CursorId.NE_RESIZE_CURSOR;
					break;
				case scaleX:
				case scaleZ:
				case scaleXZ:
					cursor = CursorService.CursorId.E_RESIZE_CURSOR;
					break;
				case scaleY:
				case scaleXY:
				case scaleYZ:
					cursor = CursorService.CursorId.N_RESIZE_CURSOR;
					break;
				default:
					break;
			}
		}
		tool.getCursorService().setCursor(cursor);
	}

	/**
	 * Samples the camera reference size at the first object's position, or at zero when empty, and
	 * keeps four times it, floored at 1. A reference size of 0.5 gives 2, and 0.1 gives 0.4, which
	 * is raised to 1.
	 */
	public void updateViewScale(CameraManager cameraManager) {
		Vec3 pos = new Vec3();
		if (getNumObjects() == 0) {
			pos.setZero();
		} else {
			getTransform(0).getPosition(pos);
		}

		this.viewScale = MathFunc.max(1, cameraManager.getRefSize(pos) * 4);
	}

	/**
	 * Draws, for each attached object, rotation rings, translation handles and scale boxes under
	 * that object's matrix. While an edit runs, only the edited object gets a gizmo. With a
	 * Picker, the same pass draws pick colours instead of display colours.
	 */
	public final void render(Renderer renderer, Picker picker) {
		if (getNumObjects() == 0) {
			return;
		}

		MatrixStack modelview = renderer.getCurrentContext().getGL().getGLc().getModelview();

		for (int i = 0; i < getNumObjects(); i++) {
			// An object whose box comes back null gets no gizmo.
			if (getBBox(i) == null) {
				continue;
			}

			if (this.pickMode != null && this.pickInst != i && isEventRegistered()) {
				continue;
			}

			// size is the box extent times the object's scale. With extents (2,4,6) at scale 1,
			// the scale cubes get a tenth of the largest extent, s = 0.6.
			Vec3 scale = getTransformScale(i);
			Vec3 size = getPoint(i, null, PickID.size);
			size.multiply(scale);

			float s = MathFunc.max(size.x, MathFunc.max(size.y, size.z)) / 10;
			this.cubeSize.set(s, s, s);
			this.rotRefSize.set(size);

			// Ring size is the mean extent floored at 1: (2+4+6)/3 = 4. Arrow heads start at 0.25
			// on each axis.
			s = MathFunc.max(1, (this.rotRefSize.x + this.rotRefSize.y + this.rotRefSize.z) / 3);
			this.rotSize.set(s, s, s);
			this.arrowSize.multiply(Vec3.ONE, 0.25f);

			// Axis lines reach 1.5 times the larger of extent and ring size on each axis, so
			// max((2,4,6),(4,4,4))*1.5 = (6,6,9). Plane quads are a third of the ring, 4/3.
			this.lineSize.set(size);
			this.lineSize.max(this.lineSize, this.rotSize);
			this.lineSize.multiply(1.5f);
			this.planeSize.divide(this.rotSize, 3);

			// Shapes are drawn under the object's matrix, which multiplies the scale back in.
			// Dividing first keeps the gizmo at its intended size on stretched objects.
			this.lineSize.divide(this.lineSize, scale);
			this.rotSize.divide(this.rotSize, scale);
			this.planeSize.divide(this.planeSize, scale);
			this.cubeSize.divide(this.cubeSize, scale);
			this.arrowSize.divide(this.arrowSize, scale);

			// s now holds the ring size. When viewScale exceeds it, lines, rings, planes and
			// arrows grow by viewScale/s, so viewScale 8 with ring 4 doubles them. Otherwise the
			// factor is 1, and cubes follow UI.SCALE instead.
			s = MathFunc.max(1, this.viewScale / s);

			this.lineSize.multiply(s);
			this.rotSize.multiply(s);
			this.planeSize.multiply(s);
			this.arrowSize.multiply(s);
			this.cubeSize.multiply(UI.SCALE);

			// Stored in instMatrix because renderRot needs its inverse. The push and pop keep each
			// object's matrix from affecting the next.
			this.instMatrix.set(getTransformMatrix(i));
			modelview.push();
			modelview.multiply3x4(this.instMatrix);

			renderRot(renderer, i, picker);

			renderPos(renderer, i, picker);

			renderScl(renderer, i, picker);

			modelview.pop();
		}
	}


	/**
	 * Draws a cube for each enabled scale handle at its local anchor. During a scale edit of this
	 * object it also draws cubes at the drag start and end. Outside the pick pass it adds the
	 * wired bounding box.
	 */
	private void renderScl(Renderer renderer, int instance, Picker picker) {
		boolean scaleObjectActive = isActive(PickID.scale, false);
		boolean scaleXYObjectActive = isActive(PickID.scaleXY, false);
		boolean scaleYZObjectActive = isActive(PickID.scaleYZ, false);
		boolean scaleYObjectActive = isActive(PickID.scaleY, false);
		boolean scaleXZObjectActive = isActive(PickID.scaleXZ, false);
		boolean scaleXObjectActive = isActive(PickID.scaleX, false);
		boolean scaleZObjectActive = isActive(PickID.scaleZ, false);
		// The markers appear only in the display pass, only for the edited object, and only once
		// scale has stored both ends.
		boolean drawSclObject = picker == null && instance == this.pickInst &&
										this.pickSclStart != null && this.pickSclEnd != null;

		// @formatter:off
		Vec3 p1 = new Vec3();
		Vec3 p2 = new Vec3();
		Array<IShapeRepresentation<?>> shapes = new Array<IShapeRepresentation<?>>();

		if (scaleObjectActive) {
			Color4b color = getRenderPickColor(picker, instance, PickID.scale);
			shapes.add(new com.ixledex.shape.geometry.Box(getPoint(instance, null, PickID.scale), this.cubeSize, null).withColor(color));
		}
		if (scaleXYObjectActive) {
			Color4b color = getRenderPickColor(picker, instance, PickID.scaleXY);
			shapes.add(new com.ixledex.shape.geometry.Box(getPoint(instance, null, PickID.scaleXY), this.cubeSize, null).withColor(color));
		}
		if (scaleYZObjectActive) {
			Color4b color = getRenderPickColor(picker, instance, PickID.scaleYZ);
			shapes.add(new com.ixledex.shape.geometry.Box(getPoint(instance, null, PickID.scaleYZ), this.cubeSize, null).withColor(color));
		}
		if (scaleYObjectActive) {
			Color4b color = getRenderPickColor(picker, instance, PickID.scaleY);
			shapes.add(new com.ixledex.shape.geometry.Box(getPoint(instance, null, PickID.scaleY), this.cubeSize, null).withColor(color));
		}
		if (scaleXZObjectActive) {
			Color4b color = getRenderPickColor(picker, instance, PickID.scaleXZ);
			shapes.add(new com.ixledex.shape.geometry.Box(getPoint(instance, null, PickID.scaleXZ), this.cubeSize, null).withColor(color));
		}
		if (scaleXObjectActive) {
			Color4b color = getRenderPickColor(picker, instance, PickID.scaleX);
			shapes.add(new com.ixledex.shape.geometry.Box(getPoint(instance, null, PickID.scaleX), this.cubeSize, null).withColor(color));
		}
		if (scaleZObjectActive) {
			Color4b color = getRenderPickColor(picker, instance, PickID.scaleZ);
			shapes.add(new com.ixledex.shape.geometry.Box(getPoint(instance, null, PickID.scaleZ), this.cubeSize, null).withColor(color));
		}
		if (drawSclObject) {
			// pickSclStart and pickSclEnd are world-space, so the inverse matrix brings them into
			// the local frame the shapes are drawn in.
			Mat4x4 transformMatrix = getTransformMatrix(this.pickInst);
			transformMatrix.inverse(transformMatrix);

			Vec3 c1 = new Vec3();
			Vec3 c2 = new Vec3();
			transformMatrix.multiply(c1, this.pickSclStart);
			transformMatrix.multiply(c2, this.pickSclEnd);
			Vec3 lin = new Vec3().subtract(c2, c1);
			lin.normalize();
			p1.addScale(c1, lin, -AXIS_LENGTH);
			p2.addScale(c1, lin, AXIS_LENGTH);
			Color4b color = getUnpickedColor();
			shapes.add(new com.ixledex.shape.geometry.Box(c1, this.cubeSize, null).withColor(color));
			shapes.add(new com.ixledex.shape.geometry.Box(c2, this.cubeSize, null).withColor(color));
		}

		// Box takes a min corner plus a size, as the bounding-box call below shows with
		// bbox.getMin(). Shifting the aggregate by half a cube centres each cube on its handle
		// point.
		if (!shapes.isEmpty()) {
			ShapeRenderer.renderShape(renderer, false, true, null,
					Aggregation.of(shapes).at(-this.cubeSize.x / 2, -this.cubeSize.y / 2, -this.cubeSize.z / 2));
		}
		// @formatter:on

		boolean showBox = picker == null;
		shapes.clear();
		// The bounding box is drawn only in the display pass, so it never gets a pick colour and
		// cannot be picked.
		if (showBox) {
			Box bbox = getBBox(instance);
			if (bbox != null) {
				shapes.add(new com.ixledex.shape.geometry.Box(bbox.getMin(), bbox.getSize(new Vec3()), null).wired());
			}
		}

		if (!shapes.isEmpty()) {
			ShapeRenderer.renderShape(renderer, false, true, null, Aggregation.of(shapes));
		}
	}

	/**
	 * Draws the three rotation rings around the translate anchor, or around the fixed rotation
	 * origin during a rotate, and the two spokes that show the swept angle.
	 */
	private void renderRot(Renderer renderer, int instance, Picker picker) {
		Vec3 pnt = getPoint(instance, null, PickID.translate);
		// pickRotOrigin is world-space, and the inverse of instMatrix brings it into the local
		// frame. LocalMemory's mtx_1 serves as scratch space.
		if (instance == this.pickInst && this.pickRotOrigin != null) {
			Mat4x4 m = LocalMemory.get().mtx_1;
			m.inverse(this.instMatrix);
			pnt = m.multiply(new Vec3(), this.pickRotOrigin);
		}

		float x = this.rotSize.x;
		float y = this.rotSize.y;
		float z = this.rotSize.z;

		// @formatter:off
		boolean rotXObjectActive = isActive(PickID.rotateX, false);
		boolean rotYObjectActive = isActive(PickID.rotateY, false);
		boolean rotZObjectActive = isActive(PickID.rotateZ, false);
		// isEditing(rotateX) is true for any input-driven edit, so every ring uses 40 segments
		// while an edit runs and 10 otherwise.
		int ticks = this.isEditing(PickID.rotateX) ? 40 : 10;
		// @formatter:off

		Array<IShapeRepresentation<?>> shapes = new Array<>();
		if (rotXObjectActive) {
			Color4b color = getRenderPickColor(picker, instance, PickID.rotateX);
			// While editing, the ring gets a null range. When idle, it gets the range given by the
			// Vec2.
			shapes.add(
					new Ellipse(y, z, this.isEditing(PickID.rotateX) ? null
							: new Vec2(.25f, .5f), ticks).withColor(color).wired().at(pnt, Orientation.AXIS_X)
			);
		}
		if (rotYObjectActive) {
			Color4b color = getRenderPickColor(picker, instance, PickID.rotateY);
			shapes.add(
					new Ellipse(x, z, this.isEditing(PickID.rotateY) ? null
							: new Vec2(0f, .25f), ticks).withColor(color).wired().at(pnt, Orientation.AXIS_Y)
			);
		}
		if (rotZObjectActive) {
			Color4b color = getRenderPickColor(picker, instance, PickID.rotateZ);
			shapes.add(
					new Ellipse(x, y, this.isEditing(PickID.rotateZ) ? null
							: new Vec2(0.75f, 1f), ticks).withColor(color).wired().at(pnt, Orientation.AXIS_Z)
			);
		}
		// @formatter:on
		if (!shapes.isEmpty()) {
			IGL gl = renderer.getCurrentContext().getGL();
			// The width is set back to 1 after drawing so later line drawing uses the default.
			gl.glLineWidth(LINE_WIDTH_ROT * UI.SCALE);
			ShapeRenderer.renderShape(renderer, false, true, null, Aggregation.of(shapes));

			gl.glLineWidth(1f);
		}

		// draw rot angles
		boolean drawRotLine = picker == null && instance == this.pickInst && this.pickRotStart != null && this.pickRotEnd != null;
		if (drawRotLine) {
			// Start and end are taken relative to the rotation origin and normalized in world
			// space. They are then mapped as directions through the inverse matrix and attached at
			// pnt. vec_1 and vec_2 are scratch vectors from LocalMemory.
			Mat4x4 m = getTransformMatrix(this.pickInst);
			m.inverse(m);

			LocalMemory local = LocalMemory.get();
			Vec3 vs = local.vec_1;
			vs.subtract(this.pickRotStart, this.pickRotOrigin);
			vs.normalize();
			m.transform(vs, vs);
			vs.add(pnt);
			Vec3 ve = local.vec_2;
			ve.subtract(this.pickRotEnd, this.pickRotOrigin);
			ve.normalize();
			m.transform(ve, ve);
			ve.add(pnt);
			// Two segments, pnt to start and pnt to end, drawn without the pick pass.
			Vec3Array vec3Array = new Vec3Array(4);
			vec3Array.set(0, pnt);
			vec3Array.set(1, vs);
			vec3Array.set(2, pnt);
			vec3Array.set(3, ve);
			ShapeRenderer.renderShape(renderer, false, false, null, new Lines(vec3Array));
		}
	}

	/**
	 * Draws axis lines, plane quads, cone arrow heads, the free-move cube and, while dragging this
	 * object, two marker spheres joined by a guide line.
	 */
	private void renderPos(Renderer renderer, int instance, Picker picker) {
		Vec3 pnt = getPoint(instance, null, PickID.translate);

		float x = this.lineSize.x;
		float y = this.lineSize.y;
		float z = this.lineSize.z;

		// @formatter:off
		boolean moveXObjectActive = isActive(PickID.translateX, false);
		boolean moveYObjectActive = isActive(PickID.translateY, false);
		boolean moveZObjectActive = isActive(PickID.translateZ, false);

		boolean moveXYObjectActive = isActive(PickID.translateXY, false);
		boolean moveYZObjectActive = isActive(PickID.translateYZ, false);
		boolean moveXZObjectActive = isActive(PickID.translateXZ, false);

		float xp = pnt.x;
		float yp = pnt.y;
		float zp = pnt.z;

		Vec3 p1 = new Vec3();
		Vec3 p2 = new Vec3();
		{
			Array<IShapeRepresentation<?>> shapes = new Array<IShapeRepresentation<?>>();
			if (moveXObjectActive) {
				Color4b color = getRenderPickColor(picker, instance, PickID.translateX);
				// Each axis runs from the anchor by lineSize along its local axis, for example
				// from (0,0,0) to (6,0,0) with the earlier numbers.
				shapes.add(Lines.line(pnt, new Vec3(xp + x, yp, zp)).withColor(color));
			}
			if (moveYObjectActive) {
				Color4b color = getRenderPickColor(picker, instance, PickID.translateY);
				shapes.add(Lines.line(pnt, new Vec3(xp, yp + y, zp)).withColor(color));
			}
			if (moveZObjectActive) {
				Color4b color = getRenderPickColor(picker, instance, PickID.translateZ);
				shapes.add(Lines.line(pnt, new Vec3(xp, yp, zp + z)).withColor(color));
			}
			if (!shapes.isEmpty()) {
				IGL gl = renderer.getCurrentContext().getGL();
				gl.glLineWidth(LINE_WIDTH_POS * UI.SCALE);
				ShapeRenderer.renderShape(renderer, false, true, null, Aggregation.of(shapes));
				gl.glLineWidth(1f);
			}

			shapes.clear();
			if (moveXYObjectActive) {
				Color4b color = getRenderPickColor(picker, instance, PickID.translateXY);
				// Plane handles are boxes with zero thickness on the plane normal's axis, sized by
				// planeSize on the two axes they span.
				shapes.add(new com.ixledex.shape.geometry.Box(pnt, new Vec3(this.planeSize.x, this.planeSize.y, 0), null).withColor(color));
			}
			if (moveYZObjectActive) {
				Color4b color = getRenderPickColor(picker, instance, PickID.translateYZ);
				shapes.add(new com.ixledex.shape.geometry.Box(pnt, new Vec3(0, this.planeSize.y, this.planeSize.z), null).withColor(color));
			}
			if (moveXZObjectActive) {
				Color4b color = getRenderPickColor(picker, instance, PickID.translateXZ);
				shapes.add(new com.ixledex.shape.geometry.Box(pnt, new Vec3(this.planeSize.x, 0, this.planeSize.z), null).withColor(color));
			}
			if (!shapes.isEmpty()) {
				IGL gl = renderer.getCurrentContext().getGL();

				// Blending is enabled only for display, so the 0.15-alpha tints show through. In
				// the pick pass the id colours are written unblended.
				boolean pick = picker != null;
				if (!pick) {
					gl.glEnable(3042); // GL_BLEND
				}

				ShapeRenderer.renderShape(renderer, false, true, null, Aggregation.of(shapes));
				if (!pick) {
					gl.glDisable(3042); // GL_BLEND
				}
			}
		}

		// draw arrow heads, move handle and drag markers
		// @formatter:off
		boolean moveObjectActive = isActive(PickID.translate, false);
		boolean drawPosObject = picker == null && instance == this.pickInst &&
										this.pickPosStart != null && this.pickPosEnd != null;

		Array<IShapeRepresentation<?>> shapes = new Array<IShapeRepresentation<?>>();
		if (drawPosObject || moveXObjectActive || moveYObjectActive || moveZObjectActive) {
			if (moveXObjectActive) {
				Color4b color = getRenderPickColor(picker, instance, PickID.translateX);
				// Cones sit at each axis tip and are oriented along that axis, so they take the
				// same colour and pick id as their line.
				shapes.add(
						new Cone(this.arrowSize.x, this.arrowSize.y / 2f, 0, null, 4, true).withColor(color)
								.at(new Vec3(x + pnt.x, pnt.y, pnt.z), Orientation.AXIS_X)
				);
			}
			if (moveYObjectActive) {
				Color4b color = getRenderPickColor(picker, instance, PickID.translateY);
				shapes.add(
						new Cone(this.arrowSize.y, this.arrowSize.x / 2f, 0, null, 4, true).withColor(color)
								.at(new Vec3(pnt.x, pnt.y + y, pnt.z), Orientation.AXIS_Y)
				);
			}
			if (moveZObjectActive) {
				Color4b color = getRenderPickColor(picker, instance, PickID.translateZ);
				shapes.add(
						new Cone(this.arrowSize.z, this.arrowSize.x / 2f, 0, null, 4, true).withColor(color)
								.at(new Vec3(pnt.x, pnt.y, pnt.z + z), Orientation.AXIS_Z)
				);
			}
			if (moveObjectActive) {
				Color4b color = getRenderPickColor(picker, instance, PickID.translate);
				shapes.add(new com.ixledex.shape.geometry.Box(pnt, this.cubeSize, null).withColor(color));
			}
			if (drawPosObject) {
				// pickPosStart and pickPosEnd are world-space, so they are brought into the local
				// frame with the inverse matrix.
				Mat4x4 transformMatrix = getTransformMatrix(this.pickInst);
				transformMatrix.inverse(transformMatrix);

				Vec3 c1 = new Vec3();
				Vec3 c2 = new Vec3();
				transformMatrix.multiply(c1, this.pickPosStart);
				transformMatrix.multiply(c2, this.pickPosEnd);
				Vec3 lin = new Vec3().subtract(c2, c1);
				lin.normalize();
				// The guide line runs AXIS_LENGTH both ways from the start marker along the drag
				// direction, for example from x-100 to x+100 when dragging along X.
				p1.addScale(c1, lin, -AXIS_LENGTH);
				p2.addScale(c1, lin, AXIS_LENGTH);
				// Sphere radius is half the smaller arrow dimension, 0.125 before view scaling.
				float fs = Math.min(this.arrowSize.x, this.arrowSize.y) / 2f;
				Color4b color = getUnpickedColor();
				shapes.add(new Sphere(fs, 10, 10, false, false).withColor(color).at(c1));
				shapes.add(new Sphere(fs, 10, 10, false, false).withColor(color).at(c2));
			}

			if (!shapes.isEmpty()) {
				ShapeRenderer.renderShape(renderer, false, true, null, Aggregation.of(shapes));
			}
		}
		// @formatter:on

		if (drawPosObject) {
			ShapeRenderer.renderShape(renderer, false, false, null, Lines.line(p1, p2));
		}
	}

	/**
	 * With a Picker, each handle gets a colour id registered for a new PickObject, which
	 * processPicked receives back on a hit. Otherwise a fixed colour per handle is used, and the
	 * armed handle gets SELECTED_COLOR. origin and size fall through to white.
	 */
	private Color4b getRenderPickColor(Picker picker, int instance, PickID pickId) {
		if (picker != null) {
			int colorId = picker.getColorId(new PickObject<T>(this, instance, pickId));
			return new Color4b().set(colorId);
		} else {
			switch (pickId) {
				case scale:
				case scaleX:
				case scaleY:
				case scaleZ:
				case scaleXY:
				case scaleXZ:
				case scaleYZ:
					return getSelectedOrDefaultColor(pickId, instance, Color4b.WHITE);
				case translate:
					return getSelectedOrDefaultColor(pickId, instance, new Color4b().set(.6f, .6f, .6f, 1f));
				case translateX:
					return getSelectedOrDefaultColor(pickId, instance, Color4b.RED);
				case translateY:
					return getSelectedOrDefaultColor(pickId, instance, Color4b.GREEN);
				case translateZ:
					return getSelectedOrDefaultColor(pickId, instance, Color4b.BLUE);
				case translateXY:
					return getSelectedOrDefaultColor(pickId, instance, new Color4b().set(0, 0, 1, .15f));
				case translateYZ:
					return getSelectedOrDefaultColor(pickId, instance, new Color4b().set(1, 0, 0, .15f));
				case translateXZ:
					return getSelectedOrDefaultColor(pickId, instance, new Color4b().set(0, 1, 0, .15f));
				case rotateX:
					return getSelectedOrDefaultColor(pickId, instance, Color4b.CYAN);
				case rotateY:
					return getSelectedOrDefaultColor(pickId, instance, Color4b.MAGENTA);
				case rotateZ:
					return getSelectedOrDefaultColor(pickId, instance, Color4b.YELLOW);
			}
		}

		return getUnpickedColor();
	}

	private Color4b getSelectedOrDefaultColor(PickID pickId, int instance, Color4b defaultColor) {
		if (this.pickMode == pickId && this.pickInst == instance) {
			return SELECTED_COLOR;
		} else {
			return defaultColor;
		}
	}

	private static Color4b getUnpickedColor() {
		return Color4b.WHITE;
	}

	/**
	 * Runs on each input update. It records button and modifier state, may start a key-driven
	 * edit, derives an axis switch from X, Y or Z, lifts the pointer into world space and applies
	 * one incremental step. It then finishes an axis switch or a cancel.
	 */
	@Override
	public void processInput(SceneView sceneView, IInput input) {
		View view = sceneView.getView();

		PickID rotPickMode;

		this.pickButtonDown = input.isButtonPressed(0) > 0;
		this.pickShiftPressed = input.isKeyPressed(KeyEvent.VK_SHIFT) > 0; // shift
		// Any of Ctrl, Shift or Alt disables the G, R and S shortcuts and X, Y and Z switching.
		boolean pickFixedMode = input.isKeyPressed(KeyEvent.VK_CONTROL) > 0 // control
										|| input.isKeyPressed(KeyEvent.VK_SHIFT) > 0 // shift
										|| input.isKeyPressed(KeyEvent.VK_ALT) > 0; // alt

		boolean enableRotationMode = false;
		// With no edit running, only G, R or S with exactly one object attached can start one.
		// Otherwise the method returns without touching pick state.
		if (!isEventRegistered()) {
			if (!pickFixedMode && getNumObjects() == 1) {
				// @formatter:off
				if (input.isKeyPressed(KeyEvent.VK_G) > 0) { // G
					this.pickMode = PickID.translate;
					this.pickInst = 0;
					Mat4x4 transformMatrix = getTransformMatrix(this.pickInst);
					// The first reference point is the handle's world-space anchor. Axis steps
					// measure their tooltip distance from it.
					this.vecEventFirst = getPoint(this.pickInst, transformMatrix, this.pickMode);
					enableRotationMode = true;
				} else if (input.isKeyPressed(KeyEvent.VK_R) > 0) { // R
					this.pickMode = PickID.rotateX;
					this.pickInst = 0;
					Mat4x4 transformMatrix = getTransformMatrix(this.pickInst);
					// R takes the box max corner, the uniform scale anchor, as its first
					// reference. rotate measures the tooltip angle from it.
					this.vecEventFirst = getPoint(this.pickInst, transformMatrix, PickID.scale);
					enableRotationMode = true;
				} else if (input.isKeyPressed(KeyEvent.VK_S) > 0) { // S
					this.pickMode = PickID.scale;
					this.pickInst = 0;
					Mat4x4 transformMatrix = getTransformMatrix(this.pickInst);
					this.vecEventFirst = getPoint(this.pickInst, transformMatrix, this.pickMode);
					enableRotationMode = true;
				}
				// @formatter:on
			}

			if (enableRotationMode) {
				registerEvents();
				updateCursor();
			} else {
				return;
			}
		}

		if (!pickFixedMode && input
										 .isButtonPressed(0) == 0) { // left mouse button
			if (input
					.isKeyPressed(KeyEvent.VK_X) > 0) { // X
				// Each key picks the matching axis in the current family: free or other-axis
				// translate, uniform or other-axis scale, or another rotation. It gives null if
				// the mode is already on that axis or is a two-axis mode.
				switch (this.pickMode) {
					case translate:
					case translateY:
					case translateZ:
						rotPickMode = PickID.translateX;
						break;
					case scale:
					case scaleY:
					case scaleZ:
						rotPickMode = PickID.scaleX;
						break;
					case rotateY:
					case rotateZ:
						rotPickMode = PickID.rotateX;
						break;
					default:
						rotPickMode = null;
				}
			} else if (input
							   .isKeyPressed(KeyEvent.VK_Y) > 0) { // Y
				switch (this.pickMode) {
					case translate:
					case translateX:
					case translateZ:
						rotPickMode = PickID.translateY;
						break;
					case scale:
					case scaleX:
					case scaleZ:
						rotPickMode = PickID.scaleY;
						break;
					case rotateX:
					case rotateZ:
						rotPickMode = PickID.rotateY;
						break;
					default:
						rotPickMode = null;
				}
			} else if (input
							   .isKeyPressed(KeyEvent.VK_Z) > 0) { // Z
				switch (this.pickMode) {
					case translate:
					case translateX:
					case translateY:
						rotPickMode = PickID.translateZ;
						break;
					case scale:
					case scaleX:
					case scaleY:
						rotPickMode = PickID.scaleZ;
						break;
					case rotateX:
					case rotateY:
						rotPickMode = PickID.rotateZ;
						break;
					default:
						rotPickMode = null;
				}
			} else {
				rotPickMode = null;
			}
		} else {
			rotPickMode = null;
		}

		this.cancelAction |= input
									 .isKeyClicked(27) > 0; // escape

		// Returns when nothing is armed, when pickInst lies outside the attached arrays, or when
		// the armed handle is not input-driven.
		if (this.pickMode == null || this.pickInst < 0 || this.pickInst >= getNumObjects() ||
				!this.pickMode.isProcessWithInput()) {
			return;
		}

		// rotMode is true when no axis switch was requested this call.
		boolean rotMode = rotPickMode == null;
		// On cancel or on an axis switch the pointer is not sampled. Instead, the step below runs
		// from the current point back to vecEventFirst, which reverses the drag made so far.
		boolean finalMode = this.cancelAction || !rotMode;
		if (!finalMode) {
			// The pointer is converted to viewport coordinates, and the old current sample becomes
			// the previous one.
			Point eve = input.getPointer().clone();
			view.viewport.pointerToViewport(eve, eve);
			this.eventPrev = this.eventCur;
			this.eventCur = eve;
		}

		Mat4x4 transformMatrix = getTransformMatrix(this.pickInst);
		Vec3 pnt = getPoint(this.pickInst, transformMatrix, this.pickMode);
		// Both samples are lifted to 3D at the depth of the current handle anchor. A null previous
		// point falls back to vecEventFirst. Otherwise the first real previous point becomes
		// vecEventFirst if none was set.
		this.vecEventPrev = ProjectionUtil.mouseTo3DPoint(this.eventPrev, pnt, view);
		this.vecEventCur = ProjectionUtil.mouseTo3DPoint(this.eventCur, pnt, view);

		if (this.vecEventPrev == null) {
			this.vecEventPrev = this.vecEventFirst;
		} else if (this.vecEventFirst == null) {
			this.vecEventFirst = this.vecEventPrev;
		}

		if (finalMode) {
			if (this.vecEventCur != null) {
				this.vecEventPrev = this.vecEventCur;
			} else {
				this.vecEventPrev = this.vecEventFirst;
			}
			this.vecEventCur = this.vecEventFirst;
		}

		// With no usable point or no motion, nothing is applied on this call.
		if (this.vecEventPrev == null || this.vecEventCur == null || this.vecEventPrev.equals(this.vecEventCur)) {
			return;
		}

		// start and beforeChange fire once, on the first step that changes something.
		if (!this.actionPerformed) {
			this.actionPerformed = true;
			fireBeforeAction();
		}

		// Single-axis scales always project onto the line through the pivot. Uniform and plane
		// scales do so only with Shift, and otherwise onto a plane. Plane translations pass the
		// plane's normal, so XY passes Z.
		switch (this.pickMode) {
			case scale:
				scale(this.pickShiftPressed, Vec3.ONE);
				break;
			case scaleX:
				scale(true, Vec3.AXIS_X);
				break;
			case scaleY:
				scale(true, Vec3.AXIS_Y);
				break;
			case scaleZ:
				scale(true, Vec3.AXIS_Z);
				break;
			case scaleXY:
				scale(this.pickShiftPressed, Vec3.PLANE_XY);
				break;
			case scaleYZ:
				scale(this.pickShiftPressed, Vec3.PLANE_YZ);
				break;
			case scaleXZ:
				scale(this.pickShiftPressed, Vec3.PLANE_XZ);
				break;
			case translate:
				translate(null);
				break;
			case translateX:
				translate(Vec3.AXIS_X);
				break;
			case translateY:
				translate(Vec3.AXIS_Y);
				break;
			case translateZ:
				translate(Vec3.AXIS_Z);
				break;
			case translateXY:
				translatePlane(Vec3.AXIS_Z);
				break;
			case translateYZ:
				translatePlane(Vec3.AXIS_X);
				break;
			case translateXZ:
				translatePlane(Vec3.AXIS_Y);
				break;
			case rotateX:
				rotate(Vec3.AXIS_X);
				break;
			case rotateY:
				rotate(Vec3.AXIS_Y);
				break;
			case rotateZ:
				rotate(Vec3.AXIS_Z);
				break;
			default:
				throw new IllegalStateException();
		}

		// After the reversing step, the new axis mode starts fresh: samples and start markers are
		// cleared. Scale modes get a new first point at their anchor, while translate and rotate
		// keep vecEventFirst, so they still measure from the original start.
		if (finalMode && rotPickMode != null) {
			this.pickMode = rotPickMode;
			this.eventPrev = null;
			this.eventCur = null;
			this.pickRotOrigin = null;
			this.pickPosStart = null;
			this.pickRotStart = null;
			this.pickSclStart = null;

			switch (this.pickMode) {
				case scale:
				case scaleX:
				case scaleY:
				case scaleZ:
					transformMatrix = getTransformMatrix(this.pickInst);
					this.vecEventFirst = getPoint(this.pickInst, transformMatrix, this.pickMode);
					break;
				default:
					break;
			}
		}

		// onActionCancel and end fire only if a step was applied. actionPerformed is cleared
		// first, so unregisterEvents does not also send afterChange.
		if (this.cancelAction) {
			if (this.actionPerformed) {
				this.actionPerformed = false;
				fireActionCancelled();
			}
			unregisterEvents();
		}
	}

	/**
	 * Clears hover state when the pointer leaves the view, but leaves a running edit untouched.
	 */
	public final void onMouseExit() {
		if (!isEventRegistered()) {
			unregisterEvents();
		}
	}

	/**
	 * Free translate (axis null) moves by the current point minus the pivot anchor, which places
	 * the anchor under the pointer, and the tooltip shows the distance from the first point. Axis
	 * translate projects the first, previous and current points onto the axis through the anchor
	 * and moves by current minus previous. For example, previous at x=3 and current at x=5 move 2
	 * along X.
	 */
	private void translate(Vec3 axis) {
		Mat4x4 matrix = getTransformMatrix(this.pickInst);
		Vec3 pnt = getPoint(this.pickInst, matrix, this.pickMode);
		Vec3 move = new Vec3();

		if (axis == null) {
			Vec3 origin = getPoint(this.pickInst, matrix, PickID.origin);
			move.subtract(this.vecEventCur, origin);

			float length = this.vecEventCur.distance(this.vecEventFirst);
			this.listener.setTooltip(Float.toString(length));
		} else {
			Vec3 axisAtPnt = new Vec3();
			// The axis goes through the object's matrix, so movement follows the object's rotated
			// axis.
			matrix.transform(axisAtPnt, axis);

			Line line = new Line();
			line.setDirection(pnt, axisAtPnt);

			Vec3 projFirst = ProjectionUtil.projToLine(line, this.vecEventFirst, this.listener);
			Vec3 projPrev = ProjectionUtil.projToLine(line, this.vecEventPrev, this.listener);
			Vec3 projCur = ProjectionUtil.projToLine(line, this.vecEventCur, this.listener);

			move.subtract(projCur, projPrev);

			Vec3 moveFirst = new Vec3();
			moveFirst.subtract(projCur, projFirst);

			float length = moveFirst.magnitude();
			this.listener.setTooltip(Float.toString(length));
			// Kept from the first step so the start marker stays where the drag began.
			if (this.pickPosStart == null) {
				this.pickPosStart = projPrev;
			}
			this.pickPosEnd = projCur;
		}

		// The same delta goes to every attached object, so a multi-selection moves together.
		applyTranformToAll(move, null, null);
	}

	/**
	 * Projects the three samples onto the plane through the anchor with the transformed normal and
	 * moves by current minus previous, so motion stays within that plane. The tooltip shows the
	 * distance from the first projection.
	 */
	private void translatePlane(Vec3 axis) {
		Mat4x4 matrix = getTransformMatrix(this.pickInst);
		Vec3 pnt = getPoint(this.pickInst, matrix, this.pickMode);
		Vec3 move = new Vec3();
		Vec3 axisAtPnt = new Vec3();
		matrix.transform(axisAtPnt, axis);

		Plane plane = new Plane();
		plane.setFromNormal(axisAtPnt, pnt);

		Vec3 projFirst = ProjectionUtil.projToPlane(plane, this.vecEventFirst, this.listener);
		Vec3 projPrev = ProjectionUtil.projToPlane(plane, this.vecEventPrev, this.listener);
		Vec3 projCur = ProjectionUtil.projToPlane(plane, this.vecEventCur, this.listener);

		move.subtract(projCur, projPrev);

		Vec3 moveFirst = new Vec3();
		moveFirst.subtract(projCur, projFirst);

		float length = moveFirst.magnitude();
		this.listener.setTooltip(Float.toString(length));
		if (this.pickPosStart == null) {
			this.pickPosStart = projPrev;
		}
		this.pickPosEnd = projCur;

		applyTranformToAll(move, null, null);
	}

	/**
	 * pickSclStart fixes the handle position at the drag start. With thisObject, the pointer is
	 * projected onto the line from the pivot through that start point. Otherwise it is projected
	 * onto a plane through the pivot whose normal is ONE minus axis, mapped through the matrix.
	 * The projected point replaces vecEventCur and becomes pickSclEnd.
	 */
	private void scale(boolean thisObject, Vec3 axis) {
		Mat4x4 matrix = getTransformMatrix(this.pickInst);
		Vec3 pnt = getPoint(this.pickInst, matrix, this.pickMode);
		Vec3 origin = getPoint(this.pickInst, matrix, PickID.origin);
		Vec3 org;

		if (this.pickSclStart == null) {
			this.pickSclStart = pnt;
		}
		Vec3 lin = new Vec3();
		lin.subtract(this.pickSclStart, origin);
		lin.normalize();

		if (thisObject) {
			Line line = new Line();
			line.setDirection(origin, lin);

			org = ProjectionUtil.projToLine(line, this.vecEventCur, this.listener);
		} else {
			Vec3 cha = new Vec3();
			cha.subtract(Vec3.ONE, axis);
			Vec3 normal = new Vec3();
			matrix.transform(normal, cha);

			Plane plane = new Plane();
			plane.setFromNormal(normal, origin);

			org = ProjectionUtil.projToPlane(plane, this.vecEventCur, this.listener);
		}
		this.vecEventCur.set(org);
		this.pickSclEnd = this.vecEventCur;

		boolean x = axis.x != 0;
		boolean y = axis.y != 0;
		boolean z = axis.z != 0;

		Line line = new Line();

		Vec3 closestPoint = new Vec3();
		Vec3 closestStart = new Vec3();
		Vec3 closestCur = new Vec3();
		// Factors come from the edited object's axes, anchor and pivot and are applied to every
		// object. On each flagged axis, the start, anchor and current points are projected onto
		// the oriented axis through the pivot. The tooltip value is |current|/|start|, and the
		// step factor is |current|/|anchor|, each negative when the current point crosses to the
		// other side. An anchor 2 from the pivot with the pointer at 3 gives a step of 1.5, and
		// the next step then measures from 3.
		for (int i = 0; i < getNumObjects(); i++) {
			matrix = getTransformMatrix(this.pickInst);
			Vec3 newScale = new Vec3(1, 1, 1);
			Vec3 scale = new Vec3(1, 1, 1);
			if (x) {
				Vec3 unitVector = getBBoxLeft(matrix);
				line.setDirection(origin, unitVector);

				line.project(closestStart, this.pickSclStart);
				closestStart.subtract(origin);
				line.project(closestPoint, pnt);
				closestPoint.subtract(origin);
				line.project(closestCur, this.vecEventCur);
				closestCur.subtract(origin);
				float length = closestCur.magnitude();
				// A zero distance on either side leaves the factor at 1 rather than dividing by
				// zero.
				if (closestStart.magnitude() * length != 0) {
					newScale.x *= MathFunc.sign(closestStart.dot(closestCur));
					newScale.x *= length / closestStart.magnitude();
				}
				if (closestPoint.magnitude() * length != 0) {
					scale.x *= MathFunc.sign(closestPoint.dot(closestCur));
					scale.x *= length / closestPoint.magnitude();
				}
			}
			if (y) {
				Vec3 unitVector = getBBoxUp(matrix);
				line.setDirection(origin, unitVector);

				line.project(closestStart, this.pickSclStart);
				closestStart.subtract(origin);
				line.project(closestPoint, pnt);
				closestPoint.subtract(origin);
				line.project(closestCur, this.vecEventCur);
				closestCur.subtract(origin);
				float length = closestCur.magnitude();
				if (closestStart.magnitude() * length != 0) {
					newScale.y *= MathFunc.sign(closestStart.dot(closestCur));
					newScale.y *= length / closestStart.magnitude();
				}
				if (closestPoint.magnitude() * length != 0) {
					scale.y *= MathFunc.sign(closestPoint.dot(closestCur));
					scale.y *= length / closestPoint.magnitude();
				}
			}
			if (z) {
				Vec3 unitVector = getBBoxForward(matrix);
				line.setDirection(origin, unitVector);

				line.project(closestStart, this.pickSclStart);
				closestStart.subtract(origin);
				line.project(closestPoint, pnt);
				closestPoint.subtract(origin);
				line.project(closestCur, this.vecEventCur);
				closestCur.subtract(origin);
				float length = closestCur.magnitude();
				if (closestStart.magnitude() * length != 0) {
					newScale.z *= MathFunc.sign(closestStart.dot(closestCur));
					newScale.z *= length / closestStart.magnitude();
				}
				if (closestPoint.magnitude() * length != 0) {
					scale.z *= MathFunc.sign(closestPoint.dot(closestCur));
					scale.z *= length / closestPoint.magnitude();
				}
			}

			// The tooltip shows only the edited object's values. For uniform scale it shows the
			// mean of the three factors, and only with Shift held.
			if (i == this.pickInst) {
				switch (this.pickMode) {
					case scale:
						if (thisObject) {
							this.listener.setTooltip(
									Float.toString((newScale.x + newScale.y + newScale.z) / 3.0f)
							);
						}
						break;
					case scaleX:
						this.listener.setTooltip(Float.toString(newScale.x));
						break;
					case scaleY:
						this.listener.setTooltip(Float.toString(newScale.y));
						break;
					case scaleZ:
						this.listener.setTooltip(Float.toString(newScale.z));
						break;
					default:
						break;
				}
			}

			// point is the pivot under the current setting, and size_origin is the pivot forced to
			// ModelOrigin. pivot is restored right after, so the user's setting survives.
			Vec3 point = getPoint(i, null, PickID.origin);

			ManipulationPivot previousSettings = this.pivot;
			this.pivot = ManipulationPivot.ModelOrigin;
			Vec3 size_origin = getPoint(i, null, PickID.origin);
			this.pivot = previousSettings;

			Mat4x4 transformMatrix = getTransformMatrix(i);
			Vec3 off = new Vec3();
			off.subtract(point, size_origin);
			// Scaling about the local origin would move the pivot, so an offset of (pivot -
			// origin) * (1 - scale) is added through the matrix. For a pivot at x=2 and scale 1.5
			// this gives -1, keeping the pivot at 2 instead of 3.
			off.multiply(new Vec3().subtract(Vec3.ONE, scale));
			transformMatrix.transform(off, off);

			concatTransform(i, toTransform(off, null, scale));
		}
	}

	/**
	 * pickRotOrigin is fixed on the first step. For each object, the samples are projected onto
	 * the plane through that origin, perpendicular to the edited object's transformed axis. The
	 * signed angle from the previous to the current direction is then applied as a rotation around
	 * the origin.
	 */
	private void rotate(Vec3 rotateAxis) {
		Mat4x4 matrix = getTransformMatrix(this.pickInst);
		if (this.pickRotOrigin == null) {
			this.pickRotOrigin = getPoint(this.pickInst, matrix, PickID.origin);
		}

		Vec3 normal = new Vec3();
		Vec3 projFirst = new Vec3();
		Vec3 projPrev = new Vec3();
		Vec3 projCur = new Vec3();

		for (int i = 0; i < getNumObjects(); i++) {
			Mat4x4 matrixInst = getTransformMatrix(i);

			// normal is rebuilt at the top of every iteration, so overwriting it later for the
			// current object does not carry over to the next one.
			matrix.transform(normal, rotateAxis);

			Plane plane = new Plane();
			plane.setFromNormal(normal, this.pickRotOrigin);

			Vec3 firstEvent = ProjectionUtil.projToPlane(plane, this.vecEventFirst, this.listener);
			Vec3 prevEvent = ProjectionUtil.projToPlane(plane, this.vecEventPrev, this.listener);
			Vec3 curEvent = ProjectionUtil.projToPlane(plane, this.vecEventCur, this.listener);

			float fixedDistance;
			// The end marker lies toward the pointer at the start marker's radius, so both spokes
			// have equal length. A start 3 from the origin with the pointer 5 away puts the end 3
			// away toward the pointer.
			if (i == this.pickInst) {
				if (this.pickRotStart == null) {
					this.pickRotStart = prevEvent.clone();
				}
				Vec3 dist = new Vec3();
				dist.subtract(curEvent, this.pickRotOrigin);
				Vec3 dist2 = new Vec3().subtract(this.pickRotStart, this.pickRotOrigin);
				dist.magnitude(dist2.magnitude());
				dist.add(this.pickRotOrigin);
				this.pickRotEnd = dist;
			}

			firstEvent.subtract(this.pickRotOrigin);
			prevEvent.subtract(this.pickRotOrigin);
			curEvent.subtract(this.pickRotOrigin);

			Vec3 nFirst = projFirst;
			plane.projectVector(nFirst, firstEvent);
			nFirst.normalize();

			Vec3 nPrev = projPrev;
			plane.projectVector(nPrev, prevEvent);
			nPrev.normalize();

			Vec3 nCur = projCur;
			plane.projectVector(nCur, curEvent);
			nCur.normalize();

			if (i == this.pickInst) {
				// The tooltip angle is measured from the first reference and converted to degrees.
				// The applied step below stays in angleOriented's own unit.
				fixedDistance = MathFunc.toDegrees(nFirst.angleOriented(nCur, normal));
				this.listener.setTooltip(Float.toString(fixedDistance) + " °");
			}

			float ang = nPrev.angleOriented(nCur, normal);

			// The normal goes through transformTransposed of the object's matrix before it is used
			// as the rotation axis.
			matrixInst.transformTransposed(normal, normal);

			ManipulationPivot previousSettings = this.pivot;
			this.pivot = ManipulationPivot.ModelOrigin;
			Vec3 size_origin = getPoint(i, null, PickID.origin);
			this.pivot = previousSettings;

			// The scale-free matrix places the object's local origin, and value is the offset from
			// there to the shared rotation origin that setRotationAroundPivot turns around.
			matrixInst.unscale();
			matrixInst.multiply(size_origin, size_origin);

			Vec3 value = new Vec3().subtract(this.pickRotOrigin, size_origin);

			Transform transform = new Transform();
			transform.setRotationAroundPivot(matrixInst, value, normal, ang);
			concatTransform(i, fixNaN(transform));
		}
	}

	/**
	 * One Transform instance is built and passed to every object.
	 */
	private void applyTranformToAll(Vec3 pos, Quat rot, Vec3 sca) {
		Transform transform = toTransform(pos, rot, sca);
		for (int i = 0; i < getNumObjects(); i++) {
			concatTransform(i, transform);
		}
	}

	/**
	 * Null parts are allowed, as translate passes for rotation and scale. The result passes
	 * through fixNaN before use.
	 */
	private static Transform toTransform(Vec3 pos, Quat rot, Vec3 sca) {
		Transform convert = new Transform();
		convert.setPosition(pos);
		convert.setRotation(rot);
		convert.setScale(sca);
		return fixNaN(convert);
	}

	/**
	 * Any part that fails its validity check is logged and set to null, the same value toTransform
	 * uses for an absent part. This keeps a degenerate projection from pushing invalid numbers
	 * into an object.
	 */
	private static Transform fixNaN(Transform convert) {
		if (!MathFunc.isVectorValid(convert.getPosition(new Vec3()))) {
			Log.println("NaN position detected");
			convert.setPosition(null);
		}
		if (!MathFunc.isQuaternionValid(convert.getRotation(new Quat()))) {
			Log.println("NaN quaternion detected");
			convert.setRotation(null);
		}
		if (!MathFunc.isVectorValid(convert.getScale(new Vec3()))) {
			Log.println("NaN scale detected");
			convert.setScale(null);
		}

		return convert;
	}

	/**
	 * Record registered with the Picker for each drawn handle. processPicked accepts it only when
	 * manipulator is this instance. It has no equals, so two records match only if they are the
	 * same instance.
	 */
	public static class PickObject<T> {
		public final ObjectManipulator<T> manipulator;
		public final int index;
		public final PickID pickId;


		public PickObject(ObjectManipulator<T> manipulator, int index, PickID pickId) {
			this.manipulator = manipulator;
			this.index = index;
			this.pickId = pickId;
		}
	}

	/**
	 * Read by getPoint on every call, so changing it during an edit moves the anchors used by the
	 * next step.
	 */
	public void setPivot(ManipulationPivot item) {
		this.pivot = item;
	}

	public ManipulationPivot getPivot() {
		return this.pivot;
	}


}
