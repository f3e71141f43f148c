package com.ixledex.math;

/**
 * Axis-aligned rectangle with origin (x, y) and extent; width and height are not checked and may
 * be negative.
 */
public class Rectangle {
    public float x;
    public float y;
    /** Width of the rectangle */
    public float width;
    /** Height of the rectangle */
    public float height;

    public Rectangle() {
        this(0.0f, 0.0f, 0.0f, 0.0f);
    }

    public Rectangle(final float x, final float y, final float width, final float height) {
        this.set(x, y, width, height);
    }

    @Override
    public Rectangle clone() {
        return new Rectangle(this.x, this.y, this.width, this.height);
    }

    @Override
    public final boolean equals(final Object o) {
        boolean retVal;
        if (this == o) {
            retVal = true;
        }
        else if (o == null || this.getClass() != o.getClass()) {
            retVal = false;
        }
        else {
            final Rectangle rectangle = (Rectangle)o;
            retVal = (rectangle.x == this.x && rectangle.y == this.y && rectangle.width == this.width && rectangle.height == this.height);
        }
        return retVal;
    }

    /**
     * Returns height of the rectangle
     */
    public final float getHeight() {
        return this.height;
    }

    /**
     * Returns width of the rectangle
     */
    public final float getWidth() {
        return this.width;
    }

    /**
     * Returns X coordinate of the rectangle
     */
    public final float getX() {
        return this.x;
    }

    public final float getX2() {
        return this.x + this.width;
    }

    /**
     * Returns Y coordinate of the rectangle
     */
    public final float getY() {
        return this.y;
    }

    public final float getY2() {
        return this.y + this.height;
    }

    @Override
    public final int hashCode() {
        long n = Float.floatToIntBits(this.x) + 31L + 1L;
        n = n + (n * 31L + Float.floatToIntBits(this.y));
        n = n + (n * 31L + Float.floatToIntBits(this.width));
        n = n + (31L * n + Float.floatToIntBits(this.height));
        return (int)(n ^ n >> 32);
    }

    /**
     * Checks if the specified rectangle intersects with the current rectangle
     */
    public final boolean intersectWith(final Rectangle rect) {
        // Edges count as touching, so rectangles sharing only a border intersect.
        return this.x <= rect.x + rect.width && this.x + this.width >= rect.x && this.y <= rect.y + rect.height
                && this.y + this.height >= rect.y;
    }

    /**
     * Sets the current rectangle according to the intersection of two rectangles
     */
    public final boolean intersection(final Rectangle rect) {
        // Overwrites this rectangle even when there is no overlap; a false return leaves zero or
        // negative width or height.
        final float tx1 = MathFunc.max(this.x, rect.x);
        final float ty1 = MathFunc.max(this.y, rect.y);
        final float rx2 = MathFunc.min(this.x + this.width, rect.x + rect.width);
        final float ry2 = MathFunc.min(this.y + this.height, rect.y + rect.height);
        this.set(tx1, ty1, rx2 - tx1, ry2 - ty1);
        return this.width > 0.0f && this.height > 0.0f;
    }

    /**
     * Checks if the current rectangle is included in the specified rectangle
     */
    public final boolean isIncludedIn(final Rectangle rect) {
        // Containment is inclusive of shared edges.
        return this.x >= rect.x && this.x + this.width <= rect.x + rect.width && this.y >= rect.y
                && this.y + this.height <= rect.y + rect.height;
    }

    /**
     * Sets the rectangle according to the (x, y)- (width, height)- parameters
     */
    public final Rectangle set(final float x, final float y, final float width, final float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Sets the rectangle according to existing
     */
    public final Rectangle set(final Rectangle rectangle) {
        this.set(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
        return this;
    }

    /**
     * Set position by two components
     */
    public final void setLocation(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Sets the rectangle according to the (x1, x2)- (y1, y2)-parameters
     */
    public final Rectangle setPoints(final float x1, final float x2, final float y1, final float y2) {
        // Argument order is x1, x2, y1, y2, not x1, y1, x2, y2; reversed pairs give negative
        // sizes.
        return this.set(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Sets the new width and height
     */
    public final void setSize(final float width, final float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final String toString() {
        return String.format("%s(%s,%s,%s,%s)", this.getClass().getSimpleName(), this.x, this.y, this.width, this.height);
    }
}
