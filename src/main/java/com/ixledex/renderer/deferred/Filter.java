package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;

import java.io.IOException;

/**
 * A separable blur applied with a full-screen quad: a horizontal pass, followed by a vertical pass
 * when filterSize is greater than 1.
 */
public final class Filter implements IDestroyable {
	public static final String FRAGMENT_GL3_PREPENDER = "#version 130\n#define varying in\n#define texture2D texture\n"
			+ "#define gl_FragColor fragColor\n" + "out vec4 fragColor;\n#line 0\n";
	public static final String VERTEX_GL3_PREPENDER = "#version 130\n#define attribute in\n#define varying out\n#line 0\n";

	public static enum Kernel {
		box, gaussian
	}

	/**
	 * @return The offset factor as GLSL prefix ("w * "), or an empty string for a zero offset.
	 */
	private static String formatWeight(final float w, final boolean nearestInteger) {
		// A zero offset adds no factor, so the expression becomes "vUv + uvStep". Only the centre
		// sample reaches this branch, so callers need a nonzero offset or one with its own step
		// term.
		if (w == 0.0f)
			return "";
		// With nearestInteger set, the value is truncated, e.g. 2.7f becomes "2 * ". This is only
		// correct for the integer offsets of the ungrouped gaussian.
		return (nearestInteger ? Integer.toString((int) w) : Float.toString(w)) + " * ";
	}

