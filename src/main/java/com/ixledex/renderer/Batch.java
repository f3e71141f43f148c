package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Check;
import com.ixledex.light.Lights;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.memory.BufferAllocator;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderParam;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import collada.BatchBuffer;
import collada.RenderStateCache;
import collada.ShaderBinder;

/**
 * 3D vertex stream container for fast GPU draw calls.
 *
 * <p>
 * This batch is a container for:
 * </p>
 *
 * <ul>
 * <li>Vertex positions (XYZ),</li>
 * <li>Texture coordinates (UV),</li>
 * <li>Normals (XYZ) and,</li>
 * <li>Colors (RGBA)</li>
 * </ul>
 *
 * <p>
 * The appended vertexes can be connected into the following structures:
 * </p>
 *
 * <ul>
 * <li>Indexed point clouds, see {@link #putPoint} and {@link #putPoints},</li>
 * <li>Indexed lines, see {@link #putLine}, {@link #putLineStrip}, {@link #putLineLoop} and {@link #putLines},</li>
 * <li>Indexed triangles, see {@link #putTriangle}, {@link #putTriangleStrip}, {@link #putTriangleFan} and
 * {@link #putTriangles},</li>
 * <li>Indexed patches, see {@link #putPatch}.</li>
 * </ul>
 *
 * <p>
 * Vertex attributes are stored in consecutive blocks of a single byte buffer. They are addressed with the methods
 * {@link #hasTexCoords}, {@link #hasNormals} and {@link #hasColors} as well as {@link #getTexCoordByteCount},
 * {@link #getNormalByteCount} and {@link #getColorByteCount}.
 * </p>
 *
 * <p>
 * If VBOs are available on the platform, the attributes are cached in some internal vertex buffer object, see
 * {@link #getAttributeCache}.
 * </p>
 *
 * <p>
 * Multiple allocations, cleanup and reuses are handled manually over the allocation, draw and free methods. Batches can
 * be persistent or volatile, see {@link #newPersistent}, {@link #newVolatile} and {@link CreateType}.
 * </p>
 *
 */
public final class Batch implements IDestroyable {

	/**
	 * Each constant carries its OpenGL primitive enum: 4 is GL_TRIANGLES, 1 is GL_LINES, 0 is
	 * GL_POINTS and 14 is GL_PATCHES. The ordinal selects the slot in every per-type array of a
	 * batch, so reordering the constants changes the draw order of the index groups.
	 */
	public enum PolygonType {
		/**
		 * Polygon type for triangles.
		 *
		 */
		TRIANGLES(IGL.GL_TRIANGLES),

		/**
		 * Polygon type for lines.
		 *
		 */
		LINES(IGL.GL_LINES),

		/**
		 * Polygon type for points.
		 *
		 */
		POINTS(IGL.GL_POINTS),

		/**
		 * Polygon type for patches.
		 *
		 */
		PATCHES(IGL.GL_PATCHES);

		/**
		 * Cached copy of values(), so the loops over polygon types on each allocation, draw and
		 * rewind do not clone a new array every time.
		 */
		public static final PolygonType[] VALUES = PolygonType.values();

		public static final int TRIANGLES_INDEX 	= TRIANGLES	.ordinal();
		public static final int LINES_INDEX 		= LINES		.ordinal();
		public static final int POINTS_INDEX 		= POINTS	.ordinal();
		public static final int PATCHES_INDEX 		= PATCHES	.ordinal();

		/**
		 * Sizes every per-type array of a batch: reserved counts, index counts, offsets and index
		 * buffer views.
		 */
		public static final int getNumTypes() {
			return VALUES.length;
		}

		private final int glPolygonType;

		private PolygonType(final int glPolygonType) {
			this.glPolygonType = glPolygonType;
		}

		/**
		 * @return the OpenGL polygon type.
		 */
		public final int getGlPolygonType() {
			return glPolygonType;
		}
	}

	/**
	 * Type of batch to create.
	 *
	 */
	public static enum CreateType {

		/**
		 * Persistent batch type.
		 *
		 */
		PERSISTENT,

		/**
		 * Volatile batch type.
		 *
		 */
		VOLATILE,

		/**
		 * Batch provided by the renderer.
		 *
		 */
		DEFAULT;

		/**
		 * Creates a fresh batch instance of this batch type.
		 *
		 * @return the batch instance.
		 */
		public final Batch create() {
			// PERSISTENT and VOLATILE always build a new instance. DEFAULT returns whatever batch
			// the renderer hands out.
			switch (this) {
			case PERSISTENT:
				return Batch.newPersistent();
			case VOLATILE:
				return Batch.newVolatile();
			default:
				return Renderer.get().getBatch();
			}
		}
	}

	/**
	 * Hook for binding extra vertex attributes next to the built-in ones. It runs only on the
	 * client-side vertex array paths of draw, between the built-in bindings and bindEnd.
	 */
	public static interface IBatchAttributes {

		/**
		 * Binds some user buffers to the vertex arrays during
		 * {@link Batch#render} invocations.
		 *
		 * When this method is called, the vertex array is already bound and
		 * finishing the binding is performed outside.
		 *
		 * @param gl
		 *            the context.
		 * @param vao
		 *            the currently bound vertex array.
		 */
		void bindAttributes(IGL gl, HwVao vao);
	}

	/**
	 * Number of indices written per polygon type, filled by rewind and consumed by draw. A slot of
	 * 0 skips that type.
	 */
	public final int[] indexCounts;
	/**
	 * Element offset of each polygon type's index range inside indexBuffer, counted in indices
	 * rather than bytes. free sets every slot to -1.
	 */
	public final int[] indexOffsets;
	/**
	 * Byte offsets of the optional attribute blocks in byteBuffer. Positions always start at 0,
	 * and the blocks follow in the order positions, texcoords, normals, colors.
	 */
	public int texCoordOffset;
	public int normalOffset;
	public int colorOffset;

	/**
	 * Floats per vertex for positions. alloc always sets this to 3.
	 */
	private int positionSize;
	/**
	 * Floats per texture coordinate, where 0 means the batch has none. Colors count bytes per
	 * vertex, either 0 or 4.
	 */
	public int texCoordSize;
	private int normalSize;
	private int colorSize;

	/**
	 * The enabled flags can only be switched on where the matching size is non-zero. Draw uses an
	 * attribute only when both its flag and its size allow it.
	 */
	private boolean texCoordsEnabled;
	private boolean normalsEnabled;
	private boolean colorsEnabled;

	public ByteBuffer byteBuffer;
	public ByteBuffer indexBuffer;
	/**
	 * Chosen in alloc from the total reserved index count. Every put method and every draw call
	 * branches on it.
	 */
	public boolean useShortIndices;

	private FloatBuffer positionBuffer;
	private FloatBuffer texCoordBuffer;
	private FloatBuffer normalBuffer;
	private ByteBuffer colorBuffer;

	/**
	 * Index counts requested through reserve, summed per polygon type until alloc lays out the
	 * index buffer.
	 */
	private final int[] reservedCounts;

	private final ShortBuffer[] shortIndexBuffers;
	private final IntBuffer[] intIndexBuffers;

	private int vertexBytes;
	private int indexBytes;

	private int numVertices;
	private int numPatchVertices;
	/**
	 * Reused scratch arrays of six entries, so that adding a quad (6 indices) or a triangle does
	 * not allocate. putPatch copies in chunks of this size.
	 */
	private final int[] scratchInts;
	private final short[] scratchShorts;

