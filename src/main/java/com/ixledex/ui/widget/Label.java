/*
 * Draws one line of text and reports its size to the layout. On each update, after the inherited
 * update, syncTextSize reads the display text again and measures only when the text, the loaded
 * font or its render size differ from the cached ones, then sends a minSync notify event if the
 * measured size changed; updateMinViewport feeds that size into the minimum viewport. The font
 * setters zero the inherited change id, and the theme counters start at 1, so the inherited update
 * looks the font up again and onFontChanged measures anew. renderGL places the text at the anchor
 * point of the inner viewport.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.font.TextSize;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;

import java.util.Objects;

import collada.RenderScratch;

/**
 * A widget that shows one text, the string form of its text object, in a theme font. The text is
 * read from the object on each update, so an object whose string changes (a translated text, a
 * progress text) is shown as it changes. Like a button, a label fires an action when clicked.
 * <p>
 * The text sits at the text anchor of the inner viewport, e.g. Left puts it at the middle of the
 * left edge. The label asks its parent for at least the room its text takes.
 */
public class Label extends Button {

	private Object textObject;
	private Anchor textAnchor = Anchor.Left;
	private final TextAlign textAlign = TextAlign.OnLine;
	private Color4 color = Color4.WHITE;
	private Color4 colorOver;

	/** The text and font that the text size below was measured for. */
	private String measuredText;
	/**
	 * Compared by reference, not with equals, so a different font object is measured again even
	 * under the same name.
	 */
	private IFont measuredFont;
	/**
	 * The initial values equal what syncTextSize computes for no text and no font, and in that
	 * case the size stays 0 by 0 without measuring.
	 */
	private int measuredFontSize = -1;
	private int textWidth;
	private int textHeight;

	public Label() {
		this(null);
	}

	public Label(Object textObject) {
		super();
		setStyle("label-default");
		this.textObject = textObject;
		this.fontName = Theme.DEFAULT_FONT;
	}

	/**
	 * The string form of the text object, or null when there is none.
	 */
	public String getText() {
		final Object o = textObject;
		return o != null ? o.toString() : null;
	}

	/**
	 * Sets the text; null shows nothing.
	 */
	public void setText(String text) {
		setTextObject(text);
	}

	@SuppressWarnings("unchecked")
	public final <T> T getTextObject() {
		return (T) textObject;
	}

	/**
	 * Sets the object whose string form is shown; null shows nothing.
	 */
	public void setTextObject(Object textObject) {
		// Compared by reference, so setting an equal but new string still runs syncTextSize; the
		// cache there then skips the measuring.
		if (this.textObject != textObject) {
			this.textObject = textObject;
			syncTextSize();
		}
	}

	public final void setTextAnchor(Anchor textAnchor) {
		this.textAnchor = textAnchor != null ? textAnchor : Anchor.Left;
	}

	/**
	 * The text color; null means white.
	 */
	public void setColor(Color4 color) {
		this.color = color != null ? color : Color4.WHITE;
	}

	/**
	 * The text color while the pointer is over the label; null keeps the plain color.
	 */
	public void setColorOver(Color4 colorOver) {
		this.colorOver = colorOver;
	}

	/**
	 * The name of the theme font; the font is looked up again on the next update.
	 */
	public final void setFontName(String fontName) {
		if (!Objects.equals(this.fontName, fontName)) {
			this.fontName = fontName;
			// 0 is the not-applied value, below any theme counter, so the next update looks the
			// font up again.
			this.fontChangeId = 0;
		}
	}

	/**
	 * The font size in points; 0 or less takes the font's own size.
	 */
	public final void setFontSize(int fontSize) {
		if (this.fontSize != fontSize) {
			this.fontSize = fontSize;
			this.fontChangeId = 0;
		}
	}

	/**
	 * The text that is drawn; a subclass may show more than getText.
	 */
	protected String getDisplayText() {
		return getText();
	}

	/**
	 * The color the text is drawn in now.
	 */
	protected final Color4 getCurrentColor() {
		final Color4 over = colorOver;
		return (over != null && isMouseOverOrDown()) ? over : color;
	}

	/**
	 * The font the text is drawn with, or null while it is not loaded.
	 */
	protected final IFont getFont() {
		return lastFont;
	}

