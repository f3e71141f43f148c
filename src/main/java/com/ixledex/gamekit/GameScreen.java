package com.ixledex.gamekit;

import com.ixledex.gamekit.component.CharacterControllerComponent;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.gamekit.component.ICollisionComponent;
import com.ixledex.gamekit.component.OmniLightComponent;
import com.ixledex.gamekit.component.PipelineComponent;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.io.input.IInput;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.IStepListener;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;

import java.util.function.Predicate;

import collada.RenderScene;
import collada.ScreenPipelineDelegate;

/**
 * One screen of a game (a level, a menu): a scene graph of game objects with its physic world and
 * its asset managers. Its loader fills the scene graph when the game switches to the screen.
 * <p>
 * Each update the screen starts new game objects, runs the tasks queued for after that, calls the
 * scripts, steps the physics and updates models, animations and UIs. It draws through the pipeline
 * component of its scene, when there is one, otherwise straight from its render scene.
 */
public class GameScreen {

	/**
	 * Draws the collision objects of the visited game objects, for the physics debug view. The
	 * renderer is set by the caller for one pass.
	 */
	public static final class RenderVisitor implements Predicate<GameObject> {

		public Renderer renderer;

		public final RenderState renderState = new RenderState();

		private PhysicRenderer physicRenderer;

		@Override
		public boolean test(GameObject gameObject) {
			// hidden objects and their children are skipped
			if (!gameObject.isNodeVisible()) {
				return false;
			}
			final ICollisionComponent collision = gameObject.collision;
			final CollisionObject collisionObject = collision != null ? collision.getCollisionObject() : null;
			if (collisionObject != null && physicRenderer != null) {
				physicRenderer.drawCollisionObjectDebug(renderer, collisionObject, renderState, true, 1f, null, false);
			}
			return true;
		}
	}

	private final String name;

	private final ILoader<GameScreen> loader;

	private final GameObject sceneGraph;

	private final AssetManager assets;

	private final AssetManager uiAssets;

	private final RenderScene renderScene = new RenderScene();

	private final RenderVisitor renderVisitor = new RenderVisitor();

	/**
	 * Draws the render scene when no pipeline component does.
	 */
	private final ScreenPipelineDelegate sceneDelegate = new ScreenPipelineDelegate(this);

	private final Array<UI> uis = new Array<>();

	private final Array<Runnable> tasks = new Array<>();

	private Game game;

	private PhysicWorld physic;

	private boolean physicsDebug;

	private boolean collisionContactsDebug;

	private boolean rendererSortPackets = true;

	private PipelineComponent initializedPipeline;

	/**
	 * Calls the step scripts before each fixed physics step, places the collision objects that
	 * follow their game objects, and after the step moves the game objects of dynamic bodies.
	 */
	private final IStepListener stepListener = new IStepListener() {

		@Override
		public void onPreStep(long timeStepMillis) {
			sceneGraph.updateScripts(1, timeStepMillis);
			for (GameObject o : listRunning()) {
				final ICollisionComponent collision = o.collision;
				try {
					if (collision instanceof CollisionShapeComponent) {
						((CollisionShapeComponent) collision).preStep();
					} else if (collision instanceof CharacterControllerComponent) {
						((CharacterControllerComponent) collision).preStep();
					}
				} catch (Throwable t) {
					o.log(t);
				}
			}
		}

		@Override
		public void onPostStep() {
			for (GameObject o : listRunning()) {
				if (o.collision instanceof CollisionShapeComponent) {
					try {
						((CollisionShapeComponent) o.collision).postStep();
					} catch (Throwable t) {
						o.log(t);
					}
				}
			}
		}
	};

	/**
	 * @param name the name of the screen, also the name of the root of its scene graph
	 * @param loader fills the screen when the game switches to it, or null
	 */
	public GameScreen(String name, ILoader<GameScreen> loader) {
		this.name = name;
		this.loader = loader;
		this.sceneGraph = new GameObject(this);
		this.assets = new AssetManager();
		this.uiAssets = UI.createAssets();
	}

