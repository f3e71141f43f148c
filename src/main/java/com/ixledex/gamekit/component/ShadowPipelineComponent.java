/*
 * Deferred rendering pipeline with shadow mapping. loadPipeline parses a JSON pipeline
 * description, creates the shadow map and a ShadowCompositor, and registers both as command
 * plugins. init then adds a G-buffer framebuffer named "deferred", whose depth target is shared
 * with the "composition" framebuffer. Each frame, onFrameStart updates the shadow command with the
 * shadow light and the scene bounds. The compositor reads the G-buffer and shadow textures, moves
 * the light into view space and draws a screen pass whose flags come from setCompositingMode.
 * shadowMap and compositor exist only after loadPipeline, so it must run before init, onFrameStart
 * or the setters that use them.
 */
package com.ixledex.gamekit.component;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.ILightModel;
import com.ixledex.light.Light;
import com.ixledex.math.Color3;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.ICommandPlugin;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.PipelinePluginApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Compositor;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.GBuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.renderer.deferred.ShadowMap;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

import java.io.IOException;

/**
 * Pipeline component with shadow
 */
public final class ShadowPipelineComponent extends PipelineComponent {

    /**
     * Light read every frame by onFrameStart. It stays null, and is passed on as null, until
     * setShadowLight is called.
     */
    private Light shadowLight;

    private ShadowCompositor compositor;

    private ShadowMap shadowMap;

    public ShadowPipelineComponent() {
        super("mrtWtDerivatives");
    }

    /**
     * Registered under "NoMat" in loadPipeline. It draws the scene through the delegate with the
     * "noMaterial" name and does not use the scene view argument.
     */
    private void renderNoMaterial(Renderer renderer, SceneView sceneView) {
        this.pipelineDelegate.renderScene(renderer, "noMaterial");
    }

    @Override
    public final void destroy(IGLApi api) {
        // Releases the pipeline's GL resources first, then the compositor's.
        getPipeline().destroy(api);
        compositor.destroy(api);
    }

    /**
     * Sets, rather than reads, the shadow command's debug mode, passing the cascade index through
     * to setDebugMode.
     */
    public final void getDebugShadowMode(boolean enable, int cascade) {
        shadowMap.getCommand().setDebugMode(enable, cascade);
    }

    @Override
    public final ILightModel getLightModel() {
        // No light model is supplied. Lighting comes from the compositor shader and the single
        // light given to setCompositingMode.
        return null;
    }

    public final ShadowMap getShadowMap() {
        return shadowMap;
    }

    @Override
    public final void init(IGLApi api) {
        IGL gl = api.getGL();

        compositor.init(api);

        // add deferred framebuffer
        Framebuffer deferredFramebuffer = new GBuffer(true, true).create(gl);
        Pipeline pipeline = getPipeline();
        // "deferred" is the name ShadowCompositor.execute looks up to get the diffuse, normal and
        // depth targets.
        pipeline.addFramebuffer("deferred", deferredFramebuffer);

        // and depth link to composition buffer
        pipeline.getFramebuffer("composition").addRenderTarget(
                deferredFramebuffer.getRenderTarget(GLEnums.Attachment.Depth),
                GLEnums.Attachment.Depth);
    }

    @Override
    protected final Pipeline loadPipeline(AssetManager assetManager, final DelegatePipelineRenderable pipelineRenderable) {
        // The stages showOverlay and showFrustums are fetched from this description below and
        // dereferenced directly, so the file must define them.
        final Stream pipelineStream = new Stream("/com/ixledex/gamekit/component/shadow.pipeline.json");

        // Both objects are created before parsing so they can be attached to the parsed pipeline
        // as plugins right after.
        this.shadowMap = new ShadowMap();
        this.compositor = new ShadowCompositor();

        Pipeline pipeline = parse(assetManager, pipelineStream);
        pipeline.setRenderable(pipelineRenderable);
        pipeline.addCommandPlugin("shadow", shadowMap.getCommand());
        pipeline.addCommandPlugin("compositing", compositor);

        // hide debug stages by default
        pipeline.getStage("showOverlay").setEnabled(false);
        pipeline.getStage("showFrustums").setEnabled(false);

        // init renderables
        pipelineRenderable.addRenderable("NoMat",
                (renderer, sceneView) -> this.renderNoMaterial(renderer, sceneView));

        return pipeline;
    }

    @Override
    public final void onFrameStart(IGLApi api) {
        // Runs once per frame before rendering, so the shadow command always sees the current
        // light and scene bounds.
        shadowMap.getCommand().update(shadowLight, pipelineDelegate.getSceneBoundable());
    }

