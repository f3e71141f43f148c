/*
 * Editor plugin that draws collision and character-controller components as translucent debug
 * shapes. load registers it as a component renderer and creates the physics debug renderer; unload
 * unregisters it. For each frame the caller brackets the visitor's traversal with renderStart and
 * renderEnd, which supply the renderer and model-view stack and set the shared blending state.
 * Drawing happens only while the collision rendering setting is on.
 */
package ixledex.editor.gl.level.plugin;

import ixledex.editor.gl.level.IComponentRenderer;
import ixledex.editor.plugin.IPlugin;
import ixledex.editor.plugin.PluginApi;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.CharacterControllerComponent;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.gamekit.component.ICollisionComponent;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Sphere;

public class CollisionRendererPlugin implements IPlugin, IComponentRenderer<ICollisionComponent> {

	private PluginApi pluginApi;
	private final CollisionComponentRendererVisitor renderVisitor = new CollisionComponentRendererVisitor();
	private final RenderState renderState = new RenderState();
	private Renderer renderer;
	private PhysicRenderer physicDebugRenderer;
	private final Color4 collisionColor = new Color4(1,1,1,0.5f);
	private final Color4 collisionDisabledColor = new Color4(1,0,0,0.5f);

	public CollisionRendererPlugin() {
		// Alpha blending without depth writes, so the half-transparent shapes do not hide geometry
		// drawn after them.
		renderState.blending = TextureID.AlphaMode.AlphaBlend;
		renderState.depthWrite = false;
	}

	@Override
	public CollisionComponentRendererVisitor getRenderVisitor() {
		return renderVisitor;
	}

	@Override
	public boolean isLoaded() {
		return pluginApi != null;
	}

	@Override
	public void load(PluginApi pluginApi) {
		this.pluginApi = pluginApi;
		this.pluginApi.registerComponentRenderer(this);
		physicDebugRenderer = new PhysicRenderer(true, pluginApi.getRepoApi().getAssets());
	}

	@Override
	public void unload() {
		this.pluginApi.unregisterComponentRenderer(this);
		this.pluginApi = null;
	}

	@Override
	public boolean isActive() {
		// Reads pluginApi, so this is only usable between load and unload.
		return pluginApi.getSettingsApi().isRenderCollision();
	}

	@Override
	public void renderStart(Renderer renderer) {
		this.renderer = renderer;
		// The visitor pushes and pops game-object transforms on this stack during the traversal.
		renderVisitor.modelViewStack = renderer.getCurrentContext().getGL().getGLc().getModelview();
		renderer.setRenderState(renderState);
	}

	@Override
	public void renderEnd() {
		// Restores the default state, so later drawing does not inherit the blending and color set
		// here.
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
		this.renderer = null;
		renderVisitor.modelViewStack = null;
	}

	private class CollisionComponentRendererVisitor extends ComponentFilterVisitor<ICollisionComponent> {

		MatrixStack modelViewStack;
		private final Vec3 bottom = new Vec3();
		private final Capsule capsule = Capsule.empty();
		private final Sphere sphere = Sphere.empty();

		public CollisionComponentRendererVisitor() {
			super(ICollisionComponent.class);
		}

		@Override public MatrixStack getModelViewStack() {
			return this.modelViewStack;
		}

		@Override protected void visit(GameObject gameObject, Array<ICollisionComponent> renderableComponents) {

			for(ICollisionComponent renderable : renderableComponents)
				visit(gameObject, renderable);
		}

		private void visit(GameObject gameObject, ICollisionComponent collision) {

			// Active objects are drawn white, inactive ones red, both at alpha 0.5; the color is
			// written into the shared render state.
			Color4 color = gameObject.isActive() ? collisionColor : collisionDisabledColor;
			renderState.color.set(color);

			if(collision instanceof CollisionShapeComponent) {
				CollisionShapeComponent collisionShapeComponent = (CollisionShapeComponent) collision;
				CollisionObject collisionObject = collisionShapeComponent.getCollisionObject();
				CollisionShape shape = collisionShapeComponent.shape;
				Lights<Light> lights = pluginApi.getSettingsApi().getLights();
				// An existing collision object is drawn without pushing the game object transform;
				// only the bare shape fallback below is wrapped in a push/pop.
				if (collisionObject != null) {
					physicDebugRenderer.drawCollisionObjectDebug(renderer, collisionObject, renderState, true, color.a, lights, true);
				}
				else if (shape != null) {
					this.pushGameObjectTransform(gameObject);
					physicDebugRenderer.drawCollisionShapeDebug(renderer, shape, null, renderState, false, lights, !collisionShapeComponent.sensor, true);
					this.popGameObjectTransform();
				}
			}
			else if(collision instanceof CharacterControllerComponent) {
				CharacterControllerComponent controller = (CharacterControllerComponent) collision;
				final int slices = 10, stacks = 10;
				// Example: radius 0.5 and height 2 give a bottom at y = -0.5 and a height of 2 - 1
				// = 1; a height of 0.8 would give -0.2, which max clamps to 0.
				bottom.set(0, -controller.radius, 0);
				capsule.setBottom(bottom);
				capsule.setHeight(MathFunc.max(controller.height - controller.radius * 2, 0));
				capsule.setRadius(controller.radius);
				sphere.setCenter(Vec3.ZERO);
				sphere.setRadius(controller.radius);
				this.pushGameObjectTransform(gameObject);
				// Draws a wire sphere of the controller radius at the origin and the wire capsule,
				// both with 10 slices, in the pushed local space.
				ShapeRenderer.renderShape(renderer, false, false, null, com.ixledex.shape.geometry.Sphere.of(sphere, slices, stacks).wired(), new com.ixledex.shape.geometry.Capsule(capsule, slices).wired());
				this.popGameObjectTransform();
			}
		}
	}

	@Override
	public void destroy(IGLApi api) {
		// Uses the renderer created in load, so it expects load to have run.
		this.physicDebugRenderer.destroy(api);
	}
}
