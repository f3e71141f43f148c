/*
 * Adds the light contributions of a deferred renderer by drawing a quad per positional light into
 * the target, with additive blending and no depth test or depth write, using a shader built from
 * the lightFactors vertex and fragment sources. When the GL supports instancing, the 16-float
 * records of the active lights are packed into an array buffer and drawn in one instanced call,
 * each record feeding four per-light attributes wired in bindAttributes. Otherwise the quad is
 * drawn once per light, with the same four vec4 values set as uniforms. LightData is the light
 * model that each light writes its properties into. isInitialized must be true before render,
 * which throws otherwise, and destroy releases the quad batch, the shader and the light buffer.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.View;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.LightProperty;
import com.ixledex.light.Lights;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.texture.TextureID;
import com.ixledex.visibility.IVolume;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class AccumPass implements IDestroyable, Batch.IBatchAttributes {

    // Number of floats stored per light
    private static final int sizeLightData = 16;

    /**
     * Lights fill it by calling setLightProperty back; only that write path is supported, and both
     * query methods throw.
     */
    static final class LightData implements ILightModel {

        // Layout: position + attenuation, color + shininess, screen projection, spot direction + cutoff
        final float[] values = new float[sizeLightData];

        public LightData() {
        }

        private void putVec3(int start, float x, float y, float z) {
            values[start + 0] = x;
            values[start + 1] = y;
            values[start + 2] = z;
        }

        @Override
        public final float getLightIntensityAt(ILight light, IVolume<?> volume) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final int getMaxNumLights() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final boolean setLightProperties(ILight l, boolean forDeferredRendering) {
            // Non-positional lights are rejected before any value is written and so are never
            // drawn by this pass.
            if (!l.getLightType().isPositional())
                return false;

            // The non-short-circuit &= still requests every later property after one fails, and
            // the result is true only when all seven succeed.
            boolean succeed = l.getProperty(this, LightProperty.positionOrDirectionMv);
            succeed &= l.getProperty(this, LightProperty.linearAttenuation);
            succeed &= l.getProperty(this, LightProperty.color);
            succeed &= l.getProperty(this, LightProperty.shininess);
            succeed &= l.getProperty(this, LightProperty.screenProj);
            succeed &= l.getProperty(this, LightProperty.spotDirectionMv);
            succeed &= l.getProperty(this, LightProperty.spotCutoff);

            return succeed;
        }

        @Override
        public final boolean setLightProperty(LightProperty property, float a, float b, float c, float d) {
            int start = 0;
            switch (property) {
                case positionOrDirectionMv:
                    start = 0;
                    putVec3(start, a, b, c);
                    break;
                case color:
                    start = 4;
                    putVec3(start, a, b, c);
                    break;
                case spotDirectionMv:
                    start = 12;
                    putVec3(start, a, b, c);
                    break;
                case linearAttenuation:
                    values[3] = a;
                    break;
                case screenProj:
                    start = 8;
                    values[start + 0] = a;
                    values[start + 1] = b;
                    values[start + 2] = c;
                    values[start + 3] = d;
                    break;
                case shininess:
                    values[7] = a;
                    break;
                case spotCutoff:
                    // The cutoff arrives in degrees and is stored as the cosine of its angle, so
                    // 30 becomes about 0.866 and 90 becomes 0.
                    values[15] = MathFunc.cos(MathFunc.toRadians(a));
                    break;
                default:
                    // Any property without a slot in this layout is treated as an error rather
                    // than ignored.
                    throw new IllegalStateException();
            }
            return true;
        }

    }

    private final Vec4 tempVec4 = new Vec4();
    private Mat4x4 invProjMatrix = new Mat4x4();
    private final Batch quadBatch;
    private final LightData lightData;
    /**
     * Chosen once from GL support; it decides the shader defines, whether light values are
     * attributes or uniforms, and which branch render takes.
     */
    private boolean instanced;
    private ShaderUniform<Mat4x4> projInvUniform;

    // Non instanced uniforms
    private ShaderUniform<Vec4> lightPosUniform;
    /**
     * These uniforms are created only when instancing is unavailable and stay null otherwise.
     */
    private ShaderUniform<Vec4> lightSpotUniform;
    private ShaderUniform<Vec4> lightColorUniform;
    private ShaderUniform<Vec4> windowUniform;
    /**
     * These attribute locations are queried only in the instanced path.
     */
    private int lightPosLocation;
    private int lightSpotLocation;
    private int lightColorLocation;
    private int windowLocation;

    private final Shader shader;
    /**
     * Buffer name generated on first upload; capacity is the allocated size in bytes, and stride
     * is the bytes per light record.
     */
    private int bufferId;
    private int bufferCapacity;
    private int bufferStride;
    private final RenderState renderState;

    public AccumPass(final IGLApi api) {
        IGL gl = api.getGL();
        quadBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, true, false,
                new IShapeRepresentation[] { new Quad(Vec3.AXIS_X, Vec3.AXIS_Y, Vec2.ZERO) });
        lightData = new LightData();

        // From GLSL 130 on, each source gets a #version header and macros that map attribute,
        // varying, texture2D and gl_FragColor to newer keywords, so one shader file serves both
        // language levels.
        boolean modernGlsl = IxleDex.get().getGlslVersion() >= 130;
        instanced = gl.isSupported(GLApiExt.instancing);
        String defines = (instanced ? "#define SPOT\n#define INSTANCED\n" : "#define SPOT\n")
                + ShaderGenerator.N_DECOMPRESS_DEFINE;
        // The defines always contain the decompress define, so this always holds and #line resets
        // numbering, keeping compiler messages aligned with the shader file's own lines.
        if (defines.length() > 0) {
            defines += "#line 0\n";
        }

        /*
         * Setup shader
         */
        Shader shader = null;

        // Create shader
        try {
            String vTemp = (modernGlsl ? "#version 130\n#define attribute in\n#define varying out\n#line 0\n" : "")
                    + defines + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/lightFactors.vsh"));
            String fTemp = (modernGlsl
                    ? "#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n#line 0\n"
                    : "") + defines
                    + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/lightFactors.fsh"));

            shader = new Shader("", vTemp, fTemp);
        } catch (IOException e) {
            // A read failure is logged and leaves the shader null, so isInitialized reports false
            // and render throws.
            Log.printStack(e);
            shader = null;
        }

        if (shader != null) {
            final ShaderState shaderState = shader.getState();

            // Sampler uniforms
            ShaderUniform<Int> samplerUniform = new ShaderUniform<Int>("normalPosTex", ShaderType.sampler2D);
            // The normal and position texture is read from texture unit 0.
            samplerUniform.setValue(new Int(0));

            // Float uniforms
            projInvUniform = new ShaderUniform<Mat4x4>("projInv", ShaderType.mat4);

            // Add uniforms to shader state
            shaderState.addUniform(samplerUniform);
            shaderState.addUniform(projInvUniform);

            // Without instancing, each light's values are sent as uniforms that are overwritten
            // before each per-light draw.
            if (!instanced) {
                lightPosUniform = new ShaderUniform<Vec4>("lightPos", ShaderType.vec4);
                lightSpotUniform = new ShaderUniform<Vec4>("lightSpot", ShaderType.vec4);
                lightColorUniform = new ShaderUniform<Vec4>("lightColor", ShaderType.vec4);
                windowUniform = new ShaderUniform<Vec4>("window", ShaderType.vec4);
                shaderState.addUniform(lightPosUniform);
                shaderState.addUniform(lightSpotUniform);
                shaderState.addUniform(lightColorUniform);
                shaderState.addUniform(windowUniform);
            }

            // Load shader
            if (shader.load(api)) {
                // Sources are dropped once the program has been built successfully.
                shader.setVertexCode(null);
                shader.setFragmentCode(null);

                if (instanced) {
                    final int glProgram = shader.getProgram();
                    lightPosLocation = gl.glGetAttribLocation(glProgram, "lightPos");
                    lightSpotLocation = gl.glGetAttribLocation(glProgram, "lightSpot");
                    lightColorLocation = gl.glGetAttribLocation(glProgram, "lightColor");
                    windowLocation = gl.glGetAttribLocation(glProgram, "window");

                    // Registers this object as the batch's extra attribute source, so the batch
                    // can call bindAttributes to attach the light buffer.
                    quadBatch.setUserAttributes(this);
                }
            } else {
                // A failed load leaves the pass uninitialized.
                shader = null;
            }
        }

        this.shader = shader;
        this.renderState = new RenderState();
        renderState.depthTest = false;
        renderState.depthWrite = false;
        // Additive blending sums the light contributions where they overlap, and depth is neither
        // tested nor written.
        renderState.blending = TextureID.AlphaMode.Additive;
    }

    /**
     * Uploads the light records and returns the number to draw as instances; a count of 0 returns
     * before any GL or BufferPool work.
     */
    private final int uploadLights(IGL api, Lights<?> store) {
        final int maxLights = store.getNumLights();

        int numLights = 0;
        for (int n = 0; n < maxLights; n++) {
            ILight light = store.getLight(n);
            // This first pass only counts candidate lights to size the staging buffer; a light
            // passes when it is active, positional and can provide a screen projection.
            numLights += light.isLightActive() && light.getLightType().isPositional()
                    && light.getProperty(lightData, LightProperty.screenProj) ? 1 : 0;
        }

        if (numLights == 0) {
            return 0;
        }

        // actualSize covers every light in the store, so when the GL buffer must grow it is
        // allocated once for the worst case: 10 lights need 640 bytes, and it is not reallocated
        // as the active count changes.
        final int actualSize = maxLights * sizeLightData * 4;
        int requiredSize = numLights * sizeLightData * 4;

        // Push and pop bracket the temporary staging buffer, which must stay valid until
        // glBufferSubData has read it.
        BufferPool.push();
        ByteBuffer buffer = BufferPool.useByteBuffer(requiredSize);
        FloatBuffer floats = buffer.asFloatBuffer();
        // Only lights for which all seven properties are set get written, so this can write fewer
        // records than were counted, never more.
        for (ILight light : store) {
            if (light.isLightActive() && lightData.setLightProperties(light, true)) {
                floats.put(lightData.values);
            }
        }

        // The float view's position counts floats, so shifting by 2 gives bytes: 2 records are 32
        // floats, which gives 128 bytes.
        final int realSize = floats.position() << 2;
        // When fewer records were written, the light count is recomputed from the bytes and the
        // limit is cut so only written data is uploaded: 128 bytes give 2 lights.
        if (buffer.limit() != realSize) {
            numLights = realSize / (sizeLightData * 4);
            requiredSize = numLights * sizeLightData * 4;
            ((Buffer) buffer).limit(realSize);
        }

        if (numLights > 0) {
            if (bufferId == 0)
                bufferId = api.glGenBuffer();

            api.glBindBuffer(IGL.GL_ARRAY_BUFFER, bufferId);

            bufferStride = sizeLightData * 4;
            // The buffer is reallocated only when it is too small for this upload; otherwise the
            // old storage is overwritten from offset 0.
            if (bufferCapacity < requiredSize) {
                api.glBufferData(IGL.GL_ARRAY_BUFFER, actualSize, null, IGL.GL_DYNAMIC_DRAW);
                bufferCapacity = actualSize;
            }
            // The writes went through the float view, so the byte buffer's own position is still 0
            // and the upload starts at the first record.
            api.glBufferSubData(IGL.GL_ARRAY_BUFFER, 0, buffer);

            // Unbinding keeps this upload from changing the array buffer binding that later draws
            // see.
            api.glBindBuffer(IGL.GL_ARRAY_BUFFER, 0);
        }
        BufferPool.pop();

        return numLights;
    }

    /**
     * Copies four consecutive floats starting at off, matching one vec4 slot of a light record.
     */
    private final static Vec4 readVec4(Vec4 store, float[] buffer, int off) {
        store.set(buffer[off++], buffer[off++], buffer[off++], buffer[off]);
        return store;
    }

    @Override
    public final void bindAttributes(IGL api, HwVao vao) {
        // Each attribute reads four floats from the 64-byte record, at byte offsets 0, 16, 32 and
        // 48, matching the LightData layout.
        vao.bindBuffer(api, IGL.GL_ARRAY_BUFFER, bufferId);
        vao.enableVertexAttribArray(api, lightPosLocation, 4, IGL.GL_FLOAT, false, bufferStride, 0, 1); // lightPos
        vao.enableVertexAttribArray(api, lightColorLocation, 4, IGL.GL_FLOAT, false, bufferStride, 1 << 4, 1); // lightColor
        vao.enableVertexAttribArray(api, windowLocation, 4, IGL.GL_FLOAT, false, bufferStride, 2 << 4, 1); // window
        vao.enableVertexAttribArray(api, lightSpotLocation, 4, IGL.GL_FLOAT, false, bufferStride, 3 << 4, 1); // lightSpot
    }

    @Override
    public final void destroy(IGLApi api) {
        quadBatch.free();
        quadBatch.destroy(api);
        if (shader != null)
            shader.unload(api);

        IGL gl = api.getGL();
        if (bufferId != 0) {
            gl.glDeleteBuffer(bufferId);
            bufferId = 0;
        }
        // Resetting the capacity forces a fresh allocation if the pass uploads again after a new
        // buffer is generated.
        bufferCapacity = 0;
    }

    public final boolean isInitialized() {
        return shader != null;
    }

    /**
     * Requires a view whose projection provides a perspective; the inverse projection is
     * recomputed and set on every call.
     */
    public final void render(View view, Renderer r, Lights<?> store) {
        if (shader == null) {
            throw new IllegalStateException();
        }

        PerspectiveProjection proj = view.projection.getPerspective();
        invProjMatrix.inverse(proj.getMatrix());
        projInvUniform.setValue(invProjMatrix);

        IGL api = r.getCurrentContext().getGL();

        r.setRenderState(renderState);
        if (instanced) {
            int renderInstances = uploadLights(api, store);
            // renderInstances is 0 when no light qualified.
            r.render(quadBatch, null, shader, renderInstances);
        } else {
            int maxLights = store.getNumLights();

            for (int n = 0; n < maxLights; n++) {
                ILight light = store.getLight(n);
                // Lights that fail any property are skipped without a draw.
                if (light.isLightActive() && lightData.setLightProperties(light, true)) {
                    lightPosUniform.setValue(readVec4(tempVec4, lightData.values, 0));
                    lightColorUniform.setValue(readVec4(tempVec4, lightData.values, 4));
                    windowUniform.setValue(readVec4(tempVec4, lightData.values, 8));
                    lightSpotUniform.setValue(readVec4(tempVec4, lightData.values, 12));

                    r.render(quadBatch, null, shader, 1);
                }
            }
        }
        // Restores the default render state so blending and depth settings don't leak into later
        // passes.
        r.setRenderState(RenderState.RENDERSTATE_DEFAULT);
    }

}
