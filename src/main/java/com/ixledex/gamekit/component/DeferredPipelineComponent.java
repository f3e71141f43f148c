/*
 * Builds a two-stage deferred pipeline and the GL objects it needs. loadPipeline sets up a
 * geometry stage that binds the named G-buffer, clears it and draws the scene. A lighting stage
 * then rebinds the screen and runs the lighting plugin. init must run after loadPipeline, because
 * it attaches the G-buffer under that same name and creates the accumulation pass the plugin uses;
 * destroy frees the pipeline first and the pass after it.
 */
package com.ixledex.gamekit.component;

import com.ixledex.light.ILightModel;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.ICommandPlugin;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.PipelinePluginApi;
import com.ixledex.pipeline.Stage;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.deferred.AccumPass;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.GBuffer;

import java.util.HashMap;

/**
 * Deferred rendering: a geometry stage draws the scene with the multiple render target surface
 * into a G-buffer (framebuffer "deferred"); a lighting stage then accumulates the lights of the
 * scene on the screen from the normals and positions of the G-buffer.
 */
public final class DeferredPipelineComponent extends PipelineComponent {

    /**
     * One name links the framebuffer command of the geometry stage, the G-buffer added in init and
     * the lookup in the lighting plugin, so renaming it in one place breaks the other two.
     */
    private static final String DEFERRED_FRAMEBUFFER = "deferred";

    /**
     * Ties the plugin command of the lighting stage to the plugin registered under this name.
     */
    private static final String LIGHTING_PLUGIN = "lighting";

    private final LightingPlugin lighting = new LightingPlugin();

    public DeferredPipelineComponent() {
        super(SurfaceTypes.SURFACE_MRT);
    }

    @Override
    protected final Pipeline loadPipeline(AssetManager assetManager, DelegatePipelineRenderable pipelineRenderable) {
        final Pipeline pipeline = new Pipeline("deferred");

        final Stage geometry = new Stage("geometry");
        geometry.addCommand(Command.framebuffer(DEFERRED_FRAMEBUFFER));
        // Clearing right after binding the G-buffer empties its targets every frame, so no normals
        // or positions from an earlier frame remain where nothing is drawn.
        geometry.addCommand(command(Command.Type.Clear, null, null));
        geometry.addCommand(Command.draw(SCENE_GEOMETRY));
        pipeline.addStage(geometry);

        final Stage light = new Stage("lighting");
        // a framebuffer command without a framebuffer goes back to the screen
        light.addCommand(Command.framebuffer(null));
        light.addCommand(command(Command.Type.Plugin, Command.Param.Plugin, LIGHTING_PLUGIN));
        pipeline.addStage(light);

        pipeline.setRenderable(pipelineRenderable);
        pipeline.addCommandPlugin(LIGHTING_PLUGIN, lighting);
        return pipeline;
    }

    /**
     * Builds a command with at most one parameter; a null param gives an empty parameter map, as
     * the clear command uses.
     */
    private static Command command(Command.Type type, Command.Param param, Object value) {
        final HashMap<Command.Param, Object> params = new HashMap<>();
        if (param != null) {
            params.put(param, value);
        }
        return Command.internal(type, params);
    }

    /**
     * Adds the G-buffer and makes the light accumulation pass.
     */
    @Override
    public final void init(IGLApi api) {
        getPipeline().addFramebuffer(DEFERRED_FRAMEBUFFER, new GBuffer().create(api.getGL()));
        // The plugin reads accumPass when it executes, so init must run before the first frame;
        // destroy sets it back to null.
        lighting.accumPass = new AccumPass(api);
    }

    @Override
    public final void destroy(IGLApi api) {
        getPipeline().destroy(api);
        if (lighting.accumPass != null) {
            lighting.accumPass.destroy(api);
            lighting.accumPass = null;
        }
    }

    /**
     * Nothing is prepared per frame.
     */
    @Override
    public final void onFrameStart(IGLApi api) {
    }

    /**
     * The lights are applied by the lighting stage, not by the materials.
     */
    @Override
    public final ILightModel getLightModel() {
        return null;
    }

    /**
     * Accumulates the lights of the scene from the normals and positions of the G-buffer.
     */
    private final class LightingPlugin implements ICommandPlugin {

        AccumPass accumPass;

        private final SamplerState samplerState = new SamplerState();

        @Override
        public final void execute(PipelinePluginApi api) {
            final Framebuffer deferred = api.getFramebuffer(DEFERRED_FRAMEBUFFER);
            // The G-buffer target holding normals and positions is bound as the normalPosTex
            // sampler before the pass and unbound after it, so the binding does not carry into
            // later draws.
            samplerState.bindSampler("normalPosTex", GBuffer.getNormalPos(deferred).getTexture());
            final Renderer renderer = api.bindRenderer();
            renderer.getSamplerState().bindSamplers(samplerState);
            accumPass.render(api.getSceneView().getView(), renderer, pipelineDelegate.getSceneLights());
            renderer.getSamplerState().unbindSamplers(samplerState);
        }

        @Override
        public final void register(PipelinePluginApi api) {

        }

        @Override
        public final void unregister(PipelinePluginApi api) {

        }
    }
}
