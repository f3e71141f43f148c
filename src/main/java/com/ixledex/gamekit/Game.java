/*
 * Drives one game. update advances the timer, swaps in a queued screen by loading it and updates
 * the shown screen. render draws it and does the GL-bound work that update cannot. That work is
 * unloading a screen switched away from and, after requestExit, unloading the shown screen once
 * and calling the sandbox's exit. The sandbox also chooses whether buffers are cleared and whether
 * a camera is used, and it receives errors. Services are registered by class for script components
 * to look up.
 */
package com.ixledex.gamekit;

import com.ixledex.camera.ICamera;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.math.Mat4x4;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.util.TimerSystem;
import com.ixledex.util.Trees;

import java.util.HashMap;

/**
 * Runs a game: it shows one {@link GameScreen} at a time, updates it with the input and draws it
 * into a scene view. Its sandbox, when set, receives the errors and the end of the game.
 */
public class Game {

	/**
	 * Cleared at the start of every drawn frame unless the sandbox turns clearing off.
	 */
	private static final int CLEAR_BITS = IGL.GL_COLOR_BUFFER_BIT | IGL.GL_DEPTH_BUFFER_BIT;

	/**
	 * Reset by init and advanced only in update; render reuses the time passed measured by the
	 * last update for the camera.
	 */
	private final TimerSystem timer = new TimerSystem();

	/**
	 * Keyed by the service's runtime class, so adding a second service of the same class replaces
	 * the first.
	 */
	private final HashMap<Class<?>, IService> services = new HashMap<>();

	private ISceneTarget sceneTarget;

	private SceneView sceneView;

	private IGameSandbox sandbox;

	private GameScreen screen;

	private GameScreen nextScreen;

	/**
	 * The screen switched from, ended at the next render where the GL api is at hand.
	 */
	private GameScreen previousScreen;

	private boolean exitRequested;

	private boolean exited;

	/**
	 * @param firstScreen the screen shown first
	 */
	public Game(GameScreen firstScreen) {
		// Only queued; the first screen is loaded by the first update, not here.
		this.nextScreen = firstScreen;
	}

	/**
	 * @param sceneTarget the target whose input the UIs of the game receive
	 */
	public void init(ISceneTarget sceneTarget) {
		this.sceneTarget = sceneTarget;
		timer.reset();
	}

	public final ISceneTarget getSceneTarget() {
		return sceneTarget;
	}

	public final void setSandbox(IGameSandbox sandbox) {
		this.sandbox = sandbox;
	}

	/**
	 * The game switches to the screen at the next update.
	 */
	public final void setNextScreen(GameScreen nextScreen) {
		this.nextScreen = nextScreen;
	}

	/**
	 * Sets the view the game is drawn into, for the next update and render.
	 */
	public final void setSceneView(SceneView sceneView) {
		this.sceneView = sceneView;
	}

	public final SceneView getSceneView() {
		return sceneView;
	}

	/**
	 * Offers a service to the script components, found by its class.
	 */
	public final void addService(IService service) {
		services.put(service.getClass(), service);
	}

	/**
	 * @return the service of the given class or of a subclass of it, or null
	 */
	public final <T extends IService> T getService(Class<T> cls) {
		// Exact class lookup first. Without a match, the map is scanned for a subclass instance;
		// with several matches, whichever HashMap iteration yields first wins.
		IService service = services.get(cls);
		if (service == null) {
			for (IService s : services.values()) {
				if (cls.isInstance(s)) {
					service = s;
					break;
				}
			}
		}
		// cast of null gives null, so an unknown class returns null instead of throwing.
		return cls.cast(service);
	}

	/**
	 * Ends the game at the next render.
	 */
	public final void requestExit() {
		exitRequested = true;
	}

	/**
	 * Hands an error to the sandbox, or prints it without one.
	 */
	public final void onException(Throwable t) {
		if (sandbox != null) {
			sandbox.onException(t);
		} else {
			Log.printStack(t);
		}
	}

	/**
	 * Switches to the next screen if one is set, then updates the screen shown with the time passed
	 * since the last update.
	 */
	public void update(IInput input) {
		timer.update();
		final long deltaTime = timer.getTimePassedMillis();
		// After an exit request the timer still advances, but no screen is switched or updated;
		// render finishes the exit.
		if (exitRequested) {
			return;
		}
		final GameScreen next = nextScreen;
		if (next != null) {
			nextScreen = null;
			// Only a different screen is queued for unloading, and it is unloaded in render,
			// because unload needs the GL api that update lacks.
			if (screen != null && screen != next) {
				previousScreen = screen;
			}
			screen = next;
			screen.load(this);
		}
		if (screen != null) {
			screen.update(input, deltaTime);
		}
	}

	/**
	 * Draws the screen shown into the scene view. After an exit request, this ends the shown screen
	 * instead and tells the sandbox that the game is over.
	 */
	public void render(IGLApi api) {
		// Runs before the exit check, so a screen switched away from is ended even in the frame
		// where the game exits.
		if (previousScreen != null) {
			previousScreen.unload(api);
			previousScreen = null;
		}
		if (exitRequested) {
			// exited makes the unload and sandbox.exit happen once, although render keeps being
			// called afterwards.
			if (!exited) {
				exited = true;
				if (screen != null) {
					screen.unload(api);
					screen = null;
				}
				if (sandbox != null) {
					sandbox.exit();
				}
			}
			return;
		}
		if (screen == null || sceneView == null) {
			return;
		}
		final IGL gl = api.getGL();
		// Without a sandbox the defaults are to clear and to use the camera.
		if (sandbox == null || sandbox.isClearBuffers()) {
			gl.glClear(CLEAR_BITS);
		}
		if (sandbox == null || sandbox.isUseCamera()) {
			final ICamera camera = findCamera();
			if (camera != null) {
				camera.update(sceneView, timer.getTimePassedMillis());
				sceneView.getView().setProjection(gl);
				// The scene view's modelview matrix serves as storage: the camera writes its
				// look-at into it, and that is copied into the GL context's modelview.
				final Mat4x4 lookAt = sceneView.getModelview().getMatrix();
				camera.getLookAt(lookAt);
				gl.getGLc().getModelview().set(lookAt);
			}
		}
		screen.render(api, sceneView);
	}

	/**
	 * @return the camera component of the first started, active game object that has one
	 */
	private CameraComponent findCamera() {
		// Returns the first match in Trees.list order, the same walk GameScreen uses for its
		// running objects.
		for (GameObject o : Trees.list(screen.getSceneGraph(), false)) {
			if (o.camera != null && o.isReady() && o.isActive()) {
				return o.camera;
			}
		}
		return null;
	}
}