    /**
     * Boolean flags are sent as ints 1 or 0. When lighting and texturing are both off, the given
     * opacity is ignored and 1.0 is sent. For example, textured=false, lighting=false,
     * shadowOpacity=0.3 sends 1.0, while textured=true sends 0.3.
     */
    public final void setCompositingMode(Light light, boolean textured, boolean lighting, boolean shadowing, float shadowOpacity) {
        // execute dereferences this light with no null check, so this method must be called before
        // the compositing stage runs.
        compositor.light = light;

        // set compositing flags
        compositor.texturedUniform.setValue(compositor.flagInt.set(textured ? 1 : 0));
        compositor.lightingUniform.setValue(compositor.flagInt.set(lighting ? 1 : 0));
        compositor.shadowingUniform.setValue(compositor.flagInt.set(shadowing ? 1 : 0));
        compositor.shadowOpacityUniform.setValue(compositor.opacityPercent.set(
                !lighting && !textured ? 1.0F : shadowOpacity));
    }

    public final void setDebugShowFrustums(boolean value) {
        // loadPipeline disables this stage, so it only runs after this is called with true.
        getPipeline().getStage("showFrustums").setEnabled(value);
    }

    public final void setDebugShowOverlay(boolean value) {
        getPipeline().getStage("showOverlay").setEnabled(value);
    }

    /**
     * Set frustums delegate
     */
    public final void setFrustums(DelegatePipelineRenderable.GeometryRenderable geometryRenderable) {
        Pipeline pipeline = getPipeline();
        // The cast holds because loadPipeline installs the DelegatePipelineRenderable it receives
        // as the pipeline's renderable.
        DelegatePipelineRenderable pipelineRenderable = (DelegatePipelineRenderable) pipeline.getRenderable();
        pipelineRenderable.addRenderable("frustums", geometryRenderable);
    }

    /**
     * Set lights overlay delegate
     */
    public final void setOverlay(DelegatePipelineRenderable.GeometryRenderable geometryRenderable) {
        Pipeline pipeline = getPipeline();
        // Same as setFrustums, but stored under the "overlay" key.
        DelegatePipelineRenderable pipelineRenderable = (DelegatePipelineRenderable) pipeline.getRenderable();
        pipelineRenderable.addRenderable("overlay", geometryRenderable);
    }

    /**
     * Set shadow light for depth map generating
     */
    public final void setShadowLight(final Light shadowLight) {
        this.shadowLight = shadowLight;
    }

    /**
     * Composition pass with shadow
     */
    static final class ShadowCompositor extends Compositor implements ICommandPlugin {

        /**
         * Package-private so that setCompositingMode in the outer class can assign it directly.
         */
        Light light;

        /**
         * Reused every frame to hold the inverse projection, so execute does not allocate.
         */
        private final Mat4x4 inverseProjection = new Mat4x4();

        /**
         * Holders reused by setCompositingMode to build the flag and opacity values.
         */
        final Int flagInt = new Int();

        final Percent opacityPercent = new Percent();

        /**
         * Scratch vector reused twice in execute, for the light position and the color-shininess
         * value.
         */
        private final Vec4 vecTemp = new Vec4();

        /**
         * Names here are the GLSL uniform names in the compositor shader. The constructor adds
         * every one to the shader state.
         */
        private final ShaderUniform<Mat4x4> projInvUniform = new ShaderUniform<>("projInv", ShaderType.mat4);

        private final ShaderUniform<Vec4> lightPosOrDirUniform = new ShaderUniform<>("lightPosOrDir", ShaderType.vec4);

        private final ShaderUniform<Vec4> lightColorShininessUniform = new ShaderUniform<>("lightColorShininess", ShaderType.vec4);

        final ShaderUniform<Int> texturedUniform = new ShaderUniform<>("textured", ShaderType.Int);

        final ShaderUniform<Int> lightingUniform = new ShaderUniform<>("lighting", ShaderType.Int);

        final ShaderUniform<Int> shadowingUniform = new ShaderUniform<>("shadowing", ShaderType.Int);

        final ShaderUniform<Percent> shadowOpacityUniform = new ShaderUniform<>("shadowOpacity", ShaderType.Float);

