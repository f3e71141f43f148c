/*
 * Integer rectangle given by its upper-left corner, width and height, with its right and bottom
 * edges at x + width and y + height. Most operations change this instance in place, and the
 * setters return it for chaining. getLocation, getSize and withInset instead write into a
 * caller-supplied object. Containment and intersection tests count shared edges as touching,
 * except intersectStrictWith.
 */
package com.ixledex.math;

/** Nearly the same as java.awt.Rectangle, but using integers only. */

public class Area implements Cloneable {

	/** The upper-left x coordinate */
	public int x;
	/** The upper-left y coordinate */
	public int y;
	/** The horizontal width */
	public int width;
	/** The vertical height */
	public int height;

	public Area() {
		this(0, 0, 0, 0);
	}

	public Area(int x, int y, int w, int h) {
		set(x, y, w, h);
	}

	@Override
	public Area clone() {
		return new Area(x, y, width, height);
	}

	public final void concatenate(Area area, Area area2) {
		// An area with zero width or height counts as empty, so the union is just the other one:
		// (0,0,0,5) with (2,2,3,3) gives (2,2,3,3).
		if (area2.width * area2.height == 0) {
			set(area);
			return;
		} else if (area.width * area.height == 0) {
			set(area2);
			return;
		}

		// Otherwise the result is the bounding box: (0,0,2,2) and (5,1,1,4) span x 0..6 and y
		// 0..5, giving (0,0,6,5).
		final int minX = MathFunc.min(area.x, area2.x);
		final int maxX = MathFunc.max(area.x + area.width,
			area2.x + area2.width);
		final int minY = MathFunc.min(area.y, area2.y);
		final int maxY = MathFunc.max(area.y + area.height,
			area2.y + area2.height);

		set(minX, minY, maxX - minX, maxY - minY);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		final Area area = (Area) obj;

		return (area.x == x && area.y == y && area.width == width
			&& area.height == height);
	}

	public final int getHeight() {
		return height;
	}

	public final Point getLocation(Point out) {
		out.set(x, y);
		return out;
	}

	public final float getRatio() {
		// Width is cast to float first so the ratio keeps its fraction; a zero height follows
		// float division rules instead of throwing.
		return ((float) width) / height;
	}

	public final Size getSize(Size out) {
		out.set(width, height);
		return out;
	}

	public final int getWidth() {
		return width;
	}

	public final int getX() {
		return x;
	}

	public final int getX2() {
		return x + width;
	}

	public final int getY() {
		return y;
	}

	public final int getY2() {
		return y + height;
	}

	@Override
	public final int hashCode() {
		// Folds the four fields into a 64-bit value with multiplier 31, then xors the high and low
		// halves down to an int.
		long bits = 1L;
		bits = 31L * bits + x;
		bits = 31L * bits + y;
		bits = 31L * bits + width;
		bits = 31L * bits + height;

		return (int) ((bits >> 32) ^ bits);
	}

	public final void interpolate(Area a, Area b, float truc) {
		x = Interpolator.interpolate(a.x, b.x, truc);
		y = Interpolator.interpolate(a.y, b.y, truc);
		width = Interpolator.interpolate(a.width, b.width, truc);
		height = Interpolator.interpolate(a.height, b.height, truc);
	}

	public final boolean intersectStrictWith(Area area) {
		// Rectangles that only share an edge, such as (0,0,2,2) and (2,0,2,2), do not intersect
		// here, though they do in intersectWith.
		return (x < area.x + area.width && x + width > area.x
			&& y < area.y + area.height && y + height > area.y);
	}

	public final boolean intersectWith(Area area) {
		return (x <= area.x + area.width && x + width >= area.x
			&& y <= area.y + area.height && y + height >= area.y);
	}

	public final boolean intersection(Area area) {
		// The overlap overwrites this area even when the result is false. For example, (0,0,2,2)
		// with (3,0,2,2) becomes x 3, width min(2,5) - 3 = -1, and returns false.
		final int x1 = MathFunc.max(this.x, area.x);
		final int y1 = MathFunc.max(this.y, area.y);

		set(x1, y1, MathFunc.min(this.x + this.width,
				area.x + area.width) - x1,
			MathFunc.min(this.y + this.height, area.y + area.height) - y1);

		return (this.width > 0 && this.height > 0);
	}

	public final boolean isIn(int x, int y) {
		return (this.x <= x && x <= (this.x + width))
			&& (this.y <= y && y <= (this.y + height));
	}

	public final boolean isIncludedIn(Area area) {
		return (x >= area.x && x + width <= area.x + area.width
			&& y >= area.y && y + height <= area.y + area.height);
	}

	public final Area set(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		return this;
	}

	public final Area set(Area area) {
		set(area.x, area.y, area.width, area.height);
		return this;
	}

	public final void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Arguments run left, right, top, bottom, unlike set, which takes x, y, width, height.
	 */
	public final Area setPoints(int left, int right, int top,
		int bottom)
	{
		return set(left, top, right - left, bottom - top);
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public final String toString() {
		return String.format("%s(%d,%d,%d,%d)", getClass().getSimpleName(),
			x, y, width, height);
	}

	public final void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final void translate(Point pos) {
		translate(pos.x, pos.y);
	}

	public final Area withInset(Area rt, int bottom, int left, int top,
		int right)
	{
		// Grows the bounds outward by each inset into rt and leaves this area unchanged:
		// (10,10,5,5) with inset 1 on every side gives (9,9,7,7).
		rt.set(x - left, y - top, width + left + right, height + top
			+ bottom);
		return rt;
	}
}
