package com.ixledex.renderer.deferred;

import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Owns a set of render targets keyed by attachment point; the GL object is created lazily in init
 * and rebuilt whenever targets, draw buffers or the size change.
 */
public final class Framebuffer implements IDestroyable {
	private static final int GL_FRAMEBUFFER = 36160;
	private static final int GL_FRAMEBUFFER_COMPLETE = 36053;
	private static final int GL_COLOR_ATTACHMENT0 = 36064;

	private int framebufferId;
	private boolean dirty;
	private boolean needsCheck;
	private boolean complete;
	private boolean bound;
	private int[] drawBuffers;
	private int width = -1, height = -1;
	private EnumMap<Attachment, RenderTarget> renderTargets = new EnumMap<Attachment, RenderTarget>(Attachment.class);

	/**
	 * Check if the framebuffer is completely initialized.
	 * 
	 * @param igl
	 */
	private final void checkStatus(IGL igl) {
		// Must run while this framebuffer is bound, since the status query applies to whatever is
		// bound to GL_FRAMEBUFFER.
		complete = igl.glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE;
		needsCheck = false;
	}

	public final void addRenderTarget(RenderTarget renderTarget, Attachment attachment) {
		// Each attachment may hold one target only; use attach to replace an existing one.
		if (renderTargets.containsKey(attachment)) throw new IllegalStateException();
		renderTargets.put(attachment, renderTarget);
		dirty = true;
	}

	/**
	 * Attach a render target to a specific attachment and return the old target.
	 * 
	 * @param igl
	 * @param renderTarget
	 * @param attachment
	 * @return
	 */
	public final RenderTarget attach(IGL igl, RenderTarget renderTarget, Attachment attachment) {
		// Detaching first keeps the GL attachment point from still referencing the old target's
		// texture or render buffer.
		RenderTarget oldTarget = dettach(igl, attachment);
		renderTargets.put(attachment, renderTarget);
		dirty = true;
		return oldTarget;
	}

	/**
	 * Destroy this framebuffer.
	 * 
	 * @param api
	 */
	@Override
	public final void destroy(IGLApi api) {
		// destroy framebuffer
		if (framebufferId != 0) {
			api.getGL().glDeleteFramebuffer(framebufferId);
			framebufferId = 0;
		}

		// destroy render targets
		for (RenderTarget ref : renderTargets.values())
			ref.destroy(api);
	}

	/**
	 * Dettach a render target from a specific attachment and return it.
	 * 
	 * @param igl
	 * @param attachment
	 * @return
	 */
	public final RenderTarget dettach(IGL igl, Attachment attachment) {
		RenderTarget rt = renderTargets.remove(attachment);

		// Only touches GL when an object exists; before the first init there is nothing to detach
		// from.
		if (rt != null && framebufferId != 0) {
			boolean wasBound = bound;
			// Binds temporarily so the detach call applies to this framebuffer, then restores the
			// default binding unless the caller had bound it via start.
			if (!wasBound) igl.glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);
			rt.dettach(igl, attachment);
			if (!wasBound) igl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
			needsCheck = true;
		}

		return rt;
	}

	public final void end(IGL igl) {
		bound = false;
		igl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
	}

	public final Set<Attachment> getAttachments() {
		return Collections.unmodifiableSet(renderTargets.keySet());
	}

	/**
	 * Return the height of this framebuffer.
	 * 
	 * @return Height of this framebuffer.
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Return the amount of memory that can be consumed by this framebuffer.
	 * 
	 * @return amount of memory that can be consumed by this framebuffer.
	 */
	public final int getMemoryUsage() {
		int size = 0;

		for (RenderTarget renderTarget : renderTargets.values())
			size += renderTarget.getMemoryUsage();

		return size;
	}

	/**
	 * Return the render target of an attachment.
	 * 
	 * @param attachment Framebuffer attachment.
	 * @return Render target at the specified attachment.
	 */
	public final RenderTarget getRenderTarget(Attachment attachment) {
		return renderTargets.get(attachment);
	}

	/**
	 * Return the width of this framebuffer.
	 * 
	 * @return Width of this framebuffer.
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Initialize this framebuffer with the specified size.
	 * 
	 * @param igl
	 * @param width
	 * @param height
	 * @return If this framebuffer is successfull initialized or not.
	 */
	public final boolean init(IGL igl, int width, int height) {
		// Negative sizes are rejected and also mark the framebuffer incomplete, so a later start
		// throws.
		if (width < 0 || height < 0) return complete = false;

		// framebuffer is already initialized
		if (!dirty && framebufferId != 0 && this.width == width && this.height == height) {
			if (needsCheck) {
				igl.glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);
				checkStatus(igl);
				igl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
			}

			return complete;
		}

		// render targets attached but multiple render targets are not
		// supported
		boolean drawBuffersSupported = igl.isSupported(GLApiExt.mrt);

		// More than one draw buffer needs MRT support; fail before creating any GL object.
		if (!drawBuffersSupported && drawBuffers != null && drawBuffers.length > 1) return false;

		// we have to update this framebuffer
		needsCheck = true;

		// create framebuffer id if not done yet
		if (framebufferId == 0) framebufferId = igl.glGenFramebuffer();
		if (framebufferId == 0) return false;

		this.width = width;
		this.height = height;

		// begin
		igl.glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);

		// init render targets
		for (Map.Entry<Attachment, RenderTarget> entry : renderTargets.entrySet()) {
			Attachment attachment = entry.getKey();
			RenderTarget rt = entry.getValue();

			// there was maybe an update, so dettach first
			rt.dettach(igl, attachment);

			// Returns with this framebuffer still bound and dirty left set, so the next init
			// retries the full setup.
			if (!rt.init(igl, width, height)) return false;

			// attach render target
			rt.attach(igl, attachment);
		}

		// MRT attachments available
		if (drawBuffersSupported) {
			int[] buffers = drawBuffers;

			// without explicit MRT attachments, the default is recomputed each time
			if (buffers == null) {
				RenderTarget rt = getRenderTarget(Attachment.Color0);

				if (rt != null) {
					buffers = new int[] { GL_COLOR_ATTACHMENT0 };
				} else {
					buffers = new int[0];
				}
			}

			// finalize it (or dettach it)
			igl.glDrawBuffers(BufferPool.wrap(buffers));
		}

		checkStatus(igl);
		// end
		igl.glBindFramebuffer(GL_FRAMEBUFFER, 0);

		// Cleared only after a full pass; complete may still be false if the driver reports the
		// framebuffer incomplete.
		dirty = false;
		return complete;
	}

	/**
	 * Return if this framebuffer is initialized or not.
	 * 
	 * @return True if this framebuffer is complete and up to date.
	 */
	public final boolean isValid(IGL igl) {
		// Also false after a detach until init re-checks the status.
		return complete && !dirty && !needsCheck;
	}

	public final void setMRTAttachments(Attachment[] attachments) {
		drawBuffers = new int[attachments.length];

		for (int i = 0; i < attachments.length; i++)
			drawBuffers[i] = attachments[i].getGLEnum();

		dirty = true;
	}

	/**
	 * Start the framebuffer
	 * 
	 * @param igl
	 */
	public final void start(IGL igl) {
		// init must have succeeded since the last change; otherwise rendering would go to a stale
		// or incomplete framebuffer.
		if (!isValid(igl)) throw new IllegalStateException();
		igl.glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);
		bound = true;
	}
}
