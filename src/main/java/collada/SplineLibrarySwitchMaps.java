package collada;

import com.ixledex.serialize.SplineLibraryRW;

public final class SplineLibrarySwitchMaps {

    /**
     * Indexed by SplineLibraryRW.Tag ordinal. The case labels are 1 and 2, and 0 means unmapped.
     */
    public static final int[] $SwitchMap$com$ixledex$serialize$SplineLibraryRW$Tag = new int[SplineLibraryRW.Tag.values().length];

    static {
        // A NoSuchFieldError here leaves the slot at 0 and does not fail class initialization.
        try {
            $SwitchMap$com$ixledex$serialize$SplineLibraryRW$Tag[SplineLibraryRW.Tag.spline_library.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$serialize$SplineLibraryRW$Tag[SplineLibraryRW.Tag.spline.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