	private final boolean persistent;
	private HwVao vao;
	private BatchBuffer attributeCache;
	private boolean attributeCacheDirty;

	private boolean dynamicHint;

	/**
	 * Set by rewind when no index was written. draw and render then return at once.
	 */
	private boolean empty;
	/**
	 * True before alloc and again after rewind. checkAllocated only passes in this state, so draw
	 * needs a rewound batch.
	 */
	private boolean notAllocated;
	/**
	 * False between alloc and free on volatile batches, while a BufferPool frame pushed by
	 * allocBuffers is open. alloc refuses to run in that state.
	 */
	private boolean poolAvailable;

	private IBatchAttributes userAttributes;

	/*
	 * Constructors.
	 */

	/**
	 * Constructs a new vertex batch.
	 *
	 * @param persistent
	 */
	private Batch(final boolean persistent) {
		// Every per-type array is indexed by PolygonType ordinal.
		scratchInts = new int[6];
		scratchShorts = new short[6];
		reservedCounts = new int[PolygonType.getNumTypes()];
		indexCounts = new int[PolygonType.getNumTypes()];
		indexOffsets = new int[PolygonType.getNumTypes()];
		shortIndexBuffers = new ShortBuffer[PolygonType.getNumTypes()];
		intIndexBuffers = new IntBuffer[PolygonType.getNumTypes()];

		this.persistent = persistent;

		// Volatile batches start with the dynamic hint set, so they never keep their own vertex
		// array or attribute cache.
		dynamicHint = !persistent;
		notAllocated = true;
		poolAvailable = true;
	}

	/**
	 * Room left in the index view of one polygon type, counted in indices. The view for that type
	 * must exist, so at least one index of that type must have been reserved before alloc.
	 */
	private int getRemainingIndices(final PolygonType polygonType) {
		if (useShortIndices)
			return shortIndexBuffers[polygonType.ordinal()].remaining();
		return intIndexBuffers[polygonType.ordinal()].remaining();
	}

	/**
	 * Gets or creates a vertex array for this batch. If this batch is persistent, a vao might be cached.
	 *
	 * @param gl OpenGL context.
	 * @return the vertex array object.
	 */
	private HwVao getVao(final IGL gl) {
		// Only try to reuse persistent vertex arrays under valid context.
		if (!dynamicHint && persistent && Renderer.get().isRenderingContext(gl)) {
			if (vao == null)
				vao = HwVao.alloc(gl);

			// If allocation returned null, fall through to the shared vertex array.
			if (vao != null)
				return vao;
		}

		// Fall back to local shared (and garbage friendly) vertex array.
		return RenderStateCache.getOrCreateVao(gl);
	}


	/**
	 * The font shader is cached on the context under slot 15 and created only once. A failed load
	 * stores null, so the next call tries to build it again.
	 */
	private static final Shader getSdfFontShader(final IGLApi gl) {
		Shader shader;
		final GLc glc = gl.getGL().getGLc();
		if ((shader = (Shader) glc.getObjectByType(GLc.TYPE_SHADER_FONT)) == null)
		{
			// Obtain shader: Else create/ assemble a shader using the appropriate keys.
			final ShaderGenerator sg = createShaderGenerator(0);
			shader = sg.generateSDFont();

			// Load the shader code into GPU memory.
			if (!shader.isLoaded() && !shader.load(gl))
				shader = null;

			// Free shader code from CPU memory.
			if (shader != null) {
				// Once loaded on the GPU, the source text is dropped to release CPU memory. The
				// shader cannot be reloaded from this instance afterwards.
				shader.setVertexCode(null);
				shader.setFragmentCode(null);
			}

			glc.setObjectByType(GLc.TYPE_SHADER_FONT, shader);
		}

		return shader;
	}

	/**
	 * Light counts above MAX_NUM_LIGHTS share the key of the maximum. Callers must pass at least
	 * 1, because 0 would index the key table at -1.
	 */
	private static final Shader getLitUniformColorShader(final IGLApi gl, final int numLights) {
		return createShader(
				gl,
				GLc.TYPE_SHADER_UNIFORMCOLOR_LIGHTING[MathFunc.min(numLights, ShaderUniform.BuiltIn.MAX_NUM_LIGHTS) - 1],
				true, false, 0, false, numLights);
	}

	/**
	 * Obtains a cached default shader or creates/ assembles it using the appropriate keys.
	 *
	 * @param key the cache key of the shader in the context.
	 * @param maps 2 adds a diffuse map, 3 selects the skydome shader.
	 * @param lights the number of lights to consider.
	 * @return The handle/ instance of the shader, or null if it could not be loaded.
	 */
	private static final Shader createShader(final IGLApi gl,
			final int key,
			final boolean colors, final boolean lit,
			final int maps, final boolean alphaTest,
			final int lights) {
		// Generic cache for built-in shaders, keyed per context. The first call builds and loads
		// the shader; later calls return the cached instance, or null if loading failed, until a
		// later call retries.
		Shader shader;
		final GLc glc = gl.getGL().getGLc();
		if ((shader = (Shader) glc.getObjectByType(key)) == null)
		{
			// Obtain shader: Else create/ assemble a shader using the appropriate keys.

			if	(maps == 3) {
				// maps == 3 bypasses the pseudo material and always yields the skydome shader.
				shader = ShaderGenerator.generateSkydome();
			} else {
				final MaterialShader mtlShader;
				final SurfaceStandard surface;
				final ShaderParam shaderParams;

				// Create pseudo material.

				surface = new MaterialStandard().getSurfaceDefault();
				// A placeholder 2D texture of 1x1 is attached only
				// so that the generator emits a diffuse map sampler. Its pixels are never used
				// here.
				if (maps >= 2) {
					final TextureID textureKey;
					final Texture texture;
					Map mapShader;

					textureKey = new TextureID(null, 1, IGL.GL_TEXTURE_2D, 1, 1, 1, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);

					texture = new Texture(textureKey);

					mapShader = new Map(Map.MapType.Diffuse);
					mapShader.setTexture(texture);

					surface.getMapList().put(mapShader);
				}

				surface.setReceiveLight(lights > 0);

				// Generate the material shader using the previous pseudo material as surface.

				shaderParams = ShaderParam.of(surface, colors, lit, alphaTest);
				final ShaderGenerator sg = createShaderGenerator(lights);
				mtlShader = sg.generate(null, shaderParams);
				// Only the compiled shader is kept. The material shader is released right after
				// the shader is extracted.
				shader = mtlShader.accessShader(null, lights, 0);
				mtlShader.release();
			}

			// Load the shader code into GPU memory.
			if (!shader.isLoaded() && !shader.load(gl))
				shader = null;

			// Free shader code from CPU memory.
			if (shader != null) {
				shader.setVertexCode(null);
				shader.setFragmentCode(null);
			}

			glc.setObjectByType(key, shader);
		}

		return shader;
	}

