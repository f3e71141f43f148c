/*
 * Builds the simplest pipeline: a single stage with one draw of the scene geometry into whatever
 * framebuffer is bound, using the renderable that the base class passes in. It owns no GL
 * resources, so init and onFrameStart do nothing and destroy only releases the pipeline.
 */
package com.ixledex.gamekit.component;

import com.ixledex.light.ILightModel;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.Stage;

/**
 * Forward rendering: one stage draws the scene with the default material surface, lit by the
 * lights of each object.
 */
public final class DefaultPipelineComponent extends PipelineComponent {

    public DefaultPipelineComponent() {
        // The default surface chooses the material variant used to draw the scene geometry;
        // DeferredPipelineComponent passes the MRT surface instead.
        super(SurfaceTypes.SURFACE_DEFAULT);
    }

    @Override
    protected final Pipeline loadPipeline(AssetManager assetManager, DelegatePipelineRenderable pipelineRenderable) {
        final Pipeline pipeline = new Pipeline("default");
        final Stage stage = new Stage("scene");
        stage.addCommand(Command.draw(SCENE_GEOMETRY));
        pipeline.addStage(stage);
        pipeline.setRenderable(pipelineRenderable);
        return pipeline;
    }

    /**
     * The pipeline draws into the current framebuffer and needs no GL resources of its own.
     */
    @Override
    public final void init(IGLApi api) {
    }

    @Override
    public final void destroy(IGLApi api) {
        getPipeline().destroy(api);
    }

    /**
     * Nothing is prepared per frame.
     */
    @Override
    public final void onFrameStart(IGLApi api) {
    }

    /**
     * Forward rendering lights the materials with the lights of the render options.
     */
    @Override
    public final ILightModel getLightModel() {
        return null;
    }
}
