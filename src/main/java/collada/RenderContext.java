package collada;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.pipeline.IPipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;

/** Provides a {@link Renderer} that is reused between Renderables and caches the current sampler states and Framebuffer.
 * Once a Renderable is rendered the renderer must be released and within the rendering of the Renderable
 * the {@link #getRenderer()} must be used. */
public final class RenderContext implements IDestroyable {

	// Public members changeable each render call
	/** The Pipeline that is currently rendered. */
	public Pipeline pipeline;
	/** The Renderable that is currently rendered. */
	public IPipelineRenderable renderable;
	/** The SceneView that is rendered currently. */
	public SceneView sceneView;
	/** The Api that is currently bound. */
	public IGLApi api;
	
	/** Whether a render method has been called. */
	public boolean renderFlag;
	/** The texture sampler states cache to prevent unnecessary states changes. */
	public final SamplerState samplerState = new SamplerState();
	/** A batch of a full screen quad. */
	public final Batch quadBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, true, false,
		new IShapeRepresentation[] {new Quad(new Vec3(2, 0, 0), new Vec3(0, 2, 0), new Vec2(1, 1)).at(new Vec3(-1, -1, 0))});

	// Internal members
	
	/** The render context's current renderer. */
	private Renderer renderer;
	/** The current bound optional Framebuffer. */
	private Framebuffer framebuffer;


	/** @return the Renderer which is bound and in start state. */
	public final Renderer getRenderer () {
		// Created and started lazily on first use. Later calls return the same renderer until
		// releaseRenderer() clears it.
		if (renderer == null) {
			renderer = Renderer.get();
			renderer.start(api);
		}
		return renderer;
	}

	/** Unbinds the Framebuffer, Samplers and Renderer and clears the SceneView. */
	public final void reset () {
		// The Framebuffer is ended first, then the samplers are unbound, then the renderer is
		// ended. This needs api to be set, because setFramebuffer reads api.getGL().
		setFramebuffer(null);
		samplerState.unbindSamplers();
		releaseRenderer();

		sceneView = null;
	}

	/** Stops the current Framebuffer (if any) and starts the provided one. The viewport is set to its size.
	 * Passing null only releases the current Framebuffer. */
	public final void setFramebuffer (Framebuffer framebuffer)
	{
		// api must be non-null even when only releasing a Framebuffer, since the GL handle is
		// needed to end it.
		IGL gl = api.getGL();

		// End
		if (this.framebuffer != null) {
			// The old Framebuffer is always ended before the new one starts, even if it is the
			// same object.
			this.framebuffer.end(gl);
			this.framebuffer = null;
		}
		
		// Start
		if (framebuffer != null) {
			framebuffer.start(gl);
			// The viewport is sized to the new Framebuffer. After releasing to null it is left as
			// it was.
			gl.glViewport(0, 0, framebuffer.getWidth(), framebuffer.getHeight());
			this.framebuffer = framebuffer;
		}
	}

	/** Ends and releases the current renderer, if any. */
	public final void releaseRenderer ()
	{
		if (renderer != null) {
			// end() runs once per start(). The field is nulled so the next getRenderer() starts a
			// fresh one.
			renderer.end();
			renderer = null;
		}
	}

	@Override
	public final void destroy (IGLApi api)
	{
		// Dispose buffers
		quadBatch.free();
		// The batch is freed before it is destroyed with the given api.
		quadBatch.destroy(api);
	}
}
