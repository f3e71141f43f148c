/*
 * Chooses where a measured text sits vertically. It combines a TextSize with the yFactor of an
 * Anchor. OnLine adds no offset. OnBase blends a bottom term and a top term, so the font lines,
 * not the glyph box, land on the anchor.
 */
package com.ixledex.font;

/**
 * How a text is placed vertically at its anchor.
 * <p>
 * A font places the measured text box with its {@link Anchor}, then moves the text up by
 * {@link TextSize#getTextBottomToBase()} + {@link TextSize#getFontTopToBase()} + {@link #getOffset(Anchor, TextSize)}
 * to find the top of the font of the last line, {@link TextSize#getFontTopToBase()} above its baseline.
 */
public enum TextAlign {
	/**
	 * The font lines are placed: a bottom anchor is on the baseline of the last line, a top anchor
	 * on the top of the font of the first line, a center anchor half way.
	 */
	OnBase,
	/**
	 * The glyphs are placed: the box around them is placed by the anchor.
	 */
	OnLine;

	/**
	 * Vertical offset of the text, see the class comment.
	 */
	public final float getOffset(Anchor anchor, TextSize size) {
		switch (this) {
			case OnBase: {
				// Bottom: moves the baseline of the last line down onto the bottom of the box.
				final float bottom = -size.getTextBottomToBase();
				// Top: moves the first line down by what the font reaches above the glyphs.
				final float top = size.getTextTopToBase() - size.getFontTopToBase();
				// Linear blend: a yFactor of 0 gives bottom, 1 gives top. Example:
				// textBottomToBase 3, textTopToBase 10 and fontTopToBase 12 give bottom -3 and top
				// -2. A yFactor of 0.5 then returns -3 + 1 * 0.5 = -2.5.
				return bottom + (top - bottom) * anchor.yFactor;
			}
			case OnLine:
			default:
				return 0f;
		}
	}
}