        public ShadowCompositor() {
            // createShader is static because its result must be handed to the superclass
            // constructor before instance fields exist.
            super(createShader());

            ShaderState shaderState = shader.getState();

            shaderState.addUniform(projInvUniform);
            shaderState.addUniform(lightPosOrDirUniform);
            shaderState.addUniform(lightColorShininessUniform);
            shaderState.addUniform(texturedUniform);
            shaderState.addUniform(lightingUniform);
            shaderState.addUniform(shadowingUniform);
            shaderState.addUniform(shadowOpacityUniform);
        }

        private static Shader createShader() {
            final String vsh;
            final String fsh;
            try {
                int glslVersion = IxleDex.get().getGlslVersion();
                // For example, version 120 gives false and empty headers, while 130 or 330 gives
                // true.
                boolean glslVersion130OrPlus = glslVersion >= 130;

                String glsl130Header = glslVersion130OrPlus ? "#version 130\n#define attribute in\n#define varying out\n" + "#line 0\n" : "";
                String decompressDefine = ShaderGenerator.N_DECOMPRESS_DEFINE;
                String glsl130Header2 = glslVersion130OrPlus ? "#version 130\n" + "#define varying in\n" + "#define texture2D texture\n" + "#define gl_FragColor fragColor\n" +
                        "out vec4 fragColor;\n" + "#line 0\n" : "";

                vsh = glsl130Header + "#line 0\n" + Stream.streamToString(
                        new Stream("/com/ixledex/renderer/deferred/screenQuadWithView.vsh"));
                fsh = glsl130Header2 + decompressDefine + "#line 0\n" + Stream.streamToString(
                        new Stream("/com/ixledex/gamekit/component/shadow-compositor.fsh"));
            } catch (IOException e) {
                Log.printStack(e);
                return null;
            }

            // An empty path is passed because the sources above are given as strings.
            String shaderPath = "";
            return new Shader(shaderPath, vsh, fsh);
        }

        @Override
        public final void execute(PipelinePluginApi api) {
            final Framebuffer deferredFramebuffer = api.getFramebuffer("deferred");

            final Framebuffer shadowFramebuffer = api.getFramebuffer("shadow");
            final RenderTarget shadowMapRenderTarget = shadowFramebuffer.getRenderTarget(GLEnums.Attachment.Color0);

            final SceneView sceneView = api.getSceneView();

            final RenderTarget diffuseSpecRenderTarget = GBuffer.getDiffuseSpec(deferredFramebuffer);
            final RenderTarget normalPosRenderTarget = GBuffer.getNormalPos(deferredFramebuffer);
            // All three textures must be valid before drawing. Otherwise it throws instead of
            // sampling missing attachments.
            if (!diffuseSpecRenderTarget.isValid() || !normalPosRenderTarget.isValid() || !shadowMapRenderTarget.isValid()) {
                throw new IllegalArgumentException();
            }

            final PerspectiveProjection perspectiveProjection = sceneView.getProjection().getPerspective();
            final Mat4x4 modelviewMatrix = sceneView.getModelview().getMatrix();

            // The light vector is copied into the scratch vector. A directional light is negated,
            // so direction (0,-1,0,0) becomes (0,1,0,0). Then either kind is transformed by the
            // modelview matrix.
            final Vec4 lightPosOrDir = vecTemp.set(light.getPositionOrDirection());
            if (light.getLightType().isDirectional()) {
                lightPosOrDir.multiply(lightPosOrDir, -1.0F);
            }
            modelviewMatrix.multiply(lightPosOrDir, lightPosOrDir);
            lightPosOrDirUniform.setValue(lightPosOrDir);

            final Color3 diffuse = light.getDiffuse();
            // Light color in xyz, with a fixed shininess of 10 in w.
            lightColorShininessUniform.setValue(vecTemp.set(diffuse.r, diffuse.g, diffuse.b, 10.0F));

            // Recomputed every frame from the current perspective projection.
            inverseProjection.inverse(perspectiveProjection.getMatrix());
            projInvUniform.setValue(inverseProjection);

            // Sampler names must match the sampler uniforms declared in the compositor shader.
            samplerState.bindSampler("shadowMapTex", shadowMapRenderTarget.getTexture());
            samplerState.bindSampler("normalPosTex", normalPosRenderTarget.getTexture());
            samplerState.bindSampler("diffuseSpecTex", diffuseSpecRenderTarget.getTexture());

            render(api.bindRenderer());
        }

        /**
         * Registration needs no setup or teardown, because all state is set in each execute call.
         */
        @Override
        public final void register(PipelinePluginApi api) {

        }

        @Override
        public final void unregister(PipelinePluginApi api) {

        }
    }
}
