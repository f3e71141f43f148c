/*
 * Maps SplineLibraryRW.Tag ordinals to case numbers: spline_library is 1, spline is 2, any other
 * tag 0; a listed constant missing at run time stays 0.
 */
package collada;

import com.ixledex.serialize.SplineLibraryRW;

public final class SplineLibrarySwitchMaps {

    public static final int[] SPLINE_LIBRARY_TAG_CASES = new int[SplineLibraryRW.Tag.values().length];

    static {
        try {
            SPLINE_LIBRARY_TAG_CASES[SplineLibraryRW.Tag.spline_library.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SPLINE_LIBRARY_TAG_CASES[SplineLibraryRW.Tag.spline.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