	/**
	 * Builds blur texture lookup samples. In any case, blur-kernel is centered on the original sample position.
	 */
	private final String buildBlurSamples(final ShaderType textureType, final String customPostFragment,
			final String texelIdExpression, final boolean preScale) {
		String s = "";
		if (filterSize == 1) {
			s += substituteSample(sampleExpression("vUv", texelIdExpression),
					"\tblur += #SAMPLE#;\n", textureType, customPostFragment);
		} else {
			switch (kernel) {
			case box: {
				// Build a summation of equally weighted box filter texture lookups, starting at the left bound of the
				// kernel and stepping one pixel at a time.
				float u = 0.5f * (filterSize - 1);
				// Starts at the left edge of the kernel, e.g. size 5 gives vUv - 2.0 * uvStep.
				s += "\tvec2 blurUv = vUv - " + u + " * uvStep;\n";
				if (preScale) {
					s += "\tfloat weight = " + (1.0f / filterSize) + ";\n";
					// The log-space path needs at least two samples. The constructor guarantees
					// this by clearing preCalculate when filterSize is 1.
					s += substituteSample(sampleExpression("blurUv", texelIdExpression),
							"\t" + textureType + " sample1 = #SAMPLE#;\n", textureType, customPostFragment) +
					// next sample along u
							"\tblurUv += uvStep;\n"
							+ substituteSample(sampleExpression("blurUv", texelIdExpression),
									"\t" + textureType + " sample2 = #SAMPLE#;\n", textureType,
									customPostFragment) +
					// first sum two samples
							"\tblurUv += uvStep;\n\tblur = "
							+ logAddExp("weight", "sample1", "weight", "sample2") + ";\n";
					for (int filterId = 2; filterId < filterSize; filterId++) {
						s += substituteSample(sampleExpression("blurUv", texelIdExpression),
								"\tblur = " + logAddExp("1.0", "blur", "weight", "#SAMPLE#") + ";\n",
								textureType, customPostFragment) + "\tblurUv += uvStep;\n";
					}
				} else {
					for (int filterId = 0; filterId < filterSize; filterId++) {
						s += substituteSample(sampleExpression("blurUv", texelIdExpression),
								"\tblur += #SAMPLE#;\n", textureType, customPostFragment) + "\tblurUv += uvStep;\n";
					}
					s += "\tblur *= " + (1.0f / filterSize) + ";\n";
				}
			}
				break;
			case gaussian: {
				// Build a summation of texture lookups weighted along the pascal triangle, centered around the
				// sample position.
				final int origSize = filterSize;
				// Only the centre and one side are stored, and the side is mirrored later. For
				// example, size 5 gives 3 entries.
				int totalSamples = (origSize - 1) / 2 + 1;
				float[] sample_u = new float[totalSamples];
				float[] sample_w = new float[totalSamples];
				{
					int[] weightsInt = MathFunc.pascal(origSize);
					int dividerInt = MathFunc.sum(weightsInt);
					// Walks the Pascal row from its middle outward, so index 0 holds the centre
					// weight, e.g. row 1,4,6,4,1 over a sum of 16 gives weights 6/16, 4/16 and
					// 1/16 at offsets 0, 1 and 2.
					for (int samplingPosId = totalSamples, sampleXId = 0; -- samplingPosId >= 0; sampleXId++) {
						int weightedInt = weightsInt[samplingPosId];
						float w = weightedInt;
						float u = sampleXId;
						sample_u[sampleXId] = u;
						sample_w[sampleXId] = w / dividerInt;
					}
				}
				// Merging samples relies on linear filtering between texels. It is therefore
				// skipped when a post fragment or log-space summation must see each texel
				// separately.
				boolean useLimit = !preScale && customPostFragment == null;
				if (useLimit) {
					// Group pairs of neighbouring samples into single texture-lookups.
					int groups = (filterSize - 1) / 2;
					// Keeps the centre and pairs the remaining samples on one side, e.g. size 9
					// has 4 side samples, which form 2 pairs, giving 3 groups.
					groups = groups / 2 + groups % 2 + 1;
					float[] newSampledX = new float[groups];
					float[] sampledW = new float[groups];
					newSampledX[0] = sample_u[0];
					sampledW[0] = sample_w[0];
					for (int i = 1; i < groups; i++) {
						int i0 = (i - 1) * 2 + 1;
						int i1 = i0 + 1;
						if (i1 >= totalSamples) {
							newSampledX[i] = sample_u[i0];
							sampledW[i] = sample_w[i0];
						} else {
							float x0 = sample_u[i0];
							float x1 = sample_u[i1];
							float w0 = sample_w[i0];
							float w1 = sample_w[i1];
							float totalW = w0 + w1;
							// The merged offset is the weight-averaged position, e.g. offsets 1
							// and 2 with weights 4/16 and 1/16 give 1.2 with a weight of 5/16.
							newSampledX[i] = (x0 * w0 + x1 * w1) / totalW;
							sampledW[i] = totalW;
						}
					}
					sample_u = newSampledX;
					sample_w = sampledW;
					totalSamples = groups;
				}
				if (preScale) {
					// Build summation of all samples in log space. Requires at least two sample positions.
					final int filterSize = totalSamples * 2 - 1;
					float[] sampleOffset = new float[filterSize];
					float[] weight = new float[filterSize];
					for (int samplingPosId = totalSamples - 1, sampleXId = 0; samplingPosId > 0; samplingPosId--, sampleXId++) {
						sampleOffset[sampleXId] = -sample_u[samplingPosId];
						weight[sampleXId] = sample_w[samplingPosId];
					}
					System.arraycopy(sample_u, 0, sampleOffset, totalSamples - 1, totalSamples);
					System.arraycopy(sample_w, 0, weight, totalSamples - 1, totalSamples);
					s += substituteSample(
							sampleExpression("vUv + " + formatWeight(sampleOffset[0], !useLimit) + "uvStep",
									texelIdExpression), "\t" + textureType + " sample1 = #SAMPLE#;\n",
							textureType, customPostFragment)
							+ substituteSample(
									sampleExpression("vUv + " + formatWeight(sampleOffset[1], !useLimit) + "uvStep",
											texelIdExpression), "\t" + textureType + " sample2 = #SAMPLE#;\n",
									textureType, customPostFragment) +
					// first sum of two samples
							"\tblur = "
							+ logAddExp("" + weight[0], "sample1", "" + weight[1], "sample2") + ";\n";
					for (int sampleXId = 2; sampleXId < filterSize; sampleXId++) {
						s += substituteSample(
								sampleExpression("vUv + " + formatWeight(sampleOffset[sampleXId], !useLimit) + "uvStep",
										texelIdExpression),
								"\tblur = " + logAddExp("1.0", "blur", "" + weight[sampleXId], "#SAMPLE#")
										+ ";\n",
								textureType, customPostFragment);
					}
				} else {
					// Plain weighted summation: outer left samples towards the center, then the center sample, then
					// towards the outer right samples.
					for (int samplingPosId = totalSamples; --samplingPosId > 0;) {
						float w = sample_w[samplingPosId];
						float u = sample_u[samplingPosId];
						// Left side.
						s += substituteSample(
								sampleExpression("vUv - " + formatWeight(u, !useLimit) + "uvStep", texelIdExpression),
								"\tblur += #SAMPLE# * " + w + ";\n", textureType, customPostFragment);
					}
					{ // Center sample.
						float w = sample_w[0];
						s += substituteSample(sampleExpression("vUv", texelIdExpression), "\tblur += #SAMPLE# * "
								+ w + ";\n", textureType, customPostFragment);
					}
					for (int samplingPosId = 1; samplingPosId < totalSamples; samplingPosId++) {
						float w = sample_w[samplingPosId];
						float u = sample_u[samplingPosId];
						// Right side.
						s += substituteSample(
								sampleExpression("vUv + " + formatWeight(u, !useLimit) + "uvStep", texelIdExpression),
								"\tblur += #SAMPLE# * " + w + ";\n", textureType, customPostFragment);
					}
				}
			} // of gaussian
				break;
			}
		}
		return s;
	}

