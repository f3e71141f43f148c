/*
 * Queues UI draw requests between start and end and turns them into batched GL draws. Solid
 * rectangles, plain sprites, nine-slice sprites and text are each clipped against the scissor
 * stack and scaled by the opacity stack. Rectangles and sprites become pooled quad items that
 * addQuad groups while they share a texture and blend flag, while text becomes pooled font packets
 * grouped by font and flag. flush writes every pending quad into the shared Batch, sets and
 * restores GL blend or alpha-test state around the draw, hands items back to their pools, then
 * draws the queued text. start must come first because it supplies the GL handles flush uses, and
 * end draws what is left, re-enables depth testing and drops those handles.
 */
package com.ixledex.ui;

import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3;
import com.ixledex.memory.ObjectPool;
import com.ixledex.memory.StackPool;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureParam;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

public class SpriteRenderer {
	/**
	 * Constant color that renderSprite passes, so a sprite's RGB is only scaled by the per-call
	 * opacity; drawSprite writes into tint, never into this array.
	 */
	private static final float[] white = new float[] { 1f, 1f, 1f, 1f };

	/**
	 * Result of the most recent clipToScissor call, read straight afterwards by isVisible and
	 * renderText; it is not meaningful across calls.
	 */
	private boolean clipVisible;
	/**
	 * Tracks whether this renderer last left GL_DEPTH_TEST enabled, so flush disables it only
	 * after start, end or getGLApi turned it on.
	 */
	private boolean depthTestOn;
	private boolean fixedPipeline;
	private boolean fontFlag;
	/**
	 * Blend flag shared by every quad in pendingQuads; callers pass whether the vertex alpha
	 * differs from 1, and a quad with the other value forces a flush first.
	 */
	private boolean premultiplied;
	/**
	 * Set by start and cleared by end; getGLApi checks it, while isRendering looks at glApi
	 * instead.
	 */
	private boolean rendering;

	/**
	 * Scratch arrays that every RenderItem.write fills and hands to the batch, so their contents
	 * only matter during one write call.
	 */
	private final Buffers buffers;
	private final Area uiArea = new Area();
	/**
	 * Holds the UI size given to start; used as the clip region whenever no scissor is active.
	 */
	private final Area fullArea = new Area();
	/**
	 * Shared vertex-color scratch rewritten by drawSprite and renderRect on every call; quads
	 * convert it to bytes in set, so reuse after the quad is built is harmless.
	 */
	private final float[] tint = new float[] { 1f, 1f, 1f, 1f };
	private final Scissor scissor;
	private final TextureParam textureParam;
	/**
	 * Pooled quads stay in pendingQuads from use() until flush releases each one to the pool
	 * matching its getType.
	 */
	private final ObjectPool<ColorQuad> colorQuadPool;
	private final ObjectPool<FontPacket> fontPacketPool;
	private final ObjectPool<SlicedQuad> slicedQuadPool;
	private final ObjectPool<TexturedQuad> texQuadPool;
	/**
	 * Text packets waiting for flush; all of them are drawn with the single font in the font
	 * field.
	 */
	private final Array<FontPacket> pendingFonts;
	private final Array<RenderItem> pendingQuads;
	/**
	 * Bottom entry is 1, pushed by the constructor and kept by start; every entry above holds its
	 * own factor times the one beneath.
	 */
	private final StackPool<Percent> opacityStack;
	/**
	 * Clamp-to-edge parameters used when asking the asset manager to load a sprite texture that is
	 * not yet available.
	 */
	private final TextureParam spriteParam;
	/**
	 * Reused by clipToScissor and isClipped; an area returned by clipToScissor is overwritten by
	 * the next call to either.
	 */
	private final Area scratchArea;
	private final Area tileArea;

	private final UI ui;

	/**
	 * GL handles set by start and cleared by end; drawing methods reach them through flush.
	 */
	private GLc glc;
	private IFont font;
	/**
	 * Texture of the quads in pendingQuads, compared by reference; null while the pending quads
	 * are solid color quads.
	 */
	private TextureID currentTexture;
	private IGL gl;
	private IGLApi glApi;
	/**
	 * Theme sprite looked up in start that lets renderRect draw through the textured path and
	 * share a batch with other draws of that texture.
	 */
	private Sprite whiteSprite;

	
	protected SpriteRenderer(UI ui) {
		this.ui = ui;

		buffers = new Buffers();
		textureParam = new TextureParam();
		textureParam.setMipmap(false);
		textureParam.setMinFilter(IGL.GL_NEAREST);
		textureParam.setMagFilter(IGL.GL_NEAREST);
		textureParam.setWrapS(IGL.GL_CLAMP_TO_EDGE);
		textureParam.setWrapT(IGL.GL_CLAMP_TO_EDGE);
		scissor = new Scissor();
		opacityStack = new StackPool<>(Percent::new);
		fontPacketPool = new ObjectPool<FontPacket>(16, SpriteRenderer::newFontPacket);
		colorQuadPool = new ObjectPool<ColorQuad>(16, ColorQuad::new);
		texQuadPool = new ObjectPool<TexturedQuad>(16, TexturedQuad::new);
		slicedQuadPool = new ObjectPool<SlicedQuad>(16, SlicedQuad::new);
		currentTexture = null;
		pendingQuads = new Array<RenderItem>();
		pendingFonts = new Array<FontPacket>();
		spriteParam = new TextureParam();
		spriteParam.setWrapS(IGL.GL_CLAMP_TO_EDGE);
		spriteParam.setWrapT(IGL.GL_CLAMP_TO_EDGE);
		scratchArea = new Area();
		tileArea = new Area();

		opacityStack.push(new Percent(1f));
	}

	/**
	 * Preallocates the position, clip area and color array that renderText later fills in place,
	 * so a reused packet needs no new objects.
	 */
	private static FontPacket newFontPacket() {
		FontPacket fp = new FontPacket();
		fp.set(null, null, null, new Vec3(), new Area(), -1, new float[4], false);
		return fp;
	}

	/**
	 * Picks the region to clip against and sets clipVisible. With no scissor the area comes back
	 * unchanged, even if null, and clipVisible stays true. With a null area the scissor area
	 * itself is returned. Otherwise the area is copied into scratchArea, clipVisible takes the
	 * result of intersecting it with the scissor, and scratchArea is returned, so callers must
	 * copy it before clipping again.
	 */
	private final Area clipToScissor(Area area) {
		clipVisible = true;
		Area scissorArea = scissor.getScissorArea();

		if (scissorArea == null) {
			return area;
		} else if (area == null) {
			return scissorArea;
		} else {
			scratchArea.set(area);
			clipVisible = scratchArea.intersection(scissorArea);
			return scratchArea;
		}
	}

