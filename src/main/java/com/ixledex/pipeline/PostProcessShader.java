/*
 * Pairs a fragment shader's source with a GL program built on demand. getShader joins the fixed
 * screen-quad vertex source and the fragment code, each behind a prepender chosen by GLSL version,
 * builds the Shader once, and loads it when it is not loaded. destroy unloads the program and
 * forgets it, so the next getShader builds it anew.
 */
package com.ixledex.pipeline;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.deferred.Filter;
import com.ixledex.shader.Shader;

import java.io.IOException;

/**
 * A fragment shader of a {@link Pipeline}, drawn over a full screen quad by
 * {@link Command.Type#DrawScreenQuad}. Its vertex stage is screenQuad.vsh, which hands it the
 * varying vUv, the screen position from 0 to 1.
 */
public final class PostProcessShader implements IDestroyable {

	private static final String VERTEX_SHADER = "/com/ixledex/renderer/deferred/screenQuad.vsh";

	private final String id;
	private final String code;
	/**
	 * Null until the first getShader and again after destroy.
	 */
	private Shader shader;

	public PostProcessShader(String id, String code) {
		this.id = id;
		this.code = code;
	}

	public String getId() {
		return id;
	}

	/** @return the source of the fragment shader */
	public String getCode() {
		return code;
	}

	/**
	 * @return the shader, built and loaded on first use
	 * @throws IOException when the vertex shader can't be read
	 */
	public Shader getShader(IGLApi api) throws IOException {
		// The GLSL version is read only here, so a later change reaches the shader only after
		// destroy.
		if (shader == null) {
			// from GLSL 130 on the older keywords are mapped onto the newer ones, as the
			// compositors do; the prependers end with "#line 0"
			final boolean modernGlsl = IxleDex.get().getGlslVersion() >= 130;
			final String vsh = (modernGlsl ? Filter.VERTEX_GL3_PREPENDER : "#line 0\n")
					+ Stream.streamToString(new Stream(VERTEX_SHADER));
			final String fsh = (modernGlsl ? Filter.FRAGMENT_GL3_PREPENDER : "#line 0\n") + code;
			shader = new Shader(null, vsh, fsh);
		}
		// Also reached when a built shader is not loaded; the sources are kept and only loading is
		// repeated.
		if (!shader.isLoaded()) {
			shader.load(api);
		}
		return shader;
	}

	@Override
	public void destroy(IGLApi api) {
		if (shader != null) {
			shader.unload(api);
			shader = null;
		}
	}
}