	private final String buildFragmentSource(final ShaderType textureType, final String customPostFragment,
			final boolean forward, final boolean preScale) {
		String creator, float1stVal;
		switch (textureType) {
		case Float:
			creator = "vec4";
			float1stVal = creator + "(blur, 0.0, 0.0, 0.0)";
			break;
		case vec2:
			creator = "vec4";
			float1stVal = creator + "(blur, 0.0, 0.0)";
			break;
		case vec3:
			creator = "vec4";
			float1stVal = creator + "(blur, 0.0)";
			break;
		case vec4:
		default:
			creator = "";
			float1stVal = "blur";
			break;
		}
		int samples = this.samples;
		// Multisampled textures cannot be filtered by texture2D. The first pass therefore fetches
		// each sample with texelFetch and averages them, while the second pass reads the resolved
		// single-sample target.
		String header = (forward && samples > 1 ? "#extension GL_ARB_texture_multisample : enable\n"
				+ "uniform sampler2DMS srcImage;\n" :

		"uniform sampler2D srcImage;\n") + "uniform vec2 textureSize;\nvarying vec2 vUv;\nvoid main() {\n"
+ (forward ? "\tvec2 uvStep = vec2(1.0 / textureSize.x, 0.0);\n"
				: "\tvec2 uvStep = vec2(0.0, 1.0 / textureSize.y);\n");
		String texelId = header;
		if (!(forward && samples > 1))
			texelId += "\t" + textureType + " blur = " + textureType + "(0.0);\n"//
					+ buildBlurSamples(textureType, forward ? customPostFragment : null, null, preScale);
		else {
			if (filterSize == 1) {
				texelId += "\t" + textureType + " blur = " + textureType + "(0.0);\n";
				for (int sampleId = 0; sampleId < samples; sampleId++)
					texelId += buildBlurSamples(textureType, forward ? customPostFragment : null,
							Integer.toString(sampleId), preScale);
				// Averages the multisample sum, e.g. 4 samples multiply by 0.25.
				texelId += "\tblur *= " + (1.0f / samples) + ";\n";
			} else {
				texelId += "\t" + textureType + " blur = " + textureType + "(0.0);\n";
				// loop over all multisample texels with texel_fetch commands
				texelId += "for(int sampleId = 0; sampleId < " + samples + "; sampleId++) {\n"//
						+ (buildBlurSamples(textureType, forward ? customPostFragment : null, "sampleId", preScale)
								+ "} blur *= " + (1.0f / samples) + ";\n");
			}
		}
		final String footer = "\tgl_FragColor = " + float1stVal + ";\n" + "}\n";
		return texelId + footer;
	}

