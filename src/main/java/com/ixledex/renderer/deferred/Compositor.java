/*
 * Runs a full-screen fragment pass: a 2 by 2 quad moved to (-1, -1, 0), spanning -1 to 1 in X and
 * Y, is drawn with depth test and depth write off. The shader comes either ready made or from
 * fragment source, which is paired with the screenQuad vertex source and given a version prelude
 * for GLSL 130 and above. init must load the shader before render, which throws otherwise.
 * Subclasses fill the sampler state in bindSamplers, and render binds it around the draw and
 * unbinds it after.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shader.Shader;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;

import java.io.IOException;

public class Compositor implements IDestroyable {

    protected final Shader shader;
    private final Batch quadBatch;
    /**
     * Sampler state that subclasses fill in bindSamplers; it is bound just before the draw and
     * unbound right after.
     */
    protected final SamplerState samplerState;

    public Compositor(final Stream stream) throws IOException {
        this(Stream.streamToString(stream));
    }

    public Compositor(final Shader shader) {
        // The string constructor passes null here when the vertex source cannot be read, so that
        // failure surfaces as this exception.
        if (shader == null)
            throw new IllegalArgumentException();

        this.shader = shader;
        this.quadBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, true, false,
                new IShapeRepresentation[] {
                        new Quad(new Vec3(2f, 0f, 0f), new Vec3(0f, 2f, 0f), Vec2.ZERO).at(new Vec3(-1f, -1f, 0f)) });
        this.samplerState = new SamplerState();
    }

    public Compositor(final String fsSource) {
        this(Compositor.loadShader(fsSource));
    }

    private static final Shader loadShader(final String fsSource) {
        final int glslVersion = IxleDex.get().getGlslVersion();
        try {
            final boolean modernGlsl = glslVersion >= 130;
            final String vsSource = (modernGlsl ? "#version 130\n#define attribute in\n#define varying out\n#line 0\n" : "")
                    + "#line 0\n"
                    + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuad.vsh"));
            final String fsTemp = (modernGlsl
                    ? "#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n#line 0\n"
                    : "")
                    + "#line 0\n" + fsSource;

            return new Shader(null, vsSource, fsTemp);
        } catch (IOException e) {
            Log.printStack(e);
        }

        return null;
    }

    /**
     * Hook for subclasses to fill the sampler state before each draw; it does nothing by default.
     */
    protected void bindSamplers(SamplerState samplers) {
    }

    @Override
    public void destroy(IGLApi glApi) {
        this.shader.unload(glApi);
        this.quadBatch.free();
        this.quadBatch.destroy(glApi);
    }

    public void init(IGLApi api) {
        // Returns at once when the shader is already loaded, so calling init repeatedly is
        // harmless.
        if (this.shader.isLoaded())
            return;

        this.shader.load(api);
        // The sources are kept when loading fails, so a later init can retry.
        if (this.shader.isLoaded()) {
            this.shader.setVertexCode(null);
            this.shader.setFragmentCode(null);
        }
    }

    public boolean isInitialized() {
        return shader.isLoaded();
    }

    public final void render(Renderer r) {
        if (!isInitialized())
            throw new IllegalStateException();

        // The subclass fills the state before the renderer binds it, and unbinding runs in reverse
        // order after the draw.
        bindSamplers(samplerState);
        r.getSamplerState().bindSamplers(samplerState);
        r.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);
        r.render(quadBatch, null, shader, 1);
        r.setRenderState(RenderState.RENDERSTATE_DEFAULT);
        r.getSamplerState().unbindSamplers(samplerState);
        unbindSamplers(samplerState);
    }

    /**
     * Unbinds the samplers
     */
    protected void unbindSamplers(SamplerState samplers) {
    }

}
