/*
 * Closed float interval used per axis by the bounds, halved at its midpoint for subdivision and
 * mapped onto 0..1 for relative positions.
 */
package com.ixledex.scene.octree.bounds;

public class Range {

    public final float min;
    public final float max;

    public Range(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float center() {
        return (this.min + this.max) / 2F;
    }

    public boolean contains(float comp) {
        return this.min <= comp && comp <= this.max;
    }

    /**
     * Both halves share the center, so a point exactly on it lies in both.
     */
    public Range divide(boolean higher) {
        final float center = center();
        return higher ?
                new Range(center, this.max) :
                new Range(this.min, center);
    }

    public float size() {
        return this.max - this.min;
    }

    /**
     * Maps min to 0 and max to 1: range 2 -> 6 and value 3 give 0.25. Values outside the range
     * fall below 0 or above 1, and a zero-size range yields NaN or infinity.
     */
    public float t(float value) {
        return (value - this.min) / (this.max - this.min);
    }

    @Override
    public String toString() {
        return this.min + " -> " + this.max;
    }

}
