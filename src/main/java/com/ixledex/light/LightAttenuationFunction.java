/*
 * Evaluates the two distance fade curves and inverts them. getAttenuationAt maps a distance to a
 * factor; getDistanceAtAttenuation solves the same formula for the distance at which that factor
 * is reached. Both read their coefficients from a factors array whose layout depends on the
 * constant.
 */
package com.ixledex.light;

/**
 * How the light of a light with a position fades with the distance.
 */
public enum LightAttenuationFunction {
	/**
	 * Linear fade: 1 - distance * factors[0], clamped to 0..1.
	 */
	linear,
	/**
	 * Inverse fade: 1 / (factors[0] + factors[1] * distance + factors[2] * distance²).
	 */
	exponential;

	/**
	 * Attenuation at the given distance.
	 *
	 * @param distance distance to the light.
	 * @param factors factors of the function, see {@link LightProperty#linearAttenuation} and
	 *           {@link LightProperty#exponentialAttenuation}.
	 */
	public final float getAttenuationAt(float distance, float[] factors) {
		switch (this) {
			case linear:
				// Example: factor 0.1 at distance 5 gives 1 - 0.5 = 0.5; beyond distance 10 the
				// clamp holds it at 0.
				return Math.max(0f, Math.min(1f, 1f - distance * factors[0]));
			case exponential:
			default:
				final float divisor = factors[0] + factors[1] * distance + factors[2] * distance * distance;
				// A divisor of 0 or below counts as full light instead of an infinite or negative
				// value. The min keeps a constant factor below 1 from raising the result past 1.
				return divisor <= 0f ? 1f : Math.min(1f, 1f / divisor);
		}
	}

	/**
	 * Distance at which the attenuation falls to the given value, the inverse of
	 * {@link #getAttenuationAt(float, float[])}.
	 *
	 * @return the distance, 0 when the light is weaker than that everywhere, or infinity when it
	 *         never falls that low.
	 */
	public final float getDistanceAtAttenuation(float attenuation, float[] factors) {
		if (attenuation <= 0f) {
			return Float.POSITIVE_INFINITY;
		}
		switch (this) {
			case linear: {
				if (factors[0] <= 0f) {
					return attenuation <= 1f ? Float.POSITIVE_INFINITY : 0f;
				}
				// Example: factor 0.1 with attenuation 0.5 gives (1 - 0.5) / 0.1 = 5, which
				// matches getAttenuationAt. Attenuation above 1 would give a negative distance and
				// is held at 0.
				return Math.max(0f, (1f - attenuation) / factors[0]);
			}
			case exponential:
			default: {
				// Solves q * d² + l * d + c = 1 / attenuation for the positive root.
				final float c = factors[0] - 1f / attenuation;
				final float l = factors[1];
				final float q = factors[2];
				float distance;
				if (q != 0f) {
					final float discriminant = l * l - 4f * q * c;
					if (discriminant < 0f) {
						return q > 0f ? 0f : Float.POSITIVE_INFINITY;
					}
					// Example: factors 1, 0, 1 with attenuation 0.5 give c = -1, discriminant 4
					// and distance (0 + 2) / 2 = 1, where 1 / (1 + 1) = 0.5.
					distance = (-l + (float) Math.sqrt(discriminant)) / (2f * q);
				} else if (l != 0f) {
					distance = -c / l;
				} else {
					return c < 0f ? Float.POSITIVE_INFINITY : 0f;
				}
				return distance < 0f ? 0f : distance;
			}
		}
	}
}