	/**
	 * Takes a quad from the pool and assigns every field through set, so nothing from its previous
	 * use survives.
	 */
	private final TexturedQuad obtainTexQuad(int x0, int x1, int y0, int y1, float u0, float u1, float v0, float v1, float[] color) {
		TexturedQuad quad = texQuadPool.use();
		quad.set(x0, x1, y0, y1, u0, u1, v0, v1, color);
		return quad;
	}

	private final SlicedQuad obtainSlicedQuad(int x0, int x1, int x2, int x3, int y0, int y1, int y2, int y3,
											  float u0, float u1, float u2, float u3, float v0, float v1, float v2,
											  float v3, boolean hasTopLeft, boolean hasTopMiddle, boolean hasTopRight,
											  boolean hasMiddleLeft, boolean hasCenter, boolean hasMiddleRight,
											  boolean hasBottomLeft, boolean hasBottomMiddle, boolean hasBottomRight,
											  float[] color) {
		SlicedQuad quad = slicedQuadPool.use();
		quad.set(x0, x1, x2, x3, y0, y1, y2, y3, u0, u1, u2, u3, v0, v1, v2, v3, hasTopLeft, hasTopMiddle, hasTopRight,
				hasMiddleLeft, hasCenter, hasMiddleRight, hasBottomLeft, hasBottomMiddle, hasBottomRight, color);
		return quad;
	}

	/**
	 * Splits the target rectangle into a 3x3 grid: columns at x0, x1 = x0 + left border, x2 = x3 -
	 * right border and x3 = x0 + width; rows at y0, y1 = y0 + bottom border, y2 = y3 - top border
	 * and y3 = y0 + height. Example: x0 = 10, width 100, left border 8, right border 6 give x1 =
	 * 18, x2 = 104 and x3 = 110. Each grid line is paired with the sprite's matching scale-9 U or
	 * V coordinate.
	 */
	private final void renderScale9(int x0, int y0, int width, int height, Sprite sprite, TextureID textureID, float[] color) {
		int ss1 = sprite.getScale9Left();
		int ss2 = sprite.getScale9Right();
		int ss3 = sprite.getScale9Top();
		int ss4 = sprite.getScale9Bottom();
		int x1 = ss1 + x0;
		int x3 = x0 + width;
		int x2 = x3 - ss2;
		int y1 = ss4 + y0;
		int y3 = y0 + height;
		int y2 = y3 - ss3;
		float u0 = sprite.uStart;
		float u1 = sprite.getScale9UStart();
		float u2 = sprite.getScale9UEnd();
		float u3 = sprite.uEnd;
		float v0 = sprite.vStart;
		float v1 = sprite.getScale9VStart();
		float v2 = sprite.getScale9VEnd();
		float v3 = sprite.vEnd;
		Area scissorArea = scissor.getScissorArea();
		boolean top_hasTopLeft;
		boolean top_hasTopMiddle;
		boolean top_hasTopRight;
		boolean mid_hasMiddleLeft;
		boolean mid_hasCenter;
		boolean mid_hasMiddleRight;
		boolean bot_hasBottomLeft;
		boolean bot_hasBottomMiddle;
		boolean bot_hasBottomRight;
		boolean allClipped;
		int x0Tmp;
		int x1Tmp;
		int x2Tmp;
		int x3Tmp;
		int y0Tmp;
		int y2Tmp;

		// With a scissor, every grid line is clamped into it, each of the nine tiles is flagged by
		// whether it overlaps the scissor, and the texture coordinates move in proportion to how
		// far their grid line moved.
		if (scissorArea != null) {
			int sx1 = scissorArea.x;
			int sx2 = scissorArea.x + scissorArea.width;
			int sy1 = scissorArea.y;
			int sy2 = scissorArea.y + scissorArea.height;

			int ssw1 = x1 - x0;
			int ssw2 = x3 - x2;
			int ssw3 = x2 - x1;
			int ssh1 = y1 - y0;
			int ssh3 = y2 - y1;
			x0Tmp = MathFunc.clamp(x0, sx1, sx2);
			x1Tmp = MathFunc.clamp(x1, sx1, sx2);
			x2Tmp = MathFunc.clamp(x2, sx1, sx2);
			x3Tmp = MathFunc.clamp(x3, sx1, sx2);
			y0Tmp = MathFunc.clamp(y0, sy1, sy2);
			int y1Tmp = MathFunc.clamp(y1, sy1, sy2);
			y2Tmp = MathFunc.clamp(y2, sy1, sy2);
			int y3Tmp = MathFunc.clamp(y3, sy1, sy2);
			// tileArea is reused for each tile, and only the boolean overlap result is kept.
			top_hasTopLeft = tileArea.setPoints(x0, x1, y0, y1).intersectWith(scissorArea);
			top_hasTopMiddle = tileArea.setPoints(x1, x2, y0, y1).intersectWith(scissorArea);
			int ssh2 = y3 - y2;
			top_hasTopRight = tileArea.setPoints(x2, x3, y0, y1).intersectWith(scissorArea);
			mid_hasMiddleLeft = tileArea.setPoints(x0, x1, y1, y2).intersectWith(scissorArea);
			mid_hasCenter = tileArea.setPoints(x1, x2, y1, y2).intersectWith(scissorArea);
			mid_hasMiddleRight = tileArea.setPoints(x2, x3, y1, y2).intersectWith(scissorArea);
			bot_hasBottomLeft = tileArea.setPoints(x0, x1, y2, y3).intersectWith(scissorArea);
			bot_hasBottomMiddle = tileArea.setPoints(x1, x2, y2, y3).intersectWith(scissorArea);
			bot_hasBottomRight = tileArea.setPoints(x2, x3, y2, y3).intersectWith(scissorArea);

			// Texture coordinates follow the clipped positions, per column and row of the nine tiles
			float aew = u1 - u0;
			// Example: x0 = 10 and x1 = 18 give ssw1 = 8; with u0 = 0 and u1 = 0.1, a scissor
			// starting at 14 makes x0Tmp = 14, so newU0 = 0 + 4 / 8 * 0.1 = 0.05.
			float newU0 = u0 + (x0Tmp - x0) / (float) ssw1 * aew;
			// When the whole left column is clipped away, clamped x1 lies within the middle
			// column, so it is interpolated across u1..u2 instead of across the left border's
			// span.
			float newU1 = !top_hasTopLeft && !mid_hasMiddleLeft && !bot_hasBottomLeft
					? u1 + (float) (x1Tmp - x1) / ssw3 * (u2 - u1)
					: u0 + (x1Tmp - x0) / (float) ssw1 * aew;
			// Mirror of the x1 case: if the whole right column is gone, x2 is interpolated across
			// the middle span, otherwise across the right border's span.
			float newU2 = !top_hasTopRight && !mid_hasMiddleRight && !bot_hasBottomRight
					? u1 + (float) (x2Tmp - x1) / ssw3 * (u2 - u1)
					: u2 + (float) (x2Tmp - x2) / ssw2 * (u3 - u2);
			u3 = u2 + (float) (x3Tmp - x2) / ssw2 * (u3 - u2);
			float beh = v1 - v0;
			float newV0 = v0 + (y0Tmp - y0) / (float) ssh1 * beh;
			// Rows use the same rule: if the whole top row is clipped, v1 is interpolated across
			// the middle row's span.
			float newV1 = !top_hasTopLeft && !top_hasTopMiddle && !top_hasTopRight
					? v1 + (float) (y1Tmp - y1) / ssh3 * (v2 - v1)
					: v0 + (y1Tmp - y0) / (float) ssh1 * beh;
			float newV2 = !bot_hasBottomLeft && !bot_hasBottomMiddle && !bot_hasBottomRight
					? v1 + (float) (y2Tmp - y1) / ssh3 * (v2 - v1)
					: v2 + (float) (y2Tmp - y2) / ssh2 * (v3 - v2);
			v3 = v2 + (float) (y3Tmp - y2) / ssh2 * (v3 - v2);
			u0 = newU0;
			u1 = newU1;
			u2 = newU2;
			v0 = newV0;
			v1 = newV1;
			v2 = newV2;
			// From here the rows use y1 and y3 directly while the other lines stay in their
			// temporaries; the quad below is built from whichever variable holds the clamped
			// value.
			y1 = y1Tmp;
			y3 = y3Tmp;
		} else {
			x0Tmp = x0;
			x1Tmp = x1;
			x2Tmp = x2;
			x3Tmp = x3;
			top_hasTopLeft = true;
			top_hasTopMiddle = true;
			top_hasTopRight = true;
			mid_hasMiddleLeft = true;
			mid_hasCenter = true;
			mid_hasMiddleRight = true;
			bot_hasBottomLeft = true;
			bot_hasBottomMiddle = true;
			bot_hasBottomRight = true;
			y2Tmp = y2;
			y0Tmp = y0;
		}

		allClipped = !top_hasTopLeft && !top_hasTopMiddle && !top_hasTopRight && !mid_hasMiddleLeft
				&& !mid_hasCenter && !mid_hasMiddleRight && !bot_hasBottomLeft && !bot_hasBottomMiddle
				&& !bot_hasBottomRight;
		// If no tile overlaps the scissor nothing is queued, so the current batch is not flushed
		// needlessly.
		if (allClipped) {
			return;
		} else {
			RenderItem item =
					this.obtainSlicedQuad(x0Tmp, x1Tmp, x2Tmp, x3Tmp, y0Tmp, y1, y2Tmp, y3, u0, u1, u2, u3, v0, v1, v2,
							v3, top_hasTopLeft, top_hasTopMiddle, top_hasTopRight, mid_hasMiddleLeft, mid_hasCenter,
							mid_hasMiddleRight, bot_hasBottomLeft, bot_hasBottomMiddle, bot_hasBottomRight, color);
			// Quads whose alpha is not exactly 1 carry the blend flag, so a translucent and an
			// opaque draw of the same texture still land in different batches.
			this.addQuad(item, textureID, color[3] != 1f);
		}
	}

