/*
 * Builds the framebuffer for a deferred-shading pass and holds only the two flags that shape it.
 * create picks color formats by whether mixed formats are supported, attaches the targets to
 * Color0, Color1, an optional Color2 and Depth, and lists the color attachments as draw buffers.
 * The static getters return the target at the attachment each is named for. The returned
 * framebuffer has no GL storage yet; Framebuffer.init must be called with a size first.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.GLEnums.InternalFormat;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.deferred.RenderTarget.Type;

public final class GBuffer
{
	/**
	 * When true, depth is a texture rather than a render buffer.
	 */
	private final boolean depthAsTexture;
	/**
	 * When true, a third color target is added at Color2.
	 */
	private final boolean withDerivative;

	public GBuffer()
	{
		this(false, false);
	}

	public GBuffer(boolean depthAsTexture, boolean withDerivative)
	{
		this.depthAsTexture = depthAsTexture;
		this.withDerivative = withDerivative;
	}

	public static RenderTarget getDepth(Framebuffer framebuffer)
	{
		return framebuffer.getRenderTarget(Attachment.Depth);
	}

	public static RenderTarget getDerivative(Framebuffer framebuffer)
	{
		return framebuffer.getRenderTarget(Attachment.Color2);
	}

	public static RenderTarget getDiffuseSpec(Framebuffer framebuffer)
	{
		return framebuffer.getRenderTarget(Attachment.Color0);
	}

	public static RenderTarget getNormalPos(Framebuffer framebuffer)
	{
		return framebuffer.getRenderTarget(Attachment.Color1);
	}

	public final Framebuffer create(IGL igl)
	{
		RenderTarget diffuseSpec, normalPos, derivative = null;

		// With mixed formats, each color target gets its own format: RGBA8 bytes, RGB16f and
		// RG16f.
		if (igl.isSupported(GLApiExt.fboMixed))
		{
			diffuseSpec = new RenderTarget(Type.Texture, Format.RGBA, DataType.UByte, InternalFormat.RGBA8);
			normalPos = new RenderTarget(Type.Texture, Format.RGB, DataType.Float, InternalFormat.RGB16f);

			if (withDerivative)
				derivative = new RenderTarget(Type.Texture, Format.RG, DataType.Float, InternalFormat.RG16f);
		}
		else
		{
			// Without mixed formats, all color targets, including the derivative, share
			// RGBA16f.
			diffuseSpec = new RenderTarget(Type.Texture, Format.RGBA, DataType.Float, InternalFormat.RGBA16f);
			normalPos = new RenderTarget(Type.Texture, Format.RGBA, DataType.Float, InternalFormat.RGBA16f);

			if (withDerivative)
				derivative = new RenderTarget(Type.Texture, Format.RGBA, DataType.Float, InternalFormat.RGBA16f);
		}

		// No internal format is passed, so storage is allocated from the plain depth format.
		RenderTarget depth = new RenderTarget(depthAsTexture ? Type.Texture : Type.RenderBuffer, Format.Depth, DataType.UByte);

		Framebuffer fbo = new Framebuffer();
		fbo.addRenderTarget(diffuseSpec, Attachment.Color0);
		fbo.addRenderTarget(normalPos, Attachment.Color1);
		if (withDerivative)
			fbo.addRenderTarget(derivative, Attachment.Color2);
		fbo.addRenderTarget(depth, Attachment.Depth);

		// The draw-buffer list always has two or three entries. Framebuffer.init returns false
		// when multiple render targets are unsupported, so this framebuffer cannot be initialized
		// there.
		if (withDerivative)
			fbo.setMRTAttachments(new Attachment[] { Attachment.Color0, Attachment.Color1, Attachment.Color2 });
		else
			fbo.setMRTAttachments(new Attachment[] { Attachment.Color0, Attachment.Color1 });

		return fbo;
	}
}
