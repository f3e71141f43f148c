/*
 * Owns the named framebuffers, post process shaders, command plugins and ordered stages of a
 * render pipeline, and runs them for a frame. render fills the shared RenderContext with the api,
 * scene view and renderable, resizes every framebuffer to the viewport, and runs each command of
 * the enabled stages through execute. Commands talk to each other only through that context: bound
 * framebuffer, sampler bindings and render flag. render pushes both matrix stacks before the
 * commands run. In finally it resets the context, pops the stacks and restores the viewport, so a
 * throwing command leaves no GL state changed for the caller.
 */
package com.ixledex.pipeline;

import com.ixledex.camera.Viewport;
import com.ixledex.io.log.Log;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import collada.RenderContext;

/**
 * A render pipeline: named framebuffers, post process shaders and command plugins, and stages of
 * commands that draw a scene view with them. Pipelines are read from pipeline.json/pipeline.xml
 * documents (see {@link com.ixledex.serialize.PipelineIO}).
 * <p>
 * A frame ({@link #render(IGLApi, SceneView)}) sizes every framebuffer to the viewport, runs the
 * commands of the enabled stages in order, then binds the screen again. The commands:
 * <ul>
 * <li>Framebuffer: binds the framebuffer named by Framebuffer, or the screen when absent;</li>
 * <li>Clear: clears color and depth of what is bound;</li>
 * <li>BindTarget: binds the texture at Attachment of the framebuffer named by Framebuffer to the
 * sampler named by Sampler;</li>
 * <li>UnbindTarget: unbinds the sampler named by Sampler, or all when absent;</li>
 * <li>View: loads the projection and modelview of the scene view for View "scene", else identity
 * matrices for drawing in screen space;</li>
 * <li>DrawScreenQuad: draws a full screen quad with the PostProcessShader and the bound samplers;</li>
 * <li>Draw: draws the Geometry of the renderable;</li>
 * <li>DrawExt: draws the Geometry with the bound samplers given to the renderer too;</li>
 * <li>Plugin: runs the command plugin named by Plugin.</li>
 * </ul>
 */
public final class Pipeline implements IDestroyable {

	/**
	 * Only this exact view name loads the scene view's matrices, and every other name gives
	 * identity matrices.
	 */
	private static final String VIEW_SCENE = "scene";

	private final String id;
	/**
	 * Linked maps keep insertion order, so framebuffers are initialized and destroyed in the order
	 * they were added.
	 */
	private final LinkedHashMap<String, Framebuffer> framebuffers = new LinkedHashMap<>();
	private final LinkedHashMap<String, PostProcessShader> postProcessShaders = new LinkedHashMap<>();
	private final List<Stage> stages = new ArrayList<>();
	private final LinkedHashMap<String, ICommandPlugin> commandPlugins = new LinkedHashMap<>();
	private IPipelineRenderable renderable;

	private final RenderContext context = new RenderContext();
	private final PipelinePluginApi pluginApi = new PipelinePluginApi(this, context);

