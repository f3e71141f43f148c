/*
 * Runs a level as a game inside the editor. The constructor injects its dependencies, wraps the
 * level in a GameScreen and Game, and registers itself as the game's sandbox and screen loader.
 * load builds the level's scene graph once and creates a RendererEdit over it, which render uses
 * only while simulate is set. update and render drive the game with the parser context set to the
 * sandbox and cleared afterwards, logging any Throwable to the screen controller. While
 * simulating, the game neither clears buffers nor uses its own camera.
 */
package ixledex.editor.gl.level;

import ixledex.assetrepo.gameobject.Sandbox;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.actions.SetEditorModeAction;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.IGameSandbox;
import com.ixledex.gamekit.ILoader;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.input.IInput;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

class RendererSimulateRun implements IGameSandbox, ILoader<GameScreen> {

	@Inject private WorldEditorModule worldEditorModule;
	@Inject private ScreenController screenController;
	@Inject private PluginTool tool;

	private Sandbox sandbox;

	public Sandbox getSandbox () {
		return this.sandbox;
	}

	private final Level level;
	private final GameScreen screen;
	private final Game game;
	private boolean simulate;
	/** Can be initialized on demand only, for {@link #simulate} purposes only.*/
	private RendererEdit rendererEdit;

	public boolean isSimulate () {
		return this.simulate;
	}

	public void setSimulate (boolean simulate) {
		this.simulate = simulate;
	}

	public RendererEdit getRendererEdit () {
		return this.rendererEdit;
	}

	public RendererSimulateRun (final WorldEditorModule worldEditorModule, final Level level) {
		// Injection must come first, because tool is used a few lines below.
		worldEditorModule.getTool().inject(this);
		this.level = level;
		this.screen = new GameScreen(level.get().getName(), this);
		this.game = new Game(this.screen);
		this.game.init(this.tool.getApplication().getSceneTarget());
		this.game.setSandbox(this);
		this.game.setNextScreen(this.screen);
	}

	public GameObject getSceneGraph () {
		return this.screen.getSceneGraph();
	}

	public PhysicWorld getPhysicWorld () {
		return this.screen.getPhysic();
	}

	@Override
	public void load (final GameScreen gameScreen) {
		// If the screen's graph already has children, load returns and keeps the existing sandbox
		// and rendererEdit.
		if (getSceneGraph().getNumChilds() != 0)
			return;

		this.sandbox = this.worldEditorModule.getProject().newSandbox();
		// The parser context is set before the assets and scene graph are built, and is not
		// cleared here.
		ParserUtils.setContext(this.sandbox);
		registerContext(gameScreen.getAssets());
		registerContext(gameScreen.getUiAssets());
		this.level.buildSceneGraph();
		this.rendererEdit = new RendererEdit(this.worldEditorModule, getSceneGraph()); // for simulation purposes only
	}

	private void registerContext (AssetManager assetManager) {
		if (assetManager != null) {
			assetManager.context = this.sandbox;
		}
	}

	public final void update (SceneView sceneView, IInput input) {
		this.game.setSceneView(sceneView);
		ParserUtils.setContext(this.sandbox);
		// The finally block clears the parser context even when the game throws; any Throwable is
		// logged instead of being rethrown.
		try {
			this.game.update(input);
		} catch (Throwable t) {
			onException(t);
		} finally {
			ParserUtils.setContext(null);
		}
	}

	public final void render (final IGLApi glApi, RenderOptions renderOptions) {
		final RendererEdit renderer = this.simulate ? this.rendererEdit : null;

		// Null options mean a normal frame: both matrix stacks are pushed and popped around
		// drawing, so changes the game makes to them are undone. With options, only the simulation
		// renderer draws, and nothing is drawn when not simulating.
		if (renderOptions == null) {
			final GLc glc = glApi.getGL().getGLc();
			glc.getModelview().push();
			glc.getProjection().push();

			ParserUtils.setContext(this.sandbox);
			try {
				// Collision rendering while simulating goes through renderSimulation with null
				// options, so RendererEdit skips models and runs only the plugin renderers.
				if (renderer != null && this.worldEditorModule.getSettings().isRenderCollision())
					renderSimulation(glApi, renderOptions);
				else
					this.game.render(glApi);
			} catch (Throwable t) {
				onException(t);
			} finally {
				glc.getModelview().pop();
				glc.getProjection().pop();
				ParserUtils.setContext(null);
			}
		} else if (renderer != null)
			renderSimulation(glApi, renderOptions);
	}

	public final void renderSimulation (final IGLApi glApi, final RenderOptions renderOptions) {
		final Settings settings = this.worldEditorModule.getSettings();
		// The screen's sort setting and the editor's frustum setting are copied on every call;
		// rendererEdit must already exist, which means load has run.
		this.rendererEdit.setSort(this.screen.isRendererSortPackets());
		this.rendererEdit.setFreezeFrustum(!settings.isFrustumUpdate());
		this.rendererEdit.update(this.game.getSceneView());
		final Renderer renderer = Renderer.get();
		renderer.start(glApi);
		this.rendererEdit.render(renderer, renderOptions);
		renderer.end();
	}

	@Override
	public boolean isClearBuffers () {
		return !this.simulate;
	}

	@Override
	public boolean isUseCamera () {
		return !this.simulate;
	}

	@Override
	public void onException (final Throwable t) {
		this.screenController.logScriptException(t);
	}

	@Override
	public final void exit () {
		// Leaving the game switches the editor back to edit mode and clears the logged script
		// exceptions.
		new SetEditorModeAction(Level.Mode.edit).run(this.worldEditorModule);
		this.screenController.clearScriptExceptions();
	}

	public final void destroy (IGLApi glApi) {
		this.game.requestExit();
		this.game.render(glApi);
	}
}