	/**
	 * Draws nothing this call if the sprite has no texture yet; it asks the asset manager to read
	 * the texture instead. Otherwise it skips empty, fully clipped or fully transparent requests
	 * and routes to the nine-slice or plain path.
	 */
	private final void drawSprite(int x, int y, int width, int height, Sprite sprite, float[] color, float opacity) {
		TextureID textureID = sprite.getTextureID();

		if (textureID != null) {
			if (width <= 0 || height <= 0 || this.isClipped(x, y, width, height)) {
				return;
			}

			// Alpha is the color's alpha times the stacked opacity, while RGB is scaled by the
			// per-call opacity. Example: alpha 1 under a stack value of 0.5 gives alpha 0.5, which
			// sets the blend flag.
			float renderOpacity = opacityStack.peek().get();
			float colorAlpha = color[3];
			float alpha = colorAlpha * renderOpacity;

			if (alpha <= 0f) {
				return;
			}

			// vertexColor is the tint field itself, and renderRect passes tint as color, so each
			// component is read before the same index is overwritten.
			float[] vertexColor = this.tint;
			vertexColor[0] = color[0] * opacity;
			vertexColor[1] = color[1] * opacity;
			vertexColor[2] = color[2] * opacity;
			vertexColor[3] = alpha;

			if (sprite.hasScale9Border()) {
				renderScale9(x, y, width, height, sprite, textureID, vertexColor);
			} else {
				this.renderPlain(x, y, width, height, sprite, textureID, vertexColor);
			}
		} else {
			AssetManager am = this.ui.getAssets();

			if (am != null) {
				am.readTexture(sprite.texture, spriteParam);
			}
		}
	}

	/**
	 * Extends the current batch only when quads are already pending with the same texture object
	 * and the same blend flag. Otherwise it flushes any pending work, which also draws queued
	 * text, and adopts the new texture and flag. Example: sprite A, sprite A, then a solid rect
	 * with a null texture batches the first two and flushes them when the rect arrives.
	 */
	private final void addQuad(RenderItem quad, TextureID texture, boolean premultiplied) {
		boolean passThru = !this.pendingQuads.isEmpty();

		if (passThru) {
			passThru = this.currentTexture == texture;
			passThru = passThru && this.premultiplied == premultiplied;
		}
		if (!passThru) {
			if (!this.pendingQuads.isEmpty()) {
				this.flush();
			}
			this.currentTexture = texture;
			this.premultiplied = premultiplied;
		}
		this.pendingQuads.add(quad);
	}

