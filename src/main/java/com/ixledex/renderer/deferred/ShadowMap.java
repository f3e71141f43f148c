/*
 * Renders partitioned shadow maps for deferred lighting and adds their result into a screen-space
 * shadow framebuffer. ShadowMapCommand drives one frame in a fixed order. First, init builds or
 * rebuilds the compute shaders, the fragment shader, the filters and the render targets, depending
 * on which dirty flags are set. Next, update splits the visible depth range and fits a box per
 * partition, on the GPU when the compute shaders loaded and otherwise by reading depth back to the
 * CPU, then fits each partition's light view and projection to its box. Finally, for each
 * partition, start, geometry drawing, endShadowPass, applyFilters and accumulate run in turn. The
 * partition depth, box and matrix arrays and currentPartition are shared state passed between
 * these stages, so update must run before the per-partition loop, and start must run before
 * accumulate.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.light.LightType;
import com.ixledex.math.Int;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.ICommandPlugin;
import com.ixledex.pipeline.PipelinePluginApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.ComputeShader;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Partitioned shadow map for deferred lighting. The visible depth range is split into up to four partitions; for each
 * partition a box around the visible pixels is fitted (with compute shaders when available, else on the CPU), the light
 * projection is fitted to that box, the shadow map is rendered, optionally filtered and blurred, and the shadow is
 * accumulated into the shadow framebuffer.
 */
public class ShadowMap implements IDestroyable {

    /**
     * Pipeline plugin that runs the full shadow sequence for one light: scene view, init, update,
     * then one render, filter and accumulate round per partition. The light and boundables come
     * from update(Light, Array) and are read in execute, so update must be called before the
     * pipeline runs this command.
     */
    public static class ShadowMapCommand implements ICommandPlugin {

        /**
         * Framebuffer and geometry names looked up through the pipeline API. The shadow
         * framebuffer receives the accumulated shadow, the deferred one provides the G-buffer
         * depth, and NoMat names the geometry drawn into the shadow map.
         */
        public static final String SHADOWMAP_FRAMEBUFFER_SHADOW = "shadow";
        public static final String SHADOWMAP_FRAMEBUFFER_DEFERRED = "deferred";
        public static final String SHADOWMAP_GEOMETRY_NOMAT = "NoMat";

        private final ShadowMap shadowMap;
        /**
         * Index of the only partition rendered in debug view; a negative value renders every
         * partition.
         */
        private int debugPartition;
        /**
         * When true, execute skips update, so the partition boxes and light matrices from the last
         * update are reused.
         */
        private boolean debugMode;
        private Light light;
        private Array<IBoundable> boundables;

        private ShadowMapCommand(ShadowMap shadowMap) {
            this.shadowMap = shadowMap;
            // Starts outside debug mode, with -1 so that all partitions are rendered.
            setDebugMode(false, -1);
        }

        @Override
        public void execute(PipelinePluginApi api) {
            IGLApi gl_api = api.getGLApi();
            IGL gl = api.getGL();
            GLc c = gl.getGLc();

            // Switches to the scene view first, so the projection and modelview peeked next are
            // the scene camera's matrices.
            api.execute(Command.view("scene"));

            Mat4x4 proj = c.getProjection().peek();
            Mat4x4 view = c.getModelview().peek();

            // init rebuilds whatever is dirty and reports whether its targets initialised;
            // isInitialized then also checks the framebuffer, the shader and the filters. Nothing
            // is drawn unless both pass.
            boolean init = shadowMap.init(gl_api, light, proj) && shadowMap.isInitialized(gl);
            if (init) {
                // Binds the default framebuffer before the renderer is bound and before update,
                // which may bind its own buffers.
                api.execute(Command.framebuffer(null));
                Renderer renderer = api.bindRenderer();
                Framebuffer frameBuffer = api.getFramebuffer(SHADOWMAP_FRAMEBUFFER_DEFERRED);
                
                if (!debugMode) {
                    renderer.setDefaultStates();
                    shadowMap.update(gl_api, api.getSceneView(), GBuffer.getDepth(frameBuffer), light, boundables);
                }

                // In single-partition debug mode the loop skips every other index and breaks after
                // the chosen one. That one is accumulated with pass 0, so it is drawn without
                // additive blending.
                boolean debugModeOneFrustum = debugPartition >= 0;
                int shadowPass = 0;

                for (int i = 0; i < shadowMap.getNumPartitions(); i++) {

                    if (debugModeOneFrustum && i != debugPartition) {
                        continue;
                    }

                    // start binds the shadow framebuffer and pushes the light matrices;
                    // endShadowPass pops them again, so each iteration must reach endShadowPass.
                    shadowMap.start(gl_api, i);

                    api.execute(Command.draw(SHADOWMAP_GEOMETRY_NOMAT));

                    shadowMap.endShadowPass(gl_api);
                    
                    // dont make the unbind if there is no filter!
                    boolean useFilter = shadowMap.sampleFilter != null || shadowMap.blurFilter != null;

                    if (useFilter) {
                        api.unbindRenderer();
                    }

                    // Runs the sample filter, the blur filter and mipmap generation as configured;
                    // with no filters only the mipmap step can apply.
                    shadowMap.applyFilters(gl_api);

                    if (useFilter) {
                        api.bindRenderer();
                    }

                    // Accumulation draws a full-screen quad into the shadow framebuffer, then the
                    // default framebuffer is restored for the next partition's shadow pass.
                    api.execute(Command.framebuffer(SHADOWMAP_FRAMEBUFFER_SHADOW));

                    // shadowPass counts only the partitions actually rendered. Pass 0 replaces the
                    // framebuffer contents, and every later pass is blended additively on top.
                    shadowMap.accumulate(renderer, proj, view, frameBuffer, shadowPass++);

                    api.execute(Command.framebuffer(null));

                    if (debugModeOneFrustum) {
                        break;
                    }
                }
            }
        }

        /**
         * frustumID is stored as debugPartition; pass -1 to render all partitions.
         */
        public void setDebugMode(boolean debugMode, int frustumID) {
            this.debugMode = debugMode;
            this.debugPartition = frustumID;
        }

        /**
         * Stores the light and the boundables that the next execute uses for fitting and caster
         * culling.
         */
        public void update(Light light, Array<IBoundable> boundables) {
            this.light = light;
            this.boundables = boundables;
        }

        @Override
        public void register(PipelinePluginApi api) {
        }

        @Override
        public void unregister(PipelinePluginApi api) {
        }
    }

    /**
     * Filter modes. init emits the name as an SM_<NAME> define (evsm gives SM_EVSM) and selects
     * the moment encoding and the channel count of the filter targets. ssm and pcf sample depth
     * directly; vsm, esm, sevsm and evsm store transformed depths.
     */
    public enum ShadowFilter {

        ssm, pcf, vsm, esm, sevsm, evsm
    }

    /**
     * Maps a value in [0,1] to [-1000,1000], for example 0.75 becomes (1.5 - 1) * 1000 = 500. The
     * same 1000 is compiled into the tight-box compute shader as FLOAT_QUANTIZE_MAX, and update
     * applies this to every box coordinate read back from it.
     */
    private static float scaleDepth(float depth) {
        return (2.0f * depth - 1.0f) * 1000;
    }

    /**
     * When true together with a directional light, SM_PARALLELTEST is added to the fragment
     * shader; changing the light type then marks the shader dirty.
     */
    public static boolean PARALLEL_TEST = false;
    /**
     * When true, update maps and unmaps the storage buffer right after the reduction pass.
     */
    public static boolean AMD_WORKAROUND = false;
    /**
     * Sampler bindings rebuilt on every accumulate call, then cleared again at its end.
     */
    private final SamplerState samplers = new SamplerState();
    /**
     * Additive blending, used for every accumulation pass after the first.
     */
    private final RenderState blendState = new RenderState();
    /**
     * Persistent batch holding one quad from (-1,-1) to (1,1), drawn as the full-screen pass in
     * accumulate.
     */
    private final Batch quadBatch;
    private int shadowMapSamples;
    private ShadowMapCommand command;
    /**
     * Filter that turns the raw depth sample into the stored moment format, or only resolves
     * multisampling for ssm and pcf; null when not needed.
     */
    private Filter sampleFilter;
    private boolean shadowMapMipmap;
    /**
     * Separable blur applied after the sample filter; it exists only when blurSize > 1.
     */
    private Filter blurFilter;
    /**
     * Whether the camera was orthographic when the compute shaders were built; a change marks the
     * partitions dirty so they get the CAM_ORTHO define.
     */
    private boolean perspectiveOrtho;
    private ShadowFilter shadowFilter;
    /**
     * Set by the blur, filter and sample setters; init then destroys and rebuilds the filters and
     * targets and marks the depth attachment for recreation.
     */
    private boolean filterDirty;
    private int shadowMapSize;
    private Filter.Kernel blurKernel;
    private int shadowMapAniso;
    /**
     * Set by changes to filter, size, anisotropy or mipmap; init then recompiles the fragment
     * shader, whose defines depend on these values.
     */
    private boolean shaderDirty;
    private int blurSize;
    private Framebuffer framebuffer;
    private boolean directional;
    private Shader shadowShader;
    private RenderTarget shadowTarget, blurTarget;
    /**
     * targetsDirty recreates the depth attachment with the current sample count. partitionsDirty
     * rebuilds the compute shaders, because the partition count and camera mode are compiled into
     * them.
     */
    private boolean targetsDirty, partitionsDirty;

