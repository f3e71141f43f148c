/*
 * Editor plugin that draws every light component through a LightRenderer whose render data is
 * created once in the constructor. load and unload register and unregister it as a component
 * renderer. renderStart and renderEnd only hand the renderer and model-view stack to the visitor;
 * the render state is left as it is.
 */
package ixledex.editor.gl.level.plugin;

import ixledex.editor.gl.level.IComponentRenderer;
import ixledex.editor.plugin.IPlugin;
import ixledex.editor.plugin.PluginApi;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.ILightComponent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.LightRenderer;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;

/**
 * Renders any {@link ILightComponent}.
 *
 */
public final class LightRendererPlugin implements IPlugin, IComponentRenderer<ILightComponent> {

	private final LightComponentRendererVisitor renderVisitor;
	private PluginApi pluginApi;
	private Renderer renderer;
	private final LightRenderer lightDebugRenderer;
	private final LightRenderer.LightRenderData lightDebugRenderData;

	public LightRendererPlugin() {
		this.renderVisitor = new LightComponentRendererVisitor();
		this.lightDebugRenderData = new LightRenderer.LightRenderData();
		this.lightDebugRenderer = new LightRenderer();
		lightDebugRenderer.setRenderData(this.lightDebugRenderData);
	}

	@Override
	public LightComponentRendererVisitor getRenderVisitor() {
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
	}

	@Override
	public void unload() {
		this.pluginApi.unregisterComponentRenderer(this);
		this.pluginApi = null;
	}

	@Override	public boolean isActive() {
		// Always active, regardless of editor settings.
		return true;
	}

	@Override
	public void renderStart(Renderer renderer) {
		this.renderer = renderer;
		// The visitor pushes game-object transforms on this stack, so it is valid only between
		// renderStart and renderEnd.
		renderVisitor.modelViewStack = renderer.getCurrentContext().getGL().getGLc().getModelview();
	}

	@Override
	public void renderEnd() {
		this.renderer = null;
		renderVisitor.modelViewStack = null;
	}

	private class LightComponentRendererVisitor extends ComponentFilterVisitor<ILightComponent> {

		MatrixStack modelViewStack;

		@Override public MatrixStack getModelViewStack() {
			return this.modelViewStack;
		}

		public LightComponentRendererVisitor() {
			super(ILightComponent.class);
		}

		@Override protected void visit(GameObject gameObject, Array<ILightComponent> lightComponents) {

			// The transform is pushed only when the game object is not ready; lights of ready
			// objects are drawn with the stack left as it is.
			boolean pushed = !gameObject.isReady();
			if(pushed)
				this.pushGameObjectTransform(gameObject);

			for(ILightComponent lightComponent : lightComponents)
				lightDebugRenderer.render(renderer, lightComponent);

			if(pushed)
				this.popGameObjectTransform();
		}
	}

	@Override
	public void destroy(IGLApi api) {
		// Only the render data is destroyed here; the LightRenderer itself gets no destroy call.
		this.lightDebugRenderData.destroy(api);
	}
}
