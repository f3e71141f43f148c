/*
 * Renders the single SceneView that covers a scene target each frame, and turns the component's
 * input events into state for that frame. On the first init, the nested Input is registered once
 * as key, mouse and motion listener. Events are queued from any thread, and render drains them
 * through Input.update before drawing the view, so getInput reflects exactly the frame being
 * drawn. reshape copies the new viewport into the view's own viewport object. Every callback
 * records its GL api in a static field that current() returns.
 */
package com.ixledex.scene;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Point;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.util.TimerSystem;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The scene of a scene target: one main {@link SceneView} covering the target, drawn each frame,
 * and the input of the target's component, gathered per frame.
 */
public class Scene implements IScene {

	/** The GL api of the scene that renders last, see {@link #current()}. */
	private static volatile IGLApi current;

	private final ISceneTarget target;
	private final SceneView sceneView;
	private final Input input = new Input();
	/**
	 * Set after the first init, so a repeated init never adds the Input listeners a second time
	 * and events are never queued twice.
	 */
	private boolean listening;

	public Scene(ISceneTarget target) {
		this.target = target;
		// The viewport object created here is kept for good; reshape overwrites its values instead
		// of replacing it, so references to it stay valid.
		this.sceneView = new SceneView(new Viewport(), null, null);
	}

	/** @return the GL api the last scene initialized or rendered with, null before any */
	public static IGLApi current() {
		return current;
	}

	public ISceneTarget getSceneTarget() {
		return target;
	}

	/** @return the view covering the whole target */
	public SceneView getSceneView() {
		return sceneView;
	}

	/** @return the input of the frame being rendered */
	public IInput getInput() {
		return input;
	}

	/** @return the timer of the target's frames */
	public TimerSystem getTimer() {
		// Reads through the target on every call, so it follows whatever render loop the target
		// holds at that moment.
		return target.getRenderLoop().getTimer();
	}

	@Override
	public void init(IGLApi gl) {
		// Recorded first in every callback, so current() always gives the api of the scene whose
		// callback ran most recently.
		current = gl;
		if (!listening) {
			// Only key, mouse and motion listeners are added; wheel and focus events never reach
			// Input.
			IComponent component = target.getComponent();
			component.addKeyListener(input);
			component.addMouseListener(input);
			component.addMouseMotionListener(input);
			listening = true;
		}
	}

	@Override
	public void onContextLost(IGLApi gl) {
		current = gl;
	}

	@Override
	public void render(IGLApi gl) {
		current = gl;
		// Order matters: the batch profile starts a new frame, and the queued input becomes this
		// frame's state, before the view runs its picking and draws.
		BatchProfile.get().nextFrame();
		input.update();
		sceneView.render(gl);
	}

	@Override
	public void reshape(IGLApi gl, Viewport viewport) {
		current = gl;
		// Copies into the existing viewport rather than replacing it, so the SceneView and
		// anything holding its viewport see the new size.
		sceneView.getViewport().set(viewport);
	}

	/**
	 * The input of the scene: the component's events are queued as they come, on any thread, and
	 * turned into the state of a frame by {@link #update()} on the render thread. The pointer is in
	 * the component's pixels, y going down.
	 */
	private static final class Input implements IInput, KeyListener, MouseListener, MouseMotionListener {
		/**
		 * Buttons 0 to 2, as mapped by buttonIndex; events for any other button are dropped.
		 */
		private static final int NUM_BUTTONS = 3;
		/**
		 * Key codes at or above this bound, and negative ones, are ignored by update, and the
		 * queries report nothing for them.
		 */
		private static final int NUM_KEYS = 1024;

		/** One event, copied from the component's. */
		private static final class Event {
			/**
			 * Mouse events carry key -1; key events carry position 0,0, button -1 and clickCount
			 * 0. Each case in update reads only the fields its kind fills.
			 */
			final int id;
			final int x, y, button, clickCount, key;

			Event(int id, int x, int y, int button, int clickCount, int key) {
				this.id = id;
				this.x = x;
				this.y = y;
				this.button = button;
				this.clickCount = clickCount;
				this.key = key;
			}
		}

		/**
		 * Written by the listener callbacks on whatever thread delivers them, and drained only by
		 * update; the concurrent queue lets both sides run without blocking.
		 */
		private final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();