	/**
	 * Selects a built-in shader by OpenGL context and batch state.
	 *
	 * @param maps the texture coordinate size if texturing is used, else 0.
	 * @param colors true if and only if vertex colors are provided and enabled.
	 * @param alphaTest true to pick an alpha-tested shader; it counts only when textured.
	 * @param sdfFont true if and only if the Signed Distance Field font shader shall be used.
	 * @param lights how many light sources should be considered.
	 * @return the selected shader.
	 */
	private static Shader selectShader(final IGLApi gl,
			final int maps, final boolean colors,
			final boolean alphaTest, final boolean sdfFont,
			final int lights) {
		// Texture coordinates need at least 2 floats to count as textured. A size of 3
		// additionally routes the unlit, uncolored case to the skydome shader.
		final boolean textured = maps >= 2;

		// Determine if Signed Distance Field shader shall be used based on state.
		if (sdfFont)
			return getSdfFontShader(gl);

		// The order of the tests matters: the SDF font wins over everything, then textured and
		// alpha-tested, then textured only, then vertex colors, and last the uniform color fallback.
		if (textured && alphaTest) {
			return (colors) ? (getDiffuseVertexColorAlphaTestShader(gl)) : (getDiffuseAlphaTestShader(gl));
		} else
		if (textured ) {
			if (colors)
				return getDiffuseVertexColorShader(gl);
			return (maps == 3) ? (getSkydomeShader(gl)) : (getDiffuseShader(gl));
		} else
		if (colors) {
			return getVertexColorShader(gl);
		} else {
			// Uniform color, lit if any lights are given.
			return (lights > 0) ? (getLitUniformColorShader(gl, lights)) : (getDefaultShader(gl));
		}
	}

	/**
	 * Allocates a new shader generator with the specified amount of default light sources.
	 *
	 * @param numLights the number of default light sources to consider.
	 * @return a newly allocated shader generator.
	 */
	private static final ShaderGenerator createShaderGenerator(final int numLights) {
		final ShaderGeneratorConfig sgc;

		sgc = new ShaderGeneratorConfig();
		sgc.maxNumLights = numLights;
		sgc.lightingAlgo = IxleDex.get().getDefaultLightingAlgo();

		return new ShaderGenerator(sgc);
	}

	/**
	 * Returns null for volatile or dynamic batches, and draw then uses the context's shared cache.
	 * The cache is created lazily and lives until destroy.
	 */
	private BatchBuffer getAttributeCache() {
		if (!dynamicHint && persistent && attributeCache == null)
			attributeCache = new BatchBuffer();
		return attributeCache;
	}

	/**
	 * One attribute cache per context, stored in slot 3 and shared by all batches that have no
	 * cache of their own.
	 */
	private static final BatchBuffer getSharedAttributeCache(final IGL gl) {
		final GLc glc;
		BatchBuffer shared;

		glc = gl.getGLc();
		if ((shared = (BatchBuffer) glc.getObjectByType(GLc.TYPE_BATCH_HW)) == null)
			glc.setObjectByType(GLc.TYPE_BATCH_HW, shared = new BatchBuffer());
		return shared;
	}

	private void checkAllocated() {
		// Passes only when notAllocated is set, that is before alloc or after rewind. Drawing in
		// the middle of filling is rejected.
		Check.checkState(!isAllocated());
	}

	/**
	 * Builds the views over the allocated buffers. The offsets and sizes set by alloc must already
	 * be in place.
	 */
	private void allocBuffers(final int vertexBytes, final int indexBytes) {
		int texCoordNumBytes, normalNumBytes, colorNumBytes;
		int stride, numBytesVertices, offset;

		this.vertexBytes= vertexBytes;
		this.indexBytes = indexBytes;

		stride = positionSize << 2;
		numBytesVertices = stride * numVertices;
		texCoordNumBytes = (texCoordSize << 2) * numVertices;
		normalNumBytes	 = (normalSize	  << 2) * numVertices;
		colorNumBytes	 =          colorSize      * numVertices;

		// Volatile batches borrow memory from the current pool frame. The frame is pushed here and
		// popped only by free, so alloc and free must be paired.
		if (!persistent) {
			BufferPool.push();
			poolAvailable = false;
		}

		// Allocate byte buffer:
		if (persistent) {
			// A persistent batch reuses its buffer when the buffer is large enough, and only
			// narrows the view. For example, a 1200-byte need in a 4096-byte buffer keeps the
			// buffer as it is.
			if (byteBuffer == null || this.vertexBytes > byteBuffer.capacity())
				byteBuffer = BufferAllocator.newByteBuffer(this.vertexBytes);
			else
				BufferPool.viewBufferElements(byteBuffer, 0, this.vertexBytes);
		} else {
			byteBuffer = BufferPool.useByteBuffer(this.vertexBytes);
		}

		// Create views:
		// Texture coordinates, normals and colors might be omitted.
		positionBuffer = Renderer.sliceBuffer(byteBuffer, 0, numBytesVertices).asFloatBuffer();
		// Blocks of absent attributes get no view. The put methods and the client array paths
		// check hasX() before touching these views.
		texCoordBuffer = (texCoordNumBytes == 0) ? (null) : (Renderer.sliceBuffer(byteBuffer, texCoordOffset, texCoordNumBytes).asFloatBuffer());
		normalBuffer   = (normalNumBytes   == 0) ? (null) : (Renderer.sliceBuffer(byteBuffer, normalOffset  , normalNumBytes  ).asFloatBuffer());
		colorBuffer    = (colorNumBytes    == 0) ? (null) : (Renderer.sliceBuffer(byteBuffer, colorOffset   , colorNumBytes   ));

		// Allocate byte buffer for indices:
		if (persistent) {
			if (indexBuffer == null || this.indexBytes > indexBuffer.capacity())
				indexBuffer = BufferAllocator.newByteBuffer(this.indexBytes);
			else
				((Buffer) indexBuffer).limit(this.indexBytes);
		} else {
			indexBuffer = BufferPool.useByteBuffer(this.indexBytes);
		}

		offset = 0;
		// Index ranges are packed one after another in ordinal order. For example, 30 triangle
		// indices and 8 line indices put LINES at element offset 30. Types with no reservation get
		// null views and keep their old offset.
		for (final PolygonType polygonType : PolygonType.VALUES) {
			final int iType;				// Index of polygon type.
			final int numIndices;

			iType = polygonType.ordinal();
			numIndices = reservedCounts[iType];		// Num indices reserved for current polygon type.

			if (numIndices <= 0) {
				shortIndexBuffers[iType] = null;
				intIndexBuffers[iType] = null;
				continue;
			}

			indexOffsets[iType] = offset;

			if (useShortIndices) {
				// The offset and count are in elements of the short or int view, not in bytes.
				shortIndexBuffers[iType] = BufferPool.viewBufferElements(indexBuffer.asShortBuffer(), offset, numIndices);
				intIndexBuffers[iType] = null;
			} else {
				shortIndexBuffers[iType] = null;
				intIndexBuffers[iType] = BufferPool.viewBufferElements(indexBuffer.asIntBuffer(), offset, numIndices);
			}

			offset += numIndices;
		}

		notAllocated = false;
	}

	private static final Shader getDefaultShader(final IGLApi gl) {
		// The key numbers name cache slots on the context. Two built-in shaders must never share a
		// key, or one would be returned in place of the other.
		return createShader(gl, GLc.TYPE_SHADER_UNIFORMCOLOR, true, false, 0, false, 0);
	}

	private static final Shader getVertexColorShader(final IGLApi gl) {
		return createShader(gl, GLc.TYPE_SHADER_VERTEXCOLOR, false, true, 0, false, 0);
	}

	private static final Shader getDiffuseShader(final IGLApi gl) {
		return createShader(gl, GLc.TYPE_SHADER_DIFFUSE, true, false, 2, false, 0);
	}


