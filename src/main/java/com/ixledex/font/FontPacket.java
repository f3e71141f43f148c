/*
 * Holds one text draw request: the input fields describe the text, and the underscored fields
 * carry the font's results while it renders. The position, clip area and color are held by
 * reference, either the packet's own objects after reset or the caller's objects after set, so
 * later changes to those objects affect the packet. reset clears a packet for reuse, and set fills
 * it in one call.
 */
package com.ixledex.font;

import com.ixledex.math.Area;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

/**
 * A text to render with a font, and where and how to render it. The fields ending with '_' are
 * filled by the font while it renders the packet.
 */
public final class FontPacket {

	public String text;
	public Anchor anchor;
	public TextAlign textAlign;
	/** Position of the anchor of the text. */
	public Vec3 pos;
	/** Area the text is clipped to, null for none. */
	public Area clipArea;
	/** Size of the font in pixels, 0 or less for the font's own size. */
	public int fontSize;
	/** Color rgba, null for the current color. */
	public float[] color;
	/** Measure every line with the full line height, rather than the glyphs of the first and last lines. */
	public boolean fixedLine;

	// Set by the font while rendering
	public final Array<String> lines_ = new Array<String>();
	public int numChars_;
	public float scale_;
	public int cursorX_;
	public int cursorY_;
	public float cursorZ_;

	/**
	 * Default objects for when the caller supplies none; reset points pos and color back at them.
	 */
	private final Vec3 ownPos = new Vec3();
	private final Area ownClipArea = new Area();
	private final float[] ownColor = new float[4];

	/**
	 * A packet with its own position and color, see {@link #getPos()} and {@link #getColor()}, and
	 * no clip area.
	 */
	public FontPacket() {
		// Starting from reset gives a new packet the same defaults as a reused one.
		reset();
	}

	/**
	 * The clip area, or the packet's own area to fill in and hand to a set method when there is
	 * none.
	 */
	public final Area getClipArea() {
		// Returning the own area does not make it active; clipArea stays null until the area is
		// passed to a set method.
		return clipArea != null ? clipArea : ownClipArea;
	}

	public final float[] getColor() {
		return color;
	}

	public final Vec3 getPos() {
		return pos;
	}

	/**
	 * Drops the text and the references taken by the set methods; the position and color are the
	 * packet's own again, and there is no clip area.
	 */
	public final void reset() {
		text = null;
		anchor = null;
		textAlign = null;
		// The own position and color keep whatever values were last written to them; only the
		// references are reset.
		pos = ownPos;
		clipArea = null;
		color = ownColor;
		// A size of 0 or less stands for the font's own size, so -1 leaves the font's size in
		// place.
		fontSize = -1;
		fixedLine = false;
		lines_.clear();
		numChars_ = 0;
		// The results are cleared so the font does not see those of the previous text.
		scale_ = 1f;
		cursorX_ = 0;
		cursorY_ = 0;
		cursorZ_ = 0f;
	}

	/**
	 * Takes the text and settings of another packet; the position, clip area and color are
	 * shared, not copied.
	 */
	public final FontPacket set(FontPacket other) {
		// Both packets then point at the same position, clip area and color, so a later change
		// through one shows in the other.
		return set(other.text, other.anchor, other.textAlign, other.pos, other.clipArea, other.fontSize, other.color,
				other.fixedLine);
	}

	/**
	 * Sets the text and its settings; the position, clip area and color are kept as references.
	 */
	public final FontPacket set(String text, Anchor anchor, TextAlign textAlign, Vec3 pos, Area clipArea, int fontSize,
			float[] color, boolean fixedLine) {
		this.text = text;
		this.anchor = anchor;
		this.textAlign = textAlign;
		this.pos = pos;
		this.clipArea = clipArea;
		this.fontSize = fontSize;
		this.color = color;
		this.fixedLine = fixedLine;
		return this;
	}
}
