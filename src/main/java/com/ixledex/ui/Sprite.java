/*
 * Describes a textured rectangle for the sprite renderer: a texture, a region of it in texture
 * coordinates, a size in pixels and scale-9 insets. The size is resolved on each call: a negative
 * width or height falls back on the loaded texture's size scaled by the region, so the same object
 * gives 0 before the texture loads and real numbers afterwards. The scale-9 getters turn the pixel
 * insets into texture coordinates through that size, marking where the stretched middle starts and
 * ends inside the region.
 */
package com.ixledex.ui;

import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.layout.Insets;

/**
 * A region of a texture drawn by the SpriteRenderer, optionally as a nine-slice image.
 * <p>
 * The region is given in texture coordinates (uStart..uEnd, vStart..vEnd, 0 to 1); vStart is
 * the coordinate drawn at the bottom edge. The size in pixels is either given, or taken from the
 * loaded texture and the region. The scale-9 insets are in those pixels: the borders keep their
 * size while the middle row and column stretch.
 */
public class Sprite {

	public final Texture texture;
	public final float uStart;
	public final float vStart;
	public final float uEnd;
	public final float vEnd;

	private final Insets scale9;
	/**
	 * Negative means taken from the texture; see getWidth and getHeight.
	 */
	private int width;
	private int height;

	/**
	 * The whole texture, sized as the texture once it is loaded.
	 */
	public Sprite(Texture texture) {
		this(texture, -1, -1, new Insets());
	}

	/**
	 * The whole texture at the given size; a negative size takes the texture's own.
	 */
	public Sprite(Texture texture, int width, int height, Insets scale9) {
		this(texture, width, height, 0f, 0f, 1f, 1f, scale9);
	}

	/**
	 * The region starting at (u, v) with the extent (uSize, vSize) in texture coordinates.
	 * Example: 0, 0.5, 0.5, 0.5 is the quarter from u 0 to 0.5 and v 0.5 to 1.
	 */
	public Sprite(Texture texture, int width, int height, float u, float v, float uSize, float vSize, Insets scale9) {
		this.texture = texture;
		this.width = width;
		this.height = height;
		this.uStart = u;
		this.vStart = v;
		this.uEnd = u + uSize;
		this.vEnd = v + vSize;
		// A null scale9 becomes empty insets, so the getters below never meet null.
		this.scale9 = scale9 != null ? scale9 : new Insets();
	}

	/**
	 * The GL texture, or null while it is not loaded.
	 */
	public final TextureID getTextureID() {
		return texture != null ? texture.get() : null;
	}

	/**
	 * The width in pixels: the given one, else the texture width times the region's extent, else
	 * 0 while the texture is not loaded.
	 */
	public final int getWidth() {
		if (width >= 0) {
			return width;
		}
		final TextureID id = getTextureID();
		// Example: a 256 pixel wide texture with a region from u 0.25 to 0.75 gives 128.
		return id != null ? Math.round(id.getWidth() * (uEnd - uStart)) : 0;
	}

	public final int getHeight() {
		if (height >= 0) {
			return height;
		}
		final TextureID id = getTextureID();
		return id != null ? Math.round(id.getHeight() * (vEnd - vStart)) : 0;
	}

	/**
	 * Sets the size in pixels; a negative value takes the texture's own again.
	 */
	public final void resize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final boolean hasScale9Border() {
		return scale9.hasBorder();
	}

	public final int getScale9Bottom() {
		return scale9.bottom;
	}

	public final int getScale9Left() {
		return scale9.left;
	}

	public final int getScale9Right() {
		return scale9.right;
	}

	public final int getScale9Top() {
		return scale9.top;
	}

	public final int getScale9Width() {
		return scale9.getWidth();
	}

	public final int getScale9Height() {
		return scale9.getHeight();
	}

	/**
	 * The u coordinate where the left border ends. Example: a 32 pixel wide sprite over u 0..1
	 * with a left border of 8 gives 0.25.
	 */
	public final float getScale9UStart() {
		return uStart + toU(scale9.left);
	}

	public final float getScale9UEnd() {
		// Example: a 32 pixel wide sprite over u 0..1 with a right border of 8 gives 0.75.
		return uEnd - toU(scale9.right);
	}

	/**
	 * The v coordinate where the bottom border ends.
	 */
	public final float getScale9VStart() {
		return vStart + toV(scale9.bottom);
	}

	public final float getScale9VEnd() {
		return vEnd - toV(scale9.top);
	}

	private final float toU(int pixels) {
		final int w = getWidth();
		// The pixels are scaled by the region's extent over its width in pixels. While no width is
		// known the offset is 0, so the scale-9 coordinates fall back on the region's edges.
		return w > 0 ? pixels * (uEnd - uStart) / w : 0f;
	}

	private final float toV(int pixels) {
		final int h = getHeight();
		return h > 0 ? pixels * (vEnd - vStart) / h : 0f;
	}
}
