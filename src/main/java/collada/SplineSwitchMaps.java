/*
 * Maps SplineRW.Tag ordinals to case numbers: control_point 1, type 2, weight 3, tangent 4, other
 * tags 0; a listed constant missing at run time is skipped, not an initialization failure.
 */
package collada;

import com.ixledex.serialize.SplineRW;

public final class SplineSwitchMaps {

    public static final int[] SPLINE_TAG_CASES = new int[SplineRW.Tag.values().length];

    static {
        try {
            SPLINE_TAG_CASES[SplineRW.Tag.control_point.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SPLINE_TAG_CASES[SplineRW.Tag.type.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SPLINE_TAG_CASES[SplineRW.Tag.weight.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            SPLINE_TAG_CASES[SplineRW.Tag.tangent.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
