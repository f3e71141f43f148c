/*
 * Hands a command plugin a narrow view of the frame being rendered. GL access, the scene view and
 * the renderer's start and end come from the render context, while framebuffer lookup and command
 * execution go to the pipeline. Both references are fixed at construction, so one instance serves
 * one pipeline and one context.
 */
package com.ixledex.pipeline;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.SceneView;

import collada.RenderContext;

/**
 * What a {@link ICommandPlugin} may use of the pipeline rendering it.
 */
public final class PipelinePluginApi {

	private final Pipeline pipeline;
	private final RenderContext context;

	/**
	 * Package-private, so only code in com.ixledex.pipeline can hand a plugin this view.
	 */
	PipelinePluginApi(Pipeline pipeline, RenderContext context) {
		this.pipeline = pipeline;
		this.context = context;
	}

	/** @return the GL api of the frame being rendered */
	public IGLApi getGLApi() {
		return context.api;
	}

	/**
	 * Shortcut for getGLApi().getGL(), reading the same context field.
	 */
	public IGL getGL() {
		return context.api.getGL();
	}

	/** @return the scene view being rendered */
	public SceneView getSceneView() {
		return context.sceneView;
	}

	/** @return the named framebuffer of the pipeline, or null */
	public Framebuffer getFramebuffer(String name) {
		return pipeline.getFramebuffer(name);
	}

	/** Runs a command as the pipeline would. */
	public void execute(Command command) {
		pipeline.execute(command);
	}

	/** @return the started renderer of the pipeline, started on first use */
	public Renderer bindRenderer() {
		return context.getRenderer();
	}

	/** Ends the renderer, for work that sets its own GL state; {@link #bindRenderer()} starts it again. */
	public void unbindRenderer() {
		context.releaseRenderer();
	}
}
