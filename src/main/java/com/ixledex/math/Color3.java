/*
 * Mutable RGB color of three float channels. Most operations write their result into this instance
 * and return it so calls can be chained. Interpolation follows IInterpolable, with special
 * handling for null inputs, and equals compares exact channel values. Channels are never limited
 * to a range unless clamp is called.
 */
package com.ixledex.math;

public class Color3 implements IInterpolable<Color3>, Cloneable {

    public float r;
    public float g;
    public float b;

	public Color3() {
		this(0f, 0f, 0f);
	}

	public Color3(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

    public final Color3 add(Color3 color1, Color3 color2) {
		r = color1.r + color2.r;
		g = color1.g + color2.g;
		b = color1.b + color2.b;
        return this;
    }

    /**
     * Each channel becomes color1 plus coeff times color2; for example, r values 0.2 and 0.5 with
     * coeff 2 give 1.2.
     */
    public final Color3 addScale(Color3 color1, Color3 color2, float coeff) {
		r = color1.r + coeff * color2.r;
		g = color1.g + coeff * color2.g;
		b = color1.b + coeff * color2.b;
        return this;
    }

	public Color3 clamp(float min, float max) {
		r = MathFunc.clamp(r, min, max);
		g = MathFunc.clamp(g, min, max);
		b = MathFunc.clamp(b, min, max);
		return this;
	}

    @Override
    public final Color3 clone() {
        return new Color3(r, g, b);
    }

    /**
     * Per-channel absolute difference, so the result is a color, not a single distance.
     */
    public final Color3 distance(Color3 color1, Color3 color2) {
		r = MathFunc.abs(color1.r - color2.r);
		g = MathFunc.abs(color1.g - color2.g);
		b = MathFunc.abs(color1.b - color2.b);
        return this;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        final Color3 other = (Color3)obj;
		return r == other.r
			&& g == other.g
			&& b == other.b;
    }

    public final void get(Color3 buffer) {
        buffer.set(r, g, b);
    }

    public final void get(float[] buffer) {
        buffer[0] = r;
        buffer[1] = g;
        buffer[2] = b;
    }

    public final float getB() {
		return b;
	}

	public final float getG() {
		return g;
	}

	public final float getR() {
		return r;
	}

	@Override
	public final int hashCode() {
		// Combines the bit patterns of the three channels into a long with factor 31, then folds
		// the high half onto the low half.
		long rt = Float.floatToIntBits(r) + 31L + 1L;
		rt += rt * 31L + Float.floatToIntBits(g);
		rt += 31L * rt + Float.floatToIntBits(b);
		return (int)((rt >> 32) ^ rt);
	}

    @Override
    public final Color3 interpolate(Color3 a, Color3 b, float coeff) {
        // Nulls and end points are handled before blending. Both null sets this to black but
        // returns null, one null copies the other, and coeff exactly 0 or 1 copies a or b with no
        // arithmetic.
        if (a == null) {
			if (b == null) {
                setBlack();
                return null;
            }
        	return set(b);
		} else if (b == null || coeff == 0f)
            return set(a);
		else if (coeff == 1f)
			return set(b);

		return interpolateNoCheck(a, b, coeff);
    }

    public final Color3 interpolateNoCheck(Color3 a, Color3 b, float coeff) {
		// Linear blend per channel: a.r 0.2, b.r 0.6 and coeff 0.25 give 0.2 + 0.4 * 0.25 = 0.3.
		// The parameter b hides the field, so the blue channel must be written through this.b.
		r = a.r + (b.r - a.r) * coeff;
		g = a.g + (b.g - a.g) * coeff;
		this.b = a.b + (b.b - a.b) * coeff;
		return this;
    }

    public final boolean isBlack() {
		// Tests the sum of the channels, not each channel, so (0.004, 0.004, 0.001) sums to 0.009
		// and counts as black.
		return r + g + b < 0.01f;
    }

    public final boolean isWhite() {
		// Likewise any sum above 2.99, such as (1, 1, 0.995), counts as white.
		return r + g + b > 2.99f;
    }

    public final Color3 multiply(Color3 color1, float factor) {
        r = color1.r * factor;
        g = color1.g * factor;
        b = color1.b * factor;
        return this;
    }

    public final Color3 set(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
        return this;
    }

    public final Color3 set(Color3 color) {
        r = color.r;
        g = color.g;
        b = color.b;
        return this;
    }

    /**
     * Only the r, g and b fields of the Color4 are read.
     */
    public final Color3 set(Color4 color) {
        r = color.r;
        g = color.g;
        b = color.b;
        return this;
    }

    /**
     * Reads the first three entries; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public final Color3 set(float[] color) {
        r = color[0];
        g = color[1];
        b = color[2];
        return this;
    }

	public final Color3 setB(float value) {
		b = value;
		return this;
	}

	public final Color3 setBlack() {
		r = g = b =
		0f;
		return this;
	}

	public final Color3 setG(float value) {
		g = value;
		return this;
	}

	public final Color3 setR(float value) {
		r = value;
		return this;
	}

	public final Color3 setWhite() {
		r = g = b =
		1f;
		return this;
	}

	@Override
	public final String toString() {
		return "Color3(" + r + ", " + g + ", " + b + ")";
	}
}
