/*
 * Names nine reference points of a rectangle, each stored as fractions of its width and height
 * from the bottom-left corner. The offset methods multiply those fractions by sizes to place a
 * rectangle inside another or at a position, and the alignment checks compare them to the edges.
 */
package com.ixledex.font;

import com.ixledex.math.Size;
import com.ixledex.math.Vec2;

/**
 * A point of a rectangle: a corner, the middle of an edge or the center. The y axis points up, so
 * top is the highest y.
 */
public enum Anchor {
	TopLeft(0f, 1f),
	TopCenter(0.5f, 1f),
	TopRight(1f, 1f),
	Left(0f, 0.5f),
	Center(0.5f, 0.5f),
	Right(1f, 0.5f),
	BotLeft(0f, 0f),
	BotCenter(0.5f, 0f),
	BotRight(1f, 0f);

	/** 0 for left, 0.5 for center, 1 for right. */
	final float xFactor;
	/** 0 for bottom, 0.5 for center, 1 for top. */
	final float yFactor;

	/**
	 * The two fractions are fixed per constant, which the exact comparisons in the alignment
	 * checks rely on.
	 */
	private Anchor(float xFactor, float yFactor) {
		this.xFactor = xFactor;
		this.yFactor = yFactor;
	}

	/**
	 * Offset that places a rectangle of the inner size at this anchor of a rectangle of the outer
	 * size, from the bottom-left corner of the outer one. For example, Center with an outer width of
	 * 100 and an inner width of 40 gives x = 30.
	 *
	 * @return offset
	 */
	public final Vec2 getCenteringOffset(Vec2 offset, Size outer, Size inner) {
		// In y, TopLeft with an outer height of 100 and an inner height of 40 gives 60, so the
		// inner rectangle touches the top edge.
		return offset.set(xFactor * (outer.width - inner.width), yFactor * (outer.height - inner.height));
	}

	/**
	 * Offset from this anchor of a rectangle of the given size to its bottom-left corner. For
	 * example, TopRight gives (-width, -height).
	 *
	 * @return offset
	 */
	public final Vec2 getPositioningOffset(Vec2 offset, float width, float height) {
		// Center with a size of 100 by 50 gives (-50, -25), so the text's center lands on the
		// position.
		return offset.set(-xFactor * width, -yFactor * height);
	}

	/**
	 * See {@link #getPositioningOffset(Vec2, float, float)}.
	 */
	public final Vec2 getPositioningOffset(Vec2 offset, Size size) {
		return getPositioningOffset(offset, size.width, size.height);
	}

	public final boolean isBotAlign() {
		// Exact comparison is enough, since the factors are only ever 0, 0.5 or 1; this is true
		// for BotLeft, BotCenter and BotRight.
		return yFactor == 0f;
	}

	public final boolean isLeftAlign() {
		return xFactor == 0f;
	}

	public final boolean isRightAlign() {
		return xFactor == 1f;
	}

	public final boolean isTopAlign() {
		return yFactor == 1f;
	}
}