	private static final Shader getSkydomeShader(final IGLApi gl) {
		return createShader(gl, GLc.TYPE_SHADER_DIFFUSE_CUBE, true, false, 3, false, 0);
	}

	private static final Shader getDiffuseVertexColorShader(final IGLApi gl) {
		return createShader(gl, GLc.TYPE_SHADER_DIFFUSE_VERTEXCOLOR, false, true, 2, false, 0);
	}

	private static final Shader getDiffuseVertexColorAlphaTestShader(final IGLApi gl) {
		return createShader(gl, GLc.TYPE_SHADER_DIFFUSE_VERTEXCOLOR_ALPHATEST, false, true, 2, true, 0);
	}

	private static final Shader getDiffuseAlphaTestShader(final IGLApi gl) {
		return createShader(gl, GLc.TYPE_SHADER_DIFFUSE_ALPHATEST, true, false, 2, true, 0);
	}

	public static final Batch newPersistent() {
		return new Batch(true);
	}

	public static final Batch newVolatile() {
		return new Batch(false);
	}

	/**
	 * @return the number of bytes occupied by the vertex positions.
	 */
	public final int getVertexByteCount() {
		// Positions are 3 floats of 4 bytes. For example, 100 vertices take 1200 bytes.
		return (positionSize << 2) * numVertices;
	}

	/**
	 * @param texCoords
	 *            include texture coordinates.
	 * @param normals
	 *            include normals.
	 * @param colors
	 *            include colors.
	 *
	 * @return the number of planned bytes for the {@link #alloc} allocation
	 *         with the specified settings.
	 */
	public final int getByteCount(final boolean texCoords, final boolean normals, final boolean colors) {
		// For example, with 100 vertices, 2-float UVs, normals and colors: 1200 + 800 + 1200 + 400
		// = 3600 bytes.
		int numBytes;
		numBytes = getVertexByteCount();
		if (texCoords) numBytes += getTexCoordByteCount();
		if (normals) numBytes += getNormalByteCount();
		if (colors) numBytes += getColorByteCount();
		return numBytes;
	}

	/**
	 * Selects a shader depending of the specified OpenGL state.
	 *
	 * @param texturing flag set to enables texture mapping.
	 * @param alphaTest flag set to pick an alpha-tested shader.
	 * @param sdfFont flag set to enable Signed Distance Field rendering.
	 * @param lights the lights.
	 *
	 * @return the selected shader, or null if shaders are not supported.
	 */
	final Shader getShader(final IGLApi gl,
			final boolean texturing, final boolean alphaTest,
			final boolean sdfFont,
			final Lights<?> lights) {
		boolean supported;

		// Test feature for batch context.
		supported = true;
		// Returns null without shader support, and render then falls back to the fixed-function
		// path.
		supported &= gl.getGL().isSupported(GLApiExt.shader);
		if (!supported)
			return null;

		final boolean textured, normal, colors;
		textured	= 	  texCoordsEnabled &&   hasTexCoords() &&   texturing;
		normal		= 	    normalsEnabled &&     hasNormals();
		colors		=     colorsEnabled &&     hasColors();

		// Lights only count when normals are enabled. Without normals, no lit shader is picked
		// from the light count.
		return selectShader(gl, (textured) ? (texCoordSize) : (0), colors, alphaTest, sdfFont, (normal && lights != null) ? (lights.getNumLights()) : (0));
	}

	public final void bindUserAttributes(final IGL gl, final HwVao vao) {
		if (userAttributes != null)
			userAttributes.bindAttributes(gl, vao);
	}

