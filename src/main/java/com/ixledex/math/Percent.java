/*
 * A mutable float wrapper with no enforced range; add and subtract can move it past 0 or 100. It
 * implements IData through clone, set and interpolate, which overwrites this instance in place.
 * equals compares the raw floats with ==.
 */
package com.ixledex.math;

import com.ixledex.util.IData;

public final class Percent implements IData<Percent> {
    /**
     * Holds the value as given; no bounds are applied anywhere in the class.
     */
    private float value;

    public Percent() {
        this(0.0f);
    }

    public Percent(final float value) {
        this.set(value);
    }

    /**
     * Adds the specified parameter to the current value
     */
    public final void add(final float value) {
        this.value += value;
    }

    @Override
    public final Percent clone() {
        return new Percent(this.value);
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
            final Percent percent = (Percent)o;
            // With ==, NaN never equals NaN across two instances, and 0.0f equals -0.0f.
            retVal = (this.value == percent.value);
        }
        return retVal;
    }

    /**
     * Returns the percentage value
     */
    public final float get() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        // Starts from the raw float bits plus 32.
        final long n = Float.floatToIntBits(this.value) + 31L + 1L;
        return (int)(n ^ n >> 32);
    }

    @Override
    public final Percent interpolate(final Percent start, final Percent end, final float alphaFactor) {
        // Both endpoint values are read before this.value is written, so this may also be passed
        // as start or end.
        this.value = Interpolator.interpolate(start.value, end.value, alphaFactor);
        return this;
    }

    /**
     * Sets the new percentage value
     */
    public final Percent set(final float value) {
        this.value = value;
        return this;
    }

    @Override
    public final Percent set(final Percent data) {
        this.value = data.value;
        return this;
    }

    /**
     * Subtracts the specified parameter from the current value
     */
    public final void subtract(final float value) {
        this.value -= value;
    }

    @Override
    public final String toString() {
        return "Percent(" + this.value + ")";
    }
}