		// state between events
		private final boolean[] buttonDown = new boolean[NUM_BUTTONS];
		/**
		 * Held state carried across frames. A press and a release within one frame leave it false,
		 * so isButtonPressed reports 0 while isButtonReleased reports true.
		 */
		private final boolean[] keyDown = new boolean[NUM_KEYS];
		private final Point pointer = new Point();
		/**
		 * The pointer position at the start of the current update, used for the move delta.
		 */
		private final Point previousPointer = new Point();
		/** Where a drag of this frame starts: the previous position, or the press of this frame. */
		private final Point dragStart = new Point();

		// state of the frame
		private final boolean[] pressedNow = new boolean[NUM_BUTTONS];
		private final boolean[] keyPressedNow = new boolean[NUM_KEYS];
		/**
		 * Frames each button has been held: 1 on the frame of its press, counting up while held, 0
		 * when up. SceneView tests == 1 for a new press and > 1 for a held one.
		 */
		private final int[] buttonFrames = new int[NUM_BUTTONS];
		private final boolean[] buttonReleased = new boolean[NUM_BUTTONS];
		/**
		 * Sum of the click counts of this frame's click events; clicks with counts 1 and 2
		 * arriving in one frame sum to 3.
		 */
		private final int[] buttonClicks = new int[NUM_BUTTONS];
		private final int[] keyFrames = new int[NUM_KEYS];
		private final boolean[] keyReleased = new boolean[NUM_KEYS];
		/**
		 * Per key, the number of releases this frame that followed a held press.
		 */
		private final int[] keyClicks = new int[NUM_KEYS];
		private final Point move = new Point();
		private final Point drag = new Point();
		/**
		 * Always zero; returned for buttons neither held nor released this frame, so callers get
		 * no drag.
		 */
		private final Point noDrag = new Point();
		/**
		 * Null unless lockPointer was given a position; getPointer then returns this copy instead
		 * of the tracked pointer.
		 */
		private Point lockPosition;

		/** @return the index of the event's button, 0 left, 1 middle, 2 right; -1 for others */
		private static int buttonIndex(MouseEvent e) {
			// getButton values 1, 2 and 3 become 0, 1 and 2; a value of 0 gives -1, and 4 or more
			// falls outside the range and also gives -1.
			int b = e.getButton() - 1;
			return (b >= 0 && b < NUM_BUTTONS) ? b : -1;
		}

		private void queue(MouseEvent e) {
			// Copies the fields now, so the event object is not read later on the render thread.
			events.add(new Event(e.getID(), e.getX(), e.getY(), buttonIndex(e), e.getClickCount(), -1));
		}

		private void queue(KeyEvent e) {
			events.add(new Event(e.getID(), 0, 0, -1, 0, e.getKeyCode()));
		}

		@Override
		public boolean mousePressed(MouseEvent event) {
			queue(event);
			// Every callback only queues and returns false; nothing is acted on until update.
			return false;
		}

		@Override
		public boolean mouseReleased(MouseEvent event) {
			queue(event);
			return false;
		}

		@Override
		public boolean mouseClicked(MouseEvent event) {
			queue(event);
			return false;
		}

		@Override
		public boolean mouseMoved(MouseEvent event) {
			queue(event);
			return false;
		}

		@Override
		public boolean mouseDragged(MouseEvent event) {
			queue(event);
			return false;
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			queue(event);
			return false;
		}

		@Override
		public boolean keyReleased(KeyEvent event) {
			queue(event);
			return false;
		}