	/**
	 * Draws the batch using the attribute locations of the specified shader, or with fixed-function client states if
	 * the shader is null. The shader itself is neither bound nor unbound.
	 *
	 * @param gl the graphics context.
	 * @param shader the shader.
	 * @param numInstances number of instances
	 * @param texturing true if and only if the texture coordinates shall be used without shader.
	 */
	public final void draw(final IGL gl, final Shader shader, int numInstances,
			final boolean texturing, final Lights<?> lights) {
		// An empty rewind result draws nothing, even when the batch was never allocated.
		if (empty) return;

		checkAllocated();

		boolean shaderAttribs;
		boolean bindAttribs;
		int iLocationPosition = -1;
		int iLocationUv = -1;
		int iLocationNormal = -1;
		int iLocationColor = -1;
		boolean enableNormals, enableTexCoords, enableColors;
		HwVao vao;
		BatchBuffer bb;

		if (shader != null) {
			// Shader available!

			if (numInstances > 1 && !gl.isSupported(GLApiExt.instancing))
				return;

			// GL_PATCH_VERTICES is set only when a patch size was given, and it stays
			// set on the context afterwards.
			if (numPatchVertices > 0)
				gl.glPatchParameter(IGL.GL_PATCH_VERTICES, numPatchVertices);

			// Fetch cache of vertex attribute locations.
			iLocationPosition 	= shader.getAttributeLocation(ShaderIn.vertex	);
			iLocationUv 		= shader.getAttributeLocation(ShaderIn.uv		);
			iLocationNormal 	= shader.getAttributeLocation(ShaderIn.normal	);
			iLocationColor 		= shader.getAttributeLocation(ShaderIn.color	);

			enableTexCoords = texCoordsEnabled &&   hasTexCoords() && (iLocationUv != -1);
			// The non-short-circuit & still evaluates hasNormals() and hasColors(). The result is
			// the same as with &&.
			enableNormals	=   normalsEnabled &&     hasNormals() & (iLocationNormal != -1);
			enableColors	=    colorsEnabled &&     hasColors() & (iLocationColor != -1);

			// The vertex array must be fetched before either path below binds it.
			vao = getVao(gl);

			if (!BatchBuffer.isVboSupported(gl)) {
				// Client side vertex arrays.
				if (gl.isSupported(GLApiExt.va)) {
					vao.bind(gl);
					vao.enableVertexAttribArray(gl, iLocationPosition, 3, false, 0, positionBuffer, 0);
					if (enableTexCoords) 	vao.enableVertexAttribArray(gl, iLocationUv		, texCoordSize	, false, 0, texCoordBuffer	, 0);
					if (enableNormals) 		vao.enableVertexAttribArray(gl, iLocationNormal	, 3				, false, 0, normalBuffer	, 0);
					if (enableColors) 		vao.enableVertexAttribArray(gl, iLocationColor	, 4				, true	, 0, colorBuffer	, 0);
					bindUserAttributes(gl, vao);
					vao.bindEnd(gl);

					// The same vertex count is reported for every polygon group on this path. The
					// fixed-function path reports it only for the first group.
					final int numVertices = getNumVerticesToRender();
					for (final PolygonType type : PolygonType.VALUES) {
						final int iType = type.ordinal();
						final int numIndices = indexCounts[iType];
						if (numIndices <= 0)
							continue;

						if (numInstances > 1) {
							if (useShortIndices)
								gl.glDrawElementsInstanced(type.glPolygonType, numIndices, IGL.GL_UNSIGNED_SHORT, shortIndexBuffers[iType], numInstances);
							else gl.glDrawElementsInstanced							  (type.glPolygonType, numIndices, IGL.GL_UNSIGNED_INT		, intIndexBuffers[iType], numInstances);
						} else {
							if (useShortIndices)
								gl.glDrawElements			  (type.glPolygonType, numIndices, IGL.GL_UNSIGNED_SHORT, shortIndexBuffers[iType]);
							else gl.glDrawElements				  (type.glPolygonType, numIndices, IGL.GL_UNSIGNED_INT	 , intIndexBuffers[iType]);
						}

						BatchProfile.get().newBatch(numIndices, numVertices);
					}
					vao.unbind(gl);
				}
				// Without VBOs or client arrays, nothing is drawn and no error is raised.
				return;
			}

			// Fetch buffer binding.
			bb = getAttributeCache();
			bindAttribs = true;
			if (bb != null) {
				// Rewind marks the cache dirty, so the new data is uploaded once after it. A
				// changed set of enabled attributes also forces a re-upload.
				bindAttribs = attributeCacheDirty || !bb.matchesLayout(enableTexCoords, enableNormals, enableColors);
				attributeCacheDirty = false;
			} else {
				// The shared cache is always re-uploaded, because other batches overwrite it.
				bb = getSharedAttributeCache(gl);
			}

			if (bindAttribs)
				bb.upload(gl, this, enableTexCoords, enableNormals, enableColors);

			shaderAttribs = true;
		} else {
			/*
			 * Use fixed-function client states.
			 */

			gl.getGLc().flush(gl, lights);

			if (numPatchVertices > 0)
				gl.glPatchParameter(IGL.GL_PATCH_VERTICES, numPatchVertices);

			enableTexCoords	= 	  texCoordsEnabled &&   hasTexCoords() &&   texturing;
			enableNormals	= 	    normalsEnabled &&     hasNormals();
			enableColors	=     colorsEnabled &&     hasColors();

			vao = getVao(gl);

			if (!BatchBuffer.isVboSupported(gl)) {
				// Client side vertex arrays.
				if (gl.isSupported(GLApiExt.va)) {
					vao.bind(gl);
					vao.enableClientState(gl, IGL.GL_VERTEX_ARRAY, 3, IGL.GL_FLOAT, 0, positionBuffer);
					if (enableTexCoords) 	vao.enableClientState(gl, IGL.GL_TEXTURE_COORD_ARRAY, texCoordSize	, IGL.GL_FLOAT, 0, texCoordBuffer	);
					if (enableNormals) 		vao.enableClientState(gl, IGL.GL_NORMAL_ARRAY	 	, 3				, IGL.GL_FLOAT, 0, normalBuffer	);
					if (enableColors) 		vao.enableClientState(gl, IGL.GL_COLOR_ARRAY	 	, 4				, IGL.GL_UNSIGNED_BYTE, 0, colorBuffer		);

					bindUserAttributes(gl, vao);
					vao.bindEnd(gl);

					int numVertices = getNumVerticesToRender();
					for (final PolygonType polygonType : PolygonType.VALUES) {

						// Fetch required information about the currently
						// required index group.
						final int iPolygonType, numIndices, glPolygonType;
						iPolygonType  = polygonType.ordinal();
						numIndices    = indexCounts[iPolygonType];
						glPolygonType = polygonType.glPolygonType;

						// None of these polygon types is required. Forward to
						// next group.
						if (numIndices <= 0)
							continue;

						// Throw indices onto graphics context,
						// Notify profile.
						if (useShortIndices)
							gl.glDrawElements(glPolygonType, numIndices, IGL.GL_UNSIGNED_SHORT, shortIndexBuffers[iPolygonType]);
						else gl.glDrawElements     (glPolygonType, numIndices, IGL.GL_UNSIGNED_INT , intIndexBuffers[iPolygonType]);

						BatchProfile.get().newBatch(numIndices, numVertices);

						// Vertices are counted only for the first drawn group, so the profile does
						// not count the shared vertices again.
						numVertices = 0;
					}
					vao.unbind(gl);
				}
				return;
			}

			bb = getAttributeCache();
			bindAttribs = true;
			if (bb != null) {
				bindAttribs = attributeCacheDirty || !bb.matchesLayout(enableTexCoords, enableNormals, enableColors);
				attributeCacheDirty = false;
			} else {
				bb = getSharedAttributeCache(gl);
			}

			// Upload batch data.
			if (bindAttribs)
				bb.upload(gl, this, enableTexCoords, enableNormals, enableColors);

			// Instancing is only used with shaders.
			numInstances = 1;
			shaderAttribs = false;
		}

		// Execute batch rendering.
		bb.draw(gl, numInstances, vao, this, shaderAttribs, iLocationPosition, iLocationUv, iLocationNormal, iLocationColor);
	}

	/**
	 * Copies the filled buffer into the specified byte buffer.
	 *
	 * Only the available and requested arrays are added to the specified byte
	 * buffer.
	 *
	 * @param byteBuffer batch output.
	 * @param enableTexCoords true if and only if the texture coordinates are enabled.
	 * @param enableNormals true if and only if the normals are enabled.
	 * @param enableColors true if and only if the colors are enabled.
	 */
	public final void copyInto(final ByteBuffer byteBuffer,
			final boolean enableTexCoords, final boolean enableNormals, final boolean enableColors) {
		int limit, position, offset, numBytes;

		// When the remaining bytes exactly match the requested attributes, a single bulk copy is
		// enough. Otherwise the blocks are copied one by one.
		if (isFilled(enableTexCoords, enableNormals, enableColors)) {
			// Total copy!
			byteBuffer.put(this.byteBuffer);
		} else {
			position = this.byteBuffer.position();
			limit = this.byteBuffer.limit();

			offset = 0;
			numBytes = getVertexByteCount();
			// Narrows this.byteBuffer to one block at a time. Its position and limit are restored
			// after the copies.
			BufferPool.viewBufferElements(this.byteBuffer, offset, numBytes);
			byteBuffer.put(this.byteBuffer);

			// Copy texture coordinates:
			if (hasTexCoords() && enableTexCoords) {
				offset = texCoordOffset;
				numBytes = getTexCoordByteCount();
				BufferPool.viewBufferElements(this.byteBuffer, offset, numBytes);
				byteBuffer.put(this.byteBuffer);
			}

			// Copy normals:
			if (hasNormals() && enableNormals) {
				offset = normalOffset;
				numBytes = getNormalByteCount();
				BufferPool.viewBufferElements(this.byteBuffer, offset, numBytes);
				byteBuffer.put(this.byteBuffer);
			}

			// Copy colors:
			if (hasColors() && enableColors) {
				offset = colorOffset;
				numBytes = getColorByteCount();
				BufferPool.viewBufferElements(this.byteBuffer, offset, numBytes);
				byteBuffer.put(this.byteBuffer);
			}

			((Buffer) this.byteBuffer).limit(limit);
			((Buffer) this.byteBuffer).position(position);
		}

		((Buffer) byteBuffer).rewind();
	}

	/**
	 * Tests whether the remaining bytes of the vertex buffer match exactly the positions and the requested attributes.
	 *
	 * @param enableTexCoords true if and only if texture coordinates are counted.
	 * @param enableNormals true if and only if normals are counted.
	 * @param enableColors true if and only if colors are counted.
	 * @return true if and only if the byte count of the requested attributes equals the remaining bytes.
	 */
	public final boolean isFilled(final boolean enableTexCoords, final boolean enableNormals, final boolean enableColors) {
		// The result depends on the buffer's current position and limit, not only on the counts.
		final int remaining = byteBuffer.remaining();

		final int bytes = getByteCount(enableTexCoords, enableNormals, enableColors);
		return bytes == remaining;
	}

