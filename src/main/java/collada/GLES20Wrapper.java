/*
 * Implements the IGL interface over Android's static GLES20 API, mostly by passing each argument
 * straight through to the matching GLES20 call. Entry points that ES 2.0 lacks either do nothing,
 * return 0, or throw a RuntimeException. Calls that generate, delete or query a single integer
 * name share one per-thread, one-int direct buffer, so no buffer is allocated per call.
 * isSupported builds a capability table, indexed by GLApiExt ordinal, on its first call. It
 * queries the driver's compressed texture formats and extension string, so that first call must
 * run on a thread with a current GL context. glGenFramebuffer and glGenRenderbuffer consult that
 * table before touching GL.
 */
package collada;

import android.opengl.GLES20;

import com.ixledex.io.log.Log;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LoaderLoop;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class GLES20Wrapper implements IGL
{			
	/**
	 * Scratch slot for single-name calls, one per thread, so the loader thread and any other GL
	 * thread never overwrite each other's value between the write and the read. Each buffer holds
	 * one int and is created the first time a thread calls get().
	 */
	private static final ThreadLocal<IntBuffer> intBuffers = new ThreadLocalIntBuffer();
	/**
	 * The wrapper's own GLc, built from the constructor argument and returned by getGLc.
	 */
	private final GLc glc;
	/**
	 * Stays null until the first isSupported call. After that it holds one flag per GLApiExt
	 * constant, indexed by ordinal, and is never rebuilt.
	 */
	private boolean[] supportedExtensions;
			
	public GLES20Wrapper(GLc glc)
	{	
		super();
		
		// Stores a new GLc constructed from the argument rather than the caller's instance itself.
		this.glc = new GLc(glc);	
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// Interface Implementation									  			//
	// //////////////////////////////////////////////////////////////////////////
	@Override public final GLc getGLc				()												{return glc;}
	
	/**
	 * Most one-line overrides below forward their arguments unchanged to the GLES20 call of the
	 * same name. Those with empty bodies ignore their arguments, and fixed-function calls such as
	 * alpha test, fog, client states and lighting have no effect here.
	 */
	@Override public final void glActiveTexture		(int υtexture)									{GLES20.glActiveTexture(υtexture);}
	@Override public final void glAlphaFunc			(int υfunc, float υref)							{}
	@Override public final void glAttachShader		(int υprogram, int υshader)						{GLES20.glAttachShader(υprogram, υshader);}
	@Override public final void glBindAttribLocation(int υprogram, int index, String name)			{GLES20.glBindAttribLocation(υprogram, index, name);}
	@Override public final void glBindBuffer		(int υtarget, int υbuffer)						{GLES20.glBindBuffer(υtarget, υbuffer);}
	/**
	 * Ranged buffer binding is accepted but has no effect.
	 */
	@Override public final void glBindBufferRange	(int υtarget, int index, int υbuffer, int offset, int size)	{}	
	@Override public final void glBindFramebuffer	(int target, int framebuffer)					{GLES20.glBindFramebuffer(target, framebuffer);}
	/**
	 * Throws on every call, as do the vertex array, compute, 3D texture, buffer mapping and memory
	 * barrier methods below.
	 */
	@Override public final void glBindImageTexture	(int unit, int texture, int level, boolean layered, int layer, int access, int format)	{throw new RuntimeException();}
	@Override public final void glBindRenderbuffer	(int target, int renderbuffer)					{GLES20.glBindRenderbuffer(target, renderbuffer);}
	/**
	 * Binding texture 0 on the loader thread also flushes, which pushes the commands issued so far
	 * on that thread, such as texture uploads, to the GL. Binding a nonzero name, or unbinding on
	 * any other thread, does not flush.
	 */
	@Override public final void glBindTexture		(int υtarget, int texture)						{GLES20.glBindTexture(υtarget, texture); if(texture==0&& LoaderLoop.isCurrentThread()) GLES20.glFlush();}
	@Override public final void glBindVertexArray    (int υva)                                    	{throw new RuntimeException();}
	@Override public final void glBlendEquation		(int υmode)										{GLES20.glBlendEquation(υmode);}
	@Override public final void glBlendFunc			(int υsfactor, int υdfactor)					{GLES20.glBlendFunc(υsfactor, υdfactor);}
	/**
	 * size is passed as given and is not derived from data.
	 */
	@Override public final void glBufferData		(int υtarget, int size, ByteBuffer data, int υusage){GLES20.glBufferData(υtarget, size, data, υusage);}
	/**
	 * The byte count comes from data.remaining(), so only the bytes between position and limit are
	 * uploaded. For example, position 4 and limit 16 upload 12 bytes starting at the given offset.
	 */
	@Override public final void glBufferSubData		(int target, int offset, ByteBuffer data)		{GLES20.glBufferSubData(target, offset, data.remaining(), data);}
	@Override public final int glCheckFramebufferStatus(int target)									{return GLES20.glCheckFramebufferStatus(target);}
	@Override public final void glClear				(int υmask)										{GLES20.glClear(υmask);}
	@Override public final void glClearColor		(float red, float green, float blue, float alpha)	{GLES20.glClearColor(red, green, blue, alpha);}
	/**
	 * ES 2.0 offers only a float clear depth, so the double is narrowed to float.
	 */
	@Override public final void glClearDepth		(double υdepth)									{GLES20.glClearDepthf((float)υdepth);}
	@Override public final void glClearStencil		(int s)										    {GLES20.glClearStencil(s);}
	
	@Override public final void glColorMask			(boolean red, boolean green, boolean blue, boolean alpha){GLES20.glColorMask(red, green, blue, alpha);}
	@Override public final void glColorPointer(int size, int type, int stride, ByteBuffer pointer)	{}
	@Override public final void glColorPointer(int size, int type, int stride, long offset)			{}

	@Override public final void glCompileShader		(int υshader)									{GLES20.glCompileShader(υshader);}
	@Override public final void glCompressedTexImage2D(int υtarget, int level, int internalformat, int width, int height, int border, int imageSize, ByteBuffer data){GLES20.glCompressedTexImage2D(υtarget, level, internalformat, width, height, border, imageSize, data);}
	@Override public final void glCopyTexImage2D	(int target, int level, int internalformat, int x, int y, int width, int height, int border){GLES20.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);}
	@Override public final void glCopyTexSubImage2D	(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height){GLES20.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);}
	@Override public final int glCreateProgram		()												{return GLES20.glCreateProgram();}
	@Override public final int glCreateShader		(int υtype)										{return GLES20.glCreateShader(υtype);}
	@Override public final void glCullFace			(int υmode)										{GLES20.glCullFace(υmode);}
	/**
	 * Writes the name into slot 0 with an absolute put, which leaves the buffer position
	 * unchanged, and deletes that one name. The framebuffer and renderbuffer deletes below follow
	 * the same pattern.
	 */
	@Override public final void glDeleteBuffer      (int υbuffer)                                  {IntBuffer intBuffer=intBuffers.get();intBuffer.put(0, υbuffer);GLES20.glDeleteBuffers(1, intBuffer);}						
	@Override public final void glDeleteFramebuffer (int framebuffer)								{IntBuffer intBuffer=intBuffers.get();intBuffer.put(0, framebuffer);GLES20.glDeleteFramebuffers(1, intBuffer);}
	@Override public final void glDeleteProgram		(int υprogram)									{GLES20.glDeleteProgram(υprogram);}
	@Override public final void glDeleteQuery       (int υquery)                                   {}
	@Override public final void glDeleteRenderbuffer(int renderbuffer)								{IntBuffer intBuffer=intBuffers.get();intBuffer.put(0, renderbuffer);GLES20.glDeleteRenderbuffers(1, intBuffer);}
	@Override public final void glDeleteShader		(int υshader)									{GLES20.glDeleteShader(υshader);}	
	/**
	 * Unlike the other single-name deletes, this one wraps the texture name through BufferPool
	 * instead of using the per-thread slot.
	 */
	@Override public final void glDeleteTexture		(int υtexture)									{GLES20.glDeleteTextures(1, BufferPool.wrap(υtexture));}
	@Override public final void glDeleteVertexArray (int υva)                                    	{throw new RuntimeException();}

	@Override public final void glDepthFunc			(int υfunc)										{GLES20.glDepthFunc(υfunc);}
	@Override public final void glDepthMask			(boolean υflag)									{GLES20.glDepthMask(υflag);}
	@Override public final void glDisable			(int cap)										{GLES20.glDisable(cap);}
	@Override public final void glDisableClientState(int array)										{}
	@Override public final void glDisableVertexAttribArray(int index)								{GLES20.glDisableVertexAttribArray(index);}
	@Override public final void glDispatchCompute   (int numGroupsX, int numGroupsY, int numGroupsZ){throw new RuntimeException();}
	@Override public final void glDrawBuffers		(IntBuffer bufs)								{}
	/**
	 * This overload takes a byte offset into the currently bound element array buffer, not a
	 * client-side index array.
	 */
	@Override public final void glDrawElements		(int mode, int count, int type, int offset)		{GLES20.glDrawElements(mode, count, type, offset);}
	@Override public final void glDrawElements		(int mode, int count, int type, IntBuffer indices){GLES20.glDrawElements(mode, count, type, indices);}
	@Override public final void glDrawElements		(int mode, int count, int type, ShortBuffer indices)			{GLES20.glDrawElements(mode, count, type, indices);}
	/**
	 * Instanced drawing has no effect here.
	 */
	@Override public final void glDrawElementsInstanced	(int mode, int count, int type, long indices, int instanceCount){}
	@Override public final void glDrawElementsInstanced	(int mode, int count, int type, IntBuffer indices, int instanceCount){}
	@Override public final void glDrawElementsInstanced	(int mode, int count, int type, ShortBuffer indices, int instanceCount){}
	@Override public final void glEnable			(int cap)		                                {GLES20.glEnable(cap);}
	@Override public final void glEnableClientState	(int array)                                 	{}
	@Override public final void glEnableVertexAttribArray	(int index)								{GLES20.glEnableVertexAttribArray(index);}
	@Override public final void glFog(int pname, float param)										{}
	@Override public final void glFog(int pname, int param)											{}
	@Override public final void glFog(int pname, FloatBuffer params)								{}
	@Override public final void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer){GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);}
	@Override public final void glFramebufferTexture2D(int target, int attachment, int textarget, int υtexture, int level)	{GLES20.glFramebufferTexture2D(target, attachment, textarget, υtexture, level);}
	/**
	 * The slot is zeroed first, so if GL writes nothing the method returns 0 rather than a name
	 * left over from an earlier call on the same thread.
	 */
	@Override public final int glGenBuffer()														{IntBuffer intBuffer=intBuffers.get();intBuffer.put(0, 0);GLES20.glGenBuffers(1, intBuffer);return intBuffer.get(0);}
	/**
	 * Returns 0 without any GL call when fbo is reported unsupported. The first call therefore
	 * builds the capability table, although the current table always marks fbo as supported.
	 */
	@Override public final int glGenFramebuffer()													{if(!isSupported(GLApiExt.fbo)) return 0;IntBuffer intBuffer=intBuffers.get();intBuffer.put(0, 0);GLES20.glGenFramebuffers(1, intBuffer);return intBuffer.get(0);}
	/**
	 * Queries and vertex arrays always report name 0.
	 */
	@Override public final int glGenQuery()															{return 0;}
	@Override public final int glGenRenderbuffer()													{if(!isSupported(GLApiExt.fbo)) return 0;IntBuffer intBuffer=intBuffers.get();intBuffer.put(0, 0);GLES20.glGenRenderbuffers(1, intBuffer);return intBuffer.get(0);}
	/**
	 * Generates one texture name into slot 0 of the per-thread buffer and returns it.
	 */
	@Override public final int glGenTexture() 														{IntBuffer intBuffer=intBuffers.get();GLES20.glGenTextures(1, intBuffer);return intBuffer.get(0);}
	@Override public final int glGenVertexArray()                                                	{return 0;}
	@Override public final void glGenerateMipmap	(int target)									{GLES20.glGenerateMipmap(target);}
	/**
	 * Android's buffer-free overload writes into arrays, so each result is gathered in a temporary
	 * array and then copied into the caller's buffer.
	 */
	@Override public final void glGetActiveAttrib	(int program, int index, int bufSize, IntBuffer lengths, IntBuffer sizes, IntBuffer types, ByteBuffer names)
	{
		// Each temporary array is sized to its buffer's full capacity, and each is read from index
		// 0 by the GL call below.
		final int[] lenghts2	 = new int[lengths.capacity()];
		final int[] sizes2		 = new int[sizes.capacity()];
		final int[] types2		 = new int[types.capacity()];
		final byte[] names2      = new byte[names.capacity()];

		// The zero arguments are the start offsets into each temporary array.
		GLES20.glGetActiveAttrib(program, index, bufSize, lenghts2, 0, sizes2, 0, types2, 0, names2, 0);

		int position;

		// The bulk put advances the buffer position, so the position is saved first and restored
		// afterwards. For example, a caller at position 0 gets its values written from 0 and still
		// finds the position at 0.
		position = lengths.position();

		lengths.put(lenghts2);

		lengths.position(position);

		position = sizes.position();

		sizes.put(sizes2);

		sizes.position(position);

		position = types.position();

		types.put(types2);

		types.position(position);

		// The names buffer receives the raw bytes GL wrote, and its position is restored the same
		// way.
		position = names.position();

		names.put(names2);

		names.position(position);
	}

	/**
	 * Same gather, copy and restore-position sequence as glGetActiveAttrib, applied to uniforms.
	 */
	@Override public final void glGetActiveUniform(int program, int index, int bufSize, IntBuffer lengths, IntBuffer sizes, IntBuffer types, ByteBuffer names)
	{
		// Temporary arrays sized to each buffer's capacity, read from index 0.
		final int[] lengths2	 = new int[lengths.capacity()];
		final int[] sizes2		 = new int[sizes.capacity()];
		final int[] types2		 = new int[types.capacity()];
		final byte[] names2      = new byte[names.capacity()];

		GLES20.glGetActiveUniform(program, index, bufSize, lengths2, 0, sizes2, 0, types2, 0, names2, 0);

		int position;

		// Saving and restoring each position lets the caller read the results from where its
		// buffer stood before the call.
		position = lengths.position();

		lengths.put(lengths2);

		lengths.position(position);

		position = sizes.position();

		sizes.put(sizes2);

		sizes.position(position);

		position = types.position();

		types.put(types2);

		types.position(position);

		position = names.position();

		names.put(names2);

		names.position(position);
	}

	/**
	 * Uniform blocks have no effect here, and the block index lookup always returns 0.
	 */
	@Override public final void glGetActiveUniformBlock(int program, int uniformBlockIndex, int pname, IntBuffer params)	{}
	@Override public final void glGetActiveUniforms(int program, IntBuffer uniformIndices, int pname, IntBuffer params)		{}
	@Override public final int glGetAttribLocation(int υprogram, String name)							{return GLES20.glGetAttribLocation(υprogram, name);}
	@Override public final int glGetError()																{return GLES20.glGetError();}
	@Override public final void glGetFloat(int υname, FloatBuffer params)								{GLES20.glGetFloatv(υname, params);}
	/**
	 * Returns only the first value GL writes into the per-thread slot.
	 */
	@Override public final int glGetInteger(int pname)													{IntBuffer intBuffer=intBuffers.get();GLES20.glGetIntegerv(pname, intBuffer);return intBuffer.get(0);}
	@Override public final void glGetProgram(int υprogram, int pname, IntBuffer params)					{GLES20.glGetProgramiv(υprogram, pname, params);}
	@Override public final String glGetProgramInfoLog(int υprogram)										{return GLES20.glGetProgramInfoLog(υprogram);}
	/**
	 * The timer query result is always 0.
	 */
	@Override public final long glGetQueryObjectui64(int id, int pname)									{return 0;}
	@Override public final void glGetShader(int υshader, int pname, IntBuffer params)					{GLES20.glGetShaderiv(υshader, pname, params);}
	@Override public final String glGetShaderInfoLog(int υshader)										{return GLES20.glGetShaderInfoLog(υshader);}
	@Override public final String glGetString(int name)													{return GLES20.glGetString(name);}
	@Override public final int glGetUniformBlockIndex(int program, String uniformBlockName)				{return 0;}
	@Override public final void glGetUniformIndices(int program, String[] uniformNames, IntBuffer uniformIndices)						{}
	@Override public final int glGetUniformLocation(int υprogram, String υname)						{return GLES20.glGetUniformLocation(υprogram, υname);}

	@Override public final boolean glIsEnabled(int υcap)												{return GLES20.glIsEnabled(υcap);}
	@Override public final boolean glIsTexture(int υtexture)											{return GLES20.glIsTexture(υtexture);}
	@Override public final void glLineWidth(float υwidth)												{GLES20.glLineWidth(υwidth);}
	@Override public final void glLinkProgram(int υprogram)												{GLES20.glLinkProgram(υprogram);}
	/**
	 * Throws on every call, and so does glUnmapBuffer.
	 */
	@Override public final ByteBuffer glMapBuffer   (int target, int access)							{throw new RuntimeException();}
	@Override public final void glMemoryBarrier     (int barriers)                                  {throw new RuntimeException();}
	@Override public final void glNormalPointer (int type, int stride, FloatBuffer pointer)			{}
	@Override public final void glNormalPointer (int type, int stride, long offset)					{}
	@Override public final void glPatchParameter    (int pname, int value)                         {}
	/**
	 * Maps to the integer variant glPixelStorei.
	 */
	@Override public final void glPixelStore		(int pname, int param)							{GLES20.glPixelStorei(pname, param);}
	/**
	 * Point size and polygon mode have no effect.
	 */
	@Override public final void glPointSize(float size)												{}
	@Override public final void glPolygonMode	(int face, int mode)								{}
	@Override public final void glPolygonOffset	(float factor, float units)							{GLES20.glPolygonOffset(factor, units);}
	@Override public final void glQueryCounter      (int id, int target)                            {}

	/**
	 * Reads pixels into the caller's byte buffer using the format and type it supplies.
	 */
	@Override public final void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels)
	{
		GLES20.glReadPixels(x, y, width, height, format, type, pixels);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Interface Implementation									  			//
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public final void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels)
	{
		// Float overload of the read, passing the FloatBuffer through to GLES20 as is.
		GLES20.glReadPixels(x, y, width, height, format, type, pixels);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Interface Implementation									  			//
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public final void glRenderbufferStorage(int target, int internalformat, int width, int height)
	{
		// Allocates storage for the currently bound renderbuffer.
		GLES20.glRenderbufferStorage(target, internalformat, width, height);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Interface Implementation									  			//
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public final void glRenderbufferStorageMultisample(int target, int samples, int internalformat, int width, int height)
	{
	}

	@Override public final void glScissor			(int x, int y, int width, int height)			{GLES20.glScissor(x, y, width, height);}
	@Override public final void glShaderSource		(int shader, String string)					    {GLES20.glShaderSource(shader, string);}
	@Override public final void glStencilFunc		(int func, int ref, int mask)					{GLES20.glStencilFunc(func, ref, mask);}
	@Override public final void glStencilOp			(int sfail, int dpfail, int dppass)			    {GLES20.glStencilOp(sfail, dpfail, dppass);}
	@Override public final void glTexCoordPointer	(int size, int type, int stride, FloatBuffer pointer){}
	@Override public final void glTexCoordPointer	(int size, int type, int stride, long offset)	{}
	@Override public final void glTexEnv(int target, int name, float value)						    {}
	/**
	 * Uploads through GLES20.glTexImage2D. The 2D multisample and 3D variants below either do
	 * nothing or throw.
	 */
	@Override public final void glTexImage2D		(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels){GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);}
	@Override public final void glTexImage2DMultisample(int target, int samples, int internalformat, int width, int height, boolean fixedSampleLocations){}
	@Override public final void glTexImage3D        (int target, int level, int internalformat, int width, int height, int depth, int border, int format, int type, ByteBuffer pixels){throw new RuntimeException();}
	/**
	 * The overload is picked by the param type: the float version maps to glTexParameterf and the
	 * int version to glTexParameteri.
	 */
	@Override public final void glTexParameter		(int target, int pname, float param)			{GLES20.glTexParameterf(target, pname, param);}
	@Override public final void glTexParameter		(int target, int pname, int param)				{GLES20.glTexParameteri(target, pname, param);}
	@Override public final void glTexSubImage2D		(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, ByteBuffer pixels){GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);}
	/**
	 * The overload is picked by argument count, mapping one to four floats to glUniform1f through
	 * glUniform4f.
	 */
	@Override public final void glUniform(int location, float x)									{GLES20.glUniform1f(location, x);}
	@Override public final void glUniform(int location, float x, float y)							{GLES20.glUniform2f(location, x, y);}
	@Override public final void glUniform(int location, float x, float y, float z)					{GLES20.glUniform3f(location, x, y, z);}
	@Override public final void glUniform(int location, float x, float y, float z, float w)			{GLES20.glUniform4f(location, x, y, z, w);}
	/**
	 * A single int maps to glUniform1i.
	 */
	@Override public final void glUniform(int location, int x)										{GLES20.glUniform1i(location, x);}
	@Override public final void glUniformBlockBinding(int program, int uniformBlockIndex, int uniformBlockBinding)						{}
	/**
	 * count is the number of matrices read from matrix, each with 9 floats here and 16 in the 4x4
	 * variant.
	 */
	@Override public final void glUniformMatrix3(int υlocation, int count, boolean transpose, FloatBuffer matrix)	{GLES20.glUniformMatrix3fv(υlocation, count, transpose, matrix);}
	@Override public final void glUniformMatrix4(int υlocation, int count, boolean transpose, FloatBuffer matrix)	{GLES20.glUniformMatrix4fv(υlocation, count, transpose, matrix);}
	@Override public final void glUnmapBuffer   (int target)                                         {throw new RuntimeException();}
	@Override public final void glUseProgram(int υprogram)											{GLES20.glUseProgram(υprogram);}
	@Override public final void glValidateProgram(int υprogram)										{GLES20.glValidateProgram(υprogram);}
	/**
	 * The attribute divisor has no effect here.
	 */
	@Override public final void glVertexAttribDivisor(int index, int divisor)						{}
	/**
	 * Buffer overloads pass client-side attribute data directly to GL.
	 */
	@Override public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, ByteBuffer pointer)	{GLES20.glVertexAttribPointer(index, size, type, normalized, stride, pointer);}
	@Override public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, FloatBuffer pointer)	{GLES20.glVertexAttribPointer(index, size, type, normalized, stride, pointer);}
	/**
	 * The offset overload uses the bound array buffer. The long offset is cast to int, so any
	 * offset above Integer.MAX_VALUE wraps.
	 */
	@Override public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long offset)			{GLES20.glVertexAttribPointer(index, size, type, normalized, stride, (int)offset);}
	/**
	 * Fixed-function vertex and texcoord pointers, and the glc* state calls below, have no effect.
	 */
	@Override public final void glVertexPointer		(int υsize, int υtype, int υstride,FloatBuffer υdata){}
	@Override public final void glVertexPointer(int υsize, int υtype, int υstride, long υoffset)	{}
	@Override public final void glViewport			(int υx, int υy, int width, int height)			{GLES20.glViewport(υx, υy, width, height);}

	@Override public final void glcColor(byte red, byte green, byte blue, byte alpha)				{}
	@Override public final void glcLight(int light, int pname, float param)							{}
	@Override public final void glcLight(int light, int pname, FloatBuffer params)					{}
	@Override public final void glcLightModel(int pname, float param)								{}
	@Override public final void glcLightModel(int pname, FloatBuffer params)						{}
	@Override public final void glcLoadModelview    (FloatBuffer m)                                 {}
	@Override public final void glcLoadProjection   (FloatBuffer m)                                 {}
	@Override public final void glcMaterial(int face, int pname, float param)						{}
	@Override public final void glcMaterial(int face, int pname, FloatBuffer params)					{}

	
	/**
	 * Builds the full table on the first call and serves every later call by ordinal lookup. A
	 * null argument ends in a NullPointerException at the lookup.
	 */
	@Override public final boolean isSupported(GLApiExt υaddResource)
	{
		// The GL queries below need a current context on the calling thread, and they run only
		// once because the table is cached afterwards.
		if(supportedExtensions==null)
		{
			boolean hasS3tc;
			boolean hasRgtc;
			// Starting these at false keeps them false when the driver reports no compressed
			// formats. The S3TC and RGTC flags are set in the else branch instead.
			boolean has3dc=false;
			boolean hasEtc1=false;
			
			int[] buffer=new int[1];
	
			// Asks for the format count first, so the second query can size its array exactly.
			GLES20.glGetIntegerv(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, buffer, 0);
			
			// With a count of zero the format list is never requested.
			if(buffer[0]>0)
			{	
				int n=buffer[0];
				
				int[] pi=new int[n];
									
				GLES20.glGetIntegerv(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, pi, 0);
				
				// One local flag per format of interest, each set when that format appears in the
				// list.
				boolean GL_COMPRESSED_RGB_S3TC_DXT1_EXT=false,
						GL_ETC1_RGB8_OES=false,
						GL_COMPRESSED_RGBA_S3TC_DXT3_ANGLE=false,
						GL_COMPRESSED_RGBA_S3TC_DXT5_ANGLE=false,
						GL_COMPRESSED_RED_RGTC1=false,
						GL_COMPRESSED_RG_RGTC2=false,
						GL_COMPRESSED_3DC_X=false;
				
				// scan the compressed texture formats reported by the driver
				for(int i=0; i<n; ++i)
				{
					// Values not named here are ignored, and a format listed twice only sets its
					// flag again.
					switch(pi[i])
					{
					case IGL.GL_COMPRESSED_RGB_S3TC_DXT1	: GL_COMPRESSED_RGB_S3TC_DXT1_EXT        =true;break;
					case IGL.GL_COMPRESSED_ETC1_RGB8	: GL_ETC1_RGB8_OES                       =true;break;
					case IGL.GL_COMPRESSED_RGBA_S3TC_DXT3	: GL_COMPRESSED_RGBA_S3TC_DXT3_ANGLE     =true;break;
					case IGL.GL_COMPRESSED_RGBA_S3TC_DXT5	: GL_COMPRESSED_RGBA_S3TC_DXT5_ANGLE     =true;break;
					case IGL.GL_COMPRESSED_RED_RGTC1	: GL_COMPRESSED_RED_RGTC1                =true;break;
					case IGL.GL_COMPRESSED_RED_GREEN_RGTC2	: GL_COMPRESSED_RG_RGTC2                 =true;break;
					case IGL.GL_COMPRESSED_LUMINANCE_ALPHA_3DC	: GL_COMPRESSED_3DC_X                    =true;break;
					}
				}
				
				// S3TC from the format list needs all three of DXT1, DXT3 and DXT5. For example, a
				// list with DXT1 and DXT5 but no DXT3 gives false here, although an extension name
				// can still turn the capability on below.
				hasS3tc=	(		  GL_COMPRESSED_RGB_S3TC_DXT1_EXT
										&GL_COMPRESSED_RGBA_S3TC_DXT3_ANGLE
										&GL_COMPRESSED_RGBA_S3TC_DXT5_ANGLE
										);
								
				// RGTC needs both the one-channel and the two-channel formats.
				hasRgtc= GL_COMPRESSED_RED_RGTC1
								&GL_COMPRESSED_RG_RGTC2;
				
				has3dc=GL_COMPRESSED_3DC_X;
				
				hasEtc1=GL_ETC1_RGB8_OES;
			}
			else
				hasS3tc=hasRgtc=false;
			
			// The driver's extension string is read through this class's own glGetString, and the
			// cases below test it by substring.
			String extensions=glGetString(GLES20.GL_EXTENSIONS);
			
			// values() has one entry per constant, so the result array has a slot for every
			// ordinal that the lookup can use.
			final GLApiExt[] _e=GLApiExt.values();
					 
			final boolean[] result=new boolean[_e.length];
			
			for(GLApiExt gLExtension : _e)
			{
				boolean r;
				
				// Each constant is either fixed to true or false for this backend or derived from
				// the format list and extension string. Any constant without a case throws here,
				// before the table is stored, so later calls build and throw again.
				switch(gLExtension)
				{
				// FBO
				case       vao                     : r=false		   ;break;
				case       fbo           		  : r=true			   ;break;
				case       fboMixed                : r=false 		   ;break;
				case       targetMultisample       : r=false 		   ;break;
				case       mrt                     : r=false 		   ;break;
										
				// Texturing
				case       texture3D               : r=false		   ;break;
				case       textureAlphaToCoverage  : r=true 		   ;break;
				// Anisotropic filtering counts only when the extension string names it.
				case       textureAnisotropic      : r=extensions.contains("GL_EXT_texture_filter_anisotropic");break;
				case       textureClamp            : r=false 		   ;break;
				case       textureClampToBorder    : r=false 		   ;break;
				case       textureClampToEdge      : r=true 		   ;break;
				case       textureCompressed       : r=true 		   ;break;				
					
				case       textureFloat            : r=false 		   ;break;
					
				case       textureHwMipmap         : r=true 		   ;break;
					
				case       textureLodBias          : r=false                  ;break;
				case       textureLuminanceAlpha   : r=true 		   ;break;
				case       textureNpod             : r=false         		   ;break;
				case       textureParamLodBias     : r=false         		   ;break;
				case       textureCubeMap          : r=true		   ;break;
				case       multiTexturing          : r=true		   ;break;					

				case       textureCompressedS3tc   :
					// True if all three S3TC formats were listed, or if either S3TC extension name
					// appears in the string.
					r=hasS3tc||extensions.contains("GL_OES_texture_compression_S3TC")||extensions.contains("GL_EXT_texture_compression_s3tc");
					break;
					
				case       textureCompressedRgtc   : r=hasRgtc                      ;break;
				// 3DC counts from the format list or from the AMD extension name. RGTC and ETC1
				// come only from the format list.
				case       textureCompressed3dc    : r=has3dc || extensions.contains("GL_AMD_compressed_3DC_texture");break;
				case       textureCompressedEtc1   : r=hasEtc1                      ;break;					
				case       textureCompressedLatc   : r=false                        ;break;	
				case       textureCompressedHwMipmap:r=false                        ;break;

				// Pipeline
				case       fixedPipeline           : r=false						   ;break;
				case       shader		  : r=true			   ;break;
				// Shader derivatives are enabled only by the standard derivatives extension name.
				case       shaderDerivative		  : r=extensions.contains("GL_OES_standard_derivatives");break;				
				case       shaderCompute		  : r=false			   ;break;					

				case       tesselationShader   : r=false 	;break;

				
				// Draw
				case       blendEq                 : r=true;                    ;break;
				case       instancing             : r=false 		     ;break;
				case       ubo                   : r=false         	 ;break; 
				case       va                    : r=true;                   ;break; 				
				case       vbo                   : r=true;                   ;break;
				case       vboMap                 : r=false; 		     ;break; 
					
					// Query
				case       queryTimer           : r=false; 			;break;
				
				default:throw new RuntimeException();
				}
				
				// Stored by ordinal, which is the same index the lookup at the end uses.
				result[gLExtension.ordinal()]=r;
				
				// Logs each supported capability once, during the build.
				if(r)
					Log.println("Extension:"+gLExtension.name());
			}
			
			// Assigned only after every constant has been handled, so a build that throws leaves
			// the field null.
			supportedExtensions=result;
		}		
		
		// Plain array lookup on every call after the first.
		return supportedExtensions[υaddResource.ordinal()];
	}
}
