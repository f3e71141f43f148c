/*
 * Declares Java bindings for OpenGL calls together with the standard enum values they take, so
 * callers issue GL commands through one interface. Constants are implicitly public static final
 * ints, and several share a value (0, 1, 512), so only the parameter slot they are passed in gives
 * them meaning. Object-creating calls hand out and delete one name at a time. Overloads taking an
 * int or long offset address data in a currently bound buffer, while the Buffer overloads pass
 * client memory. Methods prefixed glc and isSupported sit beside the standard set.
 */
package com.ixledex.opengl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public interface IGL {

	GLc getGLc();

	
	/**
	 * Zero is shared by GL_NONE, GL_NO_ERROR, GL_POINTS and GL_ZERO, so a bare 0 only has meaning
	 * through the argument it is passed as.
	 */
	int GL_NONE = 0;
	
	
	// *** Errors ***

	int GL_NO_ERROR = 0;

	/**
	 * Error codes returned by glGetError; the standard keeps one flag per kind, so callers loop
	 * until GL_NO_ERROR comes back to drain them all.
	 */
	int GL_INVALID_ENUM = 1280;

	int GL_INVALID_FRAMEBUFFER_OPERATION = 1286;

	int GL_INVALID_OPERATION = 1282;

	int GL_INVALID_VALUE = 1281;
	
	
	
	// *** Attribs ***

	@Deprecated
	int GL_ACCUM_BUFFER_BIT = 512;

	/**
	 * All 32 bits set; as a Java int this literal is -1, which glMemoryBarrier treats as every
	 * barrier at once.
	 */
	int GL_ALL_BARRIER_BITS = 0xFFFFFFFF;

	/**
	 * Clear masks are single bits combined with |, e.g. GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT
	 * = 16384 + 256 = 16640 for one glClear call.
	 */
	int GL_COLOR_BUFFER_BIT = 16384;

	int GL_COVERAGE_BUFFER_BIT_NV = 32768;

	int GL_DEPTH_BUFFER_BIT = 256;

	/**
	 * Barrier bits for glMemoryBarrier after shader writes; e.g. GL_TEXTURE_FETCH_BARRIER_BIT |
	 * GL_SHADER_IMAGE_ACCESS_BARRIER_BIT = 8 + 32 = 40 makes image stores visible to later
	 * sampling and image loads.
	 */
	int GL_SHADER_IMAGE_ACCESS_BARRIER_BIT = 32;

	int GL_SHADER_STORAGE_BARRIER_BIT = 8192;

	int GL_STENCIL_BUFFER_BIT = 1024;

	int GL_TEXTURE_FETCH_BARRIER_BIT = 8;
	
	

	// *** Primitives ***

	int GL_LINES = 1;

	int GL_POINTS = 0;

	/**
	 * Draws with GL_PATCHES need the vertex count per patch set first through
	 * glPatchParameter(GL_PATCH_VERTICES, n).
	 */
	int GL_PATCHES = 14;

	int GL_PATCH_VERTICES = 36466;

	int GL_TRIANGLES = 4;
	
	
	
	// *** Vertex data type ***	
	
	int GL_BYTE = 5120;
	
	int GL_FLOAT = 5126;
	
	@Deprecated
	int GL_HALF_FLOAT = 0x140B;
	
	int GL_UNSIGNED_BYTE = 5121;
	
	int GL_UNSIGNED_INT = 0x1405;
	
	int GL_UNSIGNED_SHORT = 0x1403;
	
	
	
	// *** Vertex array types ***
	
	int GL_COLOR_ARRAY = 32886;

	int GL_NORMAL_ARRAY = 32885;

	int GL_TEXTURE_COORD_ARRAY = 32888;

	int GL_VERTEX_ARRAY = 32884;
	
	

	// *** Vertex buffer types ***

	int GL_ARRAY_BUFFER = 34962;

	/**
	 * Usage hints for glBufferData only guide where the driver places data; a buffer created with
	 * any of them can still be rewritten with glBufferSubData.
	 */
	int GL_DYNAMIC_DRAW = 35048;

	int GL_ELEMENT_ARRAY_BUFFER = 34963;

	/**
	 * Parameters for glGetQueryObjectui64: poll GL_QUERY_RESULT_AVAILABLE until it is non-zero
	 * before reading GL_QUERY_RESULT, otherwise the read waits for the GPU to reach the query.
	 */
	int GL_QUERY_RESULT = 34918;

	int GL_QUERY_RESULT_AVAILABLE = 34919;

	/**
	 * Target for glQueryCounter; the result is a GPU timestamp in nanoseconds, so two counters
	 * around a block of work give its duration by subtraction.
	 */
	int GL_TIMESTAMP = 36392;

	int GL_READ_ONLY = 35000;

	int GL_READ_WRITE = 35002;

	int GL_SHADER_STORAGE_BUFFER = 37074;

	int GL_STATIC_DRAW = 35044;

	int GL_STREAM_DRAW = 35040;

	int GL_UNIFORM_BUFFER = 35345;

	int GL_WRITE_ONLY = 35001;

	
	
	// *** Shader types ***
	

	int GL_COMPUTE_SHADER = 0x91B9;

	int GL_FRAGMENT_SHADER = 35632;

	int GL_GEOMETRY_SHADER = 0x8DD9;

	int GL_TESS_CONTROL_SHADER = 0x8E88;

	int GL_TESS_EVALUATION_SHADER = 0x8E87;

	int GL_VERTEX_SHADER = 35633;
	
	

	// *** Texture types ***

	int GL_TEXTURE_2D = 3553;
	
	int GL_TEXTURE_3D = 32879;

	int GL_TEXTURE_2D_MULTISAMPLE = 37120;
	
	
	// *** Cubemap texture types ***
	
	int GL_TEXTURE_CUBE_MAP = 34067;
	
	/**
	 * Face targets run consecutively from 34069 in the order +X, -X, +Y, -Y, +Z, -Z, so face i is
	 * GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, e.g. i = 3 gives 34072, GL_TEXTURE_CUBE_MAP_NEGATIVE_Y.
	 */
	int GL_TEXTURE_CUBE_MAP_POSITIVE_X = 34069;
	
	int GL_TEXTURE_CUBE_MAP_POSITIVE_Y = 34071;
	
	int GL_TEXTURE_CUBE_MAP_POSITIVE_Z = 34073;
	
	int GL_TEXTURE_CUBE_MAP_NEGATIVE_X = 34070;
	
	int GL_TEXTURE_CUBE_MAP_NEGATIVE_Y = 34072;
	
	int GL_TEXTURE_CUBE_MAP_NEGATIVE_Z = 34074;

	
	// *** Shader uniform/attribute infos ***

	int GL_ACTIVE_ATTRIBUTES = 35721;

	/**
	 * The MAX_LENGTH queries give the buffer size, terminator included, needed for the names read
	 * by glGetActiveAttrib and glGetActiveUniform.
	 */
	int GL_ACTIVE_ATTRIBUTE_MAX_LENGTH = 35722;

	int GL_ACTIVE_UNIFORMS = 35718;

	int GL_ACTIVE_UNIFORM_MAX_LENGTH = 35719;

	/**
	 * These status queries through glGetShader or glGetProgram yield 1 for success and 0 for
	 * failure; on 0 the info log strings hold the reason.
	 */
	int GL_COMPILE_STATUS = 35713;

	int GL_INFO_LOG_LENGTH = 35716;

	int GL_LINK_STATUS = 35714;

	int GL_VALIDATE_STATUS = 35715;
	
	
	// *** Pixel store ***
	
	int GL_PACK_ALIGNMENT = 3333;
	
	/**
	 * Row alignment in bytes for uploads, default 4: an RGB byte image 3 pixels wide has 9-byte
	 * rows, so unless this is set to 1 each row is read as 12 bytes and the image skews.
	 */
	int GL_UNPACK_ALIGNMENT = 3317;

	
	// *** Programs ***	

	int GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS = 35661;
	
	int GL_MAX_DRAW_BUFFERS = 34852;
	
	int GL_MAX_FRAGMENT_UNIFORM_COMPONENTS = 35657;

	int GL_MAX_VARYING_FLOATS = 35659;
	
	/**
	 * Valid attribute indices for glEnableVertexAttribArray and glVertexAttribPointer run from 0
	 * to this queried value minus 1.
	 */
	int GL_MAX_VERTEX_ATTRIBS = 34921;
	
	int GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS = 35660;
	
	int GL_MAX_VERTEX_UNIFORM_COMPONENTS = 35658;	
	
	int GL_SHADING_LANGUAGE_VERSION = 35724;	
	
	
		
	// *** Textures ***
	
	int GL_MAX_TEXTURE_COORDS = 0x8871;
	
	int GL_MAX_TEXTURE_IMAGE_UNITS = 34930;

	/**
	 * Queried with glGetFloat to learn the largest value accepted for GL_TEXTURE_MAX_ANISOTROPY.
	 */
	int GL_MAX_TEXTURE_MAX_ANISTROPY = 34047;
	
	/**
	 * Texture units are consecutive, so unit i is GL_TEXTURE0 + i for glActiveTexture, e.g. unit 3
	 * is 33987, with i below GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS.
	 */
	int GL_TEXTURE0 = 33984;
	
	int GL_TEXTURE_FILTER_CONTROL = 0x8500;

	int GL_TEXTURE_LOD_BIAS = 0x8501;

	int GL_TEXTURE_MAX_ANISOTROPY = 0x84FE;
	
	
	// Texture filters, valid for: 
	// GL_TEXTURE_MIN_FILTER, GL_TEXTURE_MAG_FILTER
	
	int GL_LINEAR = 0x2601;

	/**
	 * The four MIPMAP filters are valid only for GL_TEXTURE_MIN_FILTER and need a full mip chain,
	 * e.g. from glGenerateMipmap, or the texture is incomplete when sampled.
	 */
	int GL_LINEAR_MIPMAP_LINEAR = 0x2703;

	int GL_LINEAR_MIPMAP_NEAREST = 0x2701;
	
	int GL_NEAREST = 0x2600;

	int GL_NEAREST_MIPMAP_LINEAR = 0x2702;

	int GL_NEAREST_MIPMAP_NEAREST = 0x2700;
	
	
	// Texture filter parameter names
	
	int GL_TEXTURE_MAG_FILTER = 0x2800;

	int GL_TEXTURE_MIN_FILTER = 0x2801;
	
	
	// Texture edge behavior, valid for:
	// GL_TEXTURE_WRAP_S, GL_TEXTURE_WRAP_T, GL_TEXTURE_WRAP_R
	
	int GL_CLAMP = 0x2900;

	int GL_CLAMP_TO_BORDER = 0x812D;

	int GL_CLAMP_TO_EDGE = 0x812F;

	int GL_REPEAT = 0x2901;
	
	
	/**
	 * GL_TEXTURE_WRAP_R matters only for 3D and cube map textures; 2D textures use S and T.
	 */
	int GL_TEXTURE_WRAP_R = 0x8072;

	int GL_TEXTURE_WRAP_S = 0x2802;

	int GL_TEXTURE_WRAP_T = 0x2803;
	
	

	// *** Framebuffer ***
	
	int GL_FRAMEBUFFER = 36160;
	
	int GL_RENDERBUFFER = 36161;
	
	int GL_DEPTH_ATTACHMENT = 0x8D00;
	
	/**
	 * Color attachment i is GL_COLOR_ATTACHMENT0 + i, up to GL_MAX_COLOR_ATTACHMENTS - 1; the same
	 * values fill the IntBuffer given to glDrawBuffers.
	 */
	int GL_COLOR_ATTACHMENT0 = 0x8CE0;
	
	int GL_STENCIL_ATTACHMENT = 0x8D20;
	


	
	// *** Blending ***
	
	int GL_BLEND = 3042;

	int GL_DST_ALPHA = 772;

	int GL_DST_COLOR = 774;

	/**
	 * Shares the value 1 with GL_LINES; only the parameter slot tells them apart.
	 */
	int GL_ONE = 1;

	int GL_SRC_ALPHA = 770;

	int GL_SRC_ALPHA_SATURATE = 776;

	int GL_SRC_COLOR = 768;


	int GL_ONE_MINUS_DST_ALPHA = 773;

	int GL_ONE_MINUS_DST_COLOR = 775;

	/**
	 * With glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA) each channel becomes src*a + dst*(1 -
	 * a); for a = 0.25, src 1.0 and dst 0.0 that gives 0.25.
	 */
	int GL_ONE_MINUS_SRC_ALPHA = 771;

	int GL_ONE_MINUS_SRC_COLOR = 769;
	
	
	int GL_ZERO = 0;
	
	

	
	// *** Blend function ***
	
	int GL_FUNC_ADD = 32774;

	/**
	 * GL_MIN and GL_MAX in glBlendEquation ignore the blend factors and take the per-channel
	 * minimum or maximum of source and destination.
	 */
	int GL_MAX = 32776;

	int GL_MIN = 32775;


	// *** Compare functions ***

	int GL_EQUAL = 514;

	int GL_GEQUAL = 518;

	int GL_GREATER = 516;

	int GL_LEQUAL = 515;

	int GL_LESS = 513;

	/**
	 * Compare functions are the consecutive values 512 to 519 from GL_NEVER to GL_ALWAYS, used by
	 * glDepthFunc, glStencilFunc and glAlphaFunc; GL_NEVER also equals GL_ACCUM_BUFFER_BIT.
	 */
	int GL_NEVER = 512;

	int GL_NOTEQUAL = 517;


	// *** Stencil operations ***

	int GL_DECR = 7683;

	/**
	 * GL_INCR and GL_DECR clamp at the ends of the stencil range instead of wrapping, e.g. GL_DECR
	 * on 0 leaves 0.
	 */
	int GL_INCR = 7682;

	int GL_KEEP = 7680;

	int GL_REPLACE = 7681;

	
	// *** MISC ***	
	
	int GL_BACK = 1029;
	
	int GL_CLEAR_COLOR_VALUE = 3106;
	
	int GL_COLOR_WRITEMASK = 3107;
	
	int GL_CULL_FACE = 2884;
	
	int GL_DEPTH_TEST = 2929;
	
	int GL_DEPTH_WRITEMASK = 2930;
	
	int GL_DITHER = 3024;
	
	int GL_DONT_CARE = 4352;
	
	int GL_EXTENSIONS = 7939;
	
	int GL_FASTEST = 4353;
	
	/**
	 * Returned by glCheckFramebufferStatus when the bound framebuffer can be rendered to; other
	 * values name why it cannot.
	 */
	int GL_FRAMEBUFFER_COMPLETE = 36053;
	
	int GL_FRONT = 1028;
	
	int GL_FRONT_AND_BACK = 1032;
	
	int GL_INDEX_WRITEMASK = 3105;
	
	int GL_LIGHTING = 2896;
	
	int GL_MAX_COLOR_ATTACHMENTS = 36063;
	
	/**
	 * Upper limit for the samples argument of glRenderbufferStorageMultisample and
	 * glTexImage2DMultisample.
	 */
	int GL_MAX_SAMPLES = 0x8D57;
	
	int GL_MULTISAMPLE = 32925;
	
	int GL_NICEST = 4354;
	
	int GL_NORMALIZE = 2977;
	
	int GL_POLYGON_OFFSET_FILL = 32823;
	
	int GL_POLYGON_OFFSET_LINE = 10754;
	
	int GL_RENDERER = 7937;
	
	int GL_SAMPLE_ALPHA_TO_COVERAGE = 32926;
	
	/**
	 * glScissor clips only while this capability is enabled, and then glClear is clipped too.
	 */
	int GL_SCISSOR_TEST = 3089;
	
	int GL_STENCIL_BACK_WRITEMASK = 36005;
	
	int GL_STENCIL_TEST = 2960;
	
	int GL_STENCIL_WRITEMASK = 2968;
	
	int GL_VENDOR = 7936;
	
	int GL_VERSION = 7938;
	
	
	
	
	// *** Fixed function / texture formats ***
	
	int GL_ALPHA = 6406;
	
	int GL_ALPHA16F = 0x881C;
	
	int GL_ALPHA32F = 0x8816;
	
	int GL_ALPHA4 = 32827;
	
	int GL_ALPHA8 = 32828;
	
	int GL_ALPHA_TEST = 3008;
	
	int GL_ALWAYS = 519;
	
	/**
	 * Clip plane i is GL_CLIP_PLANE0 + i when passed to glEnable.
	 */
	int GL_CLIP_PLANE0 = 12288;
	
	int GL_COMPILE = 4864;
	
	int GL_COMPILE_AND_EXECUTE = 4865;
	
	int GL_DECAL = 8449;
	
	/**
	 * Fog mode
	 */
	int GL_EXP = 0x0800;
	
	/**
	 * Fog mode
	 */
	int GL_EXP2 = 0x0801;
	
	@Deprecated
	int GL_FILL = 6914;
	
	int GL_FLAT = 7424;
	
	int GL_FOG = 2912;
	
	int GL_FOG_COLOR = 2918;
	
	int GL_FOG_DENSITY = 2914;
	
	int GL_FOG_END = 2916;
	
	int GL_FOG_MODE = 2917;
	
	int GL_FOG_START = 2915;
	
	int GL_LIGHT_MODEL_TWO_SIDE = 2898;

	@Deprecated
	int GL_LINE = 6913;
	
	@Deprecated
	int GL_POINT = 6912;
	
	int GL_LUMINANCE = 6409;
	
	int GL_LUMINANCE16F = 0x881E;
	
	int GL_LUMINANCE32F = 0x8818;
	
	int GL_LUMINANCE4 = 32831;
	
	int GL_LUMINANCE4_ALPHA4 = 32835;
	
	int GL_LUMINANCE8 = 32832;
	
	int GL_LUMINANCE8_ALPHA8 = 32837;
	
	int GL_LUMINANCE_ALPHA = 6410;
	
	int GL_LUMINANCE_ALPHA16F = 0x881F;
	
	int GL_LUMINANCE_ALPHA32F = 0x8819;
	
	@Deprecated
	int GL_POLYGON_MODE = 2880;
	
	int GL_MODULATE = 8448;

	@Deprecated
	int GL_REFLECTION_MAP = 0x8512;	
		
	int GL_RED = 6403;
	
	int GL_R16F = 0x822D;
	
	int GL_R32F = 0x822E;
	
	int GL_R8 = 0x8229;
	
	int GL_RG = 0x8227;
	
	int GL_RG16F = 0x822F;
	
	int GL_RG32F = 0x8230;
	
	int GL_RG8 = 33323;
	
	int GL_RGB = 6407;
	
	int GL_RGB16F = 34843;
	
	int GL_RGB32F = 34837;
	
	int GL_RGB4 = 32847;
	
	int GL_RGB5_A1 = 32855;
	
	int GL_RGB8 = 32849;
	
	int GL_RGBA = 6408;
	
	int GL_RGBA16F = 34842;
	
	int GL_RGBA32F = 34836;
	
	int GL_RGBA4 = 32854;
	
	int GL_RGBA8 = 32856;
	
	int GL_DEPTH_COMPONENT = 6402;
	
	@Deprecated
	int GL_DEPTH_COMPONENT16 = 33189;
	
	@Deprecated
	int GL_DEPTH_COMPONENT24 = 33190;
	
	@Deprecated
	int GL_DEPTH_COMPONENT32 = 33191;
	
	int GL_COMPRESSED_ETC1_RGB8 = 36196;
	
	int GL_COMPRESSED_LUMINANCE_ALPHA_3DC = 34871;
	
	int GL_COMPRESSED_LUMINANCE_ALPHA_LATC2 = 35954;
	
	int GL_COMPRESSED_LUMINANCE_LATC1 = 35952;
	
	int GL_COMPRESSED_RED_GREEN_RGTC2 = 36285;
	
	int GL_COMPRESSED_RED_RGTC1 = 36283;
	
	/**
	 * Compressed formats go through glCompressedTexImage2D with imageSize in bytes; S3TC stores
	 * 4x4 blocks, so a 64x64 DXT1 image is 16*16 blocks * 8 bytes = 2048, and DXT3 or DXT5 at 16
	 * bytes per block is 4096.
	 */
	int GL_COMPRESSED_RGBA_S3TC_DXT3 = 33778;
	
	int GL_COMPRESSED_RGBA_S3TC_DXT5 = 33779;
	
	int GL_COMPRESSED_RGB_S3TC_DXT1 = 33776;
	
	int GL_SMOOTH = 7425;
	
	
	
	int GL_TEXTURE_ENV = 8960;

	int GL_TEXTURE_ENV_MODE = 8704;
	
	
	
	@Deprecated
	int GL_SPHERE_MAP = 9218;
	

	

	
	void glActiveTexture(int texture);


	void glAlphaFunc(int func, float ref);


	void glAttachShader(int program, int shader);


	/**
	 * Bindings take effect only at the next glLinkProgram, so this goes after glAttachShader and
	 * before linking.
	 */
	void glBindAttribLocation(int program, int index, String name);


	void glBindBuffer(int target, int buffer);


	/**
	 * Binds a byte range of buffer to binding point index of GL_UNIFORM_BUFFER or
	 * GL_SHADER_STORAGE_BUFFER; glUniformBlockBinding ties a block to that same index.
	 */
	void glBindBufferRange(int target, int index, int buffer, int offset, int size);


	void glBindFramebuffer(int target, int framebuffer);


	void glBindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format);


	void glBindRenderbuffer(int target, int renderbuffer);


	void glBindTexture(int target, int texture);


	void glBindVertexArray(int array);


	void glBlendEquation(int mode);



	void glBlendFunc(int sfactor, int dfactor);


	/**
	 * size is in bytes, e.g. 100 vertices of 3 floats need 1200.
	 */
	void glBufferData(int target, int size, ByteBuffer data, int usage);


	void glBufferSubData(int target, int offset, ByteBuffer data);


	int glCheckFramebufferStatus(int target);


	void glClear(int mask);


	void glClearColor(float red, float green, float blue, float alpha);


	void glClearDepth(double depth);


	void glClearStencil(int s);


	void glColorMask(boolean red, boolean green, boolean blue, boolean alpha);


	/**
	 * Offset overloads read from the buffer bound to GL_ARRAY_BUFFER at a byte offset; the Buffer
	 * overloads read client memory with no array buffer bound.
	 */
	void glColorPointer(int size, int type, int stride, long offset);


	void glColorPointer(int size, int type, int stride, ByteBuffer pointer);


	void glCompileShader(int shader);


	void glCompressedTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int imageSize, ByteBuffer data);


	void glCopyTexImage2D(int target, int level, int internalFormat, int x, int y, int width, int height, int border);


	void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height);


	/**
	 * Build order for a program: glCreateShader, glShaderSource, glCompileShader, check
	 * GL_COMPILE_STATUS, glAttachShader, glLinkProgram, check GL_LINK_STATUS, then glUseProgram.
	 */
	int glCreateProgram();


	int glCreateShader(int type);


	void glCullFace(int mode);


	void glDeleteBuffer(int buffer);


	void glDeleteFramebuffer(int framebuffer);


	void glDeleteProgram(int program);


	void glDeleteQuery(int id);


	void glDeleteRenderbuffer(int renderbuffer);


	void glDeleteShader(int shader);


	void glDeleteTexture(int texture);


	void glDeleteVertexArray(int array);


	void glDepthFunc(int func);


	void glDepthMask(boolean flag);


	void glDisable(int cap);


	void glDisableClientState(int array);


	void glDisableVertexAttribArray(int index);


	/**
	 * Launches the given number of work groups per axis with the bound compute program, e.g. a
	 * 512x512 image with a 16x16 local size needs (32, 32, 1); glMemoryBarrier must follow before
	 * its writes are read.
	 */
	void glDispatchCompute(int numGroupsX, int numGroupsY, int numGroupsZ);


	void glDrawBuffers(IntBuffer bufs);


	/**
	 * The offset overloads index into the bound GL_ELEMENT_ARRAY_BUFFER in bytes; with
	 * GL_UNSIGNED_SHORT indices, starting at index 6 means offset 12.
	 */
	void glDrawElements(int mode, int count, int type, int offset);


	void glDrawElements(int mode, int count, int type, IntBuffer indices);


	void glDrawElements(int mode, int count, int type, ShortBuffer indices);


	void glDrawElementsInstanced(int mode, int count, int type, long offset, int instancecount);


	void glDrawElementsInstanced(int mode, int count, int type, IntBuffer indices, int instancecount);


	void glDrawElementsInstanced(int mode, int count, int type, ShortBuffer indices, int instancecount);


	void glEnable(int cap);


	void glEnableClientState(int array);


	void glEnableVertexAttribArray(int index);


	void glFog(int pname, float param);


	void glFog(int pname, int param);


	void glFog(int pname, FloatBuffer params);


	void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);


	void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);


	int glGenBuffer();


	int glGenFramebuffer();


	int glGenQuery();


	int glGenRenderbuffer();


	int glGenTexture();


	int glGenVertexArray();


	void glGenerateMipmap(int target);


	void glGetActiveAttrib(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name);


	void glGetActiveUniform(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name);


	void glGetActiveUniformBlock(int program, int uniformBlockIndex, int pname, IntBuffer params);


	void glGetActiveUniforms(int program, IntBuffer uniformIndices, int pname, IntBuffer params);


	/**
	 * Returns -1 when the name is not an active attribute; glGetUniformLocation does the same for
	 * uniforms the linker removed.
	 */
	int glGetAttribLocation(int program, String name);


	int glGetError();


	void glGetFloat(int pname, FloatBuffer data);


	int glGetInteger(int pname);


	void glGetProgram(int program, int pname, IntBuffer params);


	String glGetProgramInfoLog(int program);


	/**
	 * The result is an unsigned 64-bit value held in a Java long, so values of 2^63 or more read
	 * as negative.
	 */
	long glGetQueryObjectui64(int id, int pname);


	void glGetShader(int shader, int pname, IntBuffer params);


	String glGetShaderInfoLog(int shader);


	String glGetString(int name);


	int glGetUniformBlockIndex(int program, String uniformBlockName);


	void glGetUniformIndices(int program, String[] uniformNames, IntBuffer uniformIndices);


	int glGetUniformLocation(int program, String name);


	boolean glIsEnabled(int cap);


	boolean glIsTexture(int texture);


	void glLineWidth(float width);


	void glLinkProgram(int program);


	/**
	 * The returned ByteBuffer is valid only until glUnmapBuffer on the same target, and the buffer
	 * must be unmapped before draws read from it.
	 */
	ByteBuffer glMapBuffer(int target, int access);


	void glMemoryBarrier(int barriers);


	void glNormalPointer(int type, int stride, long offset);


	void glNormalPointer(int type, int stride, FloatBuffer pointer);


	void glPatchParameter(int pname, int value);


	/**
	 * Parameters: <br>
	 * (GL_PACK_ALIGNMENT, 1) etc.
	 */
	void glPixelStore(int pname, int param);


	void glPointSize(float size);


	/**
	 * Wireframe rendering is not possible in OpenGL ES.
	 */
	@Deprecated
	void glPolygonMode(int face, int mode);


	void glPolygonOffset(float factor, float units);


	void glQueryCounter(int id, int target);


	/**
	 * x and y are window coordinates from the lower-left corner; rows arrive bottom-up, each
	 * padded to GL_PACK_ALIGNMENT.
	 */
	void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels);


	void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels);


	void glRenderbufferStorage(int target, int internalformat, int width, int height);


	void glRenderbufferStorageMultisample(int target, int samples, int internalformat, int width, int height);


	void glScissor(int x, int y, int width, int height);


	void glShaderSource(int shader, String string);


	void glStencilFunc(int func, int ref, int mask);


	void glStencilOp(int fail, int zfail, int zpass);


	void glTexCoordPointer(int size, int type, int stride, long offset);


	void glTexCoordPointer(int size, int type, int stride, FloatBuffer pointer);


	/**
	 * Not supported in OpenGL ES 2.0
	 * @param target use GL_TEXTURE_ENV
	 * @param pname use GL_TEXTURE_ENV_MODE
	 * @param param use GL_MODULATE
	 */
	void glTexEnv(int target, int pname, float param);


	void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels);


	void glTexImage2DMultisample(int target, int samples, int internalformat, int width, int height, boolean fixedsamplelocations);


	void glTexImage3D(int target, int level, int internalformat, int width, int height, int depth, int border, int format, int type, ByteBuffer pixels);


	void glTexParameter(int target, int pname, float param);


	void glTexParameter(int target, int pname, int param);


	void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, ByteBuffer pixels);


	/**
	 * The glUniform overloads write to the program bound by glUseProgram at a location from
	 * glGetUniformLocation; a location of -1 is ignored.
	 */
	void glUniform(int location, float v0);


	void glUniform(int location, float v0, float v1);


	void glUniform(int location, float v0, float v1, float v2);


	void glUniform(int location, float v0, float v1, float v2, float v3);


	void glUniform(int location, int v0);


	void glUniformBlockBinding(int program, int uniformBlockIndex, int uniformBlockBinding);


	void glUniformMatrix3(int location, int count, boolean transpose, FloatBuffer value);


	/**
	 * value holds count*16 floats, column-major unless transpose is true; the 3x3 form takes
	 * count*9.
	 */
	void glUniformMatrix4(int location, int count, boolean transpose, FloatBuffer value);


	void glUnmapBuffer(int target);


	void glUseProgram(int program);


	void glValidateProgram(int program);


	/**
	 * A divisor of 0 advances the attribute per vertex; N advances it once every N instances in
	 * glDrawElementsInstanced.
	 */
	void glVertexAttribDivisor(int index, int divisor);


	/**
	 * stride 0 means tightly packed; for interleaved position (3 floats) and UV (2 floats) the
	 * stride is 20 bytes and the UV offset is 12.
	 */
	void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long offset);


	void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, ByteBuffer pointer);


	void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, FloatBuffer pointer);


	void glVertexPointer(int size, int type, int stride, long offset);


	void glVertexPointer(int size, int type, int stride, FloatBuffer pointer);


	/**
	 * Maps normalized device coordinates onto this window rectangle; after a resize it needs the
	 * new width and height or output keeps the old size.
	 */
	void glViewport(int x, int y, int width, int height);
	
	
	
	boolean isSupported(GLApiExt apiextId);

	
	void glcColor(byte red, byte green, byte blue, byte alpha);


	void glcLight(int light, int pname, float param);


	void glcLight(int light, int pname, FloatBuffer params);


	void glcLightModel(int pname, float param);


	void glcLightModel(int pname, FloatBuffer params);


	void glcLoadModelview(FloatBuffer m);


	void glcLoadProjection(FloatBuffer m);


	void glcMaterial(int face, int pname, float param);


	void glcMaterial(int face, int pname, FloatBuffer params);


	
	
}
