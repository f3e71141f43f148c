package collada;

import com.ixledex.serialize.SplineRW;

public final class SplineSwitchMaps {

    /**
     * Indexed by SplineRW.Tag ordinal. The case labels run from 1 to 4, and 0 means unmapped, so
     * that value falls to the default branch.
     */
    public static final int[] $SwitchMap$com$ixledex$serialize$SplineRW$Tag = new int[SplineRW.Tag.values().length];

    static {
        // Each constant is guarded on its own, so one missing at run time does not stop the rest
        // from being mapped.
        try {
            $SwitchMap$com$ixledex$serialize$SplineRW$Tag[SplineRW.Tag.control_point.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$serialize$SplineRW$Tag[SplineRW.Tag.type.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$serialize$SplineRW$Tag[SplineRW.Tag.weight.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$serialize$SplineRW$Tag[SplineRW.Tag.tangent.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
