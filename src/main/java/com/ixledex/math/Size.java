package com.ixledex.math;

/**
 * Width - Height pair size. Can contain any width and height values.
 */
public final class Size {
    /** Specifies the component width of a two-dimensional size */
    public int width;
    /** Specifies the component height of a two-dimensional size */
    public int height;

    public Size() {
        this(0, 0);
    }

    public Size(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Adds the specified width and height to the coordinates of value.
     */
    public final Size add(final int width, final int height) {
        // Sums may overflow int; nothing checks for it.
        this.width += width;
        this.height += height;
        return this;
    }

    /**
     * Adds the input value to value.
     */
    public final Size add(final Size size) {
        this.width += size.width;
        this.height += size.height;
        return this;
    }

    @Override
    public final Size clone() {
        return new Size(this.width, this.height);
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
            final Size size = (Size)o;
            retVal = (size.width == this.width && size.height == this.height);
        }
        return retVal;
    }

    /**
     * Retrieves the component height of a two-dimensional size.
     */
    public final int getHeight() {
        return this.height;
    }

    /**
     * Retrieves the component width of a two-dimensional Size.
     */
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int hashCode() {
        // Values are widened to long before multiplying so the hash step cannot overflow int.
        final long n = (this.width + 31L) * 31L + this.height;
        return (int)(n ^ n >> 32);
    }

    /**
     * Sets the specified width and height of the current value.
     */
    public final Size set(final int width, final int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Sets the values from another value.
     */
    public final Size set(final Size data) {
        this.width = data.width;
        this.height = data.height;
        return this;
    }

    @Override
    public final String toString() {
        return "Size(" + this.width + ", " + this.height + ")";
    }
}