	public Pipeline(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void addFramebuffer(String name, Framebuffer framebuffer) {
		framebuffers.put(name, framebuffer);
	}

	/** @return the named framebuffer, or null */
	public Framebuffer getFramebuffer(String name) {
		return framebuffers.get(name);
	}

	public Iterable<Map.Entry<String, Framebuffer>> getFramebuffers() {
		return Collections.unmodifiableMap(framebuffers).entrySet();
	}

	public void addPostProcessShader(String name, String code) {
		// A second shader added under the same name replaces the first, and the replaced one is
		// not destroyed here.
		postProcessShaders.put(name, new PostProcessShader(name, code));
	}

	public Iterable<PostProcessShader> getPostProcessShaders() {
		return Collections.unmodifiableCollection(postProcessShaders.values());
	}

	public void addStage(Stage stage) {
		stages.add(stage);
	}

	/** @return the stage of that id, or null */
	public Stage getStage(String id) {
		for (Stage stage : stages) {
			// A linear search that returns the first stage with the id, so with duplicate ids the
			// later stages are never found.
			if (stage.getId().equals(id))
				return stage;
		}
		return null;
	}

	public Iterable<Stage> getStages() {
		return Collections.unmodifiableList(stages);
	}

	/** Adds the plugin under the name the Plugin commands use, and registers it. */
	public void addCommandPlugin(String name, ICommandPlugin plugin) {
		// A plugin replaced under the same name is unregistered before the new one is registered,
		// so only one registered plugin ever answers to a name.
		ICommandPlugin previous = commandPlugins.put(name, plugin);
		if (previous != null) {
			previous.unregister(pluginApi);
		}
		plugin.register(pluginApi);
	}

	public IPipelineRenderable getRenderable() {
		return renderable;
	}

	public void setRenderable(IPipelineRenderable renderable) {
		this.renderable = renderable;
	}

	/** Renders one frame of the scene view. */
	public void render(IGLApi api, SceneView sceneView) {
		IGL gl = api.getGL();
		GLc glc = gl.getGLc();
		Viewport viewport = sceneView.getViewport();

		context.api = api;
		context.sceneView = sceneView;
		context.pipeline = this;
		context.renderable = renderable;
		// The flag starts false each frame and is set only when a command actually draws
		// something.
		context.renderFlag = false;

		// a framebuffer that fails here makes the command binding it throw
		for (Framebuffer framebuffer : framebuffers.values()) {
			// Runs every frame with the viewport size, so framebuffers follow window resizes
			// before any command binds them.
			framebuffer.init(gl, viewport.width, viewport.height);
		}

		// View commands overwrite the top of the stacks, so this push keeps the caller's matrices
		// intact.
		glc.getProjection().push();
		glc.getModelview().push();
		try {
			for (Stage stage : stages) {
				if (!stage.isEnabled())
					continue;
				for (Command command : stage.getCommands()) {
					execute(command);
				}
			}
		} finally {
			context.reset();
			glc.getModelview().pop();
			glc.getProjection().pop();
			// Restored because Framebuffer commands may leave a framebuffer's viewport set.
			gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
		}
	}

	/** Runs one command within the frame being rendered. */
	void execute(Command command) {
		IGL gl = context.api.getGL();
		switch (command.getType()) {
			case Framebuffer: {
				String name = (String) command.getParam(Command.Param.Framebuffer);
				// A missing name means the screen, but a name that is not registered throws
				// instead of falling back to the screen.
				Framebuffer framebuffer = name != null ? framebuffers.get(name) : null;
				if (name != null && framebuffer == null)
					throw new IllegalArgumentException("No framebuffer " + name + " in pipeline " + id);
				context.setFramebuffer(framebuffer);
				if (framebuffer == null) {
					Viewport viewport = context.sceneView.getViewport();
					// Only the screen needs the viewport set here.
					gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
				}
				break;
			}
			case Clear:
				gl.glClear(IGL.GL_COLOR_BUFFER_BIT | IGL.GL_DEPTH_BUFFER_BIT);
				break;
			case BindTarget: {
				String name = (String) command.getParam(Command.Param.Framebuffer);
				// A missing Framebuffer parameter gets no match, so the command throws as it does
				// for an unknown name.
				Framebuffer framebuffer = framebuffers.get(name);
				RenderTarget target = framebuffer != null
						? framebuffer.getRenderTarget((Attachment) command.getParam(Command.Param.Attachment))
						: null;
				// Only texture attachments can be sampled, so renderbuffer attachments are
				// refused.
				if (target == null || !target.isTexture())
					throw new IllegalArgumentException("No texture target " + command.getParam(Command.Param.Attachment) + " in framebuffer " + name);
				context.samplerState.bindSampler((String) command.getParam(Command.Param.Sampler), target.getTexture());
				break;
			}
			case UnbindTarget: {
				String sampler = (String) command.getParam(Command.Param.Sampler);
				if (sampler != null) {
					context.samplerState.unbindSampler(sampler);
				} else {
					context.samplerState.unbindSamplers();
				}
				break;
			}
			case View: {
				GLc glc = gl.getGLc();
				if (VIEW_SCENE.equals(command.getParam(Command.Param.View))) {
					glc.getProjection().set(context.sceneView.getProjection().getMatrix());
					glc.getModelview().set(context.sceneView.getModelview().getMatrix());
				} else {
					// The identity is written into the current top entry of each stack without
					// pushing, so it replaces whatever an earlier View command loaded.
					glc.getProjection().peek().setIdentity();
					glc.getModelview().peek().setIdentity();
				}
				break;
			}
			case DrawScreenQuad: {
				String name = (String) command.getParam(Command.Param.PostProcessShader);
				PostProcessShader postProcessShader = postProcessShaders.get(name);
				if (postProcessShader == null)
					throw new IllegalArgumentException("No post process shader " + name + " in pipeline " + id);
				Shader shader;
				try {
					shader = postProcessShader.getShader(context.api);
				} catch (IOException e) {
					Log.printStack(e);
					break;
				}
				Renderer renderer = context.getRenderer();
				// The bound targets reach the renderer only for this draw and are unbound right
				// after, so later commands do not inherit them.
				renderer.getSamplerState().bindSamplers(context.samplerState);
				// Depth test and write are off so the full screen quad is never hidden by depth
				// and leaves depth unchanged, and the default state is set back afterwards.
				renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);
				renderer.render(context.quadBatch, null, shader, 1);
				renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
				renderer.getSamplerState().unbindSamplers(context.samplerState);
				context.renderFlag = true;
				break;
			}
			case Draw:
			case DrawExt: {
				// With no renderable, Draw commands are skipped quietly instead of failing.
				if (renderable == null)
					break;
				Renderer renderer = context.getRenderer();
				boolean ext = command.getType() == Command.Type.DrawExt;
				if (ext) {
					renderer.getSamplerState().bindSamplers(context.samplerState);
				}
				// OR keeps the flag true once any draw has succeeded. A geometry the renderable
				// does not know leaves it unchanged.
				context.renderFlag |= renderable.render(renderer, context.sceneView, (String) command.getParam(Command.Param.Geometry));
				if (ext) {
					renderer.getSamplerState().unbindSamplers(context.samplerState);
				}
				break;
			}
			case Plugin: {
				String name = (String) command.getParam(Command.Param.Plugin);
				ICommandPlugin plugin = commandPlugins.get(name);
				// An unknown plugin name throws, as unknown framebuffers and shaders do.
				if (plugin == null)
					throw new IllegalArgumentException("No command plugin " + name + " in pipeline " + id);
				plugin.execute(pluginApi);
				break;
			}
		}
	}

	/** Frees the framebuffers, the post process shaders and the quad, and unregisters the plugins. */
	@Override
	public void destroy(IGLApi api) {
		// The api is stored first because plugins and the context may need it while they are being
		// torn down.
		context.api = api;
		// Plugins are unregistered before the framebuffers and shaders are freed, so they are told
		// while those still exist.
		for (ICommandPlugin plugin : commandPlugins.values()) {
			plugin.unregister(pluginApi);
		}
		for (Framebuffer framebuffer : framebuffers.values()) {
			framebuffer.destroy(api);
		}
		for (PostProcessShader shader : postProcessShaders.values()) {
			shader.destroy(api);
		}
		context.destroy(api);
	}
}
