/*
 * Loads a bitmap font from a text descriptor that lists per-character glyph rectangles, line
 * metrics and a single texture page, and draws strings as textured quads through the renderer's
 * shared batch. Parsing and texture upload run in load() on a worker task queued by queueLoad(),
 * which isLoadedOrLoad() and render() trigger on demand; isLoaded() and isFailed() report that
 * task's state. Measuring and drawing read the same FontData glyph table and scale every metric by
 * computeScale. render() splits each packet into lines and measures them to place a cursor, then
 * emits one quad per visible glyph, clipped to the packet's clip area, before setting GL blend or
 * alpha-test state and flushing.
 */
package com.ixledex.font;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureParam;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.threading.Task;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class BmfFont implements IFont {

	/**
	 * Prefix of a page file name that selects a sprite from the theme instead of a texture file
	 * next to the descriptor.
	 */
	public static final String SPRITE = "sprite:";

	private final AssetManager assets;
	private final boolean smooth;
	private final Theme theme;
	private final FontData fontData;
	/**
	 * Runs load() off the render thread; its state drives isLoaded() and isFailed().
	 */
	private final Task<Boolean> loadTask;
	/**
	 * Scratch buffers for one quad (4 vertices of x,y,z, 4 uv pairs, 4 RGBA colors), refilled for
	 * every glyph and handed to the batch.
	 */
	private final float[] vertices = new float[12];
	private final float[] uvs = new float[8];
	private final byte[] colors = new byte[16];
	/**
	 * One-element holder that lets the single-packet render() reuse the array path without
	 * allocating.
	 */
	private final FontPacket[] packets = { new FontPacket() };
	private final TextSize textSize = new TextSize();
	private final Vec2 offset = new Vec2();
	private final Area clipRect = new Area();
	/**
	 * Page image drawn from; resolved from the theme on each render when spriteName is set,
	 * otherwise created by load().
	 */
	private Sprite sprite;
	/**
	 * Size requested through setFontSize; -1 or any value <= 0 means "use the size written in the
	 * descriptor".
	 */
	private int fontSize;
	private String spriteName;

	public BmfFont(AssetManager assets, Stream stream) {
		this(assets, null, stream, false);
	}

	/**
	 * The stream is read lazily by load(), so construction does no I/O; a null theme is allowed
	 * unless the page file uses the sprite prefix.
	 */
	protected BmfFont(AssetManager assets, Theme theme, Stream stream, boolean smooth) {
		super();
		this.assets = assets;
		this.theme = theme;
		this.fontData = new FontData(stream);
		this.fontSize = -1;
		this.smooth = smooth;
		final BmfFont target = this;
		this.loadTask = new Task<Boolean>(task -> {
			return target.load(task);
		});
	}

	public BmfFont(UI ui, Stream stream) {
		this(ui.getAssets(), ui.getTheme(), stream, false);
	}

	/**
	 * An argument <= 0 falls back to setFontSize's value, and if that is also unset the scale is
	 * 1. Example: descriptor size 32 and request 16 give 0.5.
	 */
	private final float computeScale(int fontSize) {
		if (fontSize <= 0) {
			fontSize = this.fontSize;
		}
		int baseSize = fontData.fontSize;
		if (baseSize > 0 && fontSize > 0) {
			return fontSize / (float) baseSize;
		}
		return 1.0f;
	}

	/**
	 * Parses the descriptor only once (while glyphs is null), but the texture step below runs on
	 * every call, so re-queuing the task rebuilds a texture whose ID has gone away. Throws on a
	 * page id other than 0 or a sprite page without a theme, which leaves the task Failed.
	 */
	private Boolean load(Task t) throws Throwable {
		if (fontData.glyphs == null) {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(fontData.stream.open()));
				Array<Glyph> glyphs = new Array<Glyph>(256);
				// Glyphs are indexed directly by character code, so the table starts with 256
				// empty slots and grows for larger ids.
				glyphs.setSize(256);
				for (;;) {
					String line = r.readLine();
					if (line == null) {
						break;
					}
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					StringTokenizer tokens = new StringTokenizer(line);
					String tag = tokens.nextToken();
					if (tag.equalsIgnoreCase("char")) {
						Glyph currentGlyph = null;
						while (tokens.hasMoreTokens()) {
							String attribute = tokens.nextToken();
							try {
								if (attribute.startsWith("id=")) {
									int glyphId = ParserUtils.parseInt(attribute.substring(3));
									currentGlyph = new Glyph();
									try {
										// If storing fails, the exception is dropped and the later
										// attributes on this line still fill the unstored object.
										if (glyphs.size() <= glyphId) {
											glyphs.setSize(glyphId + 1);
										}
										glyphs.set(glyphId, currentGlyph);
									} catch (Exception dropped) {

									}
									continue;
								}
								// Attributes that come before an id= token, unknown keys and
								// values that fail to parse are skipped one by one, so a malformed
								// token never aborts the line.
								if (currentGlyph != null) {
									if (attribute.startsWith("x=")) {
										currentGlyph.x = ParserUtils.parseInt(attribute.substring(2));
										continue;
									}
									if (attribute.startsWith("y=")) {
										currentGlyph.y = ParserUtils.parseInt(attribute.substring(2));
										continue;
									}
									if (attribute.startsWith("width=")) {
										currentGlyph.width = ParserUtils.parseInt(attribute.substring(6));
										continue;
									}
									if (attribute.startsWith("height=")) {
										currentGlyph.height = ParserUtils.parseInt(attribute.substring(7));
										continue;
									}
									if (attribute.startsWith("xoffset=")) {
										currentGlyph.xOffset = ParserUtils.parseFloat(attribute.substring(8));
										continue;
									}
									if (attribute.startsWith("yoffset=")) {
										currentGlyph.yOffset = ParserUtils.parseFloat(attribute.substring(8));
										continue;
									}
									if (attribute.startsWith("xadvance=")) {
										currentGlyph.xAdvance = ParserUtils.parseFloat(attribute.substring(9));
										continue;
									}
								}
							} catch (Exception tokenException) {
							}
						}
						continue;
					}
					if (tag.equalsIgnoreCase("common")) {
						while (tokens.hasMoreTokens()) {
							String attribute = tokens.nextToken();
							try {
								if (attribute.startsWith("lineHeight=")) {
									fontData.lineHeight = ParserUtils.parseInt(attribute.substring(11));
									continue;
								}
								if (attribute.startsWith("base=")) {
									fontData.base = ParserUtils.parseInt(attribute.substring(5));
									continue;
								}
							} catch (Exception tokenException) {
							}
						}
						continue;
					}
					if (tag.equalsIgnoreCase("page")) {
						String pageFile = null;
						int id = -1;
						while (tokens.hasMoreTokens()) {
							String attribute = tokens.nextToken();
							try {
								if (attribute.startsWith("id=")) {
									id = ParserUtils.parseInt(attribute.substring(3));
									continue;
								}
								if (attribute.startsWith("file=")) {
									pageFile = attribute.substring(5);
									try {
										if (pageFile.startsWith("\"") && pageFile.endsWith("\"")) {
											pageFile = pageFile.substring(1, pageFile.length() - 1);
										}
									} catch (Exception dropped) {
									}
									continue;
								}
							} catch (Exception tokenException) {
							}
						}
						// A page line with no id keeps -1 and throws as well, so the descriptor
						// must declare page 0.
						if (id == 0) {
							fontData.pageFile = pageFile;
							continue;
						}
						throw new IOException("Multiple page font not supported");
					}
					if (tag.equalsIgnoreCase("info")) {
						while (tokens.hasMoreTokens()) {
							String attribute = tokens.nextToken();
							try {
								if (attribute.startsWith("size=")) {
									fontData.fontSize = ParserUtils.parseInt(attribute.substring(5));
									continue;
								}
								if (attribute.startsWith("italic=")) {
									fontData.italic = ParserUtils.parseInt(attribute.substring(7)) != 0;
									continue;
								}
								if (attribute.startsWith("bold=")) {
									fontData.bold = ParserUtils.parseInt(attribute.substring(5)) != 0;
									continue;
								}
							} catch (Exception tokenException) {
							}
						}
						continue;
					}
				}
				// Drops trailing empty slots so the final array ends at the highest defined
				// character; an all-empty table shrinks to length 0.
				for (;;) {
					int id = glyphs.size() - 1;
					if (!glyphs.isEmpty()) {
						Glyph currentGlyph = glyphs.get(id);
						if (currentGlyph != null) {
							break;
						}
						glyphs.remove(id);
						continue;
					}
					break;
				}
				Array<Glyph> cloned = glyphs.clone();
				fontData.glyphs = new Glyph[cloned.size()];
				cloned.toArray(fontData.glyphs);
			} finally {
				// The descriptor stream is closed even when parsing throws.
				fontData.stream.close();
			}
			String pageFile = fontData.pageFile;
			// A pageFile of null (no page line) would throw here and fail the load.
			if (pageFile.startsWith(SPRITE)) {
				if (this.theme == null) {
					throw new IllegalStateException("Theme missing");
				}
				this.spriteName = pageFile.substring(SPRITE.length());
				sprite = null;
			} else {
				// The page image path is resolved relative to the descriptor's location, and the
				// texture key is prefixed so it is cached apart from other textures of the same
				// file.
				Stream stream = new Stream(fontData.stream.getLocation(), pageFile);
				sprite = new Sprite(assets.textures.get("font-bmf:" + stream.getPath()));
				spriteName = null;
			}
		}
		if (this.spriteName == null && sprite != null) {
			Texture texture = sprite.texture;
			// Only builds pixels when the cached texture has no ID yet; a texture that is already
			// uploaded is left as it is.
			if (texture.get() == null) {
				Stream stream = new Stream(fontData.stream.getLocation(), fontData.pageFile);
				ITexture inputTexture = TextureIO.get().readTexture(stream);
				ITexture font = new TextureByte(2, inputTexture.getWidth(), inputTexture.getHeight(),
						inputTexture.getDepth(), true, 1, 1);
				TextureUtils.copy(font, inputTexture);
				// When the image lacks alpha, its red channel is copied into alpha so glyph
				// coverage still drives blending or alpha testing.
				if (!inputTexture.hasAlpha()) {
					TextureUtils.copyRToA(font, inputTexture);
				}
				TextureUtils.fill(font, 0, (byte) 0xff);
				font.setChannelMode(TextureID.RgbMode.BlackWhite,
						smooth ? TextureID.AlphaMode.AlphaBlend : TextureID.AlphaMode.AlphaTest);
				TextureParam param = new TextureParam();
				// GL_LINEAR : GL_NEAREST
				int filter = smooth ? 9729 : 9728;
				param.setMinFilter(filter);
				param.setMagFilter(filter);
				// GL_CLAMP_TO_EDGE
				param.setWrapS(33071);
				param.setWrapT(33071);
				assets.textures.read(texture, new ITexture[] { font }, param);
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Skips queueing while the task is already running, so repeated calls from render() or
	 * isLoadedOrLoad() don't stack duplicate loads.
	 */
	private final void queueLoad() {
		if (!loadTask.isComputing()) {
			IxleDex.get().requestWorker().queue(loadTask);
		}
	}

	/**
	 * Width is the first glyph's xOffset, plus every advance (a tab counts as four spaces), plus
	 * how far the last glyph's bitmap reaches past its advance. Height: with showFirst each line
	 * adds lineHeight; otherwise the first line adds its ink height above the base, the last line
	 * its ink height below, and each later line adds lineHeight. Example: base 20, one glyph with
	 * yOffset 4 and height 16 gives 16 above, 0 below, so a single line measures 16.
	 */
	private final void measure(TextSize dst, Array<String> lines, int fontSize, boolean showFirst) {
		int numLines = lines.size();
		float maxLineWidth = 0.0F;
		float minYOffset = 0.0F;
		float textTopToBase = 0.0F;
		float textBottomToBase = 0.0F;
		for (int lineId = 0; lineId < numLines; lineId++) {
			String line = lines.get(lineId);
			int numChars = line.length();
			float lastLineWidth = 0.0F;
			float lineTopToBase = 0.0F;
			float lineBottomToBase = 0.0F;
			for (int chId = 0; chId < numChars; chId++) {
				char ch = line.charAt(chId);
				int n = 1;
				if (ch == '\t') {
					n = 4;
					ch = ' ';
				}
				Glyph glyph = fontData.getGlyph(ch);
				if (glyph != null) {
					if (chId == 0) {
						lastLineWidth += glyph.xOffset;
					}
					lastLineWidth += n * glyph.xAdvance;
					if (chId == (numChars - 1)) {
						lastLineWidth += MathFunc.max(0.0f, glyph.width - glyph.xAdvance - glyph.xOffset);
					}
					// Glyphs with no height, such as spaces, don't affect the vertical extents.
					if (glyph.height > 0) {
						lineTopToBase = MathFunc.max(lineTopToBase, fontData.base - glyph.yOffset);
						lineBottomToBase = MathFunc.max(lineBottomToBase, glyph.height - (fontData.base - glyph.yOffset));
					}
				}
			}
			if (lineId == 0) {
				if (!showFirst) {
					minYOffset += lineTopToBase;
				}
				textTopToBase = lineTopToBase;
			}
			if (lineId == (numLines - 1)) {
				if (!showFirst) {
					minYOffset += lineBottomToBase;
				}
				textBottomToBase = lineBottomToBase;
			}
			if (lineId != 0 || showFirst) {
				minYOffset += (float) fontData.lineHeight;
			}
			maxLineWidth = MathFunc.max(maxLineWidth, lastLineWidth);
		}
		// Extents are gathered in descriptor units and scaled once at the end; width and height
		// are rounded to whole pixels.
		float scale = computeScale(fontSize);
		dst.set(Math.round(maxLineWidth * scale), Math.round(minYOffset * scale), textBottomToBase * scale,
				textTopToBase * scale, (fontData.lineHeight - fontData.base) * scale, fontData.base * scale);
	}

	/**
	 * Splits on '\n' only, returning the total characters in the lines, newlines excluded. A
	 * trailing newline yields an extra empty line: "a\nb\n" gives ["a","b",""] and returns 2,
	 * while "" gives [""] and returns 0.
	 */
	public static final int splitLines(Array<String> dst, String s) {
		int numChars = 0;
		if (s.indexOf("\n") < 0) {
			dst.add(s);
			numChars += s.length();
		} else {
			int rangeEnd = 0;
			int sLen = s.length();
			for (;;) {
				if (rangeEnd >= sLen) {
					break;
				}
				int lbPos = s.indexOf("\n", rangeEnd);
				if (lbPos < 0) {
					lbPos = s.length();
				}
				String line = s.substring(rangeEnd, lbPos);
				dst.add(line);
				numChars += line.length();
				rangeEnd = lbPos + 1;
				if (rangeEnd == sLen) {
					dst.add("");
				}
			}
		}
		return numChars;
	}

	static final class FontData {

		boolean bold;
		int base;
		String pageFile;
		boolean italic;
		Glyph[] glyphs;
		int lineHeight;
		final Stream stream;
		int fontSize;

		public FontData(Stream stream) {
			this.stream = stream;
		}

		/**
		 * Any exception from a missing table or a character beyond its end yields null, so such
		 * characters are ignored when measuring and drawing.
		 */
		public final Glyph getGlyph(char ch) {
			try {
				return this.glyphs[(int) ch];
			} catch (Throwable t) {
				return null;
			}
		}
	}

	static final class Glyph {
		float xOffset;
		int x;
		float yOffset;
		int y;
		float xAdvance;
		int width;
		int height;

		private Glyph() {
			super();
		}

	}

	@Override
	public final int getFontSize() {
		// Returns the override if one was set, otherwise the size written in the descriptor; 0 if
		// neither is known.
		int fontSize = this.fontSize;
		if (fontSize <= 0) {
			fontSize = fontData.fontSize;
		}
		return fontSize;
	}

	@Override
	public final float getHeightOverBaseLine(int fontSize) {
		return fontData.base * computeScale(fontSize);
	}

	@Override
	public final float getHeightUnderBaseLine(int fontSize) {
		return (fontData.lineHeight - fontData.base) * computeScale(fontSize);
	}

	@Override
	public final float getLineHeight(int fontSize) {
		return fontData.lineHeight * computeScale(fontSize);
	}

	public Stream getStream() {
		return fontData.stream;
	}

	@Override
	public final TextSize getTextSize(TextSize dst, FontPacket input) {
		Array<String> lines = new Array<String>();
		BmfFont.splitLines(lines, input.text);
		measure(dst, lines, input.fontSize, input.fixedLine);
		return dst;
	}

	@Override
	public final boolean isBold() {
		return fontData.bold;
	}

	@Override
	public final boolean isFailed() {
		return loadTask.getState() == Task.TaskState.Failed;
	}

	@Override
	public final boolean isItalic() {
		return fontData.italic;
	}

	@Override
	public final boolean isLoaded() {
		return loadTask.getState() == Task.TaskState.Ready;
	}

	@Override
	public boolean isLoadedOrLoad() {
		boolean loaded = isLoaded();
		if (!loaded) {
			queueLoad();
		}
		return loaded;
	}

	@Override
	public final void render(IGLApi glApi, FontPacket packet, boolean ownerBlend) {
		// The shared packet is reset after drawing so it keeps no reference to the caller's text
		// or settings.
		FontPacket memPacket = packets[0];
		memPacket.set(packet);
		render(glApi, packets, ownerBlend);
		memPacket.reset();
	}

	@Override
	public final void render(IGLApi glApi, Array<FontPacket> packets, boolean ownerBlend) {
		// A themed sprite is looked up every call, so theme changes take effect on the next frame.
		if (this.spriteName != null) {
			this.sprite = theme.getSprite(spriteName);
		} else {
			TextureID textureId = this.sprite != null ? this.sprite.texture.get() : null;
			// Queues a load when the page texture has no ID and the asset manager is not already
			// loading it.
			if (this.sprite == null || (textureId == null && !assets.textures.isPendingLoading(sprite.texture))) {
				queueLoad();
			}
		}
		Sprite pageSprite = this.sprite;
		TextureID renderTexture = pageSprite != null ? pageSprite.texture.get() : null;
		// Nothing is drawn until the page texture has an ID; callers simply get blank text until
		// then.
		if (renderTexture == null) {
			return;
		}
		int numChars = 0;
		int packetsSize = packets.size();
		for (int i = 0; i < packetsSize; i++) {
			FontPacket packet = packets.get(i);
			packet.lines_.clear();
			packet.numChars_ = splitLines(packet.lines_, packet.text);
			if (packet.numChars_ > 0) {
				TextSize textSize = this.textSize;
				measure(textSize, packet.lines_, packet.fontSize, packet.fixedLine);
				packet.scale_ = computeScale(packet.fontSize);
				packet.anchor.getPositioningOffset(offset, textSize.getWidth(), textSize.getHeight());
				offset.y += packet.textAlign.getOffset(packet.anchor, textSize);
				// Lifts the cursor from the box's bottom edge to the baseline of the bottom line,
				// since lines are drawn from the last one upward.
				offset.y += (textSize.getTextBottomToBase() + textSize.getFontTopToBase());
				// Cursor x and y are rounded so glyph quads start on whole pixels.
				packet.cursorX_ = Math.round(packet.pos.x + offset.x);
				packet.cursorY_ = Math.round(packet.pos.y + offset.y);
				packet.cursorZ_ = packet.pos.z;
			}
			numChars += packet.numChars_;
		}
		if (numChars > 0) {
			IGL gl = glApi.getGL();
			boolean fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);
			boolean shader = gl.isSupported(GLApiExt.shader);
			int numPackets = packets.size();
			numChars = 0;
			int packetId = 0;
			while (packetId < numPackets) {
				numChars += packets.get(packetId).numChars_;
				++packetId;
			}
			Batch ownerBatch = Renderer.get().getBatch();
			// Reserves 4 vertices and 6 indices (two triangles) per character; for 10 characters
			// that is 40 and 60. Spaces are counted but emit no quad.
			ownerBatch.reserve(numChars << 2, (numChars << 1) * 3, Batch.PolygonType.TRIANGLES);
			ownerBatch.alloc(true, false, true);
			float u = pageSprite.uStart;
			float xsize = pageSprite.uEnd - pageSprite.uStart;
			float v = pageSprite.vStart;
			float ysize = pageSprite.vEnd - pageSprite.vStart;
			// Glyph pixel rectangles are divided by the sprite size to give 0..1 coordinates
			// within the sprite, which are later mapped into its u/v range.
			float scaleWidth = 1 / (float) pageSprite.getWidth();
			float scaleHeight = 1 / (float) pageSprite.getHeight();
			int vOffset = 0;
			for (int k = 0; k < numPackets; k++) {
				FontPacket packet = packets.get(k);
				Area package_clipArea = packet.clipArea;
				float cline_x = packet.cursorX_;
				int cline_y = packet.cursorY_;
				float cline_z = packet.cursorZ_;
				float scale = packet.scale_;
				byte col_rb;
				byte col_gb;
				byte col_bb;
				byte col_ab;
				// Without a packet color, the current GL color is used; all four vertices get the
				// same RGBA.
				if (packet.color != null) {
					col_rb = Color4.floatToByte(packet.color[0]);
					col_gb = Color4.floatToByte(packet.color[1]);
					col_bb = Color4.floatToByte(packet.color[2]);
					col_ab = Color4.floatToByte(packet.color[3]);
				} else {
					byte[] glColor = gl.getGLc().getColor();
					col_rb = glColor[0];
					col_gb = glColor[1];
					col_bb = glColor[2];
					col_ab = glColor[3];
				}
				colors[0] = col_rb;
				colors[1] = col_gb;
				colors[2] = col_bb;
				colors[3] = col_ab;
				colors[4] = col_rb;
				colors[5] = col_gb;
				colors[6] = col_bb;
				colors[7] = col_ab;
				colors[8] = col_rb;
				colors[9] = col_gb;
				colors[10] = col_bb;
				colors[11] = col_ab;
				colors[12] = col_rb;
				colors[13] = col_gb;
				colors[14] = col_bb;
				colors[15] = col_ab;
				// Lines go from last to first while cline_y grows by one line height each step, so
				// earlier lines land higher in y.
				for (int i = packet.lines_.size() - 1; i >= 0; --i) {
					String line = packet.lines_.get(i);
					float x = cline_x;
					for (int j = 0; j < line.length(); j++) {
						char ch = line.charAt(j);
						int charWeight = 1;
						if (ch == '\t') {
							charWeight = 4;
							ch = ' ';
						}
						Glyph g = fontData.getGlyph(ch);
						if (g != null) {
							float glyph_u1 = g.x * scaleWidth;
							float glyph_u2 = (g.x + g.width) * scaleWidth;
							float glyph_v1 = g.y * scaleHeight;
							float glyph_v2 = (g.y + g.height) * scaleHeight;
							float glyph_x1 = x + (g.xOffset * scale);
							float glyph_x2 = glyph_x1 + (g.width * scale);
							float glyph_y1 = cline_y - (g.yOffset * scale);
							float glyph_y2 = glyph_y1 - (g.height * scale);
							// Spaces only advance the pen and produce no quad.
							if (ch != ' ') {
								clipRect.set((int) glyph_x1, (int) glyph_y2, (int) (glyph_x2 - glyph_x1),
										(int) (glyph_y1 - glyph_y2));
								boolean skipGlyph;
								// A true skipGlyph means the quad is emitted; with no clip area
								// every glyph is drawn unclipped.
								if (package_clipArea != null) {
									skipGlyph = clipRect.isIncludedIn(package_clipArea);
								} else {
									skipGlyph = true;
								}
								// For a glyph that isRefIncludedIn does not accept, intersectWith
								// decides: on true the quad is clamped to the clip area, on false
								// the glyph is dropped.
								if (package_clipArea != null && !skipGlyph) {
									if (this.clipRect.intersectWith(package_clipArea)) {
										skipGlyph = true;
										float dsrc_u = glyph_u2 - glyph_u1;
										float dsrc_x = glyph_x2 - glyph_x1;
										float dsrc_v = glyph_v1 - glyph_v2;
										float dsrc_y = glyph_y1 - glyph_y2;
										float clip_x1 = package_clipArea.x;
										float clip_x2 = package_clipArea.x + package_clipArea.width;
										float clip_y1 = package_clipArea.y;
										float clip_y2 = package_clipArea.y + package_clipArea.height;
										// texture coordinates are interpolated from the unclipped x1/y2
										float clamped_x1 = MathFunc.clamp(glyph_x1, clip_x1, clip_x2);
										glyph_x2 = MathFunc.clamp(glyph_x2, clip_x1, clip_x2);
										float clamped_y2 = MathFunc.clamp(glyph_y2, clip_y1, clip_y2);
										glyph_y1 = MathFunc.clamp(glyph_y1, clip_y1, clip_y2);
										// Each clipped edge's texture coordinate moves in
										// proportion to the clamped distance. Example: x1 10, x2
										// 20, u 0.1 to 0.2 and a clip edge at 15 give u2 = 0.1 +
										// 5/10 * 0.1 = 0.15.
										glyph_u2 = glyph_u1 + (glyph_x2 - glyph_x1) / dsrc_x * dsrc_u;
										float clamped_v2 = glyph_v2 + (clamped_y2 - glyph_y2) / dsrc_y * dsrc_v;
										glyph_v1 = glyph_v2 + (glyph_y1 - glyph_y2) / dsrc_y * dsrc_v;
										glyph_u1 = (clamped_x1 - glyph_x1) / dsrc_x * dsrc_u + glyph_u1;
										glyph_v2 = clamped_v2;
										glyph_y2 = clamped_y2;
										glyph_x1 = clamped_x1;
									} else {
										skipGlyph = false;
									}
								}
								if (skipGlyph) {
									glyph_u1 = u + (glyph_u1 * xsize);
									glyph_u2 = u + (glyph_u2 * xsize);
									// v is flipped with 1 - v after being mapped into the sprite
									// range.
									glyph_v2 = 1.0f - (v + (glyph_v2 * ysize));
									glyph_v1 = 1.0f - (v + (glyph_v1 * ysize));
									uvs[0] = glyph_u1;
									uvs[1] = glyph_v1;
									vertices[0] = glyph_x1;
									vertices[1] = glyph_y1;
									vertices[2] = cline_z;
									uvs[2] = glyph_u1;
									uvs[3] = glyph_v2;
									vertices[3] = glyph_x1;
									vertices[4] = glyph_y2;
									vertices[5] = cline_z;
									uvs[4] = glyph_u2;
									uvs[5] = glyph_v2;
									vertices[6] = glyph_x2;
									vertices[7] = glyph_y2;
									vertices[8] = cline_z;
									uvs[6] = glyph_u2;
									uvs[7] = glyph_v1;
									vertices[9] = glyph_x2;
									vertices[10] = glyph_y1;
									vertices[11] = cline_z;
									ownerBatch.putVertex(4, vertices, uvs, null, colors);
									ownerBatch.putQuadAsTriangle(vOffset, vOffset + 1, vOffset + 2,
											vOffset + 3);
									vOffset += 4;
								}
							}
							// The pen advances even for spaces and clipped-away glyphs, so
							// clipping never shifts the characters that follow.
							x += g.xAdvance * scale * charWeight;
						}
					}
					cline_y += fontData.lineHeight * scale;
				}
				packet.lines_.clear();
			}
			if (ownerBatch.rewind()) {
				// Alpha blending is used for smooth fonts with shaders or when the caller asks for
				// it; otherwise the fixed pipeline uses alpha testing, with a lower cut-off for
				// smooth fonts.
				boolean blend = shader && this.smooth;
				blend |= ownerBlend;
				renderTexture.bind(gl);
				if (fixedPipeline) {
					// GL_TEXTURE_2D
					gl.glEnable(3553);
				}
				if (blend) {
					// GL_BLEND, GL_SRC_ALPHA / GL_ONE_MINUS_SRC_ALPHA
					gl.glEnable(3042);
					gl.glBlendFunc(770, 771);
				} else if (fixedPipeline) {
					// GL_ALPHA_TEST with GL_GEQUAL
					gl.glEnable(3008);
					gl.glAlphaFunc(518, this.smooth ? 0.3f : 0.5f);
				}
				ownerBatch.render(glApi, true, !blend, shader && this.smooth, null);
				// Each capability is disabled under the same condition that enabled it, so GL
				// state after the call matches the state before it.
				if (fixedPipeline) {
					gl.glDisable(3553);
				}
				if (blend) {
					gl.glDisable(3042);
				} else if (fixedPipeline) {
					gl.glDisable(3008);
				}
			}
			// The batch is freed even when rewind reports nothing to draw.
			ownerBatch.free();
		}
	}

	@Override
	public final void render(IGLApi glApi, FontPacket[] packets, boolean ownerBlend) {
		this.render(glApi, Array.of(packets), ownerBlend);
	}

	@Override
	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * Returns the fractional character index where the accumulated width crosses targetSize, or
	 * the string length if it never does. The first character's advance has its xOffset
	 * subtracted, and a tab counts four spaces. Example: scale 1, advance 10 per character, target
	 * 25: after two characters the width is 20, and the third would reach 30, so the result is 2 +
	 * 5/10 = 2.5.
	 */
	@Override
	public final float trim(String in, int fontSize, int targetSize) {
		float scale = computeScale(fontSize);
		int n;
		float diff;
		char ch;
		float xSize = 0.0f;
		int numChars = in.length();
		int chId = 0;
		while (chId < numChars) {
			ch = in.charAt(chId);
			n = 1;
			if (ch == '\t') {
				n = 4;
				ch = ' ';
			}
			Glyph g = fontData.getGlyph(ch);
			if (g != null) {
				diff = g.xAdvance;
				if (chId == 0) {
					diff -= g.xOffset;
				}
				diff = diff * (n * scale);
				// Only the first crossing counts; once xSize exceeds targetSize this test can no
				// longer match.
				if (xSize <= targetSize && ((xSize + diff) > targetSize)) {
					return ((chId)) + ((targetSize - xSize) / (diff));
				} else {
					xSize += diff;
				}
			}
			++chId;
		}
		return in.length();
	}
}