	/**
	 * @return Access string to hardware texture sampler.
	 */
	private static String sampleExpression(final String uv, final String texelIdExpression) {
		// texelFetch takes integer texel coordinates, so the uv is scaled by the texture size.
		return texelIdExpression != null ? "texelFetch(srcImage, ivec2((" + uv + ") * textureSize), "
				+ texelIdExpression + ")" : "texture2D(srcImage, " + uv + ")";
	}

	/**
	 * Helper, replaces the sample tag inside the filter code. With a post-process fragment, the sample is first
	 * written to a temporary texel value which is then used in the filter code.
	 * 
	 * @param sample
	 *            - the sample expression
	 * @return Post-processed filter code.
	 */
	private static final String substituteSample(final String sample, String filterFragment,
			final ShaderType textureType, final String customPostFragment) {
		if (customPostFragment != null) {
			// output temporary and post process
			return "\t{\n" + "\t" + textureType + " blurSample;\n" + "\t"
					+ customPostFragment.replaceFirst("#SAMPLE#", sample).replaceFirst("#OUT#", "blurSample") + "\n" +
					// use temporary in summation
					filterFragment.replace("#SAMPLE#", "blurSample") + "\t}\n";
		} else {
			// use the sampling expression directly
			switch (textureType) {
			case Float:
			case vec2:
			case vec3:
				// Casting to the surface type discards the extra channels of the vec4 sample.
				return filterFragment.replace("#SAMPLE#", textureType + "(" + sample + ")");
			default:
				return filterFragment.replace("#SAMPLE#", sample);
			}
		}
	}

	/** Builds the expression log(uno * exp(elementA) + duo * exp(elementB)), evaluated relative to elementA. */
	private static final String logAddExp(final String uno, final String elementA, final String duo, final String elementB) {
		// Subtracting elementA before exp keeps the exponent small, which avoids overflow when the
		// values are large.
		return "(" + elementA + " + log(" + uno + " + (" + duo + " * exp(" + elementB + " - " + elementA + "))))";
	}

	private final Vec2 textureSize = new Vec2();

	/**
	 * Multisample count, kernel and filter size.
	 */
	private final int samples;
	private final Kernel kernel;
	private final int filterSize;
	/**
	 * Screen quad in range of [-1, 1].
	 */
	private final Batch quadBatch;
	/**
	 * Access to fill shader-uniforms.
	 */
	private ShaderUniform<Vec2> textureSizeUniform, secondPassSizeUniform;
	/**
	 * First pass blurs horizontally, the optional second pass blurs vertically.
	 */
	private Shader firstPassShader, secondPassShader;
	private Framebuffer framebuffer;

	/**
	 * @param surfaceType
	 *            - Number of channels of the blur surface, 1 to 4.
	 */
	public Filter(final IGLApi api, final Kernel filter, final int filterSize, final int samples, final int surfaceType) {
		this(api, filter, filterSize, samples, surfaceType, null);
	}

	/**
	 * @param fragmentFunctor
	 *            - custom fragment code applied to each texel, or null.
	 */
	public Filter(final IGLApi api, final Kernel filter, final int filterSize, final int samples, final int surfaceType,
			final String fragmentFunctor) {
		this(api, filter, filterSize, samples, surfaceType, false, fragmentFunctor);
	}