	public final String getName() {
		return name;
	}

	/**
	 * @return the game that shows this screen, or null while it is not shown
	 */
	public final Game getGame() {
		return game;
	}

	/**
	 * @return the root of the scene graph; it has no components
	 */
	public final GameObject getSceneGraph() {
		return sceneGraph;
	}

	/**
	 * @return the physic world, or null while the screen is not loaded or the physics library is
	 *         missing
	 */
	public final PhysicWorld getPhysic() {
		return physic;
	}

	public final AssetManager getAssets() {
		return assets;
	}

	public final AssetManager getUiAssets() {
		return uiAssets;
	}

	/**
	 * @return true when render items are sorted by distance before they are drawn
	 */
	public final boolean isRendererSortPackets() {
		return rendererSortPackets;
	}

	/**
	 * Lets the UI receive the input events of the scene target of the game.
	 */
	public final void registerUi(UI ui) {
		uis.add(ui);
		if (game != null && game.getSceneTarget() != null) {
			ui.registerListeners(game.getSceneTarget().getComponent());
		}
	}

	/**
	 * Stops the UI from receiving the input events of the scene target of the game.
	 */
	public final void unregisterUi(UI ui) {
		uis.remove(ui);
		if (game != null && game.getSceneTarget() != null) {
			ui.unregisterListeners(game.getSceneTarget().getComponent());
		}
	}

	/**
	 * Queues a task to run in the next update, once new game objects are started and active; used
	 * to add constraints when all their bodies are in the physic world.
	 */
	public final void invokeAfterSynchronize(Runnable task) {
		synchronized (tasks) {
			tasks.add(task);
		}
	}

	// --- Accessors for the pipeline delegate ---

	public static RenderScene getRenderScene(GameScreen screen) {
		return screen.renderScene;
	}

	public static boolean isPhysicsDebug(GameScreen screen) {
		return screen.physicsDebug;
	}

	public static RenderVisitor getRenderVisitor(GameScreen screen) {
		return screen.renderVisitor;
	}

	public static GameObject getRootNode(GameScreen screen) {
		return screen.sceneGraph;
	}

	/**
	 * @return the physic world when its contact points are to be drawn, otherwise null
	 */
	public static PhysicWorld getCollisionContacts(GameScreen screen) {
		return screen.collisionContactsDebug ? screen.physic : null;
	}

	// --- Life cycle, driven by the game ---

	final void load(Game game) {
		this.game = game;
		// without the native physics library the screen runs without a physic world
		if (PhysicWorld.isAvailable()) {
			physic = new PhysicWorld();
			physic.setStepListener(stepListener);
		}
		renderVisitor.physicRenderer = new PhysicRenderer(true, assets);
		if (game.getSceneTarget() != null) {
			for (UI ui : uis) {
				ui.registerListeners(game.getSceneTarget().getComponent());
			}
		}
		if (loader != null) {
			loader.load(this);
		}
	}

	final void update(IInput input, long deltaTime) {
		sceneGraph.synchronize();
		runTasks();
		if (input != null) {
			sceneGraph.processInputs(input);
		}
		sceneGraph.updateScripts(0, deltaTime);
		if (physic != null) {
			physic.update(deltaTime);
		}
		final Array<OmniLightComponent> lights = new Array<>();
		for (GameObject o : listRunning()) {
			try {
				o.getComponents(OmniLightComponent.class, lights);
				for (OmniLightComponent light : lights) {
					light.updatePosition();
				}
				lights.clear();
				if (o.animation != null) {
					o.animation.update(deltaTime);
				}
				if (o.renderable != null) {
					o.renderable.update(deltaTime);
				}
			} catch (Throwable t) {
				o.log(t);
			}
		}
		sceneGraph.updateScripts(2, deltaTime);
		final SceneView sceneView = game.getSceneView();
		final ISceneTarget sceneTarget = game.getSceneTarget();
		if (sceneView != null) {
			for (GameObject o : listRunning()) {
				if (o.ui != null) {
					try {
						o.ui.update(sceneTarget, sceneView, deltaTime);
					} catch (Throwable t) {
						o.log(t);
					}
				}
			}
		}
	}

