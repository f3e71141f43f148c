/*
 * A mutable two-component float vector whose arithmetic methods write the result into the receiver
 * and return it, so calls chain and reused instances avoid allocation. Two-operand forms such as
 * add(left, right) overwrite the receiver from their operands, while one-operand forms update it
 * in place. Each component is computed from inputs read before that component is assigned, so the
 * receiver may also be passed as an operand.
 */
package com.ixledex.math;

import com.ixledex.util.IData;

public class Vec2 implements IData<Vec2> {
    /**
     * These are ordinary instances with public fields, so any mutating call on them changes the
     * value every other user sees.
     */
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public static final Vec2 ONE = new Vec2(1.0F, 1.0F);
    public float x;
    public float y;

    public Vec2() {
        this(0.0F, 0.0F);
    }

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 add(float dx, float dy) {
        this.x += dx;
        this.y += dy;
        return this;
    }

    public final Vec2 add(Vec2 other) {
        x += other.x;
        y += other.y;
        return this;
    }

    public final Vec2 add(Vec2 left, Vec2 right) {
        this.x = left.x + right.x;
        this.y = left.y + right.y;
        return this;
    }

    /**
     * Example: base (1, 1), offset (2, 4) and scale 0.5 give (2, 3).
     */
    public final Vec2 addScale(Vec2 base, Vec2 offset, float scale) {
        this.x = base.x + offset.x * scale;
        this.y = base.y + offset.y * scale;
        return this;
    }

    public final Vec2 addScale(Vec2 base, Vec2 offset, Vec2 scale) {
        this.x = base.x + offset.x * scale.x;
        this.y = base.y + offset.y * scale.y;
        return this;
    }

    @Override
    public final Vec2 clone() {
        return new Vec2(this.x, this.y);
    }

    public final float distance(Vec2 other) {
        return MathFunc.sqrt(this.distanceSqr(other));
    }

    public final float distanceSqr(Vec2 other) {
        float dx = this.x - other.x;
        float dy = this.y - other.y;
        return dx * dx + dy * dy;
    }

    /**
     * Multiplies by the reciprocal; a divisor of 0 gives an infinite factor, so nonzero components
     * become infinite and zero ones NaN.
     */
    public final Vec2 divide(Vec2 source, float divisor) {
        divisor = 1.0F / divisor;
        this.x = source.x * divisor;
        this.y = source.y * divisor;
        return this;
    }

    public final Vec2 divide(Vec2 dividend, Vec2 divisor) {
        this.x = dividend.x / divisor.x;
        this.y = dividend.y / divisor.y;
        return this;
    }

    public final float dot(Vec2 other) {
        return this.x * other.x + this.y * other.y;
    }

    /**
     * Compares components with exact float ==, and a subclass instance never equals a Vec2 because
     * the runtime classes must match.
     */
    @Override
    public final boolean equals(Object obj) {
        return this == obj
                || obj != null
                && this.getClass() == obj.getClass()
                && ((Vec2)obj).x == this.x
                && ((Vec2)obj).y == this.y;
    }

