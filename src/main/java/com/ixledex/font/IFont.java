/*
 * Declares how a font measures and draws text. Each call receives a font size, and a size of 0 or
 * less means the font's own size. Measuring fills a caller-provided TextSize and returns it, so
 * one instance can be reused for many texts. Drawing takes one FontPacket, an Array of them or a
 * plain array of them, and draws through the given GL api.
 */
package com.ixledex.font;

import com.ixledex.opengl.IGLApi;
import com.ixledex.util.Array;

/**
 * A font that measures and renders texts. Sizes are in pixels; a font size of 0 or less stands
 * for the font's own size.
 */
public interface IFont {

	int getFontSize();

	float getHeightOverBaseLine(int fontSize);

	float getHeightUnderBaseLine(int fontSize);

	float getLineHeight(int fontSize);

	/**
	 * Measures the text of the packet.
	 *
	 * @return dst
	 */
	TextSize getTextSize(TextSize dst, FontPacket input);

	boolean isBold();

	/** True when the font could not be loaded. */
	boolean isFailed();

	boolean isItalic();

	boolean isLoaded();

	/**
	 * Starts loading the font if it is not loaded.
	 *
	 * @return true when it is loaded.
	 */
	boolean isLoadedOrLoad();

	/**
	 * @param ownerBlend true when the caller wants the text blended.
	 */
	void render(IGLApi gl, FontPacket packet, boolean ownerBlend);

	void render(IGLApi gl, Array<FontPacket> packets, boolean ownerBlend);

	void render(IGLApi gl, FontPacket[] packets, boolean ownerBlend);

	void setFontSize(int fontSize);

	/**
	 * Fractional index of the character where the text, at the given font size, becomes wider
	 * than targetSize; the text length when it never does.
	 */
	float trim(String text, int fontSize, int targetSize);
}