		/** Makes the events queued since the previous frame the state of this frame. */
		void update() {
			// This frame's edge flags and counts start empty, while the held state in buttonDown
			// and keyDown carries over.
			Arrays.fill(pressedNow, false);
			Arrays.fill(keyPressedNow, false);
			Arrays.fill(buttonReleased, false);
			Arrays.fill(buttonClicks, 0);
			Arrays.fill(keyReleased, false);
			Arrays.fill(keyClicks, 0);
			// Both start at the position the last frame left, so with no events both move and drag
			// come out as 0,0.
			previousPointer.set(pointer.x, pointer.y);
			dragStart.set(pointer.x, pointer.y);

			Event e;
			while ((e = events.poll()) != null) {
				switch (e.id) {
					case 501: // pressed
						pointer.set(e.x, e.y);
						// A press moves the drag origin to its own point, so a press followed by a
						// drag in one frame is measured from the press rather than from the
						// previous position.
						dragStart.set(e.x, e.y);
						// Presses of buttons past the third have index -1 and only move the
						// pointer.
						if (e.button >= 0) {
							buttonDown[e.button] = true;
							pressedNow[e.button] = true;
						}
						break;
					case 502: // released
						pointer.set(e.x, e.y);
						if (e.button >= 0) {
							buttonDown[e.button] = false;
							buttonReleased[e.button] = true;
						}
						break;
					case 500: // clicked
						if (e.button >= 0) {
							buttonClicks[e.button] += e.clickCount;
						}
						break;
					case 503: // moved
					case 506: // dragged
						pointer.set(e.x, e.y);
						break;
					case 401: // key pressed
						if (e.key >= 0 && e.key < NUM_KEYS) {
							keyDown[e.key] = true;
							keyPressedNow[e.key] = true;
						}
						break;
					case 402: // key released
						if (e.key >= 0 && e.key < NUM_KEYS) {
							// A click is counted only when the key was held, so a release with no
							// press seen marks the key released but adds no click.
							if (keyDown[e.key]) {
								++keyClicks[e.key];
							}
							keyDown[e.key] = false;
							keyReleased[e.key] = true;
						}
						break;
					default:
						break;
				}
			}

			for (int i = 0; i < NUM_BUTTONS; ++i) {
				// Example: pressed in frame 1 gives 1; still held in frames 2 and 3 gives 2 and 3;
				// released gives 0. A press in this frame restarts the count at 1.
				buttonFrames[i] = buttonDown[i] ? (pressedNow[i] ? 1 : buttonFrames[i] + 1) : 0;
			}
			for (int i = 0; i < NUM_KEYS; ++i) {
				keyFrames[i] = keyDown[i] ? (keyPressedNow[i] ? 1 : keyFrames[i] + 1) : 0;
			}
			// move is the pointer change over the whole frame. drag is measured from dragStart, so
			// it equals move unless a press happened this frame. Example: previous (10,10), press
			// at (12,10), drag to (15,14) gives move (5,4) and drag (3,4).
			move.set(pointer.x - previousPointer.x, pointer.y - previousPointer.y);
			drag.set(pointer.x - dragStart.x, pointer.y - dragStart.y);
		}

		@Override
		public Point getPointer() {
			// Returns the live Point, which update changes every frame; copy it to keep a value. A
			// lock changes only this result, while move and drag still follow the real pointer.
			return lockPosition != null ? lockPosition : pointer;
		}

		@Override
		public Point getPointerDrag(int button) {
			// The drag is also reported on the release frame, so the last movement before the
			// release is not lost.
			return (button >= 0 && button < NUM_BUTTONS && (buttonFrames[button] > 0 || buttonReleased[button])) ? drag : noDrag;
		}

		@Override
		public Point getPointerMove() {
			return move;
		}

		@Override
		public int isButtonClicked(int button) {
			return (button >= 0 && button < NUM_BUTTONS) ? buttonClicks[button] : 0;
		}

		@Override
		public int isButtonPressed(int button) {
			return (button >= 0 && button < NUM_BUTTONS) ? buttonFrames[button] : 0;
		}

		@Override
		public boolean isButtonReleased(int button) {
			return button >= 0 && button < NUM_BUTTONS && buttonReleased[button];
		}

		@Override
		public int isKeyClicked(int key) {
			return (key >= 0 && key < NUM_KEYS) ? keyClicks[key] : 0;
		}

		@Override
		public int isKeyPressed(int key) {
			return (key >= 0 && key < NUM_KEYS) ? keyFrames[key] : 0;
		}

		@Override
		public boolean isKeyReleased(int key) {
			return key >= 0 && key < NUM_KEYS && keyReleased[key];
		}

		@Override
		public boolean isPointerLocked() {
			return lockPosition != null;
		}

		@Override
		public void lockPointer(Point position) {
			// A copy is stored, so later changes to the caller's point do not move the lock; null
			// unlocks.
			lockPosition = position != null ? new Point(position.x, position.y) : null;
		}
	}
}