	/**
	 * Allocates the buffers for the reserved vertices and indices.
	 *
	 * @param texCoords
	 *            Number of floats per texture coordinate, 0 means texture coordinates are disabled.
	 * @param normals
	 *            true to allocate normals (XYZ).
	 * @param colors
	 *            true to allocate colors (4 bytes).
	 */
	public final void alloc(final int texCoords, final boolean normals, final boolean colors) {
		int vertexNumBytes;			// Does not depend on whether or not texture coordinates, normals or colors are enabled.
		int texCoordNumBytes, normalNumBytes, colorNumBytes;
		int indexNumBytes;			// How many bytes are the indices maximum allowed to require.
		int indexSize;				// How many bytes are single indices represented by.
		int vertexNumElements;		// Number of vertex elements.
		int texCoordNumElements;	// Number of texture coordinate elements.
		int normalNumElements;		// Number of normal	elements.
		int colorNumElements;		// Number of color	elements.
		int vertexOffset, texOffset, norOffset, colOffset;

		int numIndices;

		/*
		 * Validate and save parameters.
		 */
		numIndices = 0;
		// Sums the reservations over all polygon types.
		for (int index: reservedCounts)
			numIndices += index;

		// Fails when nothing was reserved, or when a volatile batch was not freed since its last
		// alloc.
		if (!poolAvailable || numIndices == 0 || numVertices == 0)
			throw new IllegalStateException();

		positionSize = 3;
		this.texCoordSize = 	 texCoords;
		this.normalSize	  = 	 (normals) ? (3) : (0);
		this.colorSize	  = 	 (colors ) ? (4) : (0);

		this.texCoordsEnabled = this.texCoordSize != 0;
		this.normalsEnabled = this.normalSize != 0;
		this.colorsEnabled = this.colorSize != 0;

		vertexNumElements	= positionSize * numVertices;
		vertexNumBytes		= vertexNumElements << 2;	// The number of bytes the specified vertex elements are required to occupy.

		texCoordNumElements	= texCoordSize   * numVertices;
		normalNumElements	= normalSize     * numVertices;
		colorNumElements	= colorSize      * numVertices;

		texCoordNumBytes 	= texCoordNumElements << 2;
		normalNumBytes 		= normalNumElements   << 2;
		colorNumBytes 		= colorNumElements	   ;

		// Short indices are used while the total number of indices fits.
		useShortIndices		= numIndices <= 65534;
		indexSize			= (useShortIndices) ? (2 ) : (4 );
		indexNumBytes		= indexSize * numIndices;

		vertexOffset		= 0;
		// Layout example for 100 vertices with 2-float UVs and normals: texOffset 1200, norOffset
		// 2000, colOffset 3200.
		texOffset	= vertexOffset	+ vertexNumBytes	;
		norOffset	= texOffset		+ texCoordNumBytes	;
		colOffset	= norOffset		+ normalNumBytes	;

		texCoordOffset = texOffset;
		normalOffset= norOffset;
		colorOffset	= colOffset;

		allocBuffers(vertexOffset + vertexNumBytes + texCoordNumBytes + normalNumBytes + colorNumBytes, indexNumBytes);
	}

	public final void alloc(final boolean texturing,
			final boolean normals,
			final boolean colors) {
		// true maps to 2-float texture coordinates.
		alloc((texturing) ? (2) : (0), normals, colors);
	}

	public final int getTexCoordByteCount() {
		return (texCoordSize << 2) * numVertices;
	}

	public final int getNormalByteCount() {
		return (normalSize << 2) * numVertices;
	}

	public final int getColorByteCount() {
		return colorSize * numVertices;
	}


	/**
	 * Destroys the attribute cache and the cached vertex array.
	 *
	 * @param gl the OpenGL context.
	 */
	@Override
	public final void destroy(final IGLApi gl) {
		// Frees context bound resources.
		if (attributeCache != null) {
			attributeCache.destroy(gl);
			attributeCache = null;
		}

		if (vao != null) {
			vao.destroy(gl);
			vao = null;
		}
	}

	/**
	 * Disables set color array for further usage.
	 *
	 */
	public final void disableColors() {
		colorsEnabled = false;
	}

	/**
	 * Disables normal array for further usage.
	 *
	 */
	public final void disableNormals() {
		normalsEnabled = false;
	}

	/**
	 * Disables the texture coordinate attributes for further usage.
	 *
	 */
	public final void disableTexCoords() {
		texCoordsEnabled = false;
	}

	/**
	 * Enables colors attribute.
	 *
	 * This batch must provide an array of available colors.
	 */
	public final void enableColors() {
		// A batch allocated without colors cannot have them switched on.
		if (!hasColors())
			throw new IllegalStateException();
		colorsEnabled = true;
	}

	/**
	 * Enables normals attribute.
	 *
	 * This batch must provide an array of available normals.
	 */
	public final void enableNormals() {
		if (!hasNormals())
			throw new IllegalStateException();
		normalsEnabled = true;
	}

	/**
	 * Enables texture coords attribute.
	 *
	 * This batch must provide an array of available texture coords.
	 */
	public final void enableTexCoords() {
		if (!hasTexCoords())
			throw new IllegalStateException();
		texCoordsEnabled = true;
	}

	/**
	 * Cleans the vertex and index data of the buffer.
	 */
	public final void free() {
		// Persistent batches keep their buffers for reuse by the next alloc. Volatile ones drop
		// them, because that memory belongs to the pool frame.
		if (!persistent) {
			byteBuffer = null;
			indexBuffer = null;
			userAttributes = null;
		}

		positionBuffer = null;
		texCoordBuffer = null;
		normalBuffer = null;
		colorBuffer = null;

		Arrays.fill(shortIndexBuffers, null);
		Arrays.fill(intIndexBuffers, null);

		Arrays.fill(reservedCounts, 0);
		Arrays.fill(indexCounts, 0);
		Arrays.fill(indexOffsets, -1);

		numVertices = 0;
		numPatchVertices = 0;
		notAllocated = true;
		// Pops the pool frame that allocBuffers pushed for a volatile batch. The flag prevents a
		// second free from popping it twice.
		if (!poolAvailable) {
			poolAvailable = true;
			BufferPool.pop();
		}
	}

	/**
	 * Counts the number of indices which are used by this batch in totally.
	 *
	 * @return the number of used indices in total.
	 */
	public final int getNumIndicesToRender() {
		int res = 0;

		for (final int indexCount : indexCounts)
			res += indexCount;

		return res;
	}

	public final int getNumVertices() {
		return numVertices;
	}

	/**
	 * @return the number of vertices to render, derived from the remaining
	 *         bytes of the index buffer.
	 */
	public final int getNumVerticesToRender() {
		return indexBuffer.remaining() / 3;
	}

	/**
	 * @return the buffered number of vertices.
	 */
	public final int getNumVerticesWritten() {
		// Counts whole vertices written so far, assuming 3 floats per vertex.
		return positionBuffer.position() / 3;
	}

	/**
	 * @return User-defined VBO attribute binding callback.
	 */
	public final IBatchAttributes getUserAttributes() {
		return userAttributes;
	}

	/**
	 * @return true if and only if this batch supports color values.
	 */
	public final boolean hasColors() {
		return colorSize != 0;
	}

	/**
	 * @return true if and only if this batch supports normals.
	 */
	public final boolean hasNormals() {
		return normalSize !=0;
	}

	/**
	 * @return true if and only if this batch supports texture coordinates.
	 */
	public final boolean hasTexCoords() {
		return texCoordSize != 0;
	}

