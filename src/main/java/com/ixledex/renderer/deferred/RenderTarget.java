/*
 * Wraps one GL texture or render buffer that is used as a framebuffer attachment. The constructor
 * fixes its format, data type, optional internal format and sample count. init creates or resizes
 * the storage and records the size. attach and dettach bind or unbind it on whatever framebuffer
 * is currently bound, and destroy deletes the GL objects. Which of texture and renderBuffer is
 * used depends only on type, and isValid checks that one.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.GLEnums.InternalFormat;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureID.AlphaMode;
import com.ixledex.texture.TextureID.RgbMode;
import com.ixledex.texture.TextureLoader;

/**
 * This class provides an entity that represents a texture or render buffer for an {@link Framebuffer}.
 * 
 */
public final class RenderTarget
	implements IDestroyable {
	public enum Type {
		Texture,
		RenderBuffer
	}

	private static final int GL_FRAMEBUFFER = 36160;
	private static final int GL_RENDERBUFFER = 36161;
	private static final int GL_TEXTURE_2D = 3553;
	private static final int GL_TEXTURE_2D_MULTISAMPLE = 37120;
	private static final int GL_TEXTURE_MAG_FILTER = 10240;
	private static final int GL_TEXTURE_MIN_FILTER = 10241;
	private static final int GL_TEXTURE_WRAP_S = 10242;
	private static final int GL_TEXTURE_WRAP_T = 10243;
	private static final int GL_CLAMP_TO_EDGE = 33071;
	private static final int GL_LINEAR = 9729;
	private static final int GL_DEPTH_COMPONENT = 6402;
	private static final int GL_ALPHA = 6406;
	private static final int GL_RGBA = 6408;
	private static final int GL_LUMINANCE_ALPHA = 6410;

	private final Type type;
	private final Format format;
	private final DataType dataType;
	private final InternalFormat internalFormat;
	/**
	 * Always at least 1. init caps it further to the device maximum, but getMemoryUsage uses this
	 * uncapped value.
	 */
	private final int samples;
	/**
	 * 0 means no render buffer has been created.
	 */
	private int renderBuffer;
	/**
	 * -1 until the first successful init.
	 */
	private int width = -1, height = -1;
	private TextureID texture = null;

	public RenderTarget(Type type, Format format, DataType dataType) {
		this(type, format, dataType, null);
	}

	public RenderTarget(Type type, Format format, DataType dataType, InternalFormat internalFormat) {
		this(type, format, dataType, internalFormat, 1);
	}

	public RenderTarget(Type type, Format format, DataType dataType, InternalFormat internalFormat, int samples) {
		this.type = type;
		this.format = format;
		this.dataType = dataType;
		this.internalFormat = internalFormat;
		this.samples = MathFunc.max(samples, 1);
	}

	/**
	 * Only Float needs the textureFloat extension, and the check applies to render buffers as well
	 * as textures.
	 */
	private final boolean supportsDataType(IGL igl)
	{
		return dataType != DataType.Float || igl.isSupported(GLApiExt.textureFloat);
	}

	/**
	 * Requires a successful init, otherwise it throws. It writes into the framebuffer currently
	 * bound to GL_FRAMEBUFFER, so the caller must bind that framebuffer first.
	 */
	protected final void attach(IGL igl, Attachment attachment) {
		if (!isValid()) throw new IllegalStateException();

		int glAttachment = attachment.getGLEnum();

		if (isTexture())
			igl.glFramebufferTexture2D(GL_FRAMEBUFFER, glAttachment, texture.target, texture.id, 0);
		else
			igl.glFramebufferRenderbuffer(GL_FRAMEBUFFER, glAttachment, GL_RENDERBUFFER, renderBuffer);
	}

	@Override
	public final void destroy(IGLApi api) {
		IGL gl = api.getGL();
		
		// Texture and render buffer are freed independently. Afterwards isValid is false, and init
		// creates new objects.
		if (texture != null) {
			gl.glDeleteTexture(texture.id);
			texture = null;
		}

		if (renderBuffer != 0) {
			gl.glDeleteRenderbuffer(renderBuffer);
			renderBuffer = 0;
		}
	}

	/**
	 * Attaches name 0, so it also works before init.
	 */
	protected final void dettach(IGL igl, Attachment attachment) {
		int glAttachment = attachment.getGLEnum();

		if (isTexture())
			igl.glFramebufferTexture2D(GL_FRAMEBUFFER, glAttachment, GL_TEXTURE_2D, 0, 0);
		else
			igl.glFramebufferRenderbuffer(GL_FRAMEBUFFER, glAttachment, GL_RENDERBUFFER, 0);
	}

	public final DataType getDataType() {
		return dataType;
	}

	public final Format getFormat() {
		return format;
	}

	public final int getHeight() {
		return height;
	}

	public final InternalFormat getInternalFormat() {
		return internalFormat;
	}

	/**
	 * Returns 0 before init. Otherwise it multiplies width, height, components, bytes per
	 * component and samples; for example, RGBA with RGBA16f at 800x600 gives 800*600*4*2 =
	 * 3,840,000.
	 */
	public final int getMemoryUsage() {
		int size = 0;

		if (isValid()) {
			int components = 0, typeSize = 0;

			// get components and component size
			switch (format) {
				case Alpha:
				case Red:
				case Luminance:
					components = 1;
					break;
				case LuminanceAlpha:
				case RG:
					components = 2;
					break;
				case RGB:
					components = 3;
					break;
				case RGBA:
					components = 4;
					break;
				// A depth format with no internal format is counted as D32, giving 4 "components".
				// With UByte data, that makes 4 bytes per pixel.
				case Depth:
					InternalFormat internal;

					if (internalFormat != null)
						internal = internalFormat;
					else
						internal = InternalFormat.D32;

					switch (internal) {
						default:
							components = 3;
							break;
						case D16:
							components = 2;
							break;
						case D32:
							components = 4;
							break;
					}
					break;
			}

			switch (dataType) {
				case Byte:
				case UByte:
					typeSize = 1;
					break;
				case UShort:
					typeSize = 2;
					break;
				case UInt:
					typeSize = 4;
					break;
				case Float:
					// Float data with no internal format is counted as 4 bytes. Only the 16f
					// formats count 2.
					InternalFormat internal;

					if (internalFormat != null)
						internal = internalFormat;
					else
						internal = InternalFormat.R32f;

					switch (internal) {
						default:
							typeSize = 4;
							break;
						case R16f:
						case RGB16f:
						case RG16f:
						case RGBA16f:
							typeSize = 2;
							break;
					}
					break;
			}

			size += width * height * components * typeSize * samples;
		}

		return size;
	}

	public final int getRenderBuffer() {
		if (!isRenderBuffer()) throw new IllegalStateException();
		return renderBuffer;
	}

	public final int getSamples() {
		return samples;
	}

	public final TextureID getTexture() {
		if (!isTexture()) throw new IllegalStateException();
		return texture;
	}

	public final Type getType() {
		return type;
	}

	public final int getWidth() {
		return width;
	}

	/**
	 * Returns true early if storage already exists at this size. Otherwise it allocates new
	 * storage, reusing the existing GL name. It returns false only when float data is unsupported.
	 */
	public final boolean init(IGL igl, int width, int height) {
		int glDataType = dataType.getGLEnum();
		int glFormat = format.getGLEnum();
		// -1 means no internal format, so each storage call passes the plain format instead.
		int glInternalFormat = internalFormat == null ? -1 : internalFormat.getGLEnum();

		// create texture
		if (isTexture()) {
			// already initialized
			if (texture != null && this.width == width && this.height == height) return true;

			// datatype not supported
			if(!supportsDataType(igl)) return false;

			// create texture
			int sampleCount = MathFunc.min(samples, TextureLoader.getMaxSamples(igl));
			// If the maximum is 4, 8 requested samples become 4 and give a multisample texture. If
			// the maximum is 1, the texture is a plain 2D texture.
			boolean multisample = sampleCount > 1;

			int textureID;
			int target;
			// An existing texture keeps its target, so the multisample choice made on first
			// creation stays for later resizes.
			if (texture == null)
			{
				textureID = igl.glGenTexture();
				target = multisample ? GL_TEXTURE_2D_MULTISAMPLE : GL_TEXTURE_2D;
			}
			else
			{
				textureID = texture.id;
				target = texture.target;
			}
			
			igl.glBindTexture(target, textureID);

			// Only the single-sample branch sets clamp-to-edge wrapping and linear filtering.
			if (multisample) {
				igl.glTexImage2DMultisample(target, sampleCount,
						glInternalFormat == -1 ? glFormat : glInternalFormat, width, height, false);
			} else {
				// Passing null data allocates uninitialized storage of the given size.
				igl.glTexImage2D(target, 0, glInternalFormat == -1 ? glFormat : glInternalFormat, width, height, 0, glFormat, glDataType, null);
				igl.glTexParameter(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
				igl.glTexParameter(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
				igl.glTexParameter(target, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
				igl.glTexParameter(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
			}

			// After unbinding, the texture is wrapped in a new TextureID. Depth formats get grey
			// mode, and RGBA, luminance-alpha and alpha formats get alpha blending.
			igl.glBindTexture(target, 0);

			// create texture id
			this.texture = new TextureID(null, textureID, target, width, height, 1, glFormat == GL_DEPTH_COMPONENT ? RgbMode.Grey : RgbMode.Rgb,
					(glFormat == GL_RGBA || glFormat == GL_LUMINANCE_ALPHA ||
					glFormat == GL_ALPHA) ? AlphaMode.AlphaBlend : AlphaMode.No);
		}

		// create render buffer
		else {
			// already initialized
			if (renderBuffer != 0 && this.width == width && this.height == height) return true;

			// datatype not supported
			if(!supportsDataType(igl)) return false;
			
			// create its render buffer
			if (renderBuffer == 0) renderBuffer = igl.glGenRenderbuffer();

			// create render buffer
			igl.glBindRenderbuffer(GL_RENDERBUFFER, renderBuffer);

			// Uses the same sample cap as the texture branch.
			int sampleCount = MathFunc.min(samples, TextureLoader.getMaxSamples(igl));
			if (sampleCount > 1) {
				igl.glRenderbufferStorageMultisample(GL_RENDERBUFFER, sampleCount,
						glInternalFormat == -1 ? glFormat : glInternalFormat, width, height);
			} else {
				igl.glRenderbufferStorage(GL_RENDERBUFFER, glInternalFormat == -1 ? glFormat : glInternalFormat, width, height);
			}

			igl.glBindRenderbuffer(GL_RENDERBUFFER, 0);
		}

		// The size is stored only after storage has been allocated. A failed float check therefore
		// leaves the old size in place for the early-return test.
		this.width = width;
		this.height = height;

		return true;
	}

	public final boolean isRenderBuffer() {
		return !isTexture();
	}

	public final boolean isTexture() {
		return type == Type.Texture;
	}

	/**
	 * True once the storage object exists, whether or not its size matches the framebuffer.
	 */
	public final boolean isValid() {
		if (isTexture())
			return texture != null;
		else
			return renderBuffer != 0;
	}
}