    // --------------------------------------------------------------------------------------
    // Calculate Shadow Box (Compute Shader)                                              --
    // --------------------------------------------------------------------------------------
    // clear shader
    private ComputeShader clearShader;
    // reduction shader
    private ComputeShader reductionShader;
    /**
     * Uniforms of the compute passes, reassigned each time init rebuilds the compute shaders.
     */
    private ShaderUniform<Vec2> reductionSizeUniform;
    // depth partition shader
    private ComputeShader partitionShader;
    private ShaderUniform<Vec2> logPartitionPlaneUniform;
    // tight box shader
    private ComputeShader tightBoxShader;
    private ShaderUniform<Vec2> tightBoxPlaneUniform;
    private ShaderUniform<Mat4x4> projInvComputeUniform;
    private ShaderUniform<Mat4x4> viewInvUniform;
    private ShaderUniform<Mat4x4Array> viewInvArrayUniform;
    private ShaderUniform<Vec2> tightBoxSizeUniform;
    /**
     * GL name of the shader storage buffer the compute passes write into; 0 when none exists.
     */
    private int boxBuffer;
    /**
     * Buffer size in bytes; init sets it to (24 + 8) * 4 = 128, which is 32 floats.
     */
    private int boxBufferSize;
    /**
     * Box floats read back from the buffer: three floats of minimum for each of four partitions,
     * then three floats of maximum for each.
     */
    private float[] boxData;
    /**
     * True only when the storage buffer and all four compute shaders loaded; otherwise update
     * falls back to the CPU depth read-back.
     */
    private boolean computeReady;
    /**
     * Set from the light type in update. When true, the CPU fit builds the boxes in the light's
     * view space instead of world space.
     */
    private boolean partitionBoxInLightSpace;

    // --------------------------------------------------------------------------------------
    // Accumulate Shadow Map (Deferred Shading State + Fragment Shader)                  --
    // --------------------------------------------------------------------------------------
    private boolean derivativeEnabled, derivativeAccurate;
    /**
     * Light direction in camera eye space, refreshed by update for directional lights and sent
     * each accumulate.
     */
    private Vec3 lightDir = new Vec3();
    private ShaderUniform<Mat4x4> projInvUniform;
    /**
     * Camera projection mode the current fragment shader was compiled for; init compares it to
     * detect a needed rebuild.
     */
    private boolean cameraOrtho;
    private ShaderUniform<Vec3> lightDirUniform;
    private ShaderUniform<Mat4x4> eyeToLightUniform;
    private ShaderUniform<Vec2> planeUniform;
    /**
     * Light type the current fragment shader was compiled for; it matters only while PARALLEL_TEST
     * is set.
     */
    private boolean directionalShader;
    private ShaderUniform<Vec2> gbufferStepUniform;
    private ShaderUniform<Vec2> partitionUniform;

    // per-partition light matrices, boxes and depths
    private Mat4x4[] lightViews, lightProjs;
    /**
     * Per-partition box of visible pixels; its space depends on the fitting path, and the light
     * fitting then rewrites it in place.
     */
    private Box[] partitionBoxes;
    private int numPartitions;
    /**
     * Five entries hold the partition bounds: with n partitions, entries 0 to n are used, and
     * partition i spans entries i and i+1.
     */
    private float[] partitionDepths;
    /**
     * Inverse of the camera view matrix, maps eye space to world space.
     */
    private Mat4x4 invMatrix;
    /**
     * Per-partition transform from eye space into the space where the CPU fit builds its boxes.
     */
    private Mat4x4[] partitionMatrices;
    private Vec3[] corners;
    /**
     * Partition chosen by the last start call, read by accumulate for its light matrices and depth
     * range.
     */
    private int currentPartition;

    public ShadowMap() {
        // Four slots are allocated for everything indexed by partition, matching the clamp in
        // setNumPartitions.
        lightViews = Mat4x4.allocate(4);
        lightProjs = Mat4x4.allocate(4);
        partitionBoxes = new Box[]{Box.empty(), Box.empty(), Box.empty(), Box.empty()};
        partitionDepths = new float[5];
        invMatrix = new Mat4x4();
        partitionMatrices = Mat4x4.allocate(4);
        corners = new Vec3[]{new Vec3(), new Vec3(), new Vec3(), new Vec3(), new Vec3(), new Vec3(), new Vec3(), new Vec3()};

        // The setters run on fields still at their defaults, so the first init marks the shader,
        // filters and compute partitions dirty. The default anisotropy of 16 also turns on the
        // derivative path.
        setFilter(ShadowFilter.ssm);
        setBlurFilter(Filter.Kernel.gaussian);
        setBlurSize(1);
        setNumPartitions(4);
        setShadowMapSize(1024);
        setShadowMapSamples(1);
        setShadowMapMipmap(false);
        setShadowMapAniso(16);

        framebuffer = new Framebuffer();

        // Quad with edges of length 2 placed at (-1,-1), so it covers normalized device
        // coordinates exactly.
        quadBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, true, false,
                new IShapeRepresentation[]{
                    new Quad(new Vec3(2, 0, 0), new Vec3(0, 2, 0), Vec2.ZERO).at(new Vec3(-1, -1, 0))
                }
        );

        blendState.blending = TextureID.AlphaMode.Additive;

        // camera
        projInvUniform = new ShaderUniform<>("projInv", ShaderType.mat4);
        // light
        eyeToLightUniform = new ShaderUniform<>("eyeToLightCS", ShaderType.mat4);
        // environment
        gbufferStepUniform = new ShaderUniform<>("gbufferStep", ShaderType.vec2);
        planeUniform = new ShaderUniform<>("plane", ShaderType.vec2);
        partitionUniform = new ShaderUniform<>("partitionRange", ShaderType.vec2); // "partition" is a reserved word of GLSL