	/**
	 * True when the rectangle misses the scissor area, or misses fullArea if no scissor is set; it
	 * overwrites scratchArea.
	 */
	private final boolean isClipped(int x, int y, int width, int height) {
		Area scissor = this.scissor.getScissorArea();
		scratchArea.set(x, y, width, height);
		return !scratchArea.intersection(scissor != null ? scissor : fullArea);
	}

	/**
	 * Clamps the rectangle to the scissor and moves the UVs by the same fraction. Example: x0 = 0,
	 * width 100, u 0..1 and a scissor covering x 25..75 give x0T = 25, x1T = 75, u0 = 0.25 and u1
	 * = 0.75.
	 */
	private final void renderPlain(int x0, int y0, int width, int height, Sprite sprite, TextureID textureID,
								   float[] color) {
		int x1 = x0 + width;
		int y1 = y0 + height;
		float u0 = sprite.uStart;
		float u1 = sprite.uEnd;
		float v0 = sprite.vStart;
		float v1 = sprite.vEnd;
		int x0T;
		int x1T;
		int y0T;
		int y1T;

		Area scissor = this.scissor.getScissorArea();
		if (scissor != null) {
			int sx1 = scissor.x;
			int sx2 = scissor.x + scissor.width;
			int sy1 = scissor.y;
			int sy2 = scissor.y + scissor.height;
			int sh = y1 - y0;
			float go = u1 - u0;
			float gl = v1 - v0;
			x0T = MathFunc.clamp(x0, sx1, sx2);
			x1T = MathFunc.clamp(x1, sx1, sx2);
			y0T = MathFunc.clamp(y0, sy1, sy2);
			y1T = MathFunc.clamp(y1, sy1, sy2);
			float sw = x1 - x0;
			// u1 and v1 are computed before u0 and v0 are reassigned because both formulas need
			// the original u0 and v0.
			u1 = u0 + (x1T - x0) / sw * go;
			v1 = v0 + (y1T - y0) / (float) sh * gl;
			u0 = (x0T - x0) / sw * go + u0;
			v0 = (y0T - y0) / (float) sh * gl + v0;
		} else {
			x1T = x1;
			x0T = x0;
			y0T = y0;
			y1T = y1;
		}

		int clampedWidth = x1T - x0T;
		int clampedHeight = y1T - y0T;

		// A rectangle clamped to zero width or height queues nothing.
		if (clampedWidth > 0 && clampedHeight > 0) {
			RenderItem item = obtainTexQuad(x0T, x1T, y0T, y1T, u0, u1, v0, v1, color);
			this.addQuad(item, textureID, color[3] != 1f);
		}
	}

	/**
	 * Multiplies into the current stack value, so 0.5 inside an opacity of 0.8 gives 0.4; each
	 * call needs a matching endOpacity.
	 */
	public final void beginOpacity(float opacity) {
		Percent opacityAtom = this.opacityStack.alloc();
		opacityAtom.set(opacity * this.opacityStack.peek().get());
		this.opacityStack.push(opacityAtom);
	}

	/**
	 * Draws anything pending, resets the GL color, turns depth testing back on and leaves the
	 * ortho view; nulling the handles makes isRendering false, and start must run again before
	 * drawing because flush uses gl.
	 */
	public final void end() {
		this.flush();
		this.glc.setColor(1f, 1f, 1f, 1f);
		if (this.fixedPipeline) {
			this.gl.glDisable(IGL.GL_TEXTURE_2D);
		}

		this.gl.glEnable(IGL.GL_DEPTH_TEST);
		this.depthTestOn = true;
		ViewHelper.endOrtho(this.glApi);
		this.rendering = false;
		this.whiteSprite = null;
		this.glApi = null;
		this.gl = null;
		this.glc = null;
	}

	/**
	 * Returns the popped entry to the stack's pool, restoring the outer opacity.
	 */
	public final void endOpacity() {
		this.opacityStack.free(this.opacityStack.pop());
	}

	/**
	 * Draws pending quads, then pending text. Depth testing is turned off first; GL state is set
	 * from the blend flag and the texture's alpha mode; the batch is sized from the items' counts,
	 * filled and rendered; the state is undone; and items and packets are returned to their pools.
	 * Clearing font at the end means the next renderText never compares against a font whose
	 * packets are already drawn.
	 */
	protected final void flush() {
		if (depthTestOn) {
			gl.glDisable(IGL.GL_DEPTH_TEST);
			depthTestOn = false;
		}

		if (!pendingQuads.isEmpty()) {
			boolean premultiplied = this.premultiplied;
			boolean hasTexture = this.currentTexture != null;
			boolean alphaTest = false;

			// Fixed-function GL needs GL_TEXTURE_2D toggled explicitly; other paths only bind the
			// texture.
			if (hasTexture) {
				if (fixedPipeline) {
					gl.glEnable(IGL.GL_TEXTURE_2D);
				}
				currentTexture.bind(gl);
			} else {
				if (fixedPipeline) {
					gl.glDisable(IGL.GL_TEXTURE_2D);
				}
			}

			// A flagged batch always blends with source alpha; an unflagged textured batch follows
			// the texture's alpha mode; an unflagged solid batch enables nothing here.
			if (!premultiplied) {
				if (hasTexture) {
					switch (currentTexture.getAlphaChannelMode()) {
					case AlphaTest:
						if (fixedPipeline) {
							gl.glEnable(IGL.GL_ALPHA_TEST);
							// Fixed pipeline discards fragments with alpha below 0.5; either way
							// alphaTest is passed to batch.render.
							gl.glAlphaFunc(IGL.GL_GEQUAL, 0.5f);
						}
						alphaTest = true;
						break;
					case AlphaBlend:
						gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);
						gl.glEnable(IGL.GL_BLEND);
						break;
					default:
						break;
					}
				}
			} else {
				gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);
				gl.glEnable(IGL.GL_BLEND);
			}

			int numVertices = 0;
			int numIndices = 0;
			int numUVs = 0;
			int numColors = 0;