	/**
	 * Width in pixels of the text in the current font, 0 while no font is loaded.
	 */
	protected final int measureTextWidth(String text) {
		final IFont font = lastFont;
		if (font == null || text == null || text.isEmpty()) {
			return 0;
		}
		return measure(font, text).getWidth();
	}

	private final TextSize measure(IFont font, String text) {
		final RenderScratch rs = RenderScratch.current();
		final FontPacket fp = rs.fontPacket;
		// The position, clip area and color are passed back from the scratch packet as they are;
		// only the text, anchor, alignment and render size are set for this measure.
		fp.set(text, textAnchor, textAlign, fp.getPos(), fp.getClipArea(), getFontSizeForRender(font), fp.getColor(), false);
		return font.getTextSize(rs.glyphSize, fp);
	}

	/**
	 * Measures the text again when the text, the font or its size changed, and asks for a new
	 * minimum size when the measure differs.
	 */
	private final void syncTextSize() {
		final String text = getDisplayText();
		final IFont font = lastFont;
		final int size = font != null ? getFontSizeForRender(font) : -1;
		if (Objects.equals(text, measuredText) && font == measuredFont && size == measuredFontSize) {
			return;
		}
		measuredText = text;
		measuredFont = font;
		measuredFontSize = size;
		// With no font both stay 0, so an unloaded label asks for no room.
		int w = 0, h = 0;
		if (font != null) {
			if (text != null && !text.isEmpty()) {
				final TextSize ts = measure(font, text);
				w = ts.getWidth();
				h = ts.getHeight();
			} else {
				// An empty label keeps the height of one line, so rows do not collapse.
				h = (int) Math.ceil(font.getLineHeight(size));
			}
		}
		// Example: changing the text from "OK" to "NO" measures again, but if both give the same
		// width and height, no minSync is sent.
		if (w != textWidth || h != textHeight) {
			textWidth = w;
			textHeight = h;
			dispatchNotifyEvent(NotifyEvent.minSync);
		}
	}

	@Override
	protected void onFontChanged(UI ui) {
		super.onFontChanged(ui);
		syncTextSize();
	}

	@Override
	public void update(UI ui, long dt) {
		if (!isVisibleHerited()) {
			return;
		}
		// syncTextSize runs on every visible update because the text object's string may change
		// without any call to setTextObject.
		super.update(ui, dt);
		syncTextSize();
	}

	@Override
	protected void updateMinViewport(Viewport vp) {
		super.updateMinViewport(vp);
		// The text size only raises the inherited minimum and never shrinks it; the position is
		// reset to 0, 0.
		vp.set(0, 0, MathFunc.max(vp.width, textWidth), MathFunc.max(vp.height, textHeight));
	}

	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		if (!RENDER_FOREGROUND) {
			return;
		}
		final IFont font = lastFont;
		final String text = getDisplayText();
		// Nothing is drawn before the font loads or for empty text, though the inherited renderGL
		// has already run.
		if (font == null || text == null || text.isEmpty()) {
			return;
		}
		final Viewport inner = getViewportInternal();
		final RenderScratch rs = RenderScratch.current();
		// The point of the inner viewport named by the anchor, e.g. Left gives the middle of the
		// left edge.
		textAnchor.getCenteringOffset(rs.offset, rs.maxSize.set(inner.width, inner.height), rs.minSize.set(0, 0));
		// Because the minimum size passed is 0 by 0, the offset is the anchor point itself, and
		// textAnchor is also handed to renderText with this point.
		final float x = inner.x + rs.offset.x;
		final float y = inner.y + rs.offset.y;
		final SpriteRenderer renderer = ui.getSpriteRenderer();
		// A disabled label is drawn with the disable fade instead of at full strength.
		renderer.renderText(font, getFontSizeForRender(font), false, text, textAnchor, textAlign, x, y,
				getViewport(), getCurrentColor(), isEnabledHerited() ? 1f : getDisableFade());
	}

	/**
	 * The x where the given text starts when drawn at the text anchor. Example: with Center, a
	 * 40 pixel text in a 100 pixel inner viewport at x 10 starts at 40.
	 */
	protected final int getTextStartX(String text) {
		final Viewport inner = getViewportInternal();
		final RenderScratch rs = RenderScratch.current();
		textAnchor.getCenteringOffset(rs.offset, rs.maxSize.set(inner.width, 0), rs.minSize.set(measureTextWidth(text), 0));
		return inner.x + (int) rs.offset.x;
	}
}