	/**
	 * Checks if the buffers are allocated (by a call to {@link #alloc}) and not yet rewound.
	 *
	 * @return true, if and only if the batch is allocated and not yet rewound.
	 */
	public final boolean isAllocated() {
		// Also false after rewind, which resets the flag.
		return !notAllocated;
	}

	/**
	 * Connects the vertices at a specific index to a line. In total, a first index and a second index must be
	 * specified. The order at which they are specified, specifies the orientation of the line.
	 *
	 * @param i1 first index.
	 * @param i2 second index.
	 */
	public final void putLine(final int i1, final int i2) {
		if (useShortIndices) {
			// On the short path, indices are truncated to 16 bits.
			scratchShorts[0] = (short) i1;
			scratchShorts[1] = (short) i2;
			shortIndexBuffers[PolygonType.LINES_INDEX].put(scratchShorts, 0, 2);
		} else {
			scratchInts[0] = i1;
			scratchInts[1] = i2;
			intIndexBuffers[PolygonType.LINES_INDEX].put(scratchInts, 0, 2);
		}
	}

	/**
	 * Adds a line loop specified by the next <code>n</code> successive indices.
	 *
	 */
	public final void putLineLoop() {
		final int n;

		final int numIndices;
		numIndices = getRemainingIndices(PolygonType.LINES);
		// Each line takes 2 index slots, so n is half of the remaining slots. The indices are
		// generated from 0 rather than given by the caller.
		n = numIndices / 2;
		for (int i = 0; i < n; i++)
			putLine(i, (i + 1) % n);
	}

	/**
	 * Adds a line strip specified by the next <code>n</code> successive indices.
	 *
	 */
	public final void putLineStrip() {
		final int n;

		final int numIndices;
		numIndices = getRemainingIndices(PolygonType.LINES);
		n = numIndices / 2;
		// Indices run from 0 to n, so vertex n is referenced as well.
		for (int i = 0; i < n; i++)
			putLine(i, i + 1);
	}

	/**
	 * Adds a line in each pair of successive indices.
	 *
	 */
	public final void putLines() {
		final int n;

		final int numIndices;
		numIndices = getRemainingIndices(PolygonType.LINES);
		n = numIndices / 2;
		// Pairs (0,1), (2,3), and so on.
		for (int i = 0; i < n; i++)
			putLine(i << 1, (i << 1) + 1);
	}

	public final void putPatch(final int...indices) {
		if (useShortIndices) {
			// Copy in chunks of the scratch array size.
			for	(int i = 0, n = 0; i < indices.length; i += n) {
				// Patch indices can be of any length. On the short path they are converted in
				// chunks of at most 6 through the scratch array.
				n = MathFunc.min(indices.length - i, 6);

				for (int j = 0; j < n; j++)
					scratchShorts[j] = (short) indices[i + j];
				shortIndexBuffers[PolygonType.PATCHES_INDEX].put(scratchShorts, 0, n);
			}
		} else {
			intIndexBuffers[PolygonType.PATCHES_INDEX].put(indices);
		}
	}

	/**
	 * Adds a point specified by the given index.
	 *
	 * @param i index of the described point.
	 */
	public final void putPoint(final int i) {
		if (useShortIndices) {
			scratchShorts[0] = (short) i;
			shortIndexBuffers[PolygonType.POINTS_INDEX].put(scratchShorts[0]);
		} else {
			scratchInts[0] = i;
			intIndexBuffers[PolygonType.POINTS_INDEX].put(scratchInts[0]);
		}
	}

	/**
	 * Adds a point for each next entry of the successive indices.
	 *
	 */
	public final void putPoints() {
		final int n;

		n = getRemainingIndices(PolygonType.POINTS);

		for (int i = 0; i < n; i++)
			putPoint(i);
	}

	/**
	 * Adds a quad specified by the four indices using two triangles.
	 *
	 * @param i1
	 *            first index.
	 * @param i2
	 *            second index.
	 * @param i3
	 *            third index.
	 * @param i4
	 *            fourth index.
	 */
	public final void putQuadAsTriangle(final int i1, final int i2, final int i3, final int i4) {
		if (useShortIndices) {
			scratchShorts[0] = (short) i1;
			scratchShorts[1] = (short) i2;
			scratchShorts[2] = (short) i3;
			// Splits quad i1 i2 i3 i4 into triangles (i1,i2,i3) and (i1,i3,i4), which share the
			// diagonal i1-i3.
			scratchShorts[3] = scratchShorts[0];
			scratchShorts[4] = scratchShorts[2];
			scratchShorts[5] = (short) i4;
			shortIndexBuffers[PolygonType.TRIANGLES_INDEX].put(scratchShorts, 0, 6);
		} else {
			scratchInts[0] = i1;
			scratchInts[1] = i2;
			scratchInts[2] = i3;
			scratchInts[3] = i1;
			scratchInts[4] = i3;
			scratchInts[5] = i4;
			intIndexBuffers[PolygonType.TRIANGLES_INDEX].put(scratchInts, 0, 6);
		}
	}

	/**
	 * Adds a triangle specified by the three given indices.
	 *
	 * @param i1 first index.
	 * @param i2 second index.
	 * @param i3 third index.
	 */
	public final void putTriangle(final int i1, final int i2, final int i3) {
		if (useShortIndices) {
			scratchShorts[0] = (short) i1;
			scratchShorts[1] = (short) i2;
			scratchShorts[2] = (short) i3;
			shortIndexBuffers[PolygonType.TRIANGLES_INDEX].put(scratchShorts, 0, 3);
		} else {
			scratchInts[0] = i1;
			scratchInts[1] = i2;
			scratchInts[2] = i3;
			intIndexBuffers[PolygonType.TRIANGLES_INDEX].put(scratchInts, 0, 3);
		}
	}

	/**
	 * Adds a triangle fan specified by the next <code>n</code> successive indices.
	 *
	 */
	public final void putTriangleFan() {
		final int nTriangles;
		final int numIndices;
		numIndices = getRemainingIndices(PolygonType.TRIANGLES);
		// Each triangle uses 3 index slots. For example, 12 remaining slots give 4 triangles.
		nTriangles = numIndices / 3;

		// Every triangle shares vertex 0, for example (0,1,2), (0,2,3).
		for (int i = 0; i < nTriangles; i++)
			putTriangle(0, i + 1, i + 2);
	}

	/**
	 * Adds a triangle strip specified by the next <code>n</code> successive indices.
	 *
	 */
	public final void putTriangleStrip() {
		final int nTriangles;
		final int numIndices;
		numIndices = getRemainingIndices(PolygonType.TRIANGLES);
		nTriangles = numIndices / 3;

		// Consecutive triangles share an edge, for example (0,1,2), (1,2,3). The winding order is
		// not alternated.
		for (int i = 0; i < nTriangles; i++)
			putTriangle(i, i + 1, i + 2);
	}

	/**
	 * Adds a triangle in each triplet of successive indices.
	 *
	 */
	public final void putTriangles() {
		final int nTriangles;
		final int numIndices;
		numIndices = getRemainingIndices(PolygonType.TRIANGLES);
		nTriangles = numIndices / 3;

		for (int i = 0; i < nTriangles; i++) {
			final int j;

			j = i * 3;
			putTriangle(j, j + 1, j + 2);
		}
	}

