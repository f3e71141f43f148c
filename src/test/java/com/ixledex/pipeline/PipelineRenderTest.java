/*
 * Renders pipelines on RecordingGL and checks the order of stages, plugin and draw callbacks, and
 * the GL state left behind. Renderables log each draw together with whether the GL projection at
 * that moment equals the scene view's. Plugins log their registration and execution, and
 * lastBefore searches the recorded GL calls backwards from a given one. A stream callback, set for
 * the class and removed after it, finds assets under src/main/assets.
 */
package com.ixledex.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.camera.Viewport;
import com.ixledex.io.IStreamCallback;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.math.Mat4x4;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.RecordingGL;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.GBuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.renderer.deferred.ShadowMap;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.PipelineIO;
import com.ixledex.util.Array;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PipelineRenderTest {

	/** Opens what the program finds among the Android assets from src/main/assets, as the app's stream callback does. */
	@BeforeClass
	public static void assets() {
		Stream.setCacheStreamCallback(new IStreamCallback() {
			public Stream open(StreamOpenState state, Stream s) {
				// Only a path that was not found, and is not already under src/main/assets, is
				// tried again there. An existing asset replaces the stream; otherwise the original
				// comes back unchanged.
				if (state != StreamOpenState.NotFound || s.getPath() == null || s.getPath().startsWith("src/main/assets"))
					return s;
				// A slash is added only when the path lacks one, so prefix and path join with
				// exactly one separator.
				Stream asset = new Stream("src/main/assets" + (s.getPath().startsWith("/") ? "" : "/") + s.getPath());
				return asset.exists() ? asset : s;
			}
			public void close(StreamCloseState state, Stream s) {}
		});
	}

	@AfterClass
	public static void noAssets() {
		Stream.setCacheStreamCallback(null);
	}

	/**
	 * JUnit makes a new instance per test, so each test gets its own fake, view and log.
	 */
	private final RecordingGL fake = new RecordingGL();
	private final IGLApi api = fake.api(null);
	/**
	 * The first test expects the frame to end with glViewport 0 0 320 200.
	 */
	private final SceneView sceneView = new SceneView(new Viewport(0, 0, 320, 200), null, null);
	private final List<String> log = new ArrayList<>();

	{
		// The draw check compares the GL projection with this one; the modelview starts as
		// identity.
		sceneView.getProjection().setPerspective(60, 1.6f, 1, 100);
		sceneView.getModelview().getMatrix().setIdentity();
	}

	/**
	 * Logs register, unregister and execute, and when given a command runs it through the plugin
	 * API during execute.
	 */
	private ICommandPlugin plugin(String name, Command command) {
		return new ICommandPlugin() {
			public void register(PipelinePluginApi a) { log.add("register " + name); }
			public void unregister(PipelinePluginApi a) { log.add("unregister " + name); }
			public void execute(PipelinePluginApi a) {
				log.add("plugin " + name);
				if (command != null)
					a.execute(command);
			}
		};
	}

	/**
	 * Each geometry records draw <name> among the GL calls, where lastBefore finds it. It also
	 * logs true when the projection on top of the GL stack equals the view's projection, and false
	 * otherwise.
	 */
	private DelegatePipelineRenderable renderable(String... geometries) {
		DelegatePipelineRenderable r = new DelegatePipelineRenderable();
		for (String g : geometries)
			r.addRenderable(g, (renderer, view) -> {
				assertNotNull(renderer.getCurrentContext());
				fake.calls.add("draw " + g);
				log.add("draw " + g + " " + fake.glc.getProjection().peek().equals(view.getProjection().getMatrix()));
			});
		return r;
	}

	/** @return the last call starting with the prefix before the index */
	private String lastBefore(String prefix, int index) {
		// Walks back from index - 1; a matching call must exist, because the loop stops only on a
		// match.
		while (!fake.calls.get(--index).startsWith(prefix)) {}
		return fake.calls.get(index);
	}

	private static Framebuffer framebuffer() {
		Framebuffer f = new Framebuffer();
		f.addRenderTarget(new RenderTarget(RenderTarget.Type.Texture, Format.RGBA, DataType.UByte), Attachment.Color0);
		return f;
	}

	@Test
	public void codePipelineRunsTheEnabledStagesInOrder() {
		// built as DefaultPipelineComponent builds its pipeline
		Pipeline pipeline = new Pipeline("default");
		Stage scene = new Stage("scene");
		HashMap<Command.Param, Object> params = new HashMap<>();
		params.put(Command.Param.Geometry, "Scene");
		scene.addCommand(Command.view("scene"));
		// Scene is drawn after the view command. The hidden stage is disabled, so its overlay draw
		// must not run, and post runs plugin p, which draws overlay itself.
		scene.addCommand(Command.internal(Command.Type.Draw, params));
		Stage hidden = new Stage("hidden");
		hidden.addCommand(Command.draw("overlay"));
		hidden.setEnabled(false);
		Stage post = new Stage("post");
		post.addCommand(Command.internal(Command.Type.Plugin, Map.of(Command.Param.Plugin, "p")));
		pipeline.addStage(scene);
		pipeline.addStage(hidden);
		pipeline.addStage(post);
		pipeline.addCommandPlugin("p", plugin("p", Command.draw("overlay")));
		pipeline.setRenderable(renderable("Scene", "overlay"));
		// A copy of the projection before the frame, to check afterwards that the pipeline leaves
		// the stack as it found it.
		Mat4x4 before = new Mat4x4().set(fake.glc.getProjection().peek());
		pipeline.render(api, sceneView);

		// register p is logged first, and overlay is drawn once, by the plugin. Both draws see the
		// scene projection.
		assertEquals(List.of("register p", "draw Scene true", "plugin p", "draw overlay true"), log);
		assertEquals(before, fake.glc.getProjection().peek());
		// The frame ends by restoring the full 320 by 200 viewport.
		assertEquals("glViewport 0 0 320 200", fake.calls.get(fake.calls.size() - 1));
		pipeline.destroy(api);
		// destroy unregisters the plugin.
		assertEquals("unregister p", log.get(log.size() - 1));
	}

	@Test
	public void shadowPipelineJsonRunsItsStages() throws Exception {
		// read and completed as ShadowPipelineComponent.loadPipeline and init do it
		Pipeline pipeline = PipelineIO.read(new Stream("/com/ixledex/gamekit/component/shadow.pipeline.json")).get();
		List<String> stages = new ArrayList<>();
		for (Stage s : pipeline.getStages())
			stages.add(s.getId());
		assertEquals(List.of("geometry", "shadow", "compositing", "showOverlay", "showFrustums", "present"), stages);
		ShadowMap shadowMap = new ShadowMap();
		// The shadow command is updated with a plain Light and an empty array before being added
		// as the shadow plugin.
		shadowMap.getCommand().update(new Light(), new Array<>());
		pipeline.addCommandPlugin("shadow", shadowMap.getCommand());
		pipeline.addCommandPlugin("compositing", plugin("compositing", null));
		// Of the six stages, only geometry, shadow, compositing and present run.
		pipeline.getStage("showOverlay").setEnabled(false);
		pipeline.getStage("showFrustums").setEnabled(false);
		pipeline.setRenderable(renderable("Scene", "NoMat", "overlay"));
		// Added to the supported set before the GBuffer is created on the fake.
		fake.supported.add(GLApiExt.mrt);
		fake.supported.add(GLApiExt.textureFloat);
		Framebuffer deferred = new GBuffer(true, true).create(fake.gl);
		pipeline.addFramebuffer("deferred", deferred);
		// The composition framebuffer shares the G-buffer's depth target.
		pipeline.getFramebuffer("composition").addRenderTarget(deferred.getRenderTarget(Attachment.Depth), Attachment.Depth);
		// colorTex becomes an active uniform of every program, so the present quad can bind its
		// texture to it.
		fake.uniforms.put("colorTex", 35678);

		pipeline.render(api, sceneView);

		// the scene into the cleared G-buffer, then the shadow map of each of its partitions
		assertEquals(List.of("register compositing", "draw Scene true", "draw NoMat false", "draw NoMat false", "draw NoMat false",
				"draw NoMat false", "plugin compositing"), log);
		int scene = fake.calls.indexOf("draw Scene");
		// The clear just before the scene draw goes into a framebuffer other than 0, the screen.
		assertEquals("glClear 16640", lastBefore("glClear", scene));
		assertFalse(lastBefore("glBindFramebuffer", scene).endsWith(" 0"));
		// present: the composition texture is bound to colorTex for the last quad, on the screen
		int composition = pipeline.getFramebuffer("composition").getRenderTarget(Attachment.Color0).getTexture().id;
		// The last glDrawElements of six indices is the final screen quad.
		int quad = fake.calls.lastIndexOf("glDrawElements 4 6 5123 0");
		assertEquals("glBindTexture 3553 " + composition, lastBefore("glBindTexture", quad));
		assertEquals("glBindFramebuffer 36160 0", lastBefore("glBindFramebuffer", quad));
	}

	@Test
	public void aFailingCommandFailsTheFrameAndLeavesNothingBound() {
		// Four commands, each failing differently: a missing framebuffer, a missing plugin, a
		// missing post-process shader, and a render-buffer depth target bound as a sampler.
		Map<Command.Type, Map<Command.Param, Object>> bad = new LinkedHashMap<>();
		bad.put(Command.Type.Framebuffer, Map.of(Command.Param.Framebuffer, "missing"));
		bad.put(Command.Type.Plugin, Map.of(Command.Param.Plugin, "missing"));
		bad.put(Command.Type.DrawScreenQuad, Map.of(Command.Param.PostProcessShader, "missing"));
		bad.put(Command.Type.BindTarget, Map.of(Command.Param.Framebuffer, "depth", Command.Param.Attachment, Attachment.Depth,
				Command.Param.Sampler, "depthTex"));
		Mat4x4 before = new Mat4x4().set(fake.glc.getProjection().peek());
		for (Map.Entry<Command.Type, Map<Command.Param, Object>> e : bad.entrySet()) {
			Pipeline pipeline = new Pipeline("bad");
			pipeline.addFramebuffer("a", framebuffer());
			Framebuffer depth = new Framebuffer();
			depth.addRenderTarget(new RenderTarget(RenderTarget.Type.RenderBuffer, Format.Depth, DataType.UInt), Attachment.Depth);
			pipeline.addFramebuffer("depth", depth);
			Stage stage = new Stage("s");
			// The broken command comes last, after a framebuffer bind and a view, so the test sees
			// whether both are undone on failure.
			stage.addCommand(Command.framebuffer("a"));
			stage.addCommand(Command.view("scene"));
			stage.addCommand(Command.draw("Scene"));
			stage.addCommand(Command.internal(e.getKey(), e.getValue()));
			pipeline.addStage(stage);
			pipeline.setRenderable(renderable("Scene"));
			try {
				// Each case must end in IllegalArgumentException; no other exception is caught.
				pipeline.render(api, sceneView);
				fail(e.getKey() + " should fail");
			} catch (IllegalArgumentException expected) {
			}
			// After the failure, the last framebuffer bind is to 0, the screen, and the projection
			// stack is back to its state before the frame.
			List<String> binds = fake.calls("glBindFramebuffer");
			assertEquals(e.getKey().name(), "glBindFramebuffer 36160 0", binds.get(binds.size() - 1));
			assertEquals(before, fake.glc.getProjection().peek());
		}
		// the renderer was ended, so the next frame starts it again
		Pipeline good = new Pipeline("good");
		Stage stage = new Stage("s");
		stage.addCommand(Command.view("scene"));
		stage.addCommand(Command.draw("Scene"));
		good.addStage(stage);
		good.setRenderable(renderable("Scene"));
		// Cleared, so only this frame's draw is compared.
		log.clear();
		good.render(api, sceneView);
		assertEquals(List.of("draw Scene true"), log);
	}
}