        lightDirUniform = new ShaderUniform<>("lightDir", ShaderType.vec3);
    }

    /**
     * Inserts a define line right after the line holding "#version" or the last "extension",
     * whichever comes later. For "#version 430\nvoid main(){}" with PASS_CLEAR this gives
     * "#version 430\n#define PASS_CLEAR\nvoid main(){}".
     */
    private static String insertDefine(String code, String define) {
        int index = MathFunc.max(code.indexOf("#version"), code.lastIndexOf("extension"));

        if (index >= 0) {
            index = code.indexOf("\n", index + 1);
        }

        if (index >= 0) {
            StringBuilder builder = new StringBuilder(code);
            builder.insert(index + 1, "#define " + define + "\n");
            return builder.toString();
        } else {
            return "#define " + define + "\n#line 0\n" + code;
        }
    }

    // ------------------------------------------------------------------------------
    private void endShadowPass(IGLApi gl_api) {
        // Closes the shadow pass opened by start: pops the pushed light projection and view,
        // re-enables color writes and unbinds the shadow framebuffer.
        IGL gl = gl_api.getGL();
        GLc c = gl.getGLc();

        MatrixStack proj = c.getProjection();
        MatrixStack view = c.getModelview();

        proj.pop();
        view.pop();

        gl.glColorMask(true, true, true, true);
        framebuffer.end(gl);
    }
    // --------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------
    private final void fitPerspectiveDepthBoxes(IGLApi api, RenderTarget depth, PerspectiveProjection perspective, Mat4x4 view, Light light) {
        // CPU path of update. It reads the whole depth buffer, finds the depth range of
        // non-background pixels, splits it logarithmically into partitions, and grows each
        // partition's box with the unprojected position of every pixel that falls in it.
        IGL gl = api.getGL();
        LocalMemory tls = LocalMemory.get();
        invMatrix.inverse(view);

        boolean lightDirectional = light.getLightType().isDirectional();
        int width = depth.getWidth();
        int height = depth.getHeight();
        float depthMin = 1.0f;
        float depthMax = 0.0f;

        // Taken from BufferPool with width * height floats; update brackets this call with push
        // and pop so the buffer returns to the pool.
        FloatBuffer depthbuffer = BufferPool.useFloatBuffer(width * height);
        // Temporary framebuffer with only the depth target attached, so glReadPixels can read its
        // depth; it is destroyed right after the read.
        Framebuffer framebuffer = new Framebuffer();

        // read the depth pixels (GL_DEPTH_COMPONENT, GL_FLOAT) to bound near and far of the partitions
        framebuffer.attach(gl, depth, GLEnums.Attachment.Depth);
        framebuffer.init(gl, width, height);
        framebuffer.start(gl);
        gl.glReadPixels(0, 0, width, height, IGL.GL_DEPTH_COMPONENT, IGL.GL_FLOAT, depthbuffer);
        framebuffer.end(gl);
        framebuffer.dettach(gl, GLEnums.Attachment.Depth);

        framebuffer.destroy(api);

        // scan the depth pixel array for the max and min value
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float d = depthbuffer.get(y * width + x);
                // Depth 1.0 marks background pixels and is ignored. If every pixel is background,
                // depthMin stays 1 and depthMax stays 0, and no box is grown.
                if (d != 1.0f) {
                    depthMin = MathFunc.min(depthMin, d);
                    depthMax = MathFunc.max(depthMax, d);
                }
            }
        }

        // near and far of the visible pixels in view space
        float partNear = -perspective.depthToZ(depthMin);
        float partFar = -perspective.depthToZ(depthMax);
        // logarithmic split of the depth range
        partitionDepths[0] = partNear;
        for (int i = 1; i < numPartitions; i++) {
            float value = 0;

            // Entry i is near * (far / near)^(i / n). For near 1, far 100 and four partitions the
            // bounds become 1, 3.16, 10, 31.6 and 100, so nearer partitions cover shorter depth
            // spans.
            value = partNear * MathFunc.pow(partFar / partNear, (float) i / numPartitions);

            partitionDepths[i] = value;
        }
        partitionDepths[numPartitions] = partFar;

        Mat4x4[] matrices = partitionMatrices;
        for (int i = 0; i < numPartitions; i++) {
            Box box = partitionBoxes[i];
            // Each box starts inverted (min at the largest value, max at the smallest), so the
            // first min/max with a pixel replaces both.
            box.getMin().set(Vec3.MAX_VALUE);
            box.getMax().set(Vec3.MIN_VALUE);
            Mat4x4 m = matrices[i];

            // For directional lights the boxes are built in the light's view space. The light view
            // of each partition is set here to look from the origin along the light direction.
            if (partitionBoxInLightSpace) {
                assert lightDirectional;

                Vec3 pos = tls.vec_1;
                Vec3 dir = tls.vec_2;
                Vec3 up;

                pos.setZero();
                dir.set(light.getPositionOrDirection());
                // Uses the Z axis as up when the light direction is within about 2.6 degrees of
                // the Y axis, since a lookAt with an almost parallel up vector is degenerate.
                up = MathFunc.abs(dir.dot(Vec3.AXIS_Y)) >= 0.999f ? Vec3.AXIS_Z : Vec3.AXIS_Y;

                Mat4x4 lightView = getLightView(i);

                lightView.lookAt(pos, dir, up);

                // Eye space to world with invMatrix, then world to light view.
                m.multiply(lightView, invMatrix);
            } else {
                m.set(invMatrix);
            }
        }

        Mat4x4 invProj = tls.mtx_1;

        invProj.inverse(perspective.getMatrix());

        for (int y = 0; y < height; y++) {
            // Pixel rows map to [-1,1], for example with height 1080 row 0 gives -1 and row 1079
            // gives 1.
            float fy = (float) y / (height - 1) * 2.0f - 1.0f;

            for (int x = 0; x < width; x++) {
                float d = depthbuffer.get(y * width + x);

                if (d != 1.0f) {
                    float fx = (float) x / (width - 1) * 2.0f - 1.0f;
                    float fz = perspective.depthToZ(d);

                    int p;
                    // Walks down from the last partition to the first whose lower bound the
                    // pixel's distance reaches. With bounds 1, 3.16, 10, 31.6 and 100, a pixel at
                    // distance 12 lands in partition 2; anything below the second bound stays in
                    // partition 0.
                    for (p = numPartitions - 1; p > 0; --p) {
                        if (-fz >= partitionDepths[p]) {
                            break;
                        }
                    }

                    Box box = partitionBoxes[p];
                    Mat4x4 m = matrices[p];

                    Vec3 min = box.getMin();
                    Vec3 max = box.getMax();

                    Vec3 v = tls.vec_1;
                    // Point on the pixel's view ray at NDC depth 0; only its direction matters,
                    // because the next steps rescale it.
                    v.set(fx, fy, 0);

                    invProj.multiply(v, v);
                    // scale the view ray to the pixel's view space depth
                    v.multiply(fz / v.z);
                    m.multiply(v, v);

                    // Grows the partition's box with the transformed point.
                    min.min(min, v);
                    max.max(max, v);
                }
            }
        }
    }

    // ------------------------------------------------------------------------------
    private final void fitOrthoPartitions(Array<IBoundable> boundables, Light light) {
        // Directional-light fit. For each partition, it moves the light camera to the centre of
        // the box's near face, sets a tight orthographic projection around the box, and extends
        // the near side over visible casters in the light's path. It relies on the boxes being in
        // light view space and on getLightView(i) still holding the origin-based light view from
        // the fitting stage.
        LocalMemory tls = LocalMemory.get();

        for (int i = 0; i < numPartitions; i++) {
            Mat4x4 proj = getLightProj(i);
            Mat4x4 view = getLightView(i);
            Box boundingBox = partitionBoxes[i];

            Vec3 pos;
            Vec3 dir;
            Vec3 minCorner = boundingBox.getMin();
            Vec3 maxCorner = boundingBox.getMax();

            Plane plane = tls.plane;
            Vec3 up;
            Vec3 center;

            center = tls.vec_1;
            dir = tls.vec_2;
            // pos and center are the same vector, so the later transform of pos also moves center.
            pos = center;

            dir.set(light.getPositionOrDirection());
            up = MathFunc.abs(dir.dot(Vec3.AXIS_Y)) >= 0.999f ? Vec3.AXIS_Z : Vec3.AXIS_Y;

            boundingBox.getCenter(center);
            // The centre's z is moved to the box's max z, so the new camera sits on that face of
            // the box.
            center.z = maxCorner.z;

            // transform to box center - view
            minCorner.subtract(minCorner, center);
            // Makes the corners relative to that face centre, which matches the space of the
            // re-aimed light view below.
            maxCorner.subtract(maxCorner, center);

            Mat4x4 m = tls.mtx_1;
            m.inverse(view);
            // Converts the centre from light view space back to world space using the light view
            // set during box fitting.
            m.transform(pos, pos);

            dir.add(dir, pos);
            // Re-aims the light view from the world-space face centre along the light direction,
            // keeping the same up choice as the fitting stage.
            view.lookAt(pos, dir, up);

            // Plane through the camera with normal pos - dir, which is the negated light
            // direction.
            plane.setFromNormal(dir.subtract(pos, dir), pos);

            Frustum frustum = tls.frustum;
            // Temporary projection whose depth reaches 1e9 units back from the face, so the
            // frustum test below accepts objects far along the light direction.
            proj.setOrthographicProjection(minCorner.x, maxCorner.x, minCorner.y, maxCorner.y, maxCorner.z - 1.0e9f, maxCorner.z);
            frustum.update(proj, view);

            // Starts at the lowest float, so any visible volume's distance replaces it.
            float z = -3.4028235e38f;
            for (IBoundable boundable : boundables) {
                IVolume volume = boundable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
                if (volume != null) {
                    if (volume.insideFrustum(frustum)) {
                        // Keeps the largest distance to the plane among axis-aligned volumes
                        // inside the temporary frustum; volumes that return null are skipped.
                        z = MathFunc.max(z, volume.distanceToPlane(plane, false));
                    }
                }
            }
            // The result is never positive; it is 0 when the largest distance is negative, or when
            // no volume was found.
            z = MathFunc.min(0f, MathFunc.min(0f, -z));

            final float epsilon = 0.05f;
            // Final projection: the x range is the box, the y range is padded by 0.05, and the
            // near and far values combine the clamped caster distance with the box depth and pad
            // each by 0.05.
            proj.setOrthographicProjection(minCorner.x, maxCorner.x, minCorner.y - epsilon, maxCorner.y + epsilon, z + maxCorner.z - epsilon, -minCorner.z + epsilon);
        }
    }

    /**
     * Derives the plane uniform from the depth terms of the projection.
     *
     * @return true if the projection is orthographic.
     */
    private static boolean setPartitionPlane(ShaderUniform<Vec2> value, Mat4x4 proj) {
        // An orthographic projection has m[11] equal to 0, while a perspective one has -1 there.
        // The returned pair turns window depth d into eye-space z.
        boolean orthographic = proj.m[11] == 0.0f;
        float x, y;

        if (orthographic) {
            // Orthographic: z = x + d * y. For near 1 and far 3, m[10] = -1 and m[14] = -2, giving
            // y = -2 and x = -1; then d = 0 gives -1 and d = 1 gives -3.
            y = 2.0f / proj.m[10];
            x = (1.0f / ((proj.m[14] + 1.0f) / (1.0f - proj.m[14]) + 1.0f) - 1.0f) * y;
        } else {
            // Perspective: z = y / (d + x), with x = (m[10] - 1) / 2 and y = -m[14] / 2. For near
            // 1 and far 3, m[10] = -2 and m[14] = -3, giving x = -1.5 and y = 1.5; then d = 0
            // gives -1 and d = 1 gives -3.
            x = proj.m[10] - 1.0f / ((1.0f - proj.m[10]) / (proj.m[10] + 1.0f) + 1.0f);
            y = -proj.m[14] / 2.0f;
        }

        value.setValue(LocalMemory.get().vec2_1.set(x, y));

        return orthographic;
    }

    // ------------------------------------------------------------------------------
    private void applyFilters(IGLApi gl_api) {
        // Starts from the raw depth attachment and replaces the source with shadowTarget after
        // each filter that runs, so getShadowMap and the mipmap step see the final result.
        IGL gl = gl_api.getGL();
        RenderTarget target = framebuffer.getRenderTarget(GLEnums.Attachment.Depth);

        // filter the sample
        if (sampleFilter != null) {
            // The sample filter reads the depth texture, with no temporary target, and writes its
            // encoded output into shadowTarget.
            sampleFilter.blur(gl_api, target, null, shadowTarget);
            target = shadowTarget;
        }

        // blur the filtered shadow map
        if (blurFilter != null) {
            // The blur uses blurTarget as its intermediate and writes the result back into
            // shadowTarget.
            blurFilter.blur(gl_api, target, blurTarget, shadowTarget);
            target = shadowTarget;
        }

        // mipmap generation
        if (shadowMapMipmap) {
            // Mipmaps are built on whichever target holds the final shadow map; init set its min
            // filter to GL_LINEAR_MIPMAP_NEAREST when mipmapping is on.
            TextureID texture = target.getTexture();

            texture.bind(gl);
            gl.glGenerateMipmap(texture.target);
            texture.unbind(gl);
        }
    }
    // --------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------
    private final void fitPerspectivePartitions(Array<IBoundable> boundables, Light light) {
        // Perspective fit for lights with a position. For each partition, it aims a camera from
        // the light at the box, measures the angular extent of the box's eight corners vertically
        // and then horizontally, recentres the aim on each extent, and sets the fov and aspect to
        // cover it. Near and far come from the box distances, with near pulled in over visible
        // casters.
        LocalMemory tls = LocalMemory.get();

        // Scratch vectors taken from MemoryStack; every one is freed after the loop, and the take
        // and free counts must stay equal.
        Vec3 eye = MemoryStack.useVec3();
        Vec3 target = MemoryStack.useVec3();
        Vec3 up = MemoryStack.useVec3();
        Vec3 left = MemoryStack.useVec3();
        Vec3 forward = MemoryStack.useVec3();
        Vec3 vec = MemoryStack.useVec3();

        for (int i = 0; i < numPartitions; i++) {
            Mat4x4 proj = getLightProj(i);
            Mat4x4 view = getLightView(i);

            Box boundingBox = partitionBoxes[i];

            Vec3 min = boundingBox.getMin();
            Vec3 max = boundingBox.getMax();

            eye.set(light.getPositionOrDirection());
            boundingBox.getCenter(target);

            view.lookAt(eye, target, Vec3.AXIS_Y);
            view.getLookAtForward(forward);
            view.getLookAtUp(up);
            view.getLookAtLeft(left);

            // the eight corners of the box (needed for the following angle calculation)
            corners[0].set(min.x, min.y, min.z);
            corners[1].set(min.x, min.y, max.z);
            corners[2].set(min.x, max.y, min.z);
            corners[3].set(min.x, max.y, max.z);
            corners[4].set(max.x, min.y, min.z);
            corners[5].set(max.x, min.y, max.z);
            corners[6].set(max.x, max.y, min.z);
            corners[7].set(max.x, max.y, max.z);

            float upAngle = -3.4028235e38f;
            float downAngle = Float.MAX_VALUE;
            for (int k = 0; k < 8; k++) {
                Vec3 point = corners[k];
                Plane plane = tls.plane;
                Line line = tls.line;

                // Projects the corner onto the plane spanned by up and forward through the eye.
                // Its components along up and forward give the corner's vertical angle atan(up /
                // forward).
                plane.setFromDirections(up, forward, eye);
                plane.projectPoint(vec, point);

                float d1 = line.setDirection(eye, up).distanceAlongLine(vec);
                float d2 = line.setDirection(eye, forward).distanceAlongLine(vec);

                float angle = MathFunc.atan(d1 / d2);
                downAngle = MathFunc.min(downAngle, angle);
                upAngle = MathFunc.max(upAngle, angle);
            }

            // Vertical fov is the full angular spread. For corner angles from -0.2 to 0.3 radians
            // this is 0.5 rad, about 28.6 degrees, and the new aim is tilted by the middle angle,
            // 0.05 rad.
            float fovAngle = upAngle - downAngle;
            float fovy = MathFunc.toDegrees(fovAngle);
            float angle = (downAngle + upAngle) / 2;
            // target = eye + up * sin(angle) + forward * cos(angle), a unit step from the eye in
            // the recentred direction.
            target.addScale(eye, up, MathFunc.sin(angle));
            target.addScale(target, forward, MathFunc.cos(angle));

            view.lookAt(eye, target, Vec3.AXIS_Y);
            view.getLookAtForward(forward);
            view.getLookAtLeft(left);

            // Repeats the measurement in the left-forward plane of the re-aimed view to get the
            // horizontal spread.
            float leftAngle = Float.MAX_VALUE;
            float rightAngle = -3.4028235e38f;
            for (int k = 0; k < 8; k++) {
                Vec3 point = corners[k];
                Plane plane = tls.plane;
                Line line = tls.line;

                plane.setFromDirections(left, forward, eye);
                plane.projectPoint(vec, point);

                float d1 = line.setDirection(eye, left).distanceAlongLine(vec);
                float d2 = line.setDirection(eye, forward).distanceAlongLine(vec);

                float sideAngle = MathFunc.atan(d1 / d2);
                leftAngle = MathFunc.min(leftAngle, sideAngle);
                rightAngle = MathFunc.max(rightAngle, sideAngle);

            }
            angle = (leftAngle + rightAngle) / 2;
            target.addScale(eye, forward, MathFunc.cos(angle));
            // target = eye + forward * cos(angle) + left * sin(angle), which recentres the aim
            // horizontally.
            target.addScale(target, left, MathFunc.sin(angle));

            view.lookAt(eye, target, Vec3.AXIS_Y);
            view.getLookAtForward(forward);

            // Aspect is the ratio of the half-angle tangents, so the horizontal extent covers the
            // measured side angles at the chosen vertical fov.
            float aspect = MathFunc.tan((rightAngle - leftAngle) / 2) / MathFunc.tan(fovAngle / 2);

            Plane fittedUpBoundingPlane = tls.plane.setFromNormal(forward, eye);
            // Near and far are the distances of the box's nearest and farthest point from the
            // camera plane facing forward.
            float near = boundingBox.distanceToPlane(fittedUpBoundingPlane, true);
            float far = boundingBox.distanceToPlane(fittedUpBoundingPlane, false);
            float boundingNear = Float.MAX_VALUE;
            Frustum frustum = tls.frustum;
            Plane boundingPlane = tls.plane;

            // Temporary projection from 0.1 up to the box's near distance; its frustum selects the
            // volumes between the light and the box.
            proj.setPerspectiveProjection(fovy, aspect, 0.1f, near);
            frustum.update(proj, view);
            boundingPlane.setFromNormal(forward, eye);

            for (IBoundable boundable : boundables) {
                IVolume volume = boundable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
                if (volume != null) {
                    if (volume.insideFrustum(frustum)) {
                        boundingNear = MathFunc.min(boundingNear, volume.distanceToPlane(boundingPlane, true));
                    }
                }
            }

            // Near becomes the smaller of the box distance and the nearest visible volume, but
            // never below 0.1.
            near = MathFunc.max(MathFunc.min(near, boundingNear), 0.1f);
            proj.setPerspectiveProjection(fovy, aspect, near, far);
        }

        MemoryStack.freeVec3(eye);
        MemoryStack.freeVec3(target);
        MemoryStack.freeVec3(up);
        MemoryStack.freeVec3(left);
        MemoryStack.freeVec3(forward);
        MemoryStack.freeVec3(vec);
    }

    /**
     * Destroys both filters and both render targets and nulls them; the next filter rebuild in
     * init recreates what the current settings need.
     */
    private final void destroyTargets(IGLApi gl_api) {
        if (sampleFilter != null) {
            sampleFilter.destroy(gl_api);
            sampleFilter = null;
        }

        if (blurFilter != null) {
            blurFilter.destroy(gl_api);
            blurFilter = null;
        }

        if (blurTarget != null) {
            blurTarget.destroy(gl_api);
            blurTarget = null;
        }

        if (shadowTarget != null) {
            shadowTarget.destroy(gl_api);
            shadowTarget = null;
        }
    }

    // ------------------------------------------------------------------------------
    private final void unloadShaders(IGLApi gl_api) {

        // Unloads the four compute shaders and deletes the storage buffer, resetting its name to
        // 0. init calls this before rebuilding them, and destroy calls it at teardown.
        if (clearShader != null) {
            clearShader.unload(gl_api);
            clearShader = null;
        }

        if (reductionShader != null) {
            reductionShader.unload(gl_api);
            reductionShader = null;
        }

        if (partitionShader != null) {
            partitionShader.unload(gl_api);
            partitionShader = null;
        }

        if (tightBoxShader != null) {
            tightBoxShader.unload(gl_api);
            tightBoxShader = null;
        }

        IGL gl = gl_api.getGL();

        if (boxBuffer != 0) {
            gl.glDeleteBuffer(boxBuffer);
            boxBuffer = 0;
        }
    }
    // --------------------------------------------------------------------------------------

    public void accumulate(Renderer renderer, Mat4x4 projection, Mat4x4 modelview, Framebuffer gbuffer, int pass) {
        // Draws the current partition's shadow term over the screen. It computes the uniforms from
        // the camera, the G-buffer size and the partition's light matrices, binds the shadow map
        // and depth textures, and renders the full-screen quad with the shadow shader.
        LocalMemory tls = LocalMemory.get();
        // Gbuffer
        RenderTarget derivative = GBuffer.getDerivative(gbuffer);
        RenderTarget depth = GBuffer.getDepth(gbuffer);

        RenderTarget shadowMap = getShadowMap();
        // Both the shadow map and the G-buffer depth must be valid, and the derivative target too
        // when the shader was built to read it; otherwise an IllegalArgumentException is thrown
        // before any state changes.
        boolean init = shadowMap.isValid() && depth.isValid();

        if (derivativeEnabled && derivativeAccurate) {
            init &= derivative.isValid();
        }

        if (!init) {
            throw new IllegalArgumentException();
        }
        
        Mat4x4 m = tls.mtx_1;

        m.inverse(projection);
        // The inverse camera projection lets the shader rebuild eye-space positions from G-buffer
        // depth.
        projInvUniform.setValue(m);

        setPartitionPlane(planeUniform, projection);
        // Widens the partition's depth range by 0.05 on each side, for example bounds 10 and 31.6
        // become 9.95 and 31.65.
        partitionUniform.setValue(tls.vec2_1.set(partitionDepths[currentPartition] - 0.05f, partitionDepths[currentPartition + 1] + 0.05f));

        // Size of one G-buffer texel in texture coordinates, for example 1 / 1920 horizontally.
        float stepX = 1.0f / depth.getWidth();
        float stepY = 1.0f / depth.getHeight();

        gbufferStepUniform.setValue(tls.vec2_1.set(stepX, stepY));

        m = tls.mtx_1;
        m.inverse(modelview);
        // Chain from camera eye space to the light's clip space: inverse camera view to world,
        // then the partition's light view, then its projection.
        m.multiply(getLightView(currentPartition), m);
        m.multiplyProjectionModelview(getLightProj(currentPartition), m);

        Mat4x4 m1 = tls.mtx_2;
        // Bias matrix that scales by 0.5 and offsets by 0.5, mapping clip coordinates in [-1,1] to
        // texture coordinates in [0,1].
        m1.setIdentity();
        m1.m[0] = 0.5f;
        m1.m[5] = 0.5f;
        m1.m[10] = 0.5f;
        m1.m[15] = 1.0f;
        m1.m[12] = 0.5f;
        m1.m[13] = 0.5f;
        m1.m[14] = 0.5f;

        m.multiply(m1, m); // eye space -> texture space
        eyeToLightUniform.setValue(m);

        lightDirUniform.setValue(lightDir);

        // bind shader samplers
        samplers.bindSampler("shadowMapTex", shadowMap.getTexture());
        samplers.bindSampler("depthTex", depth.getTexture());

        if (derivativeEnabled && derivativeAccurate) {
            samplers.bindSampler("derivativeTex", derivative.getTexture());
        }
        // use blending from second pass

        boolean firstPass = pass == 0;

        // The first pass uses the default state and overwrites the target; later passes add onto
        // it with blendState.
        if (firstPass) {
            renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
        } else {
            renderer.setRenderState(blendState);
        }

        // render using shader
        renderer.getSamplerState().bindSamplers(samplers);
        // Samplers are bound only around this draw and unbound right after.
        renderer.render(quadBatch, null, shadowShader, 1);
        renderer.getSamplerState().unbindSamplers(samplers);

        // reset render state
        if (!firstPass) {
            renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
        }

        samplers.unbindSamplers();
    }

    @Override
    public void destroy(IGLApi gl_api) {
        // Frees and destroys the quad batch, the shadow shader, the framebuffer, the filter
        // targets and the compute resources.
        quadBatch.free();
        quadBatch.destroy(gl_api);

        if (shadowShader != null) {
            shadowShader.unload(gl_api);
            shadowShader = null;
        }

        framebuffer.destroy(gl_api);
        destroyTargets(gl_api);

        unloadShaders(gl_api);
    }

    public void end(IGLApi gl_api) {
        // Same post-pass steps as the command loop runs after drawing: close the shadow pass, then
        // run the filters.
        endShadowPass(gl_api);
        applyFilters(gl_api);
    }

    public Filter.Kernel getBlurFilter() {
        return blurKernel;
    }

    public int getBlurSize() {
        return blurSize;
    }

    /**
     * Created lazily once and reused, so the command always drives this same instance.
     */
    public ShadowMapCommand getCommand() {
        if (command == null) {
            command = new ShadowMapCommand(this);
        }
        return command;
    }

    public ShadowFilter getFilter() {
        return shadowFilter;
    }

    public final Mat4x4 getLightProj(int partition) {
        return lightProjs[partition];
    }

    public final Mat4x4 getLightView(int partition) {
        return lightViews[partition];
    }

    /**
     * Sums the framebuffer and the optional blur and shadow targets; missing targets count as 0.
     */
    public int getMemoryUsage() {
        int usage = 0;

        usage += framebuffer.getMemoryUsage();
        usage += blurTarget == null ? 0 : blurTarget.getMemoryUsage();
        usage += shadowTarget == null ? 0 : shadowTarget.getMemoryUsage();

        return usage;
    }

    public int getNumPartitions() {
        return numPartitions;
    }

    public final Box getPartitionBox(int partition) {
        return partitionBoxes[partition];
    }

    public final float getPartitionFar() {
        return partitionDepths[getNumPartitions() - 1];
    }

    public final float getPartitionNear() {
        return partitionDepths[0];
    }

    /**
     * Returns the shadow map rendertarget.
     *
     * @return shadow map rendertarget.
     */
    public RenderTarget getShadowMap() {
        // Filtered maps live in shadowTarget. Without any filter, the framebuffer's depth
        // attachment itself is the shadow map.
        RenderTarget target = framebuffer.getRenderTarget(GLEnums.Attachment.Depth);

        if (shadowTarget != null) {
            target = shadowTarget;
        }

        return target;
    }

    /**
     * Returns the shadow map multisample.
     *
     * @return the shadow map multisample.
     */
    public int getShadowMapSamples() {
        return shadowMapSamples;
    }

    public int getShadowMapSize() {
        return shadowMapSize;
    }

    /**
     * Lazily builds, based on the dirty flags and mode changes, the compute shaders, the fragment
     * shader, the filters and the targets, then sizes every target to shadowMapSize. Texture
     * parameters are set only when something was rebuilt. Returns whether the framebuffer and the
     * existing targets initialised.
     */
    public final boolean init(IGLApi gl_api, Light light, Mat4x4 proj) {
        IGL gl = gl_api.getGL();

        // This local shadows the field of the same name; the field changes only after a compute
        // rebuild.
        boolean perspectiveOrtho = proj.m[11] == 0.0f;
        boolean directional = light.getLightType().isDirectional();
        boolean buildTargets = false;

        // calculate box with compute shader
        if (computeReady && (this.perspectiveOrtho != perspectiveOrtho || this.directional != directional)) {
            this.partitionsDirty = true;
        }

        // The fragment shader needs rebuilding when the camera mode differs from the one it was
        // compiled with, and with PARALLEL_TEST also when the light type differs.
        this.shaderDirty |= this.cameraOrtho != perspectiveOrtho || (PARALLEL_TEST && this.directionalShader != directional);

        // --------------------------------------------------------------------------------------
        // Build Shadow Box (Compute Shader)                                                    --
        // --------------------------------------------------------------------------------------      
        
        computeBuild:
        if (partitionsDirty) {
            partitionsDirty = false;
            
            IGL compGL = gl_api.getGL();
            // computeReady stays false unless every step below succeeds, so unsupported compute
            // shaders or a failed build leave update on the CPU path.
            computeReady = false;
            
            if (compGL.isSupported(GLApiExt.shaderCompute)) {
                unloadShaders(gl_api);
                
                String code;
                ShaderUniform uniform;

                try {
                    code = Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/shadowMap.csh"));
                } catch (IOException e) {
                    // A missing compute source leaves the block with computeReady false.
                    break computeBuild;
                }

                // One source file is compiled four times, each with a different PASS_ define,
                // giving the clear, reduction, partitioning and tight-box stages.
                String code_clear = insertDefine(code, "PASS_CLEAR");
                clearShader = new ComputeShader("clear", code_clear);
                clearShader.load(gl_api);
                // Source is dropped after loading to free the string.
                clearShader.setCode(null);

                String code_reduce = insertDefine(code, "PASS_REDUCTION");
                reductionSizeUniform = new ShaderUniform<>("reduceTexSize", ShaderType.vec2);
                uniform = new ShaderUniform<>("reduceTex", ShaderType.sampler2D);
                // The depth texture is read from unit 0; update binds it before running these
                // passes.
                uniform.setValue(new Int(0));
                reductionShader = new ComputeShader("minMaxReduction", code_reduce);
                reductionShader.getState().addUniform(uniform);
                reductionShader.getState().addUniform(reductionSizeUniform);
                reductionShader.load(gl_api);
                reductionShader.setCode(null);

                String code_partition = insertDefine(code, "PASS_PARTITIONING");
                if (perspectiveOrtho) {
                    code_partition = insertDefine(code_partition, "CAM_ORTHO");
                }
                
                logPartitionPlaneUniform = new ShaderUniform<>("plane", ShaderType.vec2);
                partitionShader = new ComputeShader("logPartitioning", code_partition);
                partitionShader.getState().addUniform(logPartitionPlaneUniform);
                partitionShader.load(gl_api);
                partitionShader.setCode(null);

                String code_tight = code;
                code_tight = insertDefine(code_tight, "PASS_TIGHT_BOX");
                // The partition count is compiled in, which is why setNumPartitions marks the
                // partitions dirty.
                code_tight = insertDefine(code_tight, "NUM_PARTITIONS " + numPartitions);
                code_tight = insertDefine(code_tight, "FLOAT_QUANTIZE_MAX " + 1000);
                if (perspectiveOrtho) {
                    code_tight = insertDefine(code_tight, "CAM_ORTHO");
                }

                if (directional) {
                    code_tight = insertDefine(code_tight, "VIEW_ORTHO");
                }

                tightBoxPlaneUniform = new ShaderUniform<>("plane", ShaderType.vec2);
                projInvComputeUniform = new ShaderUniform<>("projInv", ShaderType.mat4);
                viewInvUniform = new ShaderUniform<>("viewInv", ShaderType.mat4);
                viewInvArrayUniform = new ShaderUniform<>("viewInv", ShaderType.mat4, 4);
                tightBoxSizeUniform = new ShaderUniform<>("reduceTexSize", ShaderType.vec2);
                uniform = new ShaderUniform<>("reduceTex", ShaderType.sampler2D);
                uniform.setValue(new Int(0));
                tightBoxShader = new ComputeShader("tightBox", code_tight);
                tightBoxShader.getState().addUniform(uniform);
                tightBoxShader.getState().addUniform(tightBoxSizeUniform);
                tightBoxShader.getState().addUniform(tightBoxPlaneUniform);
                tightBoxShader.getState().addUniform(projInvComputeUniform);
                // A directional light gets one inverse view per partition as a four-entry array;
                // other lights use a single inverse view.
                if (directional) tightBoxShader.getState().addUniform(viewInvArrayUniform); else tightBoxShader.getState().addUniform(viewInvUniform);
                tightBoxShader.load(gl_api);
                tightBoxShader.setCode(null);

                // vec3 min and max for four partitions, plus 8 floats of partition depths and padding
                boxData = new float[24];
                // 24 box floats plus 8 more (2 header, 5 depths, 1 padding) make 32 floats, which
                // is 128 bytes.
                boxBufferSize = (boxData.length + 8) * 4;

                boxBuffer = compGL.glGenBuffer();

                compGL.glBindBuffer(IGL.GL_SHADER_STORAGE_BUFFER, boxBuffer);
                compGL.glBufferData(IGL.GL_SHADER_STORAGE_BUFFER, boxBufferSize, null, IGL.GL_DYNAMIC_DRAW);
                compGL.glBindBuffer(IGL.GL_SHADER_STORAGE_BUFFER, 0);

                this.perspectiveOrtho = perspectiveOrtho;
                this.directional = directional;

                computeReady = boxBuffer != 0 && clearShader != null && reductionShader != null && partitionShader != null && tightBoxShader != null
                        && clearShader.isLoaded() && reductionShader.isLoaded() && partitionShader.isLoaded() && tightBoxShader.isLoaded();
            }
        }
        
        // --------------------------------------------------------------------------------------
        // Build Shader (Fragment Shader)                                                     --
        // --------------------------------------------------------------------------------------
        if (shaderDirty) {
            // Any existing shader is unloaded first; if the new one fails to load, shadowShader
            // stays null and isInitialized fails.
            shaderDirty = false;

            if (shadowShader != null) {
                shadowShader.unload(gl_api);
                shadowShader = null;
            }

            // GLSL 1.30 headers are prepended when the runtime supports version 130, or when
            // derivatives are needed.
            boolean buildGLSL130 = IxleDex.get().getGlslVersion() >= 130;
            // Derivatives are needed for anisotropic or mipmapped lookups, so the default
            // anisotropy of 16 enables them.
            boolean buildDerivative = shadowMapAniso > 1 || shadowMapMipmap;
            // build source
            String shadowDefines = ShaderGenerator.N_DECOMPRESS_DEFINE;
            String vertexShader = null;
            String fragmentShader;

            shadowDefines += "#define SM_" + shadowFilter.name().toUpperCase() + "\n";
            shadowDefines += "#define SM_SIZE " + shadowMapSize + "\n";
            shadowDefines += "#define SM_PARTITIONTEST\n";
            shadowDefines += "#define SM_FRUSTUMTEST\n";
            shadowDefines += "#define SM_BACKGROUNDTEST\n";

            if (PARALLEL_TEST && directional) {
                shadowDefines += "#define SM_PARALLELTEST\n";
            }

            if (buildDerivative) {
                shadowDefines += "#define SM_DERIVATIVE\n";
                shadowDefines += "#define SM_DERIVATIVE_ACCURATE\n";
            }

            shadowDefines += "#define SM_DEPTHSCALE\n";

            // Filter-specific constants. The esm exponent 88 and the evsm exponents 42 and -38 are
            // also written into the sample filter code in the filter rebuild below, so both places
            // hold the same numbers.
            switch (shadowFilter) {
                case ssm:
                    shadowDefines += "#define SM_BIAS 1.0E-4\n";
                    shadowDefines += "#define SM_SCALE 0.999\n";
                    break;
                case pcf:
                    shadowDefines += "#define PCF_SAMPLES 3\n";
                    shadowDefines += "#define PCF_RADIUS 1.0\n";
                    shadowDefines += "#define SM_BIAS 0.006\n";
                    shadowDefines += "#define SM_SCALE 0.999\n";
                    break;
                case vsm:
                    float minVariance = 1.0E-6f;
                    shadowDefines += "#define VSM_MIN_VARIANCE " + minVariance + "\n";
                    break;
                case esm:
                    float exp = 88.0f;
                    shadowDefines += "#define ESM_EXPONENT " + MathFunc.abs(exp) + "\n";
                    break;
                case sevsm:
                case evsm: {
                    float expPos = 42;
                    float expNeg = -38;
                    float derivation = 1.0E-4f;
                    shadowDefines += "#define EVSM_EXPONENTS_POS " + expPos + "\n";
                    shadowDefines += "#define EVSM_EXPONENTS_NEG " + expNeg + "\n";
                    shadowDefines += "#define EVSM_DERIVATION " + derivation + "\n";
                    break;
                }
                default:
                    break;
            }

            shadowDefines += "#define LIGHT_BLEED 0.2\n";

            if (perspectiveOrtho) {
                shadowDefines += "#define CAM_ORTHO\n";
            }

            // Resets line numbering so that errors point into the shader file rather than into the
            // generated defines.
            shadowDefines += "#line 0\n";

            try {
                // The version header redefines attribute and varying (and, for the fragment
                // shader, texture2D and gl_FragColor) so the older-style sources compile as GLSL
                // 1.30.
                vertexShader = (buildGLSL130 | buildDerivative ? "#version 130\n#define attribute in\n#define varying out\n#line 0\n" : "")
                        + shadowDefines
                        + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuadWithView.vsh"));
                fragmentShader = (buildGLSL130 | buildDerivative ? "#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n#line 0\n" : "")
                        + shadowDefines
                        + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/shadowMap.fsh"));
            } catch (IOException e) {
                // If reading a source fails, the fragment source is null and loading is expected
                // to fail, which leaves shadowShader null.
                Log.printStack(e);
                fragmentShader = null;
            }

            Shader shader = new Shader(null, vertexShader, fragmentShader);

            {
                // --------------------------------------------------------------------------
                // camera
                ShaderUniform<Mat4x4> projInvUniform = this.projInvUniform;
                // light
                ShaderUniform<Mat4x4> eyeToLightUniform = this.eyeToLightUniform;
                // environment
                ShaderUniform<Vec2> gbufferStepUniform = this.gbufferStepUniform;
                ShaderUniform<Vec2> planeUniform = this.planeUniform;
                ShaderUniform<Vec2> partitionUniform = this.partitionUniform;
                // shadow map                  
                ShaderUniform<Int> shadowMapTex = new ShaderUniform<>("shadowMapTex", ShaderType.sampler2D);
                ShaderUniform<Int> depthTex = new ShaderUniform<>("depthTex", ShaderType.sampler2D);
                ShaderUniform<Int> derivativeTex = new ShaderUniform<>("derivativeTex", ShaderType.sampler2D);

                // Fixed texture units: shadow map 0, G-buffer depth 1, derivatives 2.
                shadowMapTex.setValue(new Int(0));
                depthTex.setValue(new Int(1));
                derivativeTex.setValue(new Int(2));
                ShaderUniform<Vec3> lightDirUniform = this.lightDirUniform;

                // --------------------------------------------------------------------------
                ShaderState shaderState = shader.getState();

                shaderState.addUniform(shadowMapTex);
                shaderState.addUniform(depthTex);
                shaderState.addUniform(derivativeTex);
                shaderState.addUniform(projInvUniform);
                shaderState.addUniform(eyeToLightUniform);
                shaderState.addUniform(planeUniform);
                shaderState.addUniform(partitionUniform);
                shaderState.addUniform(gbufferStepUniform);
                shaderState.addUniform(lightDirUniform);
            }

            if (shader.load(gl_api)) {
                shader.setVertexCode(null);
                shader.setFragmentCode(null);

                shadowShader = shader;
                cameraOrtho = perspectiveOrtho;
                directionalShader = directional;
                // The derivative flags are derived from the defines actually compiled, so
                // accumulate binds derivativeTex only when the shader was built for it.
                derivativeEnabled = shadowDefines.contains("#define SM_DERIVATIVE\n");
                derivativeAccurate = shadowDefines.contains("#define SM_DERIVATIVE_ACCURATE\n") && derivativeEnabled;
            }

            // A rebuilt shader also reapplies texture parameters, since anisotropy and mipmap
            // settings feed both.
            buildTargets = true;
        }
        // --------------------------------------------------------------------------------------

        // --------------------------------------------------------------------------------------
        // Build Filters                                                                      --
        // --------------------------------------------------------------------------------------
        if (filterDirty) {
            filterDirty = false;
            // Filter changes also recreate the depth attachment, so the sample count set by
            // setShadowMapSamples takes effect.
            targetsDirty = true;
            // assign filters
            destroyTargets(gl_api);

            boolean needsBlurTarget = false;
            boolean needsSampleTarget = false;

            // Blur needs a separate intermediate target only above size 1, and a resolve only when
            // multisampling is above 1.
            needsBlurTarget = blurSize > 1;
            needsSampleTarget = shadowMapSamples > 1;

            int channels = 1;
            switch (shadowFilter) {
                case vsm: {
                    String code = "";

                    code += "float d = float(#SAMPLE#);\n";
                    code += "vec2 dXy = vec2(dFdx(d), dFdy(d));\n";
                    code += "#OUT# = vec2(d, d * d + 0.25 * dot(dXy, dXy));";

                    // vsm stores depth and depth squared plus a term from the screen-space depth
                    // gradients, in an RG32f target.
                    sampleFilter = new Filter(gl_api, null, 1, shadowMapSamples, 2, code);
                    blurTarget = needsBlurTarget ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RG, GLEnums.DataType.Float, GLEnums.InternalFormat.RG32f) : null;
                    shadowTarget = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RG, GLEnums.DataType.Float, GLEnums.InternalFormat.RG32f);
                    channels = 2;
                    break;
                }
                case esm: {

                    String code = "";

                    // esm remaps depth to [-1,1] and stores exp(88 * d) in a single R32f channel.
                    code += "float d = float(#SAMPLE#) * 2.0 - 1.0;\n";
                    code += "#OUT# = exp(" + 88.0f + " * d);";

                    sampleFilter = new Filter(gl_api, null, 1, shadowMapSamples, 1, code);
                    blurTarget = needsBlurTarget ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.Red, GLEnums.DataType.Float, GLEnums.InternalFormat.R32f) : null;
                    shadowTarget = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.Red, GLEnums.DataType.Float, GLEnums.InternalFormat.R32f);
                    channels = 1;
                    break;
                }
                case sevsm: {

                    String code = "";

                    code += "float d = float(#SAMPLE#) * 2.0 - 1.0;\n";
                    code += "float m = exp(" + 42.0f + " * d);\n";
                    code += "#OUT# = vec2(m, m * m);";

                    sampleFilter = new Filter(gl_api, null, 1, shadowMapSamples, 2, code);
                    blurTarget = needsBlurTarget ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RG, GLEnums.DataType.Float, GLEnums.InternalFormat.RG32f) : null;
                    shadowTarget = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RG, GLEnums.DataType.Float, GLEnums.InternalFormat.RG32f);
                    channels = 2;
                    break;
                }
                case evsm: {
                    float expPos = 42;
                    float expNeg = -38;

                    String code = "";

                    code += "float d = float(#SAMPLE#) * 2.0 - 1.0;\n";
                    // evsm stores the positive and negated negative exponential warps and their
                    // squares, in four RGBA32f channels.
                    code += "vec2 moments = exp(vec2(" + expPos + ", " + expNeg + ") * d);\n";
                    code += "moments.y = -moments.y;\n";
                    code += "#OUT# = vec4(moments, moments * moments);";

                    sampleFilter = new Filter(gl_api, null, 1, shadowMapSamples, 4, code);
                    blurTarget = needsBlurTarget ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA32f) : null;
                    shadowTarget = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA32f);
                    channels = 4;
                    break;
                }
                // ssm and pcf store raw depth. With one sample and blur size 1 neither filter nor
                // shadowTarget exists, and the depth attachment is sampled directly.
                default: {
                    if (needsSampleTarget) {
                        sampleFilter = new Filter(gl_api, null, 1, shadowMapSamples, 1, null);
                    }

                    blurTarget = needsBlurTarget ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.Red, GLEnums.DataType.Float, GLEnums.InternalFormat.R32f) : null;
                    shadowTarget = (needsBlurTarget || needsSampleTarget) ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.Red, GLEnums.DataType.Float, GLEnums.InternalFormat.R32f) : null;
                }
            }

            if (blurSize > 1) {
                // The channel count chosen above tells the blur how many components to process.
                blurFilter = new Filter(gl_api, blurKernel, blurSize, 1, channels, false, null);
            }

            buildTargets = true;
        }
        // --------------------------------------------------------------------------------------

        if (targetsDirty) {
            targetsDirty = false;

            // New depth attachment with the current sample count; the attach call returns the
            // previous one, which is destroyed.
            RenderTarget depth = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.Depth, GLEnums.DataType.UByte, null, shadowMapSamples);
            RenderTarget previous = framebuffer.attach(gl, depth, GLEnums.Attachment.Depth);

            if (previous != null) {
                previous.destroy(gl_api);
            }

            buildTargets = true;
        }

        // Sizes the framebuffer and any filter targets to the square shadow map size; init reports
        // false if any of them fails.
        boolean init = framebuffer.init(gl, shadowMapSize, shadowMapSize);

        if (blurTarget != null) {
            init &= blurTarget.init(gl, shadowMapSize, shadowMapSize);
        }

        if (shadowTarget != null) {
            init &= shadowTarget.init(gl, shadowMapSize, shadowMapSize);

            // Filtering, anisotropy and border clamping are applied to the filtered shadow map
            // only after something was rebuilt, not every frame.
            if (buildTargets) {
                TextureID shadowMapTex = shadowTarget.getTexture();

                shadowMapTex.bind(gl);

                gl.glTexParameter(shadowMapTex.target, IGL.GL_TEXTURE_MIN_FILTER, shadowMapMipmap ? IGL.GL_LINEAR_MIPMAP_NEAREST : IGL.GL_LINEAR);
                gl.glTexParameter(shadowMapTex.target, IGL.GL_TEXTURE_MAX_ANISOTROPY, shadowMapAniso);

                gl.glTexParameter(shadowMapTex.target, IGL.GL_TEXTURE_WRAP_S, IGL.GL_CLAMP_TO_BORDER);
                gl.glTexParameter(shadowMapTex.target, IGL.GL_TEXTURE_WRAP_T, IGL.GL_CLAMP_TO_BORDER);

                shadowMapTex.unbind(gl);
            }
        }

        TextureID depthTex = framebuffer.getRenderTarget(GLEnums.Attachment.Depth).getTexture();

        // skip multisample depth textures
        if (buildTargets && depthTex.target != IGL.GL_TEXTURE_2D_MULTISAMPLE) {
            // Without shadowTarget, the depth texture is itself the shadow map and gets the shadow
            // sampling settings. Otherwise it is only the filter input: linear filtering,
            // anisotropy 1 and edge clamping.
            final boolean depthIsShadowMap = shadowTarget == null;

            depthTex.bind(gl);

            gl.glTexParameter(depthTex.target, IGL.GL_TEXTURE_MIN_FILTER, depthIsShadowMap ? (shadowMapMipmap ? IGL.GL_LINEAR_MIPMAP_NEAREST : IGL.GL_LINEAR) : IGL.GL_LINEAR);
            gl.glTexParameter(depthTex.target, IGL.GL_TEXTURE_MAX_ANISOTROPY, depthIsShadowMap ? shadowMapAniso : 1);

            // clamp to border when sampled as shadow map, else clamp to edge
            gl.glTexParameter(depthTex.target, IGL.GL_TEXTURE_WRAP_S, depthIsShadowMap ? IGL.GL_CLAMP_TO_BORDER : IGL.GL_CLAMP_TO_EDGE);
            gl.glTexParameter(depthTex.target, IGL.GL_TEXTURE_WRAP_T, depthIsShadowMap ? IGL.GL_CLAMP_TO_BORDER : IGL.GL_CLAMP_TO_EDGE);

            depthTex.unbind(gl);
        }

        return init;
    }

    /**
     * Ready only when the framebuffer is valid, the fragment shader loaded, and each existing
     * filter passes its own readiness checks.
     */
    public final boolean isInitialized(IGL gl) {
        boolean initialized = true;

        initialized &= framebuffer.isValid(gl);
        initialized &= shadowShader != null;

        if (sampleFilter != null) {
            initialized &= sampleFilter.isInitialized() && !sampleFilter.isRequireTmpRT();
        }

        if (blurFilter != null) {
            initialized &= blurFilter.isInitialized() && blurFilter.isRequireTmpRT();
        }

        return initialized;
    }

    public boolean isPartitionBoxInLightSpace() {
        return partitionBoxInLightSpace;
    }

    public int isShadowMapAniso() {
        return shadowMapAniso;
    }

    /**
     * Returns true if the shadow map have mipmap.
     *
     * @return true if the shadow map have mipmap.
     */
    public boolean isShadowMapMipmap() {
        return shadowMapMipmap;
    }

    /**
     * A kernel change rebuilds the filters on the next init.
     */
    public void setBlurFilter(Filter.Kernel kernel) {
        if (blurKernel != kernel) {
            blurKernel = kernel;
            filterDirty = true;
        }
    }

    /**
     * Sets the blur size.
     *
     * @param size the blur size
     */
    public void setBlurSize(int size) {
        // Values above 1 create the blur filter and its intermediate target on the next init.
        if (blurSize != size) {
            blurSize = size;
            filterDirty = true;
        }
    }

    /**
     * Changes both the shader defines and the filter encoding, so both rebuilds are flagged.
     */
    public void setFilter(ShadowFilter shadowFilter) {
        if (this.shadowFilter != shadowFilter) {
            this.shadowFilter = shadowFilter;
            shaderDirty = true;
            filterDirty = true;
        }
    }

    /**
     * Sets the partition count. (more partitions = more shadow maps = higher cost)
     *
     * @param numPartitions the partition count, clamped between 1 and 4
     */
    public void setNumPartitions(int numPartitions) {
        // Clamped to the four preallocated slots, so 7 becomes 4 and 0 becomes 1. The count is
        // compiled into the tight-box shader, so a change flags a compute rebuild.
        numPartitions = MathFunc.clamp(numPartitions, 1, 4);
        if (this.numPartitions != numPartitions) {
            this.numPartitions = numPartitions;
            partitionsDirty = true;
        }
    }

    /**
     * Sets the anisotropic filtering.
     *
     * @param anisotropic the maximum anisotropy
     */
    public void setShadowMapAniso(int anisotropic) {
        // Anisotropy above 1 enables the derivative defines, so a change recompiles the shader and
        // reapplies the texture parameters.
        if (shadowMapAniso != anisotropic) {
            shadowMapAniso = anisotropic;
            shaderDirty = true;
        }
    }

    public void setShadowMapMipmap(boolean shadowMapMipmap) {
        if (this.shadowMapMipmap != shadowMapMipmap) {
            this.shadowMapMipmap = shadowMapMipmap;
            shaderDirty = true;
        }
    }

    /**
     * Sets the shadow map multisample.
     *
     * @param shadowMapMultisample The shadow map multisample
     */
    public void setShadowMapSamples(int shadowMapMultisample) {
        if (shadowMapSamples != shadowMapMultisample) {
            // A new sample count rebuilds the filters, which resolve multisampling, and recreates
            // the depth attachment.
            shadowMapSamples = shadowMapMultisample;
            filterDirty = true;
        }
    }

    /**
     * The size is compiled into the shader as SM_SIZE, so a change recompiles it; the targets are
     * resized on the next init.
     */
    public void setShadowMapSize(int shadowMapSize) {
        if (this.shadowMapSize != shadowMapSize) {
            this.shadowMapSize = shadowMapSize;
            shaderDirty = true;
        }
    }

    /**
     * Opens the shadow pass for one partition. It binds the shadow framebuffer with a full
     * viewport, records the partition for accumulate, clears depth, disables color writes so only
     * depth is rendered, and pushes that partition's light projection and view. endShadowPass
     * reverses these steps.
     */
    public void start(IGLApi gl_api, int partition) {
        IGL gl = gl_api.getGL();
        GLc c = gl.getGLc();

        MatrixStack proj = c.getProjection();
        MatrixStack view = c.getModelview();

        framebuffer.start(gl);
        gl.glViewport(0, 0, framebuffer.getWidth(), framebuffer.getHeight());

        currentPartition = partition;

        gl.glClear(IGL.GL_DEPTH_BUFFER_BIT);
        gl.glColorMask(false, false, false, false);

        proj.push().set(getLightProj(partition));
        view.push().set(getLightView(partition));
    }

    /**
     * Fits the partition depths and boxes to the visible depth range and the light projection of every partition to
     * its box.
     */
    public final void update(IGLApi api, SceneView sceneView, RenderTarget depth, Light light, Array<IBoundable> boundables) {

        // Runs every frame before the partition loop. It fills partitionDepths and partitionBoxes
        // from the G-buffer depth, on the GPU when computeReady and otherwise on the CPU. It then
        // fits every partition's light view and projection with the directional or positional
        // fitter and, for directional lights, updates lightDir.
        PerspectiveProjection perspective = sceneView.getProjection().getPerspective();
        Mat4x4 viewMatrix = sceneView.getModelview().getMatrix();
        LightType lightType = light.getLightType();

        partitionBoxInLightSpace = lightType.isDirectional();

        if (computeReady) {
            TextureID textureID = depth.getTexture();
            IGL gl = api.getGL();
            LocalMemory tls = LocalMemory.get();

            // init matrices
            invMatrix.inverse(viewMatrix);

            boolean lightDirectional = light.getLightType().isDirectional();
            int tw = textureID.getWidth();
            int th = textureID.getHeight();
            int lsmax_x = 64;
            int lsmax_y = 64;
            // Work group counts are rounded up over 64-pixel tiles, for example 1920 x 1080 gives
            // (1920 + 63) / 64 = 30 by (1080 + 63) / 64 = 17 groups.
            int wx = (tw + lsmax_x - 1) / lsmax_x;
            int wy = (th + lsmax_y - 1) / lsmax_y;

            // init out
            gl.glBindBufferRange(IGL.GL_SHADER_STORAGE_BUFFER, 0, boxBuffer, 0, boxBufferSize);
            textureID.bind(gl);

            // A single group resets the buffer before the reduction writes into it.
            clearShader.bind(gl);
            clearShader.setWorkGroup(1, 1, 1);
            clearShader.run(gl);
            clearShader.unbind(gl);

            // min and max depth reduction
            reductionSizeUniform.setValue(tls.vec2_1.set(tw - 1, th - 1));
            reductionShader.bind(gl);
            reductionShader.sendUniforms(gl);
            reductionShader.setWorkGroup(wx, wy, 1);
            reductionShader.run(gl);
            reductionShader.unbind(gl);
            // The partitioning pass reads what the reduction wrote, so storage writes must be
            // visible first.
            gl.glMemoryBarrier(IGL.GL_SHADER_STORAGE_BARRIER_BIT);

            // AMD driver workaround
            if (AMD_WORKAROUND) {
                gl.glMapBuffer(IGL.GL_SHADER_STORAGE_BUFFER, IGL.GL_READ_ONLY);
                gl.glUnmapBuffer(IGL.GL_SHADER_STORAGE_BUFFER);
            }

            // logarithmic partitioning of the depth range
            assert (perspectiveOrtho == (perspective.getMatrix().m[11] == 0.0f));
            setPartitionPlane(logPartitionPlaneUniform, perspective.getMatrix());
            partitionShader.bind(gl);
            partitionShader.sendUniforms(gl);
            // Launches numPartitions + 1 groups, one more than there are partitions.
            partitionShader.setWorkGroup(numPartitions + 1, 1, 1);
            partitionShader.run(gl);
            partitionShader.unbind(gl);

            // tight box around the visible pixels of each partition
            assert (perspectiveOrtho == (perspective.getMatrix().m[11] == 0.0f));
            setPartitionPlane(tightBoxPlaneUniform, perspective.getMatrix());
            Mat4x4 projInv = tls.mtx_1;
            projInv.inverse(perspective.getMatrix());
            projInvComputeUniform.setValue(projInv);

            assert (lightDirectional == directional);
            // For directional lights, each partition's light view is set here to look from the
            // origin along the light, and its eye-to-light matrix goes into the array uniform;
            // fitOrthoPartitions later starts from these light views.
            if (lightDirectional) {
                Mat4x4Array viewMatArray = viewInvArrayUniform.getValue();
                for (int p = 0; p < numPartitions; p++) {
                    Vec3 pos = tls.vec_1;
                    Vec3 dir = tls.vec_2;
                    Vec3 up;

                    pos.setZero();
                    dir.set(light.getPositionOrDirection());
                    up = MathFunc.abs(dir.dot(Vec3.AXIS_Y)) >= 0.999f ? Vec3.AXIS_Z : Vec3.AXIS_Y;

                    Mat4x4 lightView = getLightView(p);

                    lightView.lookAt(pos, dir, up);

                    Mat4x4 m = tls.mtx_1;
                    m.multiply(lightView, invMatrix);

                    viewMatArray.set(p, m);
                }
                // Matrices are written into the uniform's array in place, then pushed with
                // updateValue.
                viewInvArrayUniform.updateValue(viewMatArray);
            } else {
                viewInvUniform.updateValue(invMatrix);
            }

            tightBoxSizeUniform.setValue(tls.vec2_1.set(tw - 1, th - 1));
            tightBoxShader.bind(gl);
            tightBoxShader.sendUniforms(gl);
            tightBoxShader.setWorkGroup(wx, wy, 1);
            tightBoxShader.run(gl);
            tightBoxShader.unbind(gl);
            textureID.unbind(gl);
            gl.glMemoryBarrier(IGL.GL_SHADER_STORAGE_BARRIER_BIT);

            // The barrier above ensures the tight-box results are visible to this read-back map.
            FloatBuffer fb = gl.glMapBuffer(IGL.GL_SHADER_STORAGE_BUFFER, IGL.GL_READ_ONLY).asFloatBuffer();

            ((Buffer) fb).position(fb.position() + 2); // skip partition info
            fb.get(partitionDepths); // partition depths
            ((Buffer) fb).position(fb.position() + 1);  // skip offset
            fb.get(boxData); // boxes (vec3 min and max for four partitions)

            gl.glUnmapBuffer(IGL.GL_SHADER_STORAGE_BUFFER);

            // Minimums start at float p * 3 and maximums at (4 + p) * 3. For p = 1 the min uses
            // floats 3 to 5 and the max uses floats 15 to 17, each rescaled by scaleDepth.
            for (int p = 0; p < numPartitions; p++) {
                int min_idx = (0 + p) * 3;
                int max_idx = (4 + p) * 3;

                partitionBoxes[p].getMin().set(scaleDepth(boxData[min_idx]), scaleDepth(boxData[min_idx + 1]), scaleDepth(boxData[min_idx + 2]));
                partitionBoxes[p].getMax().set(scaleDepth(boxData[max_idx]), scaleDepth(boxData[max_idx + 1]), scaleDepth(boxData[max_idx + 2]));
            }

            // Unbinds binding 0 so later storage buffer use starts clean.
            gl.glBindBufferRange(IGL.GL_SHADER_STORAGE_BUFFER, 0, 0, 0, 0);
        } else {
            // Pushes the buffer pool state so the read-back buffer taken inside is released by the
            // pop.
            BufferPool.push();
            fitPerspectiveDepthBoxes(api, depth, perspective, viewMatrix, light);
            BufferPool.pop();
        }

        // fit the light camera of each partition to its box
        if (light.getLightType().isDirectional()) {
            fitOrthoPartitions(boundables, light);
        } else {
            fitPerspectivePartitions(boundables, light);
        }

        // The negated light direction is transformed by the camera view into eye space and stored
        // for the lightDir uniform. For other light types the previous value is left unchanged.
        if (lightType.isDirectional()) {
            Vec4 lightVec = LocalMemory.get().vec4_1;

            lightVec.set(light.getPositionOrDirection());
            lightVec.multiply(lightVec, -1);

            viewMatrix.multiply(lightVec, lightVec);

            lightDir.set(lightVec);
        }

    }
}
