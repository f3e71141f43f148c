/*
 * Mutable result of one text measurement, filled by IFont.getTextSize through set. TextAlign reads
 * it to place the text. set overwrites the fields and returns this, so one instance can be reused
 * across measurements and passed straight on. Width and height are whole pixels. The baseline
 * distances stay fractional because they come from font metrics.
 */
package com.ixledex.font;

/**
 * Size of a measured text, and where its lines sit around their baselines. All values are in
 * pixels at the size the text was measured with.
 */
public final class TextSize {

	/**
	 * Widest line in whole pixels.
	 */
	private int width;
	private int height;
	/**
	 * Below-baseline reach of the last line's glyphs; TextAlign.OnBase negates it to move that
	 * baseline onto the box bottom.
	 */
	private float textBottomToBase;
	private float textTopToBase;
	/**
	 * Kept apart from the glyph values so OnBase can add the space the font reserves above the
	 * glyphs.
	 */
	private float fontTopToBase;

	/**
	 * @param width width of the widest line.
	 * @param height height of all the lines.
	 * @param textBottomToBase how far the glyphs of the last line reach below its baseline.
	 * @param textTopToBase how far the glyphs of the first line reach above its baseline.
	 * @param fontBottomToBase how far the font reaches below a baseline.
	 * @param fontTopToBase how far the font reaches above a baseline.
	 */
	public final TextSize set(int width, int height, float textBottomToBase, float textTopToBase, float fontBottomToBase,
			float fontTopToBase) {
		this.width = width;
		this.height = height;
		this.textBottomToBase = textBottomToBase;
		this.textTopToBase = textTopToBase;
		this.fontTopToBase = fontTopToBase;
		return this;
	}

	public final float getFontTopToBase() {
		return fontTopToBase;
	}

	public final int getHeight() {
		return height;
	}

	public final float getTextBottomToBase() {
		return textBottomToBase;
	}

	public final float getTextTopToBase() {
		return textTopToBase;
	}

	public final int getWidth() {
		return width;
	}
}