			// Counts are summed first so the batch is reserved once, with three indices per
			// triangle. Example: one TexturedQuad plus one SlicedQuad need 4 + 16 = 20 vertices
			// and (2 + 18) * 3 = 60 indices; fewer indices are written when nine-slice tiles are
			// skipped.
			for (int j = 0; j < pendingQuads.size(); j++) {
				RenderItem item = pendingQuads.get(j);
				numVertices += item.vertexCount();
				numUVs += item.texCoordCount();
				numColors += item.colorCount();
				numIndices += item.triangleCount();
			}

			Batch batch = Renderer.get().getBatch();

			batch.reserve(numVertices, numIndices * 3, Batch.PolygonType.TRIANGLES);
			// Texture coordinates and colors are allocated only if some pending item reports them.
			batch.alloc(numUVs != 0, false, numColors != 0);

			for (int j = 0; j < pendingQuads.size(); j++) {
				RenderItem item = pendingQuads.get(j);
				item.write(batch, buffers);
				// Each item goes back to the pool matching its runtime class right after it has
				// been written.
				Class<?> clazz = item.getType();

				if (clazz == SlicedQuad.class) {
					slicedQuadPool.release((SlicedQuad) item);
				} else if (clazz == TexturedQuad.class) {
					texQuadPool.release((TexturedQuad) item);
				} else if (clazz == ColorQuad.class) {
					colorQuadPool.release((ColorQuad) item);
				}
			}
			// The batch is rendered only when rewind reports true, but it is always freed.
			if (batch.rewind()) {
				batch.render(glApi, currentTexture != null, alphaTest);
			}

			batch.free();

			// Undoes exactly the state enabled above, using the same flag and alpha mode.
			if (!premultiplied) {
				if (hasTexture) {
					switch (currentTexture.getAlphaChannelMode()) {
					case AlphaTest:
						if (fixedPipeline) {
							gl.glDisable(IGL.GL_ALPHA_TEST);
						}
						break;
					case AlphaBlend:
						gl.glDisable(IGL.GL_BLEND);
						break;
					default:
						break;
					}
				}
			} else {
				gl.glDisable(IGL.GL_BLEND);
			}

