/*
 * Wraps one int in a mutable holder that can be shared by reference and copied through IValueCopy.
 * Both setters return this for chaining, and equality, hashing and printing depend only on the
 * held value.
 */
package com.ixledex.math;

import com.ixledex.util.IValueCopy;

/**
 * Mutable int wrapper, such as the value of an int or sampler shader uniform.
 */
public final class Int implements IValueCopy<Int> {
    private int value;

    public Int() {
        this(0);
    }

    public Int(final int value) {
        this.value = value;
    }

    @Override
    public final Int clone() {
        return new Int(this.value);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes matches instanceof here because Int is final; it still returns
        // false for null.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        return this.value == ((Int) o).value;
    }

    public final int get() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        // Gives the same hash as an Integer holding the value.
        return Integer.hashCode(this.value);
    }

    public final Int set(final int value) {
        this.value = value;
        return this;
    }

    @Override
    public final Int set(final Int other) {
        this.value = other.value;
        return this;
    }

    @Override
    public final String toString() {
        return "Int(" + this.value + ")";
    }
}
