/*
 * Base for components that draw the game screen through a Pipeline that a subclass loads. start
 * builds a ScreenPipelineDelegate for the screen and a DelegatePipelineRenderable with one
 * geometry that calls the delegate with the fixed surface. loadPipeline receives that renderable
 * and the screen's assets and returns the pipeline that render then uses. Subclasses provide the
 * GL side through init(IGLApi), onFrameStart and destroy, and the lighting through getLightModel.
 * getPipeline returns null and render cannot run until start has stored a pipeline.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.io.Stream;
import com.ixledex.light.ILightModel;
import com.ixledex.light.Lights;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.PipelineIO;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;

import collada.ScreenPipelineDelegate;

/**
 * A component that draws the game screen through a render pipeline. The pipeline is made when the
 * game object starts; the game screen then calls init once in the GL thread, onFrameStart and
 * render each frame, and destroy at the end.
 * <p>
 * The scene is drawn by the geometry named {@link #SCENE_GEOMETRY}, with the material surface given
 * to the constructor.
 */
public abstract class PipelineComponent implements IComponent {

    /**
     * What a pipeline component needs from the scene it draws.
     */
    public interface PipelineDelegate {

        /**
         * @return the bounding volumes of the drawn objects
         */
        public Array<IBoundable> getSceneBoundable();

        /**
         * @return the lights of the frame
         */
        public Lights<?> getSceneLights();

        /**
         * Draws the scene with the given material surface.
         */
        public void renderScene(Renderer renderer, String surface);
    }

    /**
     * The name of the geometry that draws the scene, for the draw commands of a pipeline.
     */
    public static final String SCENE_GEOMETRY = "Scene";

    /**
     * The scene of the game screen; set when the game object starts.
     */
    protected PipelineDelegate pipelineDelegate;

    /**
     * Set once at construction and passed to every renderScene call made through the scene
     * geometry.
     */
    private final String surface;

    /**
     * Null until start returns, and render requires it to be set.
     */
    private Pipeline pipeline;

    private GameObject gameObject;

    /**
     * @param surface the material surface the scene is drawn with
     */
    protected PipelineComponent(String surface) {
        this.surface = surface;
    }

    /**
     * Reads a pipeline from a pipeline.xml or pipeline.json stream.
     */
    protected static Pipeline parse(AssetManager assetManager, Stream stream) {
        // The result of PipelineIO.read is unwrapped with get; an IOException is rethrown
        // unchecked with the stream path in its message, so a loadPipeline that calls this needs
        // no throws clause.
        try {
            return PipelineIO.read(stream).get();
        } catch (IOException e) {
            throw new RuntimeException("Cannot read pipeline " + stream.getPath(), e);
        }
    }

    /**
     * Makes the pipeline of the component.
     * 
     * @param assetManager the assets of the game screen
     * @param pipelineRenderable the geometries of the scene, to be set as the renderable of the
     *            pipeline
     */
    protected abstract Pipeline loadPipeline(AssetManager assetManager, DelegatePipelineRenderable pipelineRenderable);

    /**
     * Creates the GL resources of the pipeline; called once in the GL thread before the first frame.
     */
    public abstract void init(IGLApi api);

    /**
     * Releases the GL resources of the pipeline.
     */
    public abstract void destroy(IGLApi api);

    /**
     * Called at the start of each frame, before render.
     */
    public abstract void onFrameStart(IGLApi api);

    /**
     * @return the light model the materials are lit with, or null when they are lit by the lights
     *         of the render options
     */
    public abstract ILightModel getLightModel();

    public final Pipeline getPipeline() {
        return pipeline;
    }

    /**
     * Draws one frame of the scene through the pipeline.
     */
    public final void render(IGLApi api, SceneView sceneView) {
        // Requires start to have run and loadPipeline to have returned a non-null pipeline.
        pipeline.render(api, sceneView);
    }

    @Override
    public final GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
    }

    /**
     * Makes the pipeline for the game screen of the game object.
     */
    @Override
    public final void start() {
        final GameScreen screen = gameObject.getGameScreen();
        // The lambda below reads this field on every draw rather than capturing it, so a subclass
        // that reassigns pipelineDelegate changes what later frames draw.
        pipelineDelegate = new ScreenPipelineDelegate(screen);
        final DelegatePipelineRenderable pipelineRenderable = new DelegatePipelineRenderable();
        // The sceneView argument is ignored; each draw of this geometry passes only the renderer
        // and the component's surface to the delegate.
        pipelineRenderable.addRenderable(SCENE_GEOMETRY,
                (renderer, sceneView) -> pipelineDelegate.renderScene(renderer, surface));
        // The pipeline is loaded only after the renderable holds its geometry, so the subclass can
        // install it as the pipeline's renderable inside loadPipeline.
        pipeline = loadPipeline(screen.getAssets(), pipelineRenderable);
    }

    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public void onDestroy() {
        // Only the game object is dropped; the pipeline's GL resources are released separately
        // through destroy(IGLApi).
        gameObject = null;
    }
}