    public final float[] get() {
        float[] values = new float[]{this.x, this.y};
        return values;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    @Override
    public final int hashCode() {
        // first is bits(x) + 32 and the result is 32 * first + bits(y), folded to int by xoring in
        // the high word; (0, 0) gives 1024. Vec2Array.indexHashCode yields the same value for the
        // same components.
        long first = (long)Float.floatToIntBits(this.x) + 31L + 1L;
        long hash = first + (long)Float.floatToIntBits(this.y) + 31L * first;
        return (int)(hash ^ hash >> 32);
    }

    /**
     * Both null zeroes this and returns null; only from null copies to; to null or t == 0 copies
     * from; t == 1 copies to exactly; anything else blends through interpolateNoCheck, so t
     * outside 0..1 extrapolates.
     */
    @Override
    public final Vec2 interpolate(Vec2 from, Vec2 to, float t) {
        if (from == null) {
            if (to == null) {
                this.setZero();
                return null;
            } else {
                return this.set(to);
            }
        } else if (to != null && t != 0.0F) {
            return t == 1.0F ? this.set(to) : this.interpolateNoCheck(from, to, t);
        } else {
            return this.set(from);
        }
    }

    /**
     * Blends as from + (to - from) * t per component: from (0, 0), to (4, 8), t 0.25 gives (1, 2).
     */
    public final Vec2 interpolateNoCheck(Vec2 from, Vec2 to, float t) {
        this.x = from.x + (to.x - from.x) * t;
        this.y = from.y + (to.y - from.y) * t;
        return this;
    }

    /**
     * Uses this as the start point and writes the blend to out[offset] and out[offset + 1],
     * leaving this unchanged.
     */
    public final void interpolateNoCheck(Vec2 target, float t, float[] out, int offset) {
        out[offset] = this.x + (target.x - this.x) * t;
        out[offset + 1] = this.y + (target.y - this.y) * t;
    }

    /**
     * Blends, then scales and offsets each axis: this (0, 0), target (2, 4), t 0.5, scale (10,
     * 10), add (1, 1) writes 11 and 21.
     */
    public final void interpolateScaleAddNoCheck(Vec2 target, float t, float scaleX, float scaleY, float addX, float addY, float[] out, int offset) {
        out[offset] = (this.x + (target.x - this.x) * t) * scaleX + addX;
        out[offset + 1] = (this.y + (target.y - this.y) * t) * scaleY + addY;
    }

    public final Vec2 invert(Vec2 source) {
        this.x = 1.0F / source.x;
        this.y = 1.0F / source.y;
        return this;
    }

    /**
     * True only when both components are exactly 1, i.e. equal to ONE; (1, 0) returns false.
     */
    public final boolean isUnitVector() {
        return this.x == 1.0F && this.y == 1.0F;
    }

    public final boolean isZeroVector() {
        return this.x == 0.0F && this.y == 0.0F;
    }

    public final float magnitude() {
        return MathFunc.sqrt(this.magnitudeSqr());
    }

    /**
     * Multiplies by length / magnitude(): (3, 4) with length 10 uses factor 2 and becomes (6, 8).
     * A zero vector divides by zero and ends with NaN components.
     */
    public final Vec2 magnitude(float length) {
        this.multiply(length / this.magnitude());
        return this;
    }

    public final float magnitudeSqr() {
        return this.x * this.x + this.y * this.y;
    }

    public final Vec2 max(Vec2 first, Vec2 second) {
        this.x = MathFunc.max(first.x, second.x);
        this.y = MathFunc.max(first.y, second.y);
        return this;
    }

    public final Vec2 min(Vec2 first, Vec2 second) {
        this.x = MathFunc.min(first.x, second.x);
        this.y = MathFunc.min(first.y, second.y);
        return this;
    }

    public final Vec2 multiply(float factor) {
        this.x *= factor;
        this.y *= factor;
        return this;
    }

    public final Vec2 multiply(Vec2 factor) {
        this.x *= factor.x;
        this.y *= factor.y;
        return this;
    }

    public final Vec2 multiply(Vec2 source, float factor) {
        this.x = source.x * factor;
        this.y = source.y * factor;
        return this;
    }

    public final Vec2 multiply(Vec2 source, Vec2 factor) {
        this.x = source.x * factor.x;
        this.y = source.y * factor.y;
        return this;
    }

    /**
     * Returns the length held before scaling; (3, 4) becomes (0.6, 0.8) and returns 5, while a
     * zero vector is left unchanged and returns 0.
     */
    public final float normalize() {
        float magnitude = this.magnitude();
        if (magnitude == 0.0F) {
            return magnitude;
        } else {
            float inverse = 1.0F / magnitude;
            this.x *= inverse;
            this.y *= inverse;
            return magnitude;
        }
    }

    public final Vec2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    @Override
    public final Vec2 set(Vec2 other) {
        this.x = other.x;
        this.y = other.y;
        return this;
    }

    public final Vec2 setUnit() {
        this.x = this.y = 1.0F;
        return this;
    }

    public final Vec2 setX(float x) {
        this.x = x;
        return this;
    }

    public final Vec2 setY(float y) {
        this.y = y;
        return this;
    }

    public final Vec2 setZero() {
        this.x = this.y = 0.0F;
        return this;
    }

    public final Vec2 subtract(Vec2 other) {
        this.x -= other.x;
        this.y -= other.y;
        return this;
    }

    public final Vec2 subtract(Vec2 left, Vec2 right) {
        this.x = left.x - right.x;
        this.y = left.y - right.y;
        return this;
    }

    @Override
    public final String toString() {
        return "Vec2(" + this.x + ", " + this.y + ")";
    }
}