	/**
	 * Appends the next vertexCount vertexes into the batch.
	 *
	 * @param vertexCount number of vertices to append.
	 * @param vertex positions (XYZ).
	 * @param texCoords texture coordinates (UV).
	 * @param normals normals (XYZ).
	 * @param colors colors (RGBA).
	 */
	public final void putVertex(final int vertexCount,
			final float[] vertex,
			final float[] texCoords,
			final float[] normals,
			final byte[] colors) {
		// Each array must hold at least size times vertexCount values. The attribute arrays are
		// read only when the batch was allocated with that attribute, and may then be null
		// otherwise.
		positionBuffer.put(vertex, 0, positionSize * vertexCount);
		if (hasTexCoords())
			texCoordBuffer.put(texCoords, 0, texCoordSize * vertexCount);
		if (hasNormals())
			this.normalBuffer.put(normals, 0, normalSize * vertexCount);
		if (hasColors()) this.colorBuffer.put(colors, 0, vertexCount * this.colorSize);
	}

	/**
	 * Appends a vertex to the batch propagated by the specified attribute arrays.
	 *
	 * @param vertex position (XYZ).
	 * @param texCoords texture coordinates (UV).
	 * @param normals normals (XYZ).
	 * @param colors colors (RGBA).
	 */
	public final void putVertex(final float[] vertex,
			final float[] texCoords,
			final float[] normals,
			final byte[] colors) {
		putVertex(1, vertex, texCoords, normals, colors);
	}

	/**
	 * Renders the specified index groups, using a built-in shader if shaders are supported.
	 *
	 * @param gl
	 */
	public final void render(final IGLApi gl, final boolean enableTexCoords, final boolean alphaTest) {
		render(gl, enableTexCoords, alphaTest, false, null);
	}
	/**
	 * Renders the specified index groups, using a built-in shader if shaders are supported.
	 *
	 * @param gl
	 *            the rendering context.
	 * @param enableTexCoords
	 *            true if and only if the shader needs texure coordinates.
	 * @param alphaTest
	 *            true if and only if the shader must alpha-test; it counts only with texture coordinates.
	 * @param sDFont
	 *            true if and only if the Signed Distance Field font shader is used; requires texture coordinates.
	 */
	public final void render(final IGLApi gl,
			final boolean enableTexCoords, final boolean alphaTest,
			final boolean sDFont,
			final Lights<?> lights) {
		// The SDF font shader requires texture coordinates.
		if (!enableTexCoords && sDFont)
			throw new IllegalStateException();

		if (empty) return;

		Shader shader;

		checkAllocated();

		shader = null;

		// Obtain context.
		final IGL gl2;
		gl2 = gl.getGL();

		if (gl2.isSupported(GLApiExt.shader)) {
			shader = this.getShader(gl, enableTexCoords, alphaTest, sDFont, lights);

			if (!empty) {
				checkAllocated();

				do {
					// Bind the found shader, if any.
					if (shader == null)
						break;

					if (!gl2.isSupported(GLApiExt.shader))
						break;

					// Bind the shader and send its uniforms.
					shader.bind(gl2);

					// The uniforms are bound after bind(), because they apply to the program that
					// is currently bound.
					ShaderBinder.bindUniforms(gl2, null, null, shader, lights, null, null);
					shader.sendUniforms(gl2);
					this.draw(gl2, shader, 1, false, lights);
					shader.unbind(gl2);
				} while (false);
			}
		} else {
			// Allow as much rendering as possible without shaders.
			this.draw(gl2, null, 1, enableTexCoords, lights);
		}
	}

	/**
	 * Registers an indexGroup into the batch.
	 *
	 * @param vertexCount number of vertexes that will be added to this batch.
	 * @param indexCount number of indices that will be added to this batch.
	 * @param polygonType new index group polygon type.
	 */
	public final void reserve(final int vertexCount, final int indexCount, final PolygonType polygonType) {
		// Reservations add up over calls and must all come before alloc. For example, reserve(4,
		// 6, TRIANGLES) twice reserves 8 vertices and 12 indices.
		numVertices += vertexCount;
		reservedCounts[polygonType.ordinal()] += indexCount;
	}

	/**
	 * Limits the buffers to the written data and counts the written indices.
	 *
	 * @return true if and only if the batch was allocated and any indices were written.
	 */
	public final boolean rewind() {
		// Finishes filling: it shrinks the views to the written data, records the index counts and
		// marks the batch ready to draw.
		int iPolygonType, numRemainingIndices, numWrittenIndices;

		// Rewinding without alloc leaves the batch empty, so draw and render do nothing.
		if (!isAllocated()) {
			empty = true;
			return false;
		}

		// Retrieve number of previous values and create views.
		BufferPool.viewBufferElements(positionBuffer, 0, positionBuffer.position());
		// The vertex count becomes the number actually written, which can be fewer than reserved.
		numVertices = positionBuffer.remaining() / positionSize;

		// Create views, assumption: concrete buffer position is preserved.
		if (hasTexCoords()) BufferPool.viewBufferElements(texCoordBuffer, 0, texCoordBuffer.position());
		if (hasNormals()	) BufferPool.viewBufferElements(normalBuffer, 0, normalBuffer.position());
		if (hasColors()	)   BufferPool.viewBufferElements(colorBuffer , 0, colorBuffer.position());

		int numTotalIndices;
		numTotalIndices = 0;
		for (final PolygonType polygonType : PolygonType.VALUES) {
			iPolygonType = polygonType.ordinal();

			if (shortIndexBuffers[iPolygonType] != null) {
				// Short index buffer:

				numWrittenIndices = shortIndexBuffers[iPolygonType].position();

				// Remaining number is equivalent to the number of indices to render.
				numRemainingIndices = numWrittenIndices - indexOffsets[iPolygonType];
				// Drop views without written indices.
				if (numRemainingIndices == 0)
					shortIndexBuffers[iPolygonType] = null;
				else BufferPool.viewBufferElements(shortIndexBuffers[iPolygonType], indexOffsets[iPolygonType], numRemainingIndices);
			} else
			if (intIndexBuffers[iPolygonType] != null) {
				// Int index buffer:

				numWrittenIndices = intIndexBuffers[iPolygonType].position();

				// Remaining number is equivalent to the number of indices to render.
				numRemainingIndices = numWrittenIndices - indexOffsets[iPolygonType];
				// Drop views without written indices.
				if (numRemainingIndices == 0)
					intIndexBuffers[iPolygonType] = null;
				else BufferPool.viewBufferElements(intIndexBuffers[iPolygonType], indexOffsets[iPolygonType], numRemainingIndices);
			} else {
				// No index buffer: no indices have been supplied.
				numRemainingIndices = 0;
			}

			// Write the current number of remaining indices into the information-corresponding index group.
			indexCounts[iPolygonType] = numRemainingIndices;
			numTotalIndices += numRemainingIndices;
		}

		// The batch is ready to draw, and the attribute caches must re-upload its data.
		notAllocated = true;
		attributeCacheDirty = true;
		empty = numTotalIndices <= 0;

		return !empty;
	}

	public final void setDynamicHint(final boolean dynamicHint) {
		this.dynamicHint = dynamicHint;
	}

	/**
	 * @param numPatchVertices number of control points per patch.
	 */
	public final void setNumPatchVertices(final int numPatchVertices) {
		// A value of 0 leaves GL_PATCH_VERTICES untouched on draw.
		this.numPatchVertices = numPatchVertices;
	}

	public final void setUserAttributes(final IBatchAttributes userAttributes) {
		this.userAttributes = userAttributes;
	}
}