			pendingQuads.clear();
		}

		// All queued text goes to the font in one call using fontFlag, and the packets then return
		// to their pool.
		if (font != null && !pendingFonts.isEmpty()) {
			font.render(glApi, pendingFonts, fontFlag);

			for (int k = pendingFonts.size(), j = 0; j < k; ++j) {
				FontPacket fp = pendingFonts.get(j);
				fontPacketPool.release(fp);
			}

			pendingFonts.clear();
		}

		font = null;
		fontFlag = false;
	}

	/**
	 * Flushes pending work and restores plain GL state, white color and depth testing on, so a
	 * caller can draw directly; the next flush turns depth testing off again.
	 */
	@Deprecated
	public final IGLApi getGLApi() {
		flush();

		if (rendering) {
			glc.setColor(1.0F, 1.0F, 1.0F, 1.0F);

			if (fixedPipeline) {
				gl.glDisable(IGL.GL_TEXTURE_2D);
			}
		}

		gl.glEnable(IGL.GL_DEPTH_TEST);
		depthTestOn = true;
		return glApi;
	}

	public Area getUiArea() {
		return uiArea;
	}

	/**
	 * Depends on glApi, which only start sets and end clears.
	 */
	public final boolean isRendering() {
		return glApi != null;
	}

	/**
	 * True when there is no scissor, otherwise whatever clipping the widget's viewport against the
	 * scissor reports.
	 */
	public final boolean isVisible(Widget widget) {
		Area viewport = widget.getViewport();
		clipToScissor(viewport);
		return clipVisible;
	}

	/**
	 * Draws everything queued so far so it stays beneath whatever is drawn next.
	 */
	public final void onOverlap() {
		flush();
	}

	/**
	 * Two routes. If the white sprite exists and either nothing is pending or the pending batch
	 * already uses its texture, the rectangle is drawn as that sprite so it joins the textured
	 * batch. Otherwise it becomes a ColorQuad with a null texture, clamped to the scissor with no
	 * UVs to adjust.
	 */
	public final void renderRect(int x, int y, int width, int height, Color4 color, float opacity) {
		if (width <= 0 || height <= 0 || color == null || this.isClipped(x, y, width, height)) {
			return;
		}

		float renderOpacity = opacityStack.peek().get();
		float alpha = color.a * renderOpacity;

		if (alpha <= 0) {
			return;
		}

		tint[0] = color.r * opacity;
		tint[1] = color.g * opacity;
		tint[2] = color.b * opacity;
		tint[3] = alpha;

		TextureID textureID = currentTexture;

		if (whiteSprite != null && (pendingQuads.isEmpty() || textureID == whiteSprite.getTextureID())) {
			// drawSprite multiplies alpha by the stacked opacity itself, so the raw color alpha is
			// restored here, and opacity 1 is passed because RGB is already scaled.
			tint[3] = color.a;
			drawSprite(x, y, width, height, whiteSprite, tint, 1f);
			return;
		}

		float[] glc = tint;
		int x1 = x + width;
		int y1 = y + height;
		Area scissor = this.scissor.getScissorArea();

		if (scissor != null) {
			int sx1 = scissor.x;
			int sx2 = scissor.x + scissor.width;
			int sy1 = scissor.y;
			int sy2 = scissor.y + scissor.height;

			x = MathFunc.clamp(x, sx1, sx2);
			x1 = MathFunc.clamp(x1, sx1, sx2);
			y = MathFunc.clamp(y, sy1, sy2);
			y1 = MathFunc.clamp(y1, sy1, sy2);
		}

		int colorW = x1 - x;
		int colorH = y1 - y;

		if (colorW > 0 && colorH > 0) {
			ColorQuad quad = colorQuadPool.use();
			quad.left = x;
			quad.right = x1;
			quad.top = y;
			quad.bottom = y1;

			quad.red = Color4.floatToByte(glc[0]);
			quad.green = Color4.floatToByte(glc[1]);
			quad.blue = Color4.floatToByte(glc[2]);
			quad.alpha = Color4.floatToByte(glc[3]);
			// A null texture puts solid quads in their own batch, separate from any textured
			// batch.
			addQuad(quad, null, glc[3] != 1f ? true : false);
		}
	}

	/**
	 * Sprites are tinted only by opacity, starting from white.
	 */
	public final void renderSprite(int x, int y, int width, int height, Sprite sprite, float opacity) {
		drawSprite(x, y, width, height, sprite, white, opacity);
	}

	/**
	 * Alpha is color alpha times stacked opacity times per-call opacity, while RGB is left
	 * unscaled. Packets pile up while the font object and the fontFlag value match; a change
	 * flushes the earlier ones first.
	 */
	public final void renderText(IFont font, int width, boolean markupEnabled, String text, Anchor textAnchor,
								 TextAlign textAlign, float x, float y, Area viewport, Color4 color, float opacity) {
		float renderOpacity = opacityStack.peek().get();
		float combinedOpacity = renderOpacity * opacity;
		float alpha = color.a * combinedOpacity;

		if (alpha <= 0f) {
			return;
		}

		boolean opacityAppliedViaAlpha = combinedOpacity != 1f;
		// The result may be scratchArea, so it is copied into the packet's own clip area before
		// any other clipping call reuses it; a null result falls back to fullArea.
		Area scissorArea = this.clipToScissor(viewport);
		if (!clipVisible) {
			return;
		}

		// Position, clip area and color are filled in the packet's preallocated objects before set
		// stores them together with the text.
		FontPacket fp = fontPacketPool.use();
		Vec3 pos = fp.getPos();
		pos.set(x, y, 0f);
		Area clipArea = fp.getClipArea();
		clipArea.set(scissorArea == null ? fullArea : scissorArea);
		float[] fontColor = fp.getColor();
		fontColor[0] = color.r;
		fontColor[1] = color.g;
		fontColor[2] = color.b;
		fontColor[3] = alpha;
		fp.set(text, textAnchor, textAlign, pos, clipArea, width, fontColor, markupEnabled);

		if (this.font != null) {
			if (this.font != font || fontFlag != opacityAppliedViaAlpha) {
				this.flush();
			}
		}

		this.font = font;
		fontFlag = opacityAppliedViaAlpha;
		pendingFonts.add(fp);
	}

	/**
	 * True when no scissor is active; otherwise returns the result of viewport.intersection with
	 * the scissor area.
	 */
	public final boolean scissorArea(Area viewport) {
		Area scissorArea = scissor.getScissorArea();
		return scissorArea == null ? true : viewport.intersection(scissorArea);
	}

	/**
	 * Each scissorBegin must be matched by a scissorEnd; start clears anything left unbalanced.
	 */
	public final void scissorBegin(Area area) {
		scissor.push(area);
	}

	public final void scissorEnd() {
		this.scissor.pop();
	}

	/**
	 * Captures the GL handles and UI area, detects fixed-function support and fetches the white
	 * sprite. It clears the scissor stack and trims the opacity stack back to its base entry of 1,
	 * so unbalanced calls from an earlier frame do not carry over. It then enters the ortho view
	 * with depth testing off.
	 */
	public final void start(IGLApi glApi, Area uiArea) {
		this.glApi = glApi;
		this.gl = glApi.getGL();
		this.glc = gl.getGLc();
		this.uiArea.set(uiArea);
		this.fullArea.setSize(uiArea.width, uiArea.height);
		this.fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);
		this.whiteSprite = this.ui.getTheme().getSprite("white-default");
		scissor.clear();

		while (this.opacityStack.size() > 1) {
			this.opacityStack.free(this.opacityStack.pop());
		}

		ViewHelper.beginOrtho(glApi, this.uiArea);
		gl.glDisable(IGL.GL_DEPTH_TEST);
		depthTestOn = false;
		rendering = true;
	}

	/**
	 * Solid-color rectangle; the class object is cached on first construction so getType can serve
	 * the pool-release checks in flush.
	 */
	static final class ColorQuad implements RenderItem {
		private static Class<?> type;

		int left;
		int right;
		int top;
		int bottom;
		byte red;
		byte green;
		byte blue;
		byte alpha;

		public ColorQuad() {
			if (type == null) {
				type = getClass();
			}
		}

		@Override
		public final int vertexCount() {
			return 4;
		}

		@Override
		public final Class<?> getType() {
			return type;
		}

		/**
		 * Emits corners left-bottom, left-top, right-top, right-bottom at z = 0 with one color,
		 * and indexes them relative to the vertices already in the batch.
		 */
		@Override
		public final void write(Batch batch, Buffers b) {
			int i = batch.getNumVerticesWritten();

			b.quadPositions[0] = left;
			b.quadPositions[1] = bottom;
			b.quadPositions[2] = 0;
			b.quadPositions[3] = left;
			b.quadPositions[4] = top;
			b.quadPositions[5] = 0;
			b.quadPositions[6] = right;
			b.quadPositions[7] = top;
			b.quadPositions[8] = 0;
			b.quadPositions[9] = right;
			b.quadPositions[10] = bottom;
			b.quadPositions[11] = 0;
			b.quadColors[0] = red;
			b.quadColors[1] = green;
			b.quadColors[2] = blue;
			b.quadColors[3] = alpha;
			b.quadColors[4] = red;
			b.quadColors[5] = green;
			b.quadColors[6] = blue;
			b.quadColors[7] = alpha;
			b.quadColors[8] = red;
			b.quadColors[9] = green;
			b.quadColors[10] = blue;
			b.quadColors[11] = alpha;
			b.quadColors[12] = red;
			b.quadColors[13] = green;
			b.quadColors[14] = blue;
			b.quadColors[15] = alpha;
			// Texture coordinates are supplied only when the batch allocated them, so the vertex
			// layout matches.
			batch.putVertex(4, b.quadPositions, batch.hasTexCoords() ? b.quadTexCoords : null, null, b.quadColors);
			batch.putQuadAsTriangle(i, i + 1, i + 2, i + 3);
		}

		@Override
		public final int texCoordCount() {
			return 0;
		}

		@Override
		public final int colorCount() {
			return 4;
		}

		@Override
		public final int triangleCount() {
			return 2;
		}
	}

	/**
	 * Textured rectangle whose corners and UVs are already clamped; set converts the float color
	 * to bytes once.
	 */
	static final class TexturedQuad implements RenderItem {
		private static Class<?> type;

		private byte alpha;
		private byte blue;
		private byte green;
		private byte red;
		private int bottom;
		private int left;
		private int right;
		private int top;
		private float vBottom;
		private float uLeft;
		private float uRight;
		private float vTop;

		public TexturedQuad() {
			if (type == null) {
				type = getClass();
			}
		}

		@Override
		public final int vertexCount() {
			return 4;
		}

		@Override
		public final Class<?> getType() {
			return type;
		}

		public final void set(int x0, int x1, int y0, int y1, float u0, float u1, float v0, float v1, float[] color) {
			left = x0;
			right = x1;
			top = y0;
			bottom = y1;
			uLeft = u0;
			uRight = u1;
			vTop = v0;
			vBottom = v1;
			red = Color4.floatToByte(color[0]);
			green = Color4.floatToByte(color[1]);
			blue = Color4.floatToByte(color[2]);
			alpha = Color4.floatToByte(color[3]);
		}

		/**
		 * Uses the same corner order as ColorQuad, with vBottom on the bottom corners and vTop on
		 * the top ones.
		 */
		@Override
		public final void write(Batch batch, Buffers b) {
			int i = batch.getNumVerticesWritten();

			b.quadPositions[0] = left;
			b.quadPositions[1] = bottom;
			b.quadPositions[2] = 0;
			b.quadPositions[3] = left;
			b.quadPositions[4] = top;
			b.quadPositions[5] = 0;
			b.quadPositions[6] = right;
			b.quadPositions[7] = top;
			b.quadPositions[8] = 0;
			b.quadPositions[9] = right;
			b.quadPositions[10] = bottom;
			b.quadPositions[11] = 0;
			b.quadTexCoords[0] = uLeft;
			b.quadTexCoords[1] = vBottom;
			b.quadTexCoords[2] = uLeft;
			b.quadTexCoords[3] = vTop;
			b.quadTexCoords[4] = uRight;
			b.quadTexCoords[5] = vTop;
			b.quadTexCoords[6] = uRight;
			b.quadTexCoords[7] = vBottom;
			b.quadColors[0] = red;
			b.quadColors[1] = green;
			b.quadColors[2] = blue;
			b.quadColors[3] = alpha;
			b.quadColors[4] = red;
			b.quadColors[5] = green;
			b.quadColors[6] = blue;
			b.quadColors[7] = alpha;
			b.quadColors[8] = red;
			b.quadColors[9] = green;
			b.quadColors[10] = blue;
			b.quadColors[11] = alpha;
			b.quadColors[12] = red;
			b.quadColors[13] = green;
			b.quadColors[14] = blue;
			b.quadColors[15] = alpha;
			batch.putVertex(4, b.quadPositions, b.quadTexCoords, null, b.quadColors);
			batch.putQuadAsTriangle(i, i + 1, i + 2, i + 3);
		}

		@Override
		public final int texCoordCount() {
			return 4;
		}

		@Override
		public final int colorCount() {
			return 4;
		}

		@Override
		public final int triangleCount() {
			return 2;
		}
	}

	/**
	 * Nine-slice rectangle stored as four grid lines per axis, four U and four V values, and a
	 * flag per tile saying whether that tile is emitted.
	 */
	static final class SlicedQuad implements RenderItem {
		private static Class<?> type;

		private boolean hasTopLeft;
		private boolean hasTopMiddle;
		private boolean hasTopRight;
		private boolean hasMiddleLeft;
		private boolean hasCenter;
		private boolean hasMiddleRight;
		private boolean hasBottomLeft;
		private boolean hasBottomMiddle;
		private boolean hasBottomRight;
		private byte red;
		private byte green;
		private byte blue;
		private byte alpha;
		private int x0;
		private int x1;
		private int x2;
		private int x3;
		private int y0;
		private int y1;
		private int y2;
		private int y3;
		private float u0;
		private float u1;
		private float u2;
		private float u3;
		private float v0;
		private float v1;
		private float v2;
		private float v3;

		public SlicedQuad() {
			if (type == null) {
				type = getClass();
			}
		}

		@Override
		public final int vertexCount() {
			return 16;
		}

		@Override
		public final Class<?> getType() {
			return type;
		}

		public final void set(int x0, int x1, int x2, int x3, int y0, int y1, int y2, int y3, float u0, float u1, float u2,
							  float u3, float v0, float v1, float v2, float v3, boolean hasTopLeft, boolean hasTopMiddle,
							  boolean hasTopRight, boolean hasMiddleLeft, boolean hasCenter, boolean hasMiddleRight,
							  boolean hasBottomLeft, boolean hasBottomMiddle, boolean hasBottomRight, float[] color) {
			this.x0 = x0;
			this.x1 = x1;
			this.x2 = x2;
			this.x3 = x3;
			this.y0 = y0;
			this.y1 = y1;
			this.y2 = y2;
			this.y3 = y3;
			this.u0 = u0;
			this.u1 = u1;
			this.u2 = u2;
			this.u3 = u3;
			this.v0 = v0;
			this.v1 = v1;
			this.v2 = v2;
			this.v3 = v3;
			this.hasTopLeft = hasTopLeft;
			this.hasTopMiddle = hasTopMiddle;
			this.hasTopRight = hasTopRight;
			this.hasMiddleLeft = hasMiddleLeft;
			this.hasCenter = hasCenter;
			this.hasMiddleRight = hasMiddleRight;
			this.hasBottomLeft = hasBottomLeft;
			this.hasBottomMiddle = hasBottomMiddle;
			this.hasBottomRight = hasBottomRight;
			this.red = Color4.floatToByte(color[0]);
			this.green = Color4.floatToByte(color[1]);
			this.blue = Color4.floatToByte(color[2]);
			this.alpha = Color4.floatToByte(color[3]);
		}

		/**
		 * Writes a 4x4 vertex grid in which the vertex for row r and column c sits at i + 4r + c,
		 * rows running y0..y3 and columns x0..x3.
		 */
		@Override
		public final void write(Batch batch, Buffers b) {
			int i = batch.getNumVerticesWritten();

			b.slicedTexCoords[0] = this.u0;
			b.slicedTexCoords[1] = this.v0;
			b.slicedPositions[0] = this.x0;
			b.slicedPositions[1] = this.y0;
			b.slicedPositions[2] = 0;
			b.slicedTexCoords[2] = this.u1;
			b.slicedTexCoords[3] = this.v0;
			b.slicedPositions[3] = this.x1;
			b.slicedPositions[4] = this.y0;
			b.slicedPositions[5] = 0;
			b.slicedTexCoords[4] = this.u2;
			b.slicedTexCoords[5] = this.v0;
			b.slicedPositions[6] = this.x2;
			b.slicedPositions[7] = this.y0;
			b.slicedPositions[8] = 0;
			b.slicedTexCoords[6] = this.u3;
			b.slicedTexCoords[7] = this.v0;
			b.slicedPositions[9] = this.x3;
			b.slicedPositions[10] = this.y0;
			b.slicedPositions[11] = 0;
			b.slicedTexCoords[8] = this.u0;
			b.slicedTexCoords[9] = this.v1;
			b.slicedPositions[12] = this.x0;
			b.slicedPositions[13] = this.y1;
			b.slicedPositions[14] = 0;
			b.slicedTexCoords[10] = this.u1;
			b.slicedTexCoords[11] = this.v1;
			b.slicedPositions[15] = this.x1;
			b.slicedPositions[16] = this.y1;
			b.slicedPositions[17] = 0;
			b.slicedTexCoords[12] = this.u2;
			b.slicedTexCoords[13] = this.v1;
			b.slicedPositions[18] = this.x2;
			b.slicedPositions[19] = this.y1;
			b.slicedPositions[20] = 0;
			b.slicedTexCoords[14] = this.u3;
			b.slicedTexCoords[15] = this.v1;
			b.slicedPositions[21] = this.x3;
			b.slicedPositions[22] = this.y1;
			b.slicedPositions[23] = 0;
			b.slicedTexCoords[16] = this.u0;
			b.slicedTexCoords[17] = this.v2;
			b.slicedPositions[24] = this.x0;
			b.slicedPositions[25] = this.y2;
			b.slicedPositions[26] = 0;
			b.slicedTexCoords[18] = this.u1;
			b.slicedTexCoords[19] = this.v2;
			b.slicedPositions[27] = this.x1;
			b.slicedPositions[28] = this.y2;
			b.slicedPositions[29] = 0;
			b.slicedTexCoords[20] = this.u2;
			b.slicedTexCoords[21] = this.v2;
			b.slicedPositions[30] = this.x2;
			b.slicedPositions[31] = this.y2;
			b.slicedPositions[32] = 0;
			b.slicedTexCoords[22] = this.u3;
			b.slicedTexCoords[23] = this.v2;
			b.slicedPositions[33] = this.x3;
			b.slicedPositions[34] = this.y2;
			b.slicedPositions[35] = 0;
			b.slicedTexCoords[24] = this.u0;
			b.slicedTexCoords[25] = this.v3;
			b.slicedPositions[36] = this.x0;
			b.slicedPositions[37] = this.y3;
			b.slicedPositions[38] = 0;
			b.slicedTexCoords[26] = this.u1;
			b.slicedTexCoords[27] = this.v3;
			b.slicedPositions[39] = this.x1;
			b.slicedPositions[40] = this.y3;
			b.slicedPositions[41] = 0;
			b.slicedTexCoords[28] = this.u2;
			b.slicedTexCoords[29] = this.v3;
			b.slicedPositions[42] = this.x2;
			b.slicedPositions[43] = this.y3;
			b.slicedPositions[44] = 0;
			b.slicedTexCoords[30] = this.u3;
			b.slicedTexCoords[31] = this.v3;
			b.slicedPositions[45] = this.x3;
			b.slicedPositions[46] = this.y3;
			b.slicedPositions[47] = 0;

			int index;

			for (int k = 0; k < 16; ++k) {
				index = 4 * k;
				b.slicedColors[index] = this.red;
				b.slicedColors[index + 1] = this.green;
				b.slicedColors[index + 2] = this.blue;
				b.slicedColors[index + 3] = this.alpha;
			}

			batch.putVertex(16, b.slicedPositions, b.slicedTexCoords, null, b.slicedColors);
			int i2 = i + 1;
			int i3 = i + 2;
			int i4 = i + 3;
			int i5 = i + 4;
			int i6 = i + 5;
			int i7 = i + 6;
			int i8 = i + 7;
			int i9 = i + 8;
			int i10 = i + 9;
			int i11 = i + 10;
			int i12 = i + 11;
			int i13 = i + 12;
			int i14 = i + 13;
			int i15 = i + 14;
			int i16 = i + 15;

			// Each tile joins two rows of the grid; the top-left tile, for example, uses i + 4, i,
			// i + 1 and i + 5. A skipped tile adds no indices, but its vertices are still written.
			if (this.hasTopLeft) {
				batch.putQuadAsTriangle(i5, i, i2, i6);
			}
			if (this.hasTopMiddle) {
				batch.putQuadAsTriangle(i6, i2, i3, i7);
			}
			if (this.hasTopRight) {
				batch.putQuadAsTriangle(i7, i3, i4, i8);
			}
			if (this.hasMiddleLeft) {
				batch.putQuadAsTriangle(i9, i5, i6, i10);
			}
			if (this.hasCenter) {
				batch.putQuadAsTriangle(i10, i6, i7, i11);
			}
			if (this.hasMiddleRight) {
				batch.putQuadAsTriangle(i11, i7, i8, i12);
			}
			if (this.hasBottomLeft) {
				batch.putQuadAsTriangle(i13, i9, i10, i14);
			}
			if (this.hasBottomMiddle) {
				batch.putQuadAsTriangle(i14, i10, i11, i15);
			}
			if (this.hasBottomRight) {
				batch.putQuadAsTriangle(i15, i11, i12, i16);
			}
		}

		@Override
		public final int texCoordCount() {
			return 16;
		}

		@Override
		public final int colorCount() {
			return 16;
		}

		@Override
		public final int triangleCount() {
			// Nine tiles of two triangles each; this is the most a SlicedQuad can emit.
			return 18;
		}
	}

	/**
	 * Sized for one vertex set: a quad has 4 vertices giving 12 position floats, 8 UV floats and
	 * 16 color bytes; a sliced quad has 16 vertices giving 48, 32 and 64.
	 */
	final class Buffers {
		final byte[] quadColors = new byte[16];
		final byte[] slicedColors = new byte[64];
		final float[] quadPositions = new float[12];
		final float[] quadTexCoords = new float[8];
		final float[] slicedPositions = new float[48];
		final float[] slicedTexCoords = new float[32];
	}

	/**
	 * flush reads the counts to size the batch before any write, then calls write once per item
	 * and uses getType to choose the pool.
	 */
	interface RenderItem {

		int vertexCount();
		Class<?> getType();
		void write(Batch batch, Buffers buffers);
		int texCoordCount();
		int colorCount();
		int triangleCount();
	}
}
