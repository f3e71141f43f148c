/*
 * Holds the view state a renderable draws with, and runs the frame's picking before drawing it.
 * render acts only when pickers exist and the api's target scene is a Scene. It reads that Scene's
 * input and turns it into at most one picking event through a small press-and-drag state machine.
 * It then passes the event and the shared pickArea to each picker in order. The pressed, dragging
 * and press-point fields persist across frames, so render must run once per frame for drags to be
 * tracked.
 */
package com.ixledex.scene;

import com.ixledex.camera.Modelview;
import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.util.Array;

/**
 * A view into a scene: the {@link View} (projection, modelview, viewport) an
 * {@link ISceneViewRenderable} is drawn with, and the pickers that pick in it. Before each render
 * the pointer input of the frame is turned into at most one {@link PickingEvent}, which every
 * picker processes; a left press comes after the hover pick at its point.
 */
public class SceneView {

	/**
	 * Button indices as Input maps them: 0 for the left button, 2 for the right.
	 */
	private static final int LEFT = 0;
	private static final int RIGHT = 2;

	private final View view;
	private ISceneViewRenderable renderable;
	private final Array<Picker> pickers = new Array<>();

	// picking state: the left button went down in the viewport, and the pointer moved since
	private boolean pressed;
	private boolean dragging;
	private int pressX, pressY;
	/**
	 * Reused for every event and handed to every picker, so a picker that keeps the reference will
	 * see it change.
	 */
	private final Area pickArea = new Area();

	/**
	 * @param viewport the viewport to render into, kept as is so its owner may move it; null for a
	 *           new one
	 * @param projection the projection, or null for a new one
	 * @param modelview the modelview, or null for a new one
	 */
	public SceneView(Viewport viewport, Projection projection, Modelview modelview) {
		this.view = new View(viewport, projection, modelview);
	}

	public View getView() {
		return view;
	}

	public Viewport getViewport() {
		return view.viewport;
	}

	public Projection getProjection() {
		return view.projection;
	}

	public Modelview getModelview() {
		return view.modelview;
	}

	public ISceneViewRenderable getRenderable() {
		return renderable;
	}

	/** Sets what is drawn, may be null for nothing. */
	public void setRenderable(ISceneViewRenderable renderable) {
		this.renderable = renderable;
	}

	public void addPicker(Picker picker) {
		pickers.add(picker);
	}

	public void removePickers() {
		pickers.clear();
	}

	/** Forgets a press or drag in progress, so no picking event comes of it. */
	public void resetPicking() {
		pressed = false;
		dragging = false;
	}

	/** Processes the picking of the frame, then draws the renderable. */
	public void render(IGLApi api) {
		// Without pickers no input is read, so the press state stays as it was; input is also
		// skipped when the scene is not a Scene.
		if (!pickers.isEmpty()) {
			ISceneTarget target = api.getSceneTarget();
			IScene scene = target != null ? target.getScene() : null;
			if (scene instanceof Scene) {
				// The component height turns the pointer's downward y into the viewport's upward
				// y.
				PickingEvent event = nextPickingEvent(((Scene) scene).getInput(), target.getComponent().getSize().height);
				// a touch comes down with no hover before it: the hover pick at its point goes first,
				// so that the press grabs what is under it as it does under a mouse
				if (event == PickingEvent.LeftPress) {
					processPicking(api, PickingEvent.Move);
				}
				if (event != null) {
					processPicking(api, event);
				}
			}
		}

		if (renderable != null) {
			renderable.render(api, this);
		}
	}

	private void processPicking(IGLApi api, PickingEvent event) {
		for (int i = 0; i < pickers.size(); ++i) {
			pickers.get(i).processPicking(api, this, event, pickArea);
		}
	}

	/** Sets pickArea to the rectangle between the press and the given point. */
	private void setDragArea(int x, int y) {
		// Example: a press at (10,40) with the pointer at (4,50) gives x 4, y 40, width 6 and
		// height 10, whatever the drag direction.
		pickArea.set(Math.min(pressX, x), Math.min(pressY, y), Math.abs(x - pressX), Math.abs(y - pressY));
	}

	/**
	 * Turns the pointer input of the frame into a picking event and its area, in window pixels with
	 * y going up.
	 *
	 * @param height the height of the component, to turn the pointer's y around
	 * @return the event, or null for none
	 */
	private PickingEvent nextPickingEvent(IInput input, int height) {
		Point pointer = input.getPointer();
		int x = pointer.x;
		// Example: on a component 600 pixels high, pointer y 100 becomes 500.
		int y = height - pointer.y;
		// inside gates new presses, clicks, right presses and moves; drags and the release of a
		// press already started are tracked even outside the viewport.
		boolean inside = getViewport().isIn(x, y);

		// Checked first: a new left press in the viewport starts the state machine and resets
		// dragging.
		if (input.isButtonPressed(LEFT) == 1 && inside) {
			pressed = true;
			dragging = false;
			pressX = x;
			pressY = y;
			pickArea.set(x, y, 0, 0);
			return PickingEvent.LeftPress;
		}
		// While the button is held, dragging turns on once the pointer leaves the press point and
		// stays on. A Drag event comes only on frames with a nonzero drag delta, so a still
		// pointer gives no event.
		if (pressed && input.isButtonPressed(LEFT) > 1) {
			if (x != pressX || y != pressY) {
				dragging = true;
			}
			if (dragging) {
				Point drag = input.getPointerDrag(LEFT);
				if (drag.x != 0 || drag.y != 0) {
					setDragArea(x, y);
					return PickingEvent.Drag;
				}
			}
			// A held button without movement gives no event, and the checks below are skipped for
			// this frame.
			return null;
		}
		// A release after a drag reports the whole rectangle as Area; a release without a drag
		// falls through, so the click check below can report it.
		if (pressed && input.isButtonReleased(LEFT)) {
			pressed = false;
			if (dragging) {
				dragging = false;
				setDragArea(x, y);
				return PickingEvent.Area;
			}
		}
		// Two or more clicks summed within one frame count as a double click.
		int clicks = input.isButtonClicked(LEFT);
		if (clicks > 0 && inside) {
			pickArea.set(x, y, 0, 0);
			return clicks >= 2 ? PickingEvent.DoubleLeftClick : PickingEvent.LeftClick;
		}
		// A right press needs the pointer inside the viewport but does not depend on the
		// left-press state.
		if (input.isButtonPressed(RIGHT) == 1 && inside) {
			pickArea.set(x, y, 0, 0);
			return PickingEvent.RightPress;
		}
		// Only plain pointer motion inside the viewport is left; it gives a zero-size area at the
		// pointer.
		Point move = input.getPointerMove();
		if ((move.x != 0 || move.y != 0) && inside) {
			pickArea.set(x, y, 0, 0);
			return PickingEvent.Move;
		}
		return null;
	}
}
