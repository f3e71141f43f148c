package collada;

import com.ixledex.visibility.VolumeType;

/**
 * Maps each VolumeType ordinal to a case number, where 1 to 5 stand for DEFAULT, BOX, SPHERE,
 * CYLINDER and CAPSULE.
 */
public final class VolumeTypeSwitchMap {
    public static final int[] $SwitchMap$com$ixledex$visibility$VolumeType = new int[VolumeType.values().length];

    static {
        // A constant missing at runtime is skipped and its slot stays 0, so no case will match it.
        try {
            $SwitchMap$com$ixledex$visibility$VolumeType[VolumeType.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$visibility$VolumeType[VolumeType.BOX.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$visibility$VolumeType[VolumeType.SPHERE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$visibility$VolumeType[VolumeType.CYLINDER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ixledex$visibility$VolumeType[VolumeType.CAPSULE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