	private void runTasks() {
		final Runnable[] run;
		synchronized (tasks) {
			run = tasks.toArray(new Runnable[tasks.size()]);
			tasks.clear();
		}
		for (Runnable task : run) {
			try {
				task.run();
			} catch (Throwable t) {
				game.onException(t);
			}
		}
	}

	/**
	 * Draws the scene into the view, then the UIs on top.
	 */
	final void render(IGLApi api, SceneView sceneView) {
		updateRenderScene(sceneView);

		final Array<GameObject> running = listRunning();
		final PipelineComponent pipeline = findPipeline(running);
		if (pipeline != initializedPipeline) {
			if (initializedPipeline != null) {
				initializedPipeline.destroy(api);
			}
			if (pipeline != null) {
				pipeline.init(api);
			}
			initializedPipeline = pipeline;
		}
		if (pipeline != null) {
			pipeline.onFrameStart(api);
			pipeline.render(api, sceneView);
		} else {
			final Renderer renderer = Renderer.get();
			renderer.start(api);
			sceneDelegate.renderScene(renderer, null);
			renderer.end();
		}

		for (GameObject o : running) {
			if (o.ui != null) {
				try {
					o.ui.render(api, sceneView);
				} catch (Throwable t) {
					o.log(t);
				}
			}
		}
	}

	/**
	 * Culls the scene graph into the render scene: the visible render items, the active lights of
	 * the frame, and the lights of each item.
	 */
	private void updateRenderScene(SceneView sceneView) {
		renderScene.clearItems();
		renderScene.view = sceneView.getView();
		renderScene.visibility.getFrustum().update(sceneView.getView());
		Trees.visitIgnoreRoot(sceneGraph, renderScene.cullPredicate);
		for (int i = 0; i < renderScene.items.size(); i++) {
			final RenderScene.RenderItem item = renderScene.items.get(i);
			for (int l = 0; l < renderScene.lights.getNumLights(); l++) {
				item.lights.addLight(renderScene.lights.getLight(l));
			}
		}
		if (rendererSortPackets) {
			renderScene.visibility.sort(renderScene.items, renderScene.items, true);
		}
	}

	/**
	 * @return the first pipeline component of the running game objects whose pipeline was made, or
	 *         null
	 */
	private static PipelineComponent findPipeline(Array<GameObject> running) {
		final Array<PipelineComponent> pipelines = new Array<>();
		for (GameObject o : running) {
			o.getComponents(PipelineComponent.class, pipelines);
			for (PipelineComponent p : pipelines) {
				if (p.getPipeline() != null) {
					return p;
				}
			}
			pipelines.clear();
		}
		return null;
	}

	/**
	 * Ends the screen: every game object is destroyed, then the physic world and the GL resources.
	 */
	final void unload(IGLApi api) {
		final Array<GameObject> all = new Array<>();
		for (GameObject o : Trees.list(sceneGraph, false)) {
			all.add(o);
		}
		for (int i = all.size() - 1; i >= 0; i--) {
			all.get(i).destroyNow();
		}
		synchronized (tasks) {
			tasks.clear();
		}
		if (initializedPipeline != null) {
			initializedPipeline.destroy(api);
			initializedPipeline = null;
		}
		if (renderVisitor.physicRenderer != null) {
			renderVisitor.physicRenderer.destroy(api);
			renderVisitor.physicRenderer = null;
		}
		renderScene.clearItems();
		if (physic != null) {
			physic.destroy();
			physic = null;
		}
		game = null;
	}

	/**
	 * @return the game objects that are started and active, in tree order
	 */
	private Array<GameObject> listRunning() {
		final Array<GameObject> running = new Array<>();
		for (GameObject o : Trees.list(sceneGraph, false)) {
			if (o.isReady() && o.isActive()) {
				running.add(o);
			}
		}
		return running;
	}
}