	/**
	 * Filter constructor.
	 * 
	 * @param preCalculate
	 *            - Sum up the weighted samples in log space.
	 * @param fragmentFunctor
	 *            - custom fragment code applied to each texel in the first pass, or null. {@code #SAMPLE#} is replaced
	 *            by the sample expression, {@code #OUT#} by the variable receiving the result.
	 **/
	public Filter(final IGLApi api, final Kernel filter, int filterSize, int samples, final int surfaceType,
			boolean preCalculate, final String fragmentFunctor) {
		final IGL gl = api.getGL();
		// Gaussian kernels need an uneven size to be centered.
		if (filter == Kernel.gaussian && (filterSize & 1) == 0)
			filterSize++;
		// A single sample cannot use log-space summation, which needs at least two samples.
		if (filterSize == 1)
			preCalculate = false;
		// Clamped to the range from 1 to the hardware limit reported by TextureLoader.
		samples = MathFunc.clamp(samples, 1, TextureLoader.getMaxSamples(gl));
		this.samples = samples;
		this.kernel = filter;
		this.filterSize = filterSize;
		quadBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, true, false, new IShapeRepresentation[] {
				new Quad(new Vec3(2, 0, 0), new Vec3(0, 2, 0), Vec2.ZERO).at(new Vec3(-1, -1, 0)) });
		final ShaderType textureType;
		switch (surfaceType) {
		case 1:
			textureType = ShaderType.Float;
			break;
		case 2:
			textureType = ShaderType.vec2;
			break;
		case 3:
			textureType = ShaderType.vec3;
			break;
		case 4:
			textureType = ShaderType.vec4;
			break;
		default:
			throw new IllegalArgumentException();
		}
		try {
			// Create shaders, return on failure.
			String vertexCode;
			String fragmentCode;
			// Multisampling requires sampler2DMS and texelFetch, so GLSL 1.30 syntax is forced in
			// that case.
			final boolean glsl130 = samples > 1 || IxleDex.get().getGlslVersion() >= 130;
			vertexCode = (glsl130 ? VERTEX_GL3_PREPENDER : "") + "#line 0\n"
					+ Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuad.vsh"));
			fragmentCode = (glsl130 ? FRAGMENT_GL3_PREPENDER : "") + buildFragmentSource(textureType, fragmentFunctor,
					true, preCalculate);
			final Shader firstPassShader = new Shader(null, vertexCode, fragmentCode);
			ShaderUniform<Vec2> textureSizeUniform = new ShaderUniform<>("textureSize", ShaderType.vec2);
			this.textureSizeUniform = textureSizeUniform;
			firstPassShader.getState().addUniform(textureSizeUniform);
			if (!firstPassShader.load(api)) {
				firstPassShader.unload(api);
				// On failure, the shader fields stay null, isInitialized reports false, and blur
				// throws.
				return;
			}
			firstPassShader.setVertexCode(null);
			firstPassShader.setFragmentCode(null);
			// 2nd pass
			final boolean twoPass = filterSize > 1;
			Shader secondPassShader = null;
			if (twoPass) {
				secondPassShader = new Shader(null, vertexCode, (glsl130 ? FRAGMENT_GL3_PREPENDER : "") +
				// post-fragment not applied in 2nd pass
						buildFragmentSource(textureType, fragmentFunctor, false, preCalculate));
				final ShaderUniform<Vec2> secondPassSizeUniform = new ShaderUniform<>("textureSize", ShaderType.vec2);
				this.secondPassSizeUniform = secondPassSizeUniform;
				secondPassShader.getState().addUniform(secondPassSizeUniform);
				if (!secondPassShader.load(api)) {
					firstPassShader.unload(api);
					secondPassShader.unload(api);
					return;
				}
				// Nullify.
				firstPassShader.setVertexCode(null);
				secondPassShader.setFragmentCode(null);
			}
			// Use.
			this.firstPassShader = firstPassShader;
			if (twoPass)
				this.secondPassShader = secondPassShader;
		}
		catch (IOException ex) {
			Log.printStack(ex);
			return;
		}
		// Created only after every shader has loaded, so an early return leaves it null. destroy
		// checks for this.
		framebuffer = new Framebuffer();
	}

	/**
	 * Blurs surface into surfaceResult. A temporary render-target of the same size is required if
	 * {@link #isRequireTmpRT()}.
	 */
	public final void blur(final IGLApi api, final RenderTarget surface, final RenderTarget tmpSurface,
			final RenderTarget surfaceResult) {
		final IGL gl = api.getGL();
		final int width = surface.getWidth();
		final int height = surface.getHeight();
		if (width != surfaceResult.getWidth())
			throw new IllegalArgumentException();
		if (height != surfaceResult.getHeight())
			throw new IllegalArgumentException();
		if (isRequireTmpRT() && width != tmpSurface.getWidth())
			throw new IllegalArgumentException();
		if (isRequireTmpRT() && height != tmpSurface.getHeight())
			throw new IllegalArgumentException();
		if (!isInitialized())
			throw new IllegalStateException();
		// Prepare.
		final Renderer renderer = Renderer.get();
		renderer.start(api);
		renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);
		// Both passes share the same Vec2 instance, which holds the source size.
		textureSizeUniform.setValue(textureSize.set(width, height));
		final TextureID texture1;
		if (secondPassShader != null) {
			secondPassSizeUniform.setValue(textureSize);
			// horizontal pass: surface -> tmpSurface
			framebuffer.attach(gl, tmpSurface, GLEnums.Attachment.Color0);
			if (!framebuffer.init(gl, width, height))
				throw new IllegalStateException();
			framebuffer.start(gl);
			// The viewport is set once, and it still applies to the second pass because both
			// targets are the same size.
			gl.glViewport(0, 0, width, height);
			surface.getTexture().bind(gl);
			renderer.render(quadBatch, null, firstPassShader, 1);
			surface.getTexture().unbind(gl);
			// vertical pass: tmpSurface -> surfaceResult
			framebuffer.end(gl);
			framebuffer.attach(gl, surfaceResult, GLEnums.Attachment.Color0);
			if (!framebuffer.init(gl, width, height))
				throw new IllegalStateException();
			framebuffer.start(gl);
			tmpSurface.getTexture().bind(gl);
			renderer.render(quadBatch, null, secondPassShader, 1);
			// This is the texture that was bound last, so it is the one unbound at the end.
			texture1 = tmpSurface.getTexture();
		} else {
			// One pass: surface -> surfaceResult
			framebuffer.attach(gl, surfaceResult, GLEnums.Attachment.Color0);
			if (!framebuffer.init(gl, width, height))
				throw new IllegalStateException();
			framebuffer.start(gl);
			gl.glViewport(0, 0, width, height);
			surface.getTexture().bind(gl);
			renderer.render(quadBatch, null, firstPassShader, 1);
			texture1 = surface.getTexture();
		}
		// End.
		texture1.unbind(gl);
		framebuffer.dettach(gl, GLEnums.Attachment.Color0);
		framebuffer.end(gl);
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
		renderer.end();
	}

	@Override
	public final void destroy(IGLApi api) {
		// framebuffer and the shaders can be null after a failed construction, but the quad batch
		// always exists.
		quadBatch.free();
		quadBatch.destroy(api);
		if (framebuffer != null)
			framebuffer.destroy(api);
		if (firstPassShader != null)
			firstPassShader.unload(api);
		if (secondPassShader != null)
			secondPassShader.unload(api);
	}

	public final Kernel getFilter() {
		return kernel;
	}

	public final int getFilterSize() {
		return filterSize;
	}

	public final boolean isInitialized() {
		return firstPassShader != null;
	}

	/** Temporary render-target has to be provided, if blurring is implemented as two-pass filter. */
	public final boolean isRequireTmpRT() {
		return secondPassShader != null;
	}
}
